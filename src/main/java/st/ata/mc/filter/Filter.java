package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;

/**
 * A rule run on one document, mostly to change its tags.
 */
public interface Filter {

    /** Returns true when no further rule is to be applied. */
    public boolean apply(DocPlusPlus d);
}
