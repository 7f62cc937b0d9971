/*
 * Keeps, for each document id, a sorted set of integer tag ids in the binary file tags.db inside a
 * repository directory. The file holds an 8-byte magic header followed by records in the
 * descending docid order that play() writes. play() folds a tag log into the file: LogCompressor
 * collapses the log events into one add set and one remove set per document. A merge walk over
 * those log entries and the disk records then writes tags.db.new, which replaces tags.db while the
 * previous file and the log are kept as .bak copies for revert(). For reading, open() starts one
 * forward pass over the file, and getTagids() serves lookups from that pass, caching the records
 * it has to step over.
 */
package st.ata.mc.tagmgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import st.ata.io.FileUtils;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.util.FileUtil;
import st.ata.util.Text;
import st.ata.util.VariableIntEncoder;
import st.ata.util.X;

public class TagDB {
	private final File mRep;
	private final File mFile;
	private static String FNAME_DB="tags.db";
	private static String FNAME_DBBAK="tags.db.bak";
	private static String FNAME_DBNEW="tags.db.new";
	private static String FNAME_LOGBAK="tags.log.bak";
	
	/**
	 * Records read past while looking for a requested docid, keyed by Long docid; an entry is
	 * removed when it is returned, so each is served once.
	 */
	private HashMap mCache;
	/**
	 * Positioned at the next unread record between open() and close(); null while closed.
	 */
	private InputStream mIn;
	
	/*
	long:MAGIC 
	<docid:long><size:int><tagcount:int><variable-encoded tagids:0-tagcount>[<docid:long><size:int><tagcount:int><variable-encoded tagids:0-tagcount>[<docid:long><size:int><tagcount:int><variable-encoded tagids:0-tagcount>]]...
	*/
	private static final long MAGIC=-6937620912249999341L;
	private static final int DOCID_OFFSET=0;
	private static final int SIZE_OFFSET=8;	//includes docid, size and tagcount fields
	private static final int COUNT_OFFSET=12;
	/**
	 * Each record header is docid (8 bytes) + size (4) + count (4) = 16 bytes, and the offsets
	 * above are relative to the record start.
	 */
	private static final int HEADER_SIZE=16;
	
	/**
	 * Sentinel that merge() uses for an exhausted input array.
	 */
	private static final int MAX_VALUE=Integer.MAX_VALUE;
	
	public TagDB(File repository) {
		mRep=repository;
		mFile=new File(mRep,FNAME_DB);
					
	}

	/**
	 * Writes only the magic header, which gives an empty database that open() and play() accept.
	 */
	public static void create(File rep) {
		FileOutputStream out;
		try {
			out=FileUtil.createFileOutputStream(new File(rep,FNAME_DB));
		} catch (FileNotFoundException e) {
			throw new FileOpenException(0,e,new File(rep,FNAME_DB).getAbsolutePath());
		}
		writeFileHeader(out);
		try {
			out.close();
		} catch (IOException e) {
			throw new FileCloseException(0,e, new File(rep,FNAME_DB).getAbsolutePath());
		}
	}
	
	public static boolean exists(File rep) {
		return new File(rep,FNAME_DB).exists();
	}

	public static void delete(File rep) {
		File file=new File(rep,FNAME_DB);
		if (file.exists()) {
			FileUtils.checkedDelete(file);
		}
	}

