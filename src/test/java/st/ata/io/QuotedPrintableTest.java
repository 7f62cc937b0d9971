/*
 * Checks quoted-printable decoding through QPInputStream, encoding through QPEncoder, and RFC 2047
 * encoded words read back by ISOParser. The decode helper feeds a string's ISO-8859-1 bytes
 * through the decoding stream and collects what comes out, so each test compares raw bytes rather
 * than characters.
 */
package st.ata.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import st.ata.mc.doc.ISOParser;
import st.ata.util.Text;

public class QuotedPrintableTest {

    /**
     * ISO-8859-1 turns each char below 256 into exactly one byte, so a test string is its own raw
     * input.
     */
    private static byte[] decode(final String s) throws IOException {
        final InputStream in = new QPInputStream(new ByteArrayInputStream(s.getBytes("ISO-8859-1")));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtil.copy(in, out);
        return out.toByteArray();
    }

    @Test
    public void decodesEscapesSoftBreaksAndKeepsMalformed() throws Exception {
        // "=E9" gives byte 0xE9, "=3D" gives '=', and "=" followed by trailing spaces and CRLF is
        // a soft break that joins "o" and "k", giving "café = ok".
        assertEquals("caf\u00e9 = ok", new String(decode("caf=E9 =3D o=  \r\nk"), "ISO-8859-1"));
        // "=ZZ" is not hex and "=4" is cut off at the end, so both pass through unchanged.
        assertEquals("a=ZZb=4", new String(decode("a=ZZb=4"), "ISO-8859-1"));
    }

    @Test
    public void encoderOutputDecodesToTheInput() throws Exception {
        final byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            // Multiples of 7 wrapped to a byte cover control, printable and high values in one
            // buffer.
            data[i] = (byte) (i * 7);
        }
        // A space at the very end must be encoded, because bare whitespace before a line end would
        // be lost; the check below expects "=20".
        data[data.length - 1] = ' ';
        final String qp = QPEncoder.encode(data);
        final String[] lines = qp.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            // Each encoded line must stay within the 76-character limit; the line itself is the
            // failure message.
            assertTrue(lines[i], lines[i].length() <= 76);
        }
        assertTrue(qp.endsWith("=20"));
        assertArrayEquals(data, decode(qp));
    }

    @Test
    public void rfc2047EncodedWordsDecodeWithISOParser() {
        assertEquals("plain text", RFC2047Encoder.encode("plain text"));
        final String[] samples = { "Grüße an_alle? =", "looks =?like?= a word", "tab\tand\nnewline" };
        for (int i = 0; i < samples.length; i++) {
            final String enc = RFC2047Encoder.encode(samples[i]);
            assertTrue(enc, enc.startsWith("=?UTF-8?Q?") && enc.matches("[!-~]+"));
            assertEquals(samples[i], ISOParser.parse(new Text(enc)));
        }
    }
}
