/*
 * Moves queued mail items into the repository as documents and tags them, running as a killable
 * peer under a coordinator. doAction repeats three steps until the work is complete. processBatch
 * dequeues items inside one transaction of mTransactionType and ends the batch on a byte limit, an
 * empty queue, a pending kill or an overfull duplicate buffer. processDuplicates re-tags buffered
 * duplicates in a CHANGETAGS transaction, and notifyItemsProcessed reports each processed item
 * back to the queue. An optional outer saga transaction wraps the whole run and is committed only
 * if it is still the repository's active mode.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.util.KT;

/**
 * This class reads WPMailItem objects from a queue, inserts them into the
 * repository and tags them.
 * <p>
 * Outside of import mode the items are processed in batches: the queue is
 * given a little time to fill up, and a commit is done once the batch has
 * reached the commit size or the queue has run empty.
 * <p>
 * Items that turn out to be duplicates of existing documents are buffered
 * and re-tagged later in a separate CHANGETAGS transaction, either when the
 * buffer exceeds the duplicate commit frequency or when all work is done.
 */
public class Insert extends KillableRunnable
{
   /**
    * Longest time, in milliseconds, fillQueueOrTimeout keeps waiting once the queue has become
    * non-empty; the poll step is the interval below.
    */
   private static final int QUEUE_FILL_TIME_MAX = 5 * 1000;
   private static final int QUEUE_FILL_TIME_INTERVAL = 200;
   private static final int DEFAULT_COMMIT_FREQUENCY = 100;
   /**
    * Queued item count at which fillQueueOrTimeout stops waiting for more.
    */
   private int mCommitFrequency = DEFAULT_COMMIT_FREQUENCY;
   private static final int DEFAULT_DUPLICATE_COMMIT_FREQUENCY = 200;
   /**
    * The duplicate buffer must hold strictly more than this many entries before it forces a flush;
    * with 200, the 201st duplicate triggers it.
    */
   private int mDuplicateCommitFrequency = DEFAULT_DUPLICATE_COMMIT_FREQUENCY;
   private static final int DEFAULT_COMMIT_SIZE_BYTES = 1024000;
   /**
    * Byte total that ends a batch in processBatch, measured with getSize, and that stops the fill
    * wait in fillQueueOrTimeout, measured with mQueue.size().
    */
   private int mCommitSizeBytes = DEFAULT_COMMIT_SIZE_BYTES;
   private final static Logger LOGGER = Logger.getLogger( Insert.class.getName() );
   /**
    * Running duplicate total across all batches; each new duplicate sends the updated value to the
    * coordinator.
    */
   private int mTotalDuplicates = 0;
   private final WPMailItemQueue mQueue;
   private final Object mTransactionSaga;
   private final Object mTransactionType;
   private final TagStrategy mTagStrategy;
   private final Repository mRepository;
   private final long mAfterTime;
   private final Filter mFilter; 
   /**
    * Duplicates awaiting re-tagging; their documents stay open until updateDocuments closes them,
    * and the list is cleared after each flush.
    */
   private ArrayList mDuplicates = new ArrayList();
   /**
    * Items inserted but not yet reported to the queue; it is drained after every batch.
    */
   private final ArrayList mProcessedItems = new ArrayList();
   /**
    * Cumulative totals, imported bytes at index 0 and item count at index 1; the same array is
    * passed to notifyMinorStep on every item.
    */
   private int[] mMinorDetails = new int[]{ 0, 0 };

   public static Insert create( final WPMailItemQueue queue,
                     final Object transactionSaga,
                     final Object transactionType,
                     final TagStrategy tagStrategy,
                     final long afterTime,
                     final Filter filter,
                     final Repository repository,
                     final KillableCoordinator coordinator )
   {
      return new Insert( queue, transactionSaga, transactionType, tagStrategy,
                          afterTime, filter, repository, coordinator );
   }
   
