package st.ata.mc.applimpl;

import st.ata.mc.appl.FacadeListener;

/**
 * Receives the hit counts of a set of counted queries, one per key.
 */
interface QueryCountListener extends FacadeListener {
    void reset(String[] keys);
    void updateCount(String[] keys, int[] deltae);
}
