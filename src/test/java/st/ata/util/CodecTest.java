package st.ata.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodecTest {

    @Test
    public void xCodecIsLittleEndian() {
        // The top byte 0x88 has its high bit set, so the long decode comes out negative and the
        // short decode shows whether the sign is extended.
        final byte[] b = { 1, 2, 3, 4, 5, 6, 7, (byte) 0x88 };
        assertEquals(0x04030201, X.decodeInt(b, 0));
        assertEquals(0x8807060504030201L, X.decodeLong(b, 0));
        // 0x8807 is positive as an int, so decodeShort gives the two bytes unsigned; the 0xfffe
        // round trip below relies on the same.
        assertEquals(0x8807, X.decodeShort(b, 6));
        final byte[] c = new byte[8];
        X.encodeLong(c, 0, 0x8807060504030201L);
        assertArrayEquals(b, c);
        X.encodeInt(c, 4, -2);
        assertEquals(-2, X.decodeInt(c, 4));
        X.encodeShort(c, 0, 0xfffe);
        assertEquals(0xfffe, X.decodeShort(c, 0));
    }

    @Test
    public void variableIntsAndBlockIdListsRoundTrip() {
        final int[] vs = { 0, 1, 127, 128, 300, 1 << 20, Integer.MAX_VALUE, -1 };
        final byte[] buf = new byte[64];
        int pos = 0;
        for (int i = 0; i < vs.length; i++) {
            pos = VariableIntEncoder.encode(buf, pos, vs[i]);
        }
        // Seven value bits per byte: 1 << 20 needs 21 bits and three bytes, and -1 takes five like
        // Integer.MAX_VALUE, so it is coded as 32 bits, not 64.
        assertEquals(1 + 1 + 1 + 2 + 2 + 3 + 5 + 5, pos);
        final Text t = new Text(buf, 0, pos);
        for (int i = 0; i < vs.length; i++) {
            assertEquals(vs[i], VariableIntEncoder.decode(t));
        }
        // Each decode moves t.start past the bytes it read.
        assertEquals(pos, t.start);

        final int[] ids = { 0, 3, 5, 9, 1000, 70000 };
        final byte[] enc = IntArrayXcoderFactory.getXcoder().encode(ids);
        // Two spare bytes on each side check that decode keeps to the given offset and length.
        final byte[] framed = new byte[enc.length + 4];
        System.arraycopy(enc, 0, framed, 2, enc.length);
        assertArrayEquals(ids, IntArrayXcoderFactory.getXcoder().decode(framed, 2, enc.length));
    }
}
