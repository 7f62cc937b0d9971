package st.ata.mc.doc;

import java.io.IOException;

/**
 * The parts of a document, one at a time.
 */
public interface DocStream {
    /**
     * @return the next part, or null when there are no more
     */
    Doc nextDoc() throws IOException;
}
