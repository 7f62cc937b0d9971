/*
 * Holds the server lines answering one tagged command that may pause for continuation. The
 * constructor scans each raw Text line into an AList in mResponseList and sets the type from the
 * raw lines. Later batches come through addResponse, which scans them the same way and resets the
 * type from any tagged line among them. mContinuationMode records whether a continuation was seen
 * since the last batch.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import st.ata.util.AList;
import st.ata.util.Text;

class AuthenticationResponse extends Response {

    protected Vector mResponseList;
    protected Vector mResponse; 
    private String mCmdTag;
    private boolean mContinuationMode;

    public AuthenticationResponse(String cmdTag, Vector v) {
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

    protected void analyzeCommandContinuation(String resp, AList l) {
        // resp should be a '+'
        mContinuationMode = true;
    }

    boolean isCommandContinuation() {
        return mContinuationMode;
    }

    void addResponse(Vector v) {
        // Cleared before the new batch is scanned, so afterwards the flag reflects only lines
        // handled after this call.
        mContinuationMode = false;
        Iterator it = v.iterator();
        while(it.hasNext()) {
        	Text t = (Text)it.next();
            AList l = (AList)scanStatusResponse(t);
            mResponseList.addElement(l);
            if (l.getType("IsTaggedResponse") == AList.T_INT) {
                setType(t);
            }
        }
    }

    public String getReasonForFailure() {
        return getReasonForFailure (mResponseList);
    }

}
