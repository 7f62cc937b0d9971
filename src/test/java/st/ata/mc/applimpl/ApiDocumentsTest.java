/*
 * Saves multipart drafts through DocumentStore and reads them back by part path, moves them
 * between tags with undo and redo labels, stores configurations and filter rules, and runs
 * background operations whose endings and reports arrive through the fixture's callback maps.
 * saveDraft builds every document from the fixture's part helper, and its own fixture instance
 * gives this class a separate repository.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.Operation;
import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.FormatException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;

/** Documents, undo/redo, configuration and the store's background operations through DocumentStoreImpl. */
public class ApiDocumentsTest {
    @ClassRule
    public static ApiContactsTest.Fixture f = new ApiContactsTest.Fixture();

    /** A draft: a text and an attachment. */
    static String saveDraft(String subject, String... tags) throws Exception {
        // With a null body the top part is multipart; the subpart order makes path {0} the text
        // and {1} the attachment.
        AList doc = f.part(null, "From", "Ann <ann@example.org>", "To", "bob@example.org", "Subject", subject,
            "Content-Type", "multipart/mixed");
        doc.putAListArray("Subparts", new AList[] { f.part("Meet at noon.\r\n", "Content-Type", "text/plain"),
            f.part("bring slides\r\n", "Content-Type", "text/plain; name=\"notes.txt\"",
                "Content-Disposition", "attachment; filename=\"notes.txt\"") });
        // saveDoc returns the new docid.
        return f.store.saveDoc(doc, tags);
    }

    @Test
    public void draftWithAttachmentAndUndo() throws Exception {
        DocumentStore s = f.store;
        String id = saveDraft("Draft plan", "drafts");
        assertArrayEquals(new String[] { "drafts" }, s.getTags(id));
        String raw = s.getRawSummary(id).toString();
        assertTrue(raw.contains("Draft plan") && raw.contains("notes.txt"));
        assertEquals(raw, s.getRawSummary(new String[] { id })[0].toString());
        // The bulk summary of one docid is the same bytes as that docid's raw summary.
        assertArrayEquals(s.getRawSummary(id).getBytes(), s.getBulkSummary(new String[] { id }));

        // An empty path selects the top part.
        AList top = s.getPart(id, new int[0]);
        assertEquals("multipart", top.getString("Media-Type"));
        assertEquals("notes.txt", top.getAListArray("AttachmentInfo")[1].getString("Name"));
        AList att = s.getPart(id, new int[] { 1 });
        assertEquals("notes.txt", att.getString("Filename"));
        assertEquals("bring slides\r\n", new String(att.getInputStream("Body").readAllBytes(), "US-ASCII"));
        File out = new File(f.tmp.getRoot(), "notes.out");
        s.savePartAs(id, new int[] { 1 }, out.getPath());
        // The saved file holds the part's headers, a blank line, then the body.
        assertTrue(new String(Files.readAllBytes(out.toPath()), "US-ASCII").endsWith("\r\n\r\nbring slides\r\n"));

        // Adds "work" and removes "drafts" in one undoable step labelled by the two strings.
        s.modifyTags(new String[] { id }, new String[] { "work" }, new String[] { "drafts" }, "Undo move", "Redo move");
        assertArrayEquals(new String[] { "work" }, s.getTags(id));
        // undo and redo return the label of the step they replay.
        assertEquals("Undo move", s.undo());
        assertArrayEquals(new String[] { "drafts" }, s.getTags(id));
        assertEquals("Redo move", s.redo());
        assertArrayEquals(new String[] { "work" }, s.getTags(id));
        assertEquals("Undo move", s.undo());
        // With the one move undone again, the store reports nothing left to undo.
        assertEquals("Nothing to Undo", s.undo());
    }

    @Test
    public void configuration() throws Exception {
        DocumentStore s = f.store;
        AList c = s.newAList();
        c.putString("server", "pop.example.org");
        c.putInt("port", 110);
        s.setConfig("acct", c);
        c.putInt("port", 995);
        // The second setConfig replaces the first, so the port reads 995.
        s.setConfig("acct", c);
        assertEquals(995, s.getConfig("acct").getInt("port"));
        // The configuration is kept as "acct.bsx" in the repository folder.
        assertTrue(new File(s.getPath(), "acct.bsx").exists());
        s.deleteConfig("acct");
        assertNull(s.getConfig("acct"));

        String rc = f.write("test.rc", "((name \"pop3\")\n (Use-Spam-Check 1)\n (hosts (stringarray \"a\" \"b\")))\n");
        AList l = f.app.loadConfig(rc);
        assertEquals(1, l.getInt("Use-Spam-Check"));
        assertArrayEquals(new String[] { "a", "b" }, l.getStringArray("hosts"));
        l.putString("name", "imap");
        f.app.saveConfig(rc, l);
        // A new SXConfig reads the saved file directly, without the application's cache.
        assertEquals("imap", f.app.newSXConfig().getConfig(rc).getString("name"));
        try {
            // The list is never closed, so loading fails and leaves a copy of the file with ".old"
            // added to its name.
            f.app.loadConfig(f.write("bad.rc", "((name \"pop3\"\n"));
            fail();
        } catch (FormatException e) {
            assertTrue(new File(f.tmp.getRoot(), "bad.rc.old").exists());
        }

        s.setRule("inbox", "(add \"inbox\")");
        try {
            // The unknown function "frob" makes the rule text fail to parse.
            s.setRule("bad", "(progn (frob))");
            fail();
        } catch (FilterSyntaxErrorException e) {
            assertEquals("Invalid token", e.getMessage());
        }
    }

