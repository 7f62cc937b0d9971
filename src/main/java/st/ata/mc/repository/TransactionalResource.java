package st.ata.mc.repository;

import java.io.IOException;

/**
 * A resource that takes part in the repository's two-phase commit: begin, prepare under a
 * version id, commit, and restart at a committed version.
 */
public interface TransactionalResource {

    /**
     * Every step may fail with IOException, unlike ResourceManager.
     */
    public void beginTransaction() throws IOException;

    public void beginTransaction(boolean writethrough) throws IOException;

    public void prepare(int vid) throws IOException;

    public void commit() throws IOException;

    public void restart(int vid) throws IOException;

    public void close() throws IOException;
}
