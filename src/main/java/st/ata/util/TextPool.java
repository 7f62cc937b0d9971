package st.ata.util;

/**
 * A byte arena for many short Texts. Texts are built one at a time through an OutputStream and
 * stay valid for the life of the pool; a full chunk is replaced by a new one.
 */
public class TextPool {

    private final int mChunkSize;

    private byte[] mChunk;

    /** Start of the Text being written, or of the free space when none is. */
    private int mPos;

    private final OutputStream mOut = new OutputStream();

    public TextPool(final int size) {
        // The chunk is never smaller than 16 bytes.
        mChunkSize = Math.max(size, 16);
        mChunk = new byte[mChunkSize];
    }

    /**
     * Starts a new Text, with room for about hint bytes. The previous one must be done.
     */
    public OutputStream getOutputStream(final int hint) {
        // Only one Text can be open at a time, because every Text is written at mPos.
        X.checkstate(!mOut.mOpen, "TextPool stream still open");
        // The hint is only a size guess; write calls ensure again for each piece.
        ensure(0, hint);
        mOut.mOpen = true;
        mOut.mLen = 0;
        return mOut;
    }

    /** Makes room for n more bytes after the len bytes written from mPos. */
    private void ensure(final int len, final int n) {
        // Example: a 64-byte chunk with mPos 60, len 0 and n 10 gets a new 64-byte chunk with mPos
        // 0.
        if (mPos + len + n <= mChunk.length) {
            return;
        }
        // The partial Text moves to the new chunk. Texts already returned keep the old array, so
        // they stay valid.
        final byte[] c = new byte[Math.max(mChunkSize, 2 * (len + n))];
        System.arraycopy(mChunk, mPos, c, 0, len);
        mChunk = c;
        mPos = 0;
    }

    public class OutputStream {

        private boolean mOpen;

        private int mLen;

        private OutputStream() {
        }

        public void write(final Text t) {
            X.checkstate(mOpen, "TextPool stream closed");
            final int n = t.length();
            // An empty Text adds nothing, so no new chunk is taken for it.
            if (n == 0) {
                return;
            }
            ensure(mLen, n);
            System.arraycopy(t.buf, t.start, mChunk, mPos + mLen, n);
            mLen += n;
        }

        /** Ends the Text and returns it; its bytes stay in the pool. */
        public Text doneAndClose() {
            X.checkstate(mOpen, "TextPool stream closed");
            // The Text points into the chunk itself. Later Texts are written only past mPos, so
            // its bytes are never overwritten.
            final Text t = new Text(mChunk, mPos, mPos + mLen);
            mPos += mLen;
            mOpen = false;
            return t;
        }
    }
}
