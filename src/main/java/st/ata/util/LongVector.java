/*
 * Stores primitive longs in one backing array whose first mCount slots are live; everything past
 * mCount is spare capacity, and each mutator keeps that prefix contiguous by shifting or
 * compacting. insertElementAt, addElement and setSize call ensureCapacity before writing, and it
 * grows the array by a factor of 1.5. The sorted helpers pass the range 0..size() to LongArrays
 * and assume the caller keeps the contents in the order they expect.
 */
package st.ata.util;

import java.util.NoSuchElementException;

import st.ata.mc.error.MailClientException;

/**
 * Growable vector of primitive longs.
 */
public class LongVector implements Cloneable {

    /**
     * Backing storage; only indexes below mCount hold live elements, and its length is the
     * capacity.
     */
    private long[] mElements;

    /**
     * Number of live elements; mutators keep it no larger than mElements.length.
     */
    private int    mCount;

    public LongVector() {
        this(10);
    }

    public LongVector(int initialCapacity) {
        X.checkargs(initialCapacity >= 2);

        mElements = new long[initialCapacity];
    }

    /**
     * Uses the given array itself as storage with every slot live, so writes through this vector
     * show in the caller's array until growth or trimming replaces it.
     */
    public LongVector(long[] elements) {
        mElements = elements;
        mCount = mElements.length;
    }

    public void clear() {
        mCount = 0;
    }

    public long[] getElements() {
        long[] arr = new long[mCount];
        copyInto(arr);

        return arr;
    }

    /**
     * The target must hold at least size() elements; the assertion checks this only when
     * assertions are enabled, otherwise System.arraycopy throws IndexOutOfBoundsException.
     */
    public void copyInto(long[] anArray) {
        assert anArray.length >= mCount : "len:" + anArray.length + "count:"
                + mCount;

        System.arraycopy(mElements, 0, anArray, 0, mCount);
    }

    /**
     * After trimming, the capacity equals the size and may be zero, which ensureCapacity handles
     * by restarting growth from 2.
     */
    public void trimToSize() {
        if (mCount != mElements.length) {
            long[] tmp = new long[mCount];
            copyInto(tmp);
            mElements = tmp;
        }
    }

    public void ensureCapacity(int min) {
        if (min <= mElements.length) {
            return;
        }

        int newCap = mElements.length;
        // Lengths 0 and 1 would never grow under the factor of 1.5 (1.5 truncates to 1), so growth
        // starts from 2.
        if (mElements.length < 2) {
            newCap = 2;
        }

        // Multiplies by 1.5 until min fits: capacity 10 with min 11 gives 15, and capacity 2 with
        // min 5 goes 3, 4, 6.
        do {
            newCap = (int) (1.5 * newCap);
        } while (newCap < min);

        long[] tmp = new long[newCap];
        copyInto(tmp);
        mElements = tmp;
    }

    /**
     * Growing zero-fills the new slots, because clears and removals leave stale values past
     * mCount; shrinking only lowers the count.
     */
    public void setSize(int newSize) {
        if (mCount < newSize) {
            ensureCapacity(newSize);
            for (int i = mCount; i < newSize; ++i) {
                mElements[i] = ((long) 0);
            }
        }

        mCount = newSize;
    }

    public int capacity() {
        return mElements.length;
    }

    public int size() {
        return mCount;
    }

    public boolean isEmpty() {
        return mCount == 0;
    }

    /**
     * The enumeration reads mCount and mElements live rather than from a snapshot, so changes made
     * while enumerating show in what it returns.
     */
    public LongEnumeration elements() {
        return new LongEnumeration() {
            private int mIndex = 0;

            public boolean hasMoreElements() {
                return mIndex < mCount;
            }

            public long nextElement() {
                if (mCount <= mIndex) {
                    throw new java.util.NoSuchElementException();
                }
                return mElements[mIndex++];
            }
        };
    }

    public boolean contains(long elem) {
        return indexOf(elem, 0) != -1;
    }

    public int indexOf(long elem) {
        return indexOf(elem, 0);
    }