   public Insert( final WPMailItemQueue queue,
                     final Object transactionSaga,
                     final Object transactionType,
                     final TagStrategy tagStrategy,
                     final long afterTime,
                     final Filter filter,
                     final Repository repository,
                     final KillableCoordinator coordinator )
   {
      super( coordinator );
      mQueue = queue;
      mTransactionSaga = transactionSaga;
      mTransactionType = transactionType;
      mTagStrategy = tagStrategy;
      mRepository = repository;
      mAfterTime = afterTime;
      mFilter = filter;
   }
   
   public void setCommitSizeBytes( final int size )
   {
      mCommitSizeBytes = size;
   }

   public void setCommitFrequency( final int count )
   {
      mCommitFrequency = count;
   }
   
   public void setDuplicateCommitFrequency( final int count )
   {
      mDuplicateCommitFrequency = count;
   }

   /**
    * The loop always runs at least one batch, and the final pass calls processDuplicates with done
    * set to true so leftover duplicates are flushed. On a kill the saga is committed and the
    * exception is rethrown, so mQueue.done() runs only after a normal finish.
    */
   protected void doAction() throws KT.KillPendingException
   {
      final KT kt = KT.currentKTThread();
      if( mTransactionSaga != null ) mRepository.beginTransaction( mTransactionSaga );
      try
      {
         boolean done;
         do
         {
            done = processBatch();
            processDuplicates( done );
            notifyItemsProcessed();
            KT.checkKillPending( kt );   
         } while( !done );
         //
         // commit the outer transaction if it is still the active one
         //
         if( mTransactionSaga != null )
         {
            // This is a reference comparison: the saga is committed only if the repository still
            // reports that same object as its transaction mode.
            if( mRepository.getTransactionMode() == mTransactionSaga )
            {
               mRepository.commit();
            }
         }
      }
      catch( KT.KillPendingException e )
      {
         if( mTransactionSaga != null )
         {
            if( mRepository.getTransactionMode() == mTransactionSaga )
            {
               mRepository.commit();
            }
         }
         throw e;
      }
      mQueue.done();
   }

