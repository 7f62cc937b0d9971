/*
 * Takes part in repository transactions through ResourceManager. It gives the index of one
 * document or an iterator over indexes, and newDocument returns an Index for the document given.
 */
package st.ata.mc.repository;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;

/**
 * The full-text index of the repository's documents.
 */
public interface IndexManager extends ResourceManager {

    public Index getIndexFor(long docid) throws InterruptedException;

    public IndexIterator getIndexes() throws InterruptedException;

    public Index newDocument(DocPlus doc);

    public void maintenance(ProtocolProgressListener ppl);
}
