package st.ata.io;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import st.ata.mc.error.FileWriteException;

/**
 * Stream helpers.
 */
public class IOUtil {

    private static final int BUFFER_SIZE = 8192;

    public static byte[] base64Encode(final byte[] b) {
        return Base64Encoder.encode(b);
    }

    /**
     * Copies in to out until the end of in; neither is closed. A failure is thrown as the
     * unchecked FileWriteException.
     */
    public static void copy(final InputStream in, final OutputStream out) {
        copy(in, out, 0);
    }

    /** As copy, for a file the user asked for: a failure there lets the program continue. */
    public static void copyToClient(final InputStream in, final OutputStream out) {
        copy(in, out, 1);
    }

    private static void copy(final InputStream in, final OutputStream out, final int disposition) {
        final byte[] buf = new byte[BUFFER_SIZE];
        int n;
        try {
            // The copy ends at a read that returns 0 as well as at the end of input.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (final IOException e) {
            // disposition 0 comes from copy and 1 from copyToClient. FileWriteException tells the
            // two apart by it.
            throw new FileWriteException(disposition, e);
        }
    }

    /** A new empty file in the temporary directory, deleted when the program exits. */
    public static File getTempFile() throws IOException {
        final File f = File.createTempFile("wpm", ".tmp");
        // deleteOnExit removes the file only when the JVM exits normally.
        f.deleteOnExit();
        return f;
    }

    /**
     * Reads in up to and including the first occurrence of marker, one byte at a time so that
     * nothing after it is consumed.
     * 
     * @throws EOFException if the input ends first
     */
    public static void skipTill(final InputStream in, final byte[] marker) throws IOException {
        if (marker.length == 0) {
            return;
        }
        // fail[i]: length of the longest proper border of marker[0..i]
        final int[] fail = new int[marker.length];
        // For the marker "abab", fail becomes 0, 0, 1, 2.
        for (int i = 1, k = 0; i < marker.length; i++) {
            while (k > 0 && marker[i] != marker[k]) {
                k = fail[k - 1];
            }
            if (marker[i] == marker[k]) {
                k++;
            }
            fail[i] = k;
        }
        int matched = 0;
        while (true) {
            final int c = in.read();
            if (c < 0) {
                throw new EOFException("marker not found");
            }
            // On a mismatch, fall back to the longest border so overlapping starts are not lost.
            // With input "aabab", the second "a" restarts the match instead of being skipped.
            while (matched > 0 && (byte) c != marker[matched]) {
                matched = fail[matched - 1];
            }
            // Both sides are compared as signed bytes, so marker bytes above 127 match the value
            // read.
            if ((byte) c == marker[matched]) {
                matched++;
                if (matched == marker.length) {
                    return;
                }
            }
        }
    }
}
