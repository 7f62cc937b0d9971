package st.ata.mc.bgtasks;

/**
 * The background task manager of the process. Tasks are added while a repository opens, start
 * runs them, and abort stops them for good; the next task added after an abort goes to a new
 * manager, so a repository can be opened again in the same process.
 */
public class TaskManager {
    private static TaskManagerImpl sImpl = new TaskManagerImpl();
    /**
     * Kept here so that a manager created after an abort starts in the last status set.
     */
    private static int sStatus = TaskManagerImpl.STATUS_NOFOCUS_BUSY;

    private TaskManager() {
    }

    public static synchronized void addTask(Task t, int period) {
        current().addTask(t, period);
    }

    public static synchronized void start(TaskListener listener) {
        current().start(listener);
    }

    public static synchronized void abort() {
        // Aborting when no manager exists does nothing and creates none.
        if (sImpl != null) {
            sImpl.abort();
            sImpl = null;
        }
    }

    public static synchronized void setStatus(int status) {
        // Stored first, so a manager that current creates here also gets this status.
        sStatus = status;
        current().setStatus(status);
    }

    private static TaskManagerImpl current() {
        if (sImpl == null) {
            sImpl = new TaskManagerImpl();
            sImpl.setStatus(sStatus);
        }
        return sImpl;
    }
}
