/*
 * Coordinates a set of killable peer threads, keyed by their KT thread, and keeps one overall
 * status; progress calls are passed straight to the wrapped listener. Problem notifications log a
 * warning, forward the detail as a minor problem and return a Notification. Passing a Notification
 * to signalOperationAbort records a failure or error, kills all running peers without waiting and
 * kills the calling thread. Each peer calls signalDone when it finishes, and the call that finds
 * no peer still running reports the final outcome to the listener. Status and peer completion are
 * changed while holding the mPeers monitor.
 */
package st.ata.mc.applimpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.KT;

/**
 * Coordinator for a set of killable peer threads. Progress reports are
 * forwarded to a {@link st.ata.mc.appl.ProtocolProgressListener ProtocolProgressListener};
 * once all peers have signalled that they are done, the final outcome
 * (done, cancelled, failed or fatal error) is reported to that listener.
 */
public class KillableCoordinatorImpl implements CancelListener,
                                                ProtocolProgressListener,
                                                KillableCoordinator
{
   private final static Logger LOGGER = Logger.getLogger( KillableCoordinatorImpl.class.getName() );
   /**
    * Time each peer is joined for during an external cancel, so a stuck peer can delay cancel() by
    * up to a minute.
    */
   private final static int CANCELLED_TIMEOUT_MS = 60000;
   private final ProtocolProgressListener mListener;
   /**
    * Maps each KT thread to its PeerStatus and also serves as the lock for status changes.
    */
   private final Map mPeers = new HashMap();
   /**
    * Status only ever leaves RUNNING. CANCELLED is set only from RUNNING, FAILED only when not
    * ERROR or PANIC, ERROR only when not PANIC, and PANIC always.
    */
   private static final int STATUS_RUNNING   = 0;
   private static final int STATUS_CANCELLED = 1;
   private static final int STATUS_FAILED    = 2;
   private static final int STATUS_ERROR     = 3;
   private static final int STATUS_PANIC     = 4;
   private int mStatus = STATUS_RUNNING;
   /**
    * An error number of 1 makes signalDone report authenticationFailed instead of failed.
    */
   private int mErrNo = 0;
   private Notification mErrNotification = null;

   
   /**
    * @param listener - the listener that receives the progress reports
    */
   public KillableCoordinatorImpl( ProtocolProgressListener listener )
   {
      mListener = listener;
   }
   
   /**
    * A second registration for the same thread replaces the first. A peer added after all others
    * have signalled done is not reflected in an outcome already reported.
    */
   public void addPeer( KT thread, KillableRunnable kr )
   {
      mPeers.put( thread, new PeerStatus( thread, kr ) );
   }

   /**
    * Acts only while running, so a repeated or late cancel is ignored. Peers are killed and joined
    * one after another.
    */
   public void cancel()
   {
      synchronized( mPeers )
      {
         if( mStatus != STATUS_RUNNING) return;
         mStatus = STATUS_CANCELLED;
      }
      cancel( true );
   }

   /**
    * Peers that have already signalled done are skipped. An interrupted join is logged, and the
    * loop still goes on to the remaining peers. When signalOperationAbort calls this from a peer
    * thread, that thread is killed here too.
    */
   private void cancel( final boolean waitForTermination )
   {
      final Iterator iter = mPeers.values().iterator();
      while( iter.hasNext() )
      {
         final PeerStatus status = (PeerStatus)iter.next();
         if( !status.running() )
         {
            continue;
         }
         final KT kt = status.mThread;
         kt.kill();
         if( waitForTermination )
         {
            try
            {
               kt.join( CANCELLED_TIMEOUT_MS );
            }
            catch( InterruptedException e )
            {
               LOGGER.severe( new StringBuffer().append( "Cancel failed to shutdown " )
                                       .append( kt.getName() )
                                       .toString() );
            }
         }
      }
   }

   /**
    * These listener-side outcome callbacks are not supported; this class reports outcomes itself
    * through signalDone and signalPanic.
    */
   public void cancelled()
   {
      throw new UnsupportedOperationException("cancelled");
   }

   public synchronized void done()
   {
      throw new UnsupportedOperationException("done");
   }

   public void reportFatalError( Throwable t )
   {
      throw new UnsupportedOperationException("done");
   }

   public void reportMajorStep( String message,
                                int numVariables,
                                String[] variableUnits,
                                int[] variableMinimums,
                                int[] variableMaximums )
   {
      // The report and notify step methods all forward their arguments unchanged to the listener.
      mListener.reportMajorStep( message, numVariables,
                                                            variableUnits, variableMinimums, variableMaximums );
   }

   public void reportMajorStep( String message )
   {
      mListener.reportMajorStep( message );
   }

   public void reportMinorStep( int[] variableValues )
   {
      mListener.reportMinorStep( variableValues );
   }

   public void reportMinorProblem( String message, int[] variableValues )
   {
      mListener.reportMinorProblem( message, variableValues );
   }

   public AList interact( AList list )
         throws InterruptedException
   {
      return mListener.interact( list );
   }
   
   public void failed ( String reason )
   {
      throw new UnsupportedOperationException("failed");
   }

   public void authenticationFailed( String detail )
   {
      throw new UnsupportedOperationException("failed");
   }

   public void reportDuplicateCount( int count )
   {
      mListener.reportDuplicateCount( count );
   }

   public void reportSaveDocID( String message, String count )
   {
      mListener.reportSaveDocID( message, count );
   }

   public void reportBusyInfo( long stattime,
                               int[] days,
                               int[] start,
                               int[] end,
                               boolean[] tentative )
   {
      mListener.reportBusyInfo( stattime, days, start, end, tentative );
   }

   public void notifyMajorStep( String message,
                                int numVariables,
                                String[] variableUnits,
                                int[] variableMinimums,
                                int[] variableMaximums )
   {
      mListener.reportMajorStep( message, numVariables,
                                                            variableUnits, variableMinimums, variableMaximums );
   }

   public void notifyMajorStep( String message )
   {
      mListener.reportMajorStep( message );
   }

   public void notifyMinorStep( int[] variableValues )
   {
      mListener.reportMinorStep( variableValues );
   }

   public Object notifyMinorProblem( final int type, final String title, final String detail )
   {
      return notifyMinorProblem( type, title, detail, null );
   }

   /**
    * Logs title and detail at WARNING, with the throwable when given, and sends only the detail to
    * the listener with an empty value array. The returned Notification carries the type that
    * signalOperationAbort uses to choose between failure and error.
    */
   public Object notifyMinorProblem( final int type, 
                                     final String title, 
                                     final String detail,
                                     final Throwable t )
   {
      if( t == null )
      {
         LOGGER.log( Level.WARNING,
                     new StringBuffer().append( title ).append( " " ).append( detail ).toString() );
      }
      else
      {
         LOGGER.log( Level.WARNING,
                     new StringBuffer().append( title ).append( " " ).append( detail ).toString(),
                     t );
      }
      final Notification result = new Notification( type, title, detail, t );
      this.reportMinorProblem( detail, new int[0] );
      return result;
   }

   public Object notifyMajorProblem( final int type, final String title, final String detail )
   {
      return notifyMajorProblem( type, title, detail, null );
   }

   /**
    * Handled exactly like a minor problem, including delivery through reportMinorProblem; only the
    * callers' choice of method differs.
    */
   public Object notifyMajorProblem( final int type, 
                                     final String title, 
                                     final String detail,
                                     final Throwable t )
   {
      if( t == null )
      {
         LOGGER.log( Level.WARNING,
                     new StringBuffer().append( title ).append( " " ).append( detail ).toString() );
      }
      else
      {
         LOGGER.log( Level.WARNING,
                     new StringBuffer().append( title ).append( " " ).append( detail ).toString(),
                     t );
      }
      final Notification result = new Notification( type, title, detail, t );
      this.reportMinorProblem( detail, new int[0] );
      return result;
   }

   /**
    * Type 0 records FAILED unless an error or panic is already recorded; any other type records
    * ERROR unless a panic is recorded. Example: a type-0 note arriving after an ERROR leaves the
    * ERROR and its notification in place. The other peers are then killed without waiting, and the
    * calling thread is marked killed and checked, so its own work stops too.
    */
   public void signalOperationAbort( final int errNo, final Object notification )
      throws KT.KillPendingException
   {
      assert notification != null;
      final Notification note = (Notification)notification;
      synchronized( mPeers )
      {
         if( note.mType == 0 )
         {
            //
            // Processing error
            //
            if( mStatus != STATUS_ERROR && mStatus != STATUS_PANIC )
            {
               mErrNo = errNo;
               mErrNotification = note;
               mStatus = STATUS_FAILED;
            }
         }
         else
         {
            //
            // Unexpected error
            //
            if( mStatus != STATUS_PANIC )
            {
               mErrNo = errNo;
               mErrNotification = note;
               mStatus = STATUS_ERROR;
            }
         }
      }
      cancel( false );
      KT.currentKTThread().kill();
      KT.checkKillPending();
   }

   public void signalOperationAbort( final String title, final String detail, final Throwable t )
      throws KT.KillPendingException
   {
      // The problem is logged as an unexpected error (type 1) but aborts with error number 0.
      signalOperationAbort( 0, notifyMajorProblem( 1, title, detail, t ) );
   }
   
   public void notifyTrace( final String title, final String detail )
   {
      // The message string is built only when FINE logging is enabled.
      if( LOGGER.isLoggable( Level.FINE ) )
      {
         LOGGER.log( Level.FINE,
                  new StringBuffer().append( title ).append( " " ).append( detail ).toString() );
      }
   }

   public void notifyTrace( final String title, final String detail, final Throwable t )
   {
      if( LOGGER.isLoggable( Level.FINE ) )
      {
         LOGGER.log( Level.FINE,
                  new StringBuffer().append( title ).append( " " ).append( detail ).toString(),
                  t );
      }
   }

   /**
    * The caller must be a thread registered with addPeer, since it is looked up by the current
    * thread. A repeated call only logs a warning. When no peer is still running, the listener gets
    * cancelled, authenticationFailed or failed with the detail, reportFatalError with the stored
    * exception, or done, according to the status. Under PANIC nothing is reported here, because
    * signalPanic already did so.
    */
   public void signalDone() throws KT.KillPendingException
   {
      PeerStatus status = (PeerStatus)mPeers.get( Thread.currentThread() );
      if( status.mDone ) LOGGER.warning( "Done already called" );
      synchronized( mPeers )
      {
         status.mDone = true;
         boolean allDone = true;
         final Iterator iter = mPeers.values().iterator();
         while( iter.hasNext() )
         {
            status = (PeerStatus)iter.next();
            if( status.running() )
            {
               allDone = false;
               break;
            }
         }
         if( allDone )
         {
            if( mStatus == STATUS_CANCELLED )
            {
               mListener.cancelled();
            }
            else if( mStatus == STATUS_FAILED )
            {
               if( mErrNo == 1 )
               {
                  mListener.authenticationFailed( mErrNotification.mDetail );
               }
               else
               {
                  mListener.failed( mErrNotification.mDetail );
               }
            }
            else if( mStatus == STATUS_ERROR )
            {
               mListener.reportFatalError( mErrNotification.mMce );
            }
            else if( mStatus == STATUS_RUNNING )
            {
               mListener.done();
            }
         }
      }
   }

   public void signalPanic( final String message ) throws KT.KillPendingException
   {
      signalPanic( message, null );
   }

   /**
    * Panic overrides any earlier status and reports the fatal error at once, with code 0 and the
    * message "Panic: " plus the text and, if given, "(throwable)". Other peers are killed without
    * waiting, but the calling thread is not killed.
    */
   public void signalPanic( final String message, final Throwable t ) throws KT.KillPendingException
   {
      synchronized( mPeers )
      {
         mStatus = STATUS_PANIC;
      }
      cancel( false );
      final MailClientException mce;
      if( t == null )
      {
         mce = new MailClientException(0,
            new StringBuffer().append( "Panic: ").append( message ).toString() );
      }
      else
      {
         mce = new MailClientException(0,
            new StringBuffer().append( "Panic: ")
               .append( message )
               .append( "(" )
               .append( t )
               .append( ")" )
               .toString(), t );
      }
      mListener.reportFatalError( mce );
   }

   /**
    * Tracks one peer thread and whether it has finished.
    */
   private class PeerStatus
   {
      KillableRunnable mPeer;
      KT mThread;
      boolean mDone = false;
      
      public PeerStatus( KT thread, KillableRunnable peer )
      {
         mPeer = peer;
         mThread = thread;
      }
      public boolean running () { return !mDone; }
      public boolean equals( Object obj )
      {
         if(obj == null) return false;
         if(!obj.getClass().equals( getClass()) ) return false;
         PeerStatus that = (PeerStatus)obj;
         // Equality is thread identity, matching the thread key used in mPeers.
         return(this.mThread == that.mThread);
      }
      public int hashCode()
      {
         return mThread.hashCode();
      }
   }
   /**
    * Returned as an opaque Object by the notify methods and cast back in signalOperationAbort.
    */
   static class Notification
   {
      final int mType;
      final String mTitle;
      final String mDetail;
      final MailClientException mMce;
      Notification( final int type, final String title, final String detail, final Throwable t)
      {
         mType = type;
         mTitle = title;
         mDetail = detail;
         // The exception is always built, with code 1; when a throwable is given, "(throwable)" is
         // appended to the detail.
         mMce =  new MailClientException(1,
                  new StringBuffer().append(mDetail).append(t==null?"":new StringBuffer().append("(")
                        .append(t).append(")").toString())
                        .toString(), t);
      }
      public String toString()
      {
         return new StringBuffer().append( mType )
         .append( ' ' )
         .append( mTitle )
         .append( ' ' )
         .append( mDetail )
         .append( ' ' )
         .append( mMce )
         .toString();
      }
   }
}
