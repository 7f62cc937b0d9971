/*
 * Rebuilds a document page file from the digest files in a repository directory, inside a
 * page-file transaction. After beginTransaction opens the page file, consolidate logs the length
 * of every periodic file, copies each doclet of the daily files into the periodic file chosen from
 * its docid's date, and renames the dailies aside. nextChunk then hands out iterators over the
 * periodic files, and the caller feeds their documents back through addDoc before flush, prepare
 * and commit. DocPlusIteratorImpl scans a digest file into entry positions, flags repeated docids
 * and splits the positions into offset-ordered chunks of about 50 MB separated by null entries.
 * abort uses the length log kept by Log to truncate or delete periodic files and to restore the
 * renamed dailies.
 */
package st.ata.mc.documentmgr;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.BoundedRandomAccessInputStream;
import st.ata.io.FileUtils;
import st.ata.io.IOUtil;
import st.ata.io.SXConfig;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.DocPlusIterator;
import st.ata.mc.repository.DocumentManagerRebuilder;
import st.ata.mc.repository.TagStore;
import st.ata.util.AList;
import st.ata.util.FileUtil;
import st.ata.util.X;

/**
 * Rebuilds document manager
 */
public class DocumentRebuilder extends Constants implements
        DocumentManagerRebuilder {
    /**
     * Lifecycle states held in mState: READY after construction, BEGIN after beginTransaction,
     * PREPARED after prepare, ABORTED after abort and COMMITTED after commit; the public methods
     * check them through X.
     */
    private static final int READY = 1;
    private static final int BEGIN = 2;
    private static final int PREPARED = 3;
    private static final int ABORTED = 4;
    private static final int COMMITTED = 5;

    /**
     * Property keys in the name=value header of each doclet; scan parses that header into a
     * Properties and consolidate fills in missing keys before copying.
     */
    private static final String DOCID = "docid";
    private static final String DOCTYPE = "doctype";
    private static final String OBJECTID = "objectid";
    private static final String COLLECTION = "collection";
    private static final String OFFSET = "offset";
    private static final String CREATIONTIME = "creationtime";

    /**
     * Log.create refuses to start when a file of this name already exists in the build directory;
     * commit and abort delete it.
     */
    private static final String LOG_NAME = "dm.log";

    /**
     * mChunks counts the periodic files nextChunk has opened so far; mIter iterates the current
     * one and is handed out again while it still has chunks.
     */
    private int mState;
    private int mChunks;
    private DocPlusIteratorImpl mIter;

    private final File mRep;
    private final File mBuildDir;
    /**
     * Periodic file names in descending name order, set at the end of a completed consolidate and
     * consumed in order by nextChunk; null until then.
     */
    private String[] mPeriodicFiles;
    private final ProtocolProgressListener mProgressListener;
    private DocumentPageFile mDocPageFile;
    private final Log mLog;
    private final TagStore mTagStore;
    /**
     * Lower-cased account addresses read once in the constructor and passed to every
     * RebuildDocPlus built by the iterators nextChunk opens.
     */
    private final String[] mMeList;

    private static final String ACCOUNTS_FILE = "Accounts";

    /**
     * Returns the lower-cased e-mail addresses ("me" list) of the configured
     * accounts; empty if there is no accounts config.
     */
    private String[] getMeList() {
        // getConfig returns null when Accounts.csx is absent, which yields an empty array rather
        // than null.
        AList accts = getConfig(ACCOUNTS_FILE);
        ArrayList meList = new ArrayList();
        if (accts != null) {
            AList[] outgoing = accts.getAListArray("Accounts");
            if (outgoing != null) {
                for (int i = 0; i < outgoing.length; i++) {
                    // Entries whose Email-Address is missing or not a string are skipped, as are
                    // addresses that are blank after trimming, e.g. "  " becomes "" and is
                    // dropped.
                    if (outgoing[i].getType("Email-Address") == AList.T_STRING) {
                        String addr = outgoing[i].getString("Email-Address");
                        addr = addr.trim().toLowerCase();
                        if (addr.length() > 0) {
                            meList.add(addr);
                        }
                    }
                }
            }
        }
        return (String[]) meList.toArray(new String[meList.size()]);
    }

    /**
     * Only records its arguments and reads the accounts configuration; the page file is opened
     * later by beginTransaction. The Log points at dm.log inside rDir, not inside the repository.
     */
    public DocumentRebuilder(File rep, File rDir, TagStore tStore,
            ProtocolProgressListener ppl) {
        mRep = rep;
        mBuildDir = rDir;
        mLog = new Log(mBuildDir);
        mTagStore = tStore;
        mProgressListener = ppl;
        mState = READY;
        mMeList = getMeList();
        // Decides whether getDocFile gives new periodic files the encoded name format.
        ENCODED_DIGEST = preferredEncoding(rep);
    }

    public int diskSpace() {
        X.checkstate(mState == READY, "Not ready yet for this call");
        X.noimpl();
        return -1;
    }

    public int getLastKnownGoodVid() {
        return -1;
    }

    public long create(final PageFile pf) {
        return DocumentPageFile.create(pf);
    }

    /**
     * Must precede consolidate, addDoc and prepare: opens the page file at pid, restarts it at
     * vid, clears purge temporaries in the repository, then begins the page-file transaction. An
     * IOException from that last step is rethrown unchecked and leaves the state unchanged.
     */
    public void beginTransaction(final PageFile pf, final long pid, int vid) {
        mDocPageFile = DocumentPageFile.open(null, pf, pid);

        mDocPageFile.restart(vid);

        DocumentManagerImpl.cleanupPurgeTemps(mRep);

        try {
            mDocPageFile.beginTransaction();
        } catch (IOException e) {
            throw new MailClientException(0, "Unable to begin transaction", e);
        }
        mState = BEGIN;
    }

    /**
     * Requires state BEGIN. The length log is written before any periodic file is touched, so
     * abort can truncate every periodic file to its logged size and delete the ones this pass
     * creates. Dailies are read with an empty tag store and an empty me list because only their
     * bytes and properties are copied here. An interrupt ends the copy and returns before the
     * periodic files are closed, the dailies renamed or mPeriodicFiles set.
     */
    public void consolidate() {
        Map nameToDocFile = new HashMap();

        X.check(mState == BEGIN);
        String[] dailyFiles = mRep.list(DAILY_FILTER);

        // blow away any daily backup files
        FileUtil.delete(mRep.getPath(), BACKUP_DAILY_FILTER, false);

        writeLog();

        // fake datastructures so we don't try to be too helpful
        TagStore emptyTagStore = new TagStore() {
            private int[] EMPTY_RESULT = new int[0];

            public int[] getTagids(long docid) {
                return EMPTY_RESULT;
            }

            public int[] getDummyTags() {
                return EMPTY_RESULT;
            }

        };
        String[] emptyMeList = new String[0];

        for (int i = 0; i < dailyFiles.length && !isInterrupted(); i++) {
            String name = dailyFiles[i];
            DocPlusIteratorImpl iter;
            try {
                iter = new DocPlusIteratorImpl(mDocPageFile, new File(mRep,
                        name), emptyTagStore, emptyMeList);
            } catch (IOException e) {
                throw new FileOpenException(0, e);
            }

            while (!isInterrupted()) {
                Doclet doclet;
                try {
                    // A repeated docid is not an error here: the exception carries the doclet,
                    // which is copied like any other.
                    doclet = iter.nextDoclet();
                } catch (DocPlusIteratorImpl.DuplicateDocletException ddpe) {
                    // daily file that's been rebuilt might contain dups.
                    doclet = ddpe.mDoclet;
                }
                // null marks either a chunk separator or the end of the file; reset steps past a
                // separator so the next call reads the following chunk.
                if (doclet == null) {
                    if (iter.isDone() || isInterrupted()) {
                        break;
                    }
                    iter.reset();
                } else {
                    Properties props = doclet.getProperties();

                    // Missing properties get the same defaults RebuildDocPlus applies, so the copy
                    // written to the periodic file is complete; creation time and object id fall
                    // back to the docid text, e.g. docid 1000 gives creationtime=1000 and
                    // objectid=1000.
                    if (props.getProperty(DOCTYPE) == null) {
                        props.setProperty(DOCTYPE, "message/rfc822");
                    }

                    String docidStr = props.getProperty(DOCID);
                    if (docidStr == null) {
                        throw new DataCorruptionException("No docid");
                    }
                    if (props.getProperty(CREATIONTIME) == null) {
                        props.setProperty(CREATIONTIME, docidStr);
                    }

                    if (props.getProperty(OBJECTID) == null) {
                        if (docidStr != null) {
                            props.setProperty(OBJECTID, docidStr);
                        }
                    }

                    if (props.getProperty(COLLECTION) == null) {
                        props.setProperty(COLLECTION, "default");
                    }
                    // One dot on standard output per copied doclet, as progress.
                    System.out.print(".");
                    // A docid that is not a decimal long throws NumberFormatException here;
                    // getDocFile reads the value as milliseconds to pick the target file.
                    long docid = new Long(docidStr).longValue();
                    DocFile periodic;
                    try {
                        periodic = getDocFile(nameToDocFile, docid);
                    } catch (FileNotFoundException e) {
                        throw new FileOpenException(0, e);
                    }

                    // record the offset the doclet gets in the periodic file
                    props.setProperty(OFFSET, String.valueOf(periodic.length()));

                    // The updated properties, including the offset just set, are written with the
                    // body; the doclet is closed right after so its stream is released before the
                    // next one is read.
                    periodic.newDoclet(doclet.contents(), doclet.length(),
                            doclet.getProperties());
                    try {
                        doclet.close();
                    } catch (IOException e) {
                        throw new FileCloseException(0, e);
                    }
                }
            }
            // Reached after the last chunk of this daily, when isDone is true, or on interrupt.
            iter.close();
        }

        if (isInterrupted()) {
            return;
        }

        // cleanup auxillary datastructures
        Iterator it = nameToDocFile.keySet().iterator();
        // Periodic DocFiles are closed only after all dailies are done, because getDocFile reuses
        // an open file across dailies through nameToDocFile.
        while (it.hasNext()) {
            try {
                ((DocFile) nameToDocFile.get(it.next())).close();
            } catch (IOException e) {
                throw new FileReadException(0, e);
            }
        }

        // lets rename dailies
        for (int k = 0; k < dailyFiles.length; k++) {
            String name = dailyFiles[k];
            // Appending 'T' moves each daily aside; abort renames backups back by dropping their
            // last character, which removes this 'T'.
            FileUtils.checkedRenameTo(new File(mRep, name), new File(mRep,
                    name + 'T'));
        }

        // get a list of periodic files
        mPeriodicFiles = mRep.list(PERIODIC_FILTER);
        // Reverse natural order of the names, e.g. "b" before "a"; nextChunk walks this array from
        // index 0.
        Arrays.sort(mPeriodicFiles, new Comparator() {
            public int compare(final Object o1, final Object o2) {
                return -((Comparable) o1).compareTo(o2);
            }
        });
    }

    /**
     * Allowed in any state but ABORTED. Accepts only RebuildDocPlus instances, i.e. documents
     * handed out by this rebuilder's iterators; any other DocPlus fails the cast. The offset
     * recorded by consolidate and the FP property go into the page file with the docid.
     */
    public void addDoc(final DocPlus docPlus) {
        X.check(mState != ABORTED);

        RebuildDocPlus dm = (RebuildDocPlus) docPlus;

        long docid = dm.getDocid();
        long offset = dm.getOffset();
        int fp = dm.getFP();
        String name = dm.getName();
        String source = dm.getSource();
        String uid = dm.getUID();

        mDocPageFile.insertDoc(docid, offset, fp, name, source, uid);
    }

    /**
     * vid is not used here; only the page file is flushed. Rejected after commit or abort.
     */
    public void flush(int vid) {
        X.check(mState != COMMITTED && mState != ABORTED);
        mDocPageFile.flush();

    }

    public void compress() {
        X.check(mState != COMMITTED && mState != ABORTED);
    }

    /**
     * Allowed in any state except COMMITTED. The current iterator's stream is closed first, before
     * the periodic files it reads are truncated or deleted.
     */
    public void abort() {
        X.check(mState != COMMITTED);
        mState = ABORTED;

        try {
            if (mIter != null) {
                mIter.forceClose();
            }
        } catch (IOException e) {
            throw new FileReadException(0, e, "Log file");
        }

        // truncate the periodic files listed in the log to their logged
        // length and delete those not in the log

        String[] periodicFiles = mRep.list(PERIODIC_FILTER);
        // pFiles starts as every periodic file on disk; each name found in the log is removed,
        // leaving only files created after writeLog, which are deleted below.
        List list = Arrays.asList(periodicFiles);
        Vector pFiles = new Vector(list);
        HashMap map;
        try {
            // Maps each logged file name to the length it had when consolidate began, e.g. p1 ->
            // 4096 truncates p1 back to 4096 bytes.
            map = mLog.read();
        } catch (IOException e) {
            throw new FileReadException(0, e, "Log file");
        }
        Iterator itr = map.keySet().iterator();

        try {
            while (itr.hasNext()) {
                String file = (String) itr.next();
                pFiles.remove(file);
                long len = ((Long) map.get(file)).longValue();

                File pFile = new File(mRep, file);
                try {
                    new RandomAccessFile(pFile, "rw").setLength(len);
                } catch (FileNotFoundException e) {
                    throw new FileOpenException(0, e, pFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            throw new FileReadException(0, e, "Keyset iterator");
        }

        for (int i = 0; i < pFiles.size(); i++) {
            String name = (String) pFiles.get(i);
            File del = new File(mRep, name);

            FileUtils.deleteWithRetry(del);
        }

        // restore the daily backups by dropping their trailing character
        File[] bckup = mRep.listFiles(BACKUP_DAILY_FILTER);
        // One character is dropped from the full path, e.g. dir/dailyT becomes dir/daily,
        // reversing the 'T' consolidate appends.
        for (int i = 0; i < bckup.length; i++) {
            String name = bckup[i].getPath();
            String newName = name.substring(0, name.length() - 1);
            FileUtils.checkedRenameTo(bckup[i], new File(newName));

        }
        // The log is removed last, so an exception earlier in abort leaves it in place for another
        // attempt.
        mLog.delete(true);
    }

    /**
     * Requires BEGIN and moves to PREPARED only when the page file's prepare succeeds; an
     * IOException keeps the state at BEGIN.
     */
    public void prepare(int vid) {
        try {
            X.check(mState == BEGIN);
            mDocPageFile.prepare(vid);
            mState = PREPARED;
        } catch (IOException e) {
            throw new FileWriteException(0, e, "Page file");
        }

    }

    /**
     * Has no state check: the page file is committed only when prepare succeeded, but the log and
     * daily backups are deleted and the state set to COMMITTED in every case, after which abort is
     * refused.
     */
    public void commit() {
        if (mState == PREPARED) {
            mDocPageFile.commit();
        }

        mLog.delete(true);
        // blow away any daily backup files
        FileUtil.delete(mRep.getPath(), BACKUP_DAILY_FILTER, false);

        mState = COMMITTED;

    }

    /**
     * Returns the next chunk of documents, or null once every periodic file has been consumed.
     * While the current iterator still has chunks, reset steps over its null separator and the
     * same iterator is returned; otherwise the next name in mPeriodicFiles is opened. The caller
     * must read each chunk until it yields null, or reset's check fails. Needs a completed
     * consolidate, which sets mPeriodicFiles. A file split as A, null, B is returned twice.
     */
    public DocPlusIterator nextChunk() {

        if (mIter != null && !mIter.isDone()) {
            mIter.reset();
            return mIter;
        }

        if (mChunks == mPeriodicFiles.length) {
            return null;
        }

        File f = new File(mRep, mPeriodicFiles[mChunks++]);
        try {
            return mIter = new DocPlusIteratorImpl(mDocPageFile, f, mTagStore,
                    mMeList);
        } catch (IOException e) {
            throw new FileOpenException(0, e);
        }
    }

    /**
     * Records the name and current length of every periodic file, one synced line each, then
     * closes the log. The local array shadows the field of the same name and leaves the field
     * untouched.
     */
    private final void writeLog() {
        mLog.create();
        File[] mPeriodicFiles = mRep.listFiles(PERIODIC_FILTER);
        for (int i = 0; i < mPeriodicFiles.length; i++) {
            String name = mPeriodicFiles[i].getName();
            long len = mPeriodicFiles[i].length();
            mLog.append(name, len);
        }

        mLog.close();
    }

    /**
     * Set in the constructor; when true, getDocFile gives a periodic file with no unencoded
     * counterpart on disk the encoded name.
     */
    private final boolean ENCODED_DIGEST;

    /**
     * Picks the periodic file for a docid read as milliseconds. PERIODIC_FORMAT of that date is
     * the cache key in docFileMap, so all docids mapping to one name share one open DocFile. An
     * existing unencoded file is always used; the encoded name is chosen only when no unencoded
     * file exists and ENCODED_DIGEST is set.
     */
    private final DocFile getDocFile(Map docFileMap, long docid)
            throws FileNotFoundException {
        Date messageDate = new Date(docid);
        String canonicalName = PERIODIC_FORMAT.format(messageDate);

        DocFile docFile = (DocFile) docFileMap.get(canonicalName);
        if (docFile != null) {
            return docFile;
        }

        String unencodedFilename = PERIODIC_FORMAT_UNENCODED.format(messageDate);
        // use the encoded name only if no unencoded file exists yet
        if (!DocFile.exists(mRep, unencodedFilename) && ENCODED_DIGEST) {
            docFile = new DocFile(mRep, PERIODIC_FORMAT_ENC1.format(messageDate), false);
        } else {
            docFile = new DocFile(mRep, unencodedFilename, false);
        }
        docFileMap.put(canonicalName, docFile);
        return docFile;
    }

    /**
     * Reads the thread's interrupt flag without clearing it, so the later checks in consolidate
     * see the same interrupt.
     */
    private static final boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * Reads name.csx from the repository with SXConfig; null when that file does not exist.
     */
    private AList getConfig(String name) {
        File f = new File(mRep, name + ".csx");
        if (f.exists()) {
            return new SXConfig().getConfig(f.getPath());
        }
        return null;
    }

    /**
     * DocPlus view of one doclet built by nextDoc: every property is parsed once in the
     * constructor with defaults, and the doclet stays open until close is called.
     */
    private static class RebuildDocPlus implements DocPlus {
        private static final String FP = "FP";
        private static final String UID = "uid";
        private static final String SOURCE = "source";
        /**
         * isOutgoing is true only when the source property equals this value exactly.
         */
        private static final String LOCAL_SOURCE = "save";

        private final Doclet doclet;
        private final long docid;
        private final long creationtime;
        private final String doctype;
        private final long objectid;
        private final String collection;
        private final long offset;
        private final int fp;
        private final String name;
        private final String source;
        private final String uid;
        private final int[] mTagids;
        private final String[] mMeList;

        private static boolean isOutgoing(Doclet d) {
            String p = d.getProperties().getProperty(SOURCE);
            return p != null && p.equals(LOCAL_SOURCE);
        }

        /**
         * Defaults: docid 0, doctype message/rfc822, collection default, offset and FP 0; objectid
         * and creationtime fall back to the parsed docid. A numeric property that is present but
         * not a number throws NumberFormatException.
         */
        public RebuildDocPlus(final Doclet dl, int[] tagids, String[] meList) {
            doclet = dl;
            mMeList = meList;
            String p;
            Properties props = doclet.getProperties();
            name = doclet.name();
            source = props.getProperty(SOURCE);
            uid = props.getProperty(UID);

            p = props.getProperty(DOCID);
            docid = (p != null) ? Long.parseLong(p) : 0L;

            p = props.getProperty(DOCTYPE);
            doctype = (p != null) ? p : "message/rfc822";

            p = props.getProperty(OBJECTID);
            objectid = (p != null) ? Long.parseLong(p) : docid;

            p = props.getProperty(COLLECTION);
            collection = (p != null) ? p : "default";

            p = props.getProperty(OFFSET);
            offset = (p != null) ? Long.parseLong(p) : 0L;

            p = props.getProperty(FP);
            fp = (p != null) ? Integer.parseInt(p) : 0;

            p = props.getProperty(CREATIONTIME);
            creationtime = (p != null) ? Long.parseLong(p) : docid;

            mTagids = tagids;
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#getTagids()
         */
        public int[] getTagids() {
            return mTagids;
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#getAsInputStream()
         */
        public InputStream getAsInputStream() {
            return doclet.contents();
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#getDocid()
         */
        public long getDocid() {
            return docid;
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#getDoctype()
         */
        public String getDoctype() {
            return doctype;
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#getObjectid()
         */
        public long getObjectid() {
            return objectid;
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#getCollection()
         */
        public String getCollection() {
            return collection;
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#getOffset()
         */
        public long getOffset() {
            return offset;
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#getFP()
         */
        public int getFP() {
            return fp;
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#getName()
         */
        public String getName() {
            return name;
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#getSource()
         */
        public String getSource() {
            return source;
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#getUID()
         */
        public String getUID() {
            return uid;
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#close()
         */
        public void close() {
            try {
                doclet.close();
            } catch (IOException e) {
                throw new FileCloseException(0, e);
            }

        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#isOutgoing()
         */
        public boolean isOutgoing() {
            return isOutgoing(doclet);
        }

        /*
         * (non-Javadoc)
         * 
         * @see st.ata.mc.repository.DocPlus#getMeList()
         */
        public String[] getMeList() {
            return mMeList;
        }

        public int getSize() {
            return doclet.length();
        }

        /**
         * Every rebuilt document reports false.
         */
        public boolean isNew() {
            return false;
        }

        public long getCreationTime() {
            return creationtime;
        }
    }

    /**
     * Iterates one digest file in chunks. The constructor scans the whole file once into
     * positions, flags repeated docids and lays the positions out as offset-ordered chunks
     * separated by null; nextDoclet and nextDoc then walk that array with mIdx over one shared
     * bounded stream. A null return ends a chunk, and reset must be called before the next chunk
     * can be read.
     */
    protected static class DocPlusIteratorImpl implements DocPlusIterator {
        final DocumentPageFile mDocPageFile;
        private static final Logger LOGGER = Logger.getLogger(DocPlusIteratorImpl.class
                .getName());

        /**
         * Orders positions by descending docid, e.g. 9, 7, 7, 3; scan returns this order and
         * flagDuplicates requires it.
         */
        private static final Comparator DOC_COMPARATOR = new Comparator() {
            public int compare(final Object o1, final Object o2) {
                DocPosition digest1 = (DocPosition) o1;
                DocPosition digest2 = (DocPosition) o2;

                return (digest1.mDocid == digest2.mDocid ? 0
                        : (digest1.mDocid > digest2.mDocid ? -1 : 1));
            }
        };

        /**
         * Orders positions by ascending file offset so each chunk is read front to back.
         */
        private static final Comparator OFFSET_COMPARATOR = new Comparator() {
            public int compare(final Object o1, final Object o2) {
                DocPosition digest1 = (DocPosition) o1;
                DocPosition digest2 = (DocPosition) o2;

                return (digest1.mOffset == digest2.mOffset ? 0
                        : (digest1.mOffset > digest2.mOffset ? 1 : -1));
            }
        };

        private final File mDigestFile;
        private final TagStore mTagStore;
        private final String[] mMeList;

        /**
         * Positions plus null separators, built by sort; mIdx is the next entry to read and may
         * point at a separator.
         */
        private final DocPosition[] mDocPositions;
        private final BoundedRandomAccessInputStream mIn;
        private int mIdx;

        private static final int BLOCK_SIZE = 8192;

        /**
         * Chunk budget of 50 MB (52428800 bytes) counted in whole entries, headers included.
         */
        private static final long MAX_PERIODICFILE_SIZE = (50 * (1024 * 1024));

        /**
         * Thrown by nextDoclet for a flagged position after mIdx has advanced; it carries the
         * doclet so callers can still use it.
         */
        static class DuplicateDocletException extends Exception {
            DocPosition mDocPos;
            Doclet mDoclet;

            private DuplicateDocletException(DocPosition docPos, Doclet doclet) {
                mDocPos = docPos;
                mDoclet = doclet;
            }
        }

        /**
         * DocPosition: understands document position in a digest file
         */
        private static class DocPosition {
            private final long mDocid;
            // file offset of this document
            private final long mOffset;
            // doc size including the doclet header
            private final long mSize;
            // doc size excluding header
            private final long mDocSize;

            /**
             * Set by flagDuplicates on every position sharing its docid with another;
             * mDuplicateNumber counts up from 0 at the copy with the largest array index.
             */
            private boolean mIsDuplicate = false;
            private int mDuplicateNumber = 0;

            public DocPosition(String docid, long offset, long size, long docSize) {
                mDocid = Long.parseLong(docid);
                mOffset = offset;
                mSize = size;
                mDocSize = docSize;
            }

            /**
             * Equality ignores mDocSize and the duplicate fields; hashCode uses only the low 32
             * bits of the offset, which equal positions share.
             */
            public boolean equals(final Object obj) {
                if (obj == null || !obj.getClass().equals(getClass())) {
                    return false;
                }

                DocPosition docPos = (DocPosition) obj;

                return mDocid == docPos.mDocid && mOffset == docPos.mOffset
                        && mSize == docPos.mSize;
            }

            public int hashCode() {
                return (int) (mOffset & 0xffffffffL);
            }

            public String toString() {
                return "Docid=" + mDocid + " Offset=" + mOffset + " Size="
                        + mDocSize;
            }
        }

        /**
         * Opens the file and scans it completely, then rewinds the stream so nextDoclet can seek
         * to any entry; the stream stays open until forceClose or the end of iteration.
         */
        DocPlusIteratorImpl(final DocumentPageFile dpf,
                final File df, final TagStore tagStore, final String[] meList)
                throws IOException {
            mDocPageFile = dpf;
            mDigestFile = df;
            mTagStore = tagStore;
            mMeList = meList;
            mIn = new BoundedRandomAccessInputStream(mDigestFile, false);

            DocPosition[] docPositions = scan(mIn, mDigestFile);
            flagDuplicates(docPositions);
            mDocPositions = sort(docPositions);
            mIdx = 0;
            mIn.rewind();
        }

        /**
         * Note: docPositions MUST be in descending docid order.
         * 
         * @param docPositions
         */
        private void flagDuplicates(final DocPosition[] docPositions) {
            if (docPositions.length == 0) {
                return;
            }

            // prevDocid starts at Long.MIN_VALUE, so a smallest docid of that value would match
            // the start value on the first step; the assertion excludes it.
            assert docPositions[docPositions.length - 1].mDocid != Long.MIN_VALUE;

            // walk from the smallest docid upwards, flagging equal neighbours
            long prevDocid = Long.MIN_VALUE;
            for (int i = docPositions.length - 1; i >= 0; i--) {
                DocPosition docPos = docPositions[i];
                assert prevDocid <= docPos.mDocid : "prevDocid:" + prevDocid
                        + "docPos.docid:" + docPos.mDocid;

                // Trace for docids 7, 5, 5, 5 at indices 0 to 3: index 2 marks index 3 and gets
                // number 1, index 1 marks index 2 and gets number 2; index 3 keeps number 0 but is
                // flagged too, so every copy raises DuplicateDocletException.
                if (prevDocid == docPos.mDocid) {
                    docPositions[i + 1].mIsDuplicate = true;

                    docPos.mIsDuplicate = true;
                    docPos.mDuplicateNumber = docPositions[i + 1].mDuplicateNumber + 1;
                }
                prevDocid = docPos.mDocid;
            }
        }

        /**
         * @return true if there are no more documents that can be iterated
         */
        boolean isDone() {
            return mIdx >= mDocPositions.length;
        }

        /**
         * Steps over the null separator that ended the current chunk; the check fails if the chunk
         * was not read to its end.
         */
        void reset() {
            X.checkstate(mDocPositions[mIdx] == null);
            mIdx++;
        }

        /**
         * Return the docs in chunks sorted by offset, separated by null
         * 
         * @param docs
         * @return
         */
        private DocPosition[] sort(DocPosition[] docs) {

            // break apart digest file into multiple cunks
            // such that the offset within each chunk is
            // is correctly captured.
            ArrayList all = new ArrayList(docs.length);
            long size = 0;
            int startChunk = 0;
            // Walks positions in descending-docid order summing mSize; when adding the next would
            // pass the budget, the run so far becomes a chunk. With sizes 30, 30 and 10 MB the
            // second entry exceeds 50, giving [d0, null, d1, d2]. A lone entry larger than the
            // budget still forms its own chunk, since a split needs i != startChunk.
            for (int i = 0; i < docs.length; i++) {
                if (size + docs[i].mSize > MAX_PERIODICFILE_SIZE) {
                    if (i != startChunk) {
                        Arrays.sort(docs, startChunk, i, OFFSET_COMPARATOR);
                        for (int j = startChunk; j < i; j++) {
                            all.add(docs[j]);
                        }
                        all.add(null);
                        startChunk = i;
                    }
                    size = 0;
                }
                size += docs[i].mSize;
            }
            // The remaining run is the last chunk and gets no trailing null, so isDone marks the
            // end of the file.
            Arrays.sort(docs, startChunk, docs.length, OFFSET_COMPARATOR);
            for (int j = startChunk; j < docs.length; j++) {
                all.add(docs[j]);
            }

            // The result holds every position plus one null per chunk after the first.
            assert docs.length <= all.size() : docs.length + "<=" + all.size();
            return (DocPosition[]) all.toArray(new DocPosition[all.size()]);
        }

        /**
         * @return next Doc or null
         */
        public DocPlus nextDoc() {
            // Returns the next document of the current chunk, or null at a separator or at end of
            // file. Entries the page file check matches are logged and skipped; flagged duplicates
            // are still returned, with a warning.
            Doclet doclet;
            while (true) {
                int duplicateNumber = 0;
                boolean duplicate = false;
                try {
                    doclet = nextDoclet();
                    if (doclet == null) {
                        return null;
                    }
                } catch (DuplicateDocletException dd) {
                    duplicate = true;
                    doclet = dd.mDoclet;
                    duplicateNumber = dd.mDocPos.mDuplicateNumber;
                }

                Properties props = doclet.getProperties();
                String p = props.getProperty(DOCID);
                long docid = (p != null) ? Long.parseLong(p) : 0L;
                String fps = props.getProperty(RebuildDocPlus.FP);
                // Every doclet must carry an FP property; Integer.parseInt rejects a missing one
                // with NumberFormatException.
                int fp = Integer.parseInt(fps);

                // Equality of this long with the docid is treated as a document already in the
                // page file; without a page file it is 0, so only docid 0 is skipped.
                long found = (mDocPageFile != null) ? mDocPageFile
                        .isFoundFP(fp) : 0L;

                if (docid == found) {
                    LOGGER.warning("Found duplicate document (docid:"
                            + docid + " digestFile:"
                            + mDigestFile.getName() + " offset:"
                            + props.getProperty(OFFSET) + " FP:" + fp + ")");
                    continue;
                }

                DocPlus docPlus = new RebuildDocPlus(doclet, mTagStore.getTagids(docid), mMeList);
                if (duplicate) {
                    LOGGER.warning("Found non-unique docid (docid:"
                            + docPlus.getDocid() + " dupNum:"
                            + duplicateNumber + " digestFile:"
                            + mDigestFile.getName() + " offset:"
                            + props.getProperty(OFFSET) + ")");
                }
                return docPlus;
            }
        }

        Doclet nextDoclet() throws DuplicateDocletException {

            // At the end the shared stream is closed and null returned; mIdx stays past the end,
            // so isDone stays true.
            if (isDone()) {
                try {
                    mIn.forceClose();
                    return null;
                } catch (IOException e) {
                }
            }
            DocPosition docPos = mDocPositions[mIdx];
            // A separator returns null without advancing, so repeated calls keep returning null
            // until reset.
            if (docPos == null) {
                return null;
            }

            // mIdx moves on before the stream is repositioned, so an exception below still leaves
            // this entry behind on the next call.
            mIdx++;

            try {
                // Bounds the shared stream to this entry's header and body.
                mIn.reset(docPos.mOffset, docPos.mSize);
            } catch (IOException e) {
                throw new FileReadException(0, e, "Input stream");
            }

            // The anonymous subclass re-seeks the shared stream to the doclet's own range whenever
            // it needs the bytes again, since later doclets move the same stream.
            Doclet doclet = new DocFile.DocletImpl(digestInputStream(mDigestFile, mIn, false),
                    mDigestFile.getName(), true, mDigestFile, docPos.mOffset, -1) {
                protected InputStream getAuxillaryInputStream() {
                    try {
                        DocPlusIteratorImpl.this.mIn.reset(mStart, mLength);
                    } catch (IOException e) {
                        throw new FileReadException(0, e, "Cannot reset InputStream");
                    }
                    return digestInputStream(DocPlusIteratorImpl.this.mDigestFile,
                            DocPlusIteratorImpl.this.mIn, false);
                }
            };

            // The doclet is built first so the exception can hand it to the caller.
            if (docPos.mIsDuplicate) {
                throw new DuplicateDocletException(docPos, doclet);
            }

            return doclet;
        }

        /**
         * nextChunk hands the same iterator out again for later chunks, so a consumer's close must
         * not end the shared stream.
         */
        public void close() {
            // the stream stays open until forceClose
        }

        private void forceClose() throws IOException {
            mIn.forceClose();
        }

        /**
         * Reads the file sequentially and records one position per entry. An entry is the nine
         * bytes \r\n@'Doc1 and a space-ended decimal body length, then name=value pairs separated
         * by spaces and ended by \r\n, then the body.
         */
        private static DocPosition[] scan(
                final BoundedRandomAccessInputStream in, File df) {
            InputStream digestStream = digestInputStream(df, in, false);

            final List list = new ArrayList();
            byte[] buf = new byte[BLOCK_SIZE];

            for (;;) {
                int totalLen = 0;
                try {
                    // Position of the entry start, taken before the header is read; it becomes
                    // mOffset.
                    long offset = in.getPointer();
                    // End of file returns the positions sorted by descending docid.
                    if (digestStream.read(buf, 0, 9) == -1) {
                        DocPosition[] dp = (DocPosition[]) list.toArray(new DocPosition[list.size()]);
                        Arrays.sort(dp, DOC_COMPARATOR);
                        return dp;
                    }

                    if (buf[0] != '\r' || buf[1] != '\n' || buf[2] != '@'
                            || buf[3] != '\'' || buf[4] != 'D'
                            || buf[5] != 'o' || buf[6] != 'c' || buf[7] != '1'
                            || buf[8] != ' ') {
                        throw new DataCorruptionException("Unable to find document (file:"
                                + df + " totalLen:" + totalLen + ")");
                    }
                    totalLen += 9;

                    int c;
                    for (int j = 0; (c = digestStream.read()) >= 1
                            && Character.isDigit((char) c); j++) {
                        totalLen++;
                        buf[j] = (byte) c;
                    }
                    if (c != ' ') {
                        throw new DataCorruptionException();
                    }
                    totalLen++;

                    // totalLen is 9 + digits + 1 here, so totalLen - 10 is the digit count; e.g.
                    // "1234 " gives 14 and parses 4 digits.
                    int length = Integer.parseInt(new String(buf, 0, totalLen
                            - 10));

                    Properties properties = new Properties();

                    final int ST_NAME = 1;
                    final int ST_VALUE = 2;
                    final int ST_CR = 3;

                    int i = 0;
                    int state = ST_NAME;

                    String name = null;
                    String value;

                    // Pairs are parsed with three states: '=' ends a name, a space or CR ends a
                    // value, and the byte after CR must be LF.
                    for (;;) {
                        int b = digestStream.read();
                        if (b < 0) {
                            throw new DataCorruptionException();
                        }
                        totalLen++;

                        if (b == '=' && state == ST_NAME) {
                            name = new String(buf, 0, i);
                            state = ST_VALUE;
                            i = 0;
                        } else if ((b == ' ' || b == '\r')
                                && state == ST_VALUE) {
                            value = new String(buf, 0, i);
                            properties.setProperty(name, value);
                            state = (b == ' ' ? ST_NAME : ST_CR);
                            i = 0;
                        } else if (state == ST_CR) {
                            if (b != '\n') {
                                throw new DataCorruptionException();
                            }
                            break;
                        } else {
                            buf[i++] = (byte) b;
                        }
                    }

                    // The body is skipped on the underlying stream, not parsed; totalLen then
                    // covers header plus body. E.g. for \r\n@'Doc1 1234 docid=5\r\n the header is
                    // 23 bytes, so mSize is 1257 and mDocSize 1234.
                    in.skip(length);
                    totalLen += length;

                    DocPosition dp = new DocPosition(properties
                            .getProperty("docid"), offset, totalLen, length);
                    list.add(dp);

                } catch (DataCorruptionException e) {
                    // resynchronize on the next doclet start
                    System.out.println("Found corruption!!");
                    // Skips to the next entry start bytes and steps back over them so the next
                    // loop reads that header from its first byte; the damaged entry gets no
                    // position.
                    try {
                        IOUtil.skipTill(digestStream, Doclet.DOCLET_START_BYTES);
                        in.skip(-Doclet.DOCLET_START_BYTES.length);
                    } catch (EOFException e1) {
                        // end of file; the next read finishes the scan
                    } catch (IOException e2) {
                        throw new FileReadException(0, e2, "Input stream");
                    }
                    continue;
                } catch (IOException e) {
                    throw new FileReadException(0, e, "Input stream");
                }
            }

        }

        public String toString() {
            return mDigestFile.toString() + " (" + mIdx + ")";
        }

    }

    /**
     * Record of periodic file lengths, one line per file, written by writeLog and read back by
     * abort.
     */
    private static class Log {
        private final File log;
        private FileOutputStream mOut;
        private byte[] mBuffer = new byte[128];

        public Log(File d) {
            log = new File(d, LOG_NAME);
        }

        public void create() {
            // Refuses to overwrite an existing log.
            X.check(!log.exists());
            try {
                mOut = FileUtil.createFileOutputStream(log);
            } catch (FileNotFoundException e) {
                throw new FileOpenException(0, e, log.getAbsolutePath());
            }
        }

        // writes a line "A <name> <length>\r\n"
        public void append(final String name, final long length) {
            // The name and length must fit the 128-byte buffer together with the four fixed bytes.
            // Each line is flushed and synced before append returns, so the logged lengths reach
            // disk before consolidate writes to any periodic file.
            mBuffer[0] = 'A';
            mBuffer[1] = ' ';

            byte[] b_name = name.getBytes();
            byte[] b_len = new Long(length).toString().getBytes();

            System.arraycopy(b_name, 0, mBuffer, 2, b_name.length);
            int n = 2 + b_name.length;
            mBuffer[n++] = ' ';

            System.arraycopy(b_len, 0, mBuffer, n, b_len.length);
            n += b_len.length;

            mBuffer[n++] = '\r';
            mBuffer[n++] = '\n';

            try {
                mOut.write(mBuffer, 0, n);
                mOut.flush();
                mOut.getFD().sync();
            } catch (IOException e) {
                throw new FileWriteException(0, e);
            }
        }

        /**
         * Parses each non-empty line as written by append: the name runs from index 2 to the next
         * space and the rest is the length, e.g. "A p1 4096" gives p1 -> 4096. A later line for
         * the same name replaces the earlier one.
         */
        public HashMap read() throws IOException {
            // Note that this function should never be called
            // when write handle is open

            BufferedReader in = new BufferedReader(new FileReader(log));
            HashMap map = new HashMap();

            String s;
            while ((s = in.readLine()) != null) {
                if (s.length() > 0) {
                    int i = 2;
                    for (; i < s.length() && s.charAt(i) != ' '; i++) {
                        ;
                    }
                    String name = s.substring(2, i);
                    long length = Long.parseLong(s.substring(i + 1));
                    map.put(name, new Long(length));
                }
            }
            in.close();

            return map;
        }

        /**
         * Does nothing when create never opened a stream.
         */
        public void close() {
            try {
                if (mOut != null) {
                    mOut.close();
                }
            } catch (IOException e) {
                throw X.toRTE(e);
            }
        }

        /**
         * With checked the deletion goes through checkedDelete and reports true; otherwise the
         * result of deleteWithRetry is returned.
         */
        public boolean delete(boolean checked) {
            if (checked) {
                // firm on guarantee that this thing really goes away!
                FileUtils.checkedDelete(log);
                return true;
            }
            return FileUtils.deleteWithRetry(log);
        }
    }
}
