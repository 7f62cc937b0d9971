/*
 * Maps keys to values held through soft references, all registered on one queue. Every get, put,
 * remove, size and entrySet first purges the entries whose references the collector has cleared,
 * so the backing HashMap shrinks as values are reclaimed. containsKey goes through get, so a key
 * whose value was collected counts as absent.
 */
package st.ata.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values are held softly: the collector may drop an entry when memory runs short, and
 * the map then behaves as if it had been removed.
 */
public class SoftValueCache extends AbstractMap {

    private static class Ref extends SoftReference {
        /**
         * Kept so that purge can find the map slot of a cleared reference, whose referent is
         * already gone.
         */
        final Object mKey;

        Ref(final Object key, final Object value, final ReferenceQueue q) {
            super(value, q);
            mKey = key;
        }
    }

    private final HashMap mMap = new HashMap();

    private final ReferenceQueue mQueue = new ReferenceQueue();

    public SoftValueCache() {
    }

    private void purge() {
        Ref r;
        while ((r = (Ref) mQueue.poll()) != null) {
            // A key put again after its old value was cleared maps to a newer Ref, so the slot is
            // removed only if it still holds this one.
            if (mMap.get(r.mKey) == r) {
                mMap.remove(r.mKey);
            }
        }
    }

    public Object get(final Object key) {
        purge();
        final Ref r = (Ref) mMap.get(key);
        return r == null ? null : r.get();
    }

    public boolean containsKey(final Object key) {
        return get(key) != null;
    }

    public Object put(final Object key, final Object value) {
        purge();
        final Ref r = (Ref) mMap.put(key, new Ref(key, value, mQueue));
        // The old value comes back only if it has not been collected; a cleared one yields null,
        // as if there had been none.
        return r == null ? null : r.get();
    }

    public Object remove(final Object key) {
        purge();
        final Ref r = (Ref) mMap.remove(key);
        return r == null ? null : r.get();
    }

    public void clear() {
        // Drains the references of the dropped entries so that later purges do not look them up
        // again.
        mMap.clear();
        while (mQueue.poll() != null) {
            // drain
        }
    }

    public int size() {
        purge();
        return mMap.size();
    }

    /** A snapshot of the entries whose values are still held. */
    public Set entrySet() {
        purge();
        final Set s = new HashSet();
        for (final Iterator i = mMap.entrySet().iterator(); i.hasNext();) {
            final Map.Entry e = (Map.Entry) i.next();
            final Object v = ((Ref) e.getValue()).get();
            if (v != null) {
                s.add(new AbstractMap.SimpleEntry(e.getKey(), v));
            }
        }
        return s;
    }
}
