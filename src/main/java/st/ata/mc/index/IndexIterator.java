package st.ata.mc.index;

/**
 * Yields the indexes in turn; nextIndex may wait and can be interrupted.
 */
public interface IndexIterator {

    public boolean willBlock();

    /** Returns null when there are no more indexes. */
    public Index nextIndex() throws InterruptedException;

    public void close();
}
