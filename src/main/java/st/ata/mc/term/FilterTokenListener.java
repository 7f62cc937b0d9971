package st.ata.mc.term;

import java.io.IOException;

/**
 * A link in a chain of token listeners; by default it passes every token on to mListener.
 */
public abstract class FilterTokenListener implements TokenListener {

    protected TokenListener mListener;

    public FilterTokenListener(TokenListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the downstream listener; tokens accepted after this go to the new one.
     */
    public void reset(TokenListener listener) {
        mListener = listener;
    }

    public void accept(Token tk) throws IOException {
        mListener.accept(tk);
    }

    /**
     * Returns whatever the downstream listener reports as taken.
     */
    public int accept(Token[] tkArray, int size) throws IOException {
        return mListener.accept(tkArray, size);
    }
}
