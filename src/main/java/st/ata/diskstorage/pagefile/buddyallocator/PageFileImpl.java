package st.ata.diskstorage.pagefile.buddyallocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.bgtasks.Task;
import st.ata.mc.bgtasks.TaskManager;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.util.Lock;
import st.ata.util.TimingProxy;
import st.ata.util.X;

/**
 * A pageFile is maintained as 2 files with a prefix name (prefix) in a given
 * log directory (logdir) and data directory (datadir) - specifically there is
 * a 'data' file located at datadir/prefix+"data" and a 'log' file located at
 * logdir/prefix+"log". The 'data' file contains all the data of the file in a
 * series of pages. All changes are made to pages in memory and written to
 * disk at commit time. All changes are first written to the log file, then a
 * master record is updated to point at the new log file position. Then the
 * changes are played back into the data file and the log file is emptied. On
 * restart the log file is played back so that the data file is in a
 * consistent state. A background task runs every 2 minutes and merges
 * committed transactions into the data file.
 *
 * A pageFile contains a set of pages indexed by their persistent pids; the
 * pid encodes the page offset and the log of its length.
 */
class PageFileImpl implements PageFileInfra {

    private static final Logger LOGGER = Logger.getLogger(PageFileImpl.class.getName());

    private static final int BYTESZ_INT = 4;
    private static final int BYTESZ_LONG = 8;
    private static final String FILE_MODE_RW = "rw";
    private static final String DATA_SUFFIX = "data";
    private static final String LOG_SUFFIX = "log";
    private static final int CURRENT_PAGE_FILE_VERSION = 1;
    private static final long LOG_FILE_MAGIC_NUM = 0x789123456ab0000L;
    private static final long DATA_FILE_MAGIC_NUM = 0x88912c456ae0000L;
    private static final long MAGIC_NUM_MASK = 0xffffffffffff0000L;
    private static final int MASTER_RECORD_POS = 0;

    private static final int STATUS_NOT_RESTARTED = 1;
    private static final int STATUS_READY = 2;
    private static final int STATUS_IN_PREPARE = 3;
    private static final int STATUS_CLOSED = 4;
    private static PageFileCommitTask sPct;

    /* boolean telling whether the background process is currently commiting.
     * If so then no transaction can run
     */
    private static boolean inCommit = false;

    private static final int PAGE_UNIT_BITS = 10;
    static final int PAGE_1K = 1024;

    public boolean prepared() {
        return mState == PageFileImpl.STATUS_IN_PREPARE;
    }

    /* Opens a pageFile from the log directory and data directory specified.
     * All files are specified by a name, which also specifies the name of
     * the file.
     */
    static PageFileImpl open(final File logdir, final File datadir, final String prefix) {
        return open(logdir, datadir, prefix, null);
    }
    static PageFileImpl open(final File logdir, final File datadir, final String prefix, Lock lock) {
        return new PageFileImpl(logdir, datadir, prefix, lock);
    }
    static PageFileImpl create(final File logdir, final File datadir, final String prefix, int initVid) {
        return new PageFileImpl(logdir, datadir, prefix, initVid);
    }
    static boolean delete(final File logdir, final File datadir, final String prefix) {
        final File logF = logFile(logdir, prefix);

        // The log is deleted before the data file. If the data delete fails, false is returned and
        // the log is already gone.
        if(!logF.exists() || FileUtils.deleteWithRetry(logF, false)) {
            final File dataF = dataFile(datadir, prefix);
            if(!dataF.exists() || FileUtils.deleteWithRetry(dataF, false)) {
                return true;
            }
        }
        return false;
    }
    static boolean exists(final File logdir, final File datadir, final String prefix) {
        return logFile(logdir, prefix).exists() || dataFile(datadir, prefix).exists();
    }
    static boolean rename(final File olddir, final String oldname, final File newdir, final String newname) {
        // The data file is renamed first. The log is renamed only if that succeeded.
        boolean lRes = FileUtils.renameToWithRetry(new File(olddir,
            oldname + DATA_SUFFIX), new File(newdir, newname + DATA_SUFFIX), false);
        if(lRes) {
            lRes = FileUtils.renameToWithRetry(new File(olddir,
                oldname + LOG_SUFFIX), new File(newdir, newname + LOG_SUFFIX), false);
        }
        return lRes;
    }
    static boolean check(final File logdir, final File datadir, final String prefix, final int vid) {
        PageFileImpl pageFile = PageFileImpl.open(logdir, datadir, prefix);
        pageFile.restart(vid);
        pageFile.zCheck();
        pageFile.close();
        return true;
    }

    /* Gets the length of the page in 1K units. The pid stores the log of
     * the length plus one.
     */
    static int length(long pid) {
        // The pid stores log2(length)+1, so a stored value of 1 gives 1K, 3 gives 4K, and 0 would
        // shift by -1.
        return 1 << (PageBufferImpl.lengthBits(pid) - 1);
    }
    protected static File logFile(final File dir, final String prefix) {
        return new File(dir, prefix + LOG_SUFFIX);
    }
    protected static File dataFile(final File dir, final String prefix) {
        return new File(dir, prefix + DATA_SUFFIX);
    }

    protected RandomAccessFile mLogFile;
    private RandomAccessFile mDataFile;

    /* Lock held by the background commit task while it plays back a page
     * file.
     */
    private final Lock mLock;

    private String mPrefix;
    protected final PageFileAllocator mAllocator;

    /* Version of the page file format, kept in the low bits of the magic number */
    protected int mPageFileVersion;
    protected int mCommittedVid;
    protected int mPreparedVid;
    protected long mRootPid;
    protected int mFlags;

    /* Current transaction of each thread. */
    protected ThreadLocal mTransaction = new ThreadLocal();

    /* List of readOnly pages marked with their number of checkouts. */
    protected Map mReadOnlyBuffers = new HashMap();

    /* List of all the buffers for page writes that are currently in use */
    protected Map mWriteBuffers = new HashMap();
    /* Log file offsets of committed pages, indexed by pid */
    protected Map mLoggedPages = new HashMap();

    /* mLogPlayPos is the position up to which the log has been played back
     * into the data file. mLastPlayBackPos and mLastCommittedPos are kept in
     * the master record.
     */
    private transient long mLogPlayPos;
    protected long mLastCommittedPos = 0;
    protected long mLastPlayBackPos = 0;
    private int mState;
    PageBufferPool mBufferPool;

    protected static final int DATA_FILE_HEADER_PAGES = 1;
    protected static final int LOG_FILE_HEADER_PAGES  = 1;
    protected static final int LOG_HEADER_PAGES       = 1;

    /* Size of a log entry header. */
    protected static final int LOG_ENT_HDR_BYTES = LOG_HEADER_PAGES * PAGE_1K;
    /**
     * The master record occupies the first 512 bytes of the 1K log header page.
     */
    protected static final int MASTER_RECORD_SIZE = 512;
    protected static final int MASTER_ALLOCATOR_DATA_POS = 64;

