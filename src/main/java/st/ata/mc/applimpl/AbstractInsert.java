package st.ata.mc.applimpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.KT;

/**
 * This is the common superclass of the document insertion tasks.
 * It inserts WPMailItem documents into the repository in batches,
 * driven by processBatch.
 * <p>
 * It detects duplicates and updates their tags in separate transactions.
 * <p>
 * Please note the datastructures are not thread safe, and are designed to be accessed
 * only on a single thread.
 */
public abstract class AbstractInsert extends KillableRunnable {
	/**
	 * Once this many inserted items accumulate in one batch, processSingleItem ends the batch, as
	 * it does when mCommitSizeBytes is reached.
	 */
	private static final int DEFAULT_COMMIT_FREQUENCY = 100;
	private int mCommitFrequency = DEFAULT_COMMIT_FREQUENCY;

	private static final int DEFAULT_COMMIT_SIZE_BYTES = 1000 * 1024;
	private int mCommitSizeBytes = DEFAULT_COMMIT_SIZE_BYTES;

	private int mTotalDuplicates = 0;

	private int mBatchSize = 0;
	private int mBatchCount = 0;

	/**
	 * Read once at class load from the "dupCountMax" system property, default 200. Duplicates are
	 * flushed when the list holds more than this, so at 200 the flush happens on the 201st.
	 */
	private static final int DUP_COUNT_MAX = Integer.getInteger("dupCountMax", 200).intValue();

	protected final Object mTransactionSaga;
	protected final Object mTransactionType;
	protected final TagStrategy mTagStrategy;
	protected final Repository mRepository;
	protected final Filter mFilter;
	protected final long mAfterTime;

	/**
	 * Duplicates found by getStatus wait here, holding their documents, until processDuplicates
	 * updates them in a separate CHANGETAGS transaction.
	 */
	private ArrayList mDuplicates = new ArrayList();
	protected final ArrayList mProcessedItems = new ArrayList();

	public static class DuplicateItem {
		public WPMailItem item;
		public DocPlusPlus doc;

		public DuplicateItem(WPMailItem item, DocPlusPlus doc) {
			this.item = item;
			this.doc = doc;
		}
		public void close() {
			doc.close();
		}
	}
	public static class ProcessedItem {
		public WPMailItem item;
		public int status;

		public ProcessedItem(WPMailItem item,int status) {
			this.item = item;
			this.status = status;
		}
	}
	public AbstractInsert(Object transactionSaga, Object transactionType, TagStrategy tagStrategy,
			Filter filter, Repository repository, long afterTime,
			KillableCoordinator coordinator) {
			super(coordinator);
		mTransactionSaga = transactionSaga;
		mTransactionType = transactionType;
		mTagStrategy = tagStrategy;
		mRepository = repository;
		mFilter = filter;
		mAfterTime = afterTime;
	}

	public void setCommitSizeBytes(int size) {
		mCommitSizeBytes = size;
	}
	public void setCommitFrequency(int count) {
		mCommitFrequency = count;
	}

