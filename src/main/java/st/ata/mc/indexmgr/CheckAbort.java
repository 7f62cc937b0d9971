/*
 * Latches a task's abort request: abort() polls the task until it first reports true, then drops
 * the task and returns true on every later call; with no task it returns false.
 */
package st.ata.mc.indexmgr;

import st.ata.mc.bgtasks.Task;

public class CheckAbort {
    private Task mTask;
    private boolean mAbort;

    public CheckAbort() {
        mAbort = false;
        mTask = null;
    }

    public CheckAbort(Task task) {
        mAbort = false;
        mTask = task;
    }

    public boolean abort() {
        if (mTask == null)
            return mAbort;
        
        assert !mAbort;
        boolean result = mTask.checkAbort();
        if (result){
            mTask = null;
            mAbort = true;
            return true;
        } else {
            return false;
        }
    }
}
