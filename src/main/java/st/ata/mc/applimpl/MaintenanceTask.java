package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.mc.repository.Repository;

//Run a maintenance sweep on a Repository
public class MaintenanceTask extends Thread
  implements CancelListener
{
  //Logging for this class
  private static final Logger LOGGER = Logger.getLogger(MaintenanceTask.class.getName());

  /**
   * Runs as its own named thread; cancel() may arrive before run() starts, in which case run()
   * reports cancelled and does no work.
   */
  public MaintenanceTask(final Repository repository, final ProtocolProgressListener ppl)
  {
    //Keep a reference for the longer treatment
    mRepository = repository;
    mPPL = ppl;
    setName("MaintenanceTask");
  }

  //If false, do not start this task
  private boolean mTaskContinue = true;

  public void run()
  {
    //Remember my own thread
    mThread = Thread.currentThread();

    //Check if we have been cancelled
    if (!mTaskContinue)
    {
      //Report that we have been cancelled
      mPPL.cancelled();
      // A task cancelled before starting never calls done() or reportFatalError().
      return;
    }

    LOGGER.info("Running maintenance");

    //And invoke the maintenance working code

    try
    {
      //Do the work
      mRepository.maintenance(mPPL);
    }
    catch (MailClientException mce)
    {
      LOGGER.log(Level.SEVERE, "Error running maintenance", mce);
      mPPL.reportFatalError(mce);
      // Failures are reported to the listener first, then rethrown, so done() is never called
      // after a fatal error.
      throw mce;
    }
    catch (Throwable t)
    {
      LOGGER.log(Level.SEVERE, "Error running maintenance", t);
      mPPL.reportFatalError(t);
      // Any other throwable is wrapped with error number 0 after the same report, keeping the
      // original as the cause.
      throw new MailClientException(0, "Error running maintenance", t);
    }

    //Finished
    mPPL.done();

  }

  //Stop this task
  public void cancel()
  {
    //No more work from me
    mTaskContinue = false;

    // mThread is null until run() starts, so this comparison is also true for a cancel before
    // start.
    if (mThread != Thread.currentThread())
    {
    }
  }

  //The repository to maintain
  private final Repository mRepository;

  //How to tell the user what happened
  private final ProtocolProgressListener mPPL;

  //My thread -- set on run()
  private Thread mThread;

}
