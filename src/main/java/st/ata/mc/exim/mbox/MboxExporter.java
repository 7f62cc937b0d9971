/*
 * Writes the documents of an iterator into one mbox file and reports progress per message and per
 * byte, then calls done(). Subclasses change the output path through getMboxFile and add
 * post-processing through the done, doneAbnormal and cleanup hooks. run() is meant to execute on
 * its own thread while cancel() sets a volatile flag that the loop checks after each message. The
 * "repository" parameter is required, and the constructor fails its argument check without it.
 */
package st.ata.mc.exim.mbox;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.MboxWriter;
import st.ata.mc.exim.Exporter;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.FileUtil;
import st.ata.util.Text;
import st.ata.util.X;

public class MboxExporter implements Exporter
{
  private static final Logger LOGGER = Logger.getLogger( MboxExporter.class.getName() );
  private final Repository mRepository;
  private final AListIterator mDocs;
  protected final ProtocolProgressListener mPPL;
  private volatile boolean mCancel;
  protected String mMboxFilename;
  protected AList mExportParam;
  private final int mCount;
  private final int mMessageCount;

  /**
   * Empty sender and date shared by every newDoc call of every instance.
   */
  private static Text sender = new Text("");
  private static Text date = new Text("");

  MboxExporter( AList exportParams, AListIterator docs, ProtocolProgressListener l )
  {
    mRepository = (Repository)exportParams.getObject( "repository" );
    X.checkargs( mRepository != null );
    mExportParam = exportParams;
    mDocs = docs;
    mPPL = l;
    // Without an integer "count" the limit is effectively unbounded.
    if ( exportParams.getType("count") == AList.T_INT )
    {
	    mCount = exportParams.getInt( "count" );
    }
    else
    {
	    mCount = Integer.MAX_VALUE;
    }
    // The progress total is the smaller of the two values; for example, count 50 and messageCount
    // 120 give 50.
    int messageCount = exportParams.getInt( "messageCount" );
    if ( mCount < messageCount )
    {
	    mMessageCount = mCount;
    }
    else
    {
	    mMessageCount = messageCount;
    }
  }

  public int getMessageCount()
  {
    return mMessageCount;
  }

  protected String getMboxFile()
  {
    return mExportParam.getString( "output-filename" );
  }

  /**
   * If there are no documents, no file is created and done() still runs. On an IOException or
   * RuntimeException, the failure is reported instead and done() is skipped.
   */
  public void run()
  {
    MboxWriter out = null;
    try
    {
      if ( mDocs.hasNext() )
      {
        // Reset here, so a cancel() issued before this point does not stop the export.
        mCancel = false;
	mMboxFilename = getMboxFile();
        out = new MboxWriter( new BufferedOutputStream(FileUtil.createFileOutputStream(mMboxFilename)) );
        mPPL.reportMajorStep( "Exporting "+mMessageCount+" messages", 2,
              new String [] { "Messages", "Bytes" }, new int [] { 0, -1 },
              new int [] { mMessageCount, -1 } );
        mPPL.reportMinorStep( new int [] { 0, 0 } );
        int docCount = 0;
	int byteCount = 0;
        // Stops after mCount documents, after a cancel request, or when the iterator is exhausted,
        // whichever comes first.
        while ( docCount < mCount )
        {
          AList l = mDocs.nextAList();
          InputStream in = l.getInputStream( "data" );
          // newDoc returns the bytes it wrote, summed into the int progress counter.
          byteCount += out.newDoc( in, sender, date );
          mPPL.reportMinorStep( new int [] { ++docCount, byteCount } );
          if ( mCancel || !mDocs.hasNext() )
            break;
        }
        out.close();
        // Cleared so the finally block does not close the writer a second time.
        out = null;
      }
      done();
    }
    catch( IOException e )
    {
      mPPL.failed( e.toString() );
      LOGGER.log( Level.SEVERE, "IOException in exporter thread", e );
    }
    catch( RuntimeException e )
    {
      mPPL.failed( e.toString() );
      LOGGER.log( Level.SEVERE, "Smtp exporter thread crashed", e );
    }
    finally
    {
      // Reached only when an exception skipped the normal close.
      if( out != null )
      {
        try
	{
	  out.close();
	}
	catch ( IOException e )
	{
          LOGGER.log( Level.SEVERE, "Unable to close mbox file", e );
	}
      }
    }
  }

  public void cancel() { mCancel = true; }

  protected void done()
  {
     mPPL.done();
     cleanup();
  }

  protected void doneAbnormal( Exception e )
  {
     mPPL.failed( e.toString() );
     cleanup();
  }

  protected void doneAbnormal( String message )
  {
     mPPL.failed( message );
     cleanup();
  }

  /**
   * Hook for subclasses, run after the completion or failure report.
   */
  protected void cleanup()
  {
  }
}
