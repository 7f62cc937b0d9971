package st.ata.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A map from fingerprints (longs) to objects. 32-bit fingerprints are kept in the top half of the
 * key, as FPGenerator.std32 gives them.
 */
public class FPTable {

    private final HashMap mMap = new HashMap();

    public FPTable() {
    }

    public Object get(final long fp) {
        return mMap.get(Long.valueOf(fp));
    }

    public Object put(final long fp, final Object o) {
        return mMap.put(Long.valueOf(fp), o);
    }

    public int size() {
        return mMap.size();
    }

    /** The top 32 bits of every key, in ascending order. */
    public int[] intKeyArray() {
        final int[] a = new int[mMap.size()];
        int i = 0;
        for (final Iterator it = mMap.keySet().iterator(); it.hasNext();) {
            // The unsigned shift takes the top half and the int cast keeps its sign, so negative
            // fingerprints sort first.
            a[i++] = (int) (((Long) it.next()).longValue() >>> 32);
        }
        Arrays.sort(a);
        return a;
    }
}
