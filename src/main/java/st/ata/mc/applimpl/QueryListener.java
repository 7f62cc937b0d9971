package st.ata.mc.applimpl;

import st.ata.mc.appl.FacadeListener;

/**
 * Receives the results of a running query: docids added to and removed from the result set, and
 * a pause once the results so far have been reported.
 */
interface QueryListener extends FacadeListener {
    void updateResults(String[] added, String[] removed);
    void reportPause(int percent);
}
