/*
 * Extends the transactional log so a commit can drop every record and shrink the file back to its
 * bare header, and replaces restart with a version keyed on the header's prepared vid field.
 * truncateFile resets the header's prepared and last prepared lengths to HEADER_SIZE and syncs;
 * restart then compares the file length with the recorded length to decide whether to adopt extra
 * bytes, roll back to the previous prepare point or cut the extra bytes off. Both commit paths
 * here call updateInMemOnCommit whether or not prepare found changes.
 */
package st.ata.diskstorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.util.X;

public abstract class TruncatableLogFile extends TransactionalLogFile
{
    public TruncatableLogFile(File dir,
                              String logName,
                              long magic) {
        this(dir, logName, magic, 0);
    }

    public TruncatableLogFile(File dir,
                              String logName,
                              long magic,
                              int vid) {
        super(dir, logName, magic, vid);
    }

    public void commit()
    {
        commit(false, true);
    }

    /**
     * With truncate true the call is allowed outside ST_PREPARED, but the lock must be held in
     * every case, including after a prepare that found no changes. Truncation happens before
     * updateInMemOnCommit, which always runs, unlike in the base commit.
     */
    public void commit(boolean truncate, boolean releaseLock)
    {
        X.checkargs(truncate || mState.get() == ST_PREPARED);
        X.checkstate(mLocked);
        
        if (truncate) {
            truncateFile(mFile);
        }
        updateInMemOnCommit();
        if (releaseLock) releaseLock();
        mState.set(ST_NONE);
    }
    
    public void nullPrepare()
    {
    }
    
    public void nullCommit()
    {
        updateInMemOnCommit();
        mState.set(ST_NONE);
    }

    /**
     * Keeps the header's prepared vid, cuts the file to HEADER_SIZE and rewrites the length fields
     * to match, so a later restart finds the recorded length equal to the file length. The magic,
     * the VID_OFFSET field and the next id are kept, and mLen becomes HEADER_SIZE.
     */
    protected void truncateFile(File file)
    {
        try {
            byte[] buf = new byte[HEADER_SIZE];
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            
            if (raf.read(buf) != HEADER_SIZE ||
                X.decodeLong(buf, MAGIC_OFFSET) != mMagic) {
                throw new DataCorruptionException(file.getAbsolutePath());
            }

            int vid = X.decodeInt(buf, PREPARED_VID_OFFSET);
            raf.setLength(HEADER_SIZE);
            
            X.encodeLong(buf, PREPARED_LENGTH_OFFSET, HEADER_SIZE);
            X.encodeInt(buf, PREPARED_VID_OFFSET, vid);
            X.encodeLong(buf, LAST_PREPARED_VID_OFFSET, vid);
            X.encodeLong(buf, LAST_PREPARED_LENGTH_OFFSET, HEADER_SIZE);
            
            raf.seek(0);
            raf.write(buf);
            raf.getFD().sync();
            mLen = raf.length();
            raf.close();
        } catch (IOException ioe) {
            throw new FileWriteException(0, ioe, file.getAbsolutePath());
        }
    }

    public synchronized void restart(int vid) {
        restart(vid, false);
    }
    
    /**
     * Same contract as the base restart, but the vid compared is the one at PREPARED_VID_OFFSET,
     * and a file longer than its recorded length may be kept rather than cut.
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

        long oldLen = X.decodeLong(buf, PREPARED_LENGTH_OFFSET);
        long newLen = mFile.length();
        
        int preparedVid = X.decodeInt(buf, PREPARED_VID_OFFSET);
        final int lastPreparedVid = X.decodeInt(buf, LAST_PREPARED_VID_OFFSET);
        final long lastPreparedLength =
            X.decodeLong(buf, LAST_PREPARED_LENGTH_OFFSET);
        mNextId = X.decodeLong(buf, PREPARED_NEXT_ID_OFFSET);             

        // Bytes beyond the recorded length: with restartLatest or a vid matching the prepared vid,
        // the header is rewritten to cover them and nothing is cut; otherwise the file rolls back
        // to the previous prepare point when vid names it, or else loses the extra bytes.
        if (oldLen < newLen) {
            final int curVid = X.decodeInt(buf, PREPARED_VID_OFFSET);
            if (restartLatest || vid == curVid) {
                // the file grew past the recorded length;
                // take the current length as the prepared length
                X.encodeLong(buf, PREPARED_LENGTH_OFFSET, newLen);
                X.encodeLong(buf, MAGIC_OFFSET, mMagic);
                X.encodeLong(buf, VID_OFFSET, vid);
                X.encodeLong(buf, LAST_PREPARED_VID_OFFSET, vid);
                X.encodeLong(buf, LAST_PREPARED_LENGTH_OFFSET, newLen);
                try {
                    raf.seek(0L);
                    raf.write(buf, 0, HEADER_SIZE);
                } catch (IOException ioe) {
                    throw new FileWriteException(0, ioe, mFile.getAbsolutePath());
                }
            } else {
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
                    // force truncate
                    try {
                        // The header is left as read, so its prepared length already equals the
                        // new size.
                        raf.setLength(oldLen);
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
        } else if (oldLen > newLen) {
            // A file shorter than its recorded length is treated as an invariant failure rather
            // than repaired.
            X.fail("Impossible situation");
        } else {
            // recorded length matches the file length
            if (vid != preparedVid &&
                lastPreparedLength > 0 && !restartLatest) {
                // Reached only when vid differs from the prepared vid, a previous prepare length
                // was recorded and restartLatest is false; a zero last prepared length, as in a
                // freshly created file, leaves the file alone. Example: length 2048, last prepared
                // length 1024; restart with another vid rolls back to 1024 bytes.
                if (lastPreparedLength < newLen) {
                    // special case where curVid is commited
                    // but is corrupted. vid between last and curVid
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
                        raf.getFD().sync();
                    } catch (IOException ioe) {
                        throw new FileWriteException(0, ioe, mFile.getAbsolutePath());
                    }
                } else {
                    // rewrite the header for the current length and vid
                    X.encodeLong(buf, PREPARED_LENGTH_OFFSET, newLen);
                    X.encodeLong(buf, MAGIC_OFFSET, mMagic);
                    X.encodeLong(buf, VID_OFFSET, vid);
                    X.encodeLong(buf, PREPARED_VID_OFFSET, vid);
                    X.encodeLong(buf, LAST_PREPARED_VID_OFFSET, vid);
                    X.encodeLong(buf, LAST_PREPARED_LENGTH_OFFSET, newLen);
                    
                    try {
                        raf.seek(0L);
                        raf.write(buf, 0, HEADER_SIZE);
                        raf.setLength(newLen);
                        raf.getFD().sync();
                    } catch (IOException ioe) {
                        throw new FileWriteException(0, ioe, mFile.getAbsolutePath());
                    }
                }
            }
        }
        
        try {
            // mLen ends as the file length after any rewrite or truncation above.
            mLen = raf.length();
        } catch (IOException ioe) {
            throw new FileReadException(0, ioe, mFile.getAbsolutePath());
        }
        
        try {
            raf.close();
        } catch (IOException ioe) {
            throw new FileCloseException(0, ioe, mFile.getAbsolutePath());
        }

        // Clears the flag set by the constructor so beginTransaction may run again.
        mNeedsRecovery = false;

        this.postRestart();
    }
}
