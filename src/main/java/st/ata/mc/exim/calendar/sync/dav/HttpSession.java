/*
 * Implements the storage session over HTTP with commons-httpclient. One client, host configuration
 * and credential state are built in the constructor and shared by later requests. A download sends
 * GET with If-Modified-Since from the remembered time and returns null on 304. An upload sends
 * PUT, then HEAD to refresh that time from the server's headers. executeMethod runs each request
 * and logs it, and translateException turns error codes into typed exceptions. A 400 on PUT
 * triggers a retry without the Expect header.
 */
package st.ata.mc.exim.calendar.sync.dav;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateParser;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.calendar.sync.AuthenticationException;
import st.ata.mc.exim.calendar.sync.CalendarSyncHandler;
import st.ata.mc.exim.calendar.sync.CancelledException;
import st.ata.mc.exim.calendar.sync.ConnectionData;
import st.ata.mc.exim.calendar.sync.IStorageSession;
import st.ata.mc.exim.calendar.sync.ResourceLockedException;
import st.ata.util.KT;

public class HttpSession implements IStorageSession {
    /**
     * Sixty seconds in milliseconds, set as the client timeout before each request.
     */
    private final int DEFAULT_TIMEOUT = 60 * 1000 ;

    protected static final Logger LOGGER = Logger.getLogger(HttpSession.class.getName()) ;

    static {
        CalendarSyncHandler.addLogger(LOGGER) ;
    }

    protected final ConnectionData mData ;
    protected final OpNotifier mNotifier ;
    /**
     * Server time taken from the last download or upload response, or null; when set, it becomes
     * the If-Modified-Since header on the next GET.
     */
    protected Date mLastModified ;
    protected final Thread mThread;
    protected final HostConfiguration mHostConfiguration ;
    protected final HttpState mHttpState;
    protected final HttpClient mHttpClient ;
    /**
     * Starts true. It becomes false for good after a 400 on PUT, and nothing in this class sets it
     * back.
     */
    private boolean useExpectHeader = true ;

