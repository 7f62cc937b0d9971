/*
 * Holds per-transaction B-tree state: whether a transaction is open, whether writes go straight
 * through, and a sorted map of pending key changes keyed by Long. A deletion is stored as a shared
 * sentinel value, so a lookup can tell a removed key from one never touched; getLocal returns the
 * sentinel and chkDeleted recognizes it by identity. After reset the map is null, so putLocal,
 * removeLocal, refresh and chkFlush must not be called on that instance again.
 */
package st.ata.diskstorage.btree.pagefile;

import java.util.TreeMap;

import st.ata.diskstorage.btree.BTreeData;

// NOT thread safe...
//
class BTreeXactInfo {

	/**
	 * Compared by reference in chkDeleted, so only this one instance marks a deletion.
	 */
	private static final BTreeData DELETED = BTreeNullData.newInstance();

	boolean mInsideXactn = false;		
	boolean mWriteThrough = false;
	TreeMap mLocalAdds = null;
    Object mNewHeaderInfo = null;
      
	protected String mName;	
	
	public static  final Integer[] INTS = { new Integer(1), new Integer(2), new Integer(3),
			new Integer(4), new Integer(5), new Integer(6),	new Integer(7) };
	
	BTreeXactInfo(String name, boolean writethrough){
		mName = name;
		mInsideXactn = true;
		mWriteThrough = writethrough;
		mLocalAdds = new TreeMap();
	}
	
	protected void reset(){
		mInsideXactn = false;		
		mWriteThrough = false;
		mNewHeaderInfo = null;
		mLocalAdds = null;
	}
	
	protected void refresh(){
		mLocalAdds.clear();   
		mNewHeaderInfo = null;
	}
	
	/**
	 * Inside a transaction, returns true when changes must be buffered locally, meaning the
	 * transaction is not write-through; outside one, returns false, or throws if the caller asked
	 * for a complaint.
	 */
	protected boolean chkXactAndWriteBack(boolean xactComplain){
		if (mInsideXactn) return !mWriteThrough;
		if (xactComplain) throw new IllegalStateException("Error: Hashtable put/delete can be called only inside transaction");
		return false;
	}
	
	protected BTreeData getLocal(long key){
		if (mInsideXactn) {
			Object o = mLocalAdds.get(new Long(key));
			if (o == null) return null;
			return (BTreeData) o;
		}
    	return null;
   	}
	
	protected void removeLocal(long key){
		assert(mInsideXactn);
		mLocalAdds.put(new Long(key), DELETED);
	}
	
	protected boolean chkDeleted(BTreeData val){
		if (val == DELETED) return true;
		return false;
	}
	
	protected void putLocal(long key, BTreeData val){
		mLocalAdds.put(new Long(key), val);
	}
	
	/**
	 * Becomes true once the map holds 1000 distinct keys; putting an existing key again does not
	 * grow the count.
	 */
	protected boolean chkFlush(){
		if (mLocalAdds.size() >= 1000) {
			return true;
		}
		return false;
	}

}
