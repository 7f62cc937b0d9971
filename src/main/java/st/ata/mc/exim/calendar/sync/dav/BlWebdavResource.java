/*
 * A WebDAV resource whose HTTP sessions authenticate with NT credentials taken from the URL's user
 * and password. The credentials are sent only after the server challenges, not up front. PUT
 * requests get only the If header added.
 */
package st.ata.mc.exim.calendar.sync.dav;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.webdav.lib.WebdavResource;

public class BlWebdavResource extends WebdavResource {

    /**
     * @see org.apache.webdav.lib.WebdavResource#getSessionInstance(org.apache.commons.httpclient.HttpURL)
     */
    public HttpClient getSessionInstance (HttpURL hurl) throws IOException {
        // The superclass builds the session; the lines below then reset its authentication state
        // and target host.
        HttpClient sesn =  super.getSessionInstance(hurl) ;
        sesn.getState().setAuthenticationPreemptive(false) ;
        // The credentials apply to any realm (null) on the URL's host. "localhost" is passed as
        // the workstation name and the URL's host as the domain.
        sesn.getState().setCredentials(null, hurl.getHost(), new NTCredentials(hurl.getUser(), hurl.getPassword(), "localhost", hurl.getHost())) ;
        // The scheme is https only when the URL is this package's HttpsURL; any other HttpURL is
        // treated as http.
        sesn.getHostConfiguration().setHost(hurl.getHost(), hurl.getPort(), hurl instanceof HttpsURL ? "https": "http") ;
        return sesn ;
    }
    /**
     * @param httpUrl
     * @throws org.apache.commons.httpclient.HttpException
     * @throws IOException
     */
    public BlWebdavResource (HttpURL httpUrl) throws HttpException, IOException {
        super (httpUrl) ;
    }

	/**
	 * Adds the If header to the PUT request.
	 * 
	 * @see org.apache.webdav.lib.WebdavResource#processPutMethod(org.apache.commons.httpclient.methods.PutMethod)
	 */
	public void processPutMethod(PutMethod methodPut) {
		// Only the If header is added here; the superclass's processPutMethod is not called.
		generateIfHeader (methodPut);
	}
}
