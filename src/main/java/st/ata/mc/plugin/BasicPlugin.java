package st.ata.mc.plugin;

import java.util.Properties;

import st.ata.mc.repository.Repository;

/** Keeps the properties and repository a plugin is initialized with. */
public abstract class BasicPlugin implements DebugPlugin {

    protected Properties mProps;
    protected Repository mRep;

    public BasicPlugin() {
    }

    /**
     * Both fields stay null until this runs, and subclasses rely on them being set.
     */
    public void initialize(Properties props, Repository rep) {
        mProps = props;
        mRep = rep;
    }
}