	protected abstract boolean processBatch() throws KT.KillPendingException;
	protected abstract void notifyItemsProcessed();
	/**
	 * This does the actual work of the task.
	 * Batches are processed by processBatch until it reports completion;
	 * after each batch the duplicates are processed and a pending kill is checked.
	 * <p>
	 * The transaction begun for mTransactionSaga is committed at the end,
	 * also when the task is killed.
	 */
	protected void doAction() throws KT.KillPendingException {
		
		KT kt = KT.currentKTThread();

		// With a null saga no outer transaction is begun, and neither commit at the end runs.
		if (mTransactionSaga != null) mRepository.beginTransaction(mTransactionSaga);

		try {
			boolean keepGoing;
			do  {
				// process batches until complete.
				keepGoing = processBatch();
				mBatchSize = 0;
				mBatchCount = 0;

				// When processBatch returns true the duplicates are flushed however few there are,
				// so none are left pending after the last batch.
				processDuplicates(keepGoing);

				notifyItemsProcessed();

				KT.checkKillPending(kt);

			} while (!keepGoing);
		} catch (KT.KillPendingException e) {
			// The commit only happens if the saga transaction is still the current mode, so a
			// transaction already replaced is not committed here.
			if (mTransactionSaga != null && mRepository.getTransactionMode() == mTransactionSaga) mRepository.commit();
			throw e;
		}

		if (mTransactionSaga != null && mRepository.getTransactionMode() == mTransactionSaga) mRepository.commit();

	}
	private boolean duplicatesNeedFlush() {
		return (mDuplicates.size() > DUP_COUNT_MAX);
	}
	protected void processDuplicates(boolean forceFlush)
	throws KT.KillPendingException {

		// Returns without a transaction unless forced or the list has grown past DUP_COUNT_MAX.
		if (!forceFlush && !duplicatesNeedFlush()) { return; }

		mRepository.beginTransaction(TransactionData.CHANGETAGS);

		for (Iterator iter = mDuplicates.iterator(); iter.hasNext(); ) {
			DuplicateItem item = (DuplicateItem)iter.next();

			updateDocuments(item.item, item.doc);
			// After a kill the rest of the loop is skipped, but the commit and clear still run, so
			// unprocessed duplicates are dropped.
			if (KT.killPending()) break;
		}

		mRepository.commit();

		mDuplicates.clear();

	}
	protected DocPlusPlus createNewDoc(WPMailItem item)  {
		DocPlusPlus document;
		InputStream in = item.getContents();
		document =
					mRepository.newDocument(
						in,
						item.getDoctype(),
						item.getCollection(),
						item.getSize(),
						item.getSource(),
						item.getUid(),
						mAfterTime
						);
		return document;
	}
	protected int getStatus(WPMailItem item, DocPlusPlus document) {
		// Status codes: 2 means no document, 0 means new and updated now, 1 means a duplicate
		// queued for later.
		if (document == null) {
			// failed to find document in cache.
			return 2;
		} else if (document.isNew()) { // if we create it then we should update
			updateDocuments(item, document);
			return 0;
		} else {
			mDuplicates.add(new DuplicateItem(item, document));
			return 1;
		}
	}
	protected abstract int insertDoc(WPMailItem item);
	/**
	 * Inserts a single item and closes it.
	 *
	 * @return false if the current batch should end
	 */
	protected boolean processSingleItem(WPMailItem item, KT kt) throws KT.KillPendingException {

		// Both counters accumulate across calls and restart at zero after each batch in doAction.
		Object note = null;

		try {

			mBatchSize += item.getSize();
			//-- perform insertion of mail into repository

			int status = insertDoc(item);
			itemProcessed(item,status);

			switch (status) {
				case 0:
					mBatchCount += 1;

					if ((mBatchSize >= mCommitSizeBytes) ||
							(mBatchCount >= mCommitFrequency)){
						return false;

					}
					break;
				case 1:
					mCoordinator.reportDuplicateCount(++mTotalDuplicates);
					break;
				case 2:

					String msg = "Unable to process message type:" +
							item.getDoctype() +
							" source:" + item.getSource() +
							" uid:" + item.getUid() +
							" size:" + item.getSize();

					mCoordinator.notifyMinorProblem(
							0,
							"inserter/batch",
							msg);
					break;
			}
		} catch (RuntimeException e) {
			note = mCoordinator.notifyMajorProblem(
					1,
					"inserter",
					"Unexpected error", e);

		} finally {
			// If a runtime error was already reported, the item is not closed.
			if (note == null) {
				// close the item
				try {
					item.close();

				} catch (IOException e) {
					note = mCoordinator.notifyMajorProblem(
							0,
							"inserter",
							"Unable to close item", e);
				}
			}
		}

		if (note != null) {
			// this is a fatal problem.
			// we've already attempted to log a notification to inform
			// user, so now we'll just mark the importOperation as failed.
			mCoordinator.signalOperationAbort(0, note);
		}

		KT.checkKillPending(kt);

		// Ends the batch early so the caller flushes duplicates before the list grows further.
		if (duplicatesNeedFlush()) {
			return false;
		}
		return true;
	}

	protected abstract void itemProcessed(WPMailItem item, int status);
	/**
	 *
	 * @return true if its sane to do a lock clean up: no open transaction
	 */
	protected boolean cleanFinish() {
		// Lock clean-up is only done when no transaction is open.
		return (mRepository.getTransactionMode() == TransactionData.NOTRANSACTION);
	}
	protected abstract void updateDocuments(WPMailItem item, DocPlusPlus but);
	
}
