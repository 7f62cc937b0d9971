package st.ata.util;

/**
 * Binary max-heap over an array: after build, element 0 has the largest v.
 */
public class Heap2 {

    /** Arranges the first n elements of a into a heap. */
    public static void build(final Heap.Element[] a, final int n) {
        // The same order as Heap.build, with only the comparison reversed.
        for (int i = n / 2 - 1; i >= 0; i--) {
            heapify(a, n, i);
        }
    }

    /** Sifts element i down, the subtrees below it being heaps already. */
    public static void heapify(final Heap.Element[] a, final int n, int i) {
        while (true) {
            final int l = 2 * i + 1;
            final int r = l + 1;
            int m = i;
            // Strict greater-than, so an equal child does not displace its parent.
            if (l < n && a[l].v > a[m].v) {
                m = l;
            }
            if (r < n && a[r].v > a[m].v) {
                m = r;
            }
            if (m == i) {
                return;
            }
            final Heap.Element t = a[i];
            a[i] = a[m];
            a[m] = t;
            i = m;
        }
    }
}
