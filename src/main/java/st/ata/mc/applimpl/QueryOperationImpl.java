/*
 * An operation of kind 6 that forwards result updates and pauses of a running query to the pool's
 * callback. updateResults sets status 2, which getPercentCompleted reports as 0, as it does status
 * 1. Any other status reports 100.
 */
package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryOperationImpl extends AbstractOperation implements QueryListener {

  private static Logger LOGGER = Logger.getLogger(QueryOperationImpl.class.getName());

  QueryOperationImpl(String context, Object clientData, OperationPool pool) {
    super(6, context, clientData, pool);
  }

  public int getPercentCompleted() {
    int status = getStatus();
    return
        status == 1 ||
        status == 2 ?
        0 : 100;
  }

  public void updateResults(String[] added, String[] removed) {
    if(LOGGER.isLoggable(Level.FINEST)) {
      LOGGER.finest("Operation " + getContext() + " results updated");
    }
    synchronized(this) {
      // mEnded is checked under the operation's lock, so no update reaches the callback once the
      // operation has ended.
      if (!mEnded) {
        mStatus = 2;
        this.mPool.getCallback().updateQueryResults(this, added, removed);
      }
    }
  }

  public void reportPause(int percent) {
    LOGGER.info("Operation " + getContext() + " paused");
    synchronized(this) {
      if (!mEnded) {
        this.mPool.getCallback().reportPause(this);
      }
    }
  }

}
