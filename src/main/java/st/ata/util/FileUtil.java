package st.ata.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * General File utilities.
 *
 */

public class FileUtil
{
    private static final Logger LOGGER= Logger.getLogger (FileUtil.class.getName ());
    /**
     * Zip entry names always use "/", whatever the platform separator is.
     */
    public static final String ZIP_SEPARATOR = "/";

    /**
     * Create a FileOutputStream that reports its open and close to logOpen/logClose.
     *
     * @param filename
     * @return
     * @throws FileNotFoundException
     */
    public static java.io.FileOutputStream createFileOutputStream (String filename)
            throws java.io.FileNotFoundException
    {
        // A null filename becomes a null File and is passed on unchanged.
        return createFileOutputStream (newFile (filename), false);
    }


    public static java.io.FileOutputStream createFileOutputStream (java.io.File file)
            throws java.io.FileNotFoundException
    {
        return createFileOutputStream (file, false);
    }



    public static java.io.FileOutputStream createFileOutputStream (String filename,
                                                                   boolean append)
            throws java.io.FileNotFoundException
    {
        return createFileOutputStream (newFile (filename), append);
    }


    /**
     * Create a FileInputStream that reports its open and close to logOpen/logClose.
     *
     * @param filename
     * @return
     * @throws java.io.FileNotFoundException
     */
    public static java.io.FileInputStream createFileInputStream (String filename)
            throws java.io.FileNotFoundException
    {
        // This builds the File directly, so a null name throws NullPointerException from the File
        // constructor.
        return createFileInputStream ((new java.io.File (filename)));
    }


    public static java.io.FileInputStream createFileInputStream (java.io.File file)
            throws java.io.FileNotFoundException
    {
        // A final copy lets the anonymous subclass below capture it; the parameter itself is not
        // final.
        final java.io.File file_n= file;

        java.io.FileInputStream fis= new java.io.FileInputStream (file) //anon inner class w/ tracker
        {
            public void close () throws IOException
            {
                super.close ();

                // The hook runs only after a successful close. If super.close() throws, the hook
                // is skipped.
                logClose (true, file_n, this);
            }
        };

        // Reached only if the constructor did not throw, so a missing file is never reported as
        // opened.
        logOpen (true, file_n, fis);


        return fis;
    } //createFileInputStream


    public static java.io.FileOutputStream createFileOutputStream (java.io.File file,
                                                                   boolean append)
            throws java.io.FileNotFoundException
    {
        final java.io.File file_n= file;

        java.io.FileOutputStream fout= new java.io.FileOutputStream (file, append)         //anon inner class w/ tracker
        {
            public void close () throws IOException
            {
                super.close ();

                logClose (false, file_n, this);
            }
        };

        logOpen (false, file_n, fout);


        return fout;
    }


    /**
     * Delete all files under dir, recursing into sub-directories, and optionally dir itself.
     * If dirStr is not a directory, it is deleted as a file.
     * A failed delete throws through X.check.
     *
     * @param dirStr
     * @param filter applied to the top level only; null for all files
     * @param delDir whether to delete dir itself as well
     */
    public final static void delete (String dirStr,
                                     FilenameFilter filter,
                                     boolean delDir)
    {
        delete (dirStr, filter, delDir, true);
    }


    public final static void delete (String dirStr,
                                     FilenameFilter filter,
                                     boolean delDir,
                                     boolean throwOnFail)
    {
        File f= new File (dirStr);

        final String emsg= "Cannot delete ";

        // Any non-directory takes this branch, including a path that does not exist; for such a
        // path f.delete() returns false.
        if (!f.isDirectory ())
        {
            boolean deleteOkay= f.delete ();

            if (throwOnFail)
            {
                X.check (deleteOkay, emsg + f.getName ());
            }

            return;
        }

        File[] list;

        if (filter != null)
        {
            // The filter narrows only this level. Sub-directories are emptied in full below.
            list= f.listFiles (filter);
        }
        else
        {
            list= f.listFiles ();
        }

        for (int i= 0; i < list.length; i++)
        {
            if (!list[i].isDirectory ())
            {
                boolean deleteOkay= list[i].delete ();

                if (throwOnFail)
                {
                    X.check (deleteOkay, emsg + list[i].getName ());
                }
            }
            else
            {
                // recursively delete without applying a constrant list.
                delete (list[i].getAbsolutePath (), null, false, throwOnFail);

                // A directory can be deleted only once it is empty, so its contents are deleted
                // first.
                boolean deleteOkay= list[i].delete ();               //a sub-directory

                if (throwOnFail)
                {
                    X.check (deleteOkay, emsg + list[i].getName ());
                }
            }
        } //delete files not dir.s and recurse into dir.s

        // With a filter, unmatched files remain in the directory, so deleting the directory itself
        // can fail here.
        if (delDir)
        {
            boolean deleteOkay= f.delete ();

            if (throwOnFail)
            {
                X.check (deleteOkay, emsg + f.getName ());
            }
        }
    } //delete


