package st.ata.mc.index;

/** The state of some documents before and after a change. */
public interface IndexPair {

    /**
     * Either side may be EmptyIndex.EMPTY, as in SimpleIndexPair.EMPTY.
     */
    public Index getOldIndex();

    public Index getNewIndex();
}
