package st.ata.util;

import java.util.Iterator;

/**
 * An iterator whose elements are ALists.
 */
public interface AListIterator extends Iterator {

    /**
     * The next element, already typed as an AList.
     */
    AList nextAList();
}