    public static class PageFileCommitTask extends Task
    {
        public static final int PERIOD = 2 * 60 * 1000; // 2 minutes
        private static final int SIXTEEN_MEG = 16 * 1024 * 1024;
        private final TaskManager mTaskManager;
        private final Lock mLock;
        private final Map mPf2XactnData = new HashMap();

        public PageFileCommitTask(TaskManager taskManager, Lock lock) {
            super();
            mTaskManager = taskManager;
            mLock = lock;
        }


        public synchronized void addPageFile(PageFileImpl pf) {
            mPf2XactnData.put(pf, new ArrayList());
        }

        public synchronized void removePageFile(PageFileImpl pf) {
            mPf2XactnData.remove(pf);
        }

        @Override
        public String getTaskDescription() {
            return "PageFileCommitTask()";
        }
        public boolean execute(final ProtocolProgressListener ppl) {
            Iterator it;
            synchronized(this) {
                it = new ArrayList(mPf2XactnData.keySet()).iterator();
            }
            while(it.hasNext()) {
                PageFileImpl pf = (PageFileImpl)it.next();

                // The optional lock is held around each pagefile's playback, not around the whole
                // run.
                if(mLock!=null) {
                    mLock.acquire(false);
                }
                if(LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("executing background process play back " + pf.mPrefix);
                }

                try {
                    playBackPf(pf);
                } finally {
                    if(mLock!=null) {
                        mLock.release(false);
                    }
                }
            }
            return true;
        }

        private boolean playBackPf(final PageFileImpl pageFile) {
            synchronized(pageFile) {
                // Pagefiles that are closed, not restarted or mid-prepare are skipped, to be
                // handled on the next run.
                if(pageFile.mState != PageFileImpl.STATUS_READY) {
                    return true;
                }

                inCommit = true;
                pageFile.playBackLog(pageFile.getLastCommittedVid(), false);
                // Deleted pages recorded since the last run are released only after their log
                // entries have reached the data file.
                ArrayList transactionDatas = (ArrayList)mPf2XactnData.get(pageFile);
                for(int i=0;i<transactionDatas.size();i++) {
                    Collection deletedPages = (Collection)transactionDatas.get(i);
                    pageFile.mAllocator.clearDeletePending(deletedPages);
                }
                transactionDatas.clear();
                inCommit = false;
            }
            return true;
        }

        @Override
        public void updateUrgency() {
            urgency = 2;
            intensity = 0;
        }

        private void addTransactionData(PageFileImpl pf, PageFileTransaction t) {
            try {
                synchronized (pf) {
                    // While the log stays at or under 16MB, deleted pages are kept for the periodic
                    // task, which releases them after playback. Past 16MB, or in write-through
                    // mode, the log is played back immediately.
                    if (pf.isInWriteThrough() == false && pf.mLogFile.length() <= SIXTEEN_MEG) {
                        ((ArrayList) mPf2XactnData.get(pf)).add(t.mDeletedPages);
                    } else {
                        if (LOGGER.isLoggable(Level.FINE)) {
                            LOGGER.fine("forcing execution number of transactions" + ((ArrayList)mPf2XactnData.get(pf)).size());
                        }
                        // Playback runs before the deleted pages are released, so freed space
                        // cannot be reused while an older logged copy might still be written over
                        // it.
                        pf.playBackLog(pf.getLastCommittedVid(), false);
                        ArrayList transactionDatas = (ArrayList) mPf2XactnData.get(pf);
                        for (int i = 0; i < transactionDatas.size(); i++) {
                            Collection deletedPages = (Collection) transactionDatas.get(i);
                            pf.mAllocator.clearDeletePending(deletedPages);
                        }
                        transactionDatas.clear();
                        pf.mAllocator.clearDeletePending(t.mDeletedPages);
                    }
                }
            } catch (Exception ie) {
                LOGGER.log(Level.SEVERE, "add Transaction mLog null", ie);
            }
        }
    }
    /* Creates the allocator, wrapped in a timing proxy. */
    protected static PageFileAllocator newAllocator(PageFileInfra pageFile)
    {
        PageFileAllocator allocator = new PageFileBuddyAllocator(pageFile);
        allocator = (PageFileAllocator) TimingProxy.newInstance(allocator, "PA", "pagealloc");
        return allocator;
    }

    /* Opens a pageFile from the log directory and data directory specified.
     * All files are specified by a name, which also specifies the name of
     * the file. The lock, if given, is used by the background commit task.
     */
    protected PageFileImpl(final File logdir, final File datadir, final String prefix, final Lock lock) {
        super();
        // Opening requires at least one of the two files to exist. Creating requires neither to
        // exist.
        assert exists(logdir, datadir, prefix) : "opening non-existent file";
        mLock = lock;
        try {
            mBufferPool = new PageBufferPool(this);
            mLogFile = new RandomAccessFile(logFile(logdir, prefix), FILE_MODE_RW);
            mDataFile = new RandomAccessFile(dataFile(datadir, prefix), FILE_MODE_RW);

            mAllocator = newAllocator(this);
            readMasterRecord(mLogFile);
        }
        catch(final Exception e) {
            // On failure both opened files are closed before the exception is rethrown, so no
            // handle is left open.
            try {
                if(mLogFile != null) {
                    mLogFile.close();
                }
                if(mDataFile != null) {
                    mDataFile.close();
                }
            }
            catch(final IOException e2) {
                LOGGER.log(Level.SEVERE, "PageFile crash closing", e2);
                throw new FileCloseException(0, e);
            }
            throw new MailClientException(0, e);
        }
        mPrefix = prefix;
        // A freshly opened pagefile must be restarted before transactions can run.
        mState = PageFileImpl.STATUS_NOT_RESTARTED;
    }