    public HttpSession (ConnectionData data, OpNotifier notifier) {
        mData = data ;
        mNotifier = notifier ;
        mHostConfiguration = new HostConfiguration() ;
        mHostConfiguration.setHost(mData.getHost(), mData.getPort(), mData.isHttps() ? "https" : "http")  ;
        mHttpState = new HttpState() ;
        // The credentials apply to any realm on the data's host. "localhost" is passed as the
        // workstation name and the host doubles as the domain.
        mHttpState.setCredentials(null, data.getHost(), new NTCredentials(data.getUsername(), data.getPassword(), "localhost", data.getHost())) ;
        mHttpClient = new HttpClient() ;
        Thread thread = Thread.currentThread() ;
        if (thread instanceof KT) {
            // Cancellation checks run only when the constructing thread is a KT.
            mThread = (KT)thread ;
        } else
            mThread = null ;
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#init()
     */
    public void init() throws CancelledException, AuthenticationException {
    }

    /*
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#getDownloadStream()
     */
    public InputStream getDownloadStream() throws FileNotFoundException, AuthenticationException, CancelledException {
        // The method is built before the try, from mLastModified as it stands at this moment.
        GetMethod methodGet = getConfiguredGetMethod (mData.getPath()) ;
        try {
            mNotifier.notifyMajorStep ("Connecting to " + mData.getPath()) ;
            cancelIfRequired();
            int code = executeMethod (methodGet, AuthenticationException.Operation.READ_OPERATION) ;
            // 304 Not Modified means there is nothing to download, and the stored time is left
            // unchanged.
            if (code == 304) {
                return null ;
            } else {
                mNotifier.notifyMajorStep ("Downloading calendar data...") ;
                // The time is taken from the response headers before the body is handed out; the
                // caller reads the body stream.
                setLastModifiedDate (methodGet) ;
                return methodGet.getResponseBodyAsStream () ;
            }
        } catch (FileNotFoundException fe) {
            throw fe ;
        } catch (IOException e) {
            LOGGER.log (Level.SEVERE, "IOException in GET", e) ;
            throw new RuntimeException ("IOException in GET :" + e.getMessage(), e) ;
        }
    }

    protected GetMethod getConfiguredGetMethod (String path) {
        LOGGER.finer ("Last Modified " + mLastModified) ;
        // A null stored time means no If-Modified-Since header, so the GET is unconditional.
        String lmDate = mLastModified == null ? null : getHTTPDateFormat(mLastModified) ;
        LOGGER.finer ("Last Modified " + mLastModified + " : " + lmDate) ;
        GetMethod methodGet = new GetMethod (path) ;
        if (lmDate != null) {
            LOGGER.finer  ("If-Modified-Since : " + lmDate) ;
            methodGet.setRequestHeader ("If-Modified-Since", lmDate) ;
        }
        return methodGet ;
    }

    /*
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#put(java.io.InputStream)
     */
    public void put(InputStream in) throws CancelledException, AuthenticationException, ResourceLockedException {
        try {
            PutMethod methodPut = new PutMethod (this.mData.getPath()) ;
            methodPut.setUseExpectHeader(useExpectHeader) ;
            // The retry below rewinds this stream with reset(). If the stream does not support
            // that, the resulting IOException ends up in the outer catch as a RuntimeException.
            methodPut.setRequestBody(in) ;
            // The subclass hook runs before the cancellation check and the send, so any header it
            // adds goes out with this request.
            this.processPutMethod(methodPut);
            cancelIfRequired();
            try {
                int code = executeMethod (methodPut, AuthenticationException.Operation.WRITE_OPERATION) ;
                // Covers statuses that translateException lets through but that are not 2xx. For
                // example, 301 passes translateException and is thrown here as an HttpException,
                // which the outer IOException catch then wraps.
                if (code < 200 || code >= 300) {
                    throw new HttpException (methodPut.getStatusLine().toString()) ;
                }
            } catch (BadRequestException e) {
                // A 400 when the Expect header was already off, including a second 400 after the
                // fallback, is fatal.
                if (!this.useExpectHeader) {
                    LOGGER.log (Level.SEVERE, "BadRequestException in PUT", e) ;
                    throw new RuntimeException ("BadRequestException in PUT :" + e.getMessage(), e) ;
                } else {
                    // Retry once without the Expect header
                    this.useExpectHeader = false ;
                    in.reset() ;
                    // The recursive call builds its own PutMethod and sends its own HEAD. When it
                    // returns, control also continues to the HEAD below, so the time is fetched
                    // again.
                    this.put(in) ;
                }
            }

            // HEAD after the write fetches the server's Last-Modified or Date, so the next GET's
            // If-Modified-Since reflects the uploaded copy.
            HeadMethod methodHead = new HeadMethod (this.mData.getPath()) ;
            executeMethod (methodHead, AuthenticationException.Operation.READ_OPERATION) ;
            setLastModifiedDate (methodHead) ;
        } catch (IOException e) {
            LOGGER.log (Level.SEVERE, "IOException in PUT", e) ;
            throw new RuntimeException ("IOException in PUT :" + e.getMessage(), e) ;
        }
    }

    /**
     * Hook for subclasses to adjust the PUT request; does nothing here.
     * @param methodPut
     */
    protected void processPutMethod(PutMethod methodPut) {
    }

    /*
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#close()
     */
    public void close() {
    }

    public Date getLastModified() {
        return mLastModified ;
    }

    public void setLastModified (Date date) {
        mLastModified = date ;
    }

    protected void reportError (String errorMsg, Throwable e) throws OpNotifier.FatalActionException {
        // Never returns normally: it always throws FatalActionException carrying whatever the
        // notifier returned.
        Object note = mNotifier.notifyMajorProblem (0, "Calendar Sync", "Error occurred: " + errorMsg, e) ;
        LOGGER.log(Level.SEVERE, "error in sync", e) ;
        throw new OpNotifier.FatalActionException (note) ;
    }

    protected int executeHttpMethod (HttpMethodBase httpMethod) throws HttpException, IOException {
        // Protected, so a subclass can send requests differently; the shared host configuration
        // and state supply the target and credentials.
        return mHttpClient.executeMethod (mHostConfiguration, httpMethod, mHttpState) ;
    }

    protected int executeMethod (HttpMethodBase methodIntf, AuthenticationException.Operation opType) throws FileNotFoundException, AuthenticationException, BadRequestException {
        try {
            // The timeout is applied again before every request.
            mHttpClient.setTimeout(DEFAULT_TIMEOUT) ;
            int code = executeHttpMethod(methodIntf) ;

            // The status line and headers are logged at FINER only.
            if (methodIntf.getStatusLine() != null)
                LOGGER.finer (methodIntf.getStatusLine().toString()) ;
            Header [] headers= methodIntf.getResponseHeaders() ;
            for (int i = 0; i < headers.length;  i++) {
                LOGGER.finer (headers[i].getName() +" : " + headers[i].getValue()) ;
            }

            // Throws for 400, 401, 403, 404, 407, 408, 409 and 410, for any other code of 400 or
            // more, and for codes below 100. Anything else, such as 200 or 304, is returned.
            this.translateException (code, methodIntf.getStatusLine().toString()) ;
            return code ;
        } catch (HttpRecoverableException e) {
            // A 401 can surface as a recoverable exception
            if (methodIntf.getStatusLine() != null) {
                int statusCode = methodIntf.getStatusCode() ;
                if (statusCode == 401) {
                    String msg = "Authorization Failed. Check your username and password." ;
                    // Unlike translateException's 401, this path keeps the caller's operation
                    // type, read or write.
                    throw new AuthenticationException(msg, mData.getPath(), opType
                    );
                }
            }
            // Any other recoverable failure becomes a RuntimeException with the original as its
            // cause.
            LOGGER.log (Level.SEVERE, "HttpException in get", e) ;
            throw new RuntimeException ("HttpException in get :" + e.getMessage(), e) ;
        } catch (FileNotFoundException fe) {
            // These two are rethrown unchanged so the generic IOException catch below does not
            // wrap them; put relies on seeing BadRequestException to retry.
            throw fe ;
        } catch (BadRequestException e) {
            throw e ;
        } catch (IOException e) {
            LOGGER.log (Level.SEVERE, "IOException in get", e) ;
            throw new RuntimeException ("IOException in get :" + e.getMessage(), e) ;
        }
    }

    /**
     * Checks run in order. Each listed code throws with its own message, then any remaining code
     * of 400 or more throws with the server's status line, so 500 gives an HttpException with that
     * line.
     */
    protected void translateException (int code, String status) throws AuthenticationException, FileNotFoundException, HttpException, BadRequestException {
        if (code == 400) {
            String msg = "BadRequest Exception.";
            throw new BadRequestException(msg) ;
        } 

        if (code == 401) {
            String msg = "Authorization Failed. Check your username and password." ;
            // Reported as a read failure whatever the request was.
            throw new AuthenticationException(msg, mData.getPath(), AuthenticationException.Operation.READ_OPERATION
            );
        } 
        if (code == 403) {
            String msg =  "This is a forbidden resource. Contact your server administrator to check your permissions." ;
            throw new AuthenticationException(msg, mData.getPath(), AuthenticationException.Operation.READ_OPERATION
            );
        }
        if (code == 404) {
            throw new FileNotFoundException ("The file " + mData.getPath() + "was not found.") ;
        } 
        if (code == 407) { 
            String msg =  "Authentication failed. You may have to first authenticate with the proxy." ;
            throw new AuthenticationException(msg, mData.getPath(), AuthenticationException.Operation.READ_OPERATION
            );
        }
        if (code == 409) { 
            String msg =  "The request could not be completed due to a conflict with the current state of the resource." ;
            throw new HttpException(msg) ;
        }
        if (code == 408) { 
            String msg = "The client did not produce a request within the time that the server was prepared to wait." ;
            throw new HttpException(msg) ;
        }
        if (code == 410) { 
            String msg = "The requested resource is no longer available at the server and no forwarding address is known." ;
            throw new HttpException(msg) ;
        }
        if (code >= 400) {
            throw new HttpException (status) ;
        } 

        // Codes 100 to 399, including 304 and redirects, pass without an exception.
        if (code < 100) {
            throw new RuntimeException ("Non standard http exception : " + code + ", " + status) ;
        }
    }

    /**
     * Prefers Last-Modified and falls back to the response's Date header. When neither parses, it
     * stores null, which makes the next GET unconditional.
     */
    protected void setLastModifiedDate(HttpMethodBase methodBase) {
        boolean isLmDateSet = false ;
        Header lmHeader = methodBase.getResponseHeader("Last-Modified") ;
        Header dateHeader = methodBase.getResponseHeader ("Date") ;

        if (lmHeader != null) {
            try {
                setLastModified (HttpSession.getDateFromHTTPFormat(lmHeader.getValue())) ;
                isLmDateSet = true ;
            } catch (DateParseException e1) {
                LOGGER.info("Invalid LMT date header: "+lmHeader.getValue()+". Ignoring and proceeding.") ;
            }
        } 

        if (!isLmDateSet && dateHeader != null) {
            try {
                setLastModified (HttpSession.getDateFromHTTPFormat(dateHeader.getValue())) ;
                isLmDateSet = true ;
            } catch (DateParseException e1) {
                LOGGER.info("Invalid DATE date header: "+dateHeader.getValue()+". Ignoring and proceeding.") ;
            }
        }

        if (!isLmDateSet)
            setLastModified(null) ;
    }

    private static SimpleDateFormat dateFormatter = null ;
    /**
     * The single shared formatter is created on first use, inside this synchronized getter.
     */
    private static final synchronized DateFormat getHttpDateFormatter() {
        if (dateFormatter == null) {
            // No locale is given, so day and month names follow the JVM's default locale.
            dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
            // Parsing is strict, and the GMT zone matches the zone HTTP date headers use.
            dateFormatter.setLenient(false);
            dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return dateFormatter ;
    }

    /**
     * Formats the specified date as an HTTP date/time string in GMT.
     * <pre></pre>
     * Example: Tue, 02 Dec 2003 13:51:15 GMT
     * @param date the date to format
     * @return a formatted date string
     */
    public static final String getHTTPDateFormat (Date date) {
        return HttpSession.getHttpDateFormatter().format (date) ;
    }

    /**
     * Parses an HTTP date value.
     *
     * @param date the date value to parse
     *
     * @return the parsed date
     *
     * @throws DateParseException if the value could not be parsed using any of the
     * supported date formats
     */
    public static final Date getDateFromHTTPFormat (String date) throws DateParseException {
        // Parsing goes through httpclient's DateParser, which accepts the usual HTTP date formats,
        // not through the formatter above.
        return DateParser.parseDate (date) ;
    }

    protected void cancelIfRequired() throws CancelledException{
        // A no-op for sessions made on a non-KT thread.
        if (mThread != null && KT.killPending()) {
            throw new CancelledException();
        }
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#acquireLock()
     */
    public void acquireLock() throws ResourceLockedException {
    }

    /**
     * @see st.ata.mc.exim.calendar.sync.IStorageSession#releaseLock()
     */
    public void releaseLock() {
    }
}
