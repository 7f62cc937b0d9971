/*
 * Runs the importers through DocumentStore.importDocuments on the fixture's store, then checks the
 * tags, vCards and calendar entries they leave. A proxy Callback, installed once for the class,
 * does three things. It records each interact request as "type name" and each minor error in the
 * shared asked list. It answers each interact with the request itself. On a terminal callback it
 * files the outcome under the operation's context and releases that context's latch. importAs
 * clears asked, names the root folder and address book, and waits for the outcome. tags and card
 * then look up exactly one matching document and render it for comparison.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import st.ata.mc.appl.Callback;
import st.ata.mc.appl.Operation;
import st.ata.mc.exim.csv.CSVMap;
import st.ata.mc.exim.eu.EudoraTest;
import st.ata.mc.exim.ns.NetscapeTest;
import st.ata.mc.exim.olex.OutlookExpressContactsWrapper;
import st.ata.mc.exim.olex.OutlookExpressTest;
import st.ata.util.AList;

/**
 * Every importer of DatastoreReaderManager as a client runs it: DocumentStore.importDocuments under a root folder,
 * the client answering the folder and account requests, then the documents, tags and contacts in the store.
 * mbox and ics without a calendar name are run through Appl in ApplTest.
 */
public class ImportJobsTest {
    @ClassRule
    public static ApiContactsTest.Fixture f = new ApiContactsTest.Fixture();

    /** The requests and problems of the last import. */
    static final List<String> asked = new ArrayList<>();

    @BeforeClass
    public static void answerRequests() {
        // Dispatches on the method name alone. Any Callback method not listed falls through and
        // returns null.
        f.app.setCallback((Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(), new Class[] { Callback.class },
            (p, m, a) -> {
                // The first argument is cast to Operation for every method, so each callback
                // reaching this handler must carry its operation first.
                String ctx = ((Operation) a[0]).getContext();
                switch (m.getName()) {
                case "interact":
                    AList l = (AList) a[1];
                    // Entries read like "folder Imp/In"; a request with an empty name leaves a
                    // trailing space, as in "folderscomplete ".
                    asked.add(l.getString("type") + " " + l.getString("name"));
                    // Answers with the request unchanged; interact is the only method here that
                    // returns something other than null.
                    return l;
                case "reportMinorError":
                    asked.add(String.valueOf(a[1]));
                    break;
                case "done": case "failed": case "error": case "cancelled":
                    // putIfAbsent keeps only the first terminal report of a context. A call with a
                    // second argument is recorded as the method name, a colon and that argument;
                    // one without, such as done, is just the name.
                    f.outcome.putIfAbsent(ctx, a.length > 1 ? m.getName() + ": " + a[1] : m.getName());
                    // Releasing the latch is what lets f.await return; without it importAs would
                    // block.
                    f.latch(ctx).countDown();
                }
                return null;
            }));
    }

    static String importAs(String importer, AList p) throws Exception {
        asked.clear();
        // Every imported folder lands under this root, which is why folder requests and $F_ tags
        // read "Imp/...".
        p.putString("Root-Folder", "Imp");
        // Contacts go to this address book, so cards carry the tag $A_Friends.
        p.putString("User-Abook", "Friends");
        String ctx = importer + " " + System.nanoTime();
        f.store.importDocuments(importer, p, ctx, null);
        return f.await(ctx);
    }

    /**
     * Takes key and value pairs. An odd count throws ArrayIndexOutOfBoundsException: with 3
     * strings, i reaches 2 and kv[3] does not exist.
     */
    static AList params(String... kv) {
        AList p = f.store.newAList();
        for (int i = 0; i < kv.length; i += 2)
            p.putString(kv[i], kv[i + 1]);
        return p;
    }

    /** The sorted tags of the one document the query finds. */
    static String tags(String query) {
        String[] ids = f.store.newQuery(query).getDocids();
        // Fails unless the query matches exactly one document; several matches would make the tag
        // string ambiguous.
        assertEquals(query, 1, ids.length);
        String[] t = f.store.getTags(ids[0]);
        // Sorting makes the string independent of the order in which the store returns tags, e.g.
        // "$F_Imp/Inbox $M_flagged $status_unread".
        Arrays.sort(t);
        return String.join(" ", t);
    }

