/*
 * Backs up a repository directory into a zip archive as a killable task. The archive name and
 * folder come from the wpmail.backup.archiveName and archiveLocation system properties, defaulting
 * to a timestamped name in the repository's parent folder. Setting wpmail.backup.skip skips the
 * copy. On failure the partial archive is deleted; a BackupException aborts the operation with its
 * notification, while runtime and kill exceptions are rethrown.
 */
package st.ata.mc.applimpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import st.ata.io.FileUtils;
import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.repository.BackupManager;
import st.ata.mc.repository.RepositoryImpl;
import st.ata.util.KT;
import st.ata.util.X;

public class Backup extends KillableRunnable {

	private final File mRepository;
	private final long mFreeDiskSpace;
	private final Set mBackupManagers;

	public static Backup create(File repository, KillableCoordinator coordinator, long freeDiskSpace, Set backupManagers) {
		Backup backup = new Backup(repository, coordinator, freeDiskSpace, backupManagers);
		return backup;
	}
	public Backup(File repository, KillableCoordinator coordinator, long freeDiskSpace, Set backupManagers) {
		super(coordinator);
		mRepository = repository;
		mFreeDiskSpace = freeDiskSpace;
		mBackupManagers = backupManagers;
	}
	protected void doAction() throws KT.KillPendingException {

		String tag = Backup.class.getName() + ".backup";
		X.testFailure(tag + ".failure.runtime");

		String archiveName = System.getProperty("wpmail.backup.archiveName");
		if (archiveName == null) {
			// Builds "BLA_", the repository folder name, "_", a hyphen-separated timestamp ending
			// in milliseconds, and ".zip".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'_'HH'-'mm'-'ss'-'S");
			Date now = new Date();
			archiveName = "BLA_" + mRepository.getName() + "_" + sdf.format(now) + ".zip";
		}
		String archiveLocation = System.getProperty("wpmail.backup.archiveLocation");
		// If the repository path has no parent, getParent returns null and the File constructor
		// resolves the name alone.
		if (archiveLocation == null) archiveLocation = mRepository.getParent();
		File archive = new File(archiveLocation, archiveName);

		mCoordinator.notifyMajorStep("Backing up repository \"" + mRepository + "\" into archive \"" + archive + "\"");

		try {

			if (!Boolean.getBoolean("wpmail.backup.skip")) {
				RepositoryImpl.backup(mRepository, archive, mFreeDiskSpace, mBackupManagers, mCoordinator);
			} else {
				mCoordinator.notifyMajorStep("Skipping backup");
			}
		} catch (BackupManager.BackupException e) {
			cleanup(archive);
			int en = 0;
			mCoordinator.signalOperationAbort(en, e.notification);
		} catch (RuntimeException e) {
			cleanup(archive);
			throw e;
		} catch (KT.KillPendingException e) {
			cleanup(archive);
			throw e;
		}
	}
	private void cleanup(File archive) {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case, so
		// cleanup runs unless that is set.
		if (Boolean.getBoolean("wpmail.backup.nocleanup")) return;
		if (archive.exists()) FileUtils.deleteWithRetry(archive);
	}
	/**
	 * Always reports a clean finish, with no transaction check.
	 */
	protected boolean cleanFinish() {
		return true;
	}
}
