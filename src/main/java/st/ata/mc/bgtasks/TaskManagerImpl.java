/*
 * Runs registered background tasks one at a time on a low-priority daemon runner thread, picking
 * the best-ranked task that the current status allows. Tasks are collected by addTask until start
 * freezes them into a run list sorted by rank and an update heap keyed by each task's next update
 * time. A second daemon thread, the updater, refreshes each task's urgency when it falls due and
 * re-sorts the run list. The two threads and setStatus share state under the run list's monitor.
 * setStatus also wakes an idle runner or flags a running task to abort.
 */
package st.ata.mc.bgtasks;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.util.Heap;
import st.ata.util.X;

class TaskManagerImpl
{
    private static final Logger LOGGER =
        Logger.getLogger(TaskManagerImpl.class.getName());

    /**
     * Each status is a distinct bit, so a status can be ANDed with the masks in ELIGIBLE and
     * CONTINUE.
     */
    public static final int STATUS_FOCUS_NOT_BUSY  = 1;
    public static final int STATUS_FOCUS_BUSY      = 2;
    public static final int STATUS_NOFOCUS_NOT_BUSY= 4;
    public static final int STATUS_NOFOCUS_BUSY    = 8;

    /**
     * Delay from start until the first scheduled urgency update; non-final, so it can be changed
     * before start.
     */
    static long FIRST_TASK_DELAY     = 10000;  /*  10 seconds */
    static long MINIMUM_UPDATE_PERIOD=  1000;  /*   1 seconds */

    /**
     * Static, so it is shared by every TaskManagerImpl; the listener given to the most recent
     * start is the one used.
     */
    private static TaskListener mTaskListener; // TODO: support more listeners


    /**
     * Non-null only before start; start sets it to null, which is how addTask, setStatus and
     * zCheck tell the two phases apart.
     */
    private HashMap /*<Task,TaskEx>*/ mCollector = new HashMap/*<Task,TaskEx>*/();

    /**
     * Sorted ascending by mTaskRankComparator, so the best candidate is at the end; the array also
     * serves as the lock for run state.
     */
    private TaskEx [] mRunList = null;
    private TaskEx [] mUpdateHeap = null;

    /**
     * The task the runner is executing, or null between tasks; the updater skips refreshing this
     * task while it runs.
     */
    private TaskEx mCurrentTask = null;

    /**
     * True while the runner is waiting because no enabled task was eligible; cleared each time the
     * run list is notified.
     */
    private boolean mUnNotifiedWait = false;

    private Thread mUpdater = null;
    private Thread mRunner = null;
    /**
     * Before any setStatus call, only tasks whose ELIGIBLE entry has the 8 bit, urgency 3 in the
     * table, can be picked.
     */
    private int mStatus = STATUS_NOFOCUS_BUSY;

    /**
     * First fatal throwable from either thread, or the abort marker; any non-null value stops both
     * loops and makes setStatus throw.
     */
    volatile Throwable mError = null;

    private volatile boolean mShutdownTaskManager = false;

    /**
     * Wraps a Task with its update period and run bookkeeping; the inherited field v holds the
     * next update time in milliseconds.
     */
    private static class TaskEx extends Heap.Element {

        public final Task t;
        public final int period; // milliseconds
        /**
         * Starts at registration time, so the tie-break in the comparator favours
         * earlier-registered tasks until they have run.
         */
        public long timeLastRun = System.currentTimeMillis();
        /**
         * Set by setStatus when the running task may no longer continue; the runner resets it once
         * the task returns.
         */
        public boolean shouldAbort = false;

        private boolean mDisabled = false;
        private Throwable mDisabledByThrowable = null;

        public final boolean isDisabled() {
            return mDisabled;
        }

        /**
         * Disabling lasts for the life of the manager; pickTask and the zCheck proofs skip
         * disabled tasks.
         */
        public final void disableBecause(Throwable t) {
            mDisabled = true;
            mDisabledByThrowable = t;
        }

