/*
 * Stores fixed-length values for long keys in one page of a hash table that splits pages by local
 * depth. The page starts with an 8-byte header holding the record count and then the local depth.
 * Keys follow from offset 8 going up, 4 bytes each, or 8 when mKeyBits exceeds 32, while values of
 * mFixLen bytes grow down from the page end, so record i's value sits at mLength - (i+1)*mFixLen.
 * insert reports overflow instead of growing, and spill then splits the records by the next key
 * bit into a buddy page. delete moves the last record into the gap, so records always stay packed.
 */
package st.ata.diskstorage.hash.pagefile;

import java.io.PrintWriter;
import java.util.Map;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.pagefile.BTreeTextData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.util.Text;
import st.ata.util.X;

class HashPageBufferFix extends HashPageBufferAbstr{
	
	private static final int PAGE_HD_LEN = 8;
	private static final int INTSZ = 4;
	private static final int LONGSZ = 8;
	
	private PageBuffer mPageBuf;
	protected byte[] mData; 
	private int mLocalDepth = 0;
	private int mTotalRecNum = 0;
	private int mLength;
	
	private int mFixLen = 0; 
	

	public	HashPageBufferFix(){
	}
	
	/**
	 * Reads the count and local depth back from an existing page's header, whereas init writes a
	 * fresh empty header.
	 */
	public HashPageBufferFix(PageBuffer page, int fixLen, int keyBits){

		mPageBuf = page;
		mLength = mPageBuf.getData().length;
		
		mData = page.getData();
		mFixLen = fixLen;
     	mTotalRecNum = X.decodeInt(mData, 0);
     	mLocalDepth = X.decodeInt(mData, INTSZ);
     	
     	mKeyBits = keyBits;
	}
	
	void init(PageBuffer page, int localDepth, int fixLen){

		mPageBuf = page;
		mLength = mPageBuf.getData().length;
		
		mData = page.getData();
		mFixLen = fixLen;
		setHeader(0, localDepth);
	}
	
	private void setHeader(int total, int localDepth){
		mTotalRecNum = total;
    	mLocalDepth = localDepth;
		X.encodeInt(mPageBuf.getData(), 0, total);
		X.encodeInt(mPageBuf.getData(), INTSZ , mLocalDepth);
	}
		
	private int keyInfoSz(){
		// Keys take 8 bytes only when more than 32 key bits are in use.
		if (mKeyBits > 32)
			return LONGSZ;
		return INTSZ;
	}
	
    
	//return the offset to the value, -1 if not found
	private int mSearch(long key){
    	 	 
    	// Scans the key array linearly. A match at index i gives the value offset mLength -
    	// (i+1)*mFixLen, or just i when values have zero length; for example, i = 2 with mFixLen
    	// 10 on a 4096-byte page gives 4066.
    	boolean found = false;
    	int foundPos = -1;
    	
    	int i =0;
    	long newkey = 0;
    	    	
    	for (i=0; i<mTotalRecNum; i++){    	    	
    	        	
    		newkey = decodeLongOrInt(mData, i * keyInfoSz() + PAGE_HD_LEN);
    		
    		// for debugging checks
    		assert((key & ((1<<(mLocalDepth))-1)) == (newkey & ((1<<(mLocalDepth))-1))) : 
    			"key:"+key+" newkey:"+newkey+" depth:"+mLocalDepth;
    	    	    		
    		
    		if(newkey == key) {
    			found = true;
    			break;
    		}
    	}
    	
    	if (found){
			if (mFixLen != 0)
				foundPos =  mLength - (i + 1) * mFixLen ;
			else
				foundPos =  i;
		}    		
    		
    	return foundPos;
    }
    
	
	public Text search(long key){ 
		int foundpos = mSearch(key);
		if (foundpos != -1){
			
			// With zero-length values a found key yields an empty Text, so null still means the
			// key is absent.
			if (mFixLen == 0 ) return new Text("");
			
			byte[] keyData = new byte[mFixLen];			
			System.arraycopy(mData, foundpos, keyData, 0, mFixLen);   
			return new Text(keyData);
		}
		return null;
    }
	