	/*
	 * Merges the log into the database through tags.db.new, keeping tags.db.bak
	 * and tags.log.bak so that revert() can restore the previous state.
	 */
	public void play(File dir,String logFile) {
		// 10 is only the initial BitSet size; the bit sets grow for larger tag ids.
		LogCompressor lc=new LogCompressor(10);
		TagXLogFile lf=TagXLogFile.open(dir,logFile);
		lf.scan(lc);
		lf.close();
		
		DocTagMap logMap=lc.getMap();
		lc=null;
		DocTagMapIterator itLog=logMap.iterator();
		
		// Backups from an earlier play are deleted so the renames below can take their names and
		// revert() restores the state from before this run.
		File dbNewFile=new File(mRep,FNAME_DBNEW);
		File logFileBak=new File(mRep,FNAME_LOGBAK);
		if (logFileBak.exists()) {
			FileUtils.checkedDelete(logFileBak);
		}
		File dbBak=new File(mRep,FNAME_DBBAK);
		if (dbBak.exists()) {
			FileUtils.checkedDelete(dbBak);
		}
		// With an empty log, tags.db is left untouched and no db backup is made, but the log is
		// still moved to its backup at the end.
		if (!itLog.isEmpty()) {
			DocTagMap dtm=new DiskDocTagMap(mFile);
			DocTagMapIterator itDb=dtm.iterator();
			FileOutputStream out;
			try {
				out=FileUtil.createFileOutputStream(dbNewFile);
			} catch (FileNotFoundException e) {
				throw new FileOpenException(0,e, dbNewFile.getAbsolutePath());
			}
			writeFileHeader(out);
			// Both iterators run in descending docid order, so whichever current entry has the
			// larger docid is written first. Example: log at 7 and db at 9 make the db iterator
			// write 9 and any other records above 7, stopping at the first one at or below 7.
			while (!itLog.isEmpty() && !itDb.isEmpty()) {
				MapEntry meLog=itLog.current();
				MapEntry meDb=itDb.current();
				if (meLog.getDocid()<meDb.getDocid()) {
					itDb.appendUntilTo(meLog.getDocid(),out);
				} else if (meLog.getDocid()>meDb.getDocid()) {
					itLog.appendUntilTo(meDb.getDocid(),out);
				} else {
					//do the merge !!!
					meDb.merge(meLog);
					meDb.save(out);
					itLog.next();
					itDb.next();
				}
			}
			// At most one iterator still has entries here, and its remainder is copied as is.
			if (!itLog.isEmpty()) {
				itLog.appendTo(out);
			} else if (!itDb.isEmpty()) {
				itDb.appendTo(out);
			}
			try {
				// Flushed and synced so the content is on disk before the rename turns this file
				// into tags.db.
				out.flush();
				out.getFD().sync();
				out.close();
			} catch (IOException e) {
				throw new FileCloseException(0,e, dbNewFile.getAbsolutePath());
			}
			// Both readers are closed before the file one of them reads is renamed.
			itDb.close();
			itLog.close();
			//Now db.new is up-to-date !!!
			if (mFile.exists()) {
				FileUtils.checkedRenameTo(mFile, dbBak);
			}
			FileUtils.checkedRenameTo(dbNewFile,mFile);
		}
		// The log backup goes into the repository, not into dir, and is made even when the log had
		// no entries.
		FileUtils.checkedRenameTo(new File(dir,logFile), logFileBak);
	}
	
	/**
	 * Undoes play(). tags.db is moved aside to tags.db.new and the backup restored, and the log
	 * backup replaces any log of that name. It only works before the next play(), which deletes
	 * both backups.
	 */
	public void revert(File dir,String logFileStr) {
		File dbBak=new File(mRep,FNAME_DBBAK);
		if (dbBak.exists()) {
			File dbNewFile=new File(mRep,FNAME_DBNEW);
			FileUtils.checkedRenameTo(mFile,dbNewFile);
			FileUtils.checkedRenameTo(dbBak,mFile);
		}
		File logFileBak=new File(mRep,FNAME_LOGBAK);
		if (logFileBak.exists()) {
			File logFile=new File(dir,logFileStr);
			if (logFile.exists()) {
				FileUtils.checkedDelete(logFile);
			}
			FileUtils.checkedRenameTo(logFileBak, logFile);
		}
	}

	public void open() {
		// Precondition: not already open; close() resets both fields.
		X.checkstate(mCache==null,"Already open");
		X.checkstate(mIn==null,"Already open");
		mCache=new HashMap();
		try {
			// A missing file raises FileNotFoundException, which is an IOException, so it is
			// reported as FileReadException, as is a bad magic value.
			mIn=FileUtil.createFileInputStream(mFile);
			readFileHeader(mIn);
		} catch (IOException e) {
			throw new FileReadException(0,e, mFile.getAbsolutePath());
		}
	}
	
