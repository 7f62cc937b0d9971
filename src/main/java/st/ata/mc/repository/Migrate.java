/*
 * Runs a set of migration managers together. migrationNeeded combines their answers, giving 1
 * priority over 2 and 2 over 0. migrate first sums each manager's disk space and progress count,
 * stops with a MigrationException when free space is known and too small, then runs the managers
 * one by one. One shared Progress object forwards increments and messages to the notifier and
 * reports cancellation from the current KT thread. I/O failures become MigrationExceptions
 * carrying the notifier's result.
 */
package st.ata.mc.repository;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.Set;

import st.ata.mc.appl.OpNotifier;
import st.ata.util.KT;

public class Migrate {
    /**
     * @return 1 if any manager reports 1, otherwise 2 if any manager
     * reports 2, otherwise 0
     */
    public static int migrationNeeded(File dir, Set migrationManagers) {
        int result = 0;
        Iterator mgrs = migrationManagers.iterator();

        while (mgrs.hasNext()) {
            MigrationManager mgr = (MigrationManager) mgrs.next();
            int needed = mgr.migrationNeeded();

            // For answers 2, 1, 0 the result becomes 2, then 1, and the later 0 leaves it at 1.
            if (needed == 1) {
                result = needed;
            } else if ((needed == 2)
                && (result == 0)) {
                result = needed;
            }
        }

        return result;
    }

    /**
     * Migrate the data.
     *
     * @exception MigrationManager.MigrationException thrown if an error occurs.
     * @exception KT.KillPendingException if the operation is cancelled.
     */
    public static void migrate(File dir, long freeDiskSpace, Set migrationManagers,
                               final OpNotifier notifier)
        throws MigrationManager.MigrationException, KT.KillPendingException {

        notifier.notifyMajorStep("Initializing migration");

        //determine if we have (roughly) enough disk space to do all the work.
        final KT ktThread = KT.currentKTThread();
        notifier.notifyMajorStep("Verifying sufficient free disk space");

        long spaceNeeded = 0;
        int progressTotal = 0;
        Iterator mgrs = migrationManagers.iterator();

        while (mgrs.hasNext()) {
            KT.checkKillPending(ktThread);

            MigrationManager mgr = (MigrationManager) mgrs.next();
            spaceNeeded += mgr.migrationDiskSpaceRequired();
            progressTotal += mgr.migrationProgressCount();
        }

        // A negative free space value skips the check; with 100 free and 150 needed the migration
        // stops here.
        if ((freeDiskSpace >= 0) && (freeDiskSpace < spaceNeeded)) {
            Object note = notifier.notifyMajorProblem(
                    0, "migration",
                    "There is not enough free disk space to migrate.");

            throw new MigrationManager.MigrationException(note);
        }

        notifier.notifyMajorStep(
            "Migrating repository",
            1, new String[] { "Byte" }, new int[] { 0 },
            new int[] { progressTotal });

        MigrationManager.Progress progress = new MigrationManager.Progress() {
                // The running total lives in a one-element array because the notifier is handed
                // the array itself.
                private final int[] totalResult = new int[1];

                {
                    // The initializer reports a total of zero as soon as the object is built,
                    // before any manager runs.
                    totalResult[0] = 0;
                    notifier.notifyMinorStep(totalResult);
                }

                public void increment(int count) {
                    totalResult[0] += count;
                    notifier.notifyMinorStep(totalResult);
                }

                public void notify(String message) {
                    notifier.notifyMajorStep(message);
                }

                public boolean cancel() {
                    return ktThread.isKillPending();
                }
            };

        // The first loop used up the earlier iterator, so a new one is needed.
        mgrs = migrationManagers.iterator();

        while (mgrs.hasNext()) {
            KT.checkKillPending(ktThread);

            MigrationManager mgr = (MigrationManager) mgrs.next();

            try {
                mgr.migrate(progress);
            } catch (InterruptedIOException e) {
                // If a kill is pending, checkKillPending gets a chance to end the migration before
                // the interrupt is reported as an unexpected problem.
                KT.checkKillPending(ktThread);

                Object note = notifier.notifyMajorProblem(
                        1,
                        "migration", "Unexpected interrupt", e);

                throw new MigrationManager.MigrationException(note);
            } catch (IOException e) {
                Object note = notifier.notifyMajorProblem(
                        0, "migration",
                        "Unable to migrate", e);

                throw new MigrationManager.MigrationException(note);
            }
        }
    }
}
