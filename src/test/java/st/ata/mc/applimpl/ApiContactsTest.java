/*
 * Checks contact and address calls of DocumentStore on a repository opened through
 * ApplicationImpl. Fixture is shared as a class rule with the other Api test classes: before
 * starts the application with its log path pointed into a temporary folder, then creates and opens
 * a repository and installs a proxy callback, and tests that start operations wait on a
 * per-context latch for their ending. card and list build vCard 3.0 texts for a person and for a
 * distribution list. Each test uses its own nicknames and addresses, since all tests of a class
 * share one repository.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.appl.Callback;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.Operation;
import st.ata.mc.contact.Contact;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;

/** Contacts and addresses through DocumentStoreImpl and ApplicationImpl. */
public class ApiContactsTest {
    /** A store on a new repository, with the calendar selectors Appl sets, and a callback recording how operations end. */
    static class Fixture extends ExternalResource {
        /**
         * The folder is created in before and deleted in after by hand, as it belongs to the
         * fixture rather than being a rule of its own.
         */
        final TemporaryFolder tmp = new TemporaryFolder();
        ApplicationImpl app;
        DocumentStore store;
        /**
         * One latch per operation context, made by whichever comes first, the callback or await.
         */
        final Map<String, CountDownLatch> ended = new ConcurrentHashMap<>();
        /**
         * The first ending of each context: the callback method name, plus its second argument
         * when there is one.
         */
        final Map<String, String> outcome = new ConcurrentHashMap<>();
        /**
         * The latest query count report per context, held as a list of the names and the counts
         * printed as text.
         */
        final Map<String, List<Object>> counts = new ConcurrentHashMap<>();
        /**
         * Every updateQueryResults batch per context, queued in arrival order for tests to poll.
         */
        final Map<String, BlockingQueue<List<String>>> results = new ConcurrentHashMap<>();
        /**
         * before points this system property at a temporary log folder before the application
         * starts, and after restores its previous value.
         */
        static final String LOG = ApplicationImpl.class.getName() + ".logging.override.path";
        /**
         * Null when the property was unset before the class ran.
         */
        String oldLog;

        @Override
        protected void before() throws Throwable {
            // The root must exist before newFolder and newFile can be used.
            tmp.create();
            // setProperty returns the previous value, which after puts back.
            oldLog = System.setProperty(LOG, tmp.newFolder("log").getPath());
            app = new ApplicationImpl();
            app.startup();
            open(tmp.newFolder("rep").getPath(), true);
        }

        /**
         * create is false when reopening an existing repository, as ApiSpamTest does after closing
         * the store.
         */
        void open(String rep, boolean create) {
            if (create)
                app.createRepository(rep);
            store = app.openRepository(rep);
            // Two term selectors on the calendar subtype and uid, set on each store this opens.
            AList[] sels = { store.newAList(), store.newAList() };
            sels[0].putString("type", "term");
            sels[0].putString("name", "docsubtype*-wpmail-calendar");
            sels[1].putString("type", "term");
            sels[1].putString("name", "uid*-wpmail-calendar");
            store.setExtendedQuerySelectors(sels);
            // One handler serves every Callback method; methods not matched below do nothing and
            // return null, and the first argument is always read as the Operation whose context
            // keys the maps.
            app.setCallback((Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(), new Class[] { Callback.class },
                (p, m, a) -> {
                    String ctx = ((Operation) a[0]).getContext();
                    switch (m.getName()) {
                    case "updateQueryResults":
                        // computeIfAbsent makes the queue whether the callback or the test polling
                        // it comes first.
                        results.computeIfAbsent(ctx, k -> new LinkedBlockingQueue<>()).add(Arrays.asList((String[]) a[1]));
                        break;
                    case "reportQueryCount":
                        // Stored as [names, counts], which ApiDocumentsTest expects to print as
                        // "[[news, later], [1, 1]]".
                        counts.put(ctx, Arrays.asList(Arrays.asList((String[]) a[1]), Arrays.toString((int[]) a[2])));
                        break;
                    // Each of these four endings records its outcome and releases the latch, so
                    // await returns for any way an operation ends.
                    case "done": case "failed": case "error": case "cancelled":
                        // putIfAbsent keeps the first ending if a context reports more than one.
                        outcome.putIfAbsent(ctx, a.length > 1 ? m.getName() + ": " + a[1] : m.getName());
                        latch(ctx).countDown();
                    }
                    return null;
                }));
        }

        @Override
        protected void after() {
            // The store is closed before the application shuts down.
            store.close();
            app.shutdown();
            if (oldLog == null)
                System.clearProperty(LOG);
            else
                System.setProperty(LOG, oldLog);
            tmp.delete();
        }

