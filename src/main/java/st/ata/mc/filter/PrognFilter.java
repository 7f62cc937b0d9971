package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;

/** The rule (progn f...): applies its rules in order until one says to stop. */
public class PrognFilter implements Filter {

    private final Filter[] mFilters;

    public PrognFilter(Filter[] filters) {
        mFilters = filters;
    }

    /**
     * Returns true as soon as one rule asks to stop, and the later rules are skipped. An empty
     * list returns false.
     */
    public boolean apply(DocPlusPlus d) {
        for (int i = 0; i < mFilters.length; i++) {
            if (mFilters[i].apply(d)) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("(progn");
        for (int i = 0; i < mFilters.length; i++) {
            sb.append(' ').append(mFilters[i]);
        }
        return sb.append(')').toString();
    }
}
