package st.ata.mc.indexmgr;

import java.io.IOException;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.FPFreqTable;
import st.ata.util.Text;

/**
 * Expands wildcard patterns to the indexed terms that match them.
 */
public interface TermExpander {

    /**
     * Returns the terms matching the wildcard; the call can be interrupted.
     */
    public Text[] findWildCard(Text wc) throws IOException, InterruptedException;

    /**
     * Adds a term with the fingerprint it is indexed under; true if it was new.
     */
    public boolean insert(Text term, int fp) throws IOException;

    public void updateCache(FPFreqTable ft) throws IOException;

    public void maintenance(ProtocolProgressListener ppl);

    /**
     * Follows the same begin, prepare under a version id, commit and restart cycle as
     * TransactionalResource.
     */
    public void beginTransaction() throws IOException;

    public void prepare(int vid) throws IOException;

    public void commit() throws IOException;

    public void restart(int vid) throws IOException;

    public void close() throws IOException;
}
