/*
 * Turns change maps from the repository into index pairs that show, per index, the affected
 * documents before and after those changes. update queues each map on mPendingQueue under that
 * list's monitor. nextChanges starts a round by moving the queue into mActiveQueue and fetching a
 * fresh index iterator. nextIndexPair then walks the indexes, pairing an old view that rewinds the
 * active changes with a new view that hides still-pending ones. When a round runs out, the reader
 * waits on mPendingQueue until update or close notifies it.
 */
package st.ata.mc.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.AndPostingStream;
import st.ata.mc.index.DateBoundedPostingStream;
import st.ata.mc.index.EmptyIndex;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPair;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.util.LongVector;
import st.ata.util.X;

public class IndexWatcher
implements ChangeObserver, IndexPairIterator
{


    /**
     * loadClass turns a missing class into an unchecked error, so this static initializer needs no
     * exception handling; the logger is named after this class.
     */
    private final static Logger LOGGER = Logger.getLogger(loadClass("st.ata.mc.repository.IndexWatcher").getName());


    static final String     CHANGE_ADD = "add:";    // concat lowercased tag: docs added to that tag
    static final String     CHANGE_REM = "rem:";    // concat lowercased tag: docs removed from that tag
    static final String     CHANGE_NEW = "new:";    // new docs (LongVector)
    static final String     CHANGE_ALL = "all:";    // all changed docs (LongVector)


    /**
     * Source of index iterators and tag-name lookups, and told when this watcher closes.
     */
    private final Repository            mRepository;

    /**
     * Change maps delivered in the current round; the old-side WatcherIndex reads it to rewind
     * those changes.
     */
    private final LinkedList            mActiveQueue;
    /**
     * The all: vectors of the active maps; every docid in them is a document this round must
     * report.
     */
    private         LongVector[]        mActiveDocs;
    /**
     * Sum of those vector sizes, e.g. vectors of 3 and 2 docids give 5; the round ends early once
     * mProcessedDocsCount reaches it.
     */
    private         int                 mActiveDocsCount;
    private         int                 mProcessedDocsCount;
    /**
     * Maps received since the round began. Its monitor guards it and also serves for wait and
     * notify between update, close and nextIndexPairInternal.
     */
    private final LinkedList            mPendingQueue;

    /**
     * Index iterator for the current round; null while the reader waits for new changes.
     */
    private         IndexIterator       mIndexIter;
    /**
     * Set by close; afterwards update ignores input and nextIndexPair returns null.
     */
    private         boolean             mDone;


    IndexWatcher
        (
        Repository                      rep
        )
        throws InterruptedException
    {
        super();
        mActiveQueue = new LinkedList();
        mActiveDocs = null;
        mPendingQueue = new LinkedList();
        mDone = false;
        mRepository = rep;
        // Starts the first round at once; with no changes queued yet, that round delivers every
        // index whole.
        nextChanges();
    }


    /**
     * Every change map queued so far becomes active and the pending queue restarts empty, so
     * changes arriving later stay hidden from this round's views until the next round. Maps
     * without an all: entry still rewind tags but add no documents to track.
     */
    private void nextChanges()
        throws InterruptedException
    {
        mIndexIter = mRepository.getIndexes();
        mActiveQueue.clear();
        mActiveQueue.addAll(mPendingQueue);

        ListIterator    li;
        int             changedDocsCount;
        ArrayList       changedDocs;

        li = mActiveQueue.listIterator();
        changedDocs = new ArrayList();
        changedDocsCount = 0;
        while (li.hasNext())
        {
            HashMap     changes;
            LongVector  lv;

            changes = (HashMap) li.next();
            lv = (LongVector) changes.get(CHANGE_ALL);
            if (lv == null)
            {
                continue;
            }
            changedDocsCount += lv.size();
            changedDocs.add(lv);
        }
        mActiveDocs = (LongVector[]) changedDocs.toArray(new LongVector[changedDocs.size()]);
        mActiveDocsCount = changedDocsCount;
        mProcessedDocsCount = 0;
        mPendingQueue.clear();
    }


    public void update
        (
        HashMap                 changes
        )
    {
        // Ignore updates once closed
        if (mDone) { return; }
        // Empty maps are dropped, so they neither wake a waiting reader nor start a round.
        if (changes.size() == 0)
        {
            return;
        }
        synchronized (mPendingQueue)
        {
            mPendingQueue.addLast(changes);
            if (mPendingQueue.size()==1)
            {
                // queue has been empty, wake up nextIndexPair()
                mPendingQueue.notify();
            }
        }
    }


    /**
     * Reports whether nextIndexPair would wait for changes right now. Returns false once closed,
     * since nextIndexPair then returns null without waiting.
     */
    public
    boolean
    willBlock()
    {
        if (mDone) { return false; }
        if (mIndexIter != null && mIndexIter.willBlock() && mPendingQueue.size()==0)
        {
            // mIndexIter has no more indexes available right now, and no more updates are in the queue
            return true;
        }
        if (mIndexIter == null && mPendingQueue.size()==0)
        {
            // no more indexes available, and no more updates in the queue
            return true;
        }
        return false;
    }


    /**
     * Skips pairs whose two sides are both EmptyIndex.EMPTY, so such a pair reaches the caller
     * only when nothing more is available without waiting. Returns null once closed.
     */
    public IndexPair nextIndexPair()
        throws InterruptedException
    {
        IndexPair       ip;

        ip = null;
        do
        {
            ip = nextIndexPairInternal();
        }
        while (ip != null &&
               ip.getOldIndex() == EmptyIndex.EMPTY &&
               ip.getNewIndex() == EmptyIndex.EMPTY &&
               !willBlock());
        return ip;
    }


    /**
     * Yields one pair per index of the round. In a round with no active changes, each index comes
     * whole as the new side. Otherwise the index is restricted to this round's changed docids, and
     * an index holding none of them gives SimpleIndexPair.EMPTY.
     */
    private IndexPair nextIndexPairInternal()
        throws InterruptedException
    {
        Index           oldFilterIndex;

        if (mDone) { return null; }
        // Process one index at a time (one per call)
        oldFilterIndex = mIndexIter.nextIndex();
        // An exhausted iterator ends the round, and the reader blocks until update queues a map or
        // close ends the watcher. The next round is started while the mPendingQueue lock is held,
        // so no update slips in between the wait and nextChanges.
        if (oldFilterIndex == null)
        {
            mIndexIter.close();
            mIndexIter = null;
            synchronized (mPendingQueue)
            {
                // A while loop rather than an if, so a spurious wakeup goes back to waiting;
                // close() also notifies after clearing the queue, so mDone ends the wait.
                while (mPendingQueue.size()==0 && !mDone)
                {
                    mPendingQueue.wait();
                }
                if (mDone) { return null; }
                nextChanges();
                oldFilterIndex = mIndexIter.nextIndex();
            }
        }

        // no changes available, return the first index
        if (mActiveQueue.size() == 0)
        {
            // The old side is empty and the new side is the whole index minus pending new docs and
            // tag changes, so those reach the consumer in a later round as changes.
            return new SimpleIndexPair(
                   EmptyIndex.EMPTY,
                   new WatcherIndex(mRepository,mPendingQueue,oldFilterIndex,null,false));
        }

        // Every tracked docid has been returned, so the round ends without scanning the remaining
        // indexes: the replacement iterator blocks and yields null, sending the next call straight
        // to waiting. A round whose maps had no all: entries has a count of 0 and ends here at
        // once.
        if (mProcessedDocsCount == mActiveDocsCount)
        {
            // we have processed the last doc in the queue
            // get rid of this index and stop right here
            mIndexIter.close();
            mIndexIter = new IndexIterator()
            {
                public boolean willBlock()
                {
                    return true;
                }
                public Index nextIndex()
                {
                    return null;
                }
                public void close()
                {
                }
            };
            return SimpleIndexPair.EMPTY;
        }


        PostingStream   alldocs;
        PostingStream   psChanged;
        PostingStream   conj;
        LongVector      activeDocs;
        long            docid;

        //
        // only process changed documents
        //

        alldocs = oldFilterIndex.getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
        // Intersects the whole index, taken over the widest date range, with every active all:
        // docid; e.g. an index holding 4, 9 and 12 with changes to 9, 12 and 30 gives 9 and 12.
        psChanged = LongVectorDocidStream.newInstance(mActiveDocs);
        conj = AndPostingStream.and(alldocs,psChanged);
        docid = conj.get();
        // get yields Long.MIN_VALUE here when the intersection is empty, meaning no tracked
        // document lives in this index.
        if (docid == Long.MIN_VALUE)
        {
            conj.close();
            return SimpleIndexPair.EMPTY;
        }

        activeDocs = new LongVector();
        while (! conj.isEmpty() ) {
            activeDocs.addElement(docid);
            docid = conj.next();
        }
        conj.close();

        // Update internals with document count for next call
        mProcessedDocsCount += activeDocs.size();
        // The new side hides pending changes and caches its query results. The old side is built
        // on the new side and rewinds the active changes from it. Both show only activeDocs and
        // differ by this round's tag changes and by documents this round created.
        Index newIndex;
        Index oldIndex;
        newIndex = new WatcherIndex(mRepository,mPendingQueue,oldFilterIndex,activeDocs,true);
        oldIndex = new WatcherIndex(mRepository,mActiveQueue,newIndex,activeDocs,false);
        return new SimpleIndexPair(oldIndex,newIndex);
    }


    /**
     * Marks the watcher done first, so update stops queueing and a waiting reader leaves its loop
     * once notified; the repository is told to release this watcher.
     */
    public void close()
    {
        mDone = true;
        mRepository.releaseIndexWatcher(this);
        if (mIndexIter != null) { mIndexIter.close(); }
        mActiveQueue.clear();
        synchronized (mPendingQueue)
        {
            mPendingQueue.clear();
            mPendingQueue.notify();
        }
    }


    /**
     * Consumes and discards pairs until the next call would wait, letting a consumer skip what is
     * already available.
     */
    public void skipUntilBlock()
        throws InterruptedException
    {
        while (! willBlock())
        {
            nextIndexPair();
        }
    }


    /**
     * This private class translates changes produced by change observers into a posting stream that we can combine with original indexes.
     * This means every time we get getPostings(field,pattern) we have to go though the changes list and construct a stream of modified/new postings.
     */
    private static class WatcherIndex
    implements Index
    {


        private final   Repository      mRepository;
        private final   LinkedList      mQueue;     // backing list, IndexWatcher.mPendingQueue or IndexWatcher.mActiveQueue
        /**
         * The index being filtered: the repository's index for a new side, or the new-side
         * WatcherIndex for an old side.
         */
        private final   Index           mIndex;
        /**
         * Docids this view is limited to; null for the whole-index view of a round without
         * changes.
         */
        private final   LongVector      mChangedDocs;
        /**
         * True only for the new side of a round with changes; other views rerun their queries on
         * every call.
         */
        private final   boolean         mCache;

        
        WatcherIndex
            (
            Repository      rep,
            LinkedList      queue,
            Index           backingIndex,
            LongVector      changedDocs,
            boolean         cache
            )
        {
            super();
            mRepository = rep;
            mQueue = queue;
            mIndex = backingIndex;
            mChangedDocs = changedDocs;
            mCache = cache;
        }

        
        public long getMinDocid()
        {
            X.noimpl();
            return 0L;
        }
        public long getMaxDocid()
        {
            X.noimpl();
            return 0L;
        }
        public int getDocCount()
        {
            X.noimpl();
            return 0;
        }
        public int getTermCount()
        {
            X.noimpl();
            return 0;
        }
        public double getDensity(Term term)
        {
            X.noimpl();
            return 0.0;
        }


        /**
         * Builds the stream in a fixed order. It takes the cached result if there is one;
         * otherwise it uses the backing postings, with field 0 rewound through the queue. It then
         * limits the stream to mChangedDocs and removes docs created by the queue's new: entries.
         * Only field 0 is rewound, because the change maps record docids per tag only; other
         * fields pass straight through.
         */
        public PostingStream getPostings(boolean positive, Term term)
        {
            PostingStream ps;
            
            if ((ps = cache(positive,term)) != null)
            {
                return ps;
            }
            
            if (( term.getField() != 0) )
            {
                ps = mIndex.getPostings(positive,term);
            }
            else
            {
                ps = tagsPostingStream(positive, term);
            }
            
            if (mChangedDocs != null)
            {
                ps = AndPostingStream.and(
                    ps,
                    LongVectorDocidStream.newInstance(mChangedDocs)
                    );
            }

            // Removing new: docs makes a document created by a queued change absent from this
            // view, e.g. missing from the old side of the round that created it.
            ps = AndNotPostingStream.andnot(
                ps,
                newDocsPostingStream()
                );

            ps = cache(positive,term,ps);
            return ps;
        }


        /**
         * With a docid limit, the date range is applied to just those docids instead of querying
         * the backing index; either way queued new: docs are removed and the result is cached.
         */
        public PostingStream getPostings(long after, long before)
        {
            PostingStream ps;

            if ((ps = cache(after,before)) != null)
            {
                return ps;
            }

            if (mChangedDocs == null)
            {
                ps = mIndex.getPostings(after,before);
            }
            else
            {
                ps = LongVectorDocidStream.newInstance(mChangedDocs);
                ps = DateBoundedPostingStream.newInstance(after,before,ps);
            }

            ps = AndNotPostingStream.andnot(
                ps,
                newDocsPostingStream()
                );

            ps = cache(after,before,ps);
            return ps;
        }


        /// CACHING ///

        // Cached posting lists per term, for positive and negative patterns
        private final HashMap       mPSCachePos = new HashMap();
        private final HashMap       mPSCacheNeg = new HashMap();


        /**
         * Drains ps into a LongVector, stores it under term and returns a fresh stream over it, so
         * the caller still gets the full result. The list is fixed when first computed: a later
         * query for the same term gets it even if the queue has changed since.
         */
        private
        PostingStream
        cache(boolean positive, Term term, PostingStream ps)
        {
            // Testing mCache first means getDocCount is asked only of a cached view's backing
            // index, which is always an index from the repository's iterator.
            if (! mCache)
            {
                return ps;
            }

            if (mIndex.getDocCount() <= 1)
            {
                // no caching for indexes with at most one document
                return ps;
            }
            
            // Consume ps to build cache vector
            long docid;
            // get yields the first docid and next each following one, until isEmpty reports the
            // stream exhausted.
            docid = ps.get();
            LongVector lv;
            lv  = new LongVector();
            while (! ps.isEmpty() )
            {
                lv.addElement(docid);
                docid = ps.next();
            }
            ps.close();

            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.fine("Cached:" + positive + " field:" + term.getField() + " pattern:" + term.getPatternString() + " size:" + lv.size() + " obj:" + this);
            }
            
            if (positive)
            {
                mPSCachePos.put(term,lv);
            }
            else
            {
                mPSCacheNeg.put(term,lv);
            }

            // Convert vector to ps
            ps = LongVectorDocidStream.newInstance(lv);
            return ps;
        }


        /**
         * Each hit returns a new stream over the stored list, so repeated queries never share a
         * consumed stream; null tells the caller to compute the result.
         */
        private
        PostingStream
        cache(boolean positive, Term term)
        {
            if (! mCache)
            {
                return null;
            }

            if (mIndex.getDocCount() <= 1)
            {
                // no caching for indexes with at most one document
                return null;
            }

            // Try to find posting stream
            LongVector lv;
            if (positive)
            {
                lv = (LongVector) mPSCachePos.get(term);
            }
            else
            {
                lv = (LongVector) mPSCacheNeg.get(term);
            }
            if (lv == null)
            {
                return null;
            }

            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.fine("Found Cached:" + positive + " field:" + term.getField() + " pattern:" + term.getPatternString() + " size:" + lv.size() + " obj:" + this);
            }
            
            // Convert vector to ps
            PostingStream ps;
            ps = LongVectorDocidStream.newInstance(lv);
            return ps;
        }


        /**
         * Two-level cache: after bound, then before bound, then docid list; e.g. after 100 and
         * before 200 is stored at mPSCacheAfter[100][200].
         */
        private final HashMap       mPSCacheAfter = new HashMap();
        private
        PostingStream
        cache(long after, long before, PostingStream ps)
        {
            if (! mCache)
            {
                return ps;
            }

            if (mIndex.getDocCount() <= 1)
            {
                // no caching for indexes with at most one document
                return ps;
            }

            // Consume ps to build cache vector
            long docid;
            docid = ps.get();
            LongVector lv;
            lv  = new LongVector();
            while (! ps.isEmpty() )
            {
                lv.addElement(docid);
                docid = ps.next();
            }
            ps.close();

            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.fine("Cached: after:" + after + " before:" + before + " size:" + lv.size() + " obj:" + this);
            }

            // Long compares by value, so the fresh Long keys built in the lookup method find
            // entries stored here.
            Long after1 = new Long(after);
            HashMap hashBefore = (HashMap) mPSCacheAfter.get(after1);
            if (hashBefore == null)
            {
                hashBefore = new HashMap();
                mPSCacheAfter.put(after1,hashBefore);
            }
            hashBefore.put(new Long(before),lv);
            
            // Convert vector to ps
            ps = LongVectorDocidStream.newInstance(lv);
            return ps;
        }


        private
        PostingStream
        cache(long after, long before)
        {
            if (! mCache)
            {
                return null;
            }

            if (mIndex.getDocCount() <= 1)
            {
                // no caching for indexes with at most one document
                return null;
            }

            // Try to find posting stream
            HashMap hashBefore;
            LongVector lv;
            hashBefore = (HashMap) mPSCacheAfter.get(new Long(after));
            if (hashBefore == null)
            {
                return null;
            }
            lv  = (LongVector) hashBefore.get(new Long(before));
            if (lv == null)
            {
                return null;
            }

            if (LOGGER.isLoggable(Level.FINE))
            {
                LOGGER.fine("Found Cached: after:" + after + " before:" + before + " size:" + lv.size() + " obj:" + this);
            }

            // Convert vector to ps
            PostingStream ps;
            ps = LongVectorDocidStream.newInstance(lv);
            return ps;
        }


        /// PRIVATE STUFF ///

        private PostingStream newDocsPostingStream()
        {
            ArrayList      newdocs;

            newdocs = new ArrayList();
            // Collects the new: vectors while holding the queue's lock, so update cannot append
            // mid-scan. An empty result becomes PostingStream.EMPTY, leaving the andnot with
            // nothing to remove.
            synchronized(mQueue)
            {
                newdocs = getNewDocsPostingStream(mQueue, newdocs);
            }
            if (newdocs.size()>0)
            {
                return MergePostingStream.mergeAll(newdocs);
            }
            else
            {
                return PostingStream.EMPTY;
            }
        }


        /**
         * Appends one stream per map that has a new: entry and returns the list it was given; a
         * null or empty queue leaves that list untouched.
         */
        private ArrayList getNewDocsPostingStream(LinkedList ll, ArrayList result)
        {
            if (ll == null || ll.size() == 0)
            {
                return result;
            }

            ListIterator    li;
            li = ll.listIterator();
            while (li.hasNext())
            {
                HashMap         changes;
                LongVector      lv;
                PostingStream   ps;

                changes = (HashMap) li.next();

                lv = (LongVector) changes.get(CHANGE_NEW);
                if (lv == null)
                {
                    continue;
                }
                ps = LongVectorDocidStream.newInstance(lv);
                result.add(ps);
            }
            return result;
        }


        private PostingStream tagsPostingStream(boolean positive, Term term)
        {
            PostingStream ps;
            // Holding the queue's lock keeps update from appending while the list is walked.
            synchronized(mQueue)
            {
                ps = mIndex.getPostings(positive,term);
                ListIterator    li;
                // Undoing newest first restores the state before the whole queue. If one map added
                // doc 7 to a tag and a later one removed it, undoing the removal puts 7 back and
                // undoing the addition takes it out again, leaving 7 outside the tag as before.
                li = mQueue.listIterator(mQueue.size());
                while (li.hasPrevious())
                {
                    // Undo the queued changes, newest first
                    HashMap changes;
                    changes = (HashMap) li.previous();
                    ps = rewind(changes,ps,positive,term);
                }
            }
            return ps;
        }


        // Rewind back to original tag by apply changes backwards to changed tags
        private PostingStream rewind(HashMap changes, PostingStream ps, boolean positive, Term term)
        {
            PostingStream moddocps;
            // 1: For all newly REMOVED docs:
            //      if positivePattern: Add docs back to posting stream
            //      if negativePattern: Remove docs from posting stream
            moddocps = changesPostingStream(changes, CHANGE_REM, term);
            if (moddocps != null)
            {
                if (positive)
                {
                    // Limit to docs of this index
                    PostingStream alldocs;
                    // Only docs present in this index may be added back; a doc removed from a tag
                    // but stored in another index must not appear here.
                    alldocs = mIndex.getPostings(Long.MIN_VALUE,Long.MAX_VALUE);
                    moddocps = AndPostingStream.and(moddocps,alldocs);
                    ps = MergePostingStream.merge(ps,moddocps);
                }
                else
                {
                    ps = AndNotPostingStream.andnot(ps,moddocps);
                }
            }
            // 2: For all newly ADDED docs:
            //      if positivePattern: Remove docs from posting stream
            //      if negativePattern: Add docs back to posting stream
            moddocps = changesPostingStream(changes, CHANGE_ADD, term);
            if (moddocps != null)
            {
                if (positive)
                {
                    ps = AndNotPostingStream.andnot(ps,moddocps);
                }
                else
                {
                    // Limit to docs of this index
                    PostingStream alldocs;
                    // Same limit to this index's docs as for removals above.
                    alldocs = mIndex.getPostings(Long.MIN_VALUE,Long.MAX_VALUE);
                    moddocps = AndPostingStream.and(moddocps,alldocs);
                    ps = MergePostingStream.merge(ps,moddocps);
                }
            }
            return ps;
        }


        private PostingStream changesPostingStream(HashMap changes, String operation, Term term)
        // Converts pattern into list of words, finds docs for each word & builds posting stream
        // Returns null if no docs found
        {
            // A literal pattern is looked up directly, since the keys hold lowercased tags; e.g.
            // pattern Work looks up rem:work.
            if (!term.containsRegexp())
            {
                LongVector lv = (LongVector) changes.get(operation + term.getPatternStringLower());
                if (lv != null)
                {
                    return LongVectorDocidStream.newInstance(lv);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                // A regexp pattern is expanded to tag names by the repository, and the docids
                // changed for each name are merged into one stream.
                String[] foundTags = mRepository.findTagNames(term.getPatternString(), true);

                if (foundTags.length == 0)
                {
                    // no matching tags so no added or removed docs
                    return null;
                }

                ArrayList al = new ArrayList();

                for (int i = 0; i < foundTags.length; i++) {
                    String tag = foundTags[i];
                    LongVector lv = (LongVector) changes.get(operation + tag);
                    if (lv != null)
                    {
                        al.add(LongVectorDocidStream.newInstance(lv));
                    }
                }

                int alsize = al.size();
                if (alsize > 0)
                {
                    PostingStream[] ps;
                    ps = (PostingStream[]) al.toArray(new PostingStream[alsize]);
                    return MergePostingStream.mergeAll(ps);
                }
                else
                {
                    return null;
                }
            }
        }


    } // Class WatcherIndex


    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError with the cause attached, an unchecked
     * error that a static field initializer may throw.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }


}
