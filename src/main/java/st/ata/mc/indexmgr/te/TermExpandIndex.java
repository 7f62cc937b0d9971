/*
 * Keeps a disk-based index of terms for wildcard expansion, with three sources that findWildCard
 * reads in this order: a TermBuffer of recent inserts, overflow files the buffer hands back when
 * it fills, and an NGramIndex built from them. insert filters each term by pattern and fingerprint
 * cache, writes it to the buffer and, on overflow, swaps in a fresh buffer and queues the returned
 * file in mOBFiles. maintenance, run directly or by the background merge task, merges the queued
 * files and the previous lexicon into a new NGramIndex, which passes through ".tmp" and ".tmp.tmp"
 * names before replacing the live one. The constructor uses those names to recover from an
 * interrupted merge. restart creates mBct, which insert uses on overflow, so restart must run
 * before any insert that fills the buffer.
 */
package st.ata.mc.indexmgr.te;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.bgtasks.Task;
import st.ata.mc.bgtasks.TaskManager;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.mc.indexmgr.TermExpander;
import st.ata.mc.repository.BackupManager;
import st.ata.util.CompareText;
import st.ata.util.FPFreqTable;
import st.ata.util.FileUtil;
import st.ata.util.RegexFileFilter;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * A back end term expansion index. A Cache object is maintained
 *
 */
public class TermExpandIndex implements TermExpander {

    private static final Logger LOGGER = Logger.getLogger(TermExpandIndex.class.getName());

    /**
     * Each property key is the class's full name plus a suffix, and each is read once, at class
     * load or at construction.
     */
    private static final String PROP_IGNORE_INSERTION =
    TermExpandIndex.class.getName() + ".ignoreInsertion";
    private static final String PROP_MAX_MATCH_RESULTS =
    TermExpandIndex.class.getName() + ".maxMatchResults";
    private static final String PROP_MATCH_MAX_COUNT =
    TermExpandIndex.class.getName() + ".matchMaxCount";
    private static final String PROP_BLOCKSIZE =
    TermExpandIndex.class.getName() + ".blocksize";

    /**
     * Upper bound passed to every WCMatcher.match call in one search; a later source is read only
     * while fewer than this many terms have been collected. Defaults to 1000.
     */
    private static final int MAX_MATCH_RESULTS =
    Integer.getInteger(PROP_MAX_MATCH_RESULTS, 1000).intValue();

    /**
     * Inserted terms must match this pattern in full; null turns the filter off.
     */
    private static Pattern TERM_PATTERN;

    static {
        // The default accepts only 1 to 12 lowercase ASCII letters; a blank property value leaves
        // TERM_PATTERN null, so every term passes.
        String pattern =
        System.getProperty
        ("st.ata.mc.indexmgr.te.TermExpandIndex.ignoreTermPattern",
            "^[a-z]{1,12}$");
        if ((pattern != null) && (pattern.trim().length() > 0)) {
            TERM_PATTERN = Pattern.compile(pattern);
        }
        else {
            TERM_PATTERN = null;
        }
    }


    /**
     * When set, insert reports success without storing the term or touching any cache.
     */
    private final boolean mIgnoreInsertion = 
    Boolean.getBoolean(PROP_IGNORE_INSERTION);

    //unexpected exception in background merge task
    Exception mError;

    //background merge task, whose urgency is updated when a buffer is flushed
    public TermExpandIndexMergeTask mBct;

    protected File mDir;
    protected String mPrefix;

    TermBuffer mTb;
    NGramIndex mNGram;

    /**
     * Overflow files not yet merged into mNGram: those found at open plus each file returned by
     * mTb.insert. maintenance deletes them and clears the list after a successful merge.
     */
    ArrayList mOBFiles;

    /**
     * Matches overflow files by the index prefix and the ".of" suffix on the lowercased file name.
     * It is also handed to the merge task to count pending files.
     */
    FilenameFilter mFNFilter = null;

    //cache for all the fp's of the terms, such that we don't insert
    //duplicate terms.
    private Cache mCache;

    /**
     * Wildcard match cache.  Reset whenever a term is inserted.
     */
    private final HashMap mMatchCache = new HashMap();
    /**
     * Total number of terms held across all cached results, not the number of cached patterns.
     */
    private int mMatchCount = 0;
    private static final int MATCH_MAX_COUNT = 
    Integer.getInteger(PROP_MATCH_MAX_COUNT, 10000).intValue();

