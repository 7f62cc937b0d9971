/*
 * Unions several posting streams into one descending docid stream, keeping the disjuncts in an
 * array that Heap2 arranges as a heap. Slot 0 is read as the top: its current docid is this
 * stream's v. Advancing means moving that top stream and re-heapifying until the top is at or
 * below the target. A docid held by several disjuncts comes out once, because next asks for
 * anything below the current value; mergeAll filters out empty inputs before a heap is built.
 */
package st.ata.mc.index;

import java.util.ArrayList;
import java.util.Collection;

import st.ata.util.Heap2;
import st.ata.util.X;

public class MergePostingStream extends PostingStream {

    private final PostingStream[] mDisjuncts;

    protected MergePostingStream(PostingStream[] disjuncts) {
        X.checkargs(disjuncts.length > 0);
        for (int i = 0; i < disjuncts.length; i++) {
            assert null != disjuncts[i];
        }
        mDisjuncts = disjuncts;
        // The heap has to be built before slot 0 is read, so v is taken only afterward.
        Heap2.build(disjuncts, disjuncts.length);
        v = disjuncts[0].v;        
    }

    public long next() {    
        checkOpen();
        if (Long.MIN_VALUE == v) {
            return Long.MIN_VALUE;
        }
        // Asking for docids of at most v - 1 moves every disjunct still sitting on v, which
        // collapses duplicates. Example: disjuncts 9,5 and 9,4 give 9, then 5 once both 9s are
        // passed. v is not Long.MIN_VALUE here, so v - 1 cannot wrap around.
        return _nextWith((Long.MIN_VALUE == v) ? Long.MIN_VALUE : (v - 1));
    }

    public long _nextWith(long target) {
        // this is the fast path where the first stream has
        // something we are looking for.
        if (v <= target) {
            return v;
        }
        // Ends when the top is exhausted or already at or below the target. Each moved stream is
        // sifted down from the root before the next check.
        while ((Long.MIN_VALUE != mDisjuncts[0].v) && (mDisjuncts[0].v > target)) {
            mDisjuncts[0].nextWith(target);
            Heap2.heapify(mDisjuncts, mDisjuncts.length, 0);
        }
        v = mDisjuncts[0].v;
        return v;
    }

    public long nextWith(long target) {
        checkOpen();
        if (v == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        return _nextWith(target);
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

    public static PostingStream mergeAll(Collection disjuncts) {
        return mergeAll((PostingStream[]) disjuncts.toArray(EMPTY_ARRAY));
    }

    public static PostingStream mergeAll(PostingStream[] disjuncts) {
        ArrayList nonEmptyPostingStreams = new ArrayList();
        for (int i = 0; i < disjuncts.length; i++) {
            assert null != disjuncts[i];
            if (!disjuncts[i].isEmpty()) {
                nonEmptyPostingStreams.add(disjuncts[i]);
            } else {
                // Empty disjuncts are closed here because the merged stream's close reaches only
                // the disjuncts it keeps.
                disjuncts[i].close();
            }
        }
        if (nonEmptyPostingStreams.size() == 0) {
            return PostingStream.EMPTY;
        }
        // With one survivor no heap is needed, and that stream is returned unwrapped.
        if (nonEmptyPostingStreams.size() == 1) {
            return (PostingStream) nonEmptyPostingStreams.get(0);
        }
        PostingStream[] nonEmptyDisjuncts = (PostingStream[]) nonEmptyPostingStreams.toArray(new PostingStream[nonEmptyPostingStreams.size()]);
        return new MergePostingStream(nonEmptyDisjuncts);
    }

    public static PostingStream merge(PostingStream disjunct1, PostingStream disjunct2) {
        return mergeAll(new PostingStream[] { disjunct1, disjunct2 });
    }
}
