package st.ata.io;

/**
 * Decides whether the bytes that follow a delimiter found by DelimitedInputStream make it a real
 * delimiter.
 */
public interface CheckDelimiterSuffix {

    /** The number of bytes after the delimiter that isValidSuffix looks at. */
    int getSuffixLength();

    /**
     * b holds the suffixLength bytes from start that follow the delimiter.
     */
    boolean isValidSuffix(byte[] b, int start, int suffixLength);
}