        /**
         * A count of one means the first ending for the context releases every waiter.
         */
        CountDownLatch latch(String ctx) {
            return ended.computeIfAbsent(ctx, k -> new CountDownLatch(1));
        }

        /** How the operation of that context ended. */
        String await(String ctx) throws InterruptedException {
            // Fails, naming the context, when no ending arrives within 20 seconds.
            assertTrue(ctx, latch(ctx).await(20, TimeUnit.SECONDS));
            return outcome.get(ctx);
        }

        /**
         * Writes the text as UTF-8 into a new file in the temporary folder and returns its path;
         * newFile fails if the name already exists.
         */
        String write(String name, String text) throws Exception {
            File f = tmp.newFile(name);
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return f.getPath();
        }

        /**
         * headers alternate name and value, so six strings give three headers, and an odd last
         * string is dropped by the integer division.
         */
        AList part(String body, String... headers) throws Exception {
            AList l = store.newAList();
            String[] n = new String[headers.length / 2], v = new String[n.length];
            for (int i = 0; i < n.length; i++) {
                n[i] = headers[2 * i];
                v[i] = headers[2 * i + 1];
            }
            l.putStringArray("Header-Names", n);
            l.putStringArray("Header-Values", v);
            // A null body marks the part as multipart with no BodyName; otherwise the body goes to
            // a file named by nanoTime so that parts never share a file name.
            l.putInt("IsMultipart", body == null ? 1 : 0);
            if (body != null)
                l.putString("BodyName", write("part" + System.nanoTime(), body));
            return l;
        }
    }

    /**
     * Each test class holds its own fixture, so each class gets its own application and
     * repository.
     */
    @ClassRule
    public static Fixture f = new Fixture();

    static String card(String nick, String given, String family, String email) {
        // FN is "given family", and N puts family first with the remaining fields empty.
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + given + " " + family + "\r\nN:" + family + ";" + given + ";;;\r\nNICKNAME:" + nick
            + "\r\nEMAIL;TYPE=INTERNET:" + email + "\r\nEND:VCARD\r\n";
    }

    static String list(String nick, String members) {
        // Members in X-WPMAIL-DL are separated by ';' and may be nicknames or addresses.
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + nick + "\r\nNICKNAME:" + nick
            + "\r\nX-WPMAIL-CONTACTTYPE:LIST\r\nX-WPMAIL-DL:" + members + "\r\nEND:VCARD\r\n";
    }

    @Test
    public void contacts() {
        DocumentStore s = f.store;
        // An empty docid saves a new contact and returns the docid it was given.
        String ann = s.saveContact("", card("ann", "Ann", "Lee", "ann@example.org"));
        Contact c = s.getContact(ann);
        assertEquals(ann, c.getDocid());
        // The stream written back uses the "EMAIL;INTERNET" form rather than the "TYPE=INTERNET"
        // form of the input.
        assertTrue(s.getvCardStreamForContact(ann).contains("EMAIL;INTERNET:ann@example.org"));

        // one new list in an address book, and an update of ann
        String[] ids = s.saveContacts(new String[] { "", ann },
            new String[] { list("team", "ann"), card("ann", "Ann", "Lee", "ann.lee@example.org") },
            new String[][] { { "$A_work" }, {} });
        // The tag "$A_work" placed the new list in the address book "work".
        assertEquals(Contact.TYPE_LIST, s.getContact(ids[0]).getType());
        assertEquals("work", s.getContact(ids[0]).getAddressBook());
        // Updating ann gave the contact a new docid in ids[1] and tagged the old one "extinct".
        assertTrue(Arrays.asList(s.getTags(ann)).contains("extinct"));
        assertTrue(s.getvCardStreamForContact(ids[1]).contains("ann.lee@example.org"));
        // The list member "ann" now resolves to the updated contact.
        assertArrayEquals(new String[] { ids[1] }, s.resolveToDocids("team"));

        s.deleteContact(ids[1]);
        assertTrue(Arrays.asList(s.getTags(ids[1])).contains("extinct"));
        // Deleting the contact frees its nickname.
        assertFalse(s.isAliasAssigned("ann"));
    }

