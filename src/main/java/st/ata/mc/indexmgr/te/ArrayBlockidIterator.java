package st.ata.mc.indexmgr.te;

/** A block id iterator which
 * iterates over a list of blockids. */
public class ArrayBlockidIterator implements BlockidIterator {
	private int[] mBlockids;
	private int mOffset;

	public ArrayBlockidIterator(int[] blockids) {
		mBlockids = blockids;
		mOffset = 0;
	}

	public boolean hasNext() {
		// Ids come back in array order; nothing here sorts or deduplicates them.
		return mOffset < mBlockids.length;
	}

	public int next() {
		assert hasNext();
		return mBlockids[mOffset++];
	}
}
