/*
 * Checks three kinds of stream helper, all with in-memory bytes: ISFactoryOutputStream handing out
 * each written item as a stream with its size, IOUtil.skipTill leaving the stream just past a
 * marker, and Base64InputStream and FileUtil.zipStream reading on after a short read. Every check
 * reads its result back through readAll and compares bytes.
 */
package st.ata.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import st.ata.util.FileUtil;

public class StreamsTest {

    /**
     * Copies the whole stream into memory and then closes it, so every handed-out stream is closed
     * once its bytes are taken.
     */
    private static byte[] readAll(final InputStream in) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtil.copy(in, out);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void isFactoryHandsOnEachItemAndSpillsLargeOnes() throws Exception {
        final ISFactoryOutputStream isf = new ISFactoryOutputStream();
        isf.write("first".getBytes());
        // done() returns what was written since the last done(), here the 5 bytes of "first".
        ISFactoryOutputStream.InputStreamAndSize d = isf.done();
        assertEquals(5, d.size);
        assertArrayEquals("first".getBytes(), readAll(d.in));

        // 1048576 + 10 = 1048586 bytes, each set to its index modulo 256, so any misplaced byte
        // shows in the comparison.
        final byte[] big = new byte[(1 << 20) + 10];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        // The item arrives in two writes (100 bytes, then the rest), so done() must join both into
        // one stream of the full length.
        isf.write(big, 0, 100);
        isf.write(big, 100, big.length - 100);
        isf.close();
        d = isf.done();
        assertEquals(big.length, d.size);
        assertArrayEquals(big, readAll(d.in));
        // done() still answers after close(), and with nothing written since the last call the
        // size is 0.
        assertEquals(0, isf.done().size);
    }

    @Test
    public void skipTillStopsJustPastTheMarker() throws Exception {
        // The marker "ababcab" fills indices 2 to 8, so the first byte read after skipTill is the
        // 'x' at index 9.
        final InputStream in = new ByteArrayInputStream("xxababcabx-rest".getBytes());
        IOUtil.skipTill(in, "ababcab".getBytes());
        assertEquals('x', in.read());
        try {
            // "zz" is not in the remaining "-rest", so skipTill must end with EOFException instead
            // of returning.
            IOUtil.skipTill(in, "zz".getBytes());
            fail();
        } catch (final EOFException e) {
            // expected
        }
    }

    /** A source that hands its data over in two reads, as a pipe or socket does. */
    private static InputStream twoReads(String a, String b) {
        // SequenceInputStream serves a read from one source at a time, so a read that spans both
        // parts returns only the bytes of the first.
        return new SequenceInputStream(new ByteArrayInputStream(a.getBytes()), new ByteArrayInputStream(b.getBytes()));
    }

    @Test
    public void shortReadsAreNotTakenAsTheEnd() throws Exception {
        // The decoder gets four characters per read, and all six bytes must come out, not just the
        // first three.
        assertArrayEquals("ABCDEF".getBytes(), readAll(new Base64InputStream(twoReads("QUJD", "REVG"))));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(zip);
        FileUtil.zipStream(twoReads("first ", "second"), "", "a.txt", 0, true, zos);
        zos.close();
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        // Moves to the single entry "a.txt", which must hold both halves of the source.
        zin.getNextEntry();
        assertArrayEquals("first second".getBytes(), readAll(zin));
    }
}
