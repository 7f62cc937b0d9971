package st.ata.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Decodes quoted-printable (RFC 2045): "=XX" gives the byte with that hex value, and "=" at the
 * end of a line (spaces and tabs may come between) is a soft line break and gives nothing. A
 * malformed "=" sequence is passed through as it stands.
 */
public class QPInputStream extends InputStream {

    private final PushbackInputStream mIn;

    public QPInputStream(final InputStream aInputStream) {
        // A pushback of 64 holds up to 63 blanks plus the byte after them when what looked like a
        // soft break is not one.
        mIn = new PushbackInputStream(aInputStream, 64);
    }

    private static int hex(final int c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        return -1;
    }

    public int read() throws IOException {
        while (true) {
            final int c = mIn.read();
            // This includes -1 at the end of input.
            if (c != '=') {
                return c;
            }
            final int c1 = mIn.read();
            if (hex(c1) >= 0) {
                final int c2 = mIn.read();
                if (hex(c2) >= 0) {
                    return (hex(c1) << 4) | hex(c2);
                }
                // Not a hex pair, so "=" is returned and both bytes go back to be read as plain
                // data, c1 first.
                unread(c2);
                unread(c1);
                return '=';
            }
            // soft line break: "=", optional blanks, then CRLF, LF or the end of input
            final byte[] blanks = new byte[63];
            int n = 0;
            int d = c1;
            // At most 63 blanks are held. On a longer run the search stops and the "=" is passed
            // through.
            while ((d == ' ' || d == '\t') && n < blanks.length) {
                blanks[n++] = (byte) d;
                d = mIn.read();
            }
            // At the end of input, an "=" with any blanks after it gives nothing.
            if (d == '\n' || d < 0) {
                continue;
            }
            if (d == '\r') {
                final int e = mIn.read();
                if (e != '\n') {
                    // A lone CR also ends the soft break; the byte after it is kept.
                    unread(e);
                }
                continue;
            }
            unread(d);
            // The blanks are pushed back after d, so they are read before it, in their original
            // order.
            mIn.unread(blanks, 0, n);
            return '=';
        }
    }

    private void unread(final int c) throws IOException {
        if (c >= 0) {
            mIn.unread(c);
        }
    }

    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int i = 0;
        while (i < len) {
            final int c = read();
            if (c < 0) {
                break;
            }
            b[off + i++] = (byte) c;
        }
        // Returns fewer than len bytes only at the end of input.
        return i == 0 ? -1 : i;
    }

    public int available() throws IOException {
        // Reports at most 1, since several input bytes may decode to one byte or to none.
        return mIn.available() > 0 ? 1 : 0;
    }

    public void close() throws IOException {
        mIn.close();
    }
}