	// returns true on overflow.
	public boolean insert(long key, Text kData){
		return insert(key, kData, true);
	}

	// returns true on overflow.
	public boolean insert(long key, Text kData, boolean doSearch){	
	
		assert kData != null;
		assert kData.length() == mFixLen: kData.length() + "==" + mFixLen;
		
		int foundpos = -1;
		
		// With doSearch false the duplicate check is skipped; spill relies on this because keys
		// copied out of one page are already distinct.
		if (doSearch){
			foundpos = mSearch(key);
		}
		// A new record needs the header plus n+1 key slots and values. For example, with 4-byte
		// keys, mFixLen 12 and a 4096-byte page, 8 + 256*16 = 4104 > 4096, so 255 records fit and
		// the 256th overflows.
		if (foundpos == -1) {
			//overflow
			if (PAGE_HD_LEN + (mTotalRecNum+1) * (mFixLen+keyInfoSz()) > mLength ) //overflow
				return true;
												
			encodeLongOrInt(mData, PAGE_HD_LEN + mTotalRecNum*keyInfoSz(), key);			
			
			System.arraycopy(kData.buf, kData.start, mData, mLength - mFixLen *(mTotalRecNum+1), mFixLen);
			mTotalRecNum ++;
			X.encodeInt(mData, 0, mTotalRecNum);
		}
		else{
		    // Update a value
			
			if (mFixLen != 0)
				System.arraycopy(kData.buf, kData.start, mData, foundpos, mFixLen);			
		}
		
		return false;		
	}
	
	
	// returns true if deleted
	public boolean delete(long key){
		
    	int foundpos = mSearch(key);
    	
    	if (foundpos != -1){
    		
    		// Skips the move when the hit is the last record, whose value sits lowest, at mLength
    		// - n*mFixLen.
    		if (foundpos != (mLength - mTotalRecNum * mFixLen)){
    			
    			if (mFixLen != 0){
	    			// (mLength - foundpos)/mFixLen - 1 recovers the record index from the value
	    			// offset; the last key and the last value then move into that slot.
	    			System.arraycopy(mData, PAGE_HD_LEN + (mTotalRecNum-1)*keyInfoSz(), 
	    					mData, PAGE_HD_LEN + ((mLength-foundpos)/mFixLen-1)*keyInfoSz(), keyInfoSz());
	    			
	    			System.arraycopy(mData, mLength - mTotalRecNum * mFixLen, 
	    					mData, foundpos, mFixLen);
    			}else{
    				// With zero-length values foundpos is already the index, so only the last key
    				// moves.
    				System.arraycopy(mData, PAGE_HD_LEN + (mTotalRecNum-1)*keyInfoSz(), 
	    					mData, PAGE_HD_LEN + foundpos*keyInfoSz(), keyInfoSz());
    			}
    		}
    			
    		mTotalRecNum --;
    		X.encodeInt(mData, 0, mTotalRecNum);
    		return true; 
    	}    		
    	return false;
    }
    
