/*
 * Gives a calendar sync session WebDAV handling on top of the plain HTTP session. init looks up
 * the resource at the configured path and leaves it null when the server answers 404, so downloads
 * are refused. put creates a missing file by uploading an empty calendar, reopening the resource
 * and locking it, before the parent's upload runs. Once a resource exists, HTTP methods run
 * through its session and PUT methods are handed to it first. mIsLocked records whether this
 * session took the lock, so releaseLock only unlocks what it locked.
 */
package st.ata.mc.exim.calendar.sync.dav;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.webdav.lib.WebdavException;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.calendar.sync.AuthenticationException;
import st.ata.mc.exim.calendar.sync.CalendarSyncHandler;
import st.ata.mc.exim.calendar.sync.CancelledException;
import st.ata.mc.exim.calendar.sync.ConnectionData;
import st.ata.mc.exim.calendar.sync.ResourceLockedException;

public class WebdavSession extends HttpSession {

  /**
   * Null until the resource is found on the server or created by put; getDownloadStream, put,
   * processPutMethod, acquireLock, releaseLock and executeHttpMethod all branch on that null.
   */
  private BlWebdavResource webdavResource;
  /**
   * Set only from lockMethod's result in acquireLock, so a lock refused by the server is never
   * released here.
   */
  private boolean mIsLocked = false;
  private static final int DEFAULT_TIMEOUT = 180;
  private static final Logger LOGGER = Logger
      .getLogger(WebdavSession.class.getName());

  static {
    // Runs once when the class loads, adding this class's logger to the sync handler's loggers.
    CalendarSyncHandler.addLogger(LOGGER);
  }

  public WebdavSession(ConnectionData data, OpNotifier notifier) {
    super(data, notifier);
  }

  public void init() throws CancelledException, AuthenticationException {
    super.init();

    // Passing false means a missing file yields null here instead of being created.
    webdavResource = getWebDavResource(mData, false);
  }

  public InputStream getDownloadStream() throws FileNotFoundException,
      AuthenticationException, CancelledException {
    // A null resource means init saw a 404, so the download is refused instead of being requested.
    if (webdavResource == null) {
      final String error = new StringBuffer().append("The file ").append(
          mData.getPath()).append(" was not found.").toString();
      throw new FileNotFoundException(error);
    }
    return super.getDownloadStream();
  }

  public void put(InputStream in) throws CancelledException,
      AuthenticationException, ResourceLockedException {
    // The creating path: getWebDavResource uploads an empty calendar and reopens the resource, and
    // the lock is then taken before the real content is sent.
    if (webdavResource == null) {
      webdavResource = getWebDavResource(mData, true); // get gives null if the
      // file is not present
      acquireLock();
    }
    
    super.put(in);
    
    LOGGER.finer("Put operation over.");
  }

  protected void processPutMethod(PutMethod method) {
    // the PUT of the empty calendar runs before any resource exists
    if (webdavResource != null) {
      webdavResource.processPutMethod(method);
    }
  }
  
  public void close() {
    super.close();
    try {
      // Any Throwable from closing the resource is discarded, so close returns normally even when
      // no resource was ever obtained.
      webdavResource.close();
    } catch(Throwable t) {}
  }
  
