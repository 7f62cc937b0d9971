/*
 * Parses the reply to a fetch of per-message items and turns it into MessageEntry records. Each
 * raw line goes through scanStatusResponse into an AList. analyzeFurther recognises lines of the
 * form "<number> FETCH (...)", marks them and stores the message number, and extractMsgDataItems
 * stores each requested item named in mCmdArgs. getDetails then walks the parsed lists and builds
 * one MessageEntry per marked line from its number, SIZE and UID values.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.Text;

public class FetchMessageResponse extends Response implements ImapConstants {

    private static final Logger LOGGER = Logger.getLogger(Response.class.getName());
    /**
     * Names of the requested fetch items; each one is used both as a search string in the line and
     * as a key in the AList.
     */
    protected String[] mCmdArgs;
    protected Vector mResponseList;
    protected Vector mResponse; 
    private String mCmdTag;

    public FetchMessageResponse(String cmdTag, String[] args, Vector v) {
        mCmdTag = cmdTag;
        mCmdArgs = args;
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

    /**
     * Returns false at the first marked line that lacks a number, a SIZE that parses as an int, or
     * a UID; entries added before that point stay in v. Unmarked lines, such as the tagged status
     * line, are skipped, and an empty list gives true.
     */
    public boolean getDetails(Vector v) {
        Enumeration e = mResponseList.elements();
        while (e.hasMoreElements()) {
            AList l  = (AList)e.nextElement();
            if (l.getType("IsFetchResponse") != AList.T_INT) {
                continue;
            }
            if (l.getType("Message-Number") == AList.T_INT) {
                MessageEntry me = new MessageEntry();
                me.mMessageNo = l.getInt("Message-Number");
                if (l.getType(SIZE.toString()) == AList.T_STRING) {
                    try {
                        me.mSize = Integer.parseInt(l.getString(SIZE.toString()));
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                } else {
                    return false;
                }
                if (l.getType(UID.toString()) == AList.T_STRING) {
                    me.mUid = l.getString(UID.toString());
                } else {
                    return false;
                }
                LOGGER.finer("MESSAGE ENTRY : " + me.mMessageNo + "UID" 
                         + me.mUid + "SIZE" + me.mSize);
                v.addElement(me);
            } else {
                return false;
            }
        }
        return true;
    }

    protected void extractMsgDataItems(String resp, String cmdArgs[], AList l) {
        String property = resp.substring(0); 
        for (int i = 0; i < cmdArgs.length; i++) {
            String name = cmdArgs[i];
            int pos = property.indexOf(name);
            if (pos == -1) {
                continue;
            }
            // If the next character is '(', we assume that to 
            // be the body response.
            String t = getNextToken(property, pos+name.length() + 1);
            if (t != null) {
                // For the text "FLAGS (\Seen) UID 9" and the name FLAGS, startbracketpos is 6, the
                // '(' itself, and endbracketpos is 12, so "(\Seen" is stored. Literals that start
                // with "{" are left to analyzeOctetContents.
                if (t.startsWith("(")) {
                    int startbracketpos = pos+name.length()+1;
                    int endbracketpos = property.indexOf (')', startbracketpos);
                    if (endbracketpos != -1) {
                    l.putString(name, property.substring(startbracketpos,endbracketpos));
                    }
                } else if (!t.startsWith("{")) {
                    l.putString(name, t);
                }
            }
        }
        // This method is empty here, and a subclass may override it to handle literals.
        analyzeOctetContents (resp, l);
    }

    protected void analyzeFurther(String resp, AList l) {
        int msgNo;
        String token = getNextToken(resp, 0);
        try {
            msgNo = Integer.parseInt(token);
        } catch (NumberFormatException e) {
            // This is useless data !
            LOGGER.info("Corrupted data : " + resp);
            return;
        }
        int scanPos = token.length()+1;
        token = getNextToken(resp, scanPos);
        if (!token.equals("FETCH")) {
            // Messed up data
            LOGGER.info("Corrupted data : " + resp);
            return;
        }
        // Set only after both the number and the FETCH keyword have parsed, so getDetails ignores
        // lines that fail either check.
        l.putInt("IsFetchResponse", 1);
        scanPos = scanPos + token.length()+1;
        l.putInt("Message-Number", msgNo);

        int start = resp.indexOf('(');
        String fetchdetail;
        // Drops a trailing ')'; for example, "3 FETCH (UID 9)" gives "UID 9".
        if (resp.charAt(resp.length()-1) != ')') {
            fetchdetail = resp.substring (start+1);
        } else {
            fetchdetail = resp.substring (start+1, resp.length()-1);
        }
        extractMsgDataItems(fetchdetail, mCmdArgs, l);
    }

    protected void analyzeOctetContents (String resp, AList l) {
    }

    public String getCmdTag() {
        return mCmdTag;
    }

    public String getReasonForFailure() {
        return getReasonForFailure (mResponseList);
    }

}
