/*
 * Runs as its own thread to find documents matching the query for extinct but not yet purged docs,
 * collect their ids, and hand them to the repository's purge in repeated PURGE transactions,
 * tagging each returned batch as purged. The query phase runs inside a PURGE_MODE transaction and
 * fills mVector. The purge phase runs only if the task was not cancelled. Cancellation works
 * through the shared mTaskContinue flag plus a thread interrupt, and each phase polls
 * checkTaskContinue. The finally block reads the repository's transaction mode to decide whether
 * to warn about an unfinished batch, commit and report done, or only report done.
 */
package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.RepositoryImpl;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.LongVector;
import st.ata.util.X;

/**
 * This Task purges all docs tagged as extinct that are not yet tagged as purged,
 * and tags them as purged afterwards.
 */
public class PurgeTask extends Thread implements CancelListener {

  private static final String CLASSNAME = PurgeTask.class.getName();
  private static final Logger LOGGER = Logger.getLogger(CLASSNAME);
  private final ProtocolProgressListener mPListener;
  private final Repository mRepository;
  private final LongVector mVector = new LongVector();
  /**
   * Only ever goes from true to false, through cancelTask or a latched interrupt; reads and writes
   * hold the object's lock because cancel runs on another thread.
   */
  private boolean mTaskContinue = true;
  private final FilterTokenListener mQueryNormalizer;
  private Thread mThread;

  private synchronized boolean checkTaskContinue() {
    assert mThread == Thread.currentThread();
    // Thread.interrupted clears the interrupt status, so the interrupt is latched into
    // mTaskContinue to keep later checks false.
    if(Thread.interrupted()) {
      mTaskContinue = false;
    }
    return mTaskContinue;
  }

  private synchronized void cancelTask() {
    mTaskContinue = false;
  }

  public PurgeTask(
      Repository repository,
      ProtocolProgressListener plistener,
      FilterTokenListener queryNormalizer) {
    mPListener = plistener;
    mRepository = repository;
    mQueryNormalizer = queryNormalizer;
    setName("PurgeTask");
  }

