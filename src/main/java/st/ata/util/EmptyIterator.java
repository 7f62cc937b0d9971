/*
 * Backs ClosableIterator.EMPTY: an iterator with no elements, whose next and remove throw and
 * whose close does nothing.
 */
package st.ata.util;

import java.util.NoSuchElementException;

public class EmptyIterator implements ClosableIterator {

    public EmptyIterator() {
    }

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new IllegalStateException();
    }

    public void close() {
    }
}