	public void close() {
		mCache=null;
		if (mIn!=null) {
			try {
				mIn.close();
			} catch (IOException e) {
				new FileCloseException(0,e);
			}
			mIn=null;
		}
	}
	
	/**
	 * Requires open(). Docids must be requested in descending order: a record is read once, so a
	 * repeated or out-of-order request misses, consumes one more record into the cache and returns
	 * null. Null also means the docid has no record.
	 */
	public int[] getTagids(long docid) {
		Long d=new Long(docid);
		int[] tagids=(int[])mCache.get(d);
		if (tagids==null) {
			tagids=cacheUntil(docid);
		} else {
			mCache.remove(d);
		}
		return tagids;
	}
	
	/**
	 * Example with records 9, 7, 4: a request for 7 caches 9 and returns 7's tags. A request for 5
	 * reads 4, caches it and returns null, and a later request for 4 is a cache hit.
	 */
	private int[] cacheUntil(long docid) {
		MapEntry me=readNext();
		while(me!=null && me.getDocid()>docid) {
			mCache.put(new Long(me.getDocid()), me.getTagids());
			me=readNext();
		}
		if (me==null) {
			return null;
		} else if (me.getDocid()!=docid) {
			mCache.put(new Long(me.getDocid()), me.getTagids());
			return null;
		} else {
			return me.getTagids();
		}
	}
		
	private static void writeFileHeader(OutputStream out) {
		byte[] buffer=new byte[8];
		X.encodeLong(buffer, 0, MAGIC);
		try {
			out.write(buffer);
		} catch (IOException e) {
			throw new FileWriteException(0,e);
		}
	}
	private static void readFileHeader(InputStream in) throws IOException {
		byte[] buffer=new byte[8];
		// A short read of the header is treated the same as a wrong magic value.
		if ((in.read(buffer)!=buffer.length)||X.decodeLong(buffer,0)!=MAGIC) {
			throw new DataCorruptionException("Unknown magic in tag database");
		}
	}
	
	MapEntry readNext() {
		// Returns null once the stream is at its end.
		return MapEntry.load(mIn);
	}
	
	void zDump() {
		open();
		System.out.println("Dumping TagDB...");
		MapEntry me;
		while((me=readNext())!=null) {
			me.zDump();
		}
		close();
	}
	
	/**
	 * One docid with its added tag ids and, for log entries only, removed tag ids, all sorted
	 * ascending. It also encodes and decodes the disk record format.
	 */
	static class MapEntry {
		private final long mDocid;
		private int[] mAddedTagids;
		private int[] mRemovedTagids;
		
		static final int BUFFER_SIZE=1024;
		/**
		 * Shared by every save() and load() call; the constructor copies the tag ids out, so
		 * reusing this buffer after load() does not alter earlier entries.
		 */
		private static byte[] mBuffer=new byte[BUFFER_SIZE];
		
		/* Used by the compressor */
		public MapEntry(long docid,int[] addTagids,int[] removeTagids) {
			mDocid=docid;
			mAddedTagids=addTagids;
			mRemovedTagids=removeTagids;
		}
		
		/* Used by the iterator */
		public MapEntry(byte[] buffer,int start,int size) {
			mDocid=X.decodeLong(buffer,start+DOCID_OFFSET);
			int count=X.decodeInt(buffer,start+COUNT_OFFSET);
			Text t=new Text(buffer,start+HEADER_SIZE,start+size);
			mAddedTagids=new int[count];
			int tagid=0;
			// Tag ids are rebuilt from stored deltas (3,4,5 gives 3,7,12). The loop also stops
			// when the bytes run out, which leaves the remaining slots 0.
			for(int i=0 ; i<count && t.start<t.end ; i++) {
				tagid+=VariableIntEncoder.decode(t);
				mAddedTagids[i]=tagid;
			}
			mRemovedTagids=null;	//always null for files on disk
		}
		
		public long getDocid() {
			return mDocid;
		}
		
		public int[] addedTagids() {
			return mAddedTagids;
		}
		