   /**
    * Polls every 200 ms until one of these happens: the producer is done, the queue is full, the
    * count reaches mCommitFrequency, a growing queue holds mCommitSizeBytes, or 5 s pass after the
    * queue first held items. While the queue stays empty the timeout never starts, so the wait
    * ends only on producer completion, a full queue or a kill.
    */
   private void fillQueueOrTimeout()
   throws KT.KillPendingException
   {
      //
      // Give the batch a little time to grow.. 
      //
      long start = System.currentTimeMillis();
      int oldCount = 0;
      for( ;; )
      {
         if( mQueue.isProducerDone() || mQueue.isFull() )
         {
            break;                        // don't wait, no more coming
         }
         int newCount = mQueue.count();
         if( newCount >= mCommitFrequency )
         {
            break;                        // don't wait, we have a full batch
         }
         // The byte size is checked only on polls where the count changed.
         if( oldCount != newCount )
         {
            //
            // the queue grew and already holds enough bytes for a batch
            //
            if( mQueue.size() >= mCommitSizeBytes )
            {
               break;
            }
         }
         // The timer restarts when the queue goes from empty to non-empty. Example: the count goes
         // 0→3 and then stays at 3, so the loop breaks about 5 s after the 3 first appeared.
         if( newCount > 0 && oldCount == 0 ) start = System.currentTimeMillis();
         oldCount = newCount;
         synchronized( this )
         {
            KT.killableWait( this, QUEUE_FILL_TIME_INTERVAL );
         }
         if( newCount > 0 )
         {
            long end = System.currentTimeMillis();
            long delta = end - start;
            if( delta > QUEUE_FILL_TIME_MAX ) break;
         }
      }
   }
   //
   // Process one batch from the queue;
   // return true if the work is complete
   //
   private boolean processBatch()
   throws KT.KillPendingException
   {
      final KT kt = KT.currentKTThread();
      // Import mode skips the fill wait. At the dequeue decision below it also keeps dequeuing
      // even when count() is zero, so the batch ends only when dequeue returns null or a size,
      // kill or duplicate limit is hit.
      if( mTransactionSaga != TransactionData.IMPORT_MODE )
      {
         //
         // this is an optimization to ensure
         // we have a full queue
         //
         fillQueueOrTimeout();
      }
      // Done only when the producer has finished and nothing remains; no transaction is begun in
      // that case.
      if( mQueue.isProducerDone() && mQueue.count() == 0 )
      {
         return true;
      }
      // Each batch gets its own transaction of mTransactionType, and every exit path below commits
      // it before returning or rethrowing.
      mRepository.beginTransaction( mTransactionType );
      try
      {
         int batchByteCount = 0;
         WPMailItem item = mQueue.dequeue();
         while( item != null )
         {
            Object note = null;
            try
            {
               int status;
               // The byte total includes duplicates and rejected items, but only a new document
               // (status 0) checks it. Example: with the default 1024000 and three new items of
               // 400000 bytes, the third brings the total to 1200000, so the batch commits and
               // returns false.
               batchByteCount += item.getSize();
               final DocPlusPlus doc = mRepository.newDocument( item.getContents(), item.getDoctype(),
                                                               item.getCollection(), 
                                                               item.getSize(),
                                                               item.getSource(),
                                                               item.getUid(),
                                                               mAfterTime );
               // The status codes are 0 for a new document, 1 for a duplicate and 2 when
               // newDocument returned null. Status 2 items skip itemProcessed, so they are neither
               // reported to the queue nor counted in the progress totals.
               if( doc == null )
               {
                  status = 2;
                  final String msg = new StringBuffer()
                     .append( "Unable to process message type:" )
                     .append( item.getDoctype() )
                     .append( " source:" )
                     .append( item.getSource() )
                     .append( " uid:" )
                     .append( item.getUid() )
                     .append( " size:" )
                     .append( item.getSize() )
                     .toString();
                  mCoordinator.notifyMinorProblem( 0, "inserter/batch", msg );
               }
               else if( doc.isNew() )
               {
                  updateDocuments( item, doc );
                  status = 0;
               }
               else
               {
                  //
                  // A doc was returned but was not new..
                  // we note the duplication for later processing
                  //
                  mDuplicates.add( new DuplicateItem( item, doc ) );
                  // The document is not tagged here; it is re-tagged and closed later in
                  // processDuplicates.
                  status = 1;
               }
               if( doc != null )
               {
                  itemProcessed( item, doc.getDocid(), status );
               }
               switch( status )
               {
                  case 1:
                     mCoordinator.reportDuplicateCount( ++mTotalDuplicates );
                     break;
                  case 0:
                     if( batchByteCount >= mCommitSizeBytes )
                     {
                        //
                        // the batch is big enough, end it here
                        //
                        mRepository.commit();
                        return false;
                     }
                     break;
               }
            }
            catch( RuntimeException e )
            {
               // After a runtime error the item is not closed in the finally block, and the abort
               // below is signalled with this note.
               note = mCoordinator.notifyMajorProblem( 1,
                                                      "inserter", "Unexpected error", e );
            }
            finally
            {
               // The item is closed only when no error was reported; a failing close produces its
               // own note and also aborts.
               if( note == null )
               {
                  try
                  {
                     item.close();
                  }
                  catch( IOException e )
                  {
                     note = mCoordinator.notifyMajorProblem( 0,
                                                            "inserter", "Unable to close item", e );
                  }
               }
            }
            if( note != null )
            {
               //
               // Abort the operation
               //
               mCoordinator.signalOperationAbort( 0, note );
            }
            // A kill between items commits what was done and reports completion, so doAction's
            // loop ends.
            if( kt.isKillPending() )
            {
               //
               // kill pending, stop processing
               //
               mRepository.commit();
               return true;
            }
            // The batch ends early so this transaction is committed before processDuplicates opens
            // its CHANGETAGS transaction.
            if( duplicatesNeedFlush() )
            {
               //
               // the duplicates have to be processed first
               //
               mRepository.commit();
               return false;
            }
            if( mTransactionSaga == TransactionData.IMPORT_MODE
                  || mQueue.count() != 0 )
            {
               //
               // keep going!
               //
               item = mQueue.dequeue();
            }
            else
            {
               //
               // no more work..
               //
               mRepository.commit();
               return false;
            }
         }
      }
      catch( KT.KillPendingException e )
      {
         mRepository.commit();
         throw e;
      }
      // Reached only when dequeue returned null, meaning the queue is drained and the work is
      // complete.
      mRepository.commit();
      return true;      // queue is drained!
   }

