package st.ata.mc.repository;

/**
 * The document manager's rebuilder, which also supplies the documents: nextChunk returns the
 * next batch, or null when all have been read.
 */
public interface DocumentManagerRebuilder extends Rebuilder {

    /**
     * Call until null; each batch is a DocPlusIterator to close after use.
     */
    public DocPlusIterator nextChunk();
}
