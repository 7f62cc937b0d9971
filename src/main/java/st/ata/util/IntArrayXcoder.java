package st.ata.util;

/**
 * Encodes an ascending int array to bytes and back.
 */
public interface IntArrayXcoder {

    byte[] encode(int[] ints);

    /**
     * Reads only the length bytes at offset, so encoded data can sit inside a larger buffer.
     */
    int[] decode(byte[] input, int offset, int length);
}
