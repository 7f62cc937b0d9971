package st.ata.util;

/**
 * Variable-length ints: seven bits per byte, lowest group first, the high bit set on every byte
 * but the last. Small values take one byte; a negative value takes five.
 */
public class VariableIntEncoder {

    /** Writes v at pos and returns the position after it. */
    public static int encode(final byte[] buf, int pos, int v) {
        // Example: 300 is written as 0xAC 0x02. A negative value keeps bit 31 set, so it needs
        // five bytes.
        while ((v & ~0x7f) != 0) {
            buf[pos++] = (byte) ((v & 0x7f) | 0x80);
            // The unsigned shift makes the loop end even for a negative value.
            v >>>= 7;
        }
        buf[pos++] = (byte) v;
        return pos;
    }

    /** Reads a value at t.start and moves t.start past it. */
    public static int decode(final Text t) {
        int v = 0;
        int shift = 0;
        byte b;
        do {
            // On a truncated value, t.start is left at t.end.
            if (t.start >= t.end) {
                throw new IndexOutOfBoundsException("truncated variable int");
            }
            b = t.buf[t.start++];
            v |= (b & 0x7f) << shift;
            shift += 7;
        } while (b < 0);
        return v;
    }
}
