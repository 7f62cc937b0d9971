package st.ata.mc.repository;

/**
 * Iterates over documents; nextDoc returns null at the end.
 */
public interface DocPlusIterator {

    /**
     * Null marks the end; close the iterator when done.
     */
    public DocPlus nextDoc();

    public void close();
}