  public void run() {
    // Set before the first checkTaskContinue, whose assertion compares it with the current thread.
    mThread = Thread.currentThread();
    String emsg = "appl.PurgeTask";
    Throwable thrownLocally = null;

    // see if we were cancelled before we started
    if(!checkTaskContinue()) {
      return;
    }
    try {
      long[] docids = null;
      mRepository.beginTransaction(TransactionData.PURGE_MODE);
      LOGGER.info("Purge, PURGE_MODE begins");
      mPListener.reportMajorStep("Looking for docs to purge");
      try {
        ParsedQuery q = new ParsedQuery("tag:extinct -tag:purged", mQueryNormalizer);
        // "-tag:purged" skips docs that were already purged
        IndexIterator ii = mRepository.getIndexes();
        try {
          if (checkTaskContinue()) {
            PostingStream ps = q.compile(ii);
            try {
              // Long.MIN_VALUE ends the stream; a cancel stops collection early, and the check
              // after the query phase then skips purging the partial list.
              for (
                   long docid = ps.get();
                   docid != Long.MIN_VALUE && checkTaskContinue();
                   docid = ps.next()
                   ) {
                if(LOGGER.isLoggable(Level.FINEST)) {
                  LOGGER.finest(emsg+" found extinct=" + docid);
                }
                mVector.addElement(docid);
              }
            } finally {
              ps.close();
            }
          }
        } finally {
          try { 
            ii.close();
          } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error closing index iterator", e);
          }
        }
      } catch (InterruptedException e) {
        cancelTask();
        emsg = "InterruptedException, query phase of " + emsg;
        LOGGER.info(emsg);
        // The interrupt is wrapped and rethrown so the outer catch clauses report it.
        thrownLocally = new TaskInterruptedException(1, e);
        throw thrownLocally;
      }

      if (checkTaskContinue()) {
        if (LOGGER.isLoggable(Level.FINER)) {
          LOGGER.finer("Purge query completed with " + mVector.size() + " extinct docs found");
        }
        if (mVector.size() > 0) {
          docids = mVector.getElements();
          Object[] cookie = new Object[1];
          // Length 1 only forces a first pass; batches repeat until purge returns an empty array,
          // with the same cookie array passed to every call.
          long[] docidsPurged = new long[1];
          LOGGER.info("Purge extinct begins");
          // purge in batches until the repository reports nothing more purged
          while (docidsPurged.length > 0) {
            // Each batch is its own PURGE transaction; if purge or addTag throws, commit is
            // skipped and the finally block looks for a PURGE transaction left open.
            mRepository.beginTransaction(TransactionData.PURGE);
            docidsPurged = mRepository.purge(docids, mPListener, cookie);
            if(docidsPurged.length > 0) {
              mRepository.addTag(docidsPurged, "purged");
            }
            mRepository.commit();
          }
          mPListener.reportMajorStep("Compacting Datastore Done");
        } else {
          mPListener.reportMajorStep("Nothing to Compact in Datastore");
          LOGGER.info("Purge, nothing extinct");
        }
      } else {
        LOGGER.info(emsg + " was cancelled");
      }
    } catch(MailClientException mce) {
      thrownLocally = mce;
      cancelTask();
      if (LOGGER.isLoggable(Level.FINER)) {
        emsg = "MailClientException " + emsg;
        LOGGER.finer(emsg + ", mce=" + mce);
      }
      // Disposition 1 is non-fatal: a still-open PURGE_MODE transaction is committed and failure
      // is reported; other dispositions are reported as fatal, and the exception is rethrown
      // either way.
      if(mce.getDisposition() == 1) {
        if (
            ((RepositoryImpl)mRepository).mTD.getTransactionMode() ==
            TransactionData.PURGE_MODE
        ) {
          mRepository.commit();
        }
        mPListener.failed("non-fatal error");
      } else {
        mPListener.reportFatalError(mce);
      }
      throw mce;
    } catch (Throwable t) {
      thrownLocally = t;
      emsg = "PurgeTask, Unexpected Exception " + t;
      LOGGER.log(Level.SEVERE, emsg, t);
      mPListener.reportFatalError(t);
      cancelTask();
      mPListener.reportFatalError(t);
      if (LOGGER.isLoggable(Level.FINER)) {
        LOGGER.finer(emsg);
      }
      throw new MailClientException(0, emsg, t);
    } finally {
      // PURGE means a batch never reached commit; PURGE_MODE means the query-phase transaction is
      // still open and is committed here; other modes need only the done report, which, like the
      // incomplete-batch report, is skipped once cancelled.
      if (
          ((RepositoryImpl)mRepository).mTD.getTransactionMode() ==
          TransactionData.PURGE
      ) {
        String wmsg = "incomplete PURGE transaction, " + thrownLocally;
        LOGGER.warning(wmsg);
        if (checkTaskContinue()) {
          mPListener.reportFatalError(thrownLocally);
        }
      } else if (
          ((RepositoryImpl)mRepository).mTD.getTransactionMode() ==
          TransactionData.PURGE_MODE
      ) {
        if (checkTaskContinue()) {
          mPListener.done();
        }
        mRepository.commit();
        LOGGER.info("Purge, PURGE_MODE end saga");
      } else {
        if (checkTaskContinue()) {
          mPListener.done();
        }
      }
      LOGGER.info("Purge, finished");
    }
  }

  public void cancel() {
    if(LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.finest("Purge, cancel() (not an exception) stacktrace=" + X.getFullDescription(new Exception()));
    }
    cancelTask();
    // Before run starts mThread is null, so only the flag is set and run's first check returns
    // early.
    if(mThread != null && mThread != Thread.currentThread()) {
      mThread.interrupt();
    }
  }
}
