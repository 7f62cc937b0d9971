package st.ata.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered input stream whose buffer is open to subclasses: the unread bytes are
 * buf[pos..end), start marks where the current fill began, and fill() loads the next chunk.
 */
public abstract class ExposedBufferedInputStream extends InputStream {

    protected byte[] buf;

    protected int start;

    protected int pos;

    protected int end;

    /**
     * Refills buf once pos == end; returns false at the end of input.
     */
    protected abstract boolean fill() throws IOException;

    protected int bytesRemaining() {
        return end - pos;
    }

    public int read() throws IOException {
        // A loop, not an if: fill may return true yet add no bytes.
        while (pos == end) {
            if (!fill()) {
                return -1;
            }
        }
        return buf[pos++] & 0xff;
    }

    public int read(final byte[] b, final int off, final int len) throws IOException {
        // As InputStream requires, a zero-length read returns 0 even at the end of input.
        if (len == 0) {
            return 0;
        }
        while (pos == end) {
            if (!fill()) {
                return -1;
            }
        }
        // Returns only what is buffered now, so a caller wanting len bytes must loop.
        final int n = Math.min(len, end - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public long skip(final long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            // Stops short of n at the end of input and returns the count actually skipped. If n <=
            // 0, nothing is skipped.
            if (pos == end && !fill()) {
                break;
            }
            final int k = (int) Math.min(n - skipped, end - pos);
            pos += k;
            skipped += k;
        }
        return skipped;
    }

    public int available() throws IOException {
        // Counts only the bytes already buffered. More may follow after a fill.
        return bytesRemaining();
    }
}
