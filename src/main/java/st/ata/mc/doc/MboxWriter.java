package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import st.ata.util.Text;

/**
 * Writes documents into an mbox mailbox, the inverse of MboxInputStream: each document is
 * preceded by a "From sender date" line (and, after the first, by the newline the reader drops
 * before it), and body lines matching ^>*From  get one more '>' (mboxrd quoting).
 */
public class MboxWriter {
    private static final byte[] FROM = { 'F', 'r', 'o', 'm', ' ' };

    private final OutputStream mOut;
    private boolean mFirst = true;
    private final byte[] mBuf = new byte[8192];

    public MboxWriter(OutputStream out) {
        mOut = out;
    }

    /**
     * Appends one document.
     * @return the number of bytes written
     */
    public long newDoc(InputStream in, Text sender, Text date) throws IOException {
        long n = 0;
        // Every document after the first gets a leading newline as separator.
        if (!mFirst) {
            mOut.write('\n');
            n++;
        }
        mFirst = false;
        n += write(FROM, 0, FROM.length);
        // A null or empty sender or date falls back to a default. The date defaults to now,
        // formatted with English names.
        n += writeField(sender, "MAILER-DAEMON");
        mOut.write(' ');
        n++;
        n += writeField(date, new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US).format(new Date()));
        mOut.write('\n');
        n++;

        boolean lineStart = true;
        // At a line start, bytes that may still become >*From  are held back.
        int pending = 0; // bytes of a possible ^>*From  held back
        byte[] held = new byte[64];
        int r;
        while ((r = in.read(mBuf)) > 0) {
            for (int i = 0; i < r; i++) {
                byte b = mBuf[i];
                if (lineStart) {
                    // held: '>'* then a prefix of "From "
                    int k = countGT(held, pending);
                    int fromLen = pending - k;
                    // A '>' is held only before any From letter. At most 59 are held, so "From "
                    // still fits in the 64 bytes.
                    if (fromLen == 0 && b == '>' && pending < held.length - FROM.length) {
                        held[pending++] = b;
                        continue;
                    }
                    if (fromLen < FROM.length && b == FROM[fromLen]) {
                        held[pending++] = b;
                        // On a full match an extra '>' goes first, then the held bytes, and the
                        // rest of the line is copied as is.
                        if (fromLen + 1 == FROM.length) {
                            mOut.write('>');
                            n++;
                            n += write(held, 0, pending);
                            pending = 0;
                            lineStart = false;
                        }
                        continue;
                    }
                    // On a mismatch the held bytes are written unchanged, then the current byte
                    // below.
                    n += write(held, 0, pending);
                    pending = 0;
                    lineStart = false;
                }
                mOut.write(b);
                n++;
                // '\r' also starts a line. In CRLF the '\n' simply passes through the line-start
                // check.
                if (b == '\n' || b == '\r') lineStart = true;
            }
        }
        // Input that ends mid-candidate is flushed unquoted.
        n += write(held, 0, pending);
        // The count includes the separator, the From line and every added '>'.
        return n;
    }

    private static int countGT(byte[] b, int len) {
        int k = 0;
        while (k < len && b[k] == '>') k++;
        return k;
    }

    private long writeField(Text t, String dflt) throws IOException {
        if (t == null || t.isEmpty()) {
            // The fallback text is ASCII, so ISO-8859-1 gives one byte per char.
            byte[] b = dflt.getBytes("ISO-8859-1");
            return write(b, 0, b.length);
        }
        return write(t.buf, t.start, t.end - t.start);
    }

    private long write(byte[] b, int off, int len) throws IOException {
        mOut.write(b, off, len);
        return len;
    }

    public void close() throws IOException {
        // Closes the stream passed in.
        mOut.close();
    }
}
