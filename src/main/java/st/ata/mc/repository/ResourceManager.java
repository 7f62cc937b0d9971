package st.ata.mc.repository;

/**
 * A manager the repository runs its transactions over: begin, prepare under a version id,
 * commit, restart at a committed version, close.
 */
public interface ResourceManager {

    public void beginTransaction();

    public void prepare(int vid);

    public void commit();

    public void restart(int vid);

    public void close();
}
