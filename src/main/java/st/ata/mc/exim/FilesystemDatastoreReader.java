/*
 * Reads mail messages, address cards and events from folder lists held by the superclass and hands
 * them out as one combined iterator. getItems builds a message iterator over mItemContainers and a
 * contact iterator over mContactItemContainers, takes the event iterator from a subclass, and
 * chains them so all messages come first, then cards, then events. Subclasses supply the
 * per-folder iterators through the create methods. Each combined iterator is registered weakly so
 * close() can close the ones still reachable.
 */
package st.ata.mc.exim;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.ns.NetscapeLikeContactFolder;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;

public abstract class FilesystemDatastoreReader extends BasicDatastoreReader
{
    public static int MAX_MSG_SZ = 50000000;
    private static final String NOTIFY_NAME = "FilesystemDatastoreReader";

    protected abstract void obtainAccounts();
    protected abstract void obtainMessageFolders();

    protected FilesystemDatastoreReader(OpNotifier notifier, Logger logger)
    {
        super(notifier, logger);
    }
    
    public ClosableIterator getItems(boolean messages, boolean cards, boolean events)
        throws DatastoreReader.FatalReaderException
    {
        // The folder arrays must be filled before the iterators are made, because both inner
        // iterators read them on their first hasNext and report a major problem if they are null.
        ensureMessageFolders();
        ensureContactFolders();

        // Kinds that were not requested get an EmptyIterator, so ItemIterator can treat all three
        // alike.
        ClosableIterator m = messages ? (ClosableIterator) new MessageIterator() : new EmptyIterator();
        ClosableIterator c = cards ? (ClosableIterator) new ContactIterator() : new EmptyIterator();
        ClosableIterator e = events ? (ClosableIterator) createEventIterator() : new EmptyIterator();
        ItemIterator ret = new ItemIterator(m, c, e);
        addClosable(ret);
        return ret;
    }
    
    /**
     * Walks the message folders in order, one mailbox iterator at a time, skipping folders and
     * messages that fail instead of stopping.
     */
    private class MessageIterator implements ClosableIterator 
    {
        private int mCur = 0;
        private ClosableIterator mCurMbox = null;
        private Item mNextResult;
        private boolean mValidNextResult = false;
        
        public MessageIterator()
        {
            mNextResult = null;
        }
        
        /**
         * Returns the next Item, or null when done. The limits are locals, so they apply afresh to
         * each call: at most 5 failed reads in the current box before moving on, at most 10 boxes
         * that fail to open, and at most 50000 box openings. For example, a box whose next five
         * entries are not Items is abandoned, and the same call goes on with the following folder.
         */
        private Item internalNext()
        {
            int MAX_FAILS_PER_BOX = 5;
            int MAX_BOX_FAILS = 10;
            int MAX_BOXES = 50000;
            
            int failsThisBox = 0;
            int numBoxFails = 0;
            int numBoxes = 0;
            
            if (null == mItemContainers)
            {
                mNotifier.notifyMajorProblem(0, NOTIFY_NAME+"/messages", "Message folders not initialized");
                return null;
            }
            
            // The loop keeps going while folders remain or a box is still open, so the last box is
            // drained after mCur reaches the end.
            while (numBoxFails < MAX_BOX_FAILS && numBoxes < MAX_BOXES && 
                    ((mCur < mItemContainers.length) || (null != mCurMbox)))
            {
                /* check to see if there's more in the current box */
                if (failsThisBox >= MAX_FAILS_PER_BOX || mCurMbox == null || !mCurMbox.hasNext())
                {
                    /* no or too many failed messages - next mailbox */
                    if (null != mCurMbox)
                    {
                        mCurMbox.close();
                        mCurMbox = null;
                    }

                    // Opens folders until one iterator is obtained; each attempt, failed or not,
                    // counts toward MAX_BOXES.
                    for (; mCur < mItemContainers.length && numBoxFails < MAX_BOX_FAILS 
                            && numBoxes < MAX_BOXES && null == mCurMbox; numBoxes++)
                    {
                        try
                        {
                            // mCur is advanced before the cast, so a folder whose cast or iterator
                            // creation throws is skipped rather than retried, and is counted as a
                            // box failure.
                            NetscapeLikeMessageFolder mf = (NetscapeLikeMessageFolder) mItemContainers[mCur++];
                            mCurMbox = createMboxMessageIterator(mf);
                        }
                        catch (RuntimeException t)
                        {
                            mNotifier.notifyMinorProblem(0, NOTIFY_NAME+"/next-message", "error getting next message", t);
                            numBoxFails++;
                        }
                    }
                    
                    // The failure count belongs to the box just left, so it starts over for the
                    // new one.
                    failsThisBox = 0;
                }
                else
                {
                    try 
                    {
                        Object item = mCurMbox.next();
                        if (item instanceof Item)
                        {
                            return (Item) item;
                        }
                        else 
                        {
                            mNotifier.notifyMinorProblem(0, NOTIFY_NAME+"/next-message", "next message was not Item");
                            failsThisBox++;
                        }
                    }
                    catch (RuntimeException t)
                    {
                        mNotifier.notifyMinorProblem(0, NOTIFY_NAME+"/next-message", "error getting next message", t);
                        failsThisBox++;
                    }
                }
            }
            return null;
        }
        
