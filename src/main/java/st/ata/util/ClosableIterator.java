package st.ata.util;

import java.util.Iterator;

/**
 * An iterator over a resource that must be released with close().
 */
public interface ClosableIterator extends Iterator {

    /**
     * A shared iterator with no elements; closing it does nothing.
     */
    ClosableIterator EMPTY = new EmptyIterator();

    void close();
}
