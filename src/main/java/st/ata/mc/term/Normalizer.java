package st.ata.mc.term;

/**
 * The form the indexer gives a term: lower case, and a number without leading zeros. A term
 * that normalizes to nothing did not survive.
 */
public class Normalizer {

    private Normalizer() {
    }

    public static String getNormalizedTerm(String term) {
        // A null term normalizes to the empty string, which does not survive.
        if (term == null) {
            return "";
        }
        String t = term.trim().toLowerCase();
        int i = 0;
        // Stops one short of the end, so a term of only zeros keeps its last zero: "000" becomes
        // "0".
        while (i < t.length() - 1 && t.charAt(i) == '0') {
            i++;
        }
        if (i > 0) {
            // Leading zeros are stripped only when the rest is all digits: "007" becomes "7" but
            // "00a" stays as it is.
            for (int j = i; j < t.length(); j++) {
                if (t.charAt(j) < '0' || t.charAt(j) > '9') {
                    return t;
                }
            }
            t = t.substring(i);
        }
        return t;
    }

    public static boolean survived(String term) {
        return term != null && term.length() > 0;
    }

    /** Normalizes each word of a phrase, dropping those that do not survive. */
    public static String getMultipleNormalizedTerms(String terms) {
        StringBuffer sb = new StringBuffer();
        String[] words = terms.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            String w = getNormalizedTerm(words[i]);
            if (survived(w)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(w);
            }
        }
        return sb.toString();
    }

    public static boolean eliminated(String terms) {
        return terms == null || terms.length() == 0;
    }
}
