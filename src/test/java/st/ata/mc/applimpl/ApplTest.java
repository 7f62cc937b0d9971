/*
 * Tests each command of Appl by calling Appl.main in process, capturing what it prints to
 * System.out and reading docids and tags back from that text. setUp builds one shared repository,
 * imports two mailbox messages into it and records each message's docid, and several tests add
 * tags to it. Tests that purge, import calendars or download mail create their own repositories
 * under the same temporary directory. uploadAndDownload drives ApplicationImpl directly against an
 * in-process GreenMail SMTP/POP3 server, then checks the result through Appl.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.Operation;
import st.ata.mc.plugin.DebugPlugin;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * One test per command of Appl, run in process on repositories in a temporary directory.
 */
public class ApplTest {
    /**
     * Two messages, each with a body word no other has ("meeting", "pizza"), so one query picks
     * out each; both share the To address, so a query on it returns both.
     */
    private static final String MBOX =
        "From alice@example.com Mon Jan  5 10:00:00 2004\n" +
        "From: Alice <alice@example.com>\nTo: Bob <bob@example.com>\nSubject: Project meeting\n" +
        "Date: Mon, 5 Jan 2004 10:00:00 +0000\nMessage-ID: <m1@example.com>\n\n" +
        "Let us meet on Tuesday to review the project report.\n\n" +
        "From carol@example.com Tue Jan  6 11:00:00 2004\n" +
        "From: Carol <carol@example.com>\nTo: Bob <bob@example.com>\nSubject: Lunch plans\n" +
        "Date: Tue, 6 Jan 2004 11:00:00 +0000\nMessage-ID: <m2@example.com>\n\n" +
        "How about pizza for lunch tomorrow?\n\n";
    /**
     * One event whose daily rule stops after three occurrences; tests build variants by replacing
     * the COUNT, UID or SUMMARY text.
     */
    private static final String ICS =
        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:ev1@example.com\r\n" +
        "DTSTAMP:20040801T000000Z\r\nDTSTART:20040812T100000Z\r\nDTEND:20040812T110000Z\r\n" +
        "SUMMARY:Team sync\r\nRRULE:FREQ=DAILY;COUNT=3\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    /**
     * A vCard 2.1 contact; addEventsAndContacts edits its name, nickname and email to make a
     * second card.
     */
    private static final String VCF =
        "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;John\r\nFN:John Smith\r\nNICKNAME:johnny\r\n" +
        "EMAIL;INTERNET:john@example.com\r\nEND:VCARD\r\n";

    /**
     * Root for every repository and input/output file of the class; tearDown deletes it.
     */
    private static File sTmp;
    /**
     * Shared repository; tags added by one test stay on its messages for the others.
     */
    private static String sRep;
    private static String sMeeting;
    private static String sLunch;

    @BeforeClass
    public static void setUp() throws Exception {
        sTmp = Files.createTempDirectory("appltest").toFile();
        // the log directory outlives the class: ApplicationImpl keeps its path for later starts
        System.setProperty(ApplicationImpl.class.getName() + ".logging.override.path",
                           new File(System.getProperty("java.io.tmpdir"), "appltest-log").getPath());
        System.setProperty("wpmail.config.file", new File(sTmp, "none.properties").getPath());
        sRep = newRepository("rep");
        appl("--import", sRep, "mbox", write("in.mbox", MBOX), "Inbox");
        // Indexing [0] throws if the query finds nothing, so a failed import stops setUp here
        // rather than in a later test.
        sMeeting = docids(appl("--query", sRep, "10", "meeting"))[0];
        sLunch = docids(appl("--query", sRep, "10", "pizza"))[0];
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Files.walk lists a directory before its contents, so reverse order deletes children
        // first and each directory is empty when deleted.
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(sTmp.toPath())) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    public void createOpenDelete() throws Exception {
        String rep = newRepository("created");
        // mail.cr exists only while the repository does, so it serves as the marker for both
        // create and delete.
        assertTrue(new File(rep, "mail.cr").exists());
        appl("--open", rep);
        appl("--delete", rep);
        assertFalse(new File(rep, "mail.cr").exists());
    }

    @Test
    public void importAndQuery() throws Exception {
        String out = appl("--query", sRep, "10", "meeting");
        assertEquals(1, docids(out).length);
        // A result line is "A ", the docid run directly into the address, then the tag list
        // starting with the folder tag.
        assertTrue(out, out.contains("A " + sMeeting + "bob@example.com ($F_Inbox"));
        assertEquals(2, docids(appl("--query", sRep, "10", "bob")).length);
    }

