/*
 * Tests RepositoryImpl end to end on a repository created in a temporary folder before each test
 * and closed after it. mRmf creates and opens the real document, summary, tag, index, address and
 * file managers and turns the checks into no-ops, while mRbf hands out their rebuilders. Most
 * tests store messages through store, each in its own NEWDOC transaction, change tags inside
 * CHANGETAGS transactions, then reopen, rebuild or damage files on disk to see what survives.
 * Others cover atomic files, the address book, index maintenance, index watchers and two debug
 * plugins.
 */
package st.ata.mc.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.addressmgr.AddressManagerImpl;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.documentmgr.DocumentManagerImpl;
import st.ata.mc.filemgr.FileManagerImpl;
import st.ata.mc.indexmgr.SimpleIndexManager;
import st.ata.mc.summarymgr.SummaryManagerImpl;
import st.ata.mc.tagmgr.TagManagerImpl;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.AList;

/**
 * The managers as RepositoryImpl opens and drives them.
 */
public class RepositoryImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File mDir;
    private Repository mRep;

    /** As the application's factory, with the address book's default time limits. */
    private final ResourceManagerFactory mRmf = new ResourceManagerFactory() {
        // Creates nothing and returns -1; the address manager is only opened, with both limits 0.
        public long createAddressManager(File dir) { return -1; }
        public long createDocumentManager(MasterPageFile pf, int vid) { return DocumentManagerImpl.create(pf.mPageFile, vid); }
        public void createIndexManager(File dir, int vid) { SimpleIndexManager.create(dir, vid); }
        public long createSummaryManager(MasterPageFile pf, int vid) { return SummaryManagerImpl.create(pf.mPageFile, vid); }
        public long createTagManager(File dir, MasterPageFile pf, int vid) { return TagManagerImpl.create(dir, pf.mPageFile, vid); }
        public AddressManager openAddressManager(File dir) { return AddressManagerImpl.open(dir, 0, 0); }
        public DocumentManager openDocumentManager(File dir, MasterPageFile pf, TransactionData td, long pid) {
            return DocumentManagerImpl.open(dir, pf.mPageFile, td, pid);
        }
        public IndexManager openIndexManager(File dir, TransactionData td, TagMap tm, SummaryManager sm) {
            // The same TagMap is also cast to TagIndex, so the object passed in must implement
            // both or the cast throws.
            return SimpleIndexManager.open(dir, td, tm, (TagIndex) tm, sm, new CaseFolderTokenListener(null));
        }
        public SummaryManager openSummaryManager(MasterPageFile pf, long pid) { return SummaryManagerImpl.open(pf.mPageFile, pid); }
        public TagManager openTagManager(File dir, long pid, MasterPageFile pf) { return TagManagerImpl.open(dir, pf.mPageFile, pid); }
        public FileManager openFileResourceManager(File dir) { return FileManagerImpl.open(dir); }
        // Every check method is empty, so opening through this factory runs no consistency checks.
        public void checkAddressManager(File dir, int vid, ProtocolProgressListener l) {}
        public void checkDocumentManager(File dir, long pid, MasterPageFile pf, ProtocolProgressListener l) {}
        public void checkIndexManager(File dir, int vid, ProtocolProgressListener l) {}
        public void checkSummaryManager(File dir, long pid, MasterPageFile pf, ProtocolProgressListener l) {}
        public void checkTagManager(File dir, long pid, int vid, MasterPageFile pf, ProtocolProgressListener l) {}
    };

    /**
     * Each getter delegates to the static getRebuilder of its manager class with the same
     * arguments.
     */
    private final RebuilderFactory mRbf = new RebuilderFactory() {
        public Rebuilder getAddressManagerRebuilder(File rep, File dir, ProtocolProgressListener ppl) {
            return AddressManagerImpl.getRebuilder(rep, dir, ppl);
        }
        public Rebuilder getDocumentManagerRebuilder(File rep, File dir, TagStore ts, ProtocolProgressListener ppl) {
            return DocumentManagerImpl.getRebuilder(rep, dir, ts, ppl);
        }
        public Rebuilder getIndexManagerRebuilder(File rep, File dir, ProtocolProgressListener ppl) {
            return SimpleIndexManager.getRebuilder(rep, dir, ppl);
        }
        public Rebuilder getSummaryManagerRebuilder(File rep, File dir, ProtocolProgressListener ppl) {
            return SummaryManagerImpl.getRebuilder(rep, dir, ppl);
        }
        public Rebuilder getTagManagerRebuilder(File rep, File dir, ProtocolProgressListener ppl) {
            return TagManagerImpl.getRebuilder(rep, dir, ppl);
        }
    };

    @Before
    public void setUp() throws Exception {
        mDir = tmp.newFolder("rep");
        // Only the directory layout is created here; open then leaves mRep open for the test.
        RepositoryImpl.create(mDir, mRmf);
        mRep = open();
    }

    @After
    public void tearDown() {
        // Tests that close the repository themselves set mRep to null, so nothing is closed twice.
        if (mRep != null) {
            mRep.close();
        }
    }

    private Repository open() throws InUseException {
        return RepositoryImpl.open(mDir, mRbf, mRmf);
    }

    /**
     * mRep is null between close and open, so if open throws, tearDown does not close the old
     * repository again.
     */
    private void reopen() throws InUseException {
        mRep.close();
        mRep = null;
        mRep = open();
    }

    /** Address-book entries older than a year are dropped, so the mail is from today. */
    private static final String DATE =
        new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US).format(new java.util.Date());

    /**
     * The Message-ID comes from the subject's hash, so two messages with the same subject share
     * it; getBytes uses the platform default charset.
     */
    private static byte[] message(String from, String subject, String body) {
        return ("From: " + from + "\r\nTo: me@example.org\r\nSubject: " + subject
                + "\r\nDate: " + DATE + "\r\nMessage-ID: <" + subject.hashCode() + "@example.org>"
                + "\r\n\r\n" + body + "\r\n").getBytes();
    }

    /**
     * Each call commits its own NEWDOC transaction and fails the test unless the document is new.
     */
    private long store(byte[] msg, String uid) {
        mRep.beginTransaction(TransactionData.NEWDOC);
        DocPlusPlus dp = mRep.newDocument(new ByteArrayInputStream(msg), "message/rfc822", "default", msg.length,
                                          "pop", uid, Long.MIN_VALUE);
        mRep.commit();
        assertTrue(dp.isNew());
        return dp.getDocid();
    }

    /**
     * Reads in 4096-byte chunks until read returns a value below 1, then closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void documentStoredAndReadBackByDocidAfterReopen() throws Exception {
        byte[] msg = message("Alice <alice@example.com>", "Quarterly report", "numbers inside");
        long docid = store(msg, "u1");
        reopen();
        // The bytes after reopen match the original exactly, and Size in the summary equals the
        // byte length.
        assertArrayEquals(msg, readAll(mRep.getAsInputStream(docid)));
        AList summary = mRep.getSummary(docid);
        assertEquals("Quarterly report", summary.getString("Subject"));
        assertEquals(msg.length, summary.getInt("Size"));
        try {
            // Only one document was stored, so docid + 1 must raise UnknownDocumentException.
            mRep.getSummary(docid + 1);
            fail("unknown docid");
        } catch (UnknownDocumentException e) {
            // expected
        }
    }

    @Test
    public void tagsAddedAndRemovedSurviveReopen() throws Exception {
        long d1 = store(message("a@example.com", "one", "x"), "u1");
        long d2 = store(message("b@example.com", "two", "y"), "u2");
        // Two transactions: the first adds work to both documents and urgent to d1, the second
        // takes work from d2 only.
        mRep.beginTransaction(TransactionData.CHANGETAGS);
        mRep.addTag(new long[] { d1, d2 }, "work");
        mRep.addTags(d1, new String[] { "urgent" });
        mRep.commit();
        mRep.beginTransaction(TransactionData.CHANGETAGS);
        mRep.removeTag(new long[] { d2 }, "work");
        mRep.commit();
        reopen();
        assertTrue(Arrays.asList(mRep.getTags(d1)).containsAll(Arrays.asList("work", "urgent")));
        assertTrue(!Arrays.asList(mRep.getTags(d2)).contains("work"));
    }

    /** The rebuild replays the tag log (names quoted there) and rebuilds summaries, addresses and the index from the documents. */
    @Test
    public void rebuildKeepsDocumentsTagsSummariesAndAddresses() throws Exception {
        byte[] msg = message("Dora Explorer <dora@maps.example>", "expedition", "jungle map");
        long d1 = store(msg, "u1");
        long d2 = store(message("e@example.com", "plain", "nothing"), "u2");
        mRep.beginTransaction(TransactionData.CHANGETAGS);
        mRep.addTag(new long[] { d1, d2 }, "trip");
        // This tag holds a quote and a backslash; trip is added to d2 and removed again in the
        // same transaction, so after the rebuild d2 keeps only this tag.
        mRep.addTag(new long[] { d2 }, "a\"b\\");
        mRep.removeTag(new long[] { d2 }, "trip");
        mRep.commit();
        // Closed and set to null before the rebuild, so tearDown has nothing to close if the
        // rebuild fails.
        mRep.close();
        mRep = null;
        final boolean[] done = new boolean[1];
        // The rebuilder is run on this thread; done is set only when the listener's done callback
        // fires.
        Runnable rebuild = (Runnable) RepositoryRebuilder.getRebuilder(mDir.getPath(), new SimpleProtocolProgressListener() {
            public void done() {
                done[0] = true;
            }
        }, mRbf);
        rebuild.run();
        assertTrue("rebuild finished", done[0]);
        mRep = open();
        assertArrayEquals(msg, readAll(mRep.getAsInputStream(d1)));
        assertEquals("expedition", mRep.getSummary(d1).getString("Subject"));
        assertTrue(Arrays.asList(mRep.getTags(d1)).contains("trip"));
        assertEquals(Arrays.asList("a\"b\\"), Arrays.asList(mRep.getTags(d2)));
        // Only d1 contains jungle, so the rebuilt index must return it alone.
        assertArrayEquals(new long[] { d1 }, mRep.getDocids("jungle", new CaseFolderTokenListener(null)));
        // The rebuilt address book takes the sender from d1.
        assertEquals(Arrays.asList("Dora Explorer <dora@maps.example>"),
                     Arrays.asList(mRep.guessAddress("dora", new String[0], 5)));
    }

    @Test
    public void addressesSavedAndGuessedFromPrefix() throws Exception {
        long docid = store(message("Bob Builder <bob@builder.example>", "hello", "hi"), "u1");
        // An address noted directly, tied to the stored docid, not taken from a message.
        mRep.noteAddressUsed("Carol Singer <carol@choir.example>", docid);
        reopen();
        assertEquals(Arrays.asList("Carol Singer <carol@choir.example>"),
                     Arrays.asList(mRep.guessAddress("car", new String[0], 5)));
        // "build" matches Builder, a word after the start of the entry, not only its first word.
        assertEquals(Arrays.asList("Bob Builder <bob@builder.example>"),
                     Arrays.asList(mRep.guessAddress("build", new String[0], 5)));
        // No match gives an empty array, not null.
        assertEquals(0, mRep.guessAddress("zed", new String[0], 5).length);
    }

    /**
     * The filler words overflow the term buffer; after maintenance the early ones ("qpb*") are
     * found only through the merged lexicon and its n-gram index.
     */
    @Test
    public void indexFindsAWordInTwoDocumentsNotInTheThird() throws Exception {
        StringBuilder filler = new StringBuilder();
        for (int i = 0; i < 15000; i++) {
            // Word i is "q" plus three letters from i / 676, i / 26 % 26 and i % 26, so 0 gives
            // qaaa and 14999 gives qwex; the qpb words are i = 10166 to 10191, 26 terms.
            filler.append(" q").append((char) ('a' + i / 676)).append((char) ('a' + i / 26 % 26)).append((char) ('a' + i % 26));
        }
        long d1 = store(message("a@example.com", "fruit", "a ripe banana today" + filler), "u1");
        long d2 = store(message("b@example.com", "lunch", "banana bread"), "u2");
        long d3 = store(message("c@example.com", "other", "apples only"), "u3");
        // Sorted on both sides because the order getDocids returns is not checked.
        long[] both = { Math.min(d1, d2), Math.max(d1, d2) };
        assertArrayEquals(both, sorted(mRep.getDocids("banana", new CaseFolderTokenListener(null))));
        // The exact query runs before maintenance; the prefix, suffix and qpb* wildcard queries
        // run after it.
        mRep.maintenance(new SimpleProtocolProgressListener());
        assertArrayEquals(both, sorted(mRep.getDocids("banan*", new CaseFolderTokenListener(null))));
        assertArrayEquals(new long[] { d3 }, mRep.getDocids("*pples", new CaseFolderTokenListener(null)));
        assertArrayEquals(new long[] { d1 }, mRep.getDocids("qpb*", new CaseFolderTokenListener(null)));
    }

    /**
     * Reads one byte at a time and maps each byte to one char.
     */
    private static final FileProcessor READ_ALL = new FileProcessor() {
        public Object process(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c; (c = in.read()) >= 0;) {
                sb.append((char) c);
            }
            return sb.toString();
        }
    };

    /**
     * Each version is checksummed; a damaged newest version gives way to the one before. Readers
     * (Download.UidDB) read byte by byte.
     */
    @Test
    public void atomicFileReadBackAndOlderVersionUsedWhenNewestIsDamaged() throws Exception {
        String eol = System.getProperty("line.separator");
        // Two versions are written: "uid1", eol, "uid2" with no final eol, then "uid3", eol.
        for (String data : new String[] { "uid1" + eol + "uid2", "uid3" + eol }) {
            java.io.OutputStream out = mRep.createAtomicFile("uids", "db");
            out.write(data.getBytes());
            out.close();
        }
        // The newest version is returned while both are intact.
        assertEquals("uid3" + eol, mRep.readAtomicFile("uids", "db", READ_ALL));
        java.io.RandomAccessFile f = new java.io.RandomAccessFile(new File(mDir, "uids-1.db"), "rw");
        f.seek(f.length() - 1);
        // read() moves the file pointer past the last byte, so the write adds one byte, computed
        // from the last one, at the end of uids-1.db.
        f.write('0' + ((f.read() - '0' + 1) % 10));
        f.close();
        // The earlier version comes back, with an eol after uid2 that was not in the bytes
        // written.
        assertEquals("uid1" + eol + "uid2" + eol, mRep.readAtomicFile("uids", "db", READ_ALL));
    }

    /** The subscription plugin lists senders below the bulk count under "Other Senders"; a second mime-types run counts afresh. */
    @Test
    public void debugPluginReportsOnTheStoredMail() throws Exception {
        store(message("alice@example.com", "hi", "x"), "u1");
        File me = tmp.newFile("me.txt");
        // The file lists the own address, passed to Subscription as its only argument.
        java.nio.file.Files.write(me.toPath(), "me@example.org\n".getBytes());
        st.ata.mc.plugin.DebugPlugin p = new st.ata.mc.plugin.subscription.Subscription();
        p.initialize(new java.util.Properties(), mRep);
        String out = new String(readAll(p.execute(new String[] { me.getPath() })));
        // Looks only in the text after "Other Senders" for a count of 1, two tabs and alice's
        // address.
        assertTrue(out, out.substring(out.indexOf("Other Senders")).contains("1\t\talice@example.com"));
        // Each of the two runs uses a new MimeTypes instance and must report exactly one document.
        for (int run = 0; run < 2; run++) {
            p = new st.ata.mc.plugin.mimetypes.MimeTypes();
            p.initialize(new java.util.Properties(), mRep);
            out = new String(readAll(p.execute(new String[0])));
            assertTrue(out, out.contains("Processed 1 documents"));
        }
    }

    /** The backup commit record goes too, so the directory no longer counts as a repository. */
    @Test
    public void deletedRepositoryNoLongerExists() throws Exception {
        store(message("a@example.com", "one", "x"), "u1");
        store(message("b@example.com", "two", "y"), "u2");
        mRep.close();
        mRep = null;
        // The backup commit record exists after close, so exists turning false shows delete
        // removed it too.
        assertTrue(new File(mDir, "mail.bcr").exists());
        RepositoryImpl.delete(mDir);
        assertTrue(!RepositoryImpl.exists(mDir));
    }

    /**
     * Sorts in place and returns the same array.
     */
    private static long[] sorted(long[] a) {
        Arrays.sort(a);
        return a;
    }

    /** After a crash between rename and rewrite only mail.abk.tmp is left; the next save must keep it. */
    @Test
    public void addressBookLoadedFromTmpSurvivesSave() throws Exception {
        File d = tmp.newFolder("ab");
        // Only the .tmp file is written; each line is the current time in milliseconds, a space
        // and the address, so the entry is not dropped for age.
        java.nio.file.Files.write(new File(d, AddressManagerImpl.FNAME_ABOOK + ".tmp").toPath(),
                                  (System.currentTimeMillis() + " Dora Explorer <dora@maps.example>\n").getBytes("UTF-8"));
        AddressManagerImpl am = new AddressManagerImpl(d, 0, 0);
        am.noteAddressUsed("Carol Singer <carol@choir.example>", System.currentTimeMillis());
        am.close();
        // A new instance reads the saved book, which must hold both the entry from the .tmp file
        // and the newly noted one.
        am = new AddressManagerImpl(d, 0, 0);
        assertEquals(Arrays.asList("Dora Explorer <dora@maps.example>"),
                     Arrays.asList(am.guessAddress("dora", new String[0], 5)));
        assertEquals(Arrays.asList("Carol Singer <carol@choir.example>"),
                     Arrays.asList(am.guessAddress("car", new String[0], 5)));
    }

    @Test
    public void atomicFilesWhosePrefixesOverlapStayApart() throws Exception {
        String eol = System.getProperty("line.separator");
        // "a-b" is written twice and then "a"; reading "a" must not pick up the a-b files even
        // though their names also start with "a-".
        for (String[] w : new String[][] { { "a-b", "one" }, { "a-b", "two" }, { "a", "mine" } }) {
            java.io.OutputStream out = mRep.createAtomicFile(w[0], "db");
            out.write((w[1] + eol).getBytes());
            out.close();
        }
        assertEquals("mine" + eol, mRep.readAtomicFile("a", "db", READ_ALL));
        assertEquals("two" + eol, mRep.readAtomicFile("a-b", "db", READ_ALL));
        assertTrue(new File(mDir, "a-b-0.db").exists());
    }

    /**
     * A crash in the term-expansion maintenance after the live n-gram index was deleted and before
     * the finished ".tmp.tmp" build was renamed: the next open promotes the build and must use it.
     */
    @Test
    public void mergedWordsFoundAfterOpenPromotesAFinishedTermExpansionBuild() throws Exception {
        StringBuilder filler = new StringBuilder();
        for (int i = 0; i < 15000; i++) {
            filler.append(" q").append((char) ('a' + i / 676)).append((char) ('a' + i / 26 % 26)).append((char) ('a' + i % 26));
        }
        long d1 = store(message("a@example.com", "fruit", "a ripe banana today" + filler), "u1");
        mRep.maintenance(new SimpleProtocolProgressListener());
        assertArrayEquals(new long[] { d1 }, mRep.getDocids("qpb*", new CaseFolderTokenListener(null)));
        mRep.close();
        mRep = null;
        // Moves the live n-gram index to termexpandindex.tmp.tmp, giving the on-disk state the
        // comment above describes.
        st.ata.mc.indexmgr.te.NGramIndex.rename(mDir, "termexpandindex", mDir, "termexpandindex.tmp.tmp");
        mRep = open();
        assertArrayEquals(new long[] { d1 }, mRep.getDocids("qpb*", new CaseFolderTokenListener(null)));
    }

    /** Closing a watcher (as Repository.close does for every watcher) wakes the thread waiting on it. */
    @Test(timeout = 30000)
    public void closingAWatcherEndsTheWaitOfItsReader() throws Exception {
        store(message("a@example.com", "one", "x"), "u1");
        final st.ata.mc.index.IndexPairIterator w = mRep.getIndexWatcher();
        // Called before the reader starts, so its nextIndexPair call has to wait for changes.
        w.skipUntilBlock();
        // The placeholder tells a reader that never returned apart from one that returned null.
        final Object[] got = { "nothing yet" };
        Thread reader = new Thread() {
            public void run() {
                try {
                    got[0] = w.nextIndexPair();
                } catch (InterruptedException e) {
                    got[0] = e;
                }
            }
        };
        // A daemon thread cannot keep the JVM running if it stays blocked; the finally block also
        // interrupts it.
        reader.setDaemon(true);
        reader.start();
        // The wait is timing-based: half a second for the reader to reach its blocking call.
        Thread.sleep(500); // the reader is now waiting for changes
        w.close();
        reader.join(5000);
        try {
            assertTrue("reader still waiting after close()", !reader.isAlive());
            // The woken reader returns null, not an InterruptedException.
            assertEquals(null, got[0]);
        } finally {
            reader.interrupt();
        }
    }

    /** A damaged tags.map falls back to tags.mbk; the tags read partly from the damaged file must not stay in front. */
    @Test
    public void tagMapFallsBackToBackupWithoutKeepingPartOfTheDamagedFile() throws Exception {
        long d1 = store(message("a@example.com", "one", "x"), "u1");
        long d2 = store(message("b@example.com", "two", "y"), "u2");
        mRep.beginTransaction(TransactionData.CHANGETAGS);
        mRep.addTag(new long[] { d1 }, "work");
        mRep.commit();
        mRep.beginTransaction(TransactionData.CHANGETAGS);
        mRep.addTag(new long[] { d2 }, "home");
        mRep.commit();
        mRep.close();
        mRep = null;
        // The last record ("home") of the newest map is cut short; tags.mbk holds the map with "work" only.
        java.io.RandomAccessFile f = new java.io.RandomAccessFile(new File(mDir, "tags.map"), "rw");
        // Cutting the last two bytes leaves the final record of tags.map incomplete.
        f.setLength(f.length() - 2);
        f.close();
        mRep = open();
        // Only work is listed; home, from the damaged newest map, is gone.
        assertEquals(Arrays.asList("work"), Arrays.asList(mRep.getTagList()));
        mRep.beginTransaction(TransactionData.CHANGETAGS);
        // A tag change after the fallback must commit and leave d1's work tag in place.
        mRep.addTag(new long[] { d2 }, "later");
        mRep.commit();
        assertTrue(Arrays.asList(mRep.getTags(d1)).contains("work"));
    }
}