    /* Creates a new pageFile with a given name in the log directory and
     * data directory specified. The new pageFile must be restarted before
     * it is used.
     */
    protected PageFileImpl(final File logdir, final File datadir, final String prefix, int initVid) {
        super();
        assert !exists(logdir, datadir, prefix) : "Creating duplicate PageFile";

        /* Initialize memory strutures */
        mLock = null;
        mBufferPool = new PageBufferPool(this);

        final File logFile = logFile(logdir, prefix);
        final File dataFile = dataFile(datadir, prefix);

        /* Initialize log file structures.
          */
        logdir.mkdirs();
        datadir.mkdirs();
        try {
            final boolean boo1 = logFile.createNewFile();
            assert boo1;
            mLogFile = new RandomAccessFile(logFile, FILE_MODE_RW);
        }
        catch(FileNotFoundException fnf) {
            throw new FileOpenException(0, fnf, logFile.getAbsolutePath());
        }
        catch(IOException e) {
            throw new FileOpenException(0, e, logFile.getAbsolutePath());
        }
        try {
            final boolean boo2 = dataFile.createNewFile();
            assert boo2;
            mDataFile = new RandomAccessFile(dataFile, FILE_MODE_RW);
        }
        catch(FileNotFoundException fnf) {
            throw new FileOpenException(0, fnf, dataFile.getAbsolutePath());
        }
        catch(IOException e) {
            throw new FileOpenException(0, e, dataFile.getAbsolutePath());
        }

        /* Initialize (all) structures.
         */
        mPageFileVersion = CURRENT_PAGE_FILE_VERSION;
        mCommittedVid = initVid;
        mPreparedVid = initVid;
        // The first 1K of the log is reserved for the master record, so log entries start at byte
        // 1024.
        mLastCommittedPos = PAGE_1K; // After the master record
        mLastPlayBackPos = PAGE_1K;
        mRootPid = 0;
        mFlags = 0;

        mAllocator = newAllocator(this);

        // The master record is written and synced before any entry exists, so a fresh log reopens
        // with empty playback.
        writeMasterRecord(mLogFile, false);

        try {
            mLogFile.setLength(PAGE_1K);
            mLogFile.getFD().sync();
        }
        catch(IOException ioe) {
            throw new FileReadException(0, ioe, logFile.getAbsolutePath());
        }

        // Just some space to store the current page file version
        final byte[] rbuf = new byte[PAGE_1K];
        X.encodeLong(rbuf, 0, DATA_FILE_MAGIC_NUM);
        try {
            mDataFile.seek(0);
            // Reserve the header pages
            setTail(12);
        }
        catch(IOException ioe) {
            throw new FileReadException(0, ioe, dataFile.getAbsolutePath());
        }
        try {
            mDataFile.write(rbuf);
        }
        catch(IOException e) {
            throw new FileWriteException(0, e, dataFile.getAbsolutePath());
        }
        // Only the first 8 bytes are cleared, but the rest of rbuf was zero already, so pages 1 to
        // 11 are written as all zeros.
        X.encodeLong(rbuf, 0, 0L);
        for (int i = 0; i < 11; ++i) {
            try {
                mDataFile.seek(PAGE_1K * (i + 1)); // (0 is for the page file version...)
                mDataFile.write(rbuf);
            }
            catch(IOException e) {
                throw new FileWriteException(0, e, dataFile.getAbsolutePath());
            }
        }

        mAllocator.create();
        try {
            mDataFile.getFD().sync();
        }
        catch(IOException ioe) {
            throw new FileWriteException(0, ioe, dataFile.getAbsolutePath());
        }
        mPrefix = prefix;
    }

    /* Closes the log and data files and removes the pageFile from the
     * background commit task.
     */
    public synchronized void close() {
        try {
            if(sPct != null) {
                sPct.removePageFile(this);
            }

            if(mLogFile != null) {
                mLogFile.close();
            }
            if(mDataFile != null) {
                mDataFile.close();
            }
        }
        catch(IOException e) {
            new FileCloseException(0, e);
        }
        // The fields are cleared even if a close fails, and the state is set so that finalize will
        // not close again.
        mLogFile = null;
        mDataFile = null;
        mPrefix = null;
        mState = PageFileImpl.STATUS_CLOSED;
    }

    /* Checks out a page. A page already written in the current transaction
     * is taken from the transaction. An exclusive checkout reads the page
     * into a new write buffer of the transaction. A shared checkout uses the
     * single read-only buffer of the page, reading it if necessary.
     */
    public PageBuffer checkOut(final long pid, final int flags) {
        PageBufferImpl buffer = null;
        assert pid != 0;
        final Long pageId = new Long(pid);
        final PageFileTransaction xactn = getTransaction();
        if(xactn != null) {
            // A page freed in this transaction must not be checked out again.
            assert !xactn.deletedPages().contains(pageId) :
                "checking out a page that was just deleted";
            buffer = xactn.getWriteBuffer(pageId);
        }
        // A page already being written by this transaction is returned as the same buffer, with
        // one more copy counted.
        if(buffer != null) {
            buffer.allocCopy();
        }
        else if((flags & 1) != 0) {
            /* Exclusive checkout inside a transaction */
            mAllocator.chkDeletePending(pageId);
            assert xactn != null;
            buffer = readPage(pageId);
            setWritingBuffer(buffer);
        }
        else { // Shared checkout (not exclusive)
            /*
             * We need to ensure that the only copy of the page in
             * the readonly buffers is shared by mulitple threads
             */
            PageBufferImpl newbuffer = null;
            // chk exists w/to avoid lock, then create afterwards
            if( (PageBufferImpl) mReadOnlyBuffers.get(pageId) == null ) {
                newbuffer = readPage(pageId);
                newbuffer.allocCopy();
            }
            synchronized( mReadOnlyBuffers ) {
                buffer = (PageBufferImpl) mReadOnlyBuffers.get(pageId);
                if(buffer == null) {
                    if (newbuffer == null) {
                        newbuffer = readPage(pageId);
                        newbuffer.allocCopy();
                    }
                    // The new buffer already carries the caller's copy count from the allocCopy
                    // above.
                    mReadOnlyBuffers.put(pageId, newbuffer);
                }
                else {
                    buffer.allocCopy();
                }
            }
            if (buffer == null) {
                buffer = newbuffer;
            }
            else if (newbuffer!=null) {
                freeBuffer(newbuffer);
            }
        }
        assert buffer.getPid() == pid :
            "Looking for pid = " + pid + ", but got " + buffer.getPid();
        assert !buffer.isdeleted() : "Cannot checkout a deleted page";
        return buffer;
    }

    Long logOffset(final Long pid) {
        Long ll = (Long) mLoggedPages.get(pid);
        final PageFileTransaction xactn = getTransaction();
        if((ll == null) && (xactn != null)) {
            ll = (Long) xactn.mTLoggedPages.get(pid);
        }
        return ll;
    }

    public PageBufferImpl readPage(final long pid) {
        return readPage(new Long(pid));
    }

    private synchronized PageBufferImpl readPage(final Long lpid) {
        final long pid = lpid;
        assert pid > 0 : "pid:" + pid;
        final Long logOffset = logOffset(lpid);
        // A committed or in-transaction logged version is newer than the data file, so it is read
        // first.
        if(logOffset != null) {
            return readPage(pid, logOffset.longValue(), mLogFile);
        }
        else {
            // A page with no logged version is read from the data file at its offset, counted in
            // 1K units.
            return readPage(pid, PageBufferImpl.offset(pid) * PAGE_1K, mDataFile);
        }
    }

