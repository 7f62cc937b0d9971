/*
 * Filter that adds one fixed tag list to a document and then removes another, always returning
 * false; toString writes it back in the parser's syntax.
 */
package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;

public class SimpleTaggingFilter implements Filter {

    private final String[] mAddTags;
    private final String[] mRemoveTags;

    public SimpleTaggingFilter(String[] addTags, String[] removeTags) {
        // Arrays are cloned, so later changes by the caller do not alter the filter.
        mAddTags = addTags == null ? null : (String[]) addTags.clone();
        mRemoveTags = removeTags == null ? null : (String[]) removeTags.clone();
    }

    public boolean apply(DocPlusPlus d) {
        if (mAddTags != null) {
            d.addTags(mAddTags);
        }
        if (mRemoveTags != null) {
            d.removeTags(mRemoveTags);
        }

        return false;
    }

    /**
     * With "add" and tags a, b this appends (add "a" "b").
     */
    static private void appendTo(StringBuffer sb, String s, String tags[]) {
        sb.append('(');
        sb.append(s);
        for (int i = 0; i < tags.length; i++) {
            sb.append(" \"");
            sb.append(tags[i]);
            sb.append('"');
        }
        sb.append(')');
    }

    /**
     * With both lists set the two forms are concatenated, as in (add "a")(remove "b").
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (mAddTags != null) {
            appendTo(sb, "add", mAddTags);
        }
        if (mRemoveTags != null) {
            appendTo(sb, "remove", mRemoveTags);
        }
        return sb.toString();
    }
}
