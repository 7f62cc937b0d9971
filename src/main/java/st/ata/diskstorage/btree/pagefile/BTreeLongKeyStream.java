/*
 * Streams a B-tree's keys from highest to lowest as a posting stream. Keys are fetched from
 * BTreeImpl in batches of up to 100, sorted ascending, stripped of removal markers and repeats,
 * and consumed from the top of the buffer. When the buffer empties, the next batch is fetched from
 * the current target downward. Long.MIN_VALUE marks the end of the stream.
 */
package st.ata.diskstorage.btree.pagefile;

import java.util.Arrays;

import st.ata.mc.index.PostingStream;

public class BTreeLongKeyStream extends PostingStream {
    private static final int BUFFER_SZ = 100;
    private final long [] mEntries = new long[BUFFER_SZ];;
    private int mEntriesCount = 0;
    private final BTreeImpl mBTree;

    public BTreeLongKeyStream(BTreeImpl t, Object lock) {
        mBTree = t;
        rewind();
    }

    public long next() {
        // Asks for the next key at most v - 1; once v is Long.MIN_VALUE the stream stays ended.
        return nextWith(v > Long.MIN_VALUE ? v -1 : Long.MIN_VALUE);
    }

    public long nextWith(long target) {
        checkOpen();

        if (v == Long.MIN_VALUE) return Long.MIN_VALUE;
        // Pops keys off the buffer's top until one is at or below target.
        while (target < v) {
            if (mEntriesCount <= 0) {
                // Refills from target downward; an empty batch ends the stream.
                loadNextData(target);
                if (mEntriesCount <= 0) {
                    v = Long.MIN_VALUE;
                    return v;
                }
            }

            --mEntriesCount;
            v = mEntries[mEntriesCount];
        }

        return v;
    }

    private void rewind() {
        mOpen = true;
        // The first batch scans from the start of the tree rather than from a bound.
        initializeData();
        next();
    }

    private final void initializeData() {
        mEntriesCount = mBTree.get(Long.MAX_VALUE, Long.MIN_VALUE, mEntries, true);
        processEntries();
    }

    private final void loadNextData(long docid) {
        mEntriesCount = mBTree.get(docid, Long.MIN_VALUE, mEntries, false);
        processEntries();
    }

    private final void processEntries() {
        if (mEntriesCount == 0) {
            v = Long.MIN_VALUE;
        } else {
            //sort oldest to newest
            Arrays.sort(mEntries, 0, mEntriesCount);
            int size=0;
            long oldvalue = Long.MIN_VALUE;
            //remove the deleted entries
            for ( int i = 0; i < mEntriesCount; ++i) {
                // Keeping only values above the previous one drops Long.MIN_VALUE markers and
                // repeats; 3, 3, 7 becomes 3, 7.
                if (mEntries[i] != Long.MIN_VALUE && mEntries[i] > oldvalue) {
                    mEntries[size++] = mEntries[i];
                    oldvalue = mEntries[i];
                }
            }
            mEntriesCount = size;
        }
    }
}
