/*
 * Presents one mbox file, plain or zipped, as a source holding a single message folder with no
 * accounts or SMTP servers. The byte total is computed once in the constructor and reported as the
 * message byte count. getItems hands the folder array stored by the most recent getItemContainers
 * call to a message iterator, so getItemContainers must run first or the iterator receives null.
 * The iterator shares this reader's notifier and stream factory, and close() closes that factory.
 */
package st.ata.mc.exim.mbox;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.doc.MboxInputStream;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.MboxMessageIterator;
import st.ata.mc.exim.SmtpServer;
import st.ata.util.ClosableIterator;
import st.ata.util.FileUtil;

public class MboxDatastoreReader implements DatastoreReader
{
    private static final Logger LOGGER = Logger.getLogger( MboxDatastoreReader.class.getName() );

    private final OpNotifier mNotifier;
    private final ISFactoryOutputStream mISF;
    private final File mMboxFile;
    private final long mTotalBytes;
    private ItemContainer[] mFolder;

    public MboxDatastoreReader( File mboxFile, OpNotifier notifier )
    {
      mNotifier = notifier;
      mISF = new ISFactoryOutputStream();
      mMboxFile = mboxFile;
      // Computed once here, so later changes to the file on disk are not reflected in
      // getItemBytes.
      mTotalBytes = getTotalSize( mMboxFile );
      mNotifier.notifyTrace( "mbox/init", "Created mbox datastore reader on "+mboxFile.getPath()  );
    }

    /**
     * Returns -1 for a null file, otherwise the file length. For a name ending in ".zip" (any
     * case), it returns the uncompressed size of the first non-directory entry instead. For
     * example, an archive holding "mail/" and then "mail/inbox" reports the size of "mail/inbox".
     * An IOException leaves the value reached so far, and a zip entry whose size is unknown yields
     * -1.
     */
    private long getTotalSize( File mboxFile )
    {
      long fileLength = -1L;
      if ( mboxFile != null )
      {
        try
        {
          fileLength = mboxFile.length();
          // Assume only one zip entry: use the size of the first file entry in the archive
          if ( mboxFile.getName().toLowerCase().endsWith(".zip") )
          {
            InputStream in  = FileUtil.createFileInputStream( mboxFile );
            in = new ZipInputStream( in );
            ZipEntry ze = null;
            while ( ( ze = ((ZipInputStream)in).getNextEntry() ) != null )
            {
              if ( !ze.isDirectory() )
              {
                fileLength = ze.getSize();
                break;
              }
            }
            in.close();
          }
        }
        catch ( IOException ignore ) {}
      }
      return fileLength;
    }

    public String getDatastoreClient() { return "mbox"; }

    /**
     * Returns -1 for every combination of flags.
     */
    public int getItemCount(boolean messages, boolean cards, boolean events)
    {
      return -1;
    }

    public void close()
    {
      try
      {
        mISF.close();
      }
      catch ( IOException ignore ) {}
    }

    public Account[] getAccounts()
    { return new Account[0]; }

    public SmtpServer[] getSmtpServers()
    { return new SmtpServer[0]; }

    public ItemContainer[] getItemContainers()
    {
      ItemContainer folder = new MboxMessageFolder();
      mFolder = new ItemContainer[] { folder };
      return mFolder;
    }

    /**
     * Only the messages flag yields a size; requests for cards or events alone get -1.
     */
    public long getItemBytes(boolean messages, boolean cards, boolean events)
    {
      if ( messages )
        return mTotalBytes;
      return -1;
    }

    public ClosableIterator getItems(boolean messages, boolean cards, boolean events)
    {
      mNotifier.notifyTrace( "mbox/items", "messages:"+messages+" cards:"+cards+" events:"+events );
      // mFolder is whatever getItemContainers last stored and is null if that method has not been
      // called.
      if ( messages )
        return new MboxMboxMessageIterator( mMboxFile, mFolder, mNotifier, mISF );
      return ClosableIterator.EMPTY;
    }

    public class MboxMessageFolder extends ItemContainer
    {
      public MboxMessageFolder()
      {
        // Fixed name "mbox" and 0 for the last constructor argument, passed unchanged to
        // ItemContainer.
        super( null, "mbox", null, 0 );
      }
    }

    protected class MboxMboxMessageIterator extends MboxMessageIterator
    {
      public MboxMboxMessageIterator( File file, ItemContainer[] mf, OpNotifier notifier, ISFactoryOutputStream isf )
      {
        super( file, mf, notifier, isf, Logger.getLogger( MboxDatastoreReader.class.getName()+".MboxMboxMessageIterator" ) );
      }

      /**
       * Returns a new empty list for every message index.
       */
      protected List getMarks( MboxInputStream mboxInputStream, int ithMessage ) throws IOException { return new ArrayList(); }
    }
}
