/*
 * Keeps one process at a time using a repository by holding an exclusive lock on the first byte of
 * "mail.lck" in its directory. validateNotInUse only probes with a shared lock it releases at
 * once, while the constructor keeps its exclusive lock until release closes the file.
 */
package st.ata.mc.repository;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.FileUtils;

class RepositoryLock {
  private static final Logger LOGGER = Logger.getLogger(RepositoryLock.class
    .getName());
  static final String FNAME_LOCK = "mail.lck";
  private final RandomAccessFile mLockFile;
  private final FileLock mLock;

  public static void validateNotInUse(File dir) throws IOException,
    InUseException {
    // A missing directory cannot be in use, so the check returns without creating a lock file.
    if (!dir.exists()) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine(new StringBuffer().append("Repository ").append(dir)
                                      .append(" doesn't exist.")
                                      .toString());
      }

      return;
    }

    RandomAccessFile lockFile = new RandomAccessFile(new File(dir,
          FNAME_LOCK), "rw");
    // tryLock gives null when another process holds a conflicting lock on that byte.
    FileLock l = lockFile.getChannel().tryLock(0, 1, true);

    if (l != null) {
      l.release();
      lockFile.close();
      return;
    }

    lockFile.close();
    throw new InUseException(new StringBuffer().append("Repository \"")
                                               .append(dir).append("\" is already being used")
                                               .toString());
  }

  public static void delete(File dir) {
    File lock = new File(dir, RepositoryLock.FNAME_LOCK);

    if (lock.exists()) {
      FileUtils.checkedDelete(lock);
    }
  }

  public RepositoryLock(File dir) throws InUseException, IOException {
    mLockFile = new RandomAccessFile(new File(dir, FNAME_LOCK), "rw");
    mLock = mLockFile.getChannel().tryLock(0, 1, false);

    if (mLock == null) {
      mLockFile.close();
      throw new InUseException(new StringBuffer()
        .append("Repository is already being used: \"")
        .append(dir)
        .append("\"")
        .toString());
    }

    assert (mLock.isValid());
  }

  public void release() throws IOException {
    // Closing the file closes its channel, which releases the lock.
    mLockFile.close();
  }
}
