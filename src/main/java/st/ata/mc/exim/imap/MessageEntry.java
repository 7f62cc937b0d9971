package st.ata.mc.exim.imap;

/**
 * Number, size and UID of one message, as read from a FETCH reply.
 */
class MessageEntry {
    int mMessageNo;
    int mSize;
    /**
     * The UID is kept as the text from the reply and is not parsed as a number.
     */
    String mUid;
}
