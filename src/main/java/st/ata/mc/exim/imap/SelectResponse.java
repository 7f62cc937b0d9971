/*
 * Wraps the reply lines of one IMAP SELECT command: the constructor parses every line with
 * scanStatusResponse into mResponseList and classifies the reply from its last line, and the
 * getters read from those parsed lists.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.Text;

public class SelectResponse extends Response
{
    private static final Logger LOGGER = Logger.getLogger(Response.class.getName());

    private static final String EXISTS = "EXISTS";
    private Vector mResponseList;
    private Vector mResponse;
    private String mCmdTag;

    /**
     * mCmdTag is assigned before scanning because scanStatusResponse calls getCmdTag() to mark
     * tagged lines; every element of v must be a Text.
     */
    public SelectResponse(String cmdTag, Vector v)
    {
        mCmdTag = cmdTag;
        mResponse = v;
        mResponseList = new Vector();
        scanResponse();
        setType(v);
    }

    private void scanResponse()
    {
        Enumeration e = mResponse.elements();
        while (e.hasMoreElements())
        {
            Text t = (Text) e.nextElement();
            mResponseList.addElement(scanStatusResponse(t));
        }
    }

    /**
     * Returns the EXISTS count of the first line that has one, or 0 when none does.
     */
    public int getExists()
    {
        Enumeration e = mResponseList.elements();
        while (e.hasMoreElements())
        {
            AList l = (AList) e.nextElement();
            if (l.getType(EXISTS) == AList.T_INT)
                return l.getInt(EXISTS);
        }
        return 0;
    }

    public String getCmdTag()
    {
        return mCmdTag;
    }
    
    public String getReasonForFailure()
    {
        return getReasonForFailure(mResponseList);
    }
}
