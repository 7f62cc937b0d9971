package st.ata.mc.appl;

/**
 * Something that can be told to stop what it is doing.
 */
public interface CancelListener {
    /**
     * Task implements this by setting a flag that its checkAbort reads.
     */
    void cancel();
}
