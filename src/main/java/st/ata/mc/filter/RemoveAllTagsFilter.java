/*
 * Filter that removes from a document every tag matching a wildcard pattern, tested with
 * Text.matchWildCard, and always returns false.
 */
package st.ata.mc.filter;

import st.ata.mc.repository.DocPlusPlus;
import st.ata.util.Text;

public class RemoveAllTagsFilter implements Filter {

    private final Text mPattern;

    public RemoveAllTagsFilter(String pattern) {
        mPattern = new Text(pattern);
    }

    private boolean match(String tag) {
        return Text.matchWildCard(new Text(tag), mPattern);
    }

    public boolean apply(DocPlusPlus d) {
        String t[] = d.getTags();
        if (t != null) {
            int i, j = 0;
            // Matching tags are packed in order to the front of the array from getTags; for tags
            // a1, b, a2 where a1 and a2 match, j ends at 2 and only a1 and a2 are removed.
            for (i = 0; i < t.length; i++) {
                if (match(t[i])) {
                    t[j++] = t[i];
                }
            }
            if (j != 0) {
                if (j != t.length) {
                    String[] t2 = new String[j];
                    System.arraycopy(t, 0, t2, 0, j);
                    d.removeTags(t2);
                } else {
                    d.removeTags(t);
                }
            }
        }
        return false;
    }

    public String toString() {
        return ("(removeall " + mPattern + ")");
    }
}
