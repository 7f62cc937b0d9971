package st.ata.mc.appl;

/**
 * Receives the end of an operation: done, cancelled or failed with a fatal error.
 */
public interface FacadeListener {
    void done();
    void cancelled();
    /**
     * t is the cause that ended the operation.
     */
    void reportFatalError(Throwable t);
}