    /**
     * Create a file associated with the name if the path is not null.
     *
     * @param path of the file to create
     * @return file object
     */
    private static File newFile (String path)
    {
        return null == path ? null : new File (path);
    }


    /**
     * Hook called when a FileInputStream or FileOutputStream is opened; does nothing.
     *
     * @param in
     * @param f
     * @param o the instance of a File Input or Output Stream
     */
    private static void logOpen (boolean in, File f, Object o)
    {
    }


    /**
     * Hook called when a FileInputStream or FileOutputStream is closed; does nothing.
     *
     * @param in
     * @param f
     * @param o
     */
    private static void logClose (boolean in, File f, Object o)
    {
    }


    /**
     * Zip the specified file.
     *
     * @param parent   parent directory relative to zip output stream.  No leading distinction
     *                 between "" or ".".
     * @param file     file to zip
     * @param os       the output stream.
     * @throws InterruptedIOException     if read is interrupted
     * @throws IOException if an I/O error occurs
     */
    public static void zipFile (String parent, File file, ZipOutputStream os)
            throws InterruptedIOException, IOException
    {
        // A no-op Progress, so callers without progress reporting need not supply one.
        zipFile (parent, file, os, true/*compress*/, new Progress ()
        {
            public void updateReadProgress (int read) {}
        });
    }


    public static void zipFile (String parent,
                                File file,
                                ZipOutputStream os,
                                boolean compress,
                                Progress progress)
            throws InterruptedIOException, IOException
    {
        // Opened before the try, so the finally block only closes a stream that exists.
        BufferedInputStream in= new BufferedInputStream (createFileInputStream (file));

        try
        {
            zipStream (in, parent, file.getName(), file.lastModified (), compress, os, progress);
        }
        finally
        {
            try
            {
                in.close ();
            }
            catch (IOException e)
            {
                // A close failure is logged and not rethrown, so it does not hide an exception
                // thrown by zipStream().
                LOGGER.log (Level.SEVERE, "Unable to close " + file + " during zip creation", e);
            }
        }
    } //zipFile


    /**
     * Zips the data contained on input stream and stores it in the zip
     * output stream with the specified parent and name.
     *
     * @param inputStream InputStream
     * @param parent parent directory relative to zip output stream.  No leading distinction
     *                 between "" and ".".
     * @param name output name
     * @param lastModified last time modified
     * @param os                  zip output stream
     * @throws java.io.InterruptedIOException if read is interrupted
     * @throws IOException if an I/O error occurs
     */
    public static void zipStream (InputStream inputStream, String parent, String name,
                                  long lastModified, boolean compress, ZipOutputStream os)
            throws InterruptedIOException, IOException
    {
        zipStream (inputStream, parent, name, lastModified, compress, os,
                new Progress ()
                {
                    public void updateReadProgress (int read) {}
                });
    }


    public static void zipStream (InputStream inputStream, String parent, String name,
                                  long lastModified, boolean compress,
                                  ZipOutputStream os, Progress progress)
            throws InterruptedIOException, IOException
    {
        // An empty parent gives the bare name; otherwise parent and name are joined by "/", e.g.
        // "logs" and "a.txt" give "logs/a.txt". Only the empty string is special: "." gives
        // "./a.txt".
        ZipEntry zipEntry= new ZipEntry (parent.length () == 0 ? name : parent + ZIP_SEPARATOR + name);

        zipEntry.setTime (lastModified);

        zipStream (inputStream, zipEntry, compress, os, progress);
    }


    public static void zipStream (InputStream inputStream, ZipEntry zipEntry, boolean compress,
                                  ZipOutputStream os, Progress progress)
            throws InterruptedIOException, IOException
    {
        // Set before putNextEntry() so the level applies to the entry written next. Each call can
        // choose its own level on a shared stream.
        os.setLevel (compress ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);

        os.putNextEntry (zipEntry);

        // Data is copied in chunks of up to 2048 bytes. Progress sees each chunk's length before
        // it is written.
        byte[] buffer = new byte[2048];
        int len;

        // Copies to end of stream; available() may count only the bytes buffered so far.
        while (  (len= inputStream.read (buffer, 0, buffer.length) ) > 0)
        {
            progress.updateReadProgress (len);

            os.write (buffer, 0, len);
        }

        // Finishes this entry, so the next zipStream() call can start another on the same
        // ZipOutputStream.
        os.closeEntry ();
    } //zipStream


    public interface Progress
    {
        public void updateReadProgress (int read);
    }
} //FileUtil class
