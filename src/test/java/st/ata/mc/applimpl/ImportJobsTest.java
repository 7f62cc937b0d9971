package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import st.ata.mc.appl.Callback;
import st.ata.mc.appl.Operation;
import st.ata.mc.exim.csv.CSVMap;
import st.ata.util.AList;

/** Every importer of DatastoreReaderManager as a client runs it: DocumentStore.importDocuments, then the store. */
public class ImportJobsTest {
    @ClassRule
    public static ApiContactsTest.Fixture f = new ApiContactsTest.Fixture();

    static final List<String> asked = new ArrayList<>();

    /** The Fixture's callback, but a folder/account request is answered with itself, as the client does. */
    @BeforeClass
    public static void answerRequests() {
        f.app.setCallback((Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(), new Class[] { Callback.class },
            (p, m, a) -> {
                String ctx = ((Operation) a[0]).getContext();
                switch (m.getName()) {
                case "interact":
                    AList l = (AList) a[1];
                    asked.add(l.getString("type") + " " + (l.containsKey("name") ? l.getString("name") : ""));
                    return l;
                case "reportMinorProblem": case "reportMajorProblem":
                    asked.add(m.getName() + " " + Arrays.toString(a));
                    break;
                case "done": case "failed": case "error": case "cancelled":
                    f.outcome.putIfAbsent(ctx, a.length > 1 ? m.getName() + ": " + a[1] : m.getName());
                    f.latch(ctx).countDown();
                }
                return null;
            }));
    }

    /** Imports under the root folder "Imp"; returns how the operation ended. */
    static String importAs(String importer, AList p) throws Exception {
        asked.clear();
        p.putString("Root-Folder", "Imp");
        f.store.importDocuments(importer, p, importer, null);
        return f.await(importer);
    }

    static String[] docs(String query) {
        return f.store.newQuery(query).getDocids();
    }

    static String tags(String query) {
        StringBuilder sb = new StringBuilder();
        for (String id : docs(query))
            sb.append(Arrays.toString(f.store.getTags(id)));
        return sb.toString();
    }

    @Test
    public void mboxAndOutlookStores() throws Exception {
        AList p = f.store.newAList();
        p.putString("Mbox-Filename", f.write("saved.mbox", "From a@example.com Mon Jan  1 00:00:00 2001\nFrom: a@example.com\n"
            + "Subject: alpha\n\nline one\n\nFrom b@example.com Mon Jan  1 00:00:00 2001\nFrom: b@example.com\nSubject: beta\n\nline two\n"));
        assertEquals("done", importAs("mbox", p));
        System.err.println(asked + " " + tags("subject:alpha") + tags("subject:beta"));
    }

    @Test
    public void contactsAndCalendars() throws Exception {
        AList p = f.store.newAList();
        p.putStringArray("vcf-filenames", new String[] { f.write("c.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\nFN:Jane Doe\r\n"
            + "EMAIL;INTERNET:jane@example.com\r\nEND:VCARD\r\n") });
        System.err.println(importAs("vcf", p) + asked + Arrays.toString(f.store.emailToDocids("jane@example.com")) + tags("doctype:contact"));
        p = f.store.newAList();
        p.putString("absolute-path", f.write("c.csv", "First Name,Last Name,Home Email\r\nRick,Roe,rick@example.com\r\n"));
        p.putString("skip-rows", "1");
        p.putAList("import-format", CSVMap.revisedMap().getAList("import-format"));
        System.err.println(importAs("csv", p) + asked + Arrays.toString(f.store.emailToDocids("rick@example.com")) + tags("doctype:contact"));
        for (String id : docs("doctype:contact")) System.err.println(f.store.getvCardStreamForContact(id));
        p = f.store.newAList();
        p.putStringArray("vcal-filenames", new String[] { f.write("c.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:e1\r\n"
            + "DTSTAMP:20240101T000000Z\r\nDTSTART:20240102T100000Z\r\nDTEND:20240102T110000Z\r\nSUMMARY:Budget\r\n"
            + "CATEGORIES:Finance\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n") });
        p.putString("calendar-name", "Work");
        System.err.println(importAs("ics", p) + asked + tags("doctype:calendar") + docs("calendar:Work").length);
        for (String id : docs("doctype:calendar")) System.err.println(f.store.getRawSummary(id) + "\n" + f.store.getiCalStreamForCalendar(id));
    }
}
