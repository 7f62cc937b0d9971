package st.ata.util;

/**
 * A thread that can be asked to stop. kill() sets a flag that the thread polls with
 * checkKillPending(); a thread blocked in killableWait() is woken at once. Other blocking calls
 * are not interrupted, so NIO channels in use are not closed by a kill.
 */
public class KT extends Thread {

    /** Thrown on a KT thread whose kill has been requested. */
    public static class KillPendingException extends Exception {
        public KillPendingException() {
            super("Kill pending");
        }
    }

    /**
     * Volatile so polling threads see a kill without taking the lock.
     */
    private volatile boolean mKillPending;

    /**
     * Guarded by this KT's monitor; kill interrupts only while it is set.
     */
    private boolean mInKillableWait;

    public KT(final Runnable r, final String name) {
        super(r, name);
    }

    /** The current thread if it is a KT, else null. */
    public static KT currentKTThread() {
        final Thread t = Thread.currentThread();
        return t instanceof KT ? (KT) t : null;
    }

    public boolean isKillPending() {
        return mKillPending;
    }

    public void kill() {
        synchronized (this) {
            mKillPending = true;
            // Interrupts only inside killableWait, so other blocking calls such as NIO channel
            // operations, which an interrupt would close, are left alone.
            if (mInKillableWait) {
                interrupt();
            }
        }
    }

    /** True if the current thread is a KT whose kill has been requested. */
    public static boolean killPending() {
        final KT kt = currentKTThread();
        return kt != null && kt.mKillPending;
    }

    public static void checkKillPending() throws KillPendingException {
        checkKillPending(currentKTThread());
    }

    public static void checkKillPending(final KT kt) throws KillPendingException {
        if (kt != null && kt.mKillPending) {
            throw new KillPendingException();
        }
    }

    /**
     * Waits on monitor, which the caller holds, for up to ms milliseconds (0 = no limit), and
     * throws as soon as a kill is pending or the thread is interrupted.
     */
    public static void killableWait(final Object monitor, final int ms) throws KillPendingException {
        final KT kt = currentKTThread();
        if (kt != null) {
            synchronized (kt) {
                // The check and the flag are set under one lock, so a kill cannot land between
                // them unseen.
                checkKillPending(kt);
                kt.mInKillableWait = true;
            }
        }
        try {
            // Throws IllegalMonitorStateException unless the caller holds monitor.
            monitor.wait(ms);
        } catch (final InterruptedException e) {
            // Any interrupt, not only one from kill, ends the wait as a kill.
            throw new KillPendingException();
        } finally {
            if (kt != null) {
                synchronized (kt) {
                    kt.mInKillableWait = false;
                    if (kt.mKillPending) {
                        // Clears an interrupt that kill may have sent as the wait returned, so it
                        // does not hit a later blocking call.
                        Thread.interrupted();
                    }
                }
            }
        }
        // A kill that arrives just as the wait returns normally is still reported.
        checkKillPending(kt);
    }
}
