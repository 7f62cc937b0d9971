package st.ata.mc.repository;

import st.ata.mc.summarymgr.SummaryRec;

/**
 * Called at commit time with the summary records of the current transaction.
 */
public interface FixupCallback {

    public void fixup(SummaryRec[] recs);
}
