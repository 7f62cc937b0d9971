/*
 * Checks CancelableRunnable with its FacadeListener. Two threads that call cancel() while the
 * action runs must both return once the action ends. A task that ends with InterruptedException
 * must report cancelled() just once, and a cancel() after the end must not block. mEvents records
 * the callbacks in order, so each test compares them as one list string.
 */
package st.ata.mc.appl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CancelableRunnableTest {
    /**
     * JUnit makes a new instance for each test, so the list starts empty every time.
     */
    private final List<String> mEvents = new ArrayList<>();

    private final FacadeListener mListener = new FacadeListener() {
        public void done() { mEvents.add("done"); }
        public void cancelled() { mEvents.add("cancelled"); }
        public void reportFatalError(Throwable t) { mEvents.add("error"); }
    };

    /**
     * A daemon thread, so a canceller stuck in cancel() cannot keep the JVM alive after its join
     * times out.
     */
    private static Thread canceller(CancelableRunnable r) {
        Thread t = new Thread(r::cancel);
        t.setDaemon(true);
        return t;
    }

    @Test
    public void everyWaitingCancelReturns() throws Exception {
        Thread[] cancellers = new Thread[2];
        CancelableRunnable r = new CancelableRunnable(mListener) {
            // Both cancellers being WAITING means each is blocked inside cancel(); interrupts
            // during the sleep are swallowed so that a cancel cannot end this loop early.
            protected void doAction() throws InterruptedException {
                // ends only once both cancel() calls wait for it
                while (cancellers[0].getState() != Thread.State.WAITING || cancellers[1].getState() != Thread.State.WAITING)
                    try { Thread.sleep(10); } catch (InterruptedException e) { }
                throw new InterruptedException();
            }
        };
        Thread task = new Thread(r);
        cancellers[0] = canceller(r);
        cancellers[1] = canceller(r);
        task.start();
        // TIMED_WAITING means the task thread is in Thread.sleep inside doAction, so the
        // cancellers start only once the action is running.
        while (task.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(10);
        cancellers[0].start();
        cancellers[1].start();
        // A canceller still alive after 5 seconds means its cancel() never returned.
        cancellers[0].join(5000);
        cancellers[1].join(5000);
        assertFalse(cancellers[0].isAlive() || cancellers[1].isAlive());
        assertEquals("[cancelled]", mEvents.toString());
    }

    @Test
    public void interruptWithoutCancelEndsTheTask() throws Exception {
        CancelableRunnable r = new CancelableRunnable(mListener) {
            protected void doAction() throws InterruptedException {
                throw new InterruptedException();
            }
        };
        // Runs on the test thread; no cancel() was called, yet the InterruptedException still has
        // to be reported as cancelled.
        r.run();
        assertEquals("[cancelled]", mEvents.toString());
        Thread late = canceller(r);
        late.start();
        late.join(5000);
        assertFalse(late.isAlive());
    }
}