	public int spill(HashPageBuffer np){	    		
		
		int newLocalDepth = mLocalDepth + 1; 
		int lastWriteX = 0; 
		int lastWriteY = 0; 	
		
    	long newkey = 0;
    	Text newData = null;
    	int pos = PAGE_HD_LEN;  
		
		for (int i=0; i < mTotalRecNum; i++){			
    		
    		newkey = decodeLongOrInt(mData, pos);
    		pos = increPos(pos);
    		   
    		// Operator precedence makes the mask 1 << mLocalDepth, the bit that the new depth
    		// adds; for example, at depth 2 the test is on the bit with value 4.
    		if ((newkey & (1<<newLocalDepth - 1)) != 0) {
    			//copy to buddy
    			lastWriteY ++;
    			newData = new Text(mData, mLength - (i+1) * mFixLen, mLength - (i* mFixLen) );
    			np.insert(newkey, newData, false);
    		}
    		else {
    			//copy within me
    			if(lastWriteX != i) {
    				// Kept records are compacted toward the front, and lastWriteX never passes i,
    				// so no record is overwritten before it has been read.
    				assert lastWriteX < i:lastWriteX + "<" + i;
    				
    				encodeLongOrInt(mData, PAGE_HD_LEN + lastWriteX * keyInfoSz(), newkey);
    				System.arraycopy(mData, mLength - (i + 1) * mFixLen, mData, 
    						mLength - (lastWriteX+1) * mFixLen, mFixLen);  				    				    				
    			}    			
    			lastWriteX ++;
    		}
    	}		
		
		// Both pages get a local depth one higher than before the split; the cast requires np to
		// be a HashPageBufferFix.
		setHeader(lastWriteX, newLocalDepth);				
		((HashPageBufferFix)np).setHeader(lastWriteY, newLocalDepth);
		
		//return the size difference in bytes between the records kept here
		//and those moved to the buddy page
		return (lastWriteX - lastWriteY) * (keyInfoSz() + mFixLen);
	}
	
	public int getLocalDepth(){
		return mLocalDepth;
	}
		
	void scan(DataScanListener dsl){
		long newkey = 0;		
		int newPos = PAGE_HD_LEN;
    	
    	// Takes the count from the page header and fetches each value through search, which scans
    	// the keys again.
    	int numRec = X.decodeInt(mData, 0);
    	for ( int i=0; i<numRec; i++ ){
    		//get the key
			newkey =  decodeLongOrInt(mData, newPos);
			newPos = increPos(newPos);
			
    		BTreeData data = new BTreeTextData(search(newkey) );
    		
    		data.setKey(newkey);        		
    		dsl.reportNextData(data);
    	}
	}
	
	public void toMap(Map dest){
		
		long newkey = 0;
		int newPos = PAGE_HD_LEN;
		int foundpos = 0;
		
		int numRec = X.decodeInt(mData, 0);
		for (int i=0; i<numRec; i++ ){
			//get the key
			newkey =  decodeLongOrInt(mData, newPos);
			newPos = increPos(newPos);
			foundpos = mLength - (i + 1) * mFixLen ;
			
			byte[] keyData = new byte[mFixLen];			
			System.arraycopy(mData, foundpos, keyData, 0, mFixLen);   
			dest.put(new Long(newkey), new Text(keyData));
		}		
	}
	
	public void zCheck(){		
	}
	/**
	 * Keys in one page share their low local-depth bits, so any two keys that differ must differ
	 * by at least 2 to the power of the depth.
	 */
	public void zCheck(long key){
		int newPos = PAGE_HD_LEN;
      	int numRec = X.decodeInt(mData, 0);
	    assert numRec >= 0 :"numRec:" + numRec;
    	
        for ( int i=0; i<numRec; i++ ){
        	long newkey =  decodeLongOrInt(mData, newPos);
        	newPos = increPos(newPos);
        	long diff = newkey ^ key;
        	assert diff==0 || Math.abs(diff) >= (1 << X.decodeInt(mData, INTSZ)) : "Keys classified in wrong bucket" + diff + ";" + Math.abs(diff) + ";" + key + ";" +newkey + ";" + X.decodeInt(mData, INTSZ);        		
        	
        }
	}
		
	public void zDump(PrintWriter out){
		out.println("------------Page Info ("+ mPageBuf.getPid() + ")-----");
		out.println("Local Depth:" + mLocalDepth);		
		out.println("Total number of records:" + mTotalRecNum);
		
		int newPos = PAGE_HD_LEN;
		
		for ( int i=0; i<X.decodeInt(mData, 0); i++ ){			
			long newkey =  decodeLongOrInt(mData, newPos);
			newPos = increPos(newPos);
			
			out.println(newkey + "=>"+ 
					new Text(mData, mLength - (i+1) * mFixLen, 
							mLength - i * mFixLen)
					);
		}
	}
    
}
