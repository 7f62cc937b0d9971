/*
 * Bulk-loads a B-tree from records given in descending key order, filling one page at a time
 * through BTreePage.bulkloadPut. When a page fills, its page id goes up to a lazily created parent
 * stream of index pages, so a chain of streams builds the tree level by level from the bottom.
 * Once a level has completed more than 100 pages, every level checks in its current page, the page
 * file is flushed, and the pages are checked out again. close finishes each level in turn and
 * returns the id of the single root page.
 */
package st.ata.diskstorage.btree.pagefile;

import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;

/**
 * Outputs records in descending key order
 */
class RecordOutputStreamImpl implements RecordOutputStream {

	private static final int FORCE_FLUSH_PAGECOUNT = 100;
	
	private final int mMaxDataLength;
	private final PageFile mPf;

	/**
	 * Sorts Long keys from largest to smallest, matching the descending input order.
	 */
	static final Comparator LONG_DESC_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			long lo1 = ((Long) o1).longValue();
			long lo2 = ((Long) o2).longValue();
		
			if (lo1 < lo2) return 1;		
			if (lo1 > lo2) return -1;		
			return 0;
		}				
	};
	
	private final SortedMap mTempBuffer = new TreeMap(LONG_DESC_COMPARATOR);	

	private BTreePage mCurrent;

	private long mPrevKey;
	private int mDataPageSz;
	private int mIdxPageSz;
	private int mPageCount;
	
	// saved for restoring a page which is checked in to flush to disk
	private long mCurrPid;
	
	private BTreeData mPayload;
	private boolean mIsLeaf;	
	private RecordOutputStreamImpl mParentStream;	

	private long mLastPut = Long.MAX_VALUE;
	
	RecordOutputStreamImpl(PageFile pf, BTreeData payload, int dataPageSz, int idxPageSz, boolean isLeaf ){

		mPf = pf;
	
		BTreePage vpb = new BTreePage();
		PageBuffer ipb = pf.alloc(dataPageSz);
		vpb.init(null, ipb, isLeaf, payload);
		mCurrent = vpb;
		mDataPageSz = dataPageSz;
		mIdxPageSz = idxPageSz;
		mIsLeaf = isLeaf;
		mPayload = payload;
			
		// Caps one record at half a data page, taking dataPageSz in units of 1024 bytes; for
		// example, 4 gives a limit of 2048.
		mMaxDataLength = mDataPageSz * 1024 / 2;
	}

	public void put(long key, BTreeData data){

		assert key <= mLastPut: "key:" + key + " lastKey:" + mLastPut;
		assert data != null;
		assert data.getLength() < mMaxDataLength : "dataLen:" + data.getLength() + " maxDataLength:" + mMaxDataLength;
		
		mLastPut = key;
		data.setKey(key);
		BTreePage c = BTreePage.bulkloadPut(mPf, mCurrent, data, mTempBuffer);
		// Getting back a page other than mCurrent means the record went to a new page and the old
		// one is complete.
		if (c != mCurrent){
			if (mParentStream == null){
				mParentStream = new RecordOutputStreamImpl(mPf, mPayload, mIdxPageSz, mIdxPageSz, false);  
			}
			PageBuffer currentPage = mCurrent.mPage;
			long pid = currentPage.getPid();
			// Index levels link the finished page under the last key written to it; leaf levels
			// use key + 1, which is just above the new page's first key. For example, a leaf that
			// fills when key 50 arrives is registered under 51.
			if (!mIsLeaf){
				mParentStream.put(mPrevKey, new BTreeLongData(pid));
			}else{			
				mParentStream.put(key + 1, new BTreeLongData(pid));				
			}
			// mPageCount counts completed pages at this level and drives the flush in checkFlush.
			currentPage.checkIn(0);
			mPageCount++;
			mCurrent = c;		
		}
		mPrevKey = key;
		checkFlush(false);
	}
	
	
	void saveCurrPage(){
		PageBuffer currentPage = mCurrent.mPage;
		mCurrPid = currentPage.getPid();
		currentPage.checkIn(0);
		if (mParentStream != null){
			mParentStream.saveCurrPage();
		}
	}

	
	void restoreCurrPage(){
		// Reads back the pid stored by saveCurrPage, so the two must be called as a pair around a
		// flush.
		mCurrent.mPage = mPf.checkOut(mCurrPid, 1);
		if (mParentStream != null){
			mParentStream.restoreCurrPage();
		}
	}
		

	void checkFlush(boolean doReset){
		if (mPageCount > FORCE_FLUSH_PAGECOUNT){
			saveCurrPage();
			mPf.flush();
			restoreCurrPage();
			doReset = true;
		}
		// After any level flushes, every level above it also resets its count, because the flush
		// wrote their pages as well.
		if (doReset){
			mPageCount = 0;
			if (mParentStream != null){
				mParentStream.checkFlush(doReset);
			}
		}
	}
	
	
	public long close(){
		BTreePage.bulkloadPut(mPf, mCurrent, null, mTempBuffer);
		if (mParentStream != null){
			// Long.MIN_VALUE links the last page as the lowest range in the parent, since keys
			// descend.
			mParentStream.put(Long.MIN_VALUE, new BTreeLongData(mCurrent.mPage.getPid()));
		}
		mCurrent.mPage.checkIn(0); 
		mPageCount++;

		// No parents, we are closing the root 
		if (mParentStream == null){
			// The root level must end with exactly one page.
			assert mPageCount == 1: "pageCount:" + mPageCount;
			return mCurrent.mPage.getPid();
		}
		
		return mParentStream.close();
		
	}
}
