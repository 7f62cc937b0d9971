package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;

import st.ata.util.Text;

/**
 * A response from a login command. Stuff from superclass (Response) is
 * not overridden.
 */
public class LoginResponse extends Response {
    private String mCmdTag;
    protected Vector mResponseList;
    protected Vector mResponse; 

    /**
     * The type is decided from the last raw line; the parsed list gives the reason for a failure.
     */
    LoginResponse(String cmdTag, Vector v) {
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

    /**
     * The reason is taken from the parsed lines, not the raw ones.
     */
    public String getReasonForFailure() {
        return getReasonForFailure (mResponseList);
    }
}
