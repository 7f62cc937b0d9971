package st.ata.mc.applimpl;

import java.util.ArrayList;
import java.util.Iterator;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.util.KT;

/**
 * This does efficient commits
 */
public class QueueInsert extends AbstractInsert
{
	private static final int DEFAULT_COMMIT_FREQUENCY    = 100;   
	
	/** 	 
	 * Default interval for commits which is either 
	 * every N documents added or upon completion of the operation
	 * which ever is first
	 */
	private int mCommitFrequency = DEFAULT_COMMIT_FREQUENCY;  
	
	private static final int DEFAULT_COMMIT_SIZE_BYTES  = 1024000;
	private int mCommitSizeBytes  = DEFAULT_COMMIT_SIZE_BYTES;
	
	/** Number of duplicates found */
	private int mTotalDuplicates = 0;	
	
	/**
	 * Read once from the dupCountMax system property when the class loads; defaults to 200.
	 */
	private static final int DUP_COUNT_MAX = Integer.getInteger("dupCountMax", 200).intValue();
	
	/** 
	 * Queue of items to import
	 */
	private final WPMailItemQueue mQueue;
	
	/**
	 * Duplicate items
	 */
	private ArrayList mDuplicates = new ArrayList();		
	
	/**
	 * Create a new inserter which imports the items of the given queue.
	 */
	public static QueueInsert create(WPMailItemQueue queue, Object transactionSaga, 
		Object transactionType, TagStrategy tagStrategy, 
		long afterTime, Filter filter, Repository repository, KillableCoordinator coordinator)
	{
		return new QueueInsert(queue, transactionSaga, transactionType, tagStrategy, afterTime, 
			 filter, repository, coordinator);
	}

	/**
	 * Constructor
	 */
	public QueueInsert(WPMailItemQueue queue, Object transactionSaga, 
		Object transactionType, TagStrategy tagStrategy, 
						   long afterTime, Filter filter, Repository repository, 
						   KillableCoordinator coordinator) {
		super(transactionSaga, transactionType, tagStrategy, 
			filter, repository, afterTime, coordinator);
		mQueue = queue;
	}	
	
	
	
	/**
	 * Perform the import, then mark the queue as done
	 */
	protected void doAction() throws KT.KillPendingException
	{
		super.doAction();

		// The queue is marked done only after the base import returns without throwing.
		mQueue.done();
	}	
	
	private int [] mMinorDetails = new int[2];
	
	protected boolean processBatch() throws KT.KillPendingException 
	{
		KT kt = KT.currentKTThread();
		final Repository repos = mRepository;
		// All dequeued items share one transaction. It is committed on normal end, on an item that
		// returns false, and on a kill request, so items already processed are kept.
		mRepository.beginTransaction(mTransactionType);		
		try {
			for(WPMailItem item = mQueue.dequeue(); 
				item != null; item = mQueue.dequeue()) {
				boolean status = super.processSingleItem(item, kt);
				// A false status stops the batch: the rest of the queue stays unread and false is
				// returned to the caller.
				if(status == false) {
					repos.commit();
					return false;
				}				
			}		
			repos.commit();
			return true;
		}
		catch(KT.KillPendingException kpe)
		{
			repos.commit();
			throw kpe;
		}		
	}	
			
	/**
	 * Create the document for item and return its insert status
	 */
	protected int insertDoc(WPMailItem item)
	{
		DocPlusPlus document = createNewDoc(item);
		
		int status = getStatus(item, document);			
		return status;
	}	

	/**
	 * Update the document for item
	 */
	protected void updateDocuments(WPMailItem item, DocPlusPlus document)
	{
		mTagStrategy.applyTags(item, document, mFilter);				
		document.close();	
	}
	
	protected void itemProcessed(WPMailItem item, int status)
	{
		// Slot 0 accumulates imported bytes and slot 1 the item count. Both are cumulative over
		// this inserter's life, and the same array is passed on every notification.
		mMinorDetails[0] += item.getImportedSize();
		mMinorDetails[1] += 1; 
		
		mCoordinator.notifyMinorStep(mMinorDetails);
		
		mProcessedItems.add(new ProcessedItem(item, status));
	}
	
	protected void notifyItemsProcessed()
	{
		Iterator iter = mProcessedItems.iterator();		
		while(iter.hasNext()) {
			ProcessedItem item = (ProcessedItem)iter.next();
		}
	}
		
}