        public final Throwable getThrowable() {
            return mDisabledByThrowable;
        }

        public TaskEx(Task t,
                      int period)
        {
            this.t = t;
            this.period = period;
        }
    }

    /**
     * Typed template so toArray in start returns a TaskEx array.
     */
    private static final TaskEx[] emptyTaskExArray = new TaskEx[0];

    public synchronized void addTask(Task t, int period)
    {
        // The condition passed requires a period of at least MINIMUM_UPDATE_PERIOD milliseconds.
        X.checkargs(MINIMUM_UPDATE_PERIOD <= period);

        if (mCollector != null) {
            // put returns the previous mapping, so the condition passed holds only when this Task
            // was not already registered.
            X.checkargs(null == mCollector.put(t, new TaskEx(t, period)));
            t.setTaskManager(this);
        } else {
            LOGGER.warning("ignoring addTask(), out of sequence");
        }
    }

    public synchronized void start(TaskListener listener)
    {
        if (mCollector == null) {
            LOGGER.warning("ignoring start(), out of sequence");
            return;
        }

        mTaskListener = listener;
        // Freezing the collector into arrays and nulling it makes start take effect once; later
        // calls only log a warning.
        mUpdateHeap = (TaskEx[])mCollector.values().toArray(emptyTaskExArray);
        mCollector = null;

        int num = mUpdateHeap.length;
        mRunList = new TaskEx [num];

        // Optimize for empty
        if (num == 0) {
            return;
        }

        for (int i = 0; i < num; i++) {
            mRunList[i] = mUpdateHeap[i];
        }
        // The run list needs rank order before the runner's first pickTask.
        Arrays.sort(mRunList, mTaskRankComparator);


        // Pick a random task to be updated first, and spread the first
        // update of the others randomly over their period.

        long start = System.currentTimeMillis();
        start += FIRST_TASK_DELAY;

        // The randomly chosen task is swapped into slot 0 and is due exactly FIRST_TASK_DELAY
        // after now.
        int luckyGuy = (int)(num * Math.random());
        TaskEx tmp = mUpdateHeap[luckyGuy];
        mUpdateHeap[luckyGuy] = mUpdateHeap[0];
        mUpdateHeap[0] = tmp;
        tmp.v = start;
        for (int i = 1; i < num; i++) {
            tmp = mUpdateHeap[i];
            // The others are spread over one period: with a 60000 ms period a task first falls due
            // between 10 and 70 seconds after start.
            tmp.v = start + (int) (tmp.period * Math.random());
        }
        // The updater treats slot 0 as the next task due, so the heap must be built before it
        // starts.
        Heap.build(mUpdateHeap, num);


        mUpdater = new Thread(mUpdaterCode);
        mUpdater.setName("TaskManager Updater");
        mUpdater.setDaemon(true);
        mUpdater.setPriority(Thread.MIN_PRIORITY);

        mRunner = new Thread(mRunnerCode);
        mRunner.setName("TaskManager Runner");
        mRunner.setDaemon(true);
        mRunner.setPriority(Thread.MIN_PRIORITY);

        mUpdater.start();
        mRunner.start();
    }

    public synchronized void abort() {
        // Setting mError ends both loops at their next check, and the interrupts break them out of
        // sleep or wait.
        mShutdownTaskManager = true;
        mError = new RuntimeException("TaskManager abort has been called");
        LOGGER.info("TaskManager abort has been called");
        if (mRunner != null) {
            mRunner.interrupt();
        }
        if (mUpdater != null) {
            mUpdater.interrupt();
        }
    }

