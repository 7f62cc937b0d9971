package st.ata.mc.index;

/**
 * A searchable set of documents. Postings are docids in descending order.
 */
public interface Index {

    /**
     * These are the bounds of the docids held; EmptyIndex reports Long.MIN_VALUE for both.
     */
    public long getMinDocid();

    public long getMaxDocid();

    public int getDocCount();

    public int getTermCount();

    public double getDensity(Term term);

    /**
     * The documents holding the term, or with positive false the documents lacking it.
     */
    public PostingStream getPostings(boolean positive, Term term);

    /**
     * All documents with docids in [after, before).
     */
    public PostingStream getPostings(long after, long before);
}
