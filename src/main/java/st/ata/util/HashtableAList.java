/*
 * Stores an AList's values in one LinkedHashMap from key to the value object itself, so an entry's
 * type is simply the class of what was put, and getType recovers it with instanceof checks. Every
 * typed put and get goes through the private put and get, which hold the lock. The typed getters
 * only cast, so reading a key with the wrong getter throws ClassCastException. clone and close
 * walk nested lists and arrays of lists, so a tree of lists is copied or closed from its root.
 */
package st.ata.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * AList backed by a hash table that keeps keys in insertion order. Putting null removes the key;
 * getting an absent key gives null, or 0 for int and long.
 */
public class HashtableAList implements AList {

    /**
     * Holds each value as it was put, with ints and longs boxed; null is never stored, because put
     * removes the key instead.
     */
    private LinkedHashMap mMap = new LinkedHashMap();

    public HashtableAList() {
    }

    public synchronized Object clone() {
        final HashtableAList c;
        try {
            c = (HashtableAList) super.clone();
        } catch (final CloneNotSupportedException e) {
            // Not reached: AList extends Cloneable, so Object.clone accepts this class.
            throw X.toRTE(e);
        }
        // super.clone copies only the reference to mMap, so without a new map the copy and the
        // original would share their entries and edits.
        c.mMap = new LinkedHashMap();
        for (final Iterator i = mMap.entrySet().iterator(); i.hasNext();) {
            final Map.Entry e = (Map.Entry) i.next();
            // Keys are immutable Strings, so only values are copied; insertion order carries over
            // because entries are put in iteration order.
            c.mMap.put(e.getKey(), cloneValue(e.getValue()));
        }
        return c;
    }

    /**
     * A nested list, and each list in an AList array, is cloned through its own clone, and a Date
     * is copied. Other arrays are copied one level only, so a String[][] shares its inner arrays
     * and a Date[] shares its Date objects. Strings, boxed numbers, streams and other objects are
     * shared.
     */
    private static Object cloneValue(final Object v) {
        if (v instanceof AList) {
            return ((AList) v).clone();
        }
        // Checked before Object[], which an AList[] also is; otherwise the array would be copied
        // but its lists shared.
        if (v instanceof AList[]) {
            final AList[] a = (AList[]) ((AList[]) v).clone();
            for (int i = 0; i < a.length; i++) {
                a[i] = a[i] == null ? null : (AList) a[i].clone();
            }
            return a;
        }
        if (v instanceof Date) {
            return ((Date) v).clone();
        }
        if (v instanceof Object[]) {
            return ((Object[]) v).clone();
        }
        if (v instanceof int[]) {
            return ((int[]) v).clone();
        }
        if (v instanceof long[]) {
            return ((long[]) v).clone();
        }
        return v;
    }

    /**
     * Entries stay in the map after closing, so getInputStream can still return a closed stream.
     */
    public synchronized void close() {
        for (final Iterator i = mMap.values().iterator(); i.hasNext();) {
            final Object v = i.next();
            if (v instanceof InputStream) {
                try {
                    ((InputStream) v).close();
                } catch (final IOException e) {
                    // nothing more to do with a stream that fails to close
                }
            } else if (v instanceof AList) {
                ((AList) v).close();
            } else if (v instanceof AList[]) {
                final AList[] a = (AList[]) v;
                for (int j = 0; j < a.length; j++) {
                    if (a[j] != null) {
                        a[j].close();
                    }
                }
            }
        }
    }

    public synchronized boolean containsKey(final String key) {
        return mMap.containsKey(key);
    }

    public synchronized void remove(final String key) {
        mMap.remove(key);
    }

    /**
     * Iterates a snapshot of the keys, so the caller may put or remove while iterating without
     * ConcurrentModificationException.
     */
    public synchronized Iterator getKeys() {
        return new ArrayList(mMap.keySet()).iterator();
    }

    public synchronized String[] getKeyArray() {
        return (String[]) mMap.keySet().toArray(new String[mMap.size()]);
    }

    /**
     * Absence and T_UNDEFINED coincide because null is never stored. An int[] gives 128 + 3 = 131.
     * A String[][] fails the String[] test and gives 128 + 128 + 5 = 261. Arrays of other element
     * types give T_OBJECT.
     */
    public synchronized int getType(final String key) {
        final Object v = mMap.get(key);
        if (v == null) {
            return T_UNDEFINED;
        }
        if (v instanceof AList) {
            return T_ALIST;
        }
        if (v instanceof Date) {
            return T_DATE;
        }
        if (v instanceof Integer) {
            return T_INT;
        }
        if (v instanceof Long) {
            return T_LONG;
        }
        if (v instanceof String) {
            return T_STRING;
        }
        if (v instanceof InputStream) {
            return T_INPUTSTREAM;
        }
        if (v instanceof AList[]) {
            return T_ARRAY + T_ALIST;
        }
        if (v instanceof Date[]) {
            return T_ARRAY + T_DATE;
        }
        if (v instanceof int[]) {
            return T_ARRAY + T_INT;
        }
        if (v instanceof long[]) {
            return T_ARRAY + T_LONG;
        }
        if (v instanceof String[]) {
            return T_ARRAY + T_STRING;
        }
        if (v instanceof String[][]) {
            return T_STRINGARRAYARRAY;
        }
        return T_OBJECT;
    }

