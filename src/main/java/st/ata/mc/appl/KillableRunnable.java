package st.ata.mc.appl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.util.KT;

/**
 * Body of a killable peer thread (a KT) run under a KillableCoordinator. Whatever way doAction
 * ends, the coordinator is told that this peer is done, from the peer's own thread.
 */
public abstract class KillableRunnable implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(KillableRunnable.class.getName());

    protected final KillableCoordinator mCoordinator;

    public KillableRunnable(KillableCoordinator coordinator) {
        mCoordinator = coordinator;
    }

    protected abstract void doAction() throws KT.KillPendingException;

    /**
     * @return true when the peer left nothing open (no repository transaction)
     */
    protected boolean cleanFinish() {
        return true;
    }

    public void run() {
        try {
            // The inner try handles how doAction ends. The outer catch takes the kill that the
            // abort signal raises in this thread.
            try {
                doAction();
            } catch (KT.KillPendingException e) {
                LOGGER.info(getClass().getName() + " killed");
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, getClass().getName() + " failed", e);
                // String.valueOf turns a null message into "null".
                mCoordinator.signalOperationAbort("Operation failed", String.valueOf(e.getMessage()), e);
            } catch (Error e) {
                LOGGER.log(Level.SEVERE, getClass().getName() + " failed", e);
                // An Error is reported as a panic, not as an operation abort.
                mCoordinator.signalPanic(getClass().getName(), e);
            }
        } catch (KT.KillPendingException e) {
            // the abort above kills this thread
        } finally {
            // An open transaction is only logged. It does not keep signalDone from running.
            if (!cleanFinish()) {
                LOGGER.severe(getClass().getName() + " ended with a transaction open");
            }
            try {
                // This runs in finally, so the coordinator hears from every peer, including killed
                // and failed ones.
                mCoordinator.signalDone();
            } catch (KT.KillPendingException e) {
                // done anyway
            }
        }
    }
}
