package st.ata.mc.bgtasks;

import st.ata.mc.appl.ProtocolProgressListener;

/**
 * Told when the task manager runs a task; returns the listener that receives the task's progress.
 */
public interface TaskListener {
    /**
     * Called for each task that is run. The returned listener is the one passed to execute.
     */
    ProtocolProgressListener runningTask(Task task);
}
