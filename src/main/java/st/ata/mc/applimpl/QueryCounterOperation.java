/*
 * Receives query-count resets and delta updates and forwards them to the pool's callback, dropping
 * them once the operation has ended.
 */
package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryCounterOperation extends AbstractOperation implements QueryCountListener {

  private static Logger LOGGER = Logger.getLogger(QueryCounterOperation.class.getName());

  QueryCounterOperation(String context, Object clientData, OperationPool pool) {
    super(10, context, clientData, pool);
  }

  public int getPercentCompleted() {
    // Status 1 or 2 reports 0 percent and any other status 100, with no values in between.
    int status = getStatus();
    return
        status == 1 ||
        status == 2 ?
        0 : 100;
  }

  public void reset(String[] keys) {
    LOGGER.info("Operation " + getContext() + " count reset");
    synchronized(this) {
      // The callback runs while this object's lock is held, so it is serialized with any other
      // code that locks the operation.
      if (!mEnded) {
        this.mPool.getCallback().resetQueryCount(this, keys);
      }
    }
  }

  public void updateCount(String[] keys, int[] deltae) {
    if(LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.finest("Operation " + getContext() + " count updated");
    }
    synchronized(this) {
      if (!mEnded) {
        this.mPool.getCallback().reportQueryCount(this, keys, deltae);
      }
    }
  }

}