    /** Linear search starting at index. */
    public int indexOf(long elem, int index) {
        for (int i = index; i < mCount; ++i) {
            if (elem == mElements[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear search of a descending range; returns the index of target, or
     * (-(insertion point) - 1) if it is not found.
     */
    public int searchDescending(int start, int end, long target) {
        // end is clamped to size(), and the scan stops at the first element smaller than target.
        // For [9, 7, 4] and target 5, index 2 holds 4, so it returns -3; target 2 runs off the end
        // and returns -4.
        final int count = end < mCount ? end : mCount;

        for (int i = start; i < count; i++) {
            if (mElements[i] == target) {
                return i; // found
            } else if (mElements[i] < target)
                                    return -i - 1;
        }

        return -count - 1;
    }

    public int lastIndexOf(long elem) {
        return lastIndexOf(elem, mCount);
    }

    /**
     * index is exclusive: the search starts at index - 1 and moves toward 0.
     */
    public int lastIndexOf(long elem, int index) {
        for (int i = index - 1; i >= 0; --i) {
            if (elem == mElements[i]) {
                return i;
            }
        }
        return -1;
    }

    public long elementAt(int index) {
        if (index < 0 || mCount <= index) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        return mElements[index];
    }

    public long firstElement() {
        if (mCount == 0) {
            throw new java.util.NoSuchElementException();
        }
        return mElements[0];
    }

    public long lastElement() {
        if (mCount == 0) {
            throw new java.util.NoSuchElementException();
        }
        return mElements[mCount - 1];
    }

    public void setElementAt(long elem, int index) {
        if (index < 0 || mCount <= index) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        mElements[index] = elem;
    }

    public long removeElementAt(int index) {
        if (index < 0 || mCount <= index) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        long removed = mElements[index];
        System.arraycopy(mElements, index + 1, mElements, index, mCount
                - (index + 1));
        --mCount;

        return removed;
    }

    public void insertElementAt(long elem, int index) {
        if (index < 0 || mCount < index) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        // Capacity is ensured before the tail shifts right so the shift has room; index may equal
        // size() to append.
        ensureCapacity(mCount + 1);
        System
                .arraycopy(mElements, index, mElements, index + 1, mCount
                        - index);

        mElements[index] = elem;
        ++mCount;
    }

    public void addElement(long elem) {
        ensureCapacity(mCount + 1);
        mElements[mCount++] = elem;
    }

    public int removeElement(long elem) {
        int i = indexOf(elem);
        if (i == -1) {
            return -1;
        }
        removeElementAt(i);
        return i;
    }

    /**
     * Compacts in place, with j as the write position for kept elements; i - j is the number
     * removed. [1, 2, 1, 3] with elem 1 becomes [2, 3] and returns 2.
     */
    public int removeAll(long elem) {
        int i = 0;
        int j = 0;
        for (; i < mCount; ++i) {
            if (mElements[i] != elem) {
                if (i != j) {
                    mElements[j] = mElements[i];
                }
                ++j;
            }
        }
        mCount = j;
        return i - j;
    }

    public void removeAllElements() {
        mCount = 0;
    }

    public Object clone() {
        try {
            LongVector result = (LongVector) super.clone();
            // The backing array is cloned so the copy and the original don't share storage;
            // super.clone carries mCount over.
            result.mElements = (long[]) mElements.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            assert false;
        }
        return null; // for compiler
    }

    public void sortAscending() {
        LongArrays.sortAscending(mElements, 0, size());
    }

    public void sortDescending() {
        LongArrays.sortDescending(mElements, 0, size());
    }

    public int binarySearchAscending(long l) {
        return LongArrays.binarySearchAscending(mElements, l, 0, size());
    }

    public int binarySearchDescending(long l) {
        return LongArrays.binarySearchDescending(mElements, l, 0, size());
    }

    public int binarySearchAscending(int start, int end, long l) {
        return LongArrays.binarySearchAscending(mElements, l, start, end);
    }

    public int binarySearchDescending(int start, int end, long l) {
        return LongArrays.binarySearchDescending(mElements, l, start, end);
    }

    public int interpolatedSearchAscending(long l) {
        return LongArrays.interpolatedSearchAscending(mElements, l, 0, size());
    }

    public int interpolatedSearchDescending(long l) {
        return LongArrays.interpolatedSearchDescending(mElements, l, 0, size());
    }

    public int interpolatedSearchAscending(int start, int end, long l) {
        return LongArrays.interpolatedSearchAscending(mElements, l, start, end);
    }

    public int interpolatedSearchDescending(int start, int end, long l) {
        return LongArrays
                .interpolatedSearchDescending(mElements, l, start, end);
    }

    /**
     * A value already present returns its found index and is not inserted; a negative result is
     * decoded as -(insertion point) - 1, so -3 for 4 in [1, 3, 5] gives position 2 and 5 shifts
     * right.
     */
    public int insertElementAscending(long l) {
        int pos = binarySearchAscending(l);
        if (pos < 0) {
            {
                pos = -pos - 1;
                if (pos < size()) {
                    insertElementAt(l, pos);
                } else {
                    addElement(l);
                }
            }
        }
        return pos;
    }

    /**
     * Mirror of insertElementAscending for a descending vector, decoding the negative result the
     * same way.
     */
    public int insertElementDescending(long l) {
        int pos = binarySearchDescending(l);
        if (pos < 0) {
            {
                pos = -pos - 1;
                if (pos < size()) {
                    insertElementAt(l, pos);
                } else {
                    addElement(l);
                }
            }
        }
        return pos;
    }

    public void insertElementsDescending(long[] l) {
        for (int i = 0; i < l.length; i++)
            insertElementDescending(l[i]);
    }

    public void insertElementsAscending(long[] l) {
        for (int i = 0; i < l.length; i++)
            insertElementAscending(l[i]);
    }

    /**
     * Both this vector and l must be ascending. They are walked together like a merge: k reads, i
     * writes kept elements, and j skips l values smaller than the current element. j stays put on
     * a match, so every copy of a matched value is removed; [1, 2, 2, 5] with l = [2, 4] leaves
     * [1, 5].
     */
    public void removeElementsAscending(long[] l) {
        final int len = size();
        int i = 0, j = 0, k = 0;
        while (k < len) {
            if (j < l.length) {
                if (l[j] < mElements[k]) {
                    ++j;
                    continue;
                }
                if (l[j] == mElements[k]) {
                    ++k;
                    continue;
                }
            }
            // Reached when l is used up or l[j] is above the current element, so the element is
            // kept.
            mElements[i++] = mElements[k++];
        }
        setSize(i);

    }

    /**
     * Same merge for descending order, so l values larger than the current element are skipped.
     */
    public void removeElementsDescending(long[] l) {
        final int len = size();
        int i = 0, j = 0, k = 0;
        while (k < len) {
            if (j < l.length) {
                if (l[j] > mElements[k]) {
                    ++j;
                    continue;
                }
                if (l[j] == mElements[k]) {
                    ++k;
                    continue;
                }
            }
            mElements[i++] = mElements[k++];
        }
        setSize(i);
    }

    /**
     * Removes only adjacent repeats, so values end up unique only when equal values sit together,
     * as after sorting; [3, 3, 4, 4, 4, 7] becomes [3, 4, 7].
     */
    public void removeDuplicates() {
        if (mCount > 1) {
            int i = 0;
            int j = 1;

            while (j < mCount) {
                if (mElements[i] == mElements[j]) {
                    j++;
                    continue;
                } else {
                    // i marks the last kept value, and each new distinct value is copied just
                    // after it.
                    mElements[++i] = mElements[j++];
                }
            }

            mCount = i + 1;
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append('[');

        for (int i = 0; i < mCount; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(String.valueOf(mElements[i]));
        }
        sb.append(']');

        return sb.toString();
    }

    public static LongVector newInstance(long[] docids) {
        LongVector lv = new LongVector(docids);
        return lv;
    }

    /**
     * Each string must parse as a decimal long; the first one that fails is wrapped in a
     * MailClientException.
     */
    public static LongVector newInstance(String[] stringDocids) {
        long[] docids = new long[stringDocids.length];
        for (int i = 0; i < stringDocids.length; i++) {
            try {
                docids[i] = Long.parseLong(stringDocids[i]);
            } catch (NumberFormatException e) {
                throw new MailClientException(0, e);
            }
        }
        LongVector lv = new LongVector(docids);
        return lv;
    }
}
