/*
 * Holds the server reply to one tagged command. The constructor scans each raw Text line into an
 * AList in mResponseList, then sets the response type from the raw lines. The command tag and a
 * failure reason drawn from the parsed lists can be read afterwards.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.Text;

class ExpungeResponse extends Response {

    private static final Logger LOGGER = Logger.getLogger(Response.class.getName());
    protected Vector mResponseList;
    protected Vector mResponse; 
    private String mCmdTag;

    public ExpungeResponse(String cmdTag, Vector v) {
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