    @Test
    public void operations() throws Exception {
        DocumentStore s = f.store;
        // manageSubscriptions later adds the tag "old" to this draft.
        String id = saveDraft("Old news", "$G_news", "managed");
        saveDraft("Other", "later");

        AList q = s.newAList();
        q.putString("news", "tag:$G_news");
        q.putString("later", "tag:later subject:other");
        // The query names become the count labels; counts come back through reportQueryCount.
        Operation op = s.runQueryCounter(q, "counter", null);
        // Polls up to 100 times 50 ms, about five seconds, for the first count report.
        for (int i = 0; i < 100 && !f.counts.containsKey("counter"); i++)
            Thread.sleep(50);
        op.cancel();
        // Each query matches one draft: "news" the first and "later" the second.
        assertEquals("[[news, later], [1, 1]]", String.valueOf(f.counts.get("counter")));
        q.putString("bad", "(subject:");
        try {
            // A query that does not parse throws at once rather than ending through the callback.
            s.runQueryCounter(q, "counter2", null);
            fail();
        } catch (QuerySyntaxErrorException e) {
        }

        s.maintenance("maint", null);
        // await returns how the operation ended, here a plain "done".
        assertEquals("done", f.await("maint"));

        // a smart group whose rule applies to members older than 0 days
        AList sub = s.newAList();
        sub.putString("title", "news");
        sub.putStringArray("rule", new String[] { "(add \"old\")" });
        sub.putIntArray("time", new int[] { 0 });
        sub.putInt("exclude", 0);
        AList subs = s.newAList();
        subs.putAListArray("subscriptions", new AList[] { sub });
        s.manageSubscriptions(subs, "subs", null);
        assertEquals("done", f.await("subs"));
        assertTrue(Arrays.asList(s.getTags(id)).contains("old"));

        try {
            s.executeDebugPlugin("none", new String[0]);
            fail();
        } catch (MailClientException e) {
        }
    }

    @Test
    public void ruleOnDocidsUndone() throws Exception {
        DocumentStore s = f.store;
        String plain = saveDraft("Rule plain"), fed = saveDraft("Rule fed", "food");
        String[] ids = { plain, fed };
        // Sorted as numbers, so the docids are in ascending order.
        Arrays.sort(ids, (x, y) -> Long.compare(Long.parseLong(x), Long.parseLong(y)));
        s.setRule("feed", "(add \"food\")");
        s.applyRuleOn("feed", ids, "Undo feed", "Redo feed");
        assertTrue(Arrays.asList(s.getTags(plain)).contains("food"));
        assertEquals("Undo feed", s.undo());
        assertFalse(Arrays.asList(s.getTags(plain)).contains("food"));
        // Undo removes "food" only where the rule added it; fed had the tag before.
        assertTrue(Arrays.asList(s.getTags(fed)).contains("food"));
    }

    /** A query without a limit reports each new document once. */
    @Test
    public void standingQueryReportsOnlyNew() throws Exception {
        // The query keeps running in the background and sends each batch of matches to the
        // fixture's results queue for "standing".
        Operation op = f.store.newQuery("subject:standing").run(0, "standing", null);
        BlockingQueue<List<String>> q = f.results.computeIfAbsent("standing", k -> new LinkedBlockingQueue<>());
        boolean seen = false;
        // Saves a draft up to 20 times, polling 500 ms each, until one shows up, which proves the
        // query is live.
        for (int i = 0; i < 20 && !seen; i++) {
            String id = saveDraft("standing " + i);
            for (List<String> r; !seen && (r = q.poll(500, TimeUnit.MILLISECONDS)) != null;)
                seen = r.contains(id);
        }
        assertTrue(seen);
        String next = saveDraft("standing next");
        List<String> added = new ArrayList<>();
        // Collects batches until the next draft appears or 20 seconds pass; anything besides next
        // would mean an earlier document was reported again.
        for (List<String> r; !added.contains(next) && (r = q.poll(20, TimeUnit.SECONDS)) != null;)
            added.addAll(r);
        assertEquals(Arrays.asList(next), added);
        op.cancel();
    }

    @Test
    public void unknownDocid() {
        // Each call names a docid that does not exist and must throw MailClientException.
        for (Runnable r : new Runnable[] { () -> f.store.getPart("424242", new int[0]), () -> f.store.getTags("424242"),
            () -> f.store.modifyTags(new String[] { "x" }, new String[0], new String[0]),
            () -> f.store.getvCardStreamForContact("424242") }) {
            try {
                r.run();
                fail();
            } catch (MailClientException e) {
            }
        }
    }

    @Test(timeout = 60000)
    public void partPathPastLastPartGivesNull() throws Exception {
        String id = saveDraft("Missing part");
        // Path {5} lies past the last of the two subparts, so getPart returns null.
        assertNull(f.store.getPart(id, new int[] { 5 }));
        saveDraft("After missing part"); // needs the repository lock to be free
    }
}
