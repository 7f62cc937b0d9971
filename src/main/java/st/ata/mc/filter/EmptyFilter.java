/*
 * Leaves the document untouched and returns false, so any following rule still runs.
 */
package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;

/** The rule (): does nothing. */
public class EmptyFilter implements Filter {

    public boolean apply(DocPlusPlus d) {
        return false;
    }

    public String toString() {
        return "()";
    }
}