		public int[] getTagids() {
			// Only valid for entries with no pending removals.
			X.check(mRemovedTagids==null||mRemovedTagids.length==0);
			return mAddedTagids;
		}
		
		public int[] removedTagids() {
			return mRemovedTagids;
		}
		
		//format= <docid:long><size:int><tagcount:int><variable-encoded tagids:0-tagcount*>
		public void save(OutputStream os) {
			// A document without tags gets no record at all.
			if (mAddedTagids==null||mAddedTagids.length==0) return;
			// Each tagid takes at most 5 bytes, so the shared buffer grows as in load().
			if (HEADER_SIZE+5*mAddedTagids.length>mBuffer.length) {
				mBuffer=new byte[HEADER_SIZE+5*mAddedTagids.length];
			}
			X.encodeLong(mBuffer,DOCID_OFFSET,mDocid);
			X.encodeInt(mBuffer,COUNT_OFFSET,mAddedTagids.length);
			int pos=HEADER_SIZE;
			int prev=0;
			for(int i=0 ; i<mAddedTagids.length ; i++) {
				int cur=mAddedTagids[i];
				// Gaps are written instead of values, so the ids must be ascending to keep the
				// deltas non-negative; [3,7,12] is written as 3,4,5.
				pos=VariableIntEncoder.encode(mBuffer, pos, cur-prev);
				prev=cur;
			}
			// pos is the full record length with the header included, which is how load() and
			// DiskDocTagMapIterator read the size field.
			X.encodeInt(mBuffer, SIZE_OFFSET, pos);
			try {
				os.write(mBuffer,0,pos);
			} catch (IOException e) {
				throw new FileWriteException(0,e,"os");
			}				
		}
		
		public static MapEntry load(InputStream in) {
			try {
				int n=in.read(mBuffer,0,HEADER_SIZE);
				// -1 means a clean end and gives null; a partial header falls through to the
				// corruption error.
				if (n==-1) {
					return null;
				} else if (n==HEADER_SIZE) {	//load the whole record
					int size=X.decodeInt(mBuffer, SIZE_OFFSET);
					if (size>mBuffer.length) {
						int len=mBuffer.length;
						// The buffer grows by doubling, so 1024 becomes 4096 for a size of 3000;
						// the header already read is copied into the new buffer.
						do {
							len*=2;
						} while (size>len);
						byte[] temp=mBuffer;
						mBuffer=new byte[len];
						System.arraycopy(temp,0,mBuffer,0,HEADER_SIZE);
					}
					// The rest of the record must arrive in this one read; fewer bytes count as
					// corruption.
					if (in.read(mBuffer,HEADER_SIZE,size-HEADER_SIZE)==size-HEADER_SIZE) {
						return new MapEntry(mBuffer,0,size);
					}
				}
				throw new DataCorruptionException("Invalid tag record");
			} catch (IOException e) {
				throw new FileReadException(0,e);
			}
		}
		
		public void merge(MapEntry me) {
			X.checkargs(me.mDocid==mDocid);
			// Own tags become (own tags minus the other entry's removals) plus its adds, or simply
			// its adds when this entry has none.
			mAddedTagids=(mAddedTagids!=null)?TagDB.merge(mAddedTagids,me.mAddedTagids,me.mRemovedTagids):me.mAddedTagids;
			if (mRemovedTagids!=null) { //meaning that we are a map entry from the log
				// A removal that the other entry adds back is dropped, and its removals are added,
				// keeping adds and removals apart.
				mRemovedTagids=TagDB.merge(mRemovedTagids,me.mRemovedTagids,me.mAddedTagids);
			}
		}
		
		public void zDump() {
			System.out.print("("+mDocid);
			zDump("addedTagids",mAddedTagids);
			if (mRemovedTagids!=null&&mRemovedTagids.length>0) {
				System.out.print(" ");
				zDump("removedTagids",mRemovedTagids);
			}
			System.out.println(")");
		}
		
		public void zDump(String label,int[] tagids) {
			if (tagids!=null && tagids.length>0) {
				System.out.print("("+label+" ");
				for(int i=0 ; i<tagids.length ; i++) {
					System.out.print(tagids[i]+" ");
				}
				System.out.print(")");
			}
		}
		
	}
	
