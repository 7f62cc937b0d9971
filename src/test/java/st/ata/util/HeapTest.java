package st.ata.util;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class HeapTest {

    private static Heap.Element[] elements(final long[] vs) {
        final Heap.Element[] a = new Heap.Element[vs.length];
        for (int i = 0; i < vs.length; i++) {
            a[i] = new Heap.Element();
            a[i].v = vs[i];
        }
        return a;
    }

    @Test
    public void rootIsSmallestForHeapAndLargestForHeap2() {
        // A fixed seed keeps the 50 values, duplicates included, the same on every run.
        final Random r = new Random(5);
        final long[] vs = new long[50];
        for (int i = 0; i < vs.length; i++) {
            vs[i] = r.nextInt(1000) - 500;
        }
        final long[] sorted = vs.clone();
        java.util.Arrays.sort(sorted);

        // take the root, retire it, sift: the roots come out in order (TaskManagerImpl's use)
        final Heap.Element[] min = elements(vs);
        // build orders the array in place; only index 0 is read afterwards.
        Heap.build(min, min.length);
        for (int i = 0; i < vs.length; i++) {
            assertEquals(sorted[i], min[0].v);
            // Long.MAX_VALUE sinks below every live value, so after 50 rounds the whole array
            // holds it.
            min[0].v = Long.MAX_VALUE;
            Heap.heapify(min, min.length, 0);
        }
        // MergePostingStream's use: exhausted streams hold Long.MIN_VALUE and sink
        final Heap.Element[] max = elements(vs);
        Heap2.build(max, max.length);
        for (int i = vs.length - 1; i >= 0; i--) {
            assertEquals(sorted[i], max[0].v);
            max[0].v = Long.MIN_VALUE;
            Heap2.heapify(max, max.length, 0);
        }
    }

    @Test
    public void textHeapRootIsSmallestTerm() {
        final String[] terms = { "pear", "apple", "zebra", "fig", "apple2", "kiwi" };
        final TextHeap.Element[] a = new TextHeap.Element[terms.length];
        for (int i = 0; i < terms.length; i++) {
            a[i] = new TextHeap.Element();
            a[i].v = new Text(terms[i]);
        }
        TextHeap.build(a, a.length);
        // "apple" comes before "apple2": a term sorts before any longer term it starts.
        final String[] expect = { "apple", "apple2", "fig", "kiwi", "pear", "zebra" };
        for (int i = 0; i < expect.length; i++) {
            assertEquals(expect[i], a[0].v.toString());
            // The single byte 127 is above every byte of the lowercase terms, so the retired
            // element sinks.
            a[0].v = new Text(new byte[] { 127 });
            TextHeap.heapify(a, a.length, 0);
        }
    }
}
