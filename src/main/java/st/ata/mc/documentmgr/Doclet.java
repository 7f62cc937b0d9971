package st.ata.mc.documentmgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * One document in a digest file: a header line (DOCLET_START_BYTES, the content length and the
 * properties) followed by the contents.
 */
public interface Doclet {

    /**
     * Starts every doclet header line in a digest file.
     */
    public static final byte[] DOCLET_START_BYTES = { '\r', '\n', '@', '\'', 'D', 'o', 'c', '1', ' ' };

    public Properties getProperties();

    /**
     * The length of the contents, which follow the header line.
     */
    public int length();

    public InputStream contents();

    public String name();

    public void close() throws IOException;

    /**
     * Iterates over the doclets of one digest file; nextDoc returns null at the end.
     */
    public interface DocletIterator {

        public Doclet nextDoc() throws IOException;

        public String name();

        public void close() throws IOException;
    }

    public static class DocletException extends Exception {

        public DocletException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class DocletNotFoundException extends DocletException {

        public final File mFile;
        public final long mOffset;

        public DocletNotFoundException(String message, File file, long offset, Throwable cause) {
            // The file and offset are appended to the message.
            super(message + " (" + file + " at " + offset + ")", cause);
            mFile = file;
            mOffset = offset;
        }
    }

    /**
     * The doclet was not at the offset asked for but was found at mOffset.
     */
    public static class DocletRecoveredException extends Exception {

        public final long mOffset;
        public final Doclet mDoclet;

        public DocletRecoveredException(File file, long offset, Doclet doclet) {
            super("Doclet recovered in " + file + " at " + offset);
            mOffset = offset;
            mDoclet = doclet;
        }
    }
}
