package st.ata.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class KTTest {

    @Test
    public void waitingThreadSeesKillAtOnce() throws Exception {
        final Object monitor = new Object();
        final CountDownLatch waiting = new CountDownLatch(1);
        // One-element arrays carry the worker's results back; the join makes them visible to this
        // thread.
        final boolean[] killed = new boolean[1];
        final boolean[] checkThrows = new boolean[1];
        final KT kt = new KT(new Runnable() {
            public void run() {
                try {
                    synchronized (monitor) {
                        waiting.countDown();
                        // Against the 5-second check below, this 60-second wait shows that kill
                        // ends the wait rather than letting it time out.
                        KT.killableWait(monitor, 60000);
                    }
                } catch (final KT.KillPendingException e) {
                    // killPending still reports true after the exception has been thrown.
                    killed[0] = KT.killPending();
                }
                try {
                    // The kill stays pending, so a later check throws again.
                    KT.checkKillPending();
                } catch (final KT.KillPendingException e) {
                    checkThrows[0] = true;
                }
            }
        }, "kt-test");
        kt.start();
        waiting.await();
        synchronized (monitor) {
            // the worker is inside wait once it has released the monitor
        }
        final long start = System.currentTimeMillis();
        kt.kill();
        // A bounded join fails the test instead of hanging it if the worker never ends.
        kt.join(10000);
        assertFalse(kt.isAlive());
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(killed[0]);
        assertTrue(checkThrows[0]);
        // on a thread that is not a KT the checks do nothing
        assertFalse(KT.killPending());
        KT.checkKillPending();
    }
}
