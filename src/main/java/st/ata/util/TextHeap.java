package st.ata.util;

/**
 * Binary min-heap of Text keys: after build, element 0 has the smallest v by Text.compareTo.
 */
public class TextHeap {

    /** A heap entry keyed by v. */
    public static class Element {
        public Text v;

        public Element() {
        }
    }

    /** Arranges the first n elements of a into a heap. */
    public static void build(final Element[] a, final int n) {
        // The last node that has a child is n/2-1. For n = 10 that is node 4, whose child is node
        // 9.
        for (int i = n / 2 - 1; i >= 0; i--) {
            heapify(a, n, i);
        }
    }

    /** Sifts element i down, the subtrees below it being heaps already. */
    public static void heapify(final Element[] a, final int n, int i) {
        // A strict less-than lets a parent that equals its smaller child stay put, so equal keys
        // are not swapped.
        while (true) {
            final int l = 2 * i + 1;
            final int r = l + 1;
            int m = i;
            if (l < n && a[l].v.compareTo(a[m].v) < 0) {
                m = l;
            }
            if (r < n && a[r].v.compareTo(a[m].v) < 0) {
                m = r;
            }
            // Stops once neither child is smaller, since both subtrees below are heaps already.
            if (m == i) {
                return;
            }
            final Element t = a[i];
            a[i] = a[m];
            a[m] = t;
            i = m;
        }
    }
}
