package st.ata.util;

import java.nio.charset.StandardCharsets;

/**
 * Rabin fingerprints: the input bytes, read as a polynomial over GF(2) after a leading one, taken
 * modulo a fixed irreducible polynomial of degree 32 or 64. The value is held left-aligned in a
 * long, so a 32-bit fingerprint is in the top 32 bits. Fingerprints are stored on disk: the
 * polynomials and the byte order below must never change.
 */
public final class FPGenerator {

    /** x^64 + the given lower terms (irreducible). */
    public static final FPGenerator std64 = new FPGenerator(0x73663f9339d6c609L, 64);

    /** x^32 + the given lower terms (irreducible). */
    public static final FPGenerator std32 = new FPGenerator(0xb0fd672fL, 32);

    /** The fingerprint of no input. */
    public final long empty;

    private final int mShift;

    private final long[] mTable = new long[256];

    private FPGenerator(final long lowTerms, final int degree) {
        mShift = 64 - degree;
        // Aligns the polynomial's low terms to the top of the long, where the fingerprint is held.
        final long p = lowTerms << mShift;
        for (int t = 0; t < 256; t++) {
            long v = ((long) t) << 56;
            for (int i = 0; i < 8; i++) {
                // The bit shifted out is the x^degree term, which is reduced by XOR with the
                // polynomial.
                final boolean carry = v < 0;
                v <<= 1;
                if (carry) {
                    v ^= p;
                }
            }
            // The reduction of top byte t after eight shifts, so extend can fold a whole byte in
            // one step.
            mTable[t] = v;
        }
        empty = 1L << 63;
    }

    public long extend(final long fp, final int b) {
        // Shifts in eight bits, folds the byte shifted out through the table and adds b just above
        // the unused low bits; for std32 mShift is 32, so b goes to bits 32 to 39 and the low half
        // stays zero.
        return (fp << 8) ^ mTable[(int) (fp >>> 56)] ^ (((long) (b & 0xff)) << mShift);
    }

    public long extend(long fp, final byte[] buf, final int start, final int len) {
        for (int i = start; i < start + len; i++) {
            fp = (fp << 8) ^ mTable[(int) (fp >>> 56)] ^ (((long) (buf[i] & 0xff)) << mShift);
        }
        return fp;
    }

    public long extend(final long fp, final Text t) {
        return extend(fp, t.buf, t.start, t.length());
    }

    /** Strings are fingerprinted as their UTF-8 bytes. */
    public long extend(final long fp, final String s) {
        final byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return extend(fp, b, 0, b.length);
    }

    public long fp(final String s) {
        return extend(empty, s);
    }

    public long fp(final byte[] buf, final int start, final int len) {
        return extend(empty, buf, start, len);
    }
}