    /**
     * Takes effect immediately on an idle runner; a running task is only flagged, and finds out
     * through checkAbort.
     */
    public synchronized void setStatus(int status)
    {
        if (mError != null) {
            LOGGER.log(Level.INFO, "TaskManager::: status change failed", mError);
            // Once either thread has failed or abort was called, every status change fails with
            // the recorded throwable wrapped.
            throw new UndeclaredThrowableException(mError);
        }

        // Before start there are no threads to inform, so the status is just stored.
        if (mCollector != null) {

            mStatus = status;

        } else {

            synchronized(mRunList) {
                mStatus = status;

                TaskEx t = mCurrentTask;
                if (t == null) {
                    // With no task running, the runner may be waiting, and it must re-pick because
                    // the new status can make other tasks eligible.
                    mRunList.notify();
                    mUnNotifiedWait = false;
                } else {
                    // A running task is only stopped when its CONTINUE mask lacks the new status
                    // bit, so continuing can be allowed where starting is not.
                    if (!canContinue(t.t.urgency, t.t.intensity, mStatus))
                    {
                        t.shouldAbort = true;
                    }
                }
            }
        }
        logStatus(status);
    }

    /**
     * Maps the single-bit status to a readable name; any other value is logged as Unknown.
     */
    private void logStatus(int status) {
        if (LOGGER.isLoggable(Level.INFO)) {
            String statusStr = "Unknown";
            switch (status) {
            case STATUS_FOCUS_NOT_BUSY:
                statusStr = "Focus/NotBusy";
                break;
            case STATUS_FOCUS_BUSY:
                statusStr = "Focus/Busy";
                break;
            case STATUS_NOFOCUS_NOT_BUSY:
                statusStr = "NoFocus/NotBusy";
                break;
            case STATUS_NOFOCUS_BUSY:
                statusStr = "NoFocus/Busy";
                break;
            }
            LOGGER.info("TaskManager::: status changed to " + statusStr);
        }
    }

    public Throwable checkError()
    {
        // Also returns the abort marker set by abort, not only failures of the worker threads.
        return mError;
    }

    /**
     * Meant to be polled by a task from inside execute on the runner thread, where mCurrentTask is
     * set; it re-evaluates CONTINUE against the current status.
     */
    public boolean checkAbort()
    {
        X.check(Thread.currentThread() == mRunner);

        Task t = mCurrentTask.t;
        boolean result =
            !canContinue(t.urgency, t.intensity, mStatus);

        return result;
    }

    /**
     * Scans from the best-ranked end and returns the index of the first enabled, eligible task, or
     * -1 when none qualifies.
     */
    private int pickTask()
    {
        int i;
        for (i = mRunList.length - 1; 0 <= i; i--) {
            TaskEx te = mRunList[i];
            Task t = te.t;
            if (te.isDisabled()) {
                continue;
            }
            if (isEligible(t.urgency, t.intensity, mStatus))
                break;
        }

        return i;
    }


