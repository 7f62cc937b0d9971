/*
 * Intersects several posting streams and yields only the docids that every conjunct holds, in
 * descending order. The first conjunct leads: next and nextWith move only that one, and _next then
 * pulls each other conjunct down to its value, letting the leader jump ahead whenever one falls
 * short. andAll and and are the entry points, and they handle trivial cases before a wrapper is
 * built; close closes every conjunct.
 */
package st.ata.mc.index;

import java.util.Collection;

import st.ata.util.X;

public class AndPostingStream extends PostingStream {

    private final PostingStream[] mConjuncts;

    protected AndPostingStream(PostingStream[] conjuncts) {
        X.checkargs(0 < conjuncts.length);
        for (int i = 0; i < conjuncts.length; i++) {
            X.checkargs(null != conjuncts[i]);
        }
        mConjuncts = conjuncts;
        _next();
    }

    public long next() { 
        checkOpen();
        if (Long.MIN_VALUE == v) {
            return Long.MIN_VALUE;
        }
        // Stepping the leader past the current match is enough, because _next realigns the rest.
        mConjuncts[0].next();
        return _next();
    }

    // advance all conjuncts until they agree on one docid
    private long _next() { 
        // s is the candidate docid. Each other conjunct is moved to at most s, and if one lands
        // lower the leader drops to that value and the scan restarts from the second conjunct.
        // Example: with leader 9,6 and other 8,6, the 8 differs from 9, the leader drops to 6, and
        // the rescan finds 6 in both, so v is 6.
        int l = mConjuncts.length;
        long s = mConjuncts[0].v;
        l1: for (;;) {
            for (int i = 1; i < l; i++) {
                long p = mConjuncts[i].nextWith(s);
                if (s != p) {
                    s = mConjuncts[0].nextWith(p);
                    continue l1;
                }
            }
            v = s;
            return v;
        }
    }

    public long nextWith(long target) { 
        checkOpen();        
        if (v <= target) {
            return v;
        }
        if (Long.MIN_VALUE == v) {
            return Long.MIN_VALUE;
        }
        mConjuncts[0].nextWith(target);
        return _next();
    }

    public void close() {
        for (int i = 0; i < mConjuncts.length; i++) {
            mConjuncts[i].close();
        }
        super.close();
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("And[");
        for (int i = 0; i < mConjuncts.length; i++) {
            b.append(mConjuncts[i].toString());
            if ((i + 1) != mConjuncts.length) {
                b.append(", ");
            }
        }
        b.append("]");
        return b.toString();
    }

    public static PostingStream andAll(Collection conjuncts) {
        return andAll((PostingStream[]) conjuncts.toArray(EMPTY_ARRAY));
    }

    public static PostingStream andAll(PostingStream[] conjuncts) {
        // An empty array has nothing to intersect, so EMPTY is returned.
        if (0 == conjuncts.length) {
            return PostingStream.EMPTY;
        }
        for (int i = 0; i < conjuncts.length; i++) {
            // Any null or empty conjunct makes the whole intersection empty, so every non-null
            // stream is closed before EMPTY is returned.
            if ((null == conjuncts[i]) || conjuncts[i].isEmpty()) {
                // close them all
                for (int j = 0; j < conjuncts.length; j++) {
                    if (null != conjuncts[j]) {
                        conjuncts[j].close();
                    }
                }
                return PostingStream.EMPTY;
            }
        }
        // A single conjunct needs no wrapper and is returned itself.
        if (1 == conjuncts.length) {
            return conjuncts[0];
        }
        return new AndPostingStream(conjuncts);
    }
    
    public static PostingStream and(PostingStream conjunct1, PostingStream conjunct2) {
        return andAll(new PostingStream[] { conjunct1, conjunct2 });
    }
}
