/*
 * Implements the storage session over FTP through java.net.URL's ftp handler. Each download or
 * upload builds an ftp URL from the connection data, opens a fresh URLConnection and streams
 * through it. No state is kept between calls apart from the connection data. Locking, close and
 * setLastModified do nothing, and getLastModified returns null. When the session was created on a
 * KT thread, transfers check for a pending kill and throw CancelledException.
 */
package st.ata.mc.exim.calendar.sync.dav;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLConnection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.exim.calendar.sync.CalendarSyncHandler;
import st.ata.mc.exim.calendar.sync.CancelledException;
import st.ata.mc.exim.calendar.sync.ConnectionData;
import st.ata.mc.exim.calendar.sync.IStorageSession;
import st.ata.util.KT;

public class FTPSession implements IStorageSession {
    private static final Logger LOGGER = Logger.getLogger(FTPSession.class.getName()) ;

    static {
        // Hands the class logger to CalendarSyncHandler once, when the class loads.
        CalendarSyncHandler.addLogger(LOGGER) ;
    }

    private ConnectionData mData ;
    /**
     * The constructing thread if it is a KT, otherwise null; only a non-null value turns on the
     * cancellation checks.
     */
    private final Thread mThread;

    public FTPSession (ConnectionData data)  {
        mData = data ;
        // Only the type of the constructing thread is recorded; the check itself calls the static
        // KT.killPending().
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
    public InputStream getDownloadStream() throws CancelledException,  FileNotFoundException {
        try {
            URL url = new URL (getURLString()) ;
            // Cancellation is checked after the URL is built but before any network connection is
            // opened.
            this.cancelIfRequired();
            LOGGER.info ("Connecting....") ;
            URLConnection con = url.openConnection() ;
            LOGGER.info ("Connected. Returning InputStream") ;
            // The caller reads and closes the returned stream; this session keeps no reference to
            // the connection.
            return con.getInputStream() ;
        } catch (CancelledException ce) {
            throw ce ;
        } catch (FileNotFoundException fe) {
            // Rethrown ahead of the general IOException catch, which would otherwise wrap it in a
            // RuntimeException, since FileNotFoundException is an IOException.
            throw fe ;
        } catch (IOException e) {
            // Every other I/O failure becomes an unchecked RuntimeException that keeps the
            // original as its cause.
            LOGGER.log (Level.SEVERE, "IOException in get", e) ;
            throw new RuntimeException ("IOException in get :" + e.getMessage(), e) ;
        }
    }

    private String getURLString () {
        // For example, user "a b" with password "p@ss" gives "a%20b:p%40ss@". The host and path
        // are inserted without escaping.
        String str = encodeUserInfo(mData.getUsername()) + ":" + encodeUserInfo(mData.getPassword()) + "@" ;
        // The user name and password go into the URL percent-escaped, and ";type=i" asks for
        // a binary transfer.
        String urlStr = "ftp://" + str + mData.getHost() + ":" + mData.getPort() + mData.getPath() + ";type=i" ;
        // The password is masked in the log
        LOGGER.info ("URL: " + "ftp://" + mData.getUsername() + ":****@" + mData.getHost() + ":" + mData.getPort() + mData.getPath() + ";type=i") ;
        return urlStr ;
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#put(java.io.InputStream)
     */
    public void put(InputStream in) throws CancelledException {
        // Both streams are closed in the finally block; closing bin also closes the caller's input
        // stream.
        BufferedOutputStream bout = null ;
        BufferedInputStream bin = null ;
        try {
            URL url = new URL (this.getURLString()) ;
            bin =  new BufferedInputStream (in) ;
            URLConnection con = url.openConnection() ;
            // Getting the output stream starts the upload to the path named in the URL.
            bout = new BufferedOutputStream (con.getOutputStream()) ;
            this.cancelIfRequired();
            byte buffer [] = new byte [1024] ;
            int read = 0 ;
            LOGGER.info ("Writing data....") ;
            // read returns -1 at end of stream. Cancellation is checked before each chunk of up to
            // 1024 bytes, so a cancel can stop an upload part way through the file.
            while ((read = bin.read(buffer)) > 0) {
                this.cancelIfRequired();
                bout.write(buffer, 0, read) ;
            }
            bout.flush() ;
            LOGGER.info ("Write complete.") ;
        } catch (IOException e) {
            // Any I/O failure, including a failure to open the connection, surfaces as a
            // RuntimeException with the original as its cause.
            LOGGER.log (Level.SEVERE, "IOException in get", e) ;
            throw new RuntimeException ("IOException in get :" + e.getMessage(), e) ;
        } finally {
            // Close errors are ignored so they cannot replace an exception already being thrown.
            if (bout != null)
                try {bout.close();} catch (IOException e){}
            if (bin != null)
                try {bin.close();} catch (IOException e){}
        }
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#close()
     */
    public void close() {
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#setLastModified(java.util.Date)
     */
    public void setLastModified (Date date) {
    }


    public void acquireLock() {
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#releaseLock()
     */
    public void releaseLock() {
    }


    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#getLastModified()
     */
    public Date getLastModified() {
        // No modification time is tracked over FTP.
        return null;
    }

    private static String encodeUserInfo (String s) {
        try {
            // URLEncoder does form encoding and turns spaces into '+'. Swapping '+' for "%20"
            // gives a valid URL escape in the user-info part. A literal '+' is already encoded as
            // "%2B" before the swap, so it is not affected.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20") ;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this branch is not reached in
            // practice.
            throw new RuntimeException (e) ;
        }
    }

    private void cancelIfRequired() throws CancelledException{
        // Sessions made on a non-KT thread never cancel.
        if (mThread != null && KT.killPending()) {
            throw new CancelledException();
        }
    }
}
