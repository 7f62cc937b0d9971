/*
 * Yields only the block ids that every conjunct yields, assuming each conjunct returns ascending
 * ids. The constructor reads one id from each conjunct and takes the largest as the first
 * candidate. _next then advances the conjuncts until all agree on a candidate.
 */
package st.ata.mc.indexmgr.te;

/** A block id iterator which
 * iterates over the intersection of block id iterators. */
public class AndBlockidIterator implements BlockidIterator {
	private final BlockidIterator[] mConjuncts;
	private final int[] mCurrent;
	private boolean mHasNext;
	private int mNext;
	public AndBlockidIterator(final BlockidIterator[] conjuncts) {
		mConjuncts = conjuncts;
		mCurrent = new int[conjuncts.length];
		for (int i = 0; i < conjuncts.length; i++) {
			if (!mConjuncts[i].hasNext()) {
				mHasNext = false;
				return;
			}
			mCurrent[i] = mConjuncts[i].next();
			if (mCurrent[i] > mNext) {
				mNext = mCurrent[i];
			}
		}
		_next();
	}

	public boolean hasNext() {
		return mHasNext;
	}

	public int next() {
		assert hasNext();
		int result = mNext;
		mNext++;
		_next();
		return result;
	}

	public void _next() {
		restart:
		while (true) {
			for (int i=0; i<mCurrent.length; i++) {
				if (mCurrent[i] < mNext) {
					while (mConjuncts[i].hasNext()) {
						mCurrent[i] = mConjuncts[i].next();
						if (mCurrent[i] >= mNext) {
							break;
						}
					}
					if (mCurrent[i] < mNext) {
						mHasNext = false;
						return;
					}
				}
				// A conjunct ahead of the candidate raises the candidate, and the scan restarts
				// from the first conjunct. For example, with currents 4 and 7 and candidate 4, the
				// candidate becomes 7.
				if (mCurrent[i] != mNext) {
					mNext = mCurrent[i];
					continue restart;
				}
			}
			mHasNext = true;
			return;
		}
	}
}
