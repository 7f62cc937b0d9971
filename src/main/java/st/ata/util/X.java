/*
 * Static helpers with no shared state: checks that throw unchecked exceptions on a false
 * condition, a failure point driven by a system property, throwable conversion and stack-trace
 * text, escaping of bytes and strings for display, logging by logger name, little-endian encoding
 * and decoding of 16, 32 and 64-bit values, and sort-based duplicate removal.
 */
package st.ata.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers: checks that throw, fault-injection points, diagnostics and a
 * little-endian byte codec.
 */
public final class X {

    private X() {
    }

    public static void check(final boolean b) {
        if (!b) {
            throw new RuntimeException("Check failed");
        }
    }

    public static void check(final boolean b, final String msg) {
        if (!b) {
            throw new RuntimeException("Check failed: " + msg);
        }
    }

    public static void checkargs(final boolean b) {
        if (!b) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkstate(final boolean b) {
        if (!b) {
            throw new IllegalStateException();
        }
    }

    public static void checkstate(final boolean b, final String msg) {
        if (!b) {
            throw new IllegalStateException(msg);
        }
    }

    public static void fail(final String msg) {
        throw new RuntimeException(msg);
    }

    public static void noimpl() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * A failure injection point: throws when the system property named by
     * point is "true", else does nothing.
     */
    public static void testFailure(final String point) {
        if (Boolean.getBoolean(point)) {
            throw new RuntimeException("Test failure at " + point);
        }
    }

    /**
     * Returns a runtime exception unchanged and wraps a checked one, so a caller can write throw
     * X.toRTE(t); an Error is thrown directly instead of being returned.
     */
    public static RuntimeException toRTE(final Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }

    public static String getFullDescription(final Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static String printable(final byte[] b) {
        // A null array prints as the word null rather than throwing.
        return b == null ? "null" : printable(b, 0, b.length);
    }

    public static String printable(final byte[] b, final int off, final int len) {
        final StringBuffer sb = new StringBuffer(len);
        // Each byte is masked to 0..255 so that values above 0x7f are not sign-extended to
        // negative ints.
        for (int i = off; i < off + len; i++) {
            appendPrintable(sb, b[i] & 0xff);
        }
        return sb.toString();
    }

    public static String printable(final String s) {
        if (s == null) {
            return "null";
        }
        final StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // Characters above 0xff pass through as they are; only the Latin-1 range goes through
            // appendPrintable.
            if (c > 0xff) {
                sb.append(c);
            } else {
                appendPrintable(sb, c);
            }
        }
        return sb.toString();
    }

    private static void appendPrintable(final StringBuffer sb, final int c) {
        if (c == '\r') {
            sb.append("\\r");
        } else if (c == '\n') {
            sb.append("\\n");
        } else if (c == '\t') {
            sb.append("\\t");
        } else if (c == '\\') {
            sb.append("\\\\");
        } else if (c < 0x20 || (c >= 0x7f && c < 0xa0)) {
            sb.append("\\x").append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xf, 16));
        } else {
            sb.append((char) c);
        }
    }

    public static void log(final String logger, final Level level, final String msg) {
        Logger.getLogger(logger).log(level, msg);
    }

    public static void log(final String logger, final Level level, final String msg, final Throwable t) {
        Logger.getLogger(logger).log(level, msg, t);
    }

    /** Little-endian 32-bit value at off. */
    public static int decodeInt(final byte[] b, final int off) {
        // Each byte is masked before the shift so that sign extension does not set high bits; for
        // example, bytes 01 02 00 00 give 0x0201, which is 513.
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | ((b[off + 3] & 0xff) << 24);
    }

    /** Little-endian 64-bit value at off. */
    public static long decodeLong(final byte[] b, final int off) {
        // The low word is masked to unsigned so that a negative low half does not fill the high 32
        // bits with ones.
        return (decodeInt(b, off) & 0xffffffffL) | ((long) decodeInt(b, off + 4) << 32);
    }

    /** Little-endian unsigned 16-bit value at off. */
    public static int decodeShort(final byte[] b, final int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    public static void encodeInt(final byte[] b, final int off, final int v) {
        // The cast to byte keeps only the low 8 bits, so the signed shifts need no mask; the
        // lowest byte goes first.
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    public static void encodeLong(final byte[] b, final int off, final long v) {
        encodeInt(b, off, (int) v);
        encodeInt(b, off + 4, (int) (v >> 32));
    }

    public static void encodeShort(final byte[] b, final int off, final int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    /** Sorts al with c and drops elements equal (by c) to their predecessor. */
    public static ArrayList dupElim(final ArrayList al, final Comparator c) {
        // Sorts al in place, so the caller's list is reordered as well.
        Collections.sort(al, c);
        final ArrayList res = new ArrayList(al.size());
        Object last = null;
        for (int i = 0; i < al.size(); i++) {
            final Object o = al.get(i);
            // After sorting, equal elements are adjacent, so comparing each one with its
            // predecessor keeps one per run; the first element is always kept, and an empty list
            // gives an empty result.
            if (i == 0 || c.compare(last, o) != 0) {
                res.add(o);
            }
            last = o;
        }
        return res;
    }
}
