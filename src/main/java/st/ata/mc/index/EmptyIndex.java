/*
 * An index with no documents: counts and densities are zero, the min and max docid are both
 * Long.MIN_VALUE, and both postings queries return the shared empty stream, even when positive is
 * false.
 */
package st.ata.mc.index;

/** An index without documents; callers compare with EMPTY by reference. */
public class EmptyIndex implements Index {

    public static final Index EMPTY = new EmptyIndex();

    /**
     * Private so that EMPTY stays the only instance, which the reference comparison relies on.
     */
    private EmptyIndex() {
    }

    public long getMinDocid() {
        return Long.MIN_VALUE;
    }

    public long getMaxDocid() {
        return Long.MIN_VALUE;
    }

    public int getDocCount() {
        return 0;
    }

    public int getTermCount() {
        return 0;
    }

    public double getDensity(Term term) {
        return 0.0;
    }

    public PostingStream getPostings(boolean positive, Term term) {
        return PostingStream.EMPTY;
    }

    public PostingStream getPostings(long after, long before) {
        return PostingStream.EMPTY;
    }

    public String toString() {
        return "EmptyIndex";
    }
}
