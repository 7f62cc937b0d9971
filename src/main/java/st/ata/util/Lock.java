package st.ata.util;

/**
 * A lock taken shared (excl false) or exclusive (excl true).
 */
public interface Lock {

    void acquire(boolean excl);

    /**
     * Pass the same excl as in the matching acquire.
     */
    void release(boolean excl);
}
