package st.ata.mc.repository;

import st.ata.mc.error.MailClientException;

/**
 * No document is stored under the docid. throwMCEShutdown and throwMCEContinue throw it on as a
 * MailClientException of that disposition; they are declared to return one so that callers can
 * write "throw e.throwMCE...()".
 */
public class UnknownDocumentException extends Exception {

    private final long mDocid;

    public UnknownDocumentException(long docid) {
        // The docid is also kept on its own for getDocid.
        super("unknown document " + docid);
        mDocid = docid;
    }

    public long getDocid() {
        return mDocid;
    }

    public MailClientException throwMCEShutdown() {
        // Always throws, so the declared return never happens.
        throw new MailClientException(MailClientException.ED_SHUTDOWN, getMessage(), this);
    }

    /**
     * Uses the ED_CONTINUE disposition; this exception is passed along with the message.
     */
    public MailClientException throwMCEContinue() {
        throw new MailClientException(MailClientException.ED_CONTINUE, getMessage(), this);
    }
}
