/*
 * Trains the SpamFu classifier on each message and labels it with the account's "spamorham" value
 * rather than writing an mbox file. The class keeps its own copies of the iterator, listener,
 * cancel flag and counts, which run() and cancel() use in place of the parent's fields. Each
 * message is read into a buffer capped by the "spamfu.maxSpamSize" system property and passed to
 * the adapter singleton. Progress is reported per message, and done() runs whether or not anything
 * was learned.
 */
package st.ata.mc.exim.mbox;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.SpamFuAdapter;
import st.ata.util.SpamFuException;

public class SpamFuLearnExporter extends MboxExporter
{
  private static final Logger LOGGER = Logger.getLogger( SpamFuLearnExporter.class.getName() );
  private final AListIterator mDocs;
  protected final ProtocolProgressListener mPPL;
  private volatile boolean mCancel;
  protected AList mAccount;
  private final int mCount;
  private final int mMessageCount;
  private final int mMaxSpamSize;

  public SpamFuLearnExporter( AList acct, AListIterator docs, ProtocolProgressListener l )
  {
    super( acct, docs, l);
    mDocs = docs;
    mPPL = l;
    mAccount = acct;
    // Defaults to 99000 bytes when the property is absent.
    mMaxSpamSize = Integer.getInteger( "spamfu.maxSpamSize", 99000 ).intValue() ;

    if ( acct.getType("count") == AList.T_INT )
    {
	    mCount = acct.getInt( "count" );
    }
    else
    {
	    mCount = Integer.MAX_VALUE;
    }
    int messageCount = acct.getInt( "messageCount" );
    // Same rule as the parent: the progress total is min(count, messageCount).
    if ( mCount < messageCount )
    {
	    mMessageCount = mCount;
    }
    else
    {
	    mMessageCount = messageCount;
    }
  }

  public void run()
  {
    try
    {
      SpamFuAdapter spamfuAdapter = SpamFuAdapter.getInstance();

      // When no documents are available or the adapter is not loaded, the export is skipped and
      // still reported as done.
      if ( mDocs.hasNext() && SpamFuAdapter.isLoaded() )
      {
        mCancel = false;

        mPPL.reportMajorStep( "Learning "+mMessageCount+" messages", 2,
              new String [] { "Messages", "Bytes" }, new int [] { 0, -1 },
              new int [] { mMessageCount, -1 } );
        mPPL.reportMinorStep( new int [] { 0, 0 } );
        int docCount = 0;
	int byteCount = 0;
        String spamOrHam = mAccount.getString("spamorham");
        while ( docCount < mCount )
        {
          AList lst = mDocs.nextAList();
          InputStream in = lst.getInputStream( "data" );

          // read message
          int nMsgLen = lst.getInt( "size" );
          // For example, a "size" of 150000 gives a 99000-byte buffer, so only the first 99000
          // bytes are learned.
          if(nMsgLen> mMaxSpamSize) nMsgLen = mMaxSpamSize;
          byte[] buf = new byte[nMsgLen];
          int nRead = 0;
          int nTotalRead = 0;
          // Repeats short reads until the buffer is full or the stream ends. If the stream ends
          // early, the rest of the buffer stays zero and is learned as well.
          do
          {
            nRead = in.read(buf, nTotalRead, nMsgLen - nTotalRead);
            if( nRead > 0 )
            {
              nTotalRead += nRead;
            }
          }
          while( nRead != -1 && nTotalRead < nMsgLen);
          in.close();
          // Adds the buffer length, not the bytes actually read.
          byteCount += nMsgLen;
          spamfuAdapter.learn( buf, spamOrHam );

          mPPL.reportMinorStep( new int [] { ++docCount, byteCount } );
          if ( mCancel || !mDocs.hasNext() )
            break;
        }
        LOGGER.info("Learned "+(new Integer(docCount)).toString()+" messages as "+spamOrHam+".");
        done();
      }
      else
      {
        LOGGER.finer("Learn operation skipped (probably no messages).");
        done();
      }
    }
    catch( IOException e )
    {
      mPPL.failed( e.toString() );
      LOGGER.log( Level.SEVERE, "IOException in SpamFuLearner thread", e );
    }
    catch( RuntimeException e )
    {
      mPPL.failed( e.toString() );
      LOGGER.log( Level.SEVERE, "SpamFuLearner thread crashed", e );
    }
    catch ( SpamFuException e )
    {
      mPPL.failed( "Internal Error in Spam detection.\n Spam check is disabled." );
    }
  }

  /**
   * Sets this class's own flag, the one run() polls.
   */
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

  protected void cleanup()
  {
  }
}