    @Test
    public void querySyntaxErrorIsReported() throws Exception {
        // A malformed query is reported in the printed output rather than thrown out of main.
        assertTrue(appl("--query", sRep, "10", "(meeting").contains("Query syntax error: Missing ')'."));
    }

    @Test
    public void addAndRemoveTags() throws Exception {
        appl("--addtag", sRep, sMeeting, "work", "urgent");
        String out = appl("--showtags", sRep, "10", "tag:urgent");
        // (?s) lets .* span lines; the result line must hold exactly the three tags, in any order.
        assertTrue(out, out.matches("(?s).*\\n" + sMeeting + " (\\$F_Inbox|work|urgent)( (\\$F_Inbox|work|urgent)){2}\n.*"));
        appl("--remtag", sRep, sMeeting, "urgent");
        assertEquals(0, docids(appl("--query", sRep, "10", "tag:urgent")).length);
        out = appl("--showtags", sRep, "10", "tag:work");
        // The two remaining tags may print in either order, so both orders pass.
        assertTrue(out, out.contains(sMeeting + " $F_Inbox work\n") || out.contains(sMeeting + " work $F_Inbox\n"));
    }

    @Test
    public void applyRule() throws Exception {
        // Only the lunch message contains "lunch", so the rule tags just that one document.
        appl("--applyrule", sRep, "lunch", "(add \"food\")");
        String[] tagged = docids(appl("--query", sRep, "10", "tag:food"));
        assertEquals(1, tagged.length);
        assertEquals(sLunch, tagged[0]);
    }

    @Test
    public void exportMbox() throws Exception {
        File out = new File(sTmp, "out.mbox");
        assertTrue(appl("--export", sRep, "mbox", out.getPath(), "10", "meeting").contains("Done."));
        String mbox = read(out);
        assertTrue(mbox, mbox.startsWith("From ") && mbox.contains("Subject: Project meeting"));
        // Only the message matching "meeting" may be written to the file.
        assertFalse(mbox.contains("Lunch"));
    }

    @Test
    public void maintenance() throws Exception {
        // A separate repository, since the purge below removes a message.
        String rep = newRepository("maint");
        appl("--import", rep, "mbox", write("m.mbox", MBOX), "Inbox");
        assertTrue(appl("--check", rep).endsWith("Done.\n"));
        assertTrue(appl("--rebuild", rep).endsWith("Done.\n"));
        assertEquals(1, docids(appl("--query", rep, "10", "pizza")).length);
        assertTrue(appl("--migrate", rep).endsWith("Done.\n"));
        assertTrue(appl("--backup", rep).endsWith("Done.\n"));
        // The backup lands in sTmp, the repository's parent directory, as one zip whose name
        // starts with the shown prefix.
        File[] zips = sTmp.listFiles((d, n) -> n.startsWith("BLA_maint_") && n.endsWith(".zip"));
        assertEquals(1, zips.length);
        assertTrue(zips[0].length() > 0);
        String doomed = docids(appl("--query", rep, "10", "pizza"))[0];
        // Tagging "extinct" marks the message for --purge, which then reports 1 removed of 1.
        appl("--addtag", rep, doomed, "extinct");
        String out = appl("--purge", rep);
        assertTrue(out, out.contains("Completed removal of 1 of 1 message"));
        assertEquals(0, docids(appl("--query", rep, "10", "pizza")).length);
    }

    @Test
    public void calendar() throws Exception {
        String rep = newRepository("cal");
        appl("--import", rep, "ics", write("cal.ics", ICS), "Work");
        // The range holds every occurrence of the series, so COUNT=3 gives three lines.
        String[] days = { "--show-calendar", rep, "Work", "10-Aug-2004", "20-Aug-2004" };
        String shown = appl(days);
        assertEquals(3, count(shown, "(?m)^s:\\d+:\\d+ \\$C_Work$"));
        assertFalse(shown, shown.contains("Exception"));
        // Cuts the series to two occurrences and adds the calendar-name property with Work.
        String changed = ICS.replace("COUNT=3", "COUNT=2\r\nX-WPMAIL-CALNAME:Work");
        appl("--update-recurrence", rep, "ev1@example.com", write("cal2.ics", changed));
        // This pattern matches a line starting with a 13-digit number, with or without the
        // "s:<n>:" prefix.
        assertEquals(2, count(appl(days), "(?m)^(s:\\d+:)?\\d{13}"));
        File out = new File(sTmp, "out.ics");
        // The export must carry only the updated series.
        appl("--export", rep, "ics", out.getPath(), "10", "doctype:calendar -tag:extinct");
        String ics = read(out);
        assertTrue(ics, ics.contains("UID:ev1@example.com") && ics.contains("COUNT=2"));
        assertFalse(ics.contains("COUNT=3"));
    }

