package st.ata.mc.plugin;

import java.io.InputStream;
import java.util.Properties;

import st.ata.mc.repository.Repository;

/**
 * A diagnostic report loaded from a plugin jar by DebugPluginManager. The properties are those of
 * the plugin's description; execute returns the report as a stream.
 */
public interface DebugPlugin {

    /**
     * Called before execute with the description's properties and the repository.
     */
    public void initialize(Properties props, Repository rep);

    public InputStream execute(String[] argv);

    public String getUsage();
}
