package st.ata.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;

import org.junit.Test;

public class TablesTest {

    @Test
    public void fpFreqTableIteratesAscendingAndKeepsOffsets() {
        final FPFreqTable t = new FPFreqTable();
        final int[] keys = { 40, -7, 1000, 3, Integer.MIN_VALUE, 0 };
        // Round 0 adds every key and rounds 1 and 2 only the even indexes, so Integer.MIN_VALUE,
        // 40 and 1000 reach 3 and the rest stay at 1.
        for (int r = 0; r < 3; r++) {
            for (int i = 0; i < keys.length; i++) {
                if (r == 0 || i % 2 == 0) {
                    t.incrFreq(keys[i]);
                }
            }
        }
        // 500 more keys, 64 apart, are added and removed again; remove returns the count a key
        // had, and -1 for a key never added.
        for (int i = 0; i < 500; i++) {
            t.incrFreq(i * 64 + 5000);
        }
        for (int i = 0; i < 500; i++) {
            assertEquals(1, t.remove(i * 64 + 5000));
        }
        assertEquals(-1, t.remove(12345));
        assertEquals(keys.length, t.size());
        // The iterator goes in ascending signed order, Integer.MIN_VALUE first, whatever the hash
        // order.
        final FPFreqTable.FPFreqIterator it = t.iterator();
        final int[] expectKeys = { Integer.MIN_VALUE, -7, 0, 3, 40, 1000 };
        final int[] expectFreq = { 3, 1, 1, 1, 3, 3 };
        for (int i = 0; i < expectKeys.length; i++) {
            // advance has to come before the first getFP.
            it.advance();
            assertEquals(expectKeys[i], it.getFP());
            assertEquals(expectFreq[i], it.getFreq());
        }
        assertFalse(it.advance());

        // the index builders' conventions: -1 outside the range or when filled (negative)
        t.overwriteFreq(40, -24);
        assertEquals(-1, t.get(40, 0, 1000));
        // The upper bound is exclusive: 1000 is outside [0, 1000) but inside [0, 1001).
        assertEquals(-1, t.get(1000, 0, 1000));
        assertEquals(3, t.get(1000, 0, 1001));
        // a batch buffer of [key, count, count slots]: offsets of the first slots
        final ByteBuffer bb = ByteBuffer.allocate(64);
        // Each record is the key, its count and 8 bytes per slot: key 3 at 0 has two slots, so key
        // 40 starts at 0 + 8 + 16 = 24.
        bb.putInt(0, 3).putInt(4, 2).putInt(24, 40).putInt(28, 1).putInt(40, 1000).putInt(44, 0);
        bb.limit(48);
        assertEquals(8, t.calculateOffset(3, bb, 3));
        assertEquals(32, t.calculateOffset(40, bb, 3));
        // A count of 0 gives an offset equal to the limit, 48.
        assertEquals(48, t.calculateOffset(1000, bb, 3));
    }

    @Test
    public void longArraysKeepDescendingResultLists() {
        // QueryRunner's list: descending docids with a count and insertion points
        final long[] a = new long[6];
        int count = 0;
        final long[] docids = { 50, 90, 10, 70, 30 };
        for (int i = 0; i < docids.length; i++) {
            // A missing value gives -(insertion point) - 1, so -pos - 1 is where it goes; count is
            // the number of live entries, and a[5] stays 0.
            final int pos = LongArrays.binarySearchDescending(a, docids[i], 0, count);
            LongArrays.insert(a, docids[i], -pos - 1, count++);
        }
        assertArrayEquals(new long[] { 90, 70, 50, 30, 10, 0 }, a);
        assertEquals(2, LongArrays.binarySearchDescending(a, 50, 0, count));
        assertEquals(2, LongArrays.interpolatedSearchDescending(a, 50, 0, count));
        // 40 is missing and would go at index 3, between 50 and 30, hence -4.
        assertEquals(-4, LongArrays.interpolatedSearchDescending(a, 40, 0, count));
        // delete takes the count before the removal; 70 at index 1 goes and the rest shift left.
        LongArrays.delete(a, 1, count--);
        assertArrayEquals(new long[] { 90, 50, 30, 10 }, java.util.Arrays.copyOf(a, count));
        LongArrays.sortAscending(a, 0, count);
        // After the ascending sort (10, 30, 50, 90), 40 would go at index 2, hence -3.
        assertEquals(-3, LongArrays.binarySearchAscending(a, 40, 0, count));
        assertEquals(3, LongArrays.interpolatedSearchAscending(a, 90, 0, count));
    }
}
