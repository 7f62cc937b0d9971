package st.ata.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class FPGeneratorTest {

    @Test
    public void fingerprintsAreFixedAndDistinct() {
        // values on disk depend on these: x^64/x^32 polynomials, a leading one, bytes high bit first
        assertEquals(-8441719101742745289L, FPGenerator.std64.fp("hello"));
        assertEquals(3580751416207081472L, FPGenerator.std32.fp("hello"));
        assertEquals(FPGenerator.std64.fp("hello"), FPGenerator.std64.fp("hello"));
        assertNotEquals(FPGenerator.std64.fp("hello"), FPGenerator.std64.fp("hellp"));
        // The two inputs differ only by a leading zero byte, which must still change the
        // fingerprint.
        assertNotEquals(FPGenerator.std64.fp("a"), FPGenerator.std64.fp("\0a"));
        assertNotEquals(FPGenerator.std32.fp("ab"), FPGenerator.std32.fp("ba"));
        // std32 keeps its 32 bits in the high half of the long; the low half is zero.
        assertEquals(0, FPGenerator.std32.fp("The quick brown fox") & 0xffffffffL);
    }

    @Test
    public void extendingEqualsFingerprintOfTheWhole() {
        final String s = "The quick brown fox jumps over the lazy dog";
        final byte[] b = s.getBytes();
        final FPGenerator[] gens = { FPGenerator.std64, FPGenerator.std32 };
        for (int g = 0; g < gens.length; g++) {
            final FPGenerator f = gens[g];
            // Any split of the input, as a Text, a byte range (offset 19, length 5) or single
            // bytes, must give the fingerprint of the whole.
            long fp = f.extend(f.fp("The quick "), new Text("brown fox"));
            fp = f.extend(fp, b, 19, 5);
            for (int i = 24; i < b.length; i++) {
                // The single-byte extend takes 0..255, so the byte is masked.
                fp = f.extend(fp, b[i] & 0xff);
            }
            assertEquals(f.fp(b, 0, b.length), fp);
            assertEquals(f.fp(s), fp);
        }
        assertEquals(-8664037037414434991L, FPGenerator.std64.fp(s));
    }
}