   private boolean duplicatesNeedFlush()
   {
      if( mDuplicates.size() > mDuplicateCommitFrequency )
         return true;
      else
      {
         return false;
      }
   }
   private void processDuplicates( final boolean forceFlush )
   {
      // forceFlush comes from doAction's done flag; an empty buffer returns before any transaction
      // is begun.
      if( forceFlush || duplicatesNeedFlush() )
      {
         if( mDuplicates.size() == 0 )
            return;
         mRepository.beginTransaction( TransactionData.CHANGETAGS );
         final Iterator iter = mDuplicates.iterator();
         while( iter.hasNext() )
         {
            final DuplicateItem item = (DuplicateItem)iter.next();
            updateDocuments( item.item, item.doc );
            // On a pending kill the remaining duplicates are skipped, yet the buffer is still
            // committed and cleared, so they are not re-tagged.
            if( KT.killPending() )
            {
               break;
            }
         }
         mRepository.commit();
         mDuplicates.clear();
      }
   }
   
   private void itemProcessed( final WPMailItem item,
                               final long docid,
                               final int status )
   {
      // Uses getImportedSize, unlike the batch byte total, which uses getSize.
      mMinorDetails[0] += item.getImportedSize();
      mMinorDetails[1] += 1;
      mCoordinator.notifyMinorStep( mMinorDetails );
      mProcessedItems.add( new ProcessedItem( item, docid, status ) );
   }
   
   private void notifyItemsProcessed()
   {
      // iter.remove() empties the list as it goes, so each item is reported to the queue only
      // once.
      final Iterator iter = mProcessedItems.iterator();
      while( iter.hasNext() )
      {
         final ProcessedItem item = (ProcessedItem)iter.next();
         mQueue.itemProcessed( item.item, item.docid, item.status ); 
         iter.remove();
      }
   }

   private void updateDocuments( final WPMailItem item,
                                 final DocPlusPlus doc )
   {
      // Calendar items get a new CalendarTagStrategy on every call; all other doctypes use the
      // shared strategy. The document is closed in both cases.
      if( "calendar".equals( item.getDoctype() ) )
      {
         //
         // use the special processor for calendar items.
         //
         final CalendarTagStrategy ct = new CalendarTagStrategy();
         ct.applyTags( item, doc, mFilter );
      }
      else
      {
         mTagStrategy.applyTags( item, doc, mFilter );
      }
      doc.close();
   }

   protected boolean cleanFinish()
   {
      // A finish counts as clean only if no repository transaction is left open.
      return mRepository.getTransactionMode() == TransactionData.NOTRANSACTION;
   }

   private class ProcessedItem
   {
      public WPMailItem item;
      public int status;
      public long docid = Long.MIN_VALUE;
      public ProcessedItem( final WPMailItem item,
                            final long docid,
                            final int status )
      {
         this.item = item;
         this.status = status;
         this.docid = docid;
      }
   }

   /**
    * Pairs a duplicate item with its still-open document until processDuplicates tags it.
    */
   private class DuplicateItem
   {
      public WPMailItem item;
      public DocPlusPlus doc;
      public DuplicateItem( final WPMailItem item, final DocPlusPlus doc )
      {
         this.item = item;
         this.doc = doc;
      }
      
      public void close()
      {
         doc.close();
      }
   }
}
