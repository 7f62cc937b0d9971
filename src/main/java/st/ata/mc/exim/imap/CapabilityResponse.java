/*
 * Parses the reply to a capability query. Each raw line is scanned into an AList in mResponseList,
 * and analyzeFurther records the mechanism named after "AUTH=" under the key "Auth".
 * getAuthenticationType then returns the first mechanism recorded across all lines.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.Text;

class CapabilityResponse extends Response {

    /**
     * Named after Response, so this logger shares its name and configuration with the other
     * response classes.
     */
    private static final Logger LOGGER = Logger.getLogger(Response.class.getName());
    protected Vector mResponseList;
    protected Vector mResponse; 
    private String mCmdTag;

    public CapabilityResponse(String cmdTag, Vector v) {
        mCmdTag = cmdTag;
        mResponse = v;
        mResponseList = new Vector();
        scanResponse();
        setType(v);
    }

    public void scanResponse() {
        Enumeration e = mResponse.elements();
        while(e.hasMoreElements()) {
            Text t = (Text)e.nextElement();
            mResponseList.addElement(scanStatusResponse(t));
        }
    }

    protected void analyzeFurther(String resp, AList l) {
        String s = getNextToken(resp, 0);
        if (!s.equals("CAPABILITY")) {
            // This is useless data !
            LOGGER.info("Corrupted data : " + resp);
            return;
        }
        String auth = "AUTH=";
        // Only the first "AUTH=" in a line is used: if the token found at pos is "AUTH=PLAIN",
        // then "PLAIN" is stored.
        int pos = resp.indexOf(auth);
        if (pos != -1) {
            String t = getNextToken(resp, pos);
            l.putString("Auth", t.substring(auth.length()));
        }
    }

    public String getCmdTag() {
        return mCmdTag;
    }

    public String getAuthenticationType() {
        Iterator it = mResponseList.iterator();
        while (it.hasNext()) {
            AList l = (AList)it.next();
            if (l.getType("Auth") == AList.T_STRING) {
                return l.getString("Auth");
            }
        }
        // Reached when no line carried an "AUTH=" entry, including when the reply is empty.
        return null;
    }

    public String getReasonForFailure() {
        return getReasonForFailure (mResponseList);
    }

}
