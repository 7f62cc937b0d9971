/*
 * Carries out the Rebuilder steps for the summary store. create makes the store in a page file,
 * and beginTransaction opens it and starts a transaction. addDoc then inserts one summary record
 * per document, keyed by SummaryManagerImpl.hash of its docid, and flush, prepare and commit
 * finish the write. beginTransaction must run before addDoc, flush, prepare or commit, because it
 * sets the B-tree they use. consolidate, compress and abort do nothing, diskSpace reports 0 and
 * getLastKnownGoodVid -1.
 */
package st.ata.mc.summarymgr;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.pagefile.BTreeTextData;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;
import st.ata.util.Text;

/**
 * Rebuilds the summary store: a summary record for every document, written into the summary
 * B-tree of the new page file.
 */
public class SummaryRebuilder implements Rebuilder {
	private static final Logger LOGGER = Logger.getLogger(SummaryRebuilder.class.getName());

	/**
	 * Payload prototype handed to the B-tree when it is opened; each record is inserted as a
	 * BTreeTextData of its own.
	 */
	private static final BTreeTextData PAY_LOAD = new BTreeTextData(new Text(""));

	private final File mRepository;
	private final File mRebuildDir;
	private final ProtocolProgressListener mPPL;
	/**
	 * Null until beginTransaction opens it.
	 */
	private BTree mSummaryStore;

	public SummaryRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl) {
		mRepository = repository;
		mRebuildDir = rebuildDir;
		mPPL = ppl;
	}

	public int diskSpace() {
		return 0;
	}

	public int getLastKnownGoodVid() {
		return -1;
	}

	public long create(PageFile pf) {
		return SummaryManagerImpl.create(pf, 0);
	}

	public void beginTransaction(PageFile pf, long pid, int vid) {
		LOGGER.info("Rebuilding summaries in " + mRebuildDir);
		mSummaryStore = BTreeFactory.BUDDY_ALLOCATOR.open(pf, PAY_LOAD, pid);
		mSummaryStore.restartMagic(SummaryManagerImpl.SUMMARY_MAGIC);
		try {
			mSummaryStore.beginTransaction(true);
		} catch (IOException e) {
			// I/O failures are wrapped in MailClientException, since these Rebuilder methods
			// declare no checked exceptions.
			throw new MailClientException(0, "Unable to begin transaction", e);
		}
	}

	public void consolidate() {
	}

	public void addDoc(DocPlus d) {
		final SummaryRec rec;
		try {
			rec = SummaryRecFactory.newInstance(d);
		} catch (IOException e) {
			throw new MailClientException(0, e);
		}
		mSummaryStore.insert(SummaryManagerImpl.hash(d.getDocid()), new BTreeTextData(rec.getText()));
	}

	public void flush(int vid) {
		mSummaryStore.flush();
	}

	public void compress() {
	}

	public void abort() {
	}

	public void prepare(int vid) {
		try {
			mSummaryStore.prepare(vid);
		} catch (IOException e) {
			// A failed prepare is reported as a FileWriteException labelled "Summary store".
			throw new FileWriteException(0, e, "Summary store");
		}
	}

	public void commit() {
		mSummaryStore.commit();
	}
}