    /**
     *  UPDATER thread code.
     */
    Runnable mUpdaterCode =
        new Runnable() {
            // Loops: sleep until the task in heap slot 0 is due, refresh its urgency, reschedule
            // it, and restore heap order.
            public void run()
            {
                try {

                    while (mError == null) {

                        long now = System.currentTimeMillis();
                        TaskEx t = mUpdateHeap[0];

                        // After sleeping it loops back to re-read slot 0 and the time rather than
                        // assuming the same task is still first.
                        if (now < t.v) {
                            Thread.sleep(t.v - now);
                            continue;
                        }

                        synchronized(mRunList) {
                            // The running task is not refreshed; the runner itself resets its
                            // urgency and re-sorts after a completed run.
                            if (mCurrentTask != t) {
                                int ou = t.t.urgency;
                                int oi = t.t.intensity;
                                t.t.updateUrgency();
                                if (ou != t.t.urgency ||
                                    oi != t.t.intensity)
                                {
                                    // Re-sorting and waking the runner happen only when urgency or
                                    // intensity actually changed, since only those affect rank and
                                    // eligibility.
                                    Arrays.sort(mRunList, mTaskRankComparator);
                                    mRunList.notify();
                                    mUnNotifiedWait = false;
                                }
                            }
                        }

                        // Skips missed slots instead of catching up: v 5000, period 2000, now 9500
                        // gives 7000, 9000, then 11000.
                        while (t.v <= now) {
                            t.v += t.period;
                        }

                        // Only the root's time grew, so sifting down from index 0 is enough.
                        Heap.heapify(mUpdateHeap, mUpdateHeap.length, 0);
                    }

                } catch (InterruptedException ie) {

                    LOGGER.info("TaskUpdater: shuttingdown, ie="+ie);
                    LOGGER.finest("TaskUpdater: shuttingdown on InterruptedException:  " + X.getFullDescription(ie));

                } catch (MailClientException mce) {

                    LOGGER.info("TaskUpdater: shuttingdown, mce="+mce);
                    LOGGER.finest("TaskUpdater: shuttingdown on   " + X.getFullDescription(mce));

                } catch (Throwable e) {

                    LOGGER.log(Level.SEVERE, "TaskUpdater: Uncaught throwable " + e, e);
                    LOGGER.finest("TaskUpdater: shuttingdown on Throwable:  " + X.getFullDescription(e));

                    // Keeps the first recorded error; the runner's loop ends once it sees mError
                    // set.
                    if (mError == null) {
                        mError = e;
                    }
                }
            }
        };

    private Runnable mRunnerCode =
        new Runnable() {
            // Loops: pick a task under the lock, execute it outside the lock so the updater and
            // setStatus are not blocked, then record the outcome under the lock.
            public void run()
            {
                try {

                    while (mError == null) {

                        TaskEx te;

                        synchronized (mRunList) {

                            X.check(mCurrentTask == null);

                            int i = pickTask();
                            if (0 > i) {
                                mUnNotifiedWait = true;
                                // Waits without a timeout, so only a notify from setStatus or an
                                // updater, or an interrupt, wakes it.
                                mRunList.wait();
                                continue;
                            }

                            // Publishing mCurrentTask under the lock lets setStatus flag it and
                            // makes the updater skip it.
                            mCurrentTask = mRunList[i];
                            te = mCurrentTask;
                        }

                        long startTime = System.currentTimeMillis();

                        boolean ran = false;
                        try { // finally: log task completion
                            LOGGER.info("TaskManager::: task executing: " + te.t.getTaskDescription());

                            ProtocolProgressListener ppl;
                            // Without a listener a SimpleProtocolProgressListener is used, so
                            // execute and done always have a listener.
                            if (mTaskListener != null) {
                                ppl = mTaskListener.runningTask(te.t);
                            } else {
                                ppl = new SimpleProtocolProgressListener();
                            }

                            try {
                                // Clears any earlier cancel before executing, so cancelled
                                // afterwards reflects only this run.
                                te.t.clearCancel();
                                ran = te.t.execute(ppl);

                                if (te.t.cancelled()) {
                                   ppl.cancelled();
                                }
                            } finally {
                                ppl.done();
                            }

                            // Thread.interrupted also clears the flag, so an interrupt that is not
                            // a shutdown does not leak into the next task.
                            if (Thread.interrupted() && mShutdownTaskManager) {
                                LOGGER.finest("TaskRunner: shuttingdown on Thread.interrupted()");
                                return;
                            }
                        }
                        catch (Throwable t) {

                            // During shutdown every throwable is passed to the outer handlers,
                            // which end the thread.
                            if (mShutdownTaskManager)
                                throw t;

                            // An interrupt that is not a shutdown only ends this task; it is not
                            // disabled and may be picked again.
                            if (t instanceof InterruptedException) {

                                // Ignore and go on with the next task.

                            } else if (t instanceof MailClientException ||
                                       t instanceof RuntimeException ||
                                       t instanceof IOException)
                            {
                                LOGGER.finest("TaskRunner: task: " + te.t.getTaskDescription()
                                            +" disabled because had Exception=" + t +
                                          X.getFullDescription(t));

                                // These exception types permanently remove the task from
                                // scheduling instead of stopping the runner.
                                te.disableBecause(t);

                            } else {

                                // Any other throwable, such as an Error, ends the runner and is
                                // recorded in mError by the outer handler.
                                throw t;
                            }
                        } finally {

                            LOGGER.info("TaskManager::: task execution "
                                        + (ran?"completed":"ABORTED") + ": " + te.t.getTaskDescription()
                                        + ", task processing time: " + (System.currentTimeMillis() - startTime)
                                        + " milliseconds");

                        }

                        synchronized(mRunList) {

                            X.check(te == mCurrentTask);

                            mCurrentTask.shouldAbort = false;

                            // ran is false when execute returned false or threw, so aborted or
                            // failed tasks keep their urgency and are retried.
                            if (ran) { // task ran to completion
                                mCurrentTask.timeLastRun = startTime;

                                // Urgency 0 makes the task rank lowest and, per row 0 of both
                                // tables, ineligible until the updater raises it again.
                                mCurrentTask.t.urgency = 0;

                                Arrays.sort(mRunList, mTaskRankComparator);
                            }
                            mCurrentTask = null;
                        }
                    }

                } catch (InterruptedException ie) {

                    if (mShutdownTaskManager) {
                        LOGGER.info("TaskRunner: shuttingdown, ie="+ie);
                        LOGGER.finest("TaskRunner: shuttingdown on InterruptedException:  " + X.getFullDescription(ie));
                    }

                } catch (MailClientException mce) {

                    LOGGER.info("TaskRunner: shuttingdown, mce="+mce);
                    LOGGER.finest("TaskRunner: shuttingdown on   " + X.getFullDescription(mce));

                } catch (Throwable e) {

                    LOGGER.log(Level.SEVERE, "TaskRunner: Uncaught throwable " + e, e);
                    LOGGER.finest("TaskRunner: shuttingdown on Throwable:  " + X.getFullDescription(e));

                    if (mError == null) {
                        mError = e;
                    }
                }
            }
        };