	/**
	 * Cursor whose current() is the next entry not yet consumed and which is empty once that is
	 * null. Subclasses call next() once when built to load the first entry.
	 */
	abstract static class DocTagMapIterator {
		protected MapEntry mCurrentEntry;
		
		public void appendTo(OutputStream out) {
			while (!this.isEmpty()) {
				this.current().save(out);
				this.next();
			}
		}

		/**
		 * Relies on descending docid order; the first entry at or below docid stays current.
		 */
		public void appendUntilTo(long docid, OutputStream out) {	//consumes entries while their docid is greater than docid
			while (!this.isEmpty()&&this.current().getDocid()>docid) {
				this.current().save(out);
				this.next();
			}			
		}

		public boolean isEmpty() {return mCurrentEntry==null;}
		
		public MapEntry next() {return mCurrentEntry=nextEntry();}
		
		protected abstract MapEntry nextEntry();
		
		public MapEntry current() {return mCurrentEntry;}
		
		public void close() {}
	}
		
	abstract static class DocTagMap{
		public abstract DocTagMapIterator iterator();
		
		public void zDump() {
			DocTagMapIterator it=iterator();
			while(!it.isEmpty()) {
				it.current().zDump();
				it.next();
			}
		}
	}
		
	private static class SimpleDocTagMap extends DocTagMap {
		private final MapEntry[] mEntries;
		public SimpleDocTagMap(MapEntry[] entries) {
			mEntries=entries;
		}
		public DocTagMapIterator iterator() {
			return new SimpleDocTagMapIterator(mEntries);
		}
	}
	
	private static class SimpleDocTagMapIterator extends DocTagMapIterator {
		private int mCurrent=-1;
		private final MapEntry[] mEntries;
		
		public SimpleDocTagMapIterator(MapEntry[] entries) {
			mEntries=entries;
			this.next();
		}
		protected MapEntry nextEntry() {
			// The first test keeps mCurrent at the length after the end, so extra next() calls
			// keep returning null; for two entries it yields index 0, then 1, then null.
			if (mCurrent!=mEntries.length&&++mCurrent!=mEntries.length) {
				return mEntries[mCurrent];
			} else {
				return null;
			}
		}
	}
	
	private static class DiskDocTagMap extends DocTagMap {
		File mFile;
		public DiskDocTagMap(File f) {
			mFile=f;
		}
		public DocTagMapIterator iterator() {
			// A missing file acts as an empty map, so play() also works before create().
			return mFile.exists()?new DiskDocTagMapIterator(mFile):new SimpleDocTagMap(new MapEntry[0]).iterator();
		}
	}
		
	static class DiskDocTagMapIterator extends DocTagMapIterator {
		private File mFile;
		/**
		 * File offset of the next unread record; it starts past the 8-byte magic and is compared
		 * with the file length to detect the end.
		 */
		private long mCurrentOffset;
		private byte[] mBuffer;
		private int mBufferPos;
		private int mBufferLen;
		private InputStream mIn;
		private static final int BUFFER_SIZE=4096;
		
		public DiskDocTagMapIterator(File f){
			mFile=f;
			mBufferLen=0;
			mBufferPos=0;
			mBuffer=new byte[BUFFER_SIZE];
			mCurrentOffset=8;	//skip header
			try {
				mIn=FileUtil.createFileInputStream(f);
			} catch (FileNotFoundException e) {
				throw new FileOpenException(0,e, f.getAbsolutePath());
			}	
			try {
				readFileHeader(mIn);
			} catch (IOException e) {
				throw new FileReadException(0,e, f.getAbsolutePath());
			}
			next();
		}
		/**
		 * The current entry is re-encoded and the remaining file bytes are copied raw. This works
		 * because ensure() reads only the missing bytes, so after nextEntry() the buffer holds no
		 * unread record bytes and can be reset.
		 */
		public void appendTo(OutputStream out) {
			if (!isEmpty()) {
				current().save(out);
				mBufferLen=0;
				mBufferPos=0;
				try {
					int n;
					while ((n=mIn.read(mBuffer))>0) {
						try {
							out.write(mBuffer,0,n);
						} catch (IOException e) {
							throw new FileWriteException(0,e, "output stream");
						}							
					}
				} catch (IOException e) {
					throw new FileReadException(0,e, "input stream");
				}
				// Moved to the end so a later nextEntry() also returns null.
				mCurrentOffset=mFile.length();
				mCurrentEntry=null;
			}
		}

