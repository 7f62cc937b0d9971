/*
 * Writes a directory tree into a zip archive, honouring per-file ignore and compress flags
 * collected from a set of BackupManager objects. backup gathers those entries and indexes them by
 * File. dirSize then totals the bytes to be stored, and the run is rejected when free space is
 * below half that total. backup next writes a small properties entry and hands the tree to
 * backupDir, which recurses and zips file by file. All three methods poll the same KT for a
 * pending kill, and the zip stream itself refuses writes once a kill is pending.
 */
package st.ata.mc.repository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import st.ata.mc.appl.OpNotifier;
import st.ata.util.FileUtil;
import st.ata.util.KT;

public class Backup
{

    /**
     * Each failure path that throws BackupException first reports the problem to notifier and
     * passes the returned note into the exception; a cancellation leaves as
     * KT.KillPendingException instead.
     */
    public static void backup
        (
        File          dir,
        File          archive,
        long          freeDiskSpace,  // pass -1 as freeDiskSpace to disable disk space check
        Set           backupManagers,
        OpNotifier    notifier
        )
        throws BackupManager.BackupException, KT.KillPendingException
    {
        notifier.notifyMajorStep("Initializing backup");

        KT       ktThread;

        // Captured once so every kill check below, including the one inside the anonymous zip
        // stream, polls the same KT.
        ktThread = KT.currentKTThread();

        //
        // Get backup details
        //

        final Set     backupDetails;
        Iterator      mgrs;

        backupDetails = new HashSet();
        for (mgrs = backupManagers.iterator(); mgrs.hasNext();)
        {
            Set           filesForBackup;
            BackupManager mgr;

            KT.checkKillPending(ktThread);

            mgr = (BackupManager) mgrs.next();
            // Passes the epoch as lastBackupDate, and merges every manager's entries into one set.
            filesForBackup = mgr.filesForBackup(new Date(0));
            backupDetails.addAll(filesForBackup);
        }

        // add exclude/include temp file
        backupDetails.add(new BackupManager.BackupFile(new File(dir, "Temp"), true, false));

        // add exclude/include lock file
        backupDetails.add(new BackupManager.BackupFile(new File(dir, "rebuild"), true, false));

        // add exclude/include lock file
        backupDetails.add(new BackupManager.BackupFile(new File(dir, "mail.lck"), true, false));

        // Keyed by File, so later lookups match only when a manager's File equals the path that
        // listFiles produces (File.equals compares pathnames), e.g. new File(dir, "Temp") and not
        // an absolute or differently written path. If two entries name the same File, the later
        // put wins, and HashSet iteration order decides which one that is.
        Map backupMap;
        Iterator files = backupDetails.iterator();
        backupMap = new HashMap();
        while (files.hasNext())
        {
            KT.checkKillPending(ktThread);

            BackupManager.BackupFile backupFile = (BackupManager.BackupFile) files.next();
            backupMap.put(backupFile.file(), backupFile);
        }

        //
        // Verify available disk space
        //

        long    fileLength;
        long    compressedFileLength;

        notifier.notifyMajorStep("Verifying sufficient free disk space");
        fileLength = dirSize(dir, backupMap, ktThread);
        // Estimates the archive at half the uncompressed size: 10,000,000 bytes to store gives
        // 5,000,000, so a freeDiskSpace of 4,000,000 fails the check while -1 skips it.
        compressedFileLength = fileLength / 2;
        if (freeDiskSpace >= 0 && freeDiskSpace < compressedFileLength)
        {
            Object      note;

            note = notifier.notifyMajorProblem(0, "backup", "There is not enough free disk space to backup.");
            throw new BackupManager.BackupException(note);
        }

        //
        // Backup
        //

        notifier.notifyMajorStep
            (
            "Backing up repository",
            1,
            new String[] {
                "Byte"
                },
            new int[]
                {
                    0
                },
            new int[]
                {
                    (int)fileLength
                }
            );

        //
        // Create zip file
        //

        ZipOutputStream     zos;
        String              zipFilePath;
        FileOutputStream    zosOutputStream;

        zipFilePath = archive.getPath();
        try
        {
            zosOutputStream = FileUtil.createFileOutputStream(zipFilePath);
        }
        catch (FileNotFoundException e)
        {
            Object      note;

            note = notifier.notifyMajorProblem(0, "backup", "Unable to create zip file", e);
            throw new BackupManager.BackupException(note);
        }

        // Overriding write lets a cancellation stop the archive mid-file: once a kill is pending,
        // the next block written throws InterruptedIOException, which the catch blocks here and in
        // backupDir turn back into a kill check.
        zos = new ZipOutputStream(zosOutputStream)
        {
            public void write(byte[] b, int off, int len)
                throws IOException
            {
                if (ktThread.isKillPending())
                {
                    throw new InterruptedIOException("User cancelled backup");
                }
                super.write(b,  off,  len);
            }
        };

        FileUtil.Progress progress;
        // Set only after backupDir returns, so the finally block can tell a normal end from one
        // already unwinding with an exception.
        boolean           completed = false;

        // Accumulates bytes read across every file, so the minor-step value grows toward the
        // fileLength total announced above. The single-element array is what notifyMinorStep
        // receives, and the initializer reports it at 0 before any file is read.
        progress = new FileUtil.Progress()
        {
            private final int[]     totalRead = new int[1];

            {
                totalRead[0] = 0;
                notifier.notifyMinorStep(totalRead);
            }

            public void updateReadProgress(int count)
            {
                totalRead[0] += count;
                notifier.notifyMinorStep(totalRead);
            }
        };

        try
        {

            //
            // Create archive.props
            //

            StringWriter        sWriter;
            PrintWriter         propWriter;
            Date                    now;

            sWriter = new StringWriter();
            propWriter = new PrintWriter(sWriter);
            // The same instant is written as text into the properties entry and passed as its
            // timestamp in milliseconds.
            now = new Date();
            propWriter.println("archiveDate=" + now.toString());
            ByteArrayInputStream        propIn;
            propIn = new ByteArrayInputStream(sWriter.toString().getBytes());

            try
            {
                // The entry goes under the archive's root/Temp path; the real Temp directory is
                // marked ignored above, so the tree walk adds nothing beside it there.
                FileUtil.zipStream(propIn, dir.getName() + "/" + "Temp", "BLA_archive.properties", now.getTime(), true, zos);
            }
            catch (InterruptedIOException e)
            {
                // Gives KT.checkKillPending the chance to end the run as a cancellation before the
                // interrupt is reported as unexpected.
                KT.checkKillPending(ktThread);
                Object      note;

                note = notifier.notifyMajorProblem(1, "backup", "Unexpected interrupt", e);
                throw new BackupManager.BackupException(note);
            }
            catch (IOException e)
            {
                Object      note;

                note = notifier.notifyMajorProblem(1, "backup", "Unable to create backup", e);
                throw new BackupManager.BackupException(note);
            }

            //
            // Backup repository
            //

            backupDir(dir.getName(), dir, backupMap, zos, notifier, progress, ktThread);
            completed = true;

            //
            // Close zip file
            //

        }
        finally
        {
            try
            {
                // Flushes and forces the file's bytes to the device before closing, so a backup
                // that returns normally is on disk. The descriptor comes from the raw
                // FileOutputStream, since ZipOutputStream exposes none.
                zos.flush();
                zosOutputStream.getFD().sync();
                zos.close();
            }
            catch (IOException e)
            {
                // A close failure is thrown only when the try block completed, so an exception
                // already leaving the try block is not replaced.
                Object      note;

                note = notifier.notifyMajorProblem(0, "backup", "Unable to close zip file", e);
                if (completed)
                {
                    throw new BackupManager.BackupException(note);
                }
            }
        }
    }


