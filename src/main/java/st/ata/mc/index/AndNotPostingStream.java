/*
 * Yields the docids of one posting stream that do not occur in a second one, in the descending
 * order that nextWith assumes, with Long.MIN_VALUE marking the end. The constructor, next and
 * nextWith each move the positive stream first and then call _next, which skips every positive
 * docid the negative stream also holds. The fields p and n keep the current docids of the two
 * inner streams between calls, and close closes both inner streams.
 */
package st.ata.mc.index;

import st.ata.util.X;

public class AndNotPostingStream extends PostingStream {

    private final PostingStream mPositive;
    
    private final PostingStream mNegative;

    private long p;
    
    private long n;

    protected AndNotPostingStream(PostingStream positive, PostingStream negative) { 
        X.checkargs(null != positive);
        X.checkargs(null != negative);
        mPositive = positive;
        mNegative = negative;
        // Seeds the cached heads from the inner streams' current values, so that _next can start
        // without advancing either stream.
        p = positive.v;
        n = negative.v;
        _next();
    }

    public long next() { 
        checkOpen();       
        if (Long.MIN_VALUE == v) {
            return Long.MIN_VALUE;
        }
        p = mPositive.next();
        return _next();
    }

    // advance until the positive stream is at a docid the negative stream lacks
    private long _next() { 
        // The negative stream is moved only while its head is at or above p. After nextWith(p) it
        // sits at or below p, so n == p means p is excluded and the positive stream steps on.
        // Example: positive 7,5 and negative 7 make n 7 and move p to 5, then n drops below 5 and
        // 5 is returned.
        while ((Long.MIN_VALUE != p) && (n >= p)) {
            n = mNegative.nextWith(p);
            if (n < p) {
                break;
            }
            p = mPositive.next();
        }
        v = p; 
        return v;
    }

    public long nextWith(long target) { 
        checkOpen();        
        if (v <= target) {
            return v;
        }
        if (Long.MIN_VALUE == v) {
            return Long.MIN_VALUE;
        }
        // Both streams jump to the target before _next reconciles them, so n does not lag above p.
        p = mPositive.nextWith(target);

        n = mNegative.nextWith(target);

        return _next();
    }

    public void close() {
        mPositive.close();
        mNegative.close();
        super.close();
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("AndNot[");
        b.append(mPositive.toString());
        b.append(", ");
        b.append(mNegative.toString());
        b.append("]");
        return b.toString();
    }

    /**
     * Returns EMPTY when positive is null or empty, closing whatever was passed, and returns
     * positive unwrapped when there is nothing to subtract. A wrapper is built only when both
     * sides have docids.
     */
    public static PostingStream andnot(PostingStream positive, PostingStream negative) {
        if ((null == positive) || positive.isEmpty()) {
            if (null != positive) {
                positive.close();
            }
            if (null != negative) {
                negative.close();
            }    
            return PostingStream.EMPTY;
        }        

        if ((null == negative) || negative.isEmpty()) {
            if (null != negative) {
                negative.close();
            }
            return positive;
        }

        return new AndNotPostingStream(positive, negative);
    }


}
