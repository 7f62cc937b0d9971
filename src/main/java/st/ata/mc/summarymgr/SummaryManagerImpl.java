/*
 * Stores one summary record per document id in a disk B-tree and serves raw, bulk or decoded
 * summaries and tag changes. Writes are staged per thread: beginTransaction puts an empty map in a
 * ThreadLocal, and newDocument, getSummaryRec and modifyTags fill it with records marked clean or
 * dirty. prepare writes only the dirty records into the B-tree and clears the map before the
 * store's own prepare(vid); commit then finalizes the store. Reads look in the calling thread's
 * map first, so a thread sees its own uncommitted changes, and fall back to the store otherwise.
 */
package st.ata.mc.summarymgr;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.pagefile.BTreeTextData;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.BackupManager;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.MigrationManager;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.util.AList;
import st.ata.util.Text;
import st.ata.util.TimingProxy;
import st.ata.util.X;

public class SummaryManagerImpl implements SummaryManager {
	private static final Logger LOGGER = Logger.getLogger(SummaryManagerImpl.class.getName());

	/**
	 * Not read or written by any method here.
	 */
	private boolean mLocked;
	private final BTree mSummaryStore;
	private static final BTreeTextData PAY_LOAD = new BTreeTextData(new Text(""));
	
	public static final long SUMMARY_MAGIC = 9162596898L;
	
	/**
	 * Pairs a decoded record with a flag that tells prepare whether it must be written back;
	 * records that were only read stay clean and are skipped.
	 */
	private static class SummaryRecWithState {
		public final SummaryRec mRec;
		public boolean mIsDirty;
		
		SummaryRecWithState(SummaryRec rec, boolean isDirty) {
			mRec = rec;
			mIsDirty = isDirty;
		}
	}
	
	/**
	 * Holds a Map from Long docid to SummaryRecWithState for the current thread, or null when that
	 * thread has no open transaction.
	 */
	private final ThreadLocal mSummaryRecs;
	
	public static long create(PageFile pf, int vid) {
		return BTreeFactory.BUDDY_ALLOCATOR.create(pf, PAY_LOAD, 8, 8, SUMMARY_MAGIC);
	}
	
	/**
	 * The -1 version makes the constructor log "Opening"; the manager returned is a TimingProxy
	 * wrapper, not the bare instance.
	 */
	public static SummaryManager open(PageFile pf, long pid) {
		LOGGER.info("Opening SummaryManager");
		SummaryManager mgr = new SummaryManagerImpl(pf, pid, -1);
		mgr = (SummaryManager) TimingProxy.newInstance(mgr, "SM", "summaryManagerTimingOut");
		return mgr;
	}

	/**
	 * Walks every key in the store and decodes each record, throwing DataCorruptionException on
	 * the first one that is missing or has no text. It stops early if the thread is interrupted,
	 * and a decode failure from SummaryRecFactory propagates unchanged.
	 */
	public static void check(File rep, PageFile pf, long pid, ProtocolProgressListener ppl) {
		BTree summaryStore = BTreeFactory.BUDDY_ALLOCATOR.open(pf, PAY_LOAD, pid);
		summaryStore.restartMagic(SUMMARY_MAGIC);
		PostingStream pStream = summaryStore.getKeyStream(new Object());
		
		long docid;
		// Long.MIN_VALUE is the stream's end marker.
		while ((docid = pStream.next()) != Long.MIN_VALUE && !Thread.currentThread().isInterrupted()) {
			BTreeTextData t = (BTreeTextData) summaryStore.get(hash(docid));
			if (t == null) {
				throw new DataCorruptionException("No summary record for " + docid);
			}
			Text x = t.getText();
			if (x == null) {
				throw new DataCorruptionException("No text availablefor summary record");
			}
			SummaryRecFactory.newInstance(x);
		}
		
		
	}

