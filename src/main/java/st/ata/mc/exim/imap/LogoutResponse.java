/*
 * Holds the server reply to one tagged command. Each raw Text line is scanned into an AList in
 * mResponseList, and the type is then set from the raw lines. The tag and a failure reason drawn
 * from the parsed lists are available afterwards.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.Text;

class LogoutResponse extends Response {

    /**
     * Named after Response, so log output goes to the same logger that the other response classes
     * use.
     */
    private static final Logger LOGGER = Logger.getLogger(Response.class.getName());
    protected Vector mResponseList;
    protected Vector mResponse; 
    private String mCmdTag;

    public LogoutResponse(String cmdTag, Vector v) {
        mCmdTag = cmdTag;
        mResponse = v;
        mResponseList = new Vector();
        scanResponse();
        setType(v);
    }

    private void scanResponse() {
        Enumeration e = mResponse.elements();
        while(e.hasMoreElements()) {
            Text t = (Text)e.nextElement();
            mResponseList.addElement(scanStatusResponse(t));
        }
    }
 
    public String getCmdTag() {
        return mCmdTag;
    }

    public String getReasonForFailure() {
        return getReasonForFailure (mResponseList);
    }

}
