/*
 * Gives Text objects a Comparator, so sorted collections and Arrays.sort can order them;
 * COMPARATOR is one shared instance.
 */
package st.ata.util;

import java.util.Comparator;

/**
 * Orders Text objects by Text.compareTo (bytewise).
 */
public class CompareText implements Comparator {

    public static final CompareText COMPARATOR = new CompareText();

    public CompareText() {
    }

    public int compare(final Object o1, final Object o2) {
        return ((Text) o1).compareTo(o2);
    }
}