  public void acquireLock() throws ResourceLockedException {
    try {
      if (webdavResource == null) {
        return;
      }
      
      // Lock discovery is queried first so isLocked reports an existing lock, and a held lock
      // fails at once with ResourceLockedException instead of sending a lock request.
      webdavResource.lockDiscoveryPropertyFindMethod(mData.getPath());
      if (webdavResource.isLocked()) {
        String error = "The file/resource is locked. Try after a minute or so.";
        throw new ResourceLockedException(error);
      }
      mIsLocked = webdavResource.lockMethod(mData.getPath(), mData.getUsername(), DEFAULT_TIMEOUT);
        
      LOGGER.fine(new StringBuffer().append("Webdav Resource ").append(mData.getPath()).append(" locked: ").append(mIsLocked).toString());
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "IOException in get", e);
      throw new RuntimeException(new StringBuffer().append("IOException in get :").append(e.getMessage()).toString(), e);
    } 
  }


  public void releaseLock() {
    try {
      if (webdavResource == null) {
        return;
      }
      
      // the "<class name>.keepLock" system property leaves the lock in place
      if(Boolean.getBoolean(new StringBuffer().append(WebdavSession.class.getName()).append(".keepLock").toString())) {
        return; 
      }
      // Unlocks only when this session's own lockMethod succeeded; an IOException from unlocking
      // is logged, not thrown.
      if(mIsLocked) {
        boolean isUnLocked = webdavResource.unlockMethod(mData.getPath(), mData.getUsername());
        LOGGER.fine(new StringBuffer().append("Webdav Resource ").append(mData.getPath()).append(" unlocked: ").append(isUnLocked).toString());
      }
    } catch (IOException e) {
      LOGGER.severe(new StringBuffer().append("Failed to unlock: ").append(e).toString());
    }
  }

  /**
   * Opens the resource at the session's URL. On a 404 it returns null, or, with shouldCreateFile,
   * PUTs an empty calendar through the parent session and reopens it. Other HTTP reason codes go
   * to translateException, and IOException or ResourceLockedException become RuntimeException.
   */
  private BlWebdavResource getWebDavResource(ConnectionData data, boolean shouldCreateFile)
                                                                     throws CancelledException, AuthenticationException {
    try {
      HttpURL httpUrl = getHttpURL(data);
      BlWebdavResource res = null;
      HttpException httpException = null;
      try {
        res = new BlWebdavResource(httpUrl);
      } catch (HttpRecoverableException e) {
        if (e.getMessage() != null) {
          // Hitting the redirect limit while constructing the resource is reported as a failed
          // read authentication; any other recoverable error becomes a RuntimeException.
          if (e.getMessage().equals("Maximum redirects (100) exceeded")) {
            final String message = "Authorization Failed. Check your username and password.";
            throw new AuthenticationException(message, mData.getPath(),
                AuthenticationException.Operation.READ_OPERATION);
          }
        }
        LOGGER.log(Level.SEVERE, "HttpException in get", e);
        throw new RuntimeException(new StringBuffer().append("HttpException in get :").append(e.getMessage()).toString(), e);
      } catch (HttpException e) {
        // slide-webdavlib 2.1 reports a missing resource this way, with reason code 404
        httpException = e;
      } catch(WebdavException we) {
        // A WebdavException wrapping an HttpException is handled like a direct HttpException; any
        // other WebdavException is rethrown.
        if(we.getCause() != null) {
          if(we.getCause() instanceof HttpException) {
            httpException = ((HttpException)we.getCause());
          } else {
            throw we;
          }
        } else {
          throw we;
        }
      }
      if(httpException != null) {
            if(httpException.getReasonCode() == 404) {
              if(!shouldCreateFile) {
                return null;
              }
            
              byte[] b = "BEGIN:VCALENDAR\nEND:VCALENDAR\n".getBytes();
              ByteArrayInputStream bin = new ByteArrayInputStream(b);

              // super.put is called directly because this class's put would call back into this
              // method while webdavResource is still null; for the same reason processPutMethod
              // leaves this PUT alone.
              super.put(bin);
            
              // The constructor is retried after the upload; a second failure propagates.
              res = new BlWebdavResource(httpUrl);
            } else {
              // res stays null on this branch, so null is returned if translateException returns
              // without throwing.
              translateException(httpException.getReasonCode(), "");
            }
      }
      if(res != null) {
        // Turns off preemptive authentication on the resource's session, so credentials are sent
        // only after the server challenges.
        res.retrieveSessionInstance().getState().setAuthenticationPreemptive(false);
      }
      return res;
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "IOException in GET webdav resource", e);
      throw new RuntimeException(new StringBuffer().append("IOException in GET webdav resource:").append(e.getMessage()).toString(), e);
    } catch (ResourceLockedException e) {
      LOGGER.log(Level.SEVERE, "LockedException in create webdav resource", e);
      throw new RuntimeException(new StringBuffer().append("LockedException in create webdav resource:").append(e.getMessage()).toString(), e);
    }
  }

  private HttpURL getHttpURL(ConnectionData data) throws HttpException, IOException {
    boolean isSSL = data.isHttps();
    if (isSSL) {
      // The HTTPS URL takes the same user, password, host, port and path as the plain one; only
      // the scheme differs.
      return new HttpsURL(data.getUsername(), data.getPassword(), data.getHost(), data.getPort(), data.getPath());
    } else {
      return new HttpURL(data.getUsername(), data.getPassword(), data.getHost(), data.getPort(), data.getPath());
    }
  }

  protected int executeHttpMethod(HttpMethodBase method) throws HttpException, IOException {
    // Before a resource exists, for example during the empty-calendar PUT, the parent's HTTP
    // execution runs the method; after that it goes through the resource's own session.
    if (webdavResource == null) {
      return super.executeHttpMethod(method);
    }
    return webdavResource.executeHttpRequestMethod(webdavResource.retrieveSessionInstance(), method);
  }
}
