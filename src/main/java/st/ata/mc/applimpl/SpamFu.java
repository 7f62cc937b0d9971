/*
 * Acts as a pipeline stage between two item queues and runs spam detection on each message passing
 * through. The static block loads the spam adapter once; if loading fails, the field stays null
 * and checking is turned off. doAction dequeues items until the source returns null and sends each
 * through checkSpam. Whether or not the check succeeds, it forwards the item to the destination
 * queue. create registers the instance as listener on the destination queue, so itemProcessed
 * status from downstream is passed back to the source queue. After the loop it waits for the
 * destination to finish before marking the source done.
 */
package st.ata.mc.applimpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.util.KT;
import st.ata.util.SpamFuAdapter;
import st.ata.util.SpamFuException;

/**
 * Class to scan spam.
 */
public class SpamFu
  extends KillableRunnable
  implements WPMailItemQueueListener {
  private static final Logger LOGGER =
    Logger.getLogger(SpamFu.class.getName());

  /**
   * This is null when the adapter failed to load; isAvailable tests exactly this.
   */
  private static final SpamFuAdapter SPAMFU_ADAPTER;

  static {
    SpamFuAdapter spamFuAdapter;
    try {
      spamFuAdapter = SpamFuAdapter.getInstance();
    }
    catch (SpamFuException e) {
      spamFuAdapter = null;
      LOGGER.log(Level.SEVERE, "Error in loading Spam detection DLLs. Spam checking is disabled", e);
    }
    SPAMFU_ADAPTER = spamFuAdapter;
  }

  public static boolean isAvailable() {
    return SPAMFU_ADAPTER != null;
  }

  private final WPMailItemQueue mSourceQueue;
  private final WPMailItemQueue mDestQueue;
  private final int mMaxSpamSize;

  public static SpamFu create(WPMailItemQueue sourceQueue,
                              WPMailItemQueue destQueue,
                              KillableCoordinator coordinator,
                              int maxSpamSize) {
    SpamFu spamfu = new SpamFu(sourceQueue, destQueue, coordinator,
                               maxSpamSize);
    // Registering as the destination's listener lets downstream processing status come back
    // through itemProcessed to the source queue.
    destQueue.setListener(spamfu);
    return spamfu;
  }

  public SpamFu(WPMailItemQueue sourceQueue,
                WPMailItemQueue destQueue,
                KillableCoordinator coordinator,
                int maxSpamSize) {
    super(coordinator);
    mSourceQueue = sourceQueue;
    mDestQueue = destQueue;
    mMaxSpamSize=maxSpamSize;
  }

  protected void doAction() throws KT.KillPendingException {
    KT kt = KT.currentKTThread();
    for(WPMailItem item = mSourceQueue.dequeue(); item != null;
        item = mSourceQueue.dequeue()) {
      // Scan errors are reported as major problems but do not stop the loop. The item is still
      // enqueued, with its contents unchanged unless setContents had already run.
      try {
        checkSpam(item);
      }catch(IOException e) {
        mCoordinator.notifyMajorProblem(1, "spamfu",
                                        "Error during spam detection.", e);
      }
      catch (SpamFuException e) {
        mCoordinator.notifyMajorProblem(1, "spamfu",
                                        "Error during spam detection. Spam Checking is disabled for this message.", e);
      }
      mDestQueue.enqueue(item);
      // Checked after each item is forwarded, so a kill request ends the loop between items; in
      // that case the two done calls below are skipped.
      KT.checkKillPending(kt);
    }
    // The source is marked done only after the destination reports done, so status callbacks
    // arriving through itemProcessed still reach an open source.
    mDestQueue.waitForDone();
    mSourceQueue.done();
  }

  private void checkSpam(WPMailItem item) throws IOException,
    SpamFuException {
    // Only items strictly smaller than the limit are scanned. For example, with a limit of 1000,
    // an item of size 1000 is passed on unscanned.
    if (isAvailable() && item.getSize() < mMaxSpamSize) {
      int nMsgLen = item.getSize();
      byte[] buf = new byte[nMsgLen];
      int nRead = 0;
      int nTotalRead = 0;
      InputStream in = item.getContents();
      // read may return fewer bytes than asked, so the loop keeps filling the buffer until it
      // holds nMsgLen bytes or the stream ends.
      do {
        nRead = in.read(buf, nTotalRead, (nMsgLen - nTotalRead));
        if(nRead > 0) {
          nTotalRead = nTotalRead + nRead;
        }
      } while(nRead != -1 && nTotalRead < nMsgLen);
      in.close();
      // getInstance() opens the engine again after a store's close() has closed it
      byte[] result = SpamFuAdapter.getInstance().isSpamAndRewrite(buf, "full");
      // The rewritten message may differ in length, so the size is updated to the result's length
      // before the contents are replaced.
      item.updateSize(result.length);
      item.setContents(new ByteArrayInputStream(result));
    }
  }

  /**
   * Passes the processing status of an item on to the source queue.
   */
  public void itemProcessed(WPMailItem item, long docid, int status) {
    mSourceQueue.itemProcessed(item, docid, status);
  }

  /**
   * The implementation must clean all resources
   * allocated for the item.
   * @return true if no cleanup is required
   * false otherwise
   */
  protected boolean cleanFinish() {
    //
    // No resources allocated to be cleaned up
    //
    return true;
  }
}
