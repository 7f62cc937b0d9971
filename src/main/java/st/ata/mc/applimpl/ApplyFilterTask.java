/*
 * Runs a Filter over each document id in a PostingStream and reports progress to a
 * ProtocolProgressListener. run is the thread entry: it announces a major step with mTotalCount as
 * the target, applies the filter, closes the stream, then reports cancelled or done depending on
 * whether cancel cleared mTaskContinue. Both filter loops read ids with get and next, load each
 * document, and apply the filter inside CHANGETAGS transactions. applyUndoableFilter also records
 * each document's tag differences in arrays sized by setTotalCount, so that must be called first.
 */
package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.mc.filter.Filter;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;

public class ApplyFilterTask extends Thread implements CancelListener {
	private static final Logger LOGGER = Logger.getLogger(ApplyFilterTask.class.getName());

	private static final int TRANS_MAX_DOC_COUNT = 200;
	private static final int MINOR_UPDATE_INTERVAL = 100;

	private final Repository mRepository;
	private final ProtocolProgressListener mPPL;
	private boolean mTaskContinue = true;
	private Thread mThread;
	private final Filter mFilter;
	private final PostingStream mPS;
	/**
	 * Stays -1 until setTotalCount; run passes it as the step total and applyUndoableFilter
	 * asserts it is not negative.
	 */
	private int mTotalCount = -1;

	ApplyFilterTask(Repository repository, ProtocolProgressListener ppl, Filter filter, PostingStream ps) {
		mRepository = repository;
		mPPL = ppl;
		mFilter = filter;
		mPS = ps;
	}
	void setTotalCount(int totalCount) {
		mTotalCount = totalCount;
		
	}
	public void run()  {
		mThread = Thread.currentThread();
		// A cancel that happens before the thread starts makes run return without reporting
		// anything.
		if (!mTaskContinue) return;

		if (LOGGER.isLoggable(Level.INFO))  LOGGER.info("Running ApplyFilterTask");
		try {
			mPPL.reportMajorStep("Applying Rules ", 1, new String[] { "Messages" }, new int[] { 0 },
					new int[] { mTotalCount });
			applyFilter(false);
			mPS.close();

		} catch (MailClientException mce) {
			LOGGER.log(Level.SEVERE, "Error running ApplyFilterTask", mce);
			mPPL.reportFatalError(mce);
			throw mce;
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, "Error running ApplyFilterTask", t);
			mPPL.reportFatalError(t);
			throw new MailClientException(0, "Error running ApplyFilterTask", t);
		}
		// The flag is checked only after applyFilter returns, so a cancelled run still commits its
		// work and closes the stream.
		if (!mTaskContinue) {
			mPPL.cancelled();
		} else {
			mPPL.done();
		}
	}

	void applyFilter(boolean singleTransaction) {

		long start = System.currentTimeMillis();
		int[] vals = new int[1];
		int count = 0;
		vals[0] = count;
		mPPL.reportMinorStep(vals);
		mRepository.beginTransaction(TransactionData.CHANGETAGS);

		// For example, 450 documents with singleTransaction false commit after 200 and 400, and
		// the final commit covers the last 50; minor progress is reported every 100.
		while (!mPS.isEmpty()) {
			long docid = mPS.get();
			DocPlusPlus dp;
			try {
				dp = mRepository.makeDocPlus(docid, false);
			} catch (UnknownDocumentException e) {
				// An id with no document is turned into the exception built by throwMCEShutdown,
				// which ends the task.
				throw e.throwMCEShutdown();
			}

			mFilter.apply(dp);

			count++;
			vals[0] = count;
			if (count % MINOR_UPDATE_INTERVAL == 0) mPPL.reportMinorStep(vals);

			if (count % TRANS_MAX_DOC_COUNT == 0 && !singleTransaction) {
				mRepository.commit();
				mRepository.beginTransaction(TransactionData.CHANGETAGS);
			}

			// The current document is already counted and possibly committed, so breaking here
			// only skips advancing the stream.
			if (!mTaskContinue) {
				break;
			}
			mPS.next();
		}
		mRepository.commit();

		mPPL.reportMajorStep("Applied filter to " + count + " documents");
		mPPL.reportMinorStep(vals);
		LOGGER.info("Applied filter to " + count + " documents in " + (System.currentTimeMillis() - start) + "ms");
	}
	AList applyUndoableFilter(boolean singleTransaction) {
		assert mTotalCount >= 0 : "count:" + mTotalCount;

		long start = System.currentTimeMillis();
		int[] vals = new int[1];
		int count = 0;
		vals[0] = count;
		mPPL.reportMinorStep(vals);
		mRepository.beginTransaction(TransactionData.CHANGETAGS);

		// Each document fills the row at its count index, so the stream must hold no more than
		// mTotalCount ids; the later assert requires exactly that many.
		String[][] additions = new String[mTotalCount][];
		String[][] removals = new String[mTotalCount][];
		
		while (!mPS.isEmpty()) {
			long docid = mPS.get();
			DocPlusPlus dp;
			try {
				dp = mRepository.makeDocPlus(docid, false);
			} catch (UnknownDocumentException e) {
				throw e.throwMCEShutdown();
			}
			// Tags are read before and after apply so findDifference can fill row count of
			// additions and removals.
			String[] oldTags = dp.getTags();
			
			mFilter.apply(dp);

			String[] newTags = dp.getTags();
			UndoRedo.findDifference(oldTags, newTags, additions, removals, count);
			
			count++;
			vals[0] = count;
			if (count % MINOR_UPDATE_INTERVAL == 0) mPPL.reportMinorStep(vals);

			if (count % TRANS_MAX_DOC_COUNT == 0 && !singleTransaction) {
				mRepository.commit();
				mRepository.beginTransaction(TransactionData.CHANGETAGS);
			}

			if (!mTaskContinue) {
				X.noimpl();
				break;
			}
			mPS.next();
		}
		assert mTotalCount == count : "totalCount:" + mTotalCount + " count:" + count;
		mRepository.commit();

		mPPL.reportMajorStep("Applied filter to " + count + " documents");
		mPPL.reportMinorStep(vals);
		LOGGER.info("Applied filter to " + count + " documents in " + (System.currentTimeMillis() - start) + "ms");
		AList result = new HashtableAList();
		result.putStringArrayArray("additions", additions);
		result.putStringArrayArray("removals", removals);
		return result;
	}
	public void cancel() {
		// Cancelling only clears the flag; a running loop stops after its current document.
		mTaskContinue = false;
		if (mThread != Thread.currentThread()) {
		}
	}
}