	public static Rebuilder getRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl) {
		return new SummaryRebuilder(repository, rebuildDir, ppl);
	}
	
	/**
	 * Static utility methods
	 * 
	 * @param dir
	 * @return true if all needed file exists as so on
	 */
	public static boolean exists(File dir) {
		// we have nothing to check here
		return true;
	}
	
	/**
	 * Throws if the path is not an existing directory; otherwise it does nothing, since summaries
	 * live in the shared page file.
	 */
	public static void delete(File dir) {
		if (!dir.exists() || !dir.isDirectory()) throw new RuntimeException("Invalid or non-existent folder " + dir.getAbsolutePath());
		// nothing to delete  
	}
	
	private SummaryManagerImpl(PageFile pf, long pid, int vid) {
		X.checkargs(pf != null);
		LOGGER.finer(vid < 0 ? "Opening" : ("Creating: " + vid));
		mSummaryStore = BTreeFactory.BUDDY_ALLOCATOR.open(pf, PAY_LOAD, pid);
		if (mSummaryStore == null) throw new RuntimeException("Can not open/create summary database");
		mSummaryRecs = new ThreadLocal();
		LOGGER.finer(vid < 0 ? "Opened" : "Created");
	}
	

	public AList getSummary(long docid) throws UnknownDocumentException {
		return getSummaryRec(docid).getAList();
	}
	
	public AList[] getRawSummaryFormats() {
		return SummaryRecFactory.getRawSummaryFormats();
	}
	
	/**
	 * The result is the docid written with encodeString, followed by the stored record bytes.
	 */
	public Text getRawSummary(long docid) {
		Text result = new Text();
		appendTo(result, String.valueOf(docid), getRawSummaryInternal(docid));
		return result;
	}
	
	/**
	 * Returns the stored bytes without decoding them; a missing record counts as corruption here,
	 * unlike getSummaryRec, which throws UnknownDocumentException.
	 */
	private Text getRawSummaryInternal(long docid) {
		BTreeTextData t = (BTreeTextData) mSummaryStore.get(SummaryManagerImpl.hash(docid));
		if (t != null) {
			return t.getText();
		} else {
			LOGGER.severe("No summary record for " + docid);
			throw new DataCorruptionException("No summary record for " + docid);
		}
	}

	/**
	 * Returns end - start entries taken from docids[start] up to, but not including, docids[end];
	 * for start 2 and end 5 that gives three summaries.
	 */
	public Text[] getRawSummary(long[] docids, int start, int end) {
		Text[] retVal = new Text[end - start];
		int pos = 0;
		for (int i = start; i < end; i++) {
			retVal[pos] = getRawSummary(docids[i]);
			pos++;
		}
		return retVal;
	}
	
	/**
	 * Packs every summary into a single buffer as repeated docid, record pairs in input order.
	 */
	public byte[] getBulkSummary(long[] docids) {
		Text result = new Text();
		for (int i = 0; i < docids.length; i++) {
			Text t = getRawSummaryInternal(docids[i]);
			
			// a leading format byte of 4 marks the old event summary format
			if ((t != null) && (t.buf[t.start] == 4)) {
				throw new DataCorruptionException("Old format event summary encountered");
			}
			
			appendTo(result, String.valueOf(docids[i]), t);
		}
		
		return result.getBytes();
	}
	
	/**
	 * Needs an open transaction on this thread, and the new record is stored as dirty so that
	 * prepare writes it. A second call with the same docid replaces the first one.
	 */
	public void newDocument(DocPlus doc) {
		Map m = (Map) mSummaryRecs.get();
		X.check(m != null);
		try {
			m.put(new Long(doc.getDocid()), new SummaryRecWithState(SummaryRecFactory.newInstance(doc), true));
		} catch (IOException e) {
			throw new MailClientException(0, e);
		}
	}
	
	public int[] getTags(long docid) throws UnknownDocumentException {
		return getSummaryRec(docid).getTags();
	}
	
	private static boolean[] EMPTY_BOOL_ARR = new boolean[0];
	
	public void modifyTags(long[] docids, int[] aTags, int[] rTags) throws UnknownDocumentException {
		modifyTags(docids, aTags, rTags, (boolean[][][]) null);
	}
	
	/**
	 * For document i, changeInfo[i][0][j] tells whether aTags[j] was actually added and
	 * changeInfo[i][1][j] whether rTags[j] was actually removed. Removals run before additions, so
	 * a tag present in both arrays ends up set: with tag 3 held and both arrays {3}, the removal
	 * reports true, the addition reports true, and tag 3 remains.
	 */
	public void modifyTags(long[] docids, int[] aTags, int[] rTags, boolean[][][] changeInfo) throws UnknownDocumentException {
		for (int i = 0; i < docids.length; i++) {
			// With nothing to add or remove, the record is not loaded at all, and empty change
			// arrays are still filled in.
			if ((aTags == null || aTags.length == 0) && (rTags == null || rTags.length == 0)) { 
				if (changeInfo != null) {
					changeInfo[i][0] = EMPTY_BOOL_ARR;
					changeInfo[i][1] = EMPTY_BOOL_ARR;
				}
				continue;
			}
			
			SummaryRec r = getSummaryRec(docids[i]);
			boolean wasModified = false;
			if (rTags != null) {
				if (changeInfo != null) {
					changeInfo[i][1] = new boolean[rTags.length];
				}
				
				for (int j = 0; j < rTags.length; j++) {
					boolean wasRemoved = r.removeTag(rTags[j]);
					if (wasRemoved) {
						wasModified = true;
					}
					
					if (changeInfo != null) {
						changeInfo[i][1][j] = wasRemoved;
					}
				}
			} else {
				if (changeInfo != null) {
					changeInfo[i][1] = EMPTY_BOOL_ARR;
				}
			}
			
			if (aTags != null) {
				if (changeInfo != null) {
					changeInfo[i][0] = new boolean[aTags.length];
				}
				
				for (int j = 0; j < aTags.length; j++) {
					boolean wasAdded = r.addTag(aTags[j]);
					if (wasAdded) {
						wasModified = true;
					}
					
					if (changeInfo != null) {
						changeInfo[i][0][j] = wasAdded;
					}
				}
			} else {
				if (changeInfo != null) {
					changeInfo[i][0] = EMPTY_BOOL_ARR;
				}
			}
			
			// Any real change needs an open transaction: getSummaryRec put the record into the
			// thread map, and this marks it dirty. Outside a transaction the state check fails.
			if (wasModified) {
				Map m = (Map) mSummaryRecs.get();
				X.checkstate(m != null);
				SummaryRecWithState sr = (SummaryRecWithState) m.get(new Long(r.getDocid()));
				X.checkstate(sr != null);
				sr.mIsDirty = true;
			}
		}
	}
	
	public String[] initialTags(long docid) throws UnknownDocumentException {
		SummaryRec r = getSummaryRec(docid);
		return r.initialTags();
	}
	
	/**
	 * The store transaction starts before the thread map is created. Calling this again on a
	 * thread that has not run prepare fails the state check.
	 */
	public void beginTransaction() {
		boolean writeThrough = false;
		try {
			mSummaryStore.beginTransaction(false);
		} catch (IOException e) {
			throw new MailClientException(0, "Unable to begin transaction", e);
		}
		
		X.checkstate(mSummaryRecs.get() == null);
		mSummaryRecs.set(new HashMap());
		LOGGER.finer("Began transaction");
	}
	
	public void prepare(int vid) {
		try {
			LOGGER.finer("Preparing: " + vid);
			Map m = (Map) mSummaryRecs.get();
			X.checkstate(m != null);
			try {
				for (Iterator it = m.values().iterator(); it.hasNext(); ) {
					SummaryRecWithState rec = (SummaryRecWithState) it.next();
					if (rec.mIsDirty) {
						SummaryRec summaryRec = rec.mRec;
						long docid = summaryRec.getDocid();
						BTreeTextData data = new BTreeTextData(summaryRec.getText());
						mSummaryStore.insert(docid, data);
					}
				}
			} finally {
				// Clears the thread map before the store prepares, so the next beginTransaction
				// passes its state check even if an insert or prepare then throws.
				mSummaryRecs.set(null);
			}
			mSummaryStore.prepare(vid);
			LOGGER.finer("Prepared");
		} catch (IOException e) {
			throw new FileWriteException(0, e, "Summary store");
		}

	}
	
	public void commit() {
		LOGGER.finer("Commiting");
		mSummaryStore.commit();
		LOGGER.finer("Committed");
		
	}
	
	/**
	 * The version is only logged; the store restarts by its magic number.
	 */
	public void restart(int vid) {
	
		LOGGER.info("Restarting SummaryManager with version: " + vid);
		mSummaryStore.restartMagic(SUMMARY_MAGIC);
		
		LOGGER.finer("Restarted");
	}

	public void close() {
		LOGGER.finer("Closing");
		mSummaryStore.close();
		LOGGER.finer("Closed");
	}
	
	/**
	 * Store keys are the docids themselves.
	 */
	final static long hash(long docid) {
		return docid;
	}

	/**
	 * A record in the thread map is returned as is, so callers see pending tag changes. A record
	 * loaded from the store is cached as clean when a transaction is open, which lets modifyTags
	 * find and mark it dirty later.
	 */
	public SummaryRec getSummaryRec(long docid) throws UnknownDocumentException {
		Map m = (Map) mSummaryRecs.get();
		SummaryRecWithState sr = null;
		if ((m != null) && ((sr = (SummaryRecWithState) m.get(new Long(docid))) != null)) {
			return sr.mRec;
		}
		BTreeTextData t = (BTreeTextData) mSummaryStore.get(SummaryManagerImpl.hash(docid));
		if (t != null) {
			Text x = t.getText();
			if (x != null) {
				SummaryRec result = SummaryRecFactory.newInstance(x);
				if (m != null) {
					m.put(new Long(docid), new SummaryRecWithState(result, false));
				}
				return result;
			}
		}

		LOGGER.severe("No summary record for " + docid);
		throw new UnknownDocumentException(docid);
	}
	
	private static char hex(int n) {
		return (n < 10) ? (char) ('0' + n) : (char) ('a' + n - 10);
	}
	
	private static void zDump(byte b) {
		System.out.print(hex((b >> 4) & 0xf));
		System.out.print(hex(b & 0xf));
		System.out.print(' ');
	}
	
	private static void zDump(byte[] b, int start, int end) {
		while (start < end) {
			zDump(b[start++]);
		}
		System.out.println();
	}

	/**
	 * Returns both clean and dirty records of the open transaction, in map order, or an empty
	 * array when none is open.
	 */
	public SummaryRec[] getCurrentTransactionRecs() {
		Map m = (Map) mSummaryRecs.get();
		if (m == null) {
			return new SummaryRec[0];
		}
		SummaryRec[] result = new SummaryRec[m.size()];
		
		int i = 0;
		for (Iterator it = m.keySet().iterator(); it.hasNext(); ) {
			SummaryRecWithState ss = (SummaryRecWithState) m.get(it.next());
			result[i++] = ss.mRec;
		}
		assert (i == result.length);
		return result;
	}
	
	/**
	 * Writes docid with encodeString at t.end and then copies all of t2 after it, moving t.end
	 * past both. It reserves docid.length() + t2.length() + 5 bytes first.
	 */
	public static void appendTo(Text t, String docid, Text t2) {
		ensureSpace(t, 5 + docid.length() + t2.length());
		t.end = AbstractSummaryRec.encodeString(docid, t.buf, t.end);
		System.arraycopy(t2.buf, t2.start, t.buf, t.end, t2.length());
		t.end += t2.length();
	}
	
	/**
	 * Grows t.buf by doubling, starting from its current length or from 1024 if it has none, until
	 * t.end + n fits; the first t.end bytes are kept. For example, length 1024, end 1000 and n 100
	 * need 1100, so the buffer becomes 2048.
	 */
	private static void ensureSpace(Text t, int n) {
		int desiredLen = (t.buf != null) ? t.end : 0;
		desiredLen += n;
		
		if (t.buf == null || desiredLen > t.buf.length) {
			int newLen = t.buf == null ? 1024 : t.buf.length;
			while (newLen < desiredLen) newLen *= 2;
			byte[] newBuf = new byte[newLen];
			if (t.buf != null) {
				System.arraycopy(t.buf, 0, newBuf, 0, t.end);
			}
			t.buf = newBuf;
		}
	}
	/**
	 * The backup set is always empty, because the data sits in the page file.
	 */
	public static BackupManager getBackupManager(File dir) {
		return new BackupManager() {

			public Set filesForBackup(Date date) {
				// no files to back up
				return new HashSet();
			}
			
		};
	}

	/**
	 * Every migration query reports zero, and migrate does nothing.
	 */
	public static MigrationManager getMigrationManager(File dir) {
		return new MigrationManager() {

			public int migrationNeeded() {
				// no migration needed
				return 0;
			}

			public long migrationDiskSpaceRequired() {
				// nothing is going to be written
				return 0;
			}

			public int migrationProgressCount() {
				// nothing needs to be done
				return 0;
			}

			public void migrate(MigrationManager.Progress p) {
				// nothing to do
			}

		};
	}

}