    /**
     * Passed to NGramIndex.create as its block size; defaults to 1024.
     */
    static int BLOCKSIZE
    = Integer.getInteger(PROP_BLOCKSIZE, 1024).intValue();


    /**
     * Only size-2 n-grams are built.
     */
    private static final int NGRAM_SIZES[] = {2};

    /**
     * Only the term buffer is created; the n-gram index first appears after a maintenance run.
     */
    public static void create(File dir, String name) {
        TermBuffer.create(dir, name);
    }

    public static TermExpander open(File dir, String name) {
        return new TermExpandIndex(dir, name);
    }


    /**
     * Deletes every file in dir whose lowercased name starts with the lowercased name, which
     * covers the ".tcache" file and the overflow files as well as the index files.
     */
    public static void delete(File dir, final String name) {
        final String prefix = name.toLowerCase();

        FilenameFilter xFilter = new FilenameFilter() {
                public boolean accept(File dir, String fname) {
                    return fname.toLowerCase().startsWith(prefix);
                }
            };

        // listFiles returns null when dir is missing or not a directory, and then nothing is
        // deleted.
        File[] files = dir.listFiles(xFilter);

        if (files != null) {
            for (int i = 0; i < files.length; i++) { 
                FileUtils.checkedDelete(files[i]);
            }
        }
    }


    public static void rename(File dir, String name, File n_dir,
        String n_name) {
        TermBuffer.rename(dir, name, n_dir, n_name);
    }

    public static boolean exists(File dir, String name) {
        return (new File(dir, name)).exists();
    }

    /**
     * The term buffer is checked first, and the n-gram index is checked only if the buffer passes.
     */
    public static boolean check(File repository, String name, int vid,
        ProtocolProgressListener ppl) {
        if (!TermBuffer.check(repository, name, vid, ppl)) {
            return false;
        }

        if (!NGramIndex.check(repository, name, vid, ppl)) {
            return false;
        }

        return true;
    }


    /**
     * Throws FileOpenException when the term buffer is missing, before any other file is touched.
     */
    private TermExpandIndex(File dir, String name) {
        mDir = dir;
        mPrefix = name;

        if (!TermBuffer.exists(dir, name)) {
            throw new FileOpenException(0,
                new FileNotFoundException(new File(dir, name).toString()),
                new File(dir, name).getAbsolutePath());
        }

        mTb = TermBuffer.open(dir, name);
        mFNFilter = new FilenameFilter() {
                private final String L_PREFIX = mPrefix;

                public boolean accept(File dir, String name) {
                    String lowerName = name.toLowerCase();

                    return lowerName.startsWith(L_PREFIX) &&
                        lowerName.endsWith(".of");
                }
            };

        mCache = new Cache();

        File cacheFile = new File(dir, name + ".tcache");

        loadCache(cacheFile);

        mOBFiles = new ArrayList();

        // Overflow files are listed before the n-gram recovery below, which only touches
        // NGramIndex names, so the list is unaffected by it.
        File[] files = dir.listFiles(mFNFilter);

        // maintenance builds into ".tmp", renames the finished build to ".tmp.tmp" and only then
        // replaces the live index. A leftover ".tmp" is therefore an incomplete build and is
        // dropped, while a leftover ".tmp.tmp" is complete and replaces the live index.
        if (NGramIndex.exists(mDir, mPrefix)) {
            if (NGramIndex.exists(mDir, mPrefix + ".tmp")) {
                NGramIndex.delete(mDir, mPrefix + ".tmp");
            }

            if (NGramIndex.exists(mDir, mPrefix + ".tmp.tmp")) {
                NGramIndex.delete(mDir, mPrefix);
                NGramIndex.rename(mDir, mPrefix + ".tmp.tmp", mDir, mPrefix);
            }

            mNGram = NGramIndex.open(mDir, mPrefix);
        }
        else {
            // With no live index, an unfinished ".tmp" build is discarded. A finished ".tmp.tmp"
            // build becomes the live index and is opened here.
            if (NGramIndex.exists(mDir, mPrefix + ".tmp")) {
                NGramIndex.delete(mDir, mPrefix + ".tmp");
            }

            if (NGramIndex.exists(mDir, mPrefix + ".tmp.tmp")) {
                NGramIndex.rename(mDir, mPrefix + ".tmp.tmp", mDir, mPrefix);
                // If no n-gram files exist at all, mNGram stays null and searches skip it until
                // the first successful maintenance.
                mNGram = NGramIndex.open(mDir, mPrefix);
            }
        }

        for (int i = 0; i < files.length; i++) {
            mOBFiles.add(files[i]);
        }

    }

