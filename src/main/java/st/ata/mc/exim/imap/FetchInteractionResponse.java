/*
 * Extends FetchResponse for fetches whose data arrives as counted literals over several reads.
 * Lines are appended with addResponseLine until isComplete finds a tagged line. When an item's
 * value is a "{n}" literal, analyzeOctetContents records n, the AList to fill and the items still
 * to parse. isWaitingForOctet, getOctetCount and msgDataItemWaitingFor expose that state, and
 * receiveOctetsDone clears it and parses the remaining items from the text it is given.
 */
package st.ata.mc.exim.imap;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.Text;

class FetchInteractionResponse extends FetchResponse {

    private static final Logger LOGGER = Logger.getLogger(Response.class.getName());

    /**
     * Names of fetch items not yet filled in mWaitingResponseAList, in mCmdArgs order;
     * msgDataItemWaitingFor reports the first one.
     */
    private Vector mWaitingMsgDataItems; // Vector of string
    private boolean mWaitingForOctets;
    private AList mWaitingResponseAList;
    // Counts the number of octets to be read from the server.
    private int mOctetCount;

    public FetchInteractionResponse(String cmdTag, String[] args, Vector t) {
        super(cmdTag, args, t);
    }

    protected void analyzeOctetContents(String resp, AList l) {
        for (int i = 0; i < mCmdArgs.length; i++) {
            String name = mCmdArgs[i];
            // Only items that have not been filled in yet
            if (l.getType(name) != 0) {
                continue;
            }
            int pos = resp.indexOf(name);
            if (pos == -1) {
                continue;
            }
            String t = getNextToken(resp, pos+name.length() + 1);
            if (t != null) {
                if (!t.startsWith("{")) {
                    l.putString(name, t);
                } else {
                    // Strips the first and last characters, so the token "{342}" gives an
                    // mOctetCount of 342.
                    String oc = t.substring (1, t.length()-1);
                    mWaitingForOctets = true;
                    mOctetCount = Integer.parseInt(oc);
                    mWaitingResponseAList = l;
                    if (mWaitingMsgDataItems == null) {
                        mWaitingMsgDataItems = new Vector();
                    }
                    // Each item from this one onward that is neither in l nor already queued is
                    // queued, so it can be parsed from the literal text later.
                    for (int rem = i; rem < mCmdArgs.length; rem++) {
                        if (l.getType(mCmdArgs[rem]) != 0
                                || mWaitingMsgDataItems.contains(mCmdArgs[rem])) {
                            continue;
                        }
                        mWaitingMsgDataItems.addElement(mCmdArgs[rem]);
                    }
                }
            }
        }
    }

    public boolean isWaitingForOctet() {
        return mWaitingForOctets;
    }

    public int getOctetCount() {
        return mOctetCount;
    }

    // Since we may not have read the full octet, we just get what we have.
    public void receiveOctetsDone(String msgdataitem,Text t) {
        // The received item leaves the queue first, so the size check below counts only the items
        // still outstanding.
        mWaitingMsgDataItems.remove(msgdataitem);
        mWaitingForOctets = false;
        mOctetCount = 0;
        if (mWaitingMsgDataItems.size() > 0) {
            // extractMsgDataItems ends by calling analyzeOctetContents, so a further literal in
            // this text sets waiting mode again.
            extractMsgDataItems (t.toString(),
                     (String[])mWaitingMsgDataItems.toArray(new String[0]), 
                     mWaitingResponseAList);
        } else {
            LOGGER.finer("Does it cotain )" + t);
        }
    }

    public boolean isComplete() {
        Iterator it = mResponseList.iterator();
        while (it.hasNext()) {
            AList l = (AList)it.next();
            if (l.getType("IsTaggedResponse") == AList.T_INT) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Keeps the raw line and its parsed AList in step, and takes the type from the first tagged
     * line that arrives.
     */
    public void addResponseLine(Text t) {
        AList l = (AList)scanStatusResponse(t);
        mResponse.addElement(t);
        mResponseList.addElement(l);
        if (l.getType("IsTaggedResponse") == AList.T_INT) {
             setType(t);
        }
    }

    public String msgDataItemWaitingFor() {
        if (mWaitingMsgDataItems != null && mWaitingMsgDataItems.size() > 0) {
            return (String)mWaitingMsgDataItems.elementAt(0);
        }
        return null;
    }
}
