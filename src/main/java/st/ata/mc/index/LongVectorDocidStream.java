/*
 * Turns a LongVector of docids into a posting stream by walking an index over it, with
 * Long.MIN_VALUE reported once the index passes the end. nextWith searches forward through the
 * remaining slots with the vector's descending search methods, so the vector has to be sorted
 * descending. The newInstance methods wrap each vector and combine the results through
 * MergePostingStream.
 */
package st.ata.mc.index;

import java.util.Collection;

import st.ata.util.LongVector;

public class LongVectorDocidStream extends PostingStream {

    /**
     * Above this many remaining entries nextWith bisects, and at or below it nextWith scans. With
     * 20 left it bisects; with 5 left it scans.
     */
    private static int BINARY_SEARCH_WORTHWHILE_COUNT = 8; 

    private int mIndex = 0;

    private LongVector mLongVector;
    
    private int mLongVectorSize;
    
    protected LongVectorDocidStream(LongVector v) {
        mLongVector = v;
        mLongVectorSize = mLongVector.size();
        this.v = _get();
    }

    public long get() {        
        checkOpen();
        return _get();        
    }

    /**
     * Sets v as a side effect, so every method that moves mIndex keeps the shared current value in
     * step.
     */
    private long _get() { 
        v = ((mIndex < mLongVectorSize)
             ? mLongVector.elementAt(mIndex)
             : Long.MIN_VALUE);
        return v;
    }

    public long next() { 
        checkOpen();
        // The guard keeps mIndex from growing past the size, so repeated calls at the end keep
        // returning Long.MIN_VALUE.
        if (mIndex < mLongVectorSize) { 
            mIndex++;
        }
        return _get();
    }

    public long nextWith(long target) {
        checkOpen();       

        if (mIndex < mLongVectorSize) { 
            // Only the range from the current index to the size is searched, so the stream never
            // moves backward.
            if ((mLongVectorSize - mIndex) > BINARY_SEARCH_WORTHWHILE_COUNT) {
                mIndex = mLongVector.binarySearchDescending(mIndex, mLongVectorSize, target);
            } else {
                mIndex = mLongVector.searchDescending(mIndex, mLongVectorSize, target);
            }
            // a negative result encodes the insertion point
            if (mIndex < 0) { 
                mIndex = -(mIndex + 1);
            }
        }
        return _get();
    }

    public boolean isEmpty() { 
        checkOpen();    
        return mIndex >= mLongVectorSize;
    }

    public void close() { 
        // Moving the index to the end makes the stream report no further docids.
        mIndex = mLongVectorSize;
        super.close();
    }

    public static
    PostingStream newInstance(Collection lvs) {
        return newInstance((LongVector[]) lvs.toArray(new LongVector[lvs.size()]));
    }

    public static
    PostingStream newInstance(LongVector[] lv) {
        PostingStream[] result = new PostingStream[lv.length];
        for (int i = 0; i < lv.length; i++) {
            result[i] = new LongVectorDocidStream(lv[i]);
        }
        return MergePostingStream.mergeAll(result);
    }
    
    public static
    PostingStream newInstance(LongVector lv) {
        return newInstance(new LongVector[] { lv });
    }

}
