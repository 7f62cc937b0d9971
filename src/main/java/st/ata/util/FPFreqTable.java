package st.ata.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A table from int fingerprints to int counts, iterated in ascending key order. Index builders
 * reuse the counts as buffer offsets (overwriteFreq), with two conventions: 1 stands for "not
 * placed yet, compute with calculateOffset" and a negative value for "all slots filled".
 */
public class FPFreqTable {

    /** Walks the keys in ascending order; start with advance(). */
    public interface FPFreqIterator {
        boolean advance();

        int getFP();

        int getFreq();
    }

    private int[] mKeys = new int[64];

    private int[] mVals = new int[64];

    private boolean[] mUsed = new boolean[64];

    private int mSize;

    private ByteBuffer mOffsetBuffer;

    private int mOffsetLimit;

    private int[] mOffsetKeys;

    private int[] mOffsets;

    public FPFreqTable() {
    }

    /**
     * Multiplies and folds the high half down before masking; the mask works because the length is
     * a power of two.
     */
    private int slot(final int key) {
        int h = key * 0x9E3779B9;
        h ^= h >>> 16;
        return h & (mKeys.length - 1);
    }

    /** The slot holding key, or the free slot where it would go. */
    private int find(final int key) {
        int i = slot(key);
        // Linear probing; the loop ends because the load check keeps at least half the slots free.
        while (mUsed[i] && mKeys[i] != key) {
            i = (i + 1) & (mKeys.length - 1);
        }
        return i;
    }

    private void grow() {
        final int[] keys = mKeys;
        final int[] vals = mVals;
        final boolean[] used = mUsed;
        mKeys = new int[keys.length * 2];
        mVals = new int[keys.length * 2];
        mUsed = new boolean[keys.length * 2];
        for (int j = 0; j < keys.length; j++) {
            if (used[j]) {
                // Slots depend on the array length, so every key is probed again in the new
                // arrays.
                final int i = find(keys[j]);
                mUsed[i] = true;
                mKeys[i] = keys[j];
                mVals[i] = vals[j];
            }
        }
    }

    public void incrFreq(final int key) {
        int i = find(key);
        if (!mUsed[i]) {
            // Grows before the table would pass half full, so the 33rd key in 64 slots doubles it
            // to 128.
            if (2 * (mSize + 1) > mKeys.length) {
                grow();
                // The slot found before growing points into the old arrays.
                i = find(key);
            }
            mUsed[i] = true;
            mKeys[i] = key;
            // Starts at 0 so the increment below makes the first count 1.
            mVals[i] = 0;
            mSize++;
        }
        mVals[i]++;
    }

    /** The value of key, -1 if absent. */
    public int get(final int key) {
        final int i = find(key);
        return mUsed[i] ? mVals[i] : -1;
    }

    /**
     * The value of key if key is in [from, toExcl) and its value is not negative; else -1.
     */
    public int get(final int key, final int from, final int toExcl) {
        if (key < from || key >= toExcl) {
            return -1;
        }
        final int v = get(key);
        // A negative value means all slots are filled, so it reads as -1 like an absent key.
        return v < 0 ? -1 : v;
    }

    /** Sets the value of a key that is present. */
    public void overwriteFreq(final int key, final int value) {
        final int i = find(key);
        // The key must already be present: a new key put here would bypass mSize and the load
        // check.
        X.checkargs(mUsed[i]);
        mVals[i] = value;
    }

    /** Removes key and returns its value, -1 if absent. */
    public int remove(final int key) {
        int i = find(key);
        if (!mUsed[i]) {
            return -1;
        }
        final int v = mVals[i];
        mUsed[i] = false;
        mSize--;
        // close the gap so later keys of the same probe run stay reachable
        int j = i;
        while (true) {
            j = (j + 1) & (mKeys.length - 1);
            if (!mUsed[j]) {
                break;
            }
            final int s = slot(mKeys[j]);
            // Entry j may move into the gap at i only if its home slot s is not in (i, j], taken
            // cyclically; otherwise it would land before its home and become unreachable.
            final boolean between = i <= j ? (i < s && s <= j) : (i < s || s <= j);
            if (!between) {
                mUsed[i] = true;
                mKeys[i] = mKeys[j];
                mVals[i] = mVals[j];
                mUsed[j] = false;
                // The slot j just emptied is now the gap to fill.
                i = j;
            }
        }
        return v;
    }

    public int size() {
        return mSize;
    }

    /**
     * The offset of the first slot of key in buf, a batch of records [key, count, count 8-byte
     * slots] from position 0 to the limit, written in ascending key order from the key from.
     */
    public int calculateOffset(final int key, final ByteBuffer buf, final int from) {
        // The cached index is reused while the buffer, its limit and its first key are unchanged.
        if (buf != mOffsetBuffer || buf.limit() != mOffsetLimit || mOffsetKeys == null
                || mOffsetKeys.length == 0 || mOffsetKeys[0] != from) {
            index(buf);
        }
        final int i = Arrays.binarySearch(mOffsetKeys, key);
        // -1 when key has no record in the batch.
        return i < 0 ? -1 : mOffsets[i];
    }

    private void index(final ByteBuffer buf) {
        int n = 0;
        int[] keys = new int[64];
        int[] offsets = new int[64];
        // Each record is an 8-byte header of key and count, then count 8-byte slots; a count of 3
        // puts the next record 32 bytes on.
        for (int pos = 0; pos + 8 <= buf.limit(); pos += 8 + 8 * buf.getInt(pos + 4)) {
            if (n == keys.length) {
                keys = Arrays.copyOf(keys, 2 * n);
                offsets = Arrays.copyOf(offsets, 2 * n);
            }
            keys[n] = buf.getInt(pos);
            // The offset points past the header, at the first slot.
            offsets[n] = pos + 8;
            n++;
        }
        mOffsetKeys = Arrays.copyOf(keys, n);
        mOffsets = Arrays.copyOf(offsets, n);
        mOffsetBuffer = buf;
        mOffsetLimit = buf.limit();
    }

    public FPFreqIterator iterator() {
        final int[] keys = new int[mSize];
        int n = 0;
        for (int i = 0; i < mKeys.length; i++) {
            if (mUsed[i]) {
                keys[n++] = mKeys[i];
            }
        }
        // Keys are copied and sorted here once, so the iteration is ascending whatever the slot
        // order.
        Arrays.sort(keys);
        return new FPFreqIterator() {
            // Starts before the first key; advance() must be called before getFP().
            private int mIdx = -1;

            public boolean advance() {
                return ++mIdx < keys.length;
            }

            public int getFP() {
                return keys[mIdx];
            }

            public int getFreq() {
                // Reads the value now, so an overwriteFreq made after iterator() is seen and a
                // removed key reads -1.
                return get(keys[mIdx]);
            }
        };
    }
}
