/*
 * Implements the storage session over a local file named by the connection's full path. A download
 * returns null when the remembered modification time lies in the past and is not older than the
 * file's. Otherwise it records the file's time and opens the file. An upload copies the stream
 * into the file and then records the file's new time, so the next download skips until the file
 * changes again. As in the other sessions, a kill pending on a KT constructing thread aborts a
 * transfer with CancelledException.
 */
package st.ata.mc.exim.calendar.sync.dav;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.exim.calendar.sync.CalendarSyncHandler;
import st.ata.mc.exim.calendar.sync.CancelledException;
import st.ata.mc.exim.calendar.sync.ConnectionData;
import st.ata.mc.exim.calendar.sync.IStorageSession;
import st.ata.mc.exim.calendar.sync.InvalidLocationException;
import st.ata.util.FileUtil;
import st.ata.util.KT;
import st.ata.util.X;

public class FileSession implements IStorageSession {
    private static final Logger LOGGER = Logger.getLogger(FileSession.class.getName()) ;

    static {
        CalendarSyncHandler.addLogger(LOGGER) ;
    }

    private final File mFile ;
    /**
     * Null until a download, an upload or setLastModified sets it; getDownloadStream compares it
     * with the file's time.
     */
    private Date mLastModified ;
    private final Thread mThread;

    public FileSession (ConnectionData conData)  {
        String path = conData.getFullPath() ;
        // Everything up to and including the first colon is dropped, so "file:/data/cal.ics"
        // becomes "/data/cal.ics". A path with no colon is kept whole, because indexOf returns -1
        // and substring then starts at 0.
        path = path.substring(path.indexOf(":") + 1, path.length()) ;
        mFile = new File (path) ;
        Thread thread = Thread.currentThread() ;
        if (thread instanceof KT) {
            mThread = (KT)thread ;
        } else
            mThread = null ;
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#init()
     */
    public void init() {
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#getDownloadStream()
     */
    public InputStream getDownloadStream() throws FileNotFoundException, InvalidLocationException, CancelledException {
        // A missing file is reported before the directory check, as FileNotFoundException rather
        // than InvalidLocationException.
        if (!mFile.exists())
            throw new FileNotFoundException (mFile +" does not exist");
        if (mFile.isFile()) {
            Date date = new Date() ;
            long currentTime = date.getTime() ;
            // Truncated to whole seconds: for example, 1700000000789 ms becomes 1700000000000 ms.
            long fileLastModifiedTime = (mFile.lastModified()/1000) * 1000;
            Date lastModifiedDate = new Date(fileLastModifiedTime) ;
            // Skips only when a stored time exists, is earlier than now, and is at or after the
            // file's time. For example, stored 10:00:05, file 10:00:05 and now 10:01 gives null,
            // while a file touched at 10:00:06 gives a stream. A stored time in the future never
            // skips.
            if (mLastModified != null && mLastModified.getTime() < currentTime 
                    && mLastModified.getTime() >= fileLastModifiedTime) {
                // File unchanged since the last read. Return null.
                LOGGER.info("No updates required");
                return null ;
            }
            // Cancellation is checked once, before the stream opens; the caller then reads the
            // stream itself.
            cancelIfRequired();
            // The time is recorded before the caller reads anything, so the next call skips unless
            // the file changes.
            setLastModified (lastModifiedDate) ;
            return FileUtil.createFileInputStream(mFile) ;
        } else {
            String msg = mFile + " is a directory"  ;
            LOGGER.severe(msg);
            throw new InvalidLocationException (mFile.getAbsolutePath(), msg) ;
        }
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#put(java.io.InputStream)
     */
    public void put(InputStream in) throws InvalidLocationException, CancelledException {
        // Only an existing directory is rejected before the output is opened.
        if (mFile.exists() && mFile.isDirectory()) {
            String msg = "A directory by the name " + mFile +  " exists already" ;
            LOGGER.severe(msg);
            throw new InvalidLocationException (mFile.getAbsolutePath(), msg);
        }
        BufferedOutputStream bout = null ;
        BufferedInputStream bin = null ;
        try {
            bin =  new BufferedInputStream (in)  ;
            bout = new BufferedOutputStream (FileUtil.createFileOutputStream(mFile)) ;
            cancelIfRequired();
            X.testFailure(FileSession.class.getName() + ".put.failure");
            byte buffer [] = new byte [1024] ;
            int read = 0 ;
            // Cancellation is checked before each chunk of up to 1024 bytes, so a cancel stops the
            // write part way through.
            while ((read = bin.read(buffer)) > 0) {
                cancelIfRequired();
                bout.write(buffer, 0, read) ;
            }
            bout.flush() ;
        } catch (IOException e) {
            // An I/O failure becomes a RuntimeException that keeps its cause; the finally block
            // below still closes both streams.
            LOGGER.log (Level.SEVERE, "IOException in put", e) ;
            throw new RuntimeException ("IOException in put :" + e.getMessage(), e) ;
        } finally {
            if (bout != null) {
                try {
                    bout.close() ;
                    // Set whenever the output closes without error, even after a failed or
                    // cancelled copy, so the stored time follows what is on disk.
                    setLastModified (new Date(mFile.lastModified()));
                } catch (IOException e){}
            }
            // Closing bin also closes the caller's input stream.
            if (bin != null)
                try {bin.close();} catch (IOException e){}
        }
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#close()
     */
    public void close() {
    }


    public void acquireLock() {
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#releaseLock()
     */
    public void releaseLock() {
    }

    private void cancelIfRequired() throws CancelledException{
        if (mThread != null && KT.killPending()) {
            throw new CancelledException();
        }
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#getLastModified()
     */
    public Date getLastModified() {
        return mLastModified;
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#setLastModified(java.util.Date)
     */
    public void setLastModified(Date date) {
        mLastModified = date ;
    }
}