    /**
     * Walks dir depth first, naming each zip entry parent/name, where parent starts as the
     * backed-up directory's own name; an ignored directory drops its whole subtree. Files with no
     * BackupFile entry are always compressed.
     */
    private static void backupDir
        (
        String              parent,
        File                dir,
        Map                 backupMap,
        ZipOutputStream     zos,
        OpNotifier          notifier,
        FileUtil.Progress   progress,
        KT                  ktThread
        )
        throws KT.KillPendingException, BackupManager.BackupException
    {
        File[]      files;

        // Entries are zipped in the order listFiles returns, which the platform does not define.
        files = dir.listFiles();

        for(int i = 0; i < files.length; i++)
        {
            KT.checkKillPending(ktThread);

            BackupManager.BackupFile backupFile = (BackupManager.BackupFile) backupMap.get(files[i]);
            boolean                  compress = true;
            if (backupFile != null)
            {
                if (backupFile.ignore())
                {
                    continue;
                }
                // Boolean.getBoolean reads a system property, so running with
                // -Dwpmail.backup.disableCompression=true stores every listed file uncompressed,
                // while files with no entry stay compressed.
                if (backupFile.compress() && !Boolean.getBoolean("wpmail.backup.disableCompression"))
                {
                    compress = true;
                }
                else
                {
                    compress = false;
                }
            }

            if (files[i].isDirectory())
            {
                backupDir(parent + "/" + files[i].getName(), files[i], backupMap, zos, notifier, progress, ktThread);
            }
            else
            {
                notifier.notifyMajorStep("Processing \"" + parent + "/" + files[i].getName() + "\"");
                try
                {
                    // progress is the shared counter created in backup, so its total runs on from
                    // one file to the next.
                    FileUtil.zipFile(parent, files[i], zos, compress, progress);
                }
                catch (InterruptedIOException e)
                {
                    // As in backup, a pending kill ends the run as a cancellation before the
                    // interrupt is reported.
                    KT.checkKillPending(ktThread);
                    Object      note;

                    note = notifier.notifyMajorProblem(1, "backup", "Unexpected interrupt", e);
                    throw new BackupManager.BackupException(note);
                }
                catch (IOException e)
                {
                    Object      note;

                    note = notifier.notifyMajorProblem(1, "backup", "Unable to create backup", e);
                    throw new BackupManager.BackupException(note);
                }
            }
        }
    }


    /**
     * Applies the same ignore rule as backupDir, so the total counts exactly the bytes the walk
     * will zip, before compression. For example, files of 3,000 and 5,000 bytes plus an ignored
     * 2,000-byte file total 8,000; directories add no length of their own.
     */
    private static long dirSize(File dir, Map backupMap, KT ktThread)
        throws KT.KillPendingException
    {
        long        fileLength;
        File[]      files;

        fileLength = 0;
        files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            KT.checkKillPending(ktThread);

            BackupManager.BackupFile backupFile = (BackupManager.BackupFile) backupMap.get(files[i]);
            if (backupFile == null || !backupFile.ignore())
            {
                if (files[i].isDirectory())
                {
                    fileLength += dirSize(files[i], backupMap, ktThread);
                }
                else
                {
                    fileLength += files[i].length();
                }
            }
        }
        return fileLength;
    }

}
