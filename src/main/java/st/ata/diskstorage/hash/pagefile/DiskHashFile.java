/*
 * Wraps a disk hash table kept in a page file that is opened through the buddy allocator, one file
 * per named table. create builds the file in its own transaction: the page file is restarted at
 * version vid - 2, the hash structure is laid out, its root page id is stored as the file root,
 * and the file is prepared at vid, committed and closed. open reopens the file and loads the hash
 * from that root. get, put, remove and the transaction calls are synchronized, and each
 * transaction step drives the page file and the hash in a fixed order.
 */
package st.ata.diskstorage.hash.pagefile;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.repository.TransactionalResource;
import st.ata.util.Text;
import st.ata.util.X;

class DiskHashFile implements TransactionalResource{
	
	/**
	 * Used whenever a caller gives no magic value; restart(int) passes it too, so it has to match
	 * what create wrote.
	 */
	private static final long SINGLE_TABLE_MAGIC = 595675052L;
	private static final int DEFAULT_SPINE_PAGE_SZ = 4;	
	
	private PageFile mPageFile;
	private DiskHashImpl mDiskHash;

	public static void create(File dir, String name, int vid, int pageSz, int keyBits, int fixLen){
		create(dir, name,vid, pageSz, DEFAULT_SPINE_PAGE_SZ, keyBits, fixLen, SINGLE_TABLE_MAGIC);
	}
	
	public static void create(File dir, String name, int vid, int pageSz, int spinePageSz, int keyBits, int fixLen, long magic){
		PageFileFactory pfFactory = PageFileFactory.BUDDY_ALLOCATOR;
		PageFile pf = pfFactory.create(dir, name, vid-2);
		assert PageFileFactory.BUDDY_ALLOCATOR.exists(dir, name) : "dir:" + dir + " name:" + name;
		
		pf.restart(vid - 2);
		pf.beginTransaction(false);		
		long rid	= DiskHashImpl.create(pf, pageSz, keyBits, fixLen, magic, spinePageSz);
		
		pf.setRoot(rid);		  
		pf.prepare(vid);		
		pf.commit();
		
		pf.close();		
	}
	
	
	public static boolean exists(File dir, String name){
		return PageFileFactory.BUDDY_ALLOCATOR.exists(dir, name);
	}

	public static boolean delete(File dir, String name){
		return PageFileFactory.BUDDY_ALLOCATOR.delete(dir, name);
	}
	
	
	public static DiskHashFile open(File dir, String name){ 
		if (PageFileFactory.BUDDY_ALLOCATOR.exists(dir, name)) {
			return new DiskHashFile(dir, name);
		}
		
		// If X.fail returns, the caller gets null.
		X.fail("DiskHashtable doesn't exist");
		return null;		
	}
			
		
	protected DiskHashFile(File dir, String basename){
		
		mPageFile = PageFileFactory.BUDDY_ALLOCATOR.open(dir, basename);
		mDiskHash = DiskHashImpl.open(mPageFile, mPageFile.getRoot());
	}
 
  	public synchronized Text get(long key){
  		return mDiskHash.get(key);
  	}

  	public synchronized void put(long key, Text value){
  		mDiskHash.put(key, value);
  	}

  	public synchronized void remove(long key){
  		mDiskHash.remove(key);
  	}
  	
	public void beginTransaction() throws IOException{		
		beginTransaction(false);		
	}
	
	/**
	 * The page file's transaction opens before the hash's; prepare and commit run the other way
	 * round, hash first, so the hash finishes its own step before the page file prepares or
	 * commits.
	 */
	public synchronized void beginTransaction(boolean writethrough) throws IOException{
		mPageFile.beginTransaction(writethrough);  
		mDiskHash.beginTransaction();
	}
	
	public synchronized void prepare(int vid) throws IOException{
		mDiskHash.prepare(vid);
		mPageFile.prepare(vid);		
	}
	
	public synchronized void commit() throws IOException{
		mDiskHash.commit();		
		mPageFile.commit();	
	}
	
	public synchronized void restart(boolean forward, long magic){		
		// Recovers the page file in the chosen direction, then has the hash reload and check
		// against the given magic value.
		mPageFile.recoveryRestart(forward);
		mDiskHash.restartMagic(magic);
    } 	
	
	public synchronized void restart(int versionid) throws IOException{
		restart(versionid, SINGLE_TABLE_MAGIC);
     }
	
	public synchronized void restart(int versionid, long magic){
		// Returns the page file to the given version before the hash reloads with the magic value.
		mPageFile.restart(versionid);
		mDiskHash.restartMagic(magic);		
    }


	public synchronized void close() throws IOException{
			mPageFile.close();		
	}
	
	public void zCheck(){
		mDiskHash.zCheck();
	}
	
	public void zDump(PrintWriter out){
		mDiskHash.zDump(out);
	}

}