    private synchronized PageBufferImpl readPage(final long pid, final long offset, final RandomAccessFile file) {
        try {
            // The seek and read must be atomic on the shared file handle, or another thread could
            // move the file pointer between them.
            synchronized(file) {
                file.seek(offset);
                return readPage(pid, file);
            }
        }
        catch(final Exception e) {
            try {
                LOGGER.log(Level.SEVERE, mPrefix + " read exception: pid=" + pid + ";" +
                    PageBufferImpl.offset(pid) + ";" + offset + ">" +
                    file.length() + "currently someone committing" + inCommit +
                    "; islog=" + (file == mLogFile), e);
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter out = new PrintWriter(sw);
                    mAllocator.zDump(out);
                    LOGGER.log(Level.SEVERE, sw.getBuffer().toString(), e);
                }
                catch(Throwable t) {
                    LOGGER.log(Level.SEVERE, "unable to dump", t);
                }
                throw new MailClientException(0, e);
            }
            catch(final IOException ie) {
                throw new FileReadException(0, ie);
            }
        }
    }
    private PageBufferImpl readPage(final long pid, final RandomAccessFile file)
        throws IOException {
        final int length = length(pid);
        final PageBufferImpl buffer = mBufferPool.getBuffer(length, false);
        buffer.setPid(pid);
        // The whole page is read, length in 1K units, so a short file ends in an exception.
        file.readFully(buffer.getData(), 0, length * PAGE_1K);
        return buffer;
    }

    public PageBufferImpl getBuffer(final int length, final boolean zeroOut) {
        PageBufferImpl buf = mBufferPool.getBuffer(length, zeroOut);
        return buf;
    }
    public void freeBuffer(final PageBufferImpl buffer) {
        mBufferPool.freeBuffer(buffer);
    }

    protected void setWritingBuffer(final PageBufferImpl buffer) {
        getTransaction().setWriteBuffer(buffer);
        buffer.allocCopy();
        addToWriteBuffers(buffer);
    }

    /* Checking a buffer in is the counterpart to checking a buffer out.
     *
     * A buffer written in a transaction is recorded as changed in that
     * transaction. A read-only buffer is freed once its last copy is
     * checked in.
     */
    public void checkIn(final PageBufferImpl buffer, final int flags) {
        final Long pid = buffer.getLongPid();
        final PageFileTransaction transaction = getTransaction();

        // A buffer with a writer belongs to a transaction. Checking it in records the change for
        // the next prepare.
        if(buffer.getWriter() != null) {
            assert transaction == buffer.getWriter() :
            "Cannot checkin a page that is being written into by another thread";
            assert !buffer.isdeleted() : "Cannot checkin a deleted page";
            mAllocator.chkDeletePending(pid);
            assert !transaction.deletedPages().contains(pid) :
            "Cannot chechin a page that was just deleted";
            transaction.changedPage(buffer);
            buffer.freeCopy();
        }
        else if( buffer.freeCopy() == 0) {
            synchronized( mReadOnlyBuffers ) {
                if( buffer.getNumCopies() == 0 ){
                    // The map may already hold a newer buffer for this pid, for example one
                    // installed at commit, which must be kept.
                    if(mReadOnlyBuffers.get(pid) == buffer) {
                        mReadOnlyBuffers.remove(pid);
                    }
                    freeBuffer(buffer);
                }
            }
        }
    }

    /* Returns the persistent pid of the root of the current page file.
     * If the current transaction sets a root, that root is returned,
     * otherwise the committed root.
     */
    public long getRoot() {
        if(getTransaction() != null) {
            final long root = getTransaction().getRoot();
            if(PageBufferImpl.isassigned(root)) {
                return root;
            }
        }
        return mRootPid;
    }
    /* Sets the persistent pid of the root of the current page file.
     *
     * Setting the root of the pageFile actually sets the transaction's root
     * pid, which is copied to the pageFile's root when the transaction
     * commits.
     */
    public void setRoot(final long pid) {
        assert PageBufferImpl.isassigned(pid) : "pid:" + pid;
        mAllocator.chkDeletePending(new Long(pid));
        getTransaction().setRoot(pid);
        assert getRoot() == pid : "root:" + getRoot() + " pid:" + pid;
    }

    /* Starts a transaction for the calling thread. A thread cannot start a
     * transaction while it is inside one.
     */
    public void beginTransaction() {
        beginTransaction(false);
    }
    public void beginTransaction(final boolean writethrough) {
        assert getTransaction() == null : "Cannot begin new transaction. Already inside one";
        mTransaction.set(new PageFileTransaction(writethrough));
    }

    /* Prepares a transaction for a commit.
     *
     * A transaction must be running when prepare is called. Allocations are
     * resolved, the changed pages are written to the log and the master
     * record is updated and synced.
     */
    public synchronized void prepare(final int vid) {
        assert mState == PageFileImpl.STATUS_READY : "state:" + mState;
        mState = PageFileImpl.STATUS_IN_PREPARE;
        assert getTransaction() != null : "Cannot prepare: no current transaction";
        assert getTransaction().checkWritesCheckedIn() :
        getTransaction().mChangedPages.size() + "." + getTransaction().mWritingPages.size();

        synchronized(mReadOnlyBuffers) {
            mAllocator.prepare(getTransaction());
            // The log entry is appended and then the master record is rewritten and synced. Only
            // after that sync is the prepared vid durable.
            writeLogEntry(vid);
            mPreparedVid = vid;
            writeMasterRecord(mLogFile, false);
            try {
                mLogFile.getFD().sync();
            }
            catch (IOException ioe) {
                throw new FileWriteException(0, ioe, "Log file");
            }
        }
        // State 1 marks the transaction as prepared, and commit asserts it.
        getTransaction().setState(1);
    }

    public synchronized void flush() {
        assert mState == PageFileImpl.STATUS_READY : "state:" + mState;

        // Only a write-through transaction writes straight to the data file. Otherwise flush does
        // nothing.
        if(!isInWriteThrough()) {
            return;
        }
        mState = PageFileImpl.STATUS_IN_PREPARE;
        final PageFileTransaction transaction = getTransaction();
        assert transaction.checkWritesCheckedIn() :
            transaction.mChangedPages.size() + "." + transaction.mWritingPages.size();

        try {
            // Pending log entries are played back first so that older logged page images cannot
            // later overwrite the pages written directly below.
            if(mLogFile.length() > PAGE_1K) {
                playBackLog(getLastCommittedVid(), false);
            }
        }
        catch (IOException ioe) {
            throw new FileReadException(0, ioe);
        }
        synchronized(mReadOnlyBuffers) {
            mAllocator.prepare(transaction);
            synchronized(mDataFile) {
                final Collection changed = transaction.changedPages().values();

                // Update the root according to the most recent transaction update:
                mRootPid = getRoot();

                /* The changed pages are written to the data file in pid
                 * order; deleted pages are dropped and not written.
                 */
                final ArrayList chpids = new ArrayList();
                int nChanged = 0;
                Iterator it = changed.iterator();
                while(it.hasNext()) {
                    final PageBufferImpl buffer = (PageBufferImpl) it.next();
                    if(buffer.isdeleted()) {
                        it.remove();
                    }
                    else {
                        nChanged++;
                        chpids.add(buffer.getLongPid());
                    }
                }
                final Map changedMap = transaction.changedPages();
                // Pages are written in pid order, and the pid encodes the offset, so adjacent
                // pages can be written without a seek.
                Collections.sort(chpids);
                PageBufferImpl old = null; long oldoffset = 0;
                int skippedseek = 0;
                for(int i = 0; i < nChanged; i++) {
                    final Long bufpid = (Long) chpids.get(i);
                    final PageBufferImpl buffer = (PageBufferImpl) changedMap.get(bufpid);
                    assert buffer != null;
                    final long newoffset = buffer.offset() * PAGE_1K;
                    oldoffset = 0;
                    if(i > 0) {
                        // This is the end of the previous page. When it equals the next page's
                        // start, the file pointer is already in place.
                        oldoffset = (old.offset() + old.length()) * PAGE_1K;
                    }
                    if(newoffset != oldoffset) {
                        try {
                            mDataFile.seek(newoffset);
                        }
                        catch(IOException e) {
                            throw new FileReadException(0, e);
                        }
                    }
                    else {
                        skippedseek++;
                    }
                    try {
                        mDataFile.write(buffer.getData(), 0, buffer.length() * PAGE_1K);
                        old = buffer;
                    }
                    catch(IOException e) {
                        throw new FileWriteException(0, e);
                    }
                }
            }
        }

        synchronized(mAllocator) {
            /* Buffers of deleted pages are dropped; changed buffers become
             * read-only buffers or are freed.
             */
            synchronized(mReadOnlyBuffers) {
                Iterator it = transaction.deletedPages().iterator();
                while(it.hasNext()) {
                    final Long deletedPid = (Long) it.next();
                    mReadOnlyBuffers.remove(deletedPid);
                }

                it = transaction.changedPages().values().iterator();
                while(it.hasNext()) {
                    final PageBufferImpl buffer = (PageBufferImpl) it.next();
                    final Long bufpid = buffer.getLongPid();
                    if ( buffer.getNumCopies() == 0 ) {
                        mReadOnlyBuffers.remove(bufpid);
                        freeBuffer(buffer);
                    } else {
                        buffer.setWriter(null);
                        mReadOnlyBuffers.put( bufpid, buffer );
                    }
                    removeFromWriteBuffers(buffer);
                }
            }
            // All pages that are freed during the transaction become free.
            mAllocator.commit(transaction);
        }
        // A write-through transaction continues as a fresh write-through transaction in the same
        // thread.
        mTransaction.set(new PageFileTransaction(true));

        mState = PageFileImpl.STATUS_READY;
    }
    public boolean isInWriteThrough() {
        final PageFileTransaction transaction = getTransaction();
        return (transaction != null) && transaction.mWritethrough;
    }

    /* Commits a prepared transaction.
     *
     * The changed pages were written to the log by prepare; commit makes
     * them visible, updates the master record to the new log position and
     * hands the transaction to the background task, which plays the log
     * back into the data file.
     */
    public synchronized void commit() {
        assert getTransaction() != null : "Cannot commit. No current transaction";
        // Only a transaction that prepare wrote to the log can be committed.
        assert getTransaction().getState() == 1 : 
            "Cannot commit. Not prepared";
        zPrintMemoryUsage();

        inCommit = true;
        try {
            synchronized(mAllocator) {
                /* Buffers of deleted pages are dropped; changed buffers become
                 * read-only buffers or are freed.
                 */
                synchronized(mReadOnlyBuffers) {
                    Iterator it = getTransaction().deletedPages().iterator();
                    while(it.hasNext()) {
                        final Long deletedPid = (Long) it.next();
                        mReadOnlyBuffers.remove(deletedPid);
                    }

                    it = getTransaction().changedPages().values().iterator();
                    while(it.hasNext()) {
                        final PageBufferImpl buffer = (PageBufferImpl) it.next();
                        final Long bufpid = buffer.getLongPid();
                        if ( buffer.getNumCopies() == 0 ) {
                            mReadOnlyBuffers.remove(bufpid);
                            freeBuffer(buffer);
                        } else {
                            buffer.setWriter(null);
                            mReadOnlyBuffers.put( bufpid, buffer );
                        }
                        removeFromWriteBuffers(buffer);
                    }

                    // Log offsets of this transaction's pages become global, so other threads read
                    // the new page versions from the log until playback copies them to the data
                    // file.
                    it = getTransaction().mTLoggedPages.keySet().iterator();
                    while(it.hasNext()) {
                        Long bufpid = (Long)it.next();
                        mLoggedPages.put(bufpid, getTransaction().mTLoggedPages.get(bufpid));
                    }
                }

                final long newroot = getTransaction().getRoot();
                // An unassigned root means the transaction did not set one, so the committed root
                // is kept.
                if(PageBufferImpl.isassigned(newroot)) {
                    mRootPid = newroot;
                }
                mCommittedVid = mPreparedVid;

                // All pages that are freed during the transaction become free.
                mAllocator.commit(getTransaction());

                // The master record with the new committed position is written here but not
                // synced. Durability of the entry comes from the sync in prepare.
                writeMasterRecord(mLogFile, true);

                final PageFileTransaction oTransaction = getTransaction();
                // Clearing the thread's transaction lets the thread begin a new one.
                mTransaction.set(null);
                if(LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer(mPrefix + " finished commiting" + getLastCommittedVid());
                }
                // The background task frees the transaction's deleted pages after its next
                // playback, or at once after a forced playback if the log is large.
                sPct.addTransactionData(this, oTransaction);
                mState = PageFileImpl.STATUS_READY;
            }
        } finally {
            inCommit = false;
        }
    }

    PageFileAllocator getAllocator() { return mAllocator; }

    private void playBackLog(final int endvid, final boolean recovery) {
        if(LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer(mPrefix + " play back log" + getLastCommittedVid() +
                " / " + endvid);
        }

        // A closed pagefile has a null prefix. Playback is skipped rather than using closed files.
        if( mPrefix == null ) {
            return;
        }

        try {
            // If nothing has been appended since the last playback, there is nothing to do.
            if(mLogPlayPos == mLogFile.length()) {
                return;
            }

            // During recovery, if everything committed has already been played back, nothing
            // remains to replay. The allocator is rolled back to its committed state and the log
            // is truncated.
            if(recovery && (endvid == mCommittedVid) && (mLastCommittedPos <= mLastPlayBackPos)) {
                assert mLastCommittedPos == mLastPlayBackPos : mLastCommittedPos + "==" + mLastPlayBackPos;
                mAllocator.rollBack();
                emptyLog();
                return;
            }

            final byte[] logrec = new byte[LOG_ENT_HDR_BYTES];
            long lastroot = 0;
            int vid = mCommittedVid;
            boolean changed = false;

            synchronized(mLogFile) {
                mLogFile.seek(mLogPlayPos);
                final int[] offset = new int[] { 0 };
                mLogFile.readFully(logrec);
                for(;;) {
                    vid = readIntLogBuf(logrec, offset);
                    // Entries past endvid are left in the log for a later playback. Entries up to
                    // endvid are copied into the data file.
                    if(vid > endvid) {
                        break;
                    }
                    final long root = readLongLogBuf(logrec, offset);
                    if(PageBufferImpl.isassigned(root)) {
                        lastroot = root;
                    }

                    /* Number of changed pages, followed by their pids and
                     * then their contents.
                     */
                    final int nChanged = readIntLogBuf(logrec, offset);
                    long[] chpids = new long[nChanged];
                    for(int i = 0; i < nChanged; i++) {
                        chpids[i] = readLongLogBuf(logrec, offset);
                    }
                    for(int i = 0; i < nChanged; i++) {
                        // Send to mDataFile
                        final PageBufferImpl buffer = readPage(chpids[i], mLogFile);
                        synchronized(mDataFile) {
                            mDataFile.seek(buffer.offset() * PAGE_1K);
                            mDataFile.write(buffer.getData(), 0, buffer.length() * PAGE_1K);
                        }
                        freeBuffer(buffer);
                        changed = true;
                        // Skipping the page length keeps the header offset in step with the file
                        // pointer. It only matters if a later entry's header is still in the
                        // current buffer, which does not happen because a new 1K block is read for
                        // each entry.
                        offset[0] += buffer.length() * PAGE_1K;
                    }
                    mLogPlayPos = mLogFile.getFilePointer();
                    mLastPlayBackPos = mLogPlayPos;
                    // Playback stops at the requested vid once its entry has reached the last
                    // committed position, so an entry that was prepared but not committed is not
                    // applied.
                    if ((vid == endvid) && (mLastCommittedPos <= mLastPlayBackPos)) {
                        break;
                    }
                }

                // The data file is synced before the log can be emptied below. Otherwise a crash
                // could lose pages that exist in neither file.
                if(changed) {
                    mDataFile.getFD().sync();
                }
                /* This was called for recovery, so the master record
                 * should be updated.
                 */
                if(recovery) {
                    if(PageBufferImpl.isassigned(lastroot)) {
                        mRootPid = lastroot;
                    }
                    mCommittedVid = vid;
                    mAllocator.rollForward();
                    writeMasterRecord(mLogFile, false);
                    mLogFile.getFD().sync();
                }
                // The log is truncated only once it has been fully played back, or after recovery,
                // so committed but unplayed entries are never discarded.
                if(recovery || (mLogPlayPos == mLogFile.length())) {
                    emptyLog();
                }
            }
        }
        catch(final IOException e) {
            LOGGER.log(Level.SEVERE, "endvid=" + endvid + "; mCommittedVid=" + mCommittedVid, e);
            throw new MailClientException(0, e);
        }
    }
    private void emptyLog() throws IOException {
        synchronized(mLogFile) {
            // The first 1K of the log holds the master record. All positions reset to just after
            // it, and the pid-to-log-offset map is cleared because those offsets are gone.
            mLastCommittedPos = PAGE_1K;
            mLastPlayBackPos = PAGE_1K;
            mLogPlayPos = PAGE_1K;
            mLoggedPages.clear();
            // The master record is written before setLength shrinks the file, so it never points
            // past the end of the log.
            writeMasterRecord(mLogFile, false);
            mLogFile.setLength(PAGE_1K);
            mLogFile.getFD().sync();

            if(LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer(mPrefix + " done emptying log");
            }
        }
    }
    /* Allocation/Deallocation. */

    public PageBuffer alloc(final int size) {
        final PageBufferImpl buffer = mAllocator.alloc(size);
        final long pid = buffer.getPid();
        getTransaction().allocatedPage(pid);
        setWritingBuffer(buffer);
        return buffer;
    }
    public void free(final long pid) {
        final Long boxpid = new Long(pid);
        try {
            assert (mWriteBuffers.get(boxpid) == null) ||
                ((mWriteBuffers.get(boxpid) instanceof PageBufferImpl) &&
                (getTransaction().changedPages().get(boxpid) != null)):
                "boxpid:" + boxpid;
        }
        catch(final RuntimeException re) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter out = new PrintWriter(sw);
                zDumpChanged(out);
                LOGGER.log(Level.SEVERE, sw.getBuffer().toString(), re);
            }
            catch(Throwable t) {
                LOGGER.log(Level.SEVERE, "unable to dump", t);
            }
            throw re;
        }
        // The root page cannot be freed.
        assert pid != getRoot() : pid + "!=" + getRoot();
        // The page is only marked pending. The allocator releases it after the transaction's log
        // entry has been played back.
        mAllocator.deletePending(pid);
        getTransaction().deletedPage(pid);

        /* Make certain there is a read-only buffer for the page that is
         * marked as deleted
         */
        PageBufferImpl buffer = null;
        // The deleted read-only buffer makes later shared checkouts of this pid fail the
        // not-deleted assertion instead of reading stale data.
        synchronized(mReadOnlyBuffers) {
            buffer = (PageBufferImpl) mReadOnlyBuffers.get(boxpid);
            if(buffer == null) {
                buffer = getBuffer(length(pid), true);
                buffer.setPid(pid);
                mReadOnlyBuffers.put(boxpid, buffer);
            }
            buffer.setdeleted();
        }
        // Other write buffers for the pid are marked deleted, so prepare drops them instead of
        // logging them.
        markWriteBuffersDeleted(boxpid);
    }

    private int getLastCommittedVid() {
        return mCommittedVid;
    }

    /* Restarts the pageFile: plays back the log up to the given vid,
     * registers the pageFile with the background commit task and
     * initializes the allocator.
     */
    public synchronized void restart(final int vid) {
        // Playback during restart starts right after the 1K master record.
        mLogPlayPos = PAGE_1K;
        /* Play back the log starting from previous xa until the prepared one.
         */
        try {
            // The log is played back only if it extends past the recorded playback point.
            // Otherwise every logged change is already in the data file.
            if(mLastPlayBackPos != mLogFile.length()) {
                playBackLog(vid, true);
            }
            else {
                assert mLastCommittedPos == mLastPlayBackPos :
                mLastCommittedPos + "==" + mLastPlayBackPos;
            }
        }
        catch(final IOException e) {
            throw new FileReadException(0, e, "Log file");
        }
        // A single static commit task is shared by all pagefiles. It is created by the first
        // restart, with that pagefile's lock.
        if(sPct == null) {
            sPct = new PageFileCommitTask(null, mLock);
            TaskManager.addTask(sPct, PageFileCommitTask.PERIOD);
        }
        sPct.addPageFile(this);
        mAllocator.initialize();
        mState = PageFileImpl.STATUS_READY;
    }

    public synchronized void recoveryRestart(final boolean forward) {
        if(forward) {
            restart(mPreparedVid);
            mCommittedVid = mPreparedVid;
        }
        else {
            // Rolling back discards the prepared transaction by replaying only up to the vid
            // before it.
            restart(mPreparedVid - 1);
            mPreparedVid--;
            mCommittedVid = mPreparedVid;
        }

    }

    protected void finalize() throws Throwable {
        if(isOpen()) {
            try {
                close();
            }
            catch(final Throwable t) {
                LOGGER.log(Level.WARNING, "Error closing pagefile.", t);
            }
        }
        super.finalize();
    }
    public synchronized long getDataLength() {
        try {
            return mDataFile.length();
        }
        catch(IOException e) {
            throw new FileReadException(0, e);
        }
    }
    public boolean isRestarted() {
        // Ready and in-prepare both count as restarted. Closed does too, because STATUS_CLOSED is
        // numerically the highest state.
        return mState >= PageFileImpl.STATUS_READY;
    }
    public boolean isOpen() {
        return mState != PageFileImpl.STATUS_CLOSED;
    }

    long getTail() {
        try {
            // The tail is the data file length in 1K pages, for example 12288 bytes >> 10 = 12.
            return mDataFile.length() >> PAGE_UNIT_BITS;
        }
        catch(IOException e) {
            throw new FileReadException(0, e);
        }
    }
    public void setTail(final long tail) {
        try {
            mDataFile.setLength(tail << PAGE_UNIT_BITS);
        }
        catch(IOException e) {
            throw new FileWriteException(0, e);
        }
    }
    // ----------------------------------------------------------------
    protected void readMasterRecord(final RandomAccessFile file) {
        try {
            final byte[] rbuf = new byte[MASTER_RECORD_SIZE];
            int pos = 0;
            synchronized(file) {
                file.seek(MASTER_RECORD_POS);
                file.readFully(rbuf);
            }

            long magicNo = X.decodeLong(rbuf, pos);
            pos += BYTESZ_LONG;
            // Only the high 48 bits identify a log file; the low 16 bits hold the page file format
            // version, so a version 1 file stores LOG_FILE_MAGIC_NUM | 1.
            assert (magicNo & MAGIC_NUM_MASK) == LOG_FILE_MAGIC_NUM :
                "bad magicNo = " + Long.toHexString(magicNo);
            mPageFileVersion = (int) (magicNo & (~MAGIC_NUM_MASK));
            assert mPageFileVersion <= CURRENT_PAGE_FILE_VERSION :
                "unknown version of page file " + mPageFileVersion;

            mCommittedVid = X.decodeInt(rbuf, pos);
            pos += BYTESZ_INT;
            mPreparedVid = X.decodeInt(rbuf, pos);
            pos += BYTESZ_INT;
            mRootPid = X.decodeLong(rbuf, pos);
            pos += BYTESZ_LONG;
            mFlags = X.decodeInt(rbuf, pos);
            pos += BYTESZ_INT;

            mLastPlayBackPos = X.decodeLong(rbuf, pos);
            pos += BYTESZ_LONG;
            mLastCommittedPos = X.decodeLong(rbuf, pos);
            pos += BYTESZ_LONG;

            // note: variable pos not used
            pos += mAllocator.decode(rbuf, MASTER_ALLOCATOR_DATA_POS);
        }
        catch (IOException ioe) {
            throw new FileReadException(0, ioe, "Master record");
        }
    }
    protected void writeMasterRecord(final RandomAccessFile file, boolean setNewCommitted) {
        try {
            final byte[] rbuf = new byte[MASTER_RECORD_SIZE];
            int pos = 0;
            // The version is OR'd into the low 16 bits that MAGIC_NUM_MASK clears, which is how
            // readMasterRecord recovers it.
            X.encodeLong(rbuf, pos, LOG_FILE_MAGIC_NUM | mPageFileVersion);
            pos += BYTESZ_LONG;
            X.encodeInt(rbuf, pos, mCommittedVid);
            pos += BYTESZ_INT;
            X.encodeInt(rbuf, pos, mPreparedVid);
            pos += BYTESZ_INT;
            X.encodeLong(rbuf, pos, mRootPid);
            pos += BYTESZ_LONG;
            X.encodeInt(rbuf, pos, mFlags);
            pos += BYTESZ_INT;

            /* For commits, update the last commit position in the log file */
            if(setNewCommitted) {
                // On commit the committed position becomes the end of the log, which is just past
                // the entry that prepare appended. Recovery plays back up to this point.
                mLastCommittedPos = file.length();
            }
            X.encodeLong(rbuf, pos, mLastPlayBackPos);
            pos += BYTESZ_LONG;
            X.encodeLong(rbuf, pos, mLastCommittedPos);
            pos += BYTESZ_LONG;

            // note: variable pos not used
            pos += mAllocator.encode(rbuf, MASTER_ALLOCATOR_DATA_POS);

            synchronized(file) {
                file.seek(MASTER_RECORD_POS);
                file.write(rbuf);
            }
        }
        catch (IOException ioe) {
            throw new FileWriteException(0, ioe, "Page file");
        }
    }

    void writeLogEntry(final int vid) {
        /* Write new log entry. */
        synchronized(mLogFile) {
            try {
                final Collection changed = getTransaction().changedPages().values();
                mLogFile.seek(mLogFile.length());

                final byte[] logrec = new byte[LOG_ENT_HDR_BYTES];
                final int[] offset = new int[] { 0 };
                writeIntLogBuf(logrec, offset, vid); // vid

                writeLongLogBuf(logrec, offset, getRoot()); // root

                /* Write the pids of the changed pages; deleted pages are
                 * dropped from the changed pages.
                 */

                // Note: deleted => !changed
                final long[] chpids = new long[changed.size()];
                int nChanged = 0;
                Iterator it = changed.iterator();
                while(it.hasNext()) {
                    final PageBufferImpl buffer = (PageBufferImpl) it.next();
                    if(buffer.isdeleted()) {
                        it.remove();
                    }
                    else {
                        chpids[nChanged++] = buffer.getPid();
                    }
                }

                writeIntLogBuf(logrec, offset, nChanged);
                for(int i = 0; i < nChanged; i++) {
                    writeLongLogBuf(logrec, offset, chpids[i]);
                }

                /* at this time, if log rec is not empty, then write it
                 * out to the log file.
                 */
                if(offset[0] > 0) {
                    // Log entry layout is vid, root, count, and the pids, padded to 1K blocks,
                    // followed by each page's contents in the same pid order. playBackLog reads it
                    // back in exactly this order.
                    mLogFile.write(logrec, 0, LOG_ENT_HDR_BYTES);
                }

                /* And then write out each of the buffer's values */
                final Map changedMap = getTransaction().changedPages();
                for(int i = 0; i < nChanged; i++) {
                    final Long bufpid = new Long(chpids[i]);
                    final PageBufferImpl buffer = (PageBufferImpl) changedMap.get(bufpid);
                    assert buffer != null;
                    // This records where the page image starts in the log. Until playback,
                    // readPage serves the page from here rather than from the data file.
                    getTransaction().mTLoggedPages.put(bufpid, new Long(mLogFile.getFilePointer()));
                    mLogFile.write(buffer.getData(), 0, buffer.length() * PAGE_1K);
                }
            }
            catch(final IOException e) {
                throw new FileWriteException(0, e, "Log file");
            }
        }
    }

    private void writeIntLogBuf(
        byte[] logrec, int[] offset, int val) throws IOException {
        // Log header fields are packed into 1K blocks. A value that would cross the block end
        // first flushes the full block and starts a new one, so values never straddle two blocks.
        if((offset[0] + BYTESZ_INT) > LOG_ENT_HDR_BYTES) {
            mLogFile.write(logrec, 0, LOG_ENT_HDR_BYTES);
            offset[0] = 0;
        }
        X.encodeInt(logrec, offset[0], val);
        offset[0] += BYTESZ_INT;
    }
    private void writeLongLogBuf(
        byte[] logrec, int[] offset, long val) throws IOException {
        if((offset[0] + BYTESZ_LONG) > LOG_ENT_HDR_BYTES) {
            mLogFile.write(logrec, 0, LOG_ENT_HDR_BYTES);
            offset[0] = 0;
        }
        X.encodeLong(logrec, offset[0], val);
        offset[0] += BYTESZ_LONG;
    }
    private int readIntLogBuf(
        byte[] logrec, int[] offset) throws IOException {
        // This mirrors writeIntLogBuf: a value that would cross the 1K block end is taken from the
        // next block. Reads and writes must use the same field order and sizes or every later
        // entry misparses.
        if((offset[0] + BYTESZ_INT) > LOG_ENT_HDR_BYTES) {
            mLogFile.readFully(logrec, 0, LOG_ENT_HDR_BYTES);
            offset[0] = 0;
        }
        final int val = X.decodeInt(logrec, offset[0]);
        offset[0] += BYTESZ_INT;
        return val;
    }
    private long readLongLogBuf(
        byte[] logrec, int[] offset) throws IOException {
        if((offset[0] + BYTESZ_LONG) > LOG_ENT_HDR_BYTES) {
            mLogFile.readFully(logrec, 0, LOG_ENT_HDR_BYTES);
            offset[0] = 0;
        }
        final long val = X.decodeLong(logrec, offset[0]);
        offset[0] += BYTESZ_LONG;
        return val;
    }
    // ----------------------------------------------------------------
    PageFileTransaction getTransaction() {
        return (PageFileTransaction) mTransaction.get();
    }
    private void addToWriteBuffers(final PageBufferImpl buffer) {
        synchronized(mWriteBuffers) {
            final Long bpid = buffer.getLongPid();
            final Object writeBufs = mWriteBuffers.get(bpid);

            // One buffer per pid is stored directly and switched to a collection once a second
            // buffer for the same pid appears.
            if(writeBufs == null) {
                mWriteBuffers.put(bpid, buffer);
            }
            else {
                if(writeBufs instanceof Collection) {
                    ((Collection) writeBufs).add(buffer);
                }
                else {
                    assert writeBufs instanceof PageBufferImpl;
                    final Collection newColl = new ArrayList();
                    newColl.add(writeBufs);
                    newColl.add(buffer);
                    mWriteBuffers.put(bpid, newColl);
                }
            }
        }
    }
    private void markWriteBuffersDeleted(final Long deletedPid) {
        final Object writeBuffers = mWriteBuffers.get(deletedPid);
        if(writeBuffers != null) {
            if(writeBuffers instanceof PageBufferImpl) {
                ((PageBufferImpl) writeBuffers).setdeleted();
            }
            else {
                assert writeBuffers instanceof Collection;
                final Collection coll = (Collection) writeBuffers;
                final Iterator it = coll.iterator();
                while(it.hasNext()) {
                    final PageBufferImpl buf = (PageBufferImpl) it.next();
                    buf.setdeleted();
                }
            }
            mWriteBuffers.remove(deletedPid);
        }
    }
    private void removeFromWriteBuffers(final PageBufferImpl buffer) {
        synchronized(mWriteBuffers) {
            final Long bpid = buffer.getLongPid();
            final Object writeBuffers = mWriteBuffers.get(bpid);
            if(writeBuffers != null) {
                if(writeBuffers instanceof Collection) {
                    final Collection coll = (Collection) writeBuffers;
                    // A collection with one element left means this is the last buffer for the
                    // pid, so the entry is removed.
                    if(coll.size() == 1) {
                        mWriteBuffers.remove(bpid);
                    }
                    else {
                        assert (coll.size() > 1) : "size:" + coll.size();
                        coll.remove(buffer);
                    }
                }
                else {
                    mWriteBuffers.remove(bpid);
                }
            }
        }
    }
    // ----------------------------------------------------------------
    public void zCheck() {
        mAllocator.zCheck();
    }
    public void zDump(PrintWriter out) {
        zDumpChanged(out);
        mAllocator.zDump(out);
    }
    private void zDumpChanged(PrintWriter out) {
        PageFileTransaction transaction = getTransaction();
        if(transaction == null) {
            out.println("Outside a transaction, no changed pages.");
            return;
        }
        final Map changedPages = transaction.changedPages();
        Collection changedPagesValues = changedPages.values();
        Iterator it = changedPagesValues.iterator();
        while(it.hasNext()) {
            out.println("changed Pages in transaction:" +
                ((PageBufferImpl) it.next()).getPid());
        }
        it = mWriteBuffers.values().iterator();
        while(it.hasNext()) {
            Object next = it.next();
            if(next instanceof PageBufferImpl) {
                PageBufferImpl nextPageBufferImpl = ((PageBufferImpl) next);
                out.println("changed Pages in writeBuffer:" +
                    nextPageBufferImpl.getPid() + ";" +
                    nextPageBufferImpl.length() + ";" +
                    nextPageBufferImpl.isdeleted());
            }
            else {
                Iterator jit = ((Collection)next).iterator();
                while(jit.hasNext()) {
                    PageBufferImpl temp = (PageBufferImpl)jit.next();
                    out.println("changed Pages in writeBuffer:" +
                        temp.getPid() + ";" + temp.isdeleted());
                }
            }
        }
    }
    void zDumpFreePages(PrintWriter out) {
        mAllocator.zDumpFreePages(out);
    }
    private void zPrintMemoryUsage() {
        if(LOGGER.isLoggable(Level.FINER)) {
            int changed = getTransaction().changedPages().size();
            LOGGER.finer(mPrefix + " PageFile using " + changed + "pages in transaction ");
            changed = mReadOnlyBuffers.size();
            LOGGER.finer(mPrefix + " PageFile using " + changed + "pages in mReadOnlyBuffer ");
            changed = mWriteBuffers.size();
            LOGGER.finer(mPrefix + " PageFile using " + changed + "pages in mWriteBuffer ");
        }
    }
}
