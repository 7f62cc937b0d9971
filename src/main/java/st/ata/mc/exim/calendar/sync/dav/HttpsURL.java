/*
 * An HttpURL subtype whose type alone marks a URL as HTTPS; BlWebdavResource picks the https
 * scheme when it sees one.
 */
package st.ata.mc.exim.calendar.sync.dav;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URIException;

public class HttpsURL extends HttpURL {
    public HttpsURL (String username, String password, String host, int port, String path) throws URIException {
        super (username, password, host, port, path) ;
    }
}
