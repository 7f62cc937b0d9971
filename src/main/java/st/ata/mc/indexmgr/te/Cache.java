/*
 * Caches int hashes in two levels. The first level is an FPTable of Pair entries (hash and
 * frequency), filled by load and putDirectInt and rebuilt by updateCache from term frequencies.
 * The second level is Cache2, a fixed direct-mapped array that putInt writes. getInt checks the
 * first level and then the second, returning THE_TEXT on a hit and null on a miss. save and load
 * share an 8-byte record layout: the key at offset 0 and the frequency at offset 4.
 */
package st.ata.mc.indexmgr.te;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import st.ata.util.FPFreqTable;
import st.ata.util.FPTable;
import st.ata.util.Text;
import st.ata.util.X;

class Cache {
	/**
	 * MAX_CACHE2_SZ is the slot count of Cache2. MAX_CACHE1_SZ caps the entries that updateCache
	 * keeps; load and putDirectInt do not check it.
	 */
	protected static final int MAX_CACHE2_SZ = 32768;
	protected static final int MAX_CACHE1_SZ = 8192;

	protected static final Comparator TERM_FREQ_COMPARATOR = new Comparator() {
		public int compare(final Object o1, final Object o2) {
		    final Pair e1 = (Pair)o1;
    		final Pair e2 = (Pair)o2;
    		// Orders pairs by descending value, then by ascending key, so pairs with equal
    		// values stay distinct in the TreeMap.
    		if (e1.value != e2.value) {
    			return - (e1.value - e2.value);
    		}
    		return (e1.key < e2.key) ? -1 : ((e1.key == e2.key) ? 0 : 1);
	    }
	};
	/**
	 * Keys are the hash shifted into the upper 32 bits, and each value is the Pair holding that
	 * hash and its frequency.
	 */
	FPTable mFPTable = new FPTable();
	boolean mIsZeroValueTaken = false;
	public static final Text THE_TEXT = new Text("");
	int mHits = 0;
	Cache2 mSubCache = new Cache2();
	int mTotal = 0;
	int mLowestTermFreq = Integer.MAX_VALUE;
	int mSize = 0;

	private Pair TMP_PAIR = new Pair();

	/**
	 * Every call counts in mTotal, and only first-level hits count in mHits; Cache2 keeps its own
	 * counters for the lookups passed to it.
	 */
	synchronized Object getInt(int hashv) {
		mTotal++;
		if (mFPTable.get(((long)hashv)<<32) != null) {
			mHits++;
			return THE_TEXT;
		}
		return mSubCache.getInt(hashv);
	}

	/**
	 * Only the second level is written here; the first level changes only through load,
	 * putDirectInt and updateCache.
	 */
	synchronized void putInt(int hashv) {
		mSubCache.putInt(hashv);
	}

	synchronized void putDirectInt(final int hashv, final int freq) {
		Pair tfp = new Pair();
		tfp.key = hashv;
		tfp.value = freq;
		mFPTable.put(((long)hashv)<<32, tfp);
	}

	/**
	 * Reads length/8 records written in save's layout; mLowestTermFreq only ever decreases here.
	 */
	synchronized void load(final byte[] bytes, final int length) {
		for (int i=0; i<length; i+=8) {
			final int freq = X.decodeInt(bytes, i+4);
			final int key = X.decodeInt(bytes, i);
			// ... construct the object and add it to the cache ...
			Pair tfp = new Pair();
			tfp.key = key;
			tfp.value = freq;
			mFPTable.put(((long)key)<<32, tfp);
			if (freq < mLowestTermFreq) {
				mLowestTermFreq = freq;
			}
			mSize = mFPTable.size();
		}
	}

	/**
	 * Writes one record per first-level entry in intKeyArray order and returns the bytes written,
	 * e.g. 24 for three entries.
	 */
	synchronized int save(final byte[] bytes) {
		final int length = mFPTable.size()*8;
		assert bytes.length>=length : new StringBuffer().append("bytes.length:").append(bytes.length).append(" length:").append(length).toString();
		final int[] keys = mFPTable.intKeyArray();
		int i = 0;
		for (int j=0; j<keys.length; j++) {
			final int next = keys[j];
			final int freq = ((Pair)mFPTable.get(((long)next)<<32)).value;
			X.encodeInt(bytes, i, next);
			X.encodeInt(bytes, i+4, freq);
			i+=8;
			if (i >= bytes.length) { break; }
		}
		return i;
	}

