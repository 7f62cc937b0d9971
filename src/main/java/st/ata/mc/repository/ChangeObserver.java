package st.ata.mc.repository;

import java.util.HashMap;

/**
 * Told of the changes of each commit: a map from change key to a LongVector of docids.
 */
public interface ChangeObserver {

    /**
     * Called once per commit with that commit's changes.
     */
    public void update(HashMap changes);

    public void close();
}