    /**
     * Find the term that match the wildcard.
     */
    public synchronized Text[] findWildCard(Text wc)
    throws IOException, InterruptedException {
        String wcstr = wc.toString();
        long start = System.currentTimeMillis();
        Text[] result;

        synchronized (mMatchCache) {
            result = (Text[])mMatchCache.get(wcstr);

            if (result != null) {
                return result;
            }

            result = findOnDisk(wc);

            if (mMatchCount > MATCH_MAX_COUNT) {
                mMatchCache.clear();
                mMatchCount = 0;
            }

            mMatchCache.put(wcstr, result);
            mMatchCount += result.length;

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("found wildcard (non-cached):" + wcstr + " in " +
                    (System.currentTimeMillis() - start) + "ms term count:" +
                    result.length + " cachemap size:" + mMatchCache.size() +
                    " cache term count:" + mMatchCount);
            }
        }

        return result;
    }

    /**
     * Buffer terms are matched first, then each overflow file, then the n-gram stream for wc. A
     * term can appear in several sources, so X.dupElim with CompareText.COMPARATOR removes repeats
     * before the array is built.
     */
    private Text[] findOnDisk(Text wc) throws IOException, InterruptedException {
        ArrayList al = new ArrayList();
        WCMatcher matcher = new WCMatcher(wc);

        if (mTb != null) {
            synchronized (mTb) {
                matcher.match(mTb.toStream(), al, MAX_MATCH_RESULTS);
            }
        }

        if (al.size() < MAX_MATCH_RESULTS) {
            for (int i = 0; i < mOBFiles.size(); i++) {
                // Checked between overflow files so that a long search can be cancelled.
                // isInterrupted leaves the thread's interrupt flag set.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }

                FileInputStream fis =
                    FileUtil.createFileInputStream((File)mOBFiles.get(i));

                try {
                    matcher.match(fis, al, MAX_MATCH_RESULTS);
                }
                finally {
                    // The stream is closed in finally so that a failing match does not leak the
                    // file handle.
                    fis.close();
                }
            }
        }

        if ((al.size() < MAX_MATCH_RESULTS) && (mNGram != null)) {
            // A null stream means the index has nothing for this wildcard, and the n-gram step is
            // skipped.
            InputStream in = mNGram.getInputStream(wc);

            if (in != null) {
                try {
                    matcher.match(in, al, MAX_MATCH_RESULTS);
                }
                finally {
                    in.close();
                }
            }
        }

        al = X.dupElim(al, CompareText.COMPARATOR);

        return (Text[])al.toArray(new Text[al.size()]);
    }

    /**
     * Caller should have already checked for dupes.
     * The dupe is a performance issue, not a functional issue.
     */
    public boolean insert(Text term, int fp) throws IOException {

        //cause inset of term to not persist
        if (mIgnoreInsertion) {
            return true; 
        }

        if ((TERM_PATTERN != null) && (!TERM_PATTERN.matcher(term).matches())) {
            return false;
        }

        if (mCache.getInt(fp) != null) {
            return true;
        }

        mCache.putInt(fp);

        File oFile = mTb.insert(term, fp);

        // A non-null file means the buffer filled. The swap runs under the same lock as
        // maintenance and findWildCard, so a search or merge never sees mTb or mOBFiles
        // half-changed. After a recorded background failure, checkPrevMaintenError throws instead.
        // The new buffer joins a transaction because the caller is inside one.
        if (oFile != null) {
            synchronized (this) {
                checkPrevMaintenError();
                mTb.close();
                TermBuffer.delete(mDir, mPrefix);
                mOBFiles.add(oFile);
                TermBuffer.create(mDir, mPrefix);
                mTb = TermBuffer.open(mDir, mPrefix);
                mTb.beginTransaction();

                //we started a new buffer
                //need to update urgency
                mBct.updateUrgency();
            }
        }

        // Any cached wildcard result may now miss this term, so the whole match cache is dropped.
        // This step is reached only for fingerprints not seen before.
        synchronized (mMatchCache) {
            mMatchCache.clear();
            mMatchCount = 0;
        }

        return true;
    }

    public void beginTransaction() {
        beginTransaction(false);
    }

    /**
     * writethrough is accepted but not used.
     */
    public synchronized void beginTransaction(boolean writethrough) {
        //included for completeness.  could have put the transaction
        //logic into TermBuffer insert/commit, but these functions
        //may access another term buffer instance.
        mTb.beginTransaction();
    }

    public void prepare(int vid) throws IOException {
        mTb.prepare(vid);
    }

    /**
     * Commits the buffer, then logs hit counts gathered by both cache levels since the cache was
     * created.
     */
    public void commit() {
        mTb.commit();
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("termexpandindex short term cache size = "
            + mCache.mSubCache.size());
            LOGGER.fine("termexpandindex freq term cache hits = " 
            + mCache.mHits);
            LOGGER.fine("termexpandindex short term cache hits = " 
            + mCache.mSubCache.mHits);
            LOGGER.fine("termexpandindex cache total queries = " + mCache.mTotal);
        }

    }

    public void close() {
        if (mTb != null) {
            mTb.close();
        }

        if (mNGram != null) {
            mNGram.close();
        }
    }

    /**
     * restart the term buffer and schedule the background merge task
     */
    public void restart(int vid) {
        // mBct is created here with a null TaskManager and registered with the shared TaskManager,
        // using the same value as TermExpandIndexMergeTask.PERIOD.
        mTb.restart(vid);
        mBct = new TermExpandIndexMergeTask(null, mDir, mFNFilter);
        TaskManager.addTask(mBct, 600000);

    } //restart

    /**
     * update the cache and write it to disk
     */
    public void updateCache(FPFreqTable tft) throws IOException {
        // Rewrites the whole ".tcache" file from the updated cache.
        mCache.updateCache(tft);
        createCache(new File(mDir, mPrefix + ".tcache"));
    } //updateCache

    public synchronized void maintenance(ProtocolProgressListener ppl) {
        maintenance(ppl, new CheckAbort());
    }

    private synchronized boolean maintenance(ProtocolProgressListener ppl,
        TermExpandIndexMergeTask task) {
        // The abort check is tied to the merge task, so a background run can stop between the
        // build and the swap.
        return maintenance(ppl, new CheckAbort(task));
    }

    /**
     * Returns true when there is nothing to merge or the merge finished, and false when aborted;
     * the overflow files are then kept for the next run. The old lexicon stream is fed into the
     * build, so the new index holds earlier terms plus the overflow files. Any exception is stored
     * in mError and rethrown as MailClientException.
     */
    private synchronized boolean maintenance(ProtocolProgressListener ppl,
        CheckAbort checkAbort) {
        checkPrevMaintenError();

        if (mOBFiles.size() == 0) {
            return true;
        }

        long start = System.currentTimeMillis();

        try {
            // Leftovers from an earlier failed run are removed so that create and rename start
            // from empty names.
            if (NGramIndex.exists(mDir, mPrefix + ".tmp")) {
                NGramIndex.delete(mDir, mPrefix + ".tmp");
            }

            if (NGramIndex.exists(mDir, mPrefix + ".tmp.tmp")) {
                NGramIndex.delete(mDir, mPrefix + ".tmp.tmp");
            }

            NGramIndex.create(mDir, mPrefix + ".tmp", mOBFiles,
                (mNGram != null) ? mNGram.getLexiconStream() : null,
                NGRAM_SIZES, BLOCKSIZE, ppl, checkAbort);

            if (checkAbort.abort()) {
                NGramIndex.delete(mDir, mPrefix + ".tmp");
                LOGGER.info("Aborting TEI maintenance");

                return false;
            }

            NGramIndex.rename(mDir, mPrefix + ".tmp", mDir, mPrefix + ".tmp.tmp");

            // The old index is closed before its files are deleted and replaced.
            if (mNGram != null) {
                mNGram.close();
            }

            if (NGramIndex.exists(mDir, mPrefix)) {
                NGramIndex.delete(mDir, mPrefix);
            }

            NGramIndex.rename(mDir, mPrefix + ".tmp.tmp", mDir, mPrefix);

            // Overflow files are deleted only once the new index holds their terms under the live
            // name. A crash before this point leaves them to be merged again.
            for (int i = 0; i < mOBFiles.size(); i++) {
                FileUtils.checkedDelete((File)mOBFiles.get(i));
            }

            mOBFiles.clear();
            mNGram = NGramIndex.open(mDir, mPrefix);
        }
        catch (Exception ie) {
            LOGGER.throwing("TermExpandIndex", "maintenance exception ", ie);
            mError = ie;

            throw new MailClientException(0, ie);
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("termexpandindex maintenance took: " +
                (System.currentTimeMillis() - start) + "ms");
        }

        return true;
    }

    /**
     * mError is never reset in the shown code, so after one failure every later overflow swap and
     * maintenance on this instance throws.
     */
    private void checkPrevMaintenError() {
        if (mError != null) {
            throw new RuntimeException("An error has occurred in Termexpandindex background process previously.  please shut down and restart");
        }
    }

    /**
     * A missing file returns early and an IOException while reading is ignored, so the cache stays
     * empty either way. Only the bytes from a single read call, at most 65536, are passed to
     * mCache.load.
     */
    private void loadCache(File cacheFile) {
        FileInputStream in = null;

        try {
            long start = System.currentTimeMillis();

            if (!cacheFile.exists()) {
                return;
            }

            in = FileUtil.createFileInputStream(cacheFile);

            int count = 0;
            byte[] buf = new byte[65536];
            int n = 0;

            if ((n = in.read(buf)) > 0) {
                mCache.load(buf, n);
            }

            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.fine("termexpandindex cache load" + count + " takes" +
                    (System.currentTimeMillis() - start));
            }
        }
        catch (IOException ie) {
            //an unreadable cache file is ignored
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (IOException ie) {
                throw new FileCloseException(0, ie);
            }
        }
    }

    /**
     * mCache.save fills the fixed 65536-byte buffer and returns how many bytes it used. On a write
     * failure the stream is still closed, any close failure is only logged, and the original
     * exception is rethrown.
     */
    private void createCache(File cacheFile) throws IOException {
        FileOutputStream out = FileUtil.createFileOutputStream(cacheFile);

        byte[] buf = new byte[65536];
        int bufidx = mCache.save(buf);

        try {
            out.write(buf, 0, bufidx);
        }
        catch (IOException e) {
            try {
                out.close();
            }
            catch (IOException e2) {
                LOGGER.log(Level.SEVERE, "Unable to close cache", e2);
            }

            throw e;
        }

        out.close();

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("create termexpandindex freq term cache size = "
            + bufidx);
        }

    }

    /**
     * lastArchive is not consulted, so every file in dir whose name matches
     * "termexpandindex.*data" is returned on each call.
     */
    public static BackupManager getBackupManager(File dir) {
        return new BackupManager() {
                public Set filesForBackup(Date lastArchive) {
                    Set result = new HashSet();

                    File[] files = dir.listFiles(RegexFileFilter.getNameFilter("termexpandindex.*data"));

                    for (int i = 0; i < files.length; i++) {
                        result.add(new BackupManager.BackupFile(files[i], false,
                                false));
                    }

                    return result;
                }
            };
    }

    /**
     * As an inner class, the task calls the owning index's maintenance and therefore takes that
     * index's lock.
     */
    public class TermExpandIndexMergeTask extends Task {
        public static final int PERIOD = 600000;

        public final long URGENCY_PF_LENGTH_MEDIUM;

        private TaskManager mTaskManager;
        private File mDir;
        private FilenameFilter mFilter;

        public TermExpandIndexMergeTask(TaskManager taskManager, File dir,
            FilenameFilter filter) {
            // The threshold comes from a system property and defaults to 8; a value that cannot be
            // parsed is logged and 8 is kept.
            String userStr =
            System.getProperty("st.ata.mc.indexmgr.te.MediumPrioritySize");

            if (userStr == null) {
                URGENCY_PF_LENGTH_MEDIUM = 8;
            }
            else {
                long medium = 8;

                try {
                    medium = Long.parseLong(userStr);
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unable to parse user valude HighPrioritySize", e);
                }

                URGENCY_PF_LENGTH_MEDIUM = medium;
            }

            LOGGER.info("Using MediumPrioritySize == " +
            URGENCY_PF_LENGTH_MEDIUM);

            mTaskManager = taskManager;

            mDir = dir;
            mFilter = filter;
        }


        public String getTaskDescription() {
            return "TermExpandIndexMergeTask()";
        }


        public boolean execute(ProtocolProgressListener ppl) {
            return maintenance(new SimpleProtocolProgressListener(), this);
        }

        /**
         * Counts the pending overflow files on disk. With the default threshold of 8, eight or
         * more files give urgency 2, one to seven files give urgency 1, and zero files leave
         * urgency and intensity unchanged.
         */
        public void updateUrgency() {
            File[] files = mDir.listFiles(mFilter);

            if (files.length >= URGENCY_PF_LENGTH_MEDIUM) {
                //checkpoint has been skipped.  play catchup.
                urgency = 2;
                intensity = 1;
            }
            else if (files.length > 0) {
                urgency = 1;
                intensity = 1;
            }
        }
    }
}
