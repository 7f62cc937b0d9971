/*
 * Lets components name files a backup treats specially: filesForBackup returns BackupFile entries,
 * each an immutable File with ignore and compress flags.
 */
package st.ata.mc.repository;

import java.io.File;
import java.util.Date;
import java.util.Set;

public interface BackupManager
{

    public Set filesForBackup(Date lastBackupDate);

    public static class BackupFile
    {
        private final File mFile;
        private final boolean mIgnore;
        private final boolean mCompress;

        public BackupFile(File file, boolean ignore, boolean compress)
        {
            mFile = file;
            mIgnore = ignore;
            mCompress = compress;
        }
        
        public File file()
        {
            return mFile;
        }
        
        public boolean ignore()
        {
            return mIgnore;
        }
        
        public boolean compress()
        {
            return mCompress;
        }
        
    }

    /**
     * Carries whatever notification object the failing step produced, so a caller can refer back
     * to the reported problem.
     */
    public static class BackupException extends Exception
    {
        public final Object notification;
        public BackupException(Object notification)
        {
            this.notification = notification;
        }
    }

}
