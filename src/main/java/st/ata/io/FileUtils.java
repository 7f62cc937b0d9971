package st.ata.io;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.MailClientException;

/**
 * Common file utillities that we wish to track.
 * 
 * <h4>Splitting of Behavior</h4>
 * Behavior is split between two apis:
 * <ol>
 * <li>the client wants a non-fatal attempt to delete or rename; the "WithRetry" methods return false when 
 * the operation fails after all retries.</li>
 * <li>the client wants to assume that the request succeeded; the "checked" methods throw an exception when 
 * the operation fails after all retries.</li>
 * </ol>
 * The "verb" nature of each "infinitive" is maintained and aligned with the methods on File for convinience.
 */
public abstract class FileUtils
{
	private static final Logger LOGGER = 
		Logger.getLogger(FileUtils.class.getName());

	/**
	 * With count starting at 0, the operation is tried up to MAX_RETRIES + 1 times.
	 */
	private static int MAX_RETRIES = 5;

	// can throw an exception if the delete fails internally... visit the method to understand
	public static void checkedDelete(File file) {
		
		if (file == null) {
			throw new IllegalArgumentException("file is null");
		}
		
		boolean deleted = deleteWithRetry(file, MAX_RETRIES, true);
		
		if (!deleted) {
			throw new MailClientException(0,
					"Failed to delete file " 
					+ file.getPath() + " (" + fileDetails(file) + ")");
		}
	}

	// can return false if the delete fails internally... visit the method to understand
	public static boolean deleteWithRetry(File file) {
		return deleteWithRetry(file, MAX_RETRIES, true);
	}

	// can return false if the delete fails internally... visit the method to understand
	public static boolean deleteWithRetry(File file, boolean logWarning) {
		return deleteWithRetry(file, MAX_RETRIES, logWarning);
	}

	private static boolean deleteWithRetry(File file, int maxRetries, boolean logWarning) {
		return deleteWithRetry(file, maxRetries, 0, logWarning);
	}

	/**
	 * Recursive retry; count 0 is the first attempt and runs with no delay or warning.
	 */
	private static boolean deleteWithRetry(File file, 
			int maxRetries, 
			int count, boolean logWarning) {
		
		if (count > maxRetries) {
			return false;
		}

		if (count > 0) {

			if (logWarning) {
				LOGGER.warning("Retrying delete operation of file " 
						+ file.getPath() 
						+ " count:" + count);
			}

			// delay if need of recovery
			sleepBeforeFileAccess(count);
		}

		boolean deleted = file.delete();

		// Each failure recurses with count + 1 until success or count exceeds maxRetries.
		return (deleted) ? true : deleteWithRetry(file, maxRetries, count + 1, logWarning);
	}

	// can throw an exception if the rename operation fails internally... visit the method to understand  
	public static void checkedRenameTo(File fromFile, File toFile) {
		if (fromFile == null) {
			throw new IllegalArgumentException("fromFile is null");
		}
		if (toFile == null) {
			throw new IllegalArgumentException("toFile is null");
		}

		boolean renamed = renameToWithRetry(fromFile, toFile, MAX_RETRIES, true);

		if (!renamed) {
			throw new MailClientException(0,
					"Failed to rename file "
					+ fromFile.getPath()
					+ "(" + fileDetails(fromFile) + ")"
					+ " to file "
					+ toFile.getPath() 
					+ "(" + fileDetails(toFile) + ")");
		}
	}

	// can return false if the rename operation fails internally... visit the method to understand
	public static boolean renameToWithRetry(File fromFile, File toFile) {
		return renameToWithRetry(fromFile, toFile, MAX_RETRIES, true);
	}

	// can return false if the rename operation fails internally... visit the method to understand
	public static boolean renameToWithRetry(File fromFile, File toFile, boolean logWarning) {
		return renameToWithRetry(fromFile, toFile, MAX_RETRIES, logWarning);
	}

	// can return false if the rename operation fails internally... visit the method to understand
	private static boolean renameToWithRetry(File fromFile, 
			File toFile, 
			int maxRetries, 
			boolean logWarning) {
		
		return renameToWithRetry(fromFile, toFile, maxRetries, 0, logWarning);
	}

	// can return false if the rename operation fails internally... visit the method to understand
	private static boolean renameToWithRetry(File fromFile, 
			File toFile,
			int maxRetries,
			int count, boolean logWarning) {
		
		if (count > maxRetries) {
			return false;
		}

		if (count > 0) {

			if (logWarning) {
				LOGGER.warning("Retrying renameTo operation from file " 
						+ fromFile.getPath() 
						+ " to file " + toFile.getPath() 
						+ " count:" + count);
			}

			// delay for recovery
			sleepBeforeFileAccess(count);
		}

		boolean rename = fromFile.renameTo(toFile);

		return (rename) ? true : renameToWithRetry(fromFile, toFile, maxRetries, count + 1, logWarning);
	}
	
	// sleeps 10ms, doubled for each further retry; Do not use unless handling file access failure.
	private static void sleepBeforeFileAccess(int count) {
		// Delay is 10 ms times 2^(count-1): 10, 20, 40, 80, 160 ms, about 310 ms over five
		// retries.
		long msec = 10;

		for (int i = 1; i < count; i++) {
			msec = msec << 1;
		}

		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			// An interrupt only cuts the delay short; the retry still proceeds, and the interrupt
			// status is not restored.
			LOGGER.log(Level.WARNING, "fileutil sleep interrupted", e);
		}
	}
	
	private static String fileDetails(File file) {
		return 
			"exists:" + file.exists() + 
			" canRead:" + file.canRead() + 
			" canWrite:" + file.canWrite();
	}
}
