/*
 * Keeps an append-only log file behind a fixed 512-byte header and takes part in a two-phase
 * transaction: beginTransaction, prepare and commit run in that order on each thread, tracked by
 * thread-local state. At prepare a subclass appends its records, then the header is rewritten and
 * synced with the new length, the vid and the previous prepare point. The constructor flags the
 * log for recovery when the recorded length disagrees with the file, and restart must cut the file
 * back before new transactions may start. A wait/notify flag lock serializes prepare-to-commit
 * writers and getLogStream readers.
 */
package st.ata.diskstorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import st.ata.io.FileUtils;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.repository.TransactionalResource;
import st.ata.util.FileUtil;
import st.ata.util.X;

public abstract class TransactionalLogFile
    implements TransactionalResource
{
    /**
     * Every header read rejects a file whose long at MAGIC_OFFSET differs from this value,
     * throwing DataCorruptionException.
     */
    protected final long mMagic;
    
    /**
     * Byte positions of the header fields inside the HEADER_SIZE block. PREPARED_LENGTH is the
     * file length at the latest prepare, or HEADER_SIZE for a new file; the LAST_PREPARED pair
     * keeps the vid and length of the prepare before it, which restart can fall back to.
     */
    static final int PREPARED_LENGTH_OFFSET = 0;
    static final int MAGIC_OFFSET = 8;
    static final int VID_OFFSET = 16;
    static final int PREPARED_VID_OFFSET = 32;
    static final int PREPARED_NEXT_ID_OFFSET = 40;
    static final int LAST_PREPARED_VID_OFFSET = 48;
    static final int LAST_PREPARED_LENGTH_OFFSET = 56;

    /**
     * Records start after this many bytes; a newly created file is exactly this long.
     */
    static final int HEADER_SIZE = 512;
                                                       
    static final int BUFFER_SIZE = 8192;

    /**
     * True while one thread holds the log, from prepare to commit or from getLogStream to
     * releaseLogStream; acquireLock sets it only under this object's monitor.
     */
    protected boolean mLocked;
    protected int mLastPreparedVid;
    /**
     * Set when the recorded prepared length differs from the file length, e.g. header 2048 but
     * file 2100 after an append whose header write never ran; beginTransaction refuses to start
     * until restart clears it.
     */
    protected boolean mNeedsRecovery;
    protected long mLen = 0;
    /**
     * Last id handed out by getNextId; prepare stores it in the header and restart reloads it, so
     * ids continue across restarts.
     */
    protected long mNextId = 0;
    protected File mDir;
    protected String mLogName;
    protected final File mFile;
    
    static final Object ST_NONE = new Object();
    static final Object ST_TXN = new Object();
    static final Object ST_PREPARED = new Object();
    
    /**
     * Per thread: the transaction state (ST_NONE, ST_TXN, ST_PREPARED, compared by identity) and
     * whether that thread's prepare took the lock.
     */
    ThreadLocal mState;
    ThreadLocal mHasChanges;
    
    public TransactionalLogFile(File dir,
                                String logName,
                                long magic) {
        this(dir, logName, magic, 0);
    }

    public TransactionalLogFile(File dir,
                                String logName,
                                long magic,
                                int vid) {
        X.checkargs(dir != null && dir.isDirectory());
        mMagic = magic;
        mFile = new File(dir, logName);
        mDir = dir;
        mLogName = logName;
        mState = new ThreadLocal();
        // Only the constructing thread starts at ST_NONE; other threads read null, which
        // beginTransaction also accepts.
        mState.set(ST_NONE);
        mHasChanges = new ThreadLocal();
        mLocked = false;
        
        // check file existence
        if (!mFile.exists()) {
            File logTmpFile = new File(dir, logName + ".tmp");
            if (!logTmpFile.exists() ||
                !FileUtils.renameToWithRetry(logTmpFile, mFile)) {
                // the file need to be created now
                createFile(mFile, magic, vid);
                return;
            }
        }
        
        // check header
        FileInputStream in = null;
        try {
            in = FileUtil.createFileInputStream(mFile);
        } catch (FileNotFoundException fnfe) {
            throw new FileReadException(0, fnfe, mFile.getAbsolutePath());
        }
        
        // Short or wrong-magic headers throw inside checkHeader; a false result only means a
        // length mismatch, which is left for restart to repair.
        if (!checkHeader(in, mFile)) {
            mNeedsRecovery = true;
        }

        try {
            in.close();
        } catch (IOException ioe) {
            throw new FileReadException(0, ioe, mFile.getAbsolutePath());
        }
        return;        
    }

    /**
     * Reads one HEADER_SIZE block, leaving the stream at the first record. A short read or a wrong
     * magic closes the stream and throws DataCorruptionException; otherwise returns whether the
     * recorded prepared length equals the file's current length.
     */
    private boolean checkHeader(InputStream in,
                                File file)
        throws DataCorruptionException {
        byte[] buf = new byte[HEADER_SIZE];
        int readSize;
        try {
            readSize = in.read(buf, 0, HEADER_SIZE);
        } catch (IOException ioe) {
            throw new FileReadException(0, ioe, "Transaction log stream");
        }
        
        if (readSize != HEADER_SIZE ||
            X.decodeLong(buf, MAGIC_OFFSET) != mMagic) {

            try {
                in.close();
            } catch (IOException ioe) {
                throw new FileReadException(0, ioe, "Transaction log stream");
            }
            
            throw new DataCorruptionException();
        }

        return (X.decodeLong(buf, PREPARED_LENGTH_OFFSET) ==
                file.length());
    }
    
    public void close()
    {

    }
    
    public synchronized void beginTransaction()
    {
        beginTransaction(false);
    }
    
    /**
     * The subclass sets up its per-thread data before the state moves to ST_TXN.
     */
    public void beginTransaction(boolean writethrough)
    {
        X.checkstate(mState.get() == null || mState.get() == ST_NONE);
        X.checkstate(!mNeedsRecovery);
        initPerThreadVariable();
        mState.set(ST_TXN);
    }

    /**
     * When the subclass has records, the lock is taken and kept until commit, the records are
     * appended, and only then is the header rewritten and synced, so a crash mid-append leaves the
     * file longer than its recorded length. Example: 1024-byte file, previous vid 6; prepare(7)
     * appending 1024 bytes leaves header vid 7, prepared length 2048, last prepared vid 6, last
     * prepared length 1024.
     */
    public void prepare(int vid)
    {
        X.checkstate(mState.get() == ST_TXN);
        if (appendOnPrepareHasChanges()) {
            acquireLock();
            mHasChanges.set(Boolean.TRUE);
            
            final int oPreparedVid = mLastPreparedVid;
            final long oFileLength = mFile.length();

            mLastPreparedVid = vid;
                
            FileOutputStream out;
            try {
                out = FileUtil.createFileOutputStream(mFile, true);
            } catch (FileNotFoundException fnfe) {
                throw new FileOpenException(0, fnfe, mFile.getAbsolutePath());
            }
            
            try {
                appendOnPrepare(out);
            } catch (IOException ioe) {
                try {
                    out.close();
                } catch (IOException cioe) {
                    // the write error is the one reported
                }
                // A failed append frees the lock; the thread stays in ST_TXN.
                releaseLock();
                throw new FileWriteException(0, ioe, mFile.getAbsolutePath());
            }

            try {
                out.close();
            } catch (IOException ioe) {
                throw new FileCloseException(0, ioe, mFile.getAbsolutePath());
            }

            RandomAccessFile raf;
            try {
                raf = new RandomAccessFile(mFile, "rw");
            } catch (FileNotFoundException fnfe) {
                throw new FileOpenException(0, fnfe, mFile.getAbsolutePath());
            }
            
            // The header is read back whole so fields not rewritten here, such as the magic, are
            // written back unchanged.
            byte[] buf = new byte[HEADER_SIZE];
            try {
                if (raf.read(buf) != HEADER_SIZE) {
                    try {
                        raf.close();
                    } catch (IOException ioe) {
                        throw new FileCloseException(0, ioe, mFile.getAbsolutePath());
                    }
                    throw new DataCorruptionException();
                }

                X.encodeInt(buf, VID_OFFSET, vid);
                X.encodeLong(buf, PREPARED_LENGTH_OFFSET, mFile.length());
                X.encodeInt(buf, LAST_PREPARED_VID_OFFSET, oPreparedVid);
                X.encodeLong(buf, LAST_PREPARED_LENGTH_OFFSET, oFileLength);
                X.encodeLong(buf, PREPARED_NEXT_ID_OFFSET, mNextId);
                try {
                    raf.seek(0L);
                    raf.write(buf);
                    raf.getFD().sync();
                } catch (IOException ioe) {
                    try {
                        raf.close();
                    } catch (IOException cioe) {
                        // the write error is the one reported
                    }
                    releaseLock();
                    throw new FileWriteException(0, ioe, mFile.getAbsolutePath());
                }

                try {
                    raf.close();
                } catch (IOException ioe) {
                    throw new FileCloseException(0, ioe, mFile.getAbsolutePath());
                }
            } catch (IOException ioe) {
                throw new FileReadException(0, ioe, mFile.getAbsolutePath());
            }
        } else {
            // No lock was taken, so commit will not release one.
            mHasChanges.set(Boolean.FALSE);
        }
        mState.set(ST_PREPARED);
    }

    public abstract boolean appendOnPrepareHasChanges();
    public abstract void appendOnPrepare(OutputStream out)
        throws IOException;
    public abstract void initPerThreadVariable();
    public abstract void updateInMemOnCommit();
    public abstract void postRestart();
    
    public void commit()
    {
        commit(true);
    }

    /**
     * With releaseLock false the caller keeps the lock taken by prepare and must release it later.
     * When that thread's prepare had no changes, only the state is reset and updateInMemOnCommit
     * is not called.
     */
    public void commit(boolean releaseLock)
    {
        X.checkstate(mState.get() == ST_PREPARED);
        if (mHasChanges.get() == Boolean.TRUE) {
            X.checkstate(mLocked);
            updateInMemOnCommit();
            if (releaseLock) releaseLock();
        }
        mState.set(ST_NONE);
    }

    public void nullPrepare()
    {

    }
    
    /**
     * Runs updateInMemOnCommit without checking the state, the lock or whether anything was
     * prepared.
     */
    public void nullCommit()
    {
        updateInMemOnCommit();
        mState.set(ST_NONE);
    }
    
    /**
     * Fields other than prepared length, magic and vid stay zero, so the last prepared length is
     * zero until a prepare writes one.
     */
    protected void createFile(File file,
                              long magic,
                              int vid)
    {
        byte[] buf = new byte[HEADER_SIZE];
        FileOutputStream out;
        try {
            out = FileUtil.createFileOutputStream(file);
        } catch (FileNotFoundException fnfe) {
            throw new FileOpenException(0, fnfe, file.getAbsolutePath()); 
        }
        
        X.encodeLong(buf, PREPARED_LENGTH_OFFSET, HEADER_SIZE);
        X.encodeLong(buf, MAGIC_OFFSET, magic);
        X.encodeLong(buf, VID_OFFSET, vid);
        try {
            out.write(buf, 0, HEADER_SIZE);
        } catch (IOException ioe) {
            throw new FileWriteException(0, ioe, file.getAbsolutePath());
        }

        try {
            out.close();
        } catch (IOException ioe) {
            throw new FileCloseException(0, ioe, file.getAbsolutePath());
        }
        
    }

    public synchronized void restart(int vid) {
        restart(vid, false);
    }
    
    /**
     * The calling thread must be in ST_NONE. With restartLatest the latest prepare point is kept
     * where the file still holds it; otherwise the file is cut back only when vid is older than
     * the header's vid. mNextId is reloaded, mLen set to the final length, and postRestart called
     * last.
     */
    public synchronized void restart(int vid, boolean restartLatest)
    {
        X.checkstate(mState.get() == ST_NONE);
        RandomAccessFile raf;
        try {
            raf = new RandomAccessFile(mFile, "rw");
        } catch (FileNotFoundException fnfe) {
            throw new FileOpenException(0, fnfe, mFile.getAbsolutePath());
        }

        byte[] buf = new byte[HEADER_SIZE];
        try {
            if (raf.read(buf, 0, HEADER_SIZE) != HEADER_SIZE ||
                X.decodeLong(buf, MAGIC_OFFSET) != mMagic) {
                throw new DataCorruptionException();
            }
        } catch (IOException ioe) {
            throw new FileReadException(0, ioe, mFile.getAbsolutePath());
        }

        long newLen = mFile.length();
        long preparedLength = X.decodeLong(buf, PREPARED_LENGTH_OFFSET);
        int preparedVid = X.decodeInt(buf, VID_OFFSET);
        final int lastPreparedVid =
            X.decodeInt(buf, LAST_PREPARED_VID_OFFSET);
        long lastPreparedLength =
            X.decodeLong(buf, LAST_PREPARED_LENGTH_OFFSET);
        mNextId = X.decodeLong(buf, PREPARED_NEXT_ID_OFFSET);             

        if (restartLatest) {
            // Shorter than recorded: fall back to the previous prepare point under vid. Longer:
            // the tail is an unfinished append and is cut at the prepared length.
            if (newLen != preparedLength) {
                if (newLen < preparedLength) {
                    X.encodeLong(buf, PREPARED_LENGTH_OFFSET, 
                                 lastPreparedLength);
                    X.encodeLong(buf, MAGIC_OFFSET, mMagic);
                    X.encodeLong(buf, VID_OFFSET, vid);
                    X.encodeLong(buf, LAST_PREPARED_VID_OFFSET, vid);
                    X.encodeLong(buf, LAST_PREPARED_LENGTH_OFFSET, 
                                 lastPreparedLength);
                    
                    try {
                        raf.seek(0L);
                        raf.write(buf, 0, HEADER_SIZE);
                        raf.setLength(lastPreparedLength);
                        raf.getFD().sync();
                    } catch (IOException ioe) {
                        throw new FileWriteException(0, ioe, mFile.getAbsolutePath());
                    }
                } else {
                    try {
                        raf.setLength(preparedLength);
                        raf.getFD().sync();
                    } catch (IOException ioe) {
                        throw new FileWriteException(0, ioe, mFile.getAbsolutePath());
                    }
                }
            }
        } else {
            // Example: header vid 7, length 2048, last prepared vid 6, last prepared length 1024;
            // restart(6) rewrites the header to vid 6 and length 1024 and cuts the file to 1024
            // bytes. A vid not below the header's vid leaves the file as it is.
            if (vid < preparedVid) {
                if (vid == lastPreparedVid && lastPreparedLength < newLen) {
                    // special case where newerVid is commited
                    // but is corrupted. vid between last vid and newerVid
                    // can be used
                    X.encodeLong(buf, PREPARED_LENGTH_OFFSET, 
                                 lastPreparedLength);
                    X.encodeLong(buf, MAGIC_OFFSET, mMagic);
                    X.encodeLong(buf, VID_OFFSET, vid);
                    X.encodeLong(buf, PREPARED_VID_OFFSET, vid);
                    X.encodeLong(buf, LAST_PREPARED_VID_OFFSET, vid);
                    X.encodeLong(buf, LAST_PREPARED_LENGTH_OFFSET, 
                                 lastPreparedLength);
                    
                    try {
                        raf.seek(0L);
                        raf.write(buf, 0, HEADER_SIZE);
                        raf.setLength(lastPreparedLength);
                    } catch (IOException ioe) {
                        throw new FileWriteException(0, ioe, mFile.getAbsolutePath());
                    }
                } else {
                    // Keeps at least the header: a file never prepared has last prepared length
                    // zero, and cutting it to zero would lose the magic.
                    lastPreparedLength = 
                        Math.max(lastPreparedLength, HEADER_SIZE);
                    try {
                        raf.setLength(lastPreparedLength);
                    } catch (IOException ioe) {
                        throw new FileWriteException(0, ioe, mFile.getAbsolutePath());
                    }
                }
            }
            try {
                raf.getFD().sync();
            } catch (IOException ioe) {
                throw new FileWriteException(0, ioe, mFile.getAbsolutePath());
            }
        }
        
        try {
            mLen = raf.length();
        } catch (IOException ioe) {
            throw new FileReadException(0, ioe, mFile.getAbsolutePath());
        }
        
        try {
            raf.close();
        } catch (IOException ioe) {
            throw new FileCloseException(0, ioe, mFile.getAbsolutePath());
        }

        mNeedsRecovery = false;

        this.postRestart();
    }
    
    /**
     * Returns a stream positioned at the first record, with the lock held until releaseLogStream.
     * Only a short or wrong-magic header fails here; a length mismatch is ignored.
     */
    public FileInputStream getLogStream() {
        try {
            acquireLock();
            FileInputStream in = FileUtil.createFileInputStream(mFile);
            checkHeader(in, mFile);
            return in;
        } catch (FileNotFoundException fnfe) {
            releaseLock();
            throw new FileOpenException(0, fnfe, mFile.getAbsolutePath());
        }
    }

    /**
     * The lock is freed even when closing the stream fails.
     */
    public void releaseLogStream(FileInputStream in) {
        try {
            in.close();
            releaseLock();
        } catch (IOException ioe) {
            releaseLock();
            throw new FileCloseException(0, ioe, "file input stream");
        }
    }

    /**
     * Pre-increments, so a fresh log's first id is 1; synchronized so concurrent callers get
     * distinct ids.
     */
    protected synchronized long getNextId()
    {
        return ++mNextId; 
    }

    protected long getLogLength() {
        return mLen;
    }
    
    /**
     * Not reentrant: a thread already holding the lock that calls again waits forever. An
     * interrupt while waiting becomes TaskInterruptedException.
     */
    protected void acquireLock() {
        synchronized(this) {
            while (mLocked) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                    throw new TaskInterruptedException(0, ie);
                }
            }
            mLocked = true;    
        }
    }

    /**
     * Wakes one waiter, which rechecks mLocked in acquireLock's loop.
     */
    protected void releaseLock() {
        X.checkstate(mLocked);
        synchronized(this) {
            mLocked = false;
            this.notify();
        }
    }
}