    @Test
    public void addEventsAndContacts() throws Exception {
        String rep = newRepository("pim");
        File ics = new File(sTmp, "icsdir");
        ics.mkdir();
        write("icsdir/a.ics", ICS.replace("COUNT=3", "COUNT=3\r\nX-WPMAIL-CALNAME:Work"));
        // A second series with its own UID and summary and no calendar-name property.
        write("icsdir/b.ics", ICS.replace("ev1@", "ev2@").replace("Team sync", "Dentist"));
        // moves the series' second occurrence from 10:00 to 14:00
        write("icsdir/c.ics", ICS.replace("20040812T100000Z\r\nDTEND:20040812T11", "20040813T140000Z\r\nDTEND:20040813T15")
                                 .replace("RRULE:FREQ=DAILY;COUNT=3", "RECURRENCE-ID:20040813T100000Z\r\nX-WPMAIL-CALNAME:Work"));
        appl("--addevents", "0", rep, ics.getPath());
        // Expects 2: the a.ics and b.ics series; the c.ics override is a refinement and is
        // excluded.
        assertEquals(2, docids(appl("--query", rep, "10", "doctype:calendar tag:sent -docsubtype:refinement -tag:extinct")).length);
        String shown = appl("--show-calendar", rep, "Work", "10-Aug-2004", "20-Aug-2004");
        // Still three occurrences for Work: the override replaces the second one instead of adding
        // a fourth.
        assertEquals(3, count(shown, "(?m)^(s:\\d+:)?\\d{13}"));
        // The moved occurrence must not still show at its old start.
        assertFalse(shown, shown.contains("s:1092391200000:"));
        write("icsdir/b.ics", ICS.replace("ev1@", "ev3@").replace("Team sync", "Yoga"));
        ics.toPath().resolve("a.ics").toFile().delete();
        ics.toPath().resolve("c.ics").toFile().delete();
        // The second run sees only b.ics, now holding a new UID and summary.
        appl("--addevents", "1", rep, ics.getPath());
        assertEquals(1, docids(appl("--query", rep, "10", "yoga")).length);

        File vcf = new File(sTmp, "vcfdir");
        vcf.mkdir();
        write("vcfdir/a.vcf", VCF);
        appl("--addcontacts", "0", rep, vcf.getPath());
        assertEquals(1, docids(appl("--query", rep, "10", "doctype:contact tag:sent")).length);
        write("vcfdir/a.vcf", VCF.replace("Smith;John", "Doe;Jane").replace("John Smith", "Jane Doe")
                                  .replace("johnny", "jd").replace("john@", "jane@"));
        appl("--addcontacts", "1", rep, vcf.getPath());
        File out = new File(sTmp, "out.vcf");
        appl("--export", rep, "vcf", out.getPath(), "10", "doctype:contact");
        String cards = read(out);
        // The output must hold the first card's nickname and the second card's email.
        assertTrue(cards, cards.contains("NICKNAME:johnny") && cards.contains("EMAIL;INTERNET:jane@example.com"));
    }

    /** Lists the repository's tags, after its arguments. */
    public static class ListTags implements DebugPlugin {
        /**
         * Set by initialize, so execute needs initialize called first.
         */
        private Repository mRep;
        public void initialize(Properties props, Repository rep) {
            mRep = rep;
        }
        /**
         * Output is "args <arguments> tags <all repository tags>", which runPlugin's assertion
         * parses.
         */
        public InputStream execute(String[] argv) {
            return new ByteArrayInputStream(("args " + String.join(" ", argv) + " tags "
                + String.join(" ", mRep.getAllTags())).getBytes(StandardCharsets.UTF_8));
        }
        public String getUsage() {
            return "";
        }
    }