    static String card(String email) {
        String[] ids = f.store.emailToDocids(email);
        assertEquals(email, 1, ids.length);
        // Prefixes the card's sorted tags as a first line to the vCard text, so one string lets a
        // test check the address-book tag with startsWith and the fields with contains.
        return tags("objectid:" + ids[0]) + "\n" + f.store.getvCardStreamForContact(ids[0]);
    }

    @Test
    public void mailClients() throws Exception {
        File eu = f.tmp.newFolder("Eudora");
        Files.writeString(new File(eu, "eudora.ini").toPath(), "[Settings]\r\nPopServer=pop.eudora.com\r\nReturnAddress=jane@eudora.com\r\n");
        // One message in mailbox In, whose toc record has status 0 and priority 3; status 0 is
        // what yields $status_unread below.
        EudoraTest.mailbox(eu, "In", 0, new String[] { "From ???@??? Mon Jan 01 00:00:00 2001\r\nSubject: eudora one\r\n\r\nhi\r\n" },
            new int[][] { { 0, 3 } }, 978307200L);
        Files.writeString(new File(eu, "nndbase.txt").toPath(), "alias ed ed@eudora.com\r\nnote ed <name:Ed Wood>\r\n");
        // Both paths are required: the settings file supplies the account, and the main folder
        // holds the mailboxes and nicknames.
        assertEquals("done", importAs("eudora", params("Prefs-Filename", eu + "/eudora.ini", "MainFolder-Path", eu.getPath())));
        // The exact list pins the order: the account first, then each folder, then the address
        // book, then the completion request.
        assertEquals("[account jane@eudora.com, folder Imp/In, addressbook Friends, folderscomplete ]", asked.toString());
        assertEquals("$F_Imp/In $status_unread", tags("subject:\"eudora one\""));
        assertTrue(card("ed@eudora.com").startsWith("$A_Friends\n"));

        File prefs = NetscapeTest.profile(f.tmp.newFolder("profile"));
        assertEquals("done", importAs("netscape", params("Prefs-Filename", prefs.getPath())));
        // containsAll is used because this importer may ask more than these four requests, in an
        // order the test leaves open.
        assertTrue(asked.toString(), asked.containsAll(List.of("account jane@example.com", "smtp-server smtp.example.com",
            "folder Imp/Inbox", "folder Imp/Projects/Alpha")));
        // The flagged state read from the profile becomes $M_flagged, next to the folder and
        // unread tags.
        assertEquals("$F_Imp/Inbox $M_flagged $status_unread", tags("subject:\"flagged one\""));
        assertEquals("$F_Imp/Projects/Alpha $status_unread", tags("subject:alpha"));
        assertTrue(card("rick@example.com").contains("Rick Roe"));

        File oe = f.tmp.newFolder("Outlook Express");
        OutlookExpressTest.folderList().write(new File(oe, "Folders.dbx"));
        // One Inbox item built from three OutlookExpressTest fields, the last holding the message
        // text.
        OutlookExpressTest.Dbx inbox = new OutlookExpressTest.Dbx(false);
        inbox.item(new Object[][] { OutlookExpressTest.f(128, 1), OutlookExpressTest.f(129, 0x80),
            OutlookExpressTest.f(132, inbox.body("Subject: from oe\r\n\r\nbody\r\n")) });
        inbox.write(new File(oe, "Inbox.dbx"));
        // An empty Sent Items mailbox still produces its folder request.
        new OutlookExpressTest.Dbx(false).write(new File(oe, "Sent Items.dbx"));
        Files.writeString(new File(oe, OutlookExpressContactsWrapper.CONTACTS_FILE).toPath(),
            "display-name: Olga\nemail-address: olga@example.com\n");
        assertEquals("done", importAs("outlookexpress", params("olex-directory", oe.getPath())));
        assertTrue(asked.toString(), asked.containsAll(List.of("folder Imp/Inbox", "folder Imp/Sent Items")));
        // Only the folder tag is expected here; this item gets no status tag.
        assertEquals("$F_Imp/Inbox", tags("subject:\"from oe\""));
        assertTrue(card("olga@example.com").contains("Olga"));

        // a repository of its own, as addressBooksAndCalendars finds the one event of the shared one
        var shared = f.store;
        String rep = f.tmp.newFolder("olrep").getPath();
        // Creates a separate repository and points the fixture at it, so this store holds only the
        // events and contacts made below.
        f.app.createRepository(rep);
        f.store = f.app.openRepository(rep);
        File store = f.tmp.newFolder("store");
        // The directory tree becomes the folder tree: Inbox/Old must arrive as Imp/Inbox/Old.
        new File(store, "Inbox/Old").mkdirs();
        Files.writeString(new File(store, "Inbox/Old/a.eml").toPath(), "From: a@example.com\r\nSubject: from outlook\r\n\r\nbody\r\n");
        Files.writeString(new File(store, "Inbox/b.eml").toPath(), "From: b@example.com\r\nSubject: also outlook\r\n\r\nbody\r\n");
        new File(store, "Contacts").mkdir();
        // Records are separated by blank lines and typed by MessageClass: two contacts and one
        // distribution list with two member addresses.
        Files.writeString(new File(store, "Contacts/contacts.txt").toPath(), "MessageClass: IPM.Contact\nFirstName: Ann\nLastName: Lee\n"
            + "FullName: Ann Lee\nEmail1Address: ann@ol.com\n\nMessageClass: IPM.Contact\nFullName: Bo Bell\nEmail2Address: bo@ol.com\n\n"
            + "MessageClass: IPM.DistList\nListName: Team\nMemberEmailAddresses: ann@ol.com\nMemberEmailAddresses: bo@ol.com\n");
        new File(store, "Calendar").mkdir();
        Files.writeString(new File(store, "Calendar/m.ics").toPath(), "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:o1\r\n"
            + "DTSTAMP:20240101T000000Z\r\nDTSTART:20240103T100000Z\r\nDTEND:20240103T110000Z\r\nSUMMARY:Review\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        // For this importer, Mbox-Filename names the root directory of the tree just built.
        assertEquals("done", importAs("outlook", params("Mbox-Filename", store.getPath())));
        assertEquals("$F_Imp/Inbox/Old", tags("subject:\"from outlook\""));
        assertEquals("$F_Imp/Inbox", tags("subject:\"also outlook\""));
        assertTrue(card("ann@ol.com").contains("FN:Ann Lee") && card("bo@ol.com").contains("FN:Bo Bell"));
        // Three contacts: the two people and the list, which is stored as a contact too.
        assertEquals(3, f.store.newQuery("doctype:contact").getDocids().length);
        String list = f.store.newQuery("doctype:contact Team").getDocids()[0];
        // The list's members end up in one X-WPMAIL-DL property, joined by semicolons.
        assertTrue(f.store.getvCardStreamForContact(list).contains("X-WPMAIL-DL:ann@ol.com;bo@ol.com"));
        assertEquals("$C_Imp/Calendar", tags("doctype:calendar summary:Review"));
        // The separate store is closed and the shared one put back, so the other tests keep
        // working on the fixture's store.
        f.store.close();
        f.store = shared;
    }

    @Test
    public void addressBooksAndCalendars() throws Exception {
        AList p = f.store.newAList();
        // vcf-filenames is an array, so one import can read several files; here there is one.
        p.putStringArray("vcf-filenames", new String[] { f.write("c.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\n"
            + "FN:Jane Doe\r\nEMAIL;INTERNET:jane@example.com\r\nEND:VCARD\r\n") });
        assertEquals("done", importAs("vcf", p));
        assertTrue(card("jane@example.com").contains("FN:Jane Doe"));

        // the settings come from the store's export.csx, the column mapping from the client
        p = params("absolute-path", f.write("c.csv", "Prefix,First Name,Last Name,Middle Name,"
            + "Suffix,Nickname,Title,Organization,Home Email\r\n,Rick,Roe,,,,,,rick@csv.com\r\n"), "skip-rows", "1");
        // The column mapping is copied from CSVMap.revisedMap, as a client would send it.
        p.putAList("import-format", CSVMap.revisedMap().getAList("import-format"));
        assertEquals("done", importAs("csv", p));
        // First and last name columns are combined into N as last name then first name.
        assertTrue(card("rick@csv.com").contains("N:Roe;Rick"));

        p = params("file-name", f.write("a.ldif", "dn: cn=Lee\nobjectclass: person\ncn: Lee Ray\nmail: lee@example.com\n\n"));
        // The netscape4x importer reads an LDIF file named by file-name; cn becomes the contact's
        // name.
        assertEquals("done", importAs("netscape4x", p));
        assertTrue(card("lee@example.com").contains("Lee Ray"));

        p = params("calendar-name", "Work");
        p.putStringArray("vcal-filenames", new String[] { f.write("c.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\n"
            + "UID:e1\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:20240102T100000Z\r\nDTEND:20240102T110000Z\r\n"
            + "SUMMARY:Budget\r\nCATEGORIES:Finance\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n") });
        // The calendar-name parameter is kept in the event as X-WPMAIL-CALNAME, as the next lines
        // check.
        assertEquals("done", importAs("ics", p));
        // tags requires exactly one calendar document in the shared store, and CATEGORIES comes
        // out as a $category_ tag.
        assertEquals("$category_Finance", tags("doctype:calendar"));
        String id = f.store.newQuery("doctype:calendar").getDocids()[0];
        assertTrue(f.store.getiCalStreamForCalendar(id).contains("X-WPMAIL-CALNAME:Work"));
    }

    /** The spam check runs between the reader and the inserter; only mail dated after the given second is kept. */
    @Test
    public void spamCheckedMailAfterADate() throws Exception {
        String from = "From a@example.com Mon Jan  1 00:00:00 2001\nFrom: a@example.com\nSubject: ";
        // Two messages in one mbox: the older one's Date header falls before after-date and the
        // newer one's after it.
        AList p = params("Mbox-Filename", f.write("s.mbox", from + "too old\nDate: Mon, 1 Jan 2001 10:00:00 +0000\n\nold\n\n"
            + from + "recent\nDate: Fri, 1 Jan 2010 10:00:00 +0000\n\nnew\n"));
        // Turning the spam check on routes each message through the checker before it is stored.
        p.putInt("Use-Spam-Check", 1);
        p.putInt("after-date", 1000000000);
        // The importer name contains a space and must be passed exactly.
        assertEquals("done", importAs("Mbox file", p));
        // The older message is dropped entirely; only its absence is checked.
        assertEquals(0, f.store.newQuery("subject:\"too old\"").getDocids().length);
        String id = f.store.newQuery("subject:recent").getDocids()[0];
        // The checker's header comes first among the headers of the stored message's part at the
        // empty path.
        assertEquals("X-Spam-Flag", f.store.getPart(id, new int[0]).getStringArray("Header-Names")[0]);
    }

    @Test
    public void ignoredKindsAndExtraTags() throws Exception {
        File eu = f.tmp.newFolder("Eudora2");
        Files.writeString(new File(eu, "eudora.ini").toPath(), "[Settings]\r\nPopServer=pop.other.com\r\nReturnAddress=o@other.com\r\n");
        // Mailbox type 1 (Out) with status 1 is what makes the stored message tagged sent.
        EudoraTest.mailbox(eu, "Out", 1, new String[] { "From ???@??? Mon Jan 01 00:00:00 2001\r\nSubject: kept\r\n\r\nhi\r\n" },
            new int[][] { { 1, 3 } }, 978307200L);
        Files.writeString(new File(eu, "nndbase.txt").toPath(), "alias ann ann@other.com\r\n");
        AList p = params("Prefs-Filename", eu + "/eudora.ini", "MainFolder-Path", eu.getPath());
        // Skipping accounts and contacts removes the account and address-book requests and keeps
        // the nickname from becoming a card.
        p.putStringArray("import-ignore", new String[] { "accounts", "contacts" });
        // Extra tags are added to every imported message; here the word old.
        p.putStringArray("tags", new String[] { "old" });
        assertEquals("done", importAs("eudora", p));
        // Only the folder and completion requests remain.
        assertEquals("[folder Imp/Out, folderscomplete ]", asked.toString());
        // Sorted tags: the folder tag, the extra tag, and sent from the Out mailbox.
        assertEquals("$F_Imp/Out old sent", tags("subject:kept"));
        assertEquals(0, f.store.emailToDocids("ann@other.com").length);
    }

    @Test
    public void unreadableStoreIsReported() throws Exception {
        File oe = f.tmp.newFolder("oe");
        OutlookExpressTest.folderList().write(new File(oe, "Folders.dbx"));
        // The folder list names an Inbox whose file is not in the expected format.
        Files.writeString(new File(oe, "Inbox.dbx").toPath(), "not a dbx file at all");
        // each unreadable mailbox is a minor error of the operation, which still ends done
        assertEquals("done", importAs("outlookexpress", params("olex-directory", oe.getPath())));
        // The minor error text is pinned exactly, including the full path of the bad file.
        assertTrue(asked.toString(), asked.contains("Unable to read dbx, file = " + new File(oe, "Inbox.dbx")));
    }
}
