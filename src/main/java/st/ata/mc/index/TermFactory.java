/*
 * Creates Term objects and interns them, so that equal requests share one live TermImpl. Each
 * getInstance builds a candidate and hands it to cacheTerm. If an equal term is still reachable in
 * the cache, cacheTerm returns that term; otherwise it computes the candidate's fingerprint and
 * stores it. Terms are equal when both field and pattern string match, and the cache holds them
 * only weakly, so a term referenced nowhere else can be dropped and built again later.
 */
package st.ata.mc.index;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import st.ata.mc.term.TermUtil;
import st.ata.util.Text;

/** factory class for instances of <code>{@link Term}</code>. */
public abstract class TermFactory {

    private TermFactory() {
        // stop instantiation
    }

    public static Term getInstance(int field, String pattern) {
        TermImpl result = new TermImpl(field, pattern);
        return cacheTerm(result);
    }

    public static Term getInstance(int field, Text pattern) {
        TermImpl result = new TermImpl(field, pattern);
        return cacheTerm(result);
    }

    public static Term getInstance(int field, String patStr, Text patText) {
        TermImpl result = new TermImpl(field, patStr, patText);
        return cacheTerm(result);
    }

    /**
     * WeakHashMap holds its keys weakly, and the values are wrapped in WeakReference because a
     * strong value pointing at its own key would keep the entry alive. The synchronized wrapper
     * makes each single get and put atomic.
     */
    private static
    final Map TERM_CACHE = Collections.synchronizedMap(new WeakHashMap());

    private static Term cacheTerm(TermImpl term) {
        // An entry whose reference has been cleared counts as a miss.
        WeakReference ref = (WeakReference) TERM_CACHE.get(term);
        Term cached = (Term) ((null == ref) ? null : ref.get());
        if (null != cached) {
            return cached;
        }
        // Only the instance that gets stored is initialised, so a candidate that loses to a cached
        // equal term never has its fingerprint computed.
        term.init();
        TERM_CACHE.put(term, new WeakReference(term));
        return term;
    }

    public static class TermImpl implements Term {

        private final int mField;
        private final String mPatternString;
        private final Text mPatternText;

        private int mFingerprint;

        TermImpl(int field, String pattern) {
            mField = field;
            mPatternString = pattern;
            mPatternText = new Text(pattern); 
        }

        TermImpl(int field, Text pattern) {
            mField = field;
            mPatternString = pattern.toString();
            mPatternText = pattern;
        }

        /**
         * The string and the text are stored as given. Equality and hashing use the string, while
         * the fingerprint uses the text.
         */
        TermImpl(int field, String patStr, Text patText) {
            mField = field;
            mPatternString = patStr;
            mPatternText = patText;
        }

        private void init() {
            mFingerprint = TermUtil.fp(mField, mPatternText);
        }

        public int getField() {
            return mField;
        }

        public String getPatternString() {
            return mPatternString;
        }

        public Text getPatternText() {
            return mPatternText;
        }

        private String mPatternStringLower = null;
        /**
         * The lower-case string is computed on first request and reused afterward.
         */
        public String getPatternStringLower() {
            if (null == mPatternStringLower) {
                mPatternStringLower = getPatternString().toLowerCase();
            }
            return mPatternStringLower;
        }

        private Text mPatternTextLower = null;
        /**
         * The lower-case text is built from the pattern text on first request and then cached.
         */
        public Text getPatternTextLower() {
            if (null == mPatternTextLower) {
                mPatternTextLower = new Text(getPatternText().toString().toLowerCase());
            }
            return mPatternTextLower;
        }

        public int getFingerprint() {
            return mFingerprint;
        }

        // 0 = not yet computed, 1 = contains wildcard, -1 = does not
        private int mContainsRegexp = 0;
        /**
         * The wildcard test on the pattern text runs once, and its outcome is kept in
         * mContainsRegexp.
         */
        public boolean containsRegexp() {
            if (0 == mContainsRegexp) {
                if (getPatternText().containsWildCard()) {
                    mContainsRegexp = 1;
                } else {
                    mContainsRegexp = -1;
                }
            }
            assert (1 == mContainsRegexp) || (-1 == mContainsRegexp) :
                "contains:" + mContainsRegexp;
            if (1 == mContainsRegexp) {
                return true;
            }
            return false;
        }

        public boolean equals(Object obj) { 
            if (null == obj) {
                return false;
            }
            // Requires exactly the same class, so a subclass instance never equals a TermImpl.
            if (obj.getClass().equals(getClass())) {
                TermImpl term = (TermImpl) obj;
                if ((mField != term.mField)
                    || !mPatternString.equals(term.mPatternString)) {
                    return false;
                }
                return true;
            }
            return false;
        }

        public int hashCode() {
            // Hashes only the pattern string, so the same pattern in different fields shares a
            // hash and is told apart by equals.
            return mPatternString.hashCode();
        }
    }
}