    @Test
    public void runPlugin() throws Exception {
        File plugins = new File(sRep, "plugins");
        plugins.mkdir();
        // The jar holds only the properties naming the plugin and its class; ListTags itself loads
        // from the test classpath.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "debugtags.jar")))) {
            jar.putNextEntry(new JarEntry("META-INF/plugin.properties"));
            jar.write(("NAME=tags\nPLUGIN_CLASS=" + ListTags.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Appl passes the arguments after the repository path, here just "me.txt", to execute.
        String out = appl("--runplugin", "tags", sRep, "me.txt");
        assertTrue(out, out.startsWith("args me.txt tags ") && out.contains("$F_Inbox"));
    }

    /** --upload and --download as Appl joins them, with the servers' ports added. */
    @Test(timeout = 60000)
    public void uploadAndDownload() throws Exception {
        // Dynamic ports avoid clashes with ports in use; each is read back below and passed in the
        // AList.
        GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
        mail.start();
        ApplicationImpl app = new ApplicationImpl();
        try {
            mail.setUser("bob@example.com", "bob", "secret");
            // The application starts before the callback is set and a repository opened.
            app.startup();
            // A fresh callback per operation; waitUntilDone blocks until that operation ends.
            Appl.MyCallback cb = new Appl.MyCallback();
            app.setCallback(cb);
            DocumentStore store = app.openRepository(sRep);
            AList l = new HashtableAList();
            l.putString("From", "alice@example.com");
            l.putString("Smtp-Server", "127.0.0.1");
            l.putInt("Smtp-Port", mail.getSmtp().getPort());
            l.putStringArray("tags", new String[] { "sent" });
            // Sends the messages matching "meeting" over SMTP and adds the listed "sent" tag to
            // them.
            Operation op = store.uploadDocuments("127.0.0.1", l, "Upload", null, "meeting");
            cb.waitUntilDone(op);
            store.close();
            assertEquals(1, mail.getReceivedMessages().length);
            assertEquals("Project meeting", mail.getReceivedMessages()[0].getSubject());
            // Exactly one document, the meeting message, has the "sent" tag.
            assertEquals(sMeeting, String.join(",", docids(appl("--query", sRep, "10", "tag:sent"))));

            String rep = newRepository("pop");
            cb = new Appl.MyCallback();
            app.setCallback(cb);
            store = app.openRepository(rep);
            l = new HashtableAList();
            l.putString("Pop3-Server", "127.0.0.1");
            l.putInt("Pop3-Port", mail.getPop3().getPort());
            l.putString("name", "pop3");
            l.putString("Pop3-Id", "bob");
            l.putString("Pop3-Password", "secret");
            l.putInt("Pop3-Delete", 0);
            l.putString("filterid", "incoming");
            l.putString("profile", "bob");
            // Defines the rule named by "filterid" above, as an empty rule.
            store.setRule("incoming", "()");
            op = store.downloadDocuments("bob", l, "Download", null);
            cb.waitUntilDone(op);
            // a wrong password ends the operation through authenticationFailed
            cb = new Appl.MyCallback();
            app.setCallback(cb);
            l.putString("Pop3-Password", "wrong");
            op = store.downloadDocuments("bob", l, "Download", null);
            cb.waitUntilDone(op);
            store.close();
        } finally {
            app.shutdown();
            mail.stop();
        }
        // Checked after shutdown and with Appl: the downloaded meeting message carries the $P_bob
        // tag.
        assertTrue(appl("--showtags", new File(sTmp, "pop").getPath(), "10", "meeting").contains(" $P_bob"));
    }

    /**
     * Makes a directory under sTmp, runs --create on it and returns its path.
     */
    private static String newRepository(String name) throws Exception {
        File dir = new File(sTmp, name);
        dir.mkdir();
        appl("--create", dir.getPath());
        return dir.getPath();
    }

    /**
     * Swaps System.out for a buffer while main runs and restores it in finally, even if main
     * throws; both sides use UTF-8.
     */
    private static String appl(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Appl.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    /** The docids of the query results ("A <docid>" lines). */
    private static String[] docids(String out) {
        // (?m) anchors ^ at each line, so every result line "A <digits>" gives one docid, in
        // printed order.
        Matcher m = Pattern.compile("(?m)^A (\\d+)").matcher(out);
        java.util.List<String> ids = new java.util.ArrayList<String>();
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids.toArray(new String[0]);
    }

    /**
     * Counts non-overlapping matches of regex in out.
     */
    private static int count(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    /**
     * Writes under sTmp; a name with a subdirectory needs that directory made first, as the icsdir
     * and vcfdir tests do.
     */
    private static String write(String name, String text) throws Exception {
        File f = new File(sTmp, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