    /**
     * Walks the invariants and hands them to X.check as conditions: before start, arrays null and
     * each key mapped to its own TaskEx; after start, equal array lengths, no threads when empty,
     * enabled tasks in rank order, shouldAbort only on the running task, and consistent run state.
     */
    public void zCheck()
    {
        if (mCollector != null) {
            X.check(mRunList == null);
            X.check(mUpdateHeap == null);

            for (Iterator i = mCollector.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry)i.next();
                X.check(e.getKey() == ((TaskEx)e.getValue()).t);
            }
        } else {
            X.check(mRunList.length == mUpdateHeap.length);

            if (mRunList.length == 0) {
                X.check(mUpdater == null);
                X.check(mRunner == null);
                X.check(mCurrentTask == null);
            } else {
                synchronized(mRunList) {

                    TaskEx [] rl = mRunList;

                    final int s = mStatus;

                    // Prove intra-sorted status
                    //
                    for (int i = 0; i < rl.length - 1; i++) {
                        if (rl[i].mDisabled)
                            continue;

                        int iNext = i + 1;
                        do {
                            if (!rl[iNext].mDisabled) {
                                X.check(mTaskRankComparator.compare(rl[i],
                                                              rl[i + 1]) <= 0);
                                X.check(!rl[i].shouldAbort || rl[i] == mCurrentTask);
                                break;
                            }
                            iNext++;
                        } while (iNext < rl.length - 1);
                    }

                    // Prove run state
                    //
                    if (mUnNotifiedWait) {
                        // Everything should be not eligible

                        for (int i = 0; i < rl.length; i++) {
                            if (rl[i].mDisabled)
                                continue;

                            X.check(!isEligible(rl[i].t.urgency,
                                              rl[i].t.intensity, s));
                        }

                        X.check(mCurrentTask == null);
                    } else if (mCurrentTask != null) { // Running task
                        // A running task must be eligible, allowed to continue, or flagged, and
                        // each enabled task ranked above it may be eligible only in that case.
                        Task t = mCurrentTask.t;

                        boolean e = isEligible(t.urgency, t.intensity, s);
                        boolean c = canContinue(t.urgency, t.intensity, s)
                                                || mCurrentTask.shouldAbort;

                        X.check(e || c);

                        for (int i = rl.length - 1; rl[i] != mCurrentTask; i--) {
                            if (rl[i].mDisabled)
                                continue;

                            e = isEligible(rl[i].t.urgency,
                                              rl[i].t.intensity, s);

                            X.check(!e || c);
                        }
                    }

                }
            }
        }
    }


    private static final int FB  = 2;
    private static final int FNB = 1;
    private static final int NB  = 8;
    private static final int NNB = 4;

    // The status bits in which a task of a given urgency/intensity can be run
    private static final int[][] ELIGIBLE =
    {{  0,  0  },
     {  0x5, 0x01},
     {  0x5, 0x05},
     {  0xf, 0xf}};

    // The status bits in which a task of a given urgency/intensity can continue
    private static final int[][] CONTINUE =
    {{  0,  0  },
     {  0xf, 0x01},
     {  0xf, 0x05},
     {  0xf, 0xf}};



    /**
     * Check if this Task can be scheduled.
     */
    static boolean isEligible(int u, int i, int status) {
        // Indexes by urgency, then intensity, then masks the status bit: ELIGIBLE[1][0] is 0x5,
        // and 0x5 & STATUS_NOFOCUS_NOT_BUSY (4) is 4, so eligible; ELIGIBLE[1][1] is 0x01, and
        // 0x01 & 4 is 0, so not.
        boolean result = 0 != (ELIGIBLE[u][i] & status);
        return result;
    }

    /**
     * Check if this Task can continue running.
     */
    private static boolean canContinue(int u, int i, int status) {
        // Same lookup against CONTINUE: urgency 1, intensity 0 gives 0xf, so such a task may
        // continue under every status although it only starts under bits 1 and 4.
        boolean result = 0 != (CONTINUE[u][i] & status);
        return result;
    }

    // Ranks tasks by urgency, then intensity, then time of last run
    private static Comparator mTaskRankComparator = new Comparator() {
        // Tasks of urgency 0 compare equal to each other regardless of intensity or last run time.
        public int compare(Object o1, Object o2)
        {
            TaskEx t1 = (TaskEx)o1;
            TaskEx t2 = (TaskEx)o2;

            int result = t1.t.urgency - t2.t.urgency;
            if (result == 0 && t1.t.urgency != 0) {
                result = t1.t.intensity - t2.t.intensity;
                if (result == 0) {
                    // Among equal urgency and intensity, the task run longer ago ranks higher:
                    // last runs at 1000 and 2000 give r = 1000, so the first sorts after the
                    // second and is picked first.
                    long r = t2.timeLastRun - t1.timeLastRun;
                    result = r == 0 ? 0 : (r < 0 ? -1 : 1);
                }
            }

            return result;
        }
    };


    /**
     * Variant updater that every 100 ms refreshes all tasks, including a running one, re-sorts and
     * always wakes the runner.
     */
    Runnable mTestUpdaterCode = new Runnable() {
        public void run()
        {
            try {
                while (mError == null) {

                    Thread.sleep(100);

                    synchronized(mRunList) {
                        for (int i = 0; i < mRunList.length; i++) {
                            mRunList[i].t.updateUrgency();
                        }
                        Arrays.sort(mRunList, mTaskRankComparator);
                        mRunList.notify();
                        mUnNotifiedWait = false;
                    }
                }
            } catch (Throwable e) {
                if (mError == null) {
                    mError = e;
                }
            }
        }
    };

}
