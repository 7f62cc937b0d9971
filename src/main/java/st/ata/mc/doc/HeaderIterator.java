package st.ata.mc.doc;

import java.io.IOException;

/**
 * The headers of a document, in order.
 */
public interface HeaderIterator {
    /**
     * True while nextHeader has another header to return.
     */
    boolean hasNext();

    Header nextHeader() throws IOException;
}
