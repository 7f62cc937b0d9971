/*
 * Runs a subclass's doAction on the thread that calls run, and lets another thread cancel it and
 * wait for it to stop. The state, guarded by this object's monitor, goes from CREATED through
 * RUNNING and/or CANCELPENDING to FINISHED, CANCELLED or ABORTED. Outcomes reach the
 * FacadeListener as done, as cancelled, or as reportFatalError followed by cancelled, and the
 * finally block's notifyAll releases any cancel() waiting for a final state.
 */
package st.ata.mc.appl;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.MailClientException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.util.X;

/**
 * A CancelableRunnable is a runnable which:
 *
 * -- Can be cancelled.
 *
 * -- Delivers status feedback to a FacadeListener.
 *
 */
public abstract class CancelableRunnable implements Runnable, CancelListener
{
    private final static Logger LOGGER = Logger.getLogger(CancelableRunnable.class.getName());
    private final static int CREATED = 1;
    private final static int RUNNING = 2;
    private final static int CANCELPENDING = 3;
    private final static int CANCELLED = 4;
    private final static int ABORTED = 5;
    private final static int FINISHED = 6;

    /**
     * Read and written only inside synchronized (this) after construction; the same monitor is the
     * one cancel() waits on.
     */
    private int mState;
    /**
     * Set when run starts so cancel() knows which thread to interrupt; null while CREATED.
     */
    private Thread mThread;

    private final FacadeListener mListener;

    public CancelableRunnable(FacadeListener listener)
    {
        mListener = listener;
        mState = CREATED;
    }

    public void run()
    {
        try
        {
            synchronized (this)
            {
                // A cancel() that came before run started becomes an InterruptedException here, so
                // doAction is skipped and the task ends through interrupted() as CANCELLED.
                if(mState == CANCELPENDING)
                {
                    throw new InterruptedException();
                }
                mState = RUNNING;
                mThread = Thread.currentThread();
                if(LOGGER.isLoggable(Level.INFO))
                {
                    LOGGER.log(Level.INFO, "RUNNING runnable; thread:"+mThread.getName()+" threadId:"+Integer.toHexString(this.hashCode()));
                }
            }
            // doAction runs outside the lock; holding it here would keep cancel() from entering to
            // interrupt the thread.
            doAction();

            synchronized (this)
            {
                mState = FINISHED;
                mListener.done();
            }
        }
        catch (InterruptedException ie) // catch sequence is important
        {
            interrupted();
        }
        catch (TaskInterruptedException tie) // catch sequence is important
        {
            interrupted();
        }
        catch (Throwable t)
        {
            synchronized (this)
            {
                MailClientException mce = null;

                if (t instanceof MailClientException)
                {
                    mce = (MailClientException) t;
                }
                else
                {
                    mce = new MailClientException(0, t);
                }

                // A disposition of 1 ends the task as CANCELLED with no fatal-error report; any
                // other value reports the error to the listener first and ends as ABORTED. Both
                // paths call cancelled() and onCancel().
                if (mce.getDisposition() == 1)
                {
                    mState = CANCELLED;
                    mListener.cancelled();
                }
                else
                {
                    mListener.reportFatalError(mce);
                    mState = ABORTED;
                    mListener.cancelled();
                }

                onCancel();
            }
        }
        finally
        {
            synchronized (this)
            {
                // Wakes every cancel() waiting for a final state; runs on every exit path.
                notifyAll();
            }
        }
    }

    /**
     * Finishes the cancellation; an interrupt that cancel() did not request is logged as well, and
     * the task still ends as cancelled.
     */
    private void interrupted()
    {
        synchronized (this)
        {
            if(mState != CANCELPENDING) {
                LOGGER.severe("mState != CANCELPENDING, but mState == "+mState);
            }
            else if(LOGGER.isLoggable(Level.INFO))
            {
                LOGGER.info("Cancelled");
            }
            mState = CANCELLED;
            mListener.cancelled();
            onCancel();
        }
    }

    protected abstract void doAction()
        throws IOException, InterruptedException;

    /*
     * Called exactly once if and only if the task was cancelled. Default
     * implementation does nothing.
     */
    protected void onCancel()
    {
        // Empty block
    }

    /**
     * Blocks until run reaches a final state, so it must be called from a thread other than the
     * one running the task; for a task not yet started it returns only after some thread calls
     * run.
     */
    public final void cancel()
    {
        synchronized (this)
        {
            LOGGER.log(Level.INFO, "Cancelling runnable; thread:"+(mThread == null ? null : mThread.getName())+" threadId:"+Integer.toHexString(this.hashCode())+
                                   " state:"+mState);
            if(mState == CREATED)
            {
                mState = CANCELPENDING;
            }
            else if(mState == RUNNING)
            {
                mThread.interrupt();
                mState = CANCELPENDING;
            }

            // Wait for the task to reach a final state
            while(mState != CANCELLED && mState != ABORTED && mState != FINISHED)
            {
                try
                {
                    // The enclosing loop re-checks the state after each wake, since notifyAll
                    // fires on every exit from run and wait may also wake spuriously.
                    wait();
                }
                catch(InterruptedException ie)
                {
                    X.fail("Unexpected interrupt.");
                }
            }
        }
    }
}