    /**
     * stringPropertyNames includes defaults of p whose key and value are Strings; each is stored
     * as a String, replacing any value of another type under that key.
     */
    public synchronized void importProperties(final Properties p) {
        for (final Iterator i = p.stringPropertyNames().iterator(); i.hasNext();) {
            final String k = (String) i.next();
            mMap.put(k, p.getProperty(k));
        }
    }

    /**
     * This lock is what makes the unsynchronized typed getters and putters atomic.
     */
    private synchronized Object get(final String key) {
        return mMap.get(key);
    }

    /**
     * A null value deletes the key, so putString(k, null) makes containsKey(k) false and
     * getType(k) T_UNDEFINED.
     */
    private synchronized void put(final String key, final Object v) {
        if (v == null) {
            mMap.remove(key);
        } else {
            mMap.put(key, v);
        }
    }

    public AList getAList(final String key) {
        return (AList) get(key);
    }

    public AList[] getAListArray(final String key) {
        return (AList[]) get(key);
    }

    public Date getDate(final String key) {
        return (Date) get(key);
    }

    public Date[] getDateArray(final String key) {
        return (Date[]) get(key);
    }

    public InputStream getInputStream(final String key) {
        return (InputStream) get(key);
    }

    /**
     * An absent key and a stored 0 both return 0; containsKey tells them apart.
     */
    public int getInt(final String key) {
        final Integer v = (Integer) get(key);
        return v == null ? 0 : v.intValue();
    }

    public int[] getIntArray(final String key) {
        return (int[]) get(key);
    }

    public long getLong(final String key) {
        final Long v = (Long) get(key);
        return v == null ? 0 : v.longValue();
    }

    public long[] getLongArray(final String key) {
        return (long[]) get(key);
    }

    public Object getObject(final String key) {
        return get(key);
    }

    public String getString(final String key) {
        return (String) get(key);
    }

    public String[] getStringArray(final String key) {
        return (String[]) get(key);
    }

    public String[][] getStringArrayArray(final String key) {
        return (String[][]) get(key);
    }

    public void putAList(final String key, final AList v) {
        put(key, v);
    }

    public void putAListArray(final String key, final AList[] v) {
        put(key, v);
    }

    public void putDate(final String key, final Date v) {
        put(key, v);
    }

    public void putDateArray(final String key, final Date[] v) {
        put(key, v);
    }

    public void putInputStream(final String key, final InputStream v) {
        put(key, v);
    }

    /**
     * Boxed as Integer, so getType reports T_INT; the same number stored with putLong gives
     * T_LONG, and getInt on it throws ClassCastException.
     */
    public void putInt(final String key, final int v) {
        put(key, Integer.valueOf(v));
    }

    public void putIntArray(final String key, final int[] v) {
        put(key, v);
    }

    public void putLong(final String key, final long v) {
        put(key, Long.valueOf(v));
    }

    public void putLongArray(final String key, final long[] v) {
        put(key, v);
    }

    public void putObject(final String key, final Object v) {
        put(key, v);
    }

    public void putString(final String key, final String v) {
        put(key, v);
    }

    public void putStringArray(final String key, final String[] v) {
        put(key, v);
    }

    public void putStringArrayArray(final String key, final String[][] v) {
        put(key, v);
    }

    /**
     * Prints entries in insertion order as ((key value)(key value)); object arrays go through
     * deepToString and primitive arrays through Arrays.toString.
     */
    public synchronized String toString() {
        final StringBuffer sb = new StringBuffer("(");
        for (final Iterator i = mMap.entrySet().iterator(); i.hasNext();) {
            final Map.Entry e = (Map.Entry) i.next();
            sb.append('(').append(e.getKey()).append(' ');
            final Object v = e.getValue();
            if (v instanceof Object[]) {
                sb.append(java.util.Arrays.deepToString((Object[]) v));
            } else if (v instanceof int[]) {
                sb.append(java.util.Arrays.toString((int[]) v));
            } else if (v instanceof long[]) {
                sb.append(java.util.Arrays.toString((long[]) v));
            } else {
                sb.append(v);
            }
            sb.append(')');
        }
        return sb.append(')').toString();
    }
}
