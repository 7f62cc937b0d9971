package st.ata.mc.applimpl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import st.ata.util.KT;

public class WPMailItemQueue {

    private final int MAX_QUEUE_SIZE_DEFAULT = 12;
    private int mMaxQueueSize;
    private final List /*<WPMailItem> */ mQueue = new LinkedList /*<WPMailItem> */ ();
    private final int QUEUE_TIMEOUT_MSEC = 60000;
    private WPMailItemQueueListener mListener;
    
    private final Object mDoneLock = new Object();
    private final int DONE_LOCK_TIMEOUT_MSEC = 60000;
    private boolean mProducerDone = false;
    private boolean mConsumerDone = false;
    
    
    /**
     *  Constructor.
     *  
     */
    public WPMailItemQueue() {
        mMaxQueueSize = MAX_QUEUE_SIZE_DEFAULT;
    }
    
    
    /**
     *  Constructor specifying max queue size.
     *  
     *  @param maxQueueSize
     */
    WPMailItemQueue(int maxQueueSize) {
        mMaxQueueSize = maxQueueSize;
    }
    

    /**
     *  Create a sibling WPMailItemQueue with a smaller queue size.
     *  
     *  
     *  @return  new smaller WPMailItemQueue
     */
    WPMailItemQueue createSibling() {
        /*
         *  TBD: should I be calling this while holding mDoneLock?
         */
        mMaxQueueSize = mMaxQueueSize / 2;

        WPMailItemQueue result = new WPMailItemQueue(mMaxQueueSize);
        
        return result;
    }
    
    
    /**
     *  Set the listener for item processed notifications.
     *  
     * @param listener
     */
    void setListener(WPMailItemQueueListener listener) {
        assert listener != null;
        mListener = listener;
    }
    

    /**
     *  Add a new item to the queue.  If the queue is full, wait until
     *  enough items have been dequeued.
     *  
     *  @param item
     * @throws KT.KillPendingException 
     */
    public void enqueue(WPMailItem item) throws KT.KillPendingException {
        synchronized (mQueue) {
            mQueue.add(item);
            // Only the empty-to-one transition wakes consumers, since a consumer waits only while
            // the queue is empty.
            if (mQueue.size() == 1) {
                mQueue.notifyAll();
            }
            else {
                // The producer blocks after adding, so the queue can hold one item over the limit
                // while it waits; the wait is timed so a missed notify only delays the recheck by
                // up to a minute.
                while (count() >= mMaxQueueSize) {
                    KT.killableWait(mQueue, QUEUE_TIMEOUT_MSEC);
                }
            }
        }
    }
    
    
    /**
     *  Obtain the next item to be processed from the queue, if there is one.
     *  Otherwise, either wait until an item is available or the queue has
     *  been marked as being done, which ever comes first.
     *  
     *  @return  the next item, or null if no more items will be added to
     *            the queue.  Note: null is not returned unless the producer
     *            has indicated that it is done.
     *  
     *  @throws KT.KillPendingException 
     */
    public WPMailItem dequeue() throws KT.KillPendingException {
        synchronized (mQueue) {
            // Returns null only once the producer is done and every queued item has been taken, so
            // items enqueued before waitForDone() are still delivered.
            while (mQueue.size() == 0 && !mProducerDone) {
                KT.killableWait(mQueue, QUEUE_TIMEOUT_MSEC);
            }
            int size = mQueue.size();
            if (size == 0) {
                return null;
            }
            // A producer waits only while the count is at or over the limit, so it is woken only
            // when this removal may let it through.
            if (count() >= mMaxQueueSize) {
                mQueue.notifyAll();
            }
            WPMailItem item = (WPMailItem) mQueue.remove(0);
            return item;
        }
    }

    
    /**
     * Forward the processed notification to the listener, if any.
     * 
     * @param item
     * @param docid
     * @param status
     */
    public void itemProcessed(WPMailItem item, long docid, int status) {
        if (mListener != null) {
            mListener.itemProcessed(item, docid, status);
        }
    }
    
    

    /**
     * Mark the consumer as done and wake up the producer waiting in
     * waitForDone().
     */
    public void done() {
        // Calling done() twice is rejected only when assertions are enabled.
        assert !mConsumerDone;
        synchronized (mDoneLock) {
            mConsumerDone = true;
            mDoneLock.notifyAll();
        }
    }

    
    /**
     *  Has producer set done flag?
     *  
     *  @return producer done?
     */
    public boolean isProducerDone() {
        return mProducerDone;
    }

    
    /**
     *  Wait until consumer indicates it is done.
     *  
     *  @throws KT.KillPendingException 
     */
    public void waitForDone() throws KT.KillPendingException {
        synchronized (mDoneLock) {
            // The flag is set before waking consumers so that a consumer blocked in dequeue() sees
            // it and can return null.
            mProducerDone = true;
            synchronized (mQueue) {
                mQueue.notifyAll();
            }
            // Holding mDoneLock here does not block done(), because the timed wait releases the
            // lock.
            while (!mConsumerDone) {
                KT.killableWait(mDoneLock, DONE_LOCK_TIMEOUT_MSEC);
            }
        }
    }
    
    
    /**
     *  Get full indication.
     *  
     *  @return <code>true</code> iff queue is full.
     */
    public boolean isFull() {
        // Reads the count under the queue lock, but the answer may be stale by the time the caller
        // acts on it.
        return count() >= mMaxQueueSize;
    }
    

    /**
     *  Get number of items in queue.
     *  
     *  @return count of items in queue
     */
    public int count() {
        int result;
        synchronized (mQueue) {
            result = mQueue.size();
        }
        return result;
    }

    
    /**
     * @return cumulative size of items in queue
     */
    public int size() {
        int result = 0;
        synchronized (mQueue) {
            for (Iterator iter = mQueue.iterator(); iter.hasNext(); ) {
                WPMailItem item = (WPMailItem) iter.next();
                result += item.getSize();
            }
        }
        return result;
    }
    
}
