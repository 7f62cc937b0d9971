package st.ata.mc.addr;

import java.util.ArrayList;

/**
 * Gives the lower-cased words an address is found by when completing: each word of the display
 * name, the addr-spec, and the parts of the local part between '.', '_', '-' and '+'.
 */
public class EmailAddressTokenizer {

    private final ArrayList mWords = new ArrayList();
    private int mNext;

    public EmailAddressTokenizer() {
    }

    /** A null address has no words. */
    public void reset(EmailAddress a) {
        mWords.clear();
        mNext = 0;
        if (a == null) {
            return;
        }
        // The display name is split at blanks, quotes and address punctuation, so "Doe, John"
        // gives "doe" and "john".
        if (a.displayName != null) {
            split(a.displayName, " \t\"(),<>[];:");
        }
        // The whole addr-spec is one word, added before its parts.
        add(a.getAddress());
        if (a.localPart != null) {
            split(a.localPart.toString(), "._-+");
        }
    }

    /** Returns the next word, or null after the last one. */
    public String getNext() {
        if (mNext >= mWords.size()) {
            return null;
        }
        return (String) mWords.get(mNext++);
    }

    private void split(String s, String separators) {
        int start = 0;
        // Going to i == length adds the last word. Adjacent separators give empty words, which add
        // drops.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || separators.indexOf(s.charAt(i)) >= 0) {
                add(s.substring(start, i));
                start = i + 1;
            }
        }
    }

    /**
     * Empty and repeated words are dropped, so words keep the order they first appear in.
     */
    private void add(String word) {
        String w = word.toLowerCase();
        if (w.length() > 0 && !mWords.contains(w)) {
            mWords.add(w);
        }
    }
}
