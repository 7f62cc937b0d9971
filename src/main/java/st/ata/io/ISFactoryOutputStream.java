package st.ata.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import st.ata.util.KT;

/**
 * Collects the bytes of one item and hands them on as an input stream (done()). Small items stay
 * in memory; beyond SPILL_SIZE bytes they go to a temporary file that is deleted when the
 * returned stream is closed. A write on a KT thread with a kill pending throws
 * InterruptedIOException.
 */
public class ISFactoryOutputStream extends OutputStream {

    /** The bytes written since the last done(). */
    public static class InputStreamAndSize {
        public InputStream in;

        public int size;

        public InputStreamAndSize(final InputStream in, final int size) {
            this.in = in;
            this.size = size;
        }
    }

    private static final int SPILL_SIZE = 1 << 20;

    private byte[] mBuf = new byte[4096];

    private int mCount;

    private TempFileInputStream mSpill;

    public ISFactoryOutputStream() {
    }

    private void checkKill() throws InterruptedIOException {
        if (KT.killPending()) {
            throw new InterruptedIOException("kill pending");
        }
    }

    public void write(final int b) throws IOException {
        // Goes through the array write so the kill check and the spill also apply to single bytes.
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(final byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(final byte[] b, final int off, final int len) throws IOException {
        checkKill();
        // The first write that would pass SPILL_SIZE moves everything buffered so far into the
        // temporary file. Later writes go straight there.
        if (mSpill == null && mCount + len > SPILL_SIZE) {
            mSpill = new TempFileInputStream("isf", null);
            // Also deleted at JVM exit, for the case where the returned stream is never closed.
            mSpill.getFile().deleteOnExit();
            mSpill.write(mBuf, 0, mCount);
        }
        if (mSpill != null) {
            mSpill.write(b, off, len);
        } else {
            if (mCount + len > mBuf.length) {
                // Doubles the buffer, or grows it to exactly mCount + len when that is larger, so
                // one big write costs one copy.
                final byte[] n = new byte[Math.max(mBuf.length * 2, mCount + len)];
                System.arraycopy(mBuf, 0, n, 0, mCount);
                mBuf = n;
            }
            System.arraycopy(b, off, mBuf, mCount, len);
        }
        // mCount counts spilled bytes too, since done() reports it as the size.
        mCount += len;
    }

    /**
     * Returns the bytes written since the last call as a stream, and starts over.
     */
    public InputStreamAndSize done() throws IOException {
        final InputStreamAndSize r;
        if (mSpill != null) {
            // The writing side is closed before the stream is handed out, so every written byte is
            // in the file.
            mSpill.out.close();
            mSpill.out = null;
            r = new InputStreamAndSize(mSpill, mCount);
            mSpill = null;
        } else {
            // A copy, so later writes into mBuf do not change the returned stream.
            final byte[] b = new byte[mCount];
            System.arraycopy(mBuf, 0, b, 0, mCount);
            r = new InputStreamAndSize(new ByteArrayInputStream(b), mCount);
            // A buffer that grew past 64 KB is dropped, so one large item does not keep it alive
            // for the items after it.
            if (mBuf.length > 65536) {
                mBuf = new byte[4096];
            }
        }
        // The next item starts empty. A spilled file now belongs to the returned stream.
        mCount = 0;
        return r;
    }

    /** Closing keeps what was written, so done() may still be called. */
    public void close() throws IOException {
    }
}
