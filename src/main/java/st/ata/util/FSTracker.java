package st.ata.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Development aid to track unclosed FileInputStream references.
 * Allows you to forceClose(File) a File.
 *
 * If the logger is set to FINEST, the stack trace of the call that opened
 * each stream is recorded and included in the report.
 *
 * This debugger will NOT detect InputStreams that are wrapped by other streams.
 */
 public class FSTracker
 {
     /**
      * The level is read each time a stream is registered, so only streams opened while FINEST is
      * loggable carry a stack trace.
      */
     private static Logger mLogger= Logger.getLogger (FSTracker.class.getName());

     /**
      * Keyed by File, so File objects with equal abstract pathnames share one entry, while "a.txt"
      * and its absolute form are separate keys. Lookups lock the map; opened() holds the class
      * lock instead.
      */
     private static final HashMap mFilenameToFSTrackerEntry= new HashMap (113);

     /**
      * Register a stream opened on the specified File.
      *
      * Records the stack trace of the open if the logger is loggable at FINEST.
      *
      * @param f
      * @param streamInstance
      */
     public synchronized static void opened (File f, java.io.InputStream streamInstance)
     {
         // Find-or-create runs under the class lock, so concurrent opened() calls for the same
         // File add to one entry.
         FSTrackerEntry entry= findByFile (f);

         if (entry == null)
         {
             entry= new FSTrackerEntry (f);

             mFilenameToFSTrackerEntry.put (f, entry);
         }

         // A stream whose hash already matches a tracked entry is not added again, so registering
         // the same stream twice leaves one entry.
         entry.put (streamInstance);
     } //opened


     /**
      * Find the FSTrackerEntry on the specified File. Query operation.
      * Return null if not found.
      *
      * @param key to FSTrackerEntry.
      *
      * @return an FSTrackerEntry or null
      */
     private static FSTrackerEntry findByFile (File key)
     {
         synchronized (mFilenameToFSTrackerEntry)
         {
             return (FSTrackerEntry) mFilenameToFSTrackerEntry.get (key);
         }
     }


     /**
      * Query if there are unclosed streams.
      * @param key
      * @return
      */
     public static boolean hasOpenStreams (File key)
     {
         // An untracked File reports false, and so does an entry emptied by forceClose(File).
         FSTrackerEntry entry= findByFile (key);

         if (entry != null)
         {
             return entry.hasOpenStreams ();
         }

         return false;
     }

     /**
      * The stream associated with the file was closed.
      * Remove the tracking entry.
      *
      * @param f that was closed.
      */
     public static void closed (File f, java.io.InputStream streamInstance)
     {
         FSTrackerEntry entry= findByFile (f);

         if (entry != null)
         {
             // Must come before remove(), because the entry finds the stream only while it is
             // still listed. When reached from TrackedFileInputStream.close() the stream is
             // already closed, so this mainly clears the weak reference.
             entry.forceClose (streamInstance); //close the file if not already.

             entry.remove (streamInstance);     //Remove from the array list for this file.

             // Dropping the empty entry makes hasOpenStreams() false and openStreamsToString()
             // return "" for this File.
             synchronized (FSTracker.class)
             {
                 if (entry.size () == 0 && findByFile (f) == entry)
                 {
                     //remove any meta stats for this file.
                     synchronized (mFilenameToFSTrackerEntry)
                     {
                         mFilenameToFSTrackerEntry.remove (f);
                     }
                 }
             }
         }
     } //closed


     /**
      * Force any tracked streams of the specific File to be closed and stop
      * tracking them.
      *
      * @param f
      */
     public static void forceClose (File f)
     {
         FSTrackerEntry entry= findByFile (f);

         if (entry != null)
         {
             // The emptied entry stays in the map and is reused by the next opened() on the same
             // File.
             entry.allForceCloseRemove ();
         }
     } //forceClose


     /**
      * Report the streams still tracked for the file.
      *
      * @param f File
      * @return trace information as a string.
      */
     public static String openStreamsToString (File f)
     {
         // Left empty when the File is not tracked, so the result is "" rather than null.
         StringBuffer sb= new StringBuffer (400);

         FSTrackerEntry fentry= findByFile (f);

         if (fentry != null)
         {
             sb.append ("FSTracker, f=");
             sb.append (f.getName ());

             fentry.toStringBuffer (sb);
         }

         return sb.toString ();
     } //openStreamsToString (File)


      /**
       * Registers itself only after the FileInputStream constructor succeeds, so a
       * FileNotFoundException leaves nothing tracked.
       */
      public static class TrackedFileInputStream extends java.io.FileInputStream
      {
          private File mFile;

          /** Close the stream and stop tracking it.
           */
          public void close () throws java.io.IOException
          {
              super.close ();

              // Runs after the real close. If super.close() throws, the stream stays tracked.
              FSTracker.closed (mFile, this);
          }

          /**
           * Only in the FSTracker,  force a close with out adjusting the FSTrackerEntry.
           *
           * @throws IOException to close.
           */
          public void forceClose () throws IOException
          {
              // Must not call FSTracker.closed(). allForceCloseRemove() walks the entry list with
              // an iterator, and a removal from inside this call would change the list under that
              // iteration.
              super.close ();
          }

          /** TrackedFileInputStream.
           * Registers the stream with the tracker.
           * @param name
           * @throws FileNotFoundException
           */
          public TrackedFileInputStream (String name) throws FileNotFoundException
          {
              super (name);
              // The key is a new File built from the same string, so closed() and hasOpenStreams()
              // match only a File with the same pathname.
              mFile= new File (name);

              FSTracker.opened (mFile, this);
          }


          /** TrackedFileInputStream.
           *
           * @param file
           * @throws FileNotFoundException
           */
          public TrackedFileInputStream (File file) throws FileNotFoundException
          {
              super (file);
              mFile= file;

              FSTracker.opened (file, this);
          }
      } //TrackedFileInputStream inner class


      /**
       * A File Entry in the Stream Tracker. Grouping of stream entries
       * under the entry added when File f's stream was opened.
       */
    private static class FSTrackerEntry
    {
         final File mFile;
         /**
          * Hash of the last name component only. It serves as a quick reject before the full File
          * comparison.
          */
         final int mHash;
         /**
          * Entries are held strongly, but each one holds its stream through a WeakReference, so an
          * entry can outlive its stream.
          */
         final ArrayList mListOfStreamEntry; //strong


         /**
          * A File's InputStream Tracker.
          */
         private static class TStreamEntry
         {
             static final String LINE_SEP= System.getProperty ("line.separator", "\n");

             //Weak Reference to the stream.
             final WeakReference mWeakRefOfStreamObject;

             //Stack trace of the open; null unless FINEST is loggable.
             final StackTraceElement[] mStacktraceOfOpen;

             //Track the InputStream hash... just in case the reference
             //  has become empty.
             final int mHash;


            /**
             * Create holder for an InputStream. The stream is stored as a WeakReference
             * in order to facilitate, but not guarantee, garbage collections.
             *
             * The stack that opens the stream is recorded only if the log level is FINEST.  Other
             * wise the mStacktraceOfOpen is set to null.
             */
             TStreamEntry (java.io.InputStream is)
             {
                 // Captured at construction so the entry can still be matched after the stream is
                 // collected. Matching is by hash alone, so two streams with equal hashCode()
                 // count as one.
                 mHash= is.hashCode ();

                 mWeakRefOfStreamObject= new WeakReference (is);

                 if (mLogger.isLoggable (Level.FINEST))
                 {
                     // The exception only carries the current stack and is never thrown. The cost
                     // is paid only at FINEST.
                     mStacktraceOfOpen= (new Exception ("Not a real Exception")).getStackTrace (); //need to compute trace
                 }
                 else
                 {
                     mStacktraceOfOpen= null;
                 }
             } //TStreamEntry


             public int hashCode ()
             {
                 return mHash;
             }


             public boolean equals (Object other)
             {
                 if (other == null)
                 {
                     return false;
                 }

                 if (other instanceof java.io.InputStream)
                 {
                     return mHash == other.hashCode ();
                 }
                 else
                 if (other instanceof TStreamEntry)
                 {
                     return mHash == other.hashCode ();
                 }

                 return false;
             }


             /**
              * Is the stream open. True if mWeakRef does not return null.
              * @return boolean true if the weak reference has not gone empty, i.e. the
              *   stream has not been GC'ed.
              */
             public boolean isOpen ()
             {
                 // True means the stream object is still reachable, not that its file is open.
                 // forceClose() clears the reference, so this then reads false.
                 return mWeakRefOfStreamObject.get () != null;
             }


             public void forceClose ()
             {
                 try
                 {
                     Object obj= mWeakRefOfStreamObject.get ();

                     if (obj != null)
                     {
                         // Cleared before the cast and the close, so the entry reads as closed
                         // even if the stream is not a TrackedFileInputStream or its close throws.
                         mWeakRefOfStreamObject.clear ();

                         TrackedFileInputStream tfis= (TrackedFileInputStream) obj;

                         mLogger.finest ("forceClose " + tfis);

                         tfis.forceClose ();

                         tfis= null;
                         obj= null;
                     }
                 }
                 catch (ClassCastException cce)
                 {
                     // A stream registered through opened() that is not a TrackedFileInputStream
                     // cannot be closed from here. The failure is only logged at FINEST.
                     mLogger.finest ("forceClose, cce=" + cce);
                 }
                 catch (Exception e)
                 {
                     //ignored
                 }
             }


             public void toStringBuffer (StringBuffer sb)
             {
                 Object obj= mWeakRefOfStreamObject.get ();

                 // Collected streams and other InputStream types are skipped, so the report lists
                 // only live TrackedFileInputStream objects.
                 if (obj != null && obj instanceof TrackedFileInputStream)
                 {
                     sb.append (LINE_SEP).append (" ====== =").append (obj);

                     for (int i= 0; (mStacktraceOfOpen != null) && (i < mStacktraceOfOpen.length); i++)
                     {
                         String snippet= mStacktraceOfOpen[i].toString ();

                         // Matching is by substring, so frames from TrackedFileInputStream's
                         // constructor and any other text containing FSTracker are dropped too.
                         if (snippet.indexOf ("FSTracker") < 0)
                         //do not show any information regarding this class in the stack trace
                         {
                             sb.append (LINE_SEP).append ("     ");
                             sb.append (snippet);
                         }
                     }
                 }
             } //toStringBuffer
         } //TStreamEntry inner class


         FSTrackerEntry (File f)
         {
             mFile= f;

             mHash= f.getName ().hashCode ();

             mListOfStreamEntry= new ArrayList (4);
         }


         public int hashCode ()
         {
             return mHash;
         }


         public boolean equals (Object other)
         {
             if (other == null)
             {
                 return false;
             }

             if (other instanceof File)
             {
                 File of= (File) other;

                 // The name hash is compared first as a cheap filter; File.equals() decides.
                 return (mHash == of.getName ().hashCode ()) && mFile.equals (of);
             }
             else
             if (other instanceof FSTrackerEntry)
             {
                 FSTrackerEntry oe= (FSTrackerEntry) other;

                 return (mHash == oe.mHash) && mFile.equals (oe.mFile);
             }

             return false;
         }


         /**
          * Index of the entry tracking the stream, matched by the stream's hash; -1 if none.
          */
         private int indexOf (java.io.InputStream streamInstance)
         {
             // Linear scan over the streams of one File. Callers hold the entry lock.
             for (int k= 0; k < mListOfStreamEntry.size (); k++)
             {
                 if (mListOfStreamEntry.get (k).equals (streamInstance))
                 {
                     return k;
                 }
             }

             return -1;
         }


         synchronized void put (java.io.InputStream streamInstance)
         {
             if (indexOf (streamInstance) < 0)
             {
                 TStreamEntry se= new TStreamEntry (streamInstance);

                 mListOfStreamEntry.add (se);
             }
         }


         synchronized TStreamEntry get (java.io.InputStream streamInstance)
         {
             int k= indexOf (streamInstance);

             if (k >= 0)
             {
                 return (TStreamEntry) mListOfStreamEntry.get (k);
             }

             return null;
         }


         /**
          * any open streams for this file...
          *
          * @return true if any tracked stream has not been GC'ed yet.
          */
         boolean hasOpenStreams ()
         {
             ListIterator list= mListOfStreamEntry.listIterator ();

             while (list.hasNext ())
             {
                 TStreamEntry tse= (TStreamEntry) list.next ();

                 if (tse.isOpen ())
                 {
                     return true;
                 }
             }

             return false;
         }


         /**
          * Remove the entry of the stream.  Typically as a result of the stream being closed.
          *
          * @param streamInstance
          */
         synchronized void remove (java.io.InputStream streamInstance)
         {
             int k= indexOf (streamInstance);

             if (k >= 0)
             {
                 mListOfStreamEntry.remove (k);
             }
         }


         public int size ()
         {
             return mListOfStreamEntry.size ();
         }


         synchronized void forceClose (java.io.InputStream streamInstance)
         {
             TStreamEntry se= get (streamInstance);

             if (se != null)
             {
                 se.forceClose ();
             }
         }


         /**
          * Each stream is closed through TStreamEntry.forceClose(), which never calls
          * FSTracker.closed(). It is then removed through the iterator, so the list changes only
          * through the iterator.
          */
         synchronized void allForceCloseRemove ()
         {
             ListIterator list= mListOfStreamEntry.listIterator ();

             while (list.hasNext ())
             {
                 TStreamEntry tse= (TStreamEntry) list.next ();

                 tse.forceClose ();

                 list.remove ();
             }
         } //allForceCloseRemove()


         /**
          *
          * @param sb StringBuffer
          */
         public synchronized void toStringBuffer (StringBuffer sb)
         {
             ListIterator list= mListOfStreamEntry.listIterator ();

             while (list.hasNext ())
             {
                 // "\r\n" is appended for every entry, even one whose stream was collected and
                 // prints nothing. A live stream's text adds a further line separator of its own.
                 sb.append ("\r\n");

                 TStreamEntry tse= (TStreamEntry) list.next ();

                 tse.toStringBuffer (sb);
             }
         }
     } //FSTrackerEntry inner class
} //FSTracker
