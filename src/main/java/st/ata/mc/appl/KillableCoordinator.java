/*
 * Extends OpNotifier with coordinator calls grouped by phase: interaction, duplicate-count,
 * saved-docid and busy-time reports, then the abort, done and panic signals, each of which
 * declares KT.KillPendingException.
 */
package st.ata.mc.appl;

import st.ata.util.AList;
import st.ata.util.KT;

public interface KillableCoordinator extends OpNotifier {
    /* Interactive startup */
    AList interact (AList content)
        throws InterruptedException;
    
    /* Startup critical */
    void reportDuplicateCount (int count);
    
    /* Informational */
    void reportSaveDocID(String type, String id);

    /* calendar data */
    void reportBusyInfo(long d, int[] rep, int[] s, int[] e, boolean[] t);

    /* Shutdown */
    void signalOperationAbort (int reason, Object context)
        throws KT.KillPendingException;
    /**
     * Takes a reason and details as strings plus a Throwable, where the other overload takes an
     * int reason and an arbitrary context object.
     */
    void signalOperationAbort (String reason, String details, Throwable exn)
        throws KT.KillPendingException;
    
    void signalDone ()
        throws KT.KillPendingException;

    /* Shutdown critical */
    void signalPanic (String message)
        throws KT.KillPendingException;
    void signalPanic (String message, Throwable accompanying)
        throws KT.KillPendingException;
}
