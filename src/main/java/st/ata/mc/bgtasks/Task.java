package st.ata.mc.bgtasks;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.ProtocolProgressListener;

/**
 * A background task run by the task manager. urgency (0-3) and intensity (0-1) decide in which
 * system states the task may start and go on; updateUrgency recomputes them periodically.
 */
public abstract class Task implements CancelListener {
    public int urgency = 0;
    public int intensity = 0;

    protected TaskManagerImpl taskManager = null;

    /**
     * Volatile because cancel can come from another thread while the task polls checkAbort.
     */
    private volatile boolean mCancelled = false;

    public Task() {
    }

    void setTaskManager(TaskManagerImpl manager) {
        taskManager = manager;
    }

    public abstract String getTaskDescription();

    /**
     * @return true when the task ran to completion
     */
    public abstract boolean execute(ProtocolProgressListener ppl);

    /**
     * By default urgency and intensity stay as they are.
     */
    public void updateUrgency() {
    }

    /**
     * True once the task has been cancelled or the system state no longer lets it go on. Called
     * by the task itself while it runs on the task manager's runner.
     */
    public boolean checkAbort() {
        // The task's own cancel is checked before the manager's state.
        if (mCancelled) {
            return true;
        }
        // A task not yet given to a manager stops only when it is cancelled.
        return taskManager != null && taskManager.checkAbort();
    }

    /**
     * Lets a cancelled task run again.
     */
    public void clearCancel() {
        mCancelled = false;
    }

    public boolean cancelled() {
        return mCancelled;
    }

    public void cancel() {
        mCancelled = true;
    }
}