    @Test
    public void addresses() {
        DocumentStore s = f.store;
        String dan = s.saveContact("", card("dan", "Dan", "Roe", "dan@example.org"));
        String crew = s.saveContact("", list("crew", "dan;eve@example.org"));
        AList x = s.expandAlias("crew");
        assertEquals("LIST", x.getString("Type"));
        // A card member expands to its quoted name and address, while a plain address member
        // passes through as written.
        assertEquals("[\"Dan Roe\"<dan@example.org>, eve@example.org]", Arrays.toString(x.getStringArray("Addresses")));
        assertEquals("[Dan Roe <dan@example.org>, dan]", Arrays.toString(s.guessAddr("dan", new String[0], 5)));
        assertArrayEquals(new String[] { dan }, s.resolveToDocids("crew"));
        // The lookup finds dan although the given address is in upper case.
        assertArrayEquals(new String[] { dan }, s.emailToDocids("Dan <DAN@example.org>"));
        // Alias lookup ignores case too.
        assertTrue(s.isAliasAssigned("Crew"));
        assertTrue(s.isValidListMember("crew", "dan"));
        assertTrue(s.isValidListMember("crew", "zoe@example.org"));
        // A list may hold known nicknames and any address, but not itself and not an unknown
        // nickname.
        assertFalse(s.isValidListMember("crew", "crew"));
        assertFalse(s.isValidListMember("crew", "zoe"));

        // An address noted as used becomes a completion for its name.
        s.noteAddressUsed("Fay Poe <fay@example.org>", crew);
        assertArrayEquals(new String[] { "Fay Poe <fay@example.org>" }, s.guessAddr("fay", new String[0], 5));
        s.noteAddrCompletion("gu", new String[0], "gus@example.org");
        assertArrayEquals(new String[] { "gus@example.org" }, s.guessAddr("gu", new String[0], 5));
        // removeAddress takes the noted address out of completion.
        s.removeAddress("fay@example.org");
        assertEquals(0, s.guessAddr("fay", new String[0], 5).length);

        s.setMeList(new String[] { "me@example.org" }, new boolean[] { true });
        assertArrayEquals(new String[] { "me@example.org" }, s.getMeList());

        // The application parses addresses without a store.
        AList[] parsed = f.app.parseAddresses("Ann Lee <ann@example.org>, bob@example.org");
        assertEquals("ann@example.org", parsed[0].getString("Address"));
        assertEquals("Ann Lee", parsed[0].getString("Display-Name"));
        assertEquals("bob@example.org", parsed[1].getString("Address"));
        assertEquals("Ann Lee, bob@example.org", f.app.getDisplayNames("Ann Lee <ann@example.org>, bob@example.org"));
    }

    @Test
    public void listExpansionNamesEachMailboxOnceAndDropsDeadAliases() {
        DocumentStore s = f.store;
        // replace inserts a second EMAIL line before END, so tam has two addresses.
        s.saveContact("", card("tam", "Tam", "Ora", "tam@aspen.test").replace("END:", "EMAIL;TYPE=INTERNET:tam@river.test\r\nEND:"));
        String odi = s.saveContact("", card("odi", "Odi", "Lund", "odi@aspen.test"));
        s.saveContact("", card("pav", "Pavel", "Novak", "pavel@aspen.test"));
        s.saveContact("", list("rowers", "tam;odi;pavel@aspen.test;coach@river.test"));
        s.saveContact("", list("club", "rowers;pav"));
        assertEquals("[\"Tam Ora\"<tam@aspen.test>, \"Tam Ora\"<tam@river.test>, \"Odi Lund\"<odi@aspen.test>, pavel@aspen.test, coach@river.test]",
            Arrays.toString(s.expandAlias("club").getStringArray("Addresses")));

        s.deleteContact(odi);
        // The deleted odi no longer contributes an address.
        assertEquals("[\"Tam Ora\"<tam@aspen.test>, \"Tam Ora\"<tam@river.test>, pavel@aspen.test, coach@river.test]",
            Arrays.toString(s.expandAlias("rowers").getStringArray("Addresses")));
    }

    @Test
    public void badVCardAndUnknownDocid() {
        try {
            // The card has no END line, and the store wraps the parser's "Malformed vCard" error
            // as the cause.
            f.store.saveContact("", "BEGIN:VCARD\r\nFN:x\r\n");
            fail();
        } catch (MailClientException e) {
            assertTrue(e.getCause().getMessage().startsWith("Malformed vCard"));
        }
        try {
            f.store.getContact("424242");
            fail();
        } catch (MailClientException e) {
            assertEquals("unknown document 424242", e.getMessage());
        }
        // An unknown alias gives an empty array from resolveToDocids and null from expandAlias.
        assertEquals(0, f.store.resolveToDocids("nobody").length);
        assertEquals(null, f.store.expandAlias("nobody"));
    }

    @Test
    public void listWhoseSpacedNicknameNamesItselfExpandsOnce() {
        DocumentStore s = f.store;
        s.saveContact("", card("hal", "Hal", "Orr", "hal@oak.test"));
        // The list's nickname holds a space and a semicolon, and its member "oaks" names the list
        // itself, yet the expansion ends with hal just once.
        s.saveContact("", list("oaks ;grove", "hal;oaks"));
        assertEquals("[\"Hal Orr\"<hal@oak.test>]", Arrays.toString(s.expandAlias("oaks").getStringArray("Addresses")));
    }
}
