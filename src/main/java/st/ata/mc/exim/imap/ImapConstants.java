/*
 * Holds IMAP command names and FETCH/STORE data item names as Text constants, which any class
 * implementing the interface can use unqualified.
 */
package st.ata.mc.exim.imap;

import st.ata.util.Text;

/**
 * IMAP4 command names and message data item names (RFC 3501).
 */
public interface ImapConstants {
    Text CAPABILITY = new Text("CAPABILITY");
    Text AUTHENTICATE = new Text("AUTHENTICATE");
    Text LOGIN = new Text("LOGIN");
    Text SELECT = new Text("SELECT");
    Text FETCH = new Text("FETCH");
    Text STORE = new Text("STORE");
    Text EXPUNGE = new Text("EXPUNGE");
    Text LOGOUT = new Text("LOGOUT");
    /**
     * BODY.PEEK[] fetches the whole message without setting the \Seen flag, while BODY[] below
     * sets it.
     */
    Text BODYPEEK = new Text("BODY.PEEK[]");
    Text BODY = new Text("BODY[]");
    Text SIZE = new Text("RFC822.SIZE");
    Text UID = new Text("UID");
    Text PLUSFLAGSSILENT = new Text("+FLAGS.SILENT");
    /**
     * The doubled backslash in Java source yields the single-backslash flag \Deleted.
     */
    Text DELETED = new Text("\\Deleted");
}