		protected MapEntry nextEntry() {
			// The end is detected by comparing with the file length, which is read again on every
			// call.
			if (mCurrentOffset==mFile.length()) {
				return null;
			} else {
				if (ensure(HEADER_SIZE)) {
					int size=X.decodeInt(mBuffer, mBufferPos+SIZE_OFFSET);
					if (ensure(size)) {
						MapEntry result=new MapEntry(mBuffer,mBufferPos,size);
						mBufferPos+=size;
						mCurrentOffset+=size;
						return result;
					} else {
						throw new DataCorruptionException("Incomplete data in tag database");
					}
				} else {
					return null;
				}
			}
		}
		
		public void close() {
			try {
				mIn.close();
				mIn=null;
			} catch (IOException e) {
				throw new FileCloseException(0,e, "input stream");
			}
		}
		
		/**
		 * Makes size bytes available from mBufferPos by moving unread bytes to the front and
		 * growing by doubling when needed (4096 becomes 16384 for a size of 10000). It then reads
		 * exactly the missing count.
		 */
		private boolean ensure(int size) {
			if (mBufferPos+size>mBufferLen) {
				// not enough in buffer
				//rearrange...
				if (size>mBuffer.length) {
					byte[] temp=mBuffer;
					int n=mBuffer.length;
					while (n<size) {
						n*=2;
					}
					mBuffer=new byte[n];
					mBufferLen-=mBufferPos;
					System.arraycopy(temp,mBufferPos,mBuffer,0,mBufferLen);
					mBufferPos=0;
				} else {
					mBufferLen-=mBufferPos;
					System.arraycopy(mBuffer,mBufferPos,mBuffer,0,mBufferLen);
					mBufferPos=0;
				}
				//mBufferPos==0
				//fill in gap from the input stream
				int required=mBufferPos+size-mBufferLen;
				try {
					int l=mIn.read(mBuffer,mBufferLen,required);
					// An end of stream with nothing pending is a clean end; any short read is
					// treated as corruption.
					if (l==-1&&mBufferLen==mBufferPos) {
						return false;
					} else if (l==required) {
						mBufferLen+=required;
						return true;
					} else {
						throw new DataCorruptionException("Incomplete data in tag database");
					}
				} catch (IOException e) {
					throw new FileReadException(0,e, "input stream");
				}
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Collapses log events per docid: addTag and removeTag each set one bit and clear the other,
	 * so the last event for a (doc, tag) pair wins.
	 */
	static class LogCompressor implements LogSink {

		private final int mMaxTagid;
		private final HashMap mMap;
 		
		public LogCompressor(int maxTagid) {
			mMaxTagid=maxTagid;
			mMap=new HashMap();
		}

		DocTagMap getMap() {
			Iterator it=mMap.keySet().iterator();
			Vector result=new Vector();
			while (it.hasNext()) {
				Long docid=(Long)it.next();
				CompressorEntry e=(CompressorEntry)mMap.get(docid);
				result.add(new MapEntry(docid.longValue(),getTagids(e.addMap),getTagids(e.removeMap)));
			}
			MapEntry[] entries=(MapEntry[])result.toArray(new MapEntry[result.size()]);
			java.util.Arrays.sort(entries, new Comparator() {
				public int compare(Object o1, Object o2) {
					long d1=((MapEntry)o1).getDocid();
					long d2=((MapEntry)o2).getDocid();
					// Descending docid order, which matches the order the merge walk in play()
					// expects of the database.
					return d1>d2?-1:d1==d2?0:1;
				}
			});
			return new SimpleDocTagMap(entries);
		}
		
		/**
		 * Lists the set bits in ascending order, so {2,5} gives [2,5], as merge() and save()
		 * require.
		 */
		private int[] getTagids(BitSet bs) {
			int size=bs.cardinality();
			int[] result=new int[size];
			int start=0;
			for(int i=0 ; i<size ; i++) {
				start=bs.nextSetBit(start);
				result[i]=start++;
			}
			return result;
		}
		
		private CompressorEntry getEntry(long docid){
			Long d=new Long(docid);
			CompressorEntry e=(CompressorEntry)mMap.get(d);
			if (e==null) {
				e=new CompressorEntry(mMaxTagid);
				mMap.put(d,e);
			}
			return e;
		}
		
		public void addTag(int tagid, long[] docids) {
			for(int i=0 ; i<docids.length ; i++) {
				CompressorEntry ce=getEntry(docids[i]);
				ce.addMap.set(tagid);
				ce.removeMap.clear(tagid);
			}
		}
		public void newTag(int tagid, String tag) {
			// already done when hearing addTag() or removeTag()
		}
		public void removeTag(int tagid, long[] docids) {
			for(int i=0 ; i<docids.length ; i++) {
				CompressorEntry ce=getEntry(docids[i]);
				ce.addMap.clear(tagid);
				ce.removeMap.set(tagid);
			}		
		}
		/**
		 * Renames and deletions leave stored tag ids unchanged, so they need no action here.
		 */
		public void renameTag(int tagid, String newTag) {
		}
		public void deleteTag(int tagid) {
		}
	}

	private static class CompressorEntry {
		public final BitSet addMap;
		public final BitSet removeMap;
		public CompressorEntry(int maxTagid) {
			addMap=new BitSet(maxTagid);
			removeMap=new BitSet(maxTagid);
		}
	}

	//original, toAdd, toRemove are sorted arrays
	public static int[] merge(int[] original, int[] toAdd, int[] toRemove) {
		// The result is (original minus toRemove) plus toAdd, ascending and without duplicates; a
		// value in toAdd is kept even if it is also in toRemove, and null arrays act as empty.
		int olen=original==null?0:original.length;
		int alen=toAdd==null?0:toAdd.length;
		int rlen=toRemove==null?0:toRemove.length;
		int[] result=new int[olen+alen];
		int o=olen>0?original[0]:MAX_VALUE;
		int a=alen>0?toAdd[0]:MAX_VALUE;
		int r=rlen>0?toRemove[0]:MAX_VALUE;
		int l=0;
		int i=0;
		int j=0;
		int k=0;
		// The loop stops once original and toAdd are used up, since leftover removals cannot
		// change the result. Example: original [1,3,5], toAdd [2,3], toRemove [5] emits 1, then 2,
		// then 3 once, then 5 matches the removal, giving [1,2,3].
		while (i<olen||j<alen) {
			// A removal below the next original value matches nothing, but adds at or below it are
			// emitted first.
			if (r<o) {
				if (r<a) {
					r=rlen>++k?toRemove[k]:MAX_VALUE;
				} else {
					do {
						result[l++]=a;
						a=alen>++j?toAdd[j]:MAX_VALUE;					
					} while(r>a);
				}				
			} else if (r==o) {
				// The original value is removed: smaller adds are emitted, then o and r advance
				// together.
				while (r>a) {
					result[l++]=a;
					a=alen>++j?toAdd[j]:MAX_VALUE;
				}
				o=olen>++i?original[i]:MAX_VALUE;
				r=rlen>++k?toRemove[k]:MAX_VALUE;
			} else {
				if (r<a || o<a) {
					result[l++]=o;
					o=olen>++i?original[i]:MAX_VALUE;
				} else {
					result[l++]=a;
					// A value present in both original and toAdd is written once.
					if (a==o) {
						o=olen>++i?original[i]:MAX_VALUE;
					}
					a=alen>++j?toAdd[j]:MAX_VALUE;
				}			
			}
		}					
		// Trimmed because removals and duplicates leave fewer than olen+alen values.
		if (l!=result.length) {
			int[] temp=result;
			result=new int[l];
			System.arraycopy(temp,0,result,0,l);
		}
		return result;
	}
}