        /**
         * Fills the one-item lookahead on the first call only; after that next() keeps it filled.
         */
        public boolean hasNext() {
        	if (!mValidNextResult) {
        		mNextResult = internalNext();
        		mValidNextResult = true;
        	}
        	return mNextResult != null;
        }
        
        /**
         * Returns the cached item and at once fetches the one after it, so hasNext stays a simple
         * null test; the mailbox is therefore read one item ahead of the caller.
         */
        public synchronized Object next() {
        	if (!hasNext()) {
        		throw new NoSuchElementException();
        	}
        	Object result = mNextResult;
        	mNextResult = null;
        	mNextResult = internalNext();
        	return result;
        }
        
        public void remove() {
        	throw new UnsupportedOperationException();
        }
        
        /**
         * Closes only the open mailbox; the folder position is kept.
         */
        public void close() {
        	if (mCurMbox != null) {
        		mCurMbox.close();
        	}
        }
    }
    
    /**
     * Walks the contact folders in order, one card iterator at a time.
     */
    private class ContactIterator implements ClosableIterator
    {
        private int mCur = 0;
        private ClosableIterator mContactIterator = null;
        private Item mNextResult;
        private boolean mValidNextResult;
        
        public ContactIterator()
        {
        	mContactIterator = null;
            mNextResult = null;
            mValidNextResult = false;
        }
        
        /**
         * Unlike the message path there is no failure limit and no catch, so a RuntimeException
         * from a folder cast or a card iterator reaches the caller. A non-Item entry is reported
         * and skipped.
         */
        private Item internalNext()
        {
        	if (null == mContactItemContainers) 
        	{
        		mNotifier.notifyMajorProblem(0, NOTIFY_NAME+"/contact", "Contact folders not initialized");
        		return null;
        	}
        	
        	while (mCur < mContactItemContainers.length || (mContactIterator != null && mContactIterator.hasNext()))
       		{
        		if (mContactIterator == null || !mContactIterator.hasNext())
        		{
        			// close() releases the exhausted card iterator and sets it to null before the
        			// next folder is opened.
        			close();
        			NetscapeLikeContactFolder mc = (NetscapeLikeContactFolder) mContactItemContainers[mCur++];
        			mContactIterator = createCardIterator(mc);
        		}
        		
        		// A freshly opened folder may be empty; the loop then moves on to the next folder.
        		if (mContactIterator.hasNext())
        		{
        			Object item = mContactIterator.next();
        			if (item instanceof Item)
        			{
        				return (Item) item;
        			}
        			
        			mNotifier.notifyMinorProblem(0, NOTIFY_NAME+"/next-contact", "next contact was not Item");
        		}
       		}
       		return null;
        }
        
        public boolean hasNext() {
        	if (!mValidNextResult) {
        		mNextResult = internalNext();
        		mValidNextResult = true;
        	}
        	return mNextResult != null;
        }
        
        /**
         * Same lookahead as in MessageIterator: the following card is fetched before this one is
         * returned.
         */
        public synchronized Object next() {
        	if (!hasNext()) {
        		throw new NoSuchElementException();
        	}
        	Object result = mNextResult;
        	mNextResult = null;
        	mNextResult = internalNext();
        	return result;
        }
        
        public void remove() {
        	throw new UnsupportedOperationException();
        }
        
        public void close() {
        	if (mContactIterator != null) {
        		mContactIterator.close();
        		mContactIterator = null;
        	}
        }
    }
    
    protected abstract ClosableIterator createEventIterator();
    protected abstract ClosableIterator createCardIterator(NetscapeLikeContactFolder folder);
    protected abstract ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder folder);
    
    /**
     * Holds weak references so registered iterators can still be garbage collected; entries leave
     * the list only in close().
     */
    private final List mExtantIterators = new LinkedList();
    protected void addClosable(ClosableIterator ci) 
    {
    	mExtantIterators.add(new WeakReference(ci));
    }
    /**
     * Chains three iterators: messages until exhausted, then cards, then events.
     */
    private static class ItemIterator implements ClosableIterator
    {
        ClosableIterator mMessages;
        ClosableIterator mCards;
        ClosableIterator mEvents;
        
        public ItemIterator(ClosableIterator m, ClosableIterator c, ClosableIterator e)
        {
            mMessages = m;
            mCards = c;
            mEvents = e;
        }
        
        public boolean hasNext() { return mMessages.hasNext() || mCards.hasNext() || mEvents.hasNext(); }
        public Object next() 
        {
            if (mMessages.hasNext())
            {
                return mMessages.next();
            } 
            else if (mCards.hasNext())
            {
                return mCards.next();
            }
            else 
            {
                // Also reached when all three are exhausted, so the event iterator decides what
                // next() then throws.
                return mEvents.next();
            }
        }
        public void remove() {throw new UnsupportedOperationException();}
        public void close()
        {
        	// Closes all three, including EmptyIterator placeholders.
        	mMessages.close();
        	mCards.close();
        	mEvents.close();
        }
    }
    
    /**
     * Closes each registered iterator that has not been collected, then empties the list, so a
     * second call does nothing.
     */
    public synchronized void close()
    {
    	if (mExtantIterators.size() > 0) 
    	{
    		ListIterator iter = mExtantIterators.listIterator();
    		while (iter.hasNext()) 
    		{
    			ClosableIterator ii = (ClosableIterator) ((WeakReference) iter.next()).get();
    			if (ii != null) 
    			{
    				ii.close();
    			}
    		}
    		mExtantIterators.clear();
    	}
    }
}