	public void zDump() {
		final int[] keysa = mFPTable.intKeyArray();
		int i = 0;
        StringBuffer t = new StringBuffer();
		t.append(new StringBuffer().append("total size = ").append(keysa.length).append("\n").toString());
		for (i=0; i<keysa.length; i++) {
			int next = keysa[i];
            final Pair tfp = (Pair)mFPTable.get(((long)next)<<32);
			t.append(new StringBuffer().append(next).append("<<").append(tfp.value).append("\n").toString());
		}
	}

	public void close() {
		mFPTable = null;
	}
	/** Update cache to hold the top MAX_CACHE1_SZ terms based on their frequency.*/
	public synchronized void updateCache(final FPFreqTable tft) {

		// Ranks current entries together with new candidates and keeps the first MAX_CACHE1_SZ.
		// For example, with a cached a:5 and a table yielding b:3, c:1 and a:9, c is skipped
		// (frequency 1) and a keeps 5 because it is already cached, giving order a(5), b(3).
		final TreeMap tn = new TreeMap(TERM_FREQ_COMPARATOR);

			final int[] keysa = mFPTable.intKeyArray();
			int i = 0;

			for (i=0; i<keysa.length; i++) {
				int next = keysa[i];
                final Pair tfp = (Pair)mFPTable.get(((long)next)<<32);
				tn.put(tfp, tfp);
			}

			final FPFreqTable.FPFreqIterator keys = tft.iterator();
			while (keys.advance()) {
				if (keys.getFreq() <= 1)  { continue; }
				TMP_PAIR.key = keys.getFP();
				// Terms already in the cache are in tn; look them up by key.
				if(mFPTable.get(((long)TMP_PAIR.key)<<32) != null) { continue; }

                final Pair pair = new Pair();
				pair.key = keys.getFP();
				pair.value = keys.getFreq();
				tn.put(pair, pair);
			}
		// The table is replaced, so entries beyond the cap are dropped and mSize is recounted from
		// zero.
		mFPTable = new FPTable();
		mSize = 0;
		for (final Iterator it = tn.keySet().iterator();
				it.hasNext() && mSize < MAX_CACHE1_SZ;) {
			final Pair p = (Pair)it.next();
			mFPTable.put(((long)p.key)<<32, p);
			mSize++;
			if (p.value < mLowestTermFreq) {
				mLowestTermFreq = p.value;
			}
		}
	}

	/**
	 * The TreeMap in updateCache orders Pairs with TERM_FREQ_COMPARATOR, not with this key-only
	 * compareTo.
	 */
	private static class Pair {
			private int key;
			private int value;
			public int compareTo(final Object ob) {
				final Pair b = (Pair)ob;
				if (key > b.key) {
					return 1;
				}
				if (key < b.key) {
					return -1;
				}
				return 0;
			}
	}

	/** Cache2. */
	protected static class Cache2 {
		/**
		 * Slot is |hash| mod MAX_CACHE2_SZ, and 0 marks an empty slot, so hash 0 is tracked by
		 * mIsZeroValueTaken instead.
		 */
		int[] map = new int[MAX_CACHE2_SZ];
		int mTotal = 0;
		boolean mIsZeroValueTaken = false;
		public static final Text THE_TEXT = new Text("");
		int mHits = 0;
		synchronized Object getInt(final int hashv) {
			mTotal++;
			if (hashv == 0) {
				return (mIsZeroValueTaken ? THE_TEXT : null);
			}
			int idx = hashv;
			if (hashv < 0) {
				idx = -hashv;
			}
			// For example, hash -40000 maps to 40000 % 32768 = 7232. Integer.MIN_VALUE stays
			// negative after negation, but it is a multiple of 32768, so it lands in slot 0.
			idx %= MAX_CACHE2_SZ;
			if (hashv == map[idx]) {
				mHits++;
				return THE_TEXT;
			}
			return null;
		}
		synchronized void putInt(final int hashv) {
			if (hashv == 0) {
				mIsZeroValueTaken = true;
				return;
			}
			int idx = hashv;
			if (hashv < 0) {
				idx = -hashv;
			}
			idx %= MAX_CACHE2_SZ;
			// A later hash in the same slot overwrites the earlier one, so getInt then misses the
			// earlier hash.
			map[idx] = hashv;
		}
		public void zDump() {
		}
		public void close() {
			map = null;
		}
		/**
		 * Counts non-empty slots; a stored zero hash is not included.
		 */
		public int size() {
			int count = 0;
			for (int i=0; i<map.length; i++) {
				int next = map[i];
				if (next != 0) { count++; }
			}
			return count;
		}
	}
}
