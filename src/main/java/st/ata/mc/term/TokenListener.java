package st.ata.mc.term;

import java.io.IOException;

public interface TokenListener {

    /**
     * Receives one token, which may be reused once this returns.
     */
    public void accept(Token tk) throws IOException;

    /** Accepts the first size tokens and returns how many were taken. */
    public int accept(Token[] tkArray, int size) throws IOException;
}
