/*
 * Merges several term streams into one. The streams are kept in an array that TextHeap arranges,
 * with slot 0 as the top whose term becomes this stream's v. next advances every stream whose head
 * equals the current term, so a term present in several inputs appears once, and then reads the
 * new top. For zero or one input, the mergeAll methods return EMPTY or that input instead of
 * building a wrapper.
 */
package st.ata.mc.index;

import java.util.Collection;

import st.ata.util.Text;
import st.ata.util.TextHeap;
import st.ata.util.X;

public class MergeTermStream extends TermStream {

    private final TermStream[] mDisjuncts;

    public MergeTermStream(TermStream[] disjuncts) {
        X.checkargs(0 < disjuncts.length);
        for (int i = 0; i < disjuncts.length; i++) {
            X.checkargs(null != disjuncts[i]);
        }
        mDisjuncts = disjuncts;
        TextHeap.build(disjuncts, disjuncts.length);
        v = disjuncts[0].v;        
    }

    public Text next() {
        checkOpen();
        // current is built before the loop and used for comparison, while v is reassigned only
        // after the loop.
        Text current = new Text(v);
        // A top stream at MAXTERMSTR is not advanced, which ends the loop.
        while ((!mDisjuncts[0].v.equals(MAXTERMSTR)) &&     (mDisjuncts[0].v.compareTo(current) == 0)) {
            mDisjuncts[0].next();
            TextHeap.heapify(mDisjuncts, mDisjuncts.length, 0); 
        }
        v = mDisjuncts[0].v;
        return v;
    }

    public void close() {
        for (int i = 0; i < mDisjuncts.length; i++) {
            mDisjuncts[i].close();
        }
        super.close();
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("Merge[");
        for (int i = 0; i < mDisjuncts.length; i++) {
            b.append(mDisjuncts[i].toString());
            if (i + 1 < mDisjuncts.length) {
                b.append(", ");
            }
        }
        b.append("]");
        return b.toString();
    }

    /**
     * Unlike the posting merge, this does not test inputs for emptiness or close them; when more
     * than one is passed, the constructor rejects null elements.
     */
    public static TermStream mergeAll(Collection disjuncts) {
        if (disjuncts.isEmpty()) {
            return TermStream.EMPTY;
        }
        if (disjuncts.size() == 1) {
            return (TermStream) disjuncts.iterator().next();
        }
        TermStream[] disjunctsArr = (TermStream[]) disjuncts.toArray(EMPTY_ARRAY);
        return new MergeTermStream(disjunctsArr);
    }

    public static TermStream mergeAll(TermStream[] disjuncts) {
        if (disjuncts.length == 0) {
            return TermStream.EMPTY;
        }
        if (disjuncts.length == 1) {
            return disjuncts[0];
        }
        return new MergeTermStream(disjuncts);
    }
    
}
