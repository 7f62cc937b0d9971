package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;

/** The rule (done): stops the rules that would follow. */
public class DoneFilter implements Filter {

    /**
     * Always true, so a progn holding this stops at it.
     */
    public boolean apply(DocPlusPlus d) {
        return true;
    }

    public String toString() {
        return "(done)";
    }
}
