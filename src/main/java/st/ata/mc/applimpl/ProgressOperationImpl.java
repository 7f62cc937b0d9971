/*
 * Receives a protocol's progress reports for one pooled operation and forwards each to the pool's
 * current callback, recording the latest message as the operation's status. Every report takes
 * this object's lock and is forwarded only while mEnded is false. failed and authenticationFailed
 * end the operation: they notify the callback, remove the operation from the pool and set mEnded,
 * so any later report is dropped.
 */
package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

//Actual implementation of an Operation
class ProgressOperationImpl
  extends AbstractOperation
  implements ProtocolProgressListener
{

//------------------------------------------------------------------------------
//              ProgressOperationImpl Method(s)
//------------------------------------------------------------------------------

  ProgressOperationImpl(int type, String context, Object clientData,
                        OperationPool pool)
  {
    // mPool and mEnded, used throughout, are inherited from AbstractOperation.
    super(type, context, clientData, pool);
  }

  //The percentage of the operation completed
  private int mPercentCompleted = 0;

  public int getPercentCompleted() { return mPercentCompleted; }

  //The message describing the operation's status
  private String mStatusMessage = "";

  //Detailed status information
  public AList getStatusDetails()
  {
    // The superclass fills a fresh list, then the latest status message is added under
    // "statusMessage".
    AList details = super.getStatusDetails(new HashtableAList());
    details.putString("statusMessage", mStatusMessage);
    return details;
  }

//------------------------------------------------------------------------------
//              ProgressListener Implementation(s)
//------------------------------------------------------------------------------

  public void reportMajorStep(String message, int numVariables,
                              String[] variableUnits,
                              int[] variableMinimums,
                              int[] variableMaximums)
  {
    // The level check skips building the log string when FINER is off; logging happens outside the
    // lock.
    if (LOGGER.isLoggable(Level.FINER))
    {
      LOGGER.finer("Operation " + getContext() +
                   " major step: " + message);
    }
    // Holding the lock makes the mEnded check and the callback atomic with respect to the ending
    // methods below.
    synchronized (this)
    {
      if (!mEnded)
      {
        mStatusMessage = message;
        mPool.getCallback().reportMajorStep(this, message, variableUnits, variableMinimums, variableMaximums);
      }
    }
  }

  public void reportMajorStep(String message)
  {
    if (LOGGER.isLoggable(Level.FINER))
    {
      LOGGER.finer("Operation " + getContext() +
                   " major step: " + message);
    }
    synchronized (this)
    {
      if (!mEnded)
      {
        mStatusMessage = message;
        mPool.getCallback().reportMajorStep(this, message);
      }
    }
  }

  public void reportMinorStep(int[] variableValues)
  {
    synchronized (this)
    {
      // Minor steps leave the status message unchanged.
      if (!mEnded)
      {
        mPool.getCallback().reportMinorStep(this, variableValues);
      }
    }
  }

  public void reportMinorProblem(String message, int[] variableValues)
  {
    if (LOGGER.isLoggable(Level.INFO))
    {
      LOGGER.info("Operation " + getContext() +
                  " minor problem: " + message);
    }
    synchronized (this)
    {
      if (!mEnded)
      {
        // The message becomes the status and goes to the callback's reportMinorError.
        mStatusMessage = message;
        mPool.getCallback().reportMinorError(this, message);
      }
    }
  }

  /** Minor protocol query, such as login, password, etc. */
  public AList interact(AList l)
    throws InterruptedException
  {
    if (LOGGER.isLoggable(Level.INFO))
    {
      LOGGER.info("Operation " + getContext() +
                  " interact: " + l);
    }
    synchronized (this)
    {
      if (!mEnded)
      {
        // While the operation is active the callback's reply is returned; once ended, the input
        // list is returned unchanged.
        return mPool.getCallback().interact(this, l);
      }
    }
    return l;
  }

  public void failed(String message)
  {
    if (LOGGER.isLoggable(Level.INFO))
    {
      LOGGER.info("Operation " + getContext() +
                  " failed: " + message);
    }
    synchronized (this)
    {
      if (!mEnded)
      {
        // The callback hears of the failure before the operation leaves the pool; setting mEnded
        // last, still inside the lock, makes a second call a no-op.
        mStatusMessage = message;
        mPool.getCallback().failed(this, message);
        mPool.remove(this);
        mEnded = true;
      }
    }
  }

  public void authenticationFailed(String detail)
  {
    if (LOGGER.isLoggable(Level.INFO))
    {
      LOGGER.info("Operation " + getContext() +
                  " failed to authenticate: " + detail);
    }
    synchronized (this)
    {
      if (!mEnded)
      {
        // No space follows the colon: detail "bad password" gives "Authentication failed:bad
        // password".
        mStatusMessage = "Authentication failed:" + detail;
        mPool.getCallback().authenticationFailed(this, detail);
        mPool.remove(this);
        mEnded = true;
      }
    }
  }

  public void reportDuplicateCount(int count)
  {
    synchronized (this)
    {
      if (!mEnded)
      {
        // For example, a count of 3 sets the status to "Found 3 duplicates".
        mStatusMessage = "Found " + count + " duplicates";
        mPool.getCallback().reportDuplicateCount(this, count);
      }
    }
  }

  public void reportSaveDocID(String status, String docid)
  {
    synchronized (this)
    {
      if (!mEnded)
      {
        // A saved document clears the status message to the empty string.
        mStatusMessage = "";
        mPool.getCallback().reportSaveDocID(this, status, docid);
      }
    }
  }

  public void reportBusyInfo(long starttime, int[] days,int[] start,int[] end,boolean[] is_tentative)
  {
    synchronized (this)
    {
      if (!mEnded)
      {
        // Busy-time arrays are passed through as given, without changing the status.
        mPool.getCallback().reportBusyInfo(this, starttime, days, start, end, is_tentative);
      }
    }
  }

//Standard Util
  private static Logger LOGGER =
    Logger.getLogger(ProgressOperationImpl.class.getName());

}
