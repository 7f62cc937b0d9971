/*
 * Parses the reply to a fetch command and turns it into StorageProtocol.MessageListElement
 * records. The constructor scans each raw Text line into an AList in mResponseList. analyzeFurther
 * accepts lines of the form "<number> FETCH (...)", marks them and stores the message number.
 * extractMsgDataItems then stores each item named in mCmdArgs and leaves counted literals to the
 * overridable analyzeOctetContents. Finally, getDetails converts every marked line into an
 * element, or reports a problem through the notifier and throws.
 */
package st.ata.mc.exim.imap;

import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.StorageProtocol;
import st.ata.util.AList;
import st.ata.util.Text;

public class FetchResponse extends Response implements ImapConstants {

    private static final Logger LOGGER = Logger.getLogger(Response.class.getName());
    protected String[] mCmdArgs;
    /**
     * Holds one AList per raw line in mResponse, in the same order.
     */
    protected Vector mResponseList;
    protected Vector mResponse; 
    private String mCmdTag;

    public FetchResponse(String cmdTag, String[] args, Vector v) {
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
     * Every marked line must carry a message number, a SIZE string that parses as an int, and a
     * UID string. The first line that does not causes a call to notifyMajorProblem with the code
     * "imap/list/details", followed by a FatalProtocolException that carries the returned note.
     * Elements appended before that stay in v, and unmarked lines are skipped.
     */
    public void getDetails(OpNotifier notifier, Vector v) 
    throws StorageProtocol.FatalProtocolException {
        int seqNo = 0;
        int size = 0;
        String uid = null;
        Enumeration e = mResponseList.elements();
        while (e.hasMoreElements()) {
            AList l  = (AList)e.nextElement();
            if (l.getType("IsFetchResponse") != AList.T_INT) {
                continue;
            }
            if (l.getType("Message-Number") == AList.T_INT) {
                seqNo = l.getInt("Message-Number");
                if (l.getType(SIZE.toString()) == AList.T_STRING) {
                    try {
                        size = Integer.parseInt(l.getString(SIZE.toString()));
                    } catch (NumberFormatException ex) {
                        String code = "imap/list/details";
                        int tc = 1;
                        // Only this branch passes the parse exception along to the notifier.
                        Object note = notifier.notifyMajorProblem(tc, code, "Internal error", ex);
                        throw new StorageProtocol.FatalProtocolException(note);
                    }
                } else {
                    String code = "imap/list/details";
                    int tc = 1;
                    Object note = notifier.notifyMajorProblem(tc, code, "Internal error");
                    throw new StorageProtocol.FatalProtocolException(note);
                }
                if (l.getType(UID.toString()) == AList.T_STRING) {
                    uid = l.getString(UID.toString());
                } else {
                    String code = "imap/list/details";
                    int tc = 1;
                    Object note = notifier.notifyMajorProblem(tc, code, "Internal error");
                    throw new StorageProtocol.FatalProtocolException(note);
                }
                StorageProtocol.MessageListElement me = new StorageProtocol.MessageListElement(seqNo, uid, size);
                LOGGER.finer("MESSAGE ENTRY : " + me.seqNo + ", UID=" 
                        + me.uid + ", SIZE=" + me.size);
                v.addElement(me);
            } else {
                String code = "imap/list/details";
                int tc = 1;
                Object note = notifier.notifyMajorProblem(tc, code, "Internal error");
                throw new StorageProtocol.FatalProtocolException(note);
            }
        }
    }

    protected void extractMsgDataItems(String resp, String cmdArgs[], AList l) {
        String property = resp.substring(0); 
        for (int i = 0; i < cmdArgs.length; i++) {
            String name = cmdArgs[i];
            // Only the first occurrence of the name anywhere in the text is examined.
            int pos = property.indexOf(name);
            if (pos == -1) {
                continue;
            }
            // If the next character is '(', we assume that to 
            // be the body response.
            String t = getNextToken(property, pos+name.length() + 1);
            if (t != null) {
                // The stored value runs from the '(' up to, but not including, the first ')' after
                // it, so "FLAGS (\Seen)" stores "(\Seen".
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
        // The hook is empty in this class; FetchInteractionResponse overrides it to queue items
        // whose values arrive as "{n}" literals.
        analyzeOctetContents (resp, l);
    }

    protected void analyzeFurther(String resp, AList l) {
        int msgNo;
        // The line must begin with the message number. If the first token is not a number, l never
        // gets the fetch mark, and getDetails skips the line.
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
        l.putInt("IsFetchResponse", 1);
        scanPos = scanPos + token.length()+1;
        l.putInt("Message-Number", msgNo);

        int start = resp.indexOf('(');
        String fetchdetail;
        // The detail text starts after the first '(' and drops a trailing ')'. A line that ends in
        // a literal such as "{342}" keeps everything after the '('.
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
