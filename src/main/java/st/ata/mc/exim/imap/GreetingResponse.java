package st.ata.mc.exim.imap;

import java.util.Vector;

/**
 * The server greeting: "* OK", or "* PREAUTH" when the connection is already authenticated.
 */
public class GreetingResponse extends Response {
    private boolean mPreAuth;

    public GreetingResponse(Vector lines) {
        setType(lines);
    }

    void setAsPreAuth() {
        mPreAuth = true;
    }

    public boolean isPreAuth() {
        return mPreAuth;
    }

    /**
     * A PREAUTH greeting counts as a success even when the base response would not.
     */
    public boolean isSuccessfull() {
        return mPreAuth || super.isSuccessfull();
    }
}
