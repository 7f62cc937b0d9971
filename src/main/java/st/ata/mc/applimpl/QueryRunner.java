package st.ata.mc.applimpl;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelableRunnable;
import st.ata.mc.calendar.Event;
import st.ata.mc.error.MailClientException;
import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexPair;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.Repository;
import st.ata.mc.search.ParsedQuery;
import st.ata.util.LongArrays;

/**
 *
 * QueryRunner handles a single simple query and the potential series of
 * IndexPairs which it must report to this query's listener as new data comes along.
 *
 */
public class QueryRunner extends CancelableRunnable {

    /**
     * Our logger
     */
    private static final Logger LOGGER = Logger.getLogger(QueryRunner.class.getName());

    /**
     * Database interface
     */
    private final Repository mRepository;

    /**
     * The query which will be reported on
     */
    private final ParsedQuery mQuery;

    /**
     * The listener which will receive the results
     */
    private final QueryListener mRL;

    /**
     * The maximum number of results returnable for this query
     */
    private final int QUERY_MAX;

    /**
     * The point at which the query results will be reported regardless of how many have accumulated
     */
    private final int BATCH_MAX;

    /**
     * Keeps track of the current result set. Note that mResults
     * may contain no more than QUERY_MAX items in it. The positions
     * beyond the QUERY_MAX position are used as a buffer to minimize
     * how often the array needs reshuffling.
     */
    private final long[] mResults;

    /**
     * Variable keeps track of how many slots are being used in the mResults array
     */
    private int mResultsCount;

    /**
     * docs to add
     */
    private final long[] mDocidsToAdd;

    /**
     * How many have been added and not yet reported
     */
    private int mAddCount;

    /**
     * docs to remove
     */
    private final long[] mDocidsToRemove;

    /**
     * How many have been removed and not yet reported
     */
    private int mRemoveCount;

    /**
     * Used to determine when we are to break the bulkUpdate into smaller reporting chunks
     */
    private boolean mFirstBatch = true;

    /**
     * A climbing peg - allows us to minimize the effort
     * of traversing the array positions.
     */
    private int mIdx;

    /**
     * Expansion manager (will not be null)
     */
    private final ExpansionManager mExpansionMgr;

    /**
     * Constructor
     *
     * @param r            The database on which this query will be run
     * @param q            The query which will be run
     * @param max          The maximum number of items to return. What actually gets returned
     *                     is the documents which pass the filters which are topmost when the
     *                     query is sorted in descending order by distribution date.
     * @param resultsListener the input data sink to process the results of this query
     * @param onlyNew      boolean if true, listener will only be notified about the additional
     *                     documents which pass the query which did not pass in the previous
     *                     index set, no documents will be removed. If false, all docs in
     *                     latest index which pass the query will be returned and all pertinent
     *                     positives and negatives will be returned in added and removed lists
     * @param after        Only include discussions after this point, ignore otherwise, only matters if expanded
     * @param before       Only include discussions before this point, ignore otherwise, only matters if expanded
     * @param expandedQuery if true then ALL documents will be expanded to display entire discussion thread,
     *                      clipped by time range after/before.
     */
    public QueryRunner(Repository r, ParsedQuery q, int max,
                       boolean onlyNew,
                       boolean expandedQuery,
                       long after,
                       long before,
                       QueryListener resultsListener) {

        super(resultsListener);

        mRepository = r;
        mQuery = q;
        mRL = resultsListener;
        // A system property named after this class overrides the caller's max; the same property
        // applies to every instance.
        QUERY_MAX = Integer.getInteger(QueryRunner.class.getName() + ".MAX", max).intValue();
        BATCH_MAX = Integer.getInteger(QueryRunner.class.getName() + ".BATCH_MAX", 50).intValue();
        assert BATCH_MAX>0: "max:" + BATCH_MAX;
        // In onlyNew mode no arrays exist, and doAction uses mResults == null to choose
        // reportOnlyNew.
        if(onlyNew) {
            mResults = null;
            mDocidsToAdd = null;
            mDocidsToRemove = null;
        }
        else {
            // Slack beyond QUERY_MAX is a tenth of it, at least 10: max 100 gives 110 slots, max
            // 1000 gives 1100. The add and remove buffers share this length, so bulkUpdate flushes
            // when the add buffer fills.
            mResults = new long[QUERY_MAX + Math.max(10, QUERY_MAX / 10)];
            mDocidsToAdd = new long[mResults.length];
            mDocidsToRemove = new long[mResults.length];
        }

        if(expandedQuery) {
            mExpansionMgr = new ExpansionManagerImpl(new ExpansionManagerImpl.EventSource() {
                public Event getEvent(long docid) {
                    return Events.getEvent(mRepository, docid);
                }
            }, after, before);
        }
        else {
            // Without expansion, postings pass through unchanged and a docid is reported as its
            // decimal string.
            mExpansionMgr = new ExpansionManager() {
                public PostingStream compile(PostingStream docs, Index index) {
                    return docs;
                }
                public String docidToString(long docid) {
                    return Long.toString(docid);
                }
            };
        }

        mResultsCount = 0;
        mAddCount = 0;
    }

    /**
     * Constructor
     *
     * @param r            The database on which this query will be run
     * @param q            The query which will be run
     * @param max          The maximum number of items to return. What actually gets returned
     *                     is the documents which pass the filters which are topmost when the
     *                     query is sorted in descending order by distribution date.
     * @param resultsListener the input data sink to process the results of this query
     * @param onlyNew      boolean if true, listener will only be notified about the additional
     *                     documents which pass the query which did not pass in the previous
     *                     index set, no documents will be removed. If false, all docs in
     *                     latest index which pass the query will be returned and all pertinent
     *                     positives and negatives will be returned in added and removed lists
     */
    public QueryRunner(Repository r, ParsedQuery q, int max, boolean onlyNew, QueryListener resultsListener) {
        // Long.MIN_VALUE and Long.MAX_VALUE leave the time range open; it only matters for
        // expanded queries anyway.
        this(r, q, max, onlyNew, false, Long.MIN_VALUE, Long.MAX_VALUE, resultsListener);
    }

    /**
     * Constructor
     * Same as other constructor, except does not report onlyNew, runs an expanded query
     * and reports at most 65536 items
     */
    public QueryRunner(Repository r, ParsedQuery q, long after, long before, QueryListener resultsListener) {
        this(r,
                q,
                65536,
                false,
                true,
                after,
                before,
                resultsListener);
    }

    private void reportOnlyNew(IndexPairIterator watcher) throws InterruptedException {
        PostingStream docs = null;
        try {
            // catch up to where we were last time around
            watcher.skipUntilBlock();
            final ArrayList results = new ArrayList();

            while (true) {
                IndexPair idx = watcher.nextIndexPair();

                while(true) {
                    Index oldIndex = idx.getOldIndex();
                    PostingStream olddocs = mQuery.compile(oldIndex);
                    try {
                        olddocs = mExpansionMgr.compile(olddocs, oldIndex);
                        Index newIndex = idx.getNewIndex();
                        PostingStream newdocs = mQuery.compile(newIndex);
                        try {
                            newdocs = mExpansionMgr.compile(newdocs, newIndex);
                            // Result is docids passing in the new index but not the old one;
                            // nulling all three in the finally below keeps the outer finally
                            // blocks from closing them again.
                            docs = AndNotPostingStream.andnot(newdocs, olddocs);

                            // We have all the docids which pass the query
                            // in old index and the new index, go ahead and
                            // add any up which are present in new results
                            // which are not present in the old
                            try {
                                while (!docs.isEmpty()) {
                                    results.add(String.valueOf(docs.get()));
                                    docs.next();
                                }
                            }
                            finally {
                                // closing the combined stream releases both inputs
                                docs.close();
                                docs = null;
                                newdocs = null;
                                olddocs = null;
                            }
                        }
                        finally {
                            if(newdocs != null) {
                                newdocs.close();
                                newdocs = null;
                            }
                        }
                    }
                    finally {
                        if(olddocs != null) {
                            olddocs.close();
                            olddocs = null;
                        }
                    }

                    // Results from every pending pair accumulate and go out in one call once the
                    // next pair would block; each report carries only the new additions.
                    if(watcher.willBlock() || ((idx = watcher.nextIndexPair()) == null)) {
                        mRL.updateResults((String [])results.toArray(new String[results.size()]), new String[0]);
                        results.clear();
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            LOGGER.info("QueryRunner thread " + Thread.currentThread().getName() + " threadId:" + Integer.toHexString(hashCode()) + " interrupted with message:" + e.getMessage());
            if(docs != null)
                docs.close();
            if(watcher != null)
                watcher.close();
            throw e;
        }
        catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Facade crashed", e);
            throw e;
        }
    }

    /**
     * Do it!
     *
     * @throws IOException from underlying code
     */
    public void doAction() throws IOException, InterruptedException {
        IndexPairIterator watcher = mRepository.getIndexWatcher();
        if(mResults == null) {
            reportOnlyNew(watcher);
        }
        else {
            reportAll(watcher);
        }
    }

    /**
     * The first pass compares the existing indexes and reports everything, then the loop handles
     * each new index pair as it arrives, flushing only when the watcher would block.
     */
    private void reportAll(IndexPairIterator watcher) throws IOException, InterruptedException {
        long start = System.currentTimeMillis();

        PostingStream olddocs = null;
        PostingStream newdocs = null;
        try {
            reset();
            PostingStream[] docs = mQuery.compile(watcher, mExpansionMgr);
            olddocs = docs[0];
            newdocs = docs[1];

            try {
                process(olddocs, newdocs);
            }
            finally {
                olddocs.close();
                olddocs = null;
                newdocs.close();
                newdocs = null;
            }

            long end = System.currentTimeMillis();
            LOGGER.info("QueryRunner thread " + Thread.currentThread().getName() + " threadId:" + Integer.toHexString(hashCode()) + " executed query in " + (end - start) + " milliseconds on existing indexes");
            start = end;

            flush();
            reportPause();

            end = System.currentTimeMillis();
            LOGGER.info("QueryRunner thread " + Thread.currentThread().getName() + " threadId:" + Integer.toHexString(hashCode()) + " updated listener in " + (end - start) + " milliseconds on existing indexes");

            // Long.MIN_VALUE marks that no timing is running; the next pair that arrives starts
            // the clock.
            start = Long.MIN_VALUE;

            debugDocinfo();

            while (true) {
                // Each pair is a fresh descending walk, so the search start position goes back to
                // the front of mResults.
                reset();
                IndexPair pair = watcher.nextIndexPair();
                if(start == Long.MIN_VALUE) {
                    start = System.currentTimeMillis();
                }
                Index oldIndex = pair.getOldIndex();
                olddocs = mQuery.compile(oldIndex);
                try {
                    olddocs = mExpansionMgr.compile(olddocs, oldIndex);
                    Index newIndex = pair.getNewIndex();
                    newdocs = mQuery.compile(newIndex);
                    try {
                        newdocs = mExpansionMgr.compile(newdocs, newIndex);
                        // newdocs is closed before olddocs because the finally blocks nest in that
                        // order.
                        process(olddocs, newdocs);
                    }
                    finally {
                        newdocs.close();
                        newdocs = null;
                    }
                }
                finally {
                    olddocs.close();
                    olddocs = null;
                }

                // Updates from several consecutive pairs are batched and reported together once no
                // more are ready.
                if(watcher.willBlock()) {
                    end = System.currentTimeMillis();
                    LOGGER.info("QueryRunner thread " + Thread.currentThread().getName() + " threadId:" + Integer.toHexString(hashCode()) + " executed query in " + (end - start) + " milliseconds on updated indexes");
                    start = end;

                    flush();
                    reportPause();

                    end = System.currentTimeMillis();
                    LOGGER.info("QueryRunner thread " + Thread.currentThread().getName() + " threadId:" + Integer.toHexString(hashCode()) + " updated listener in " + (end - start) + " milliseconds on updated indexes");

                    start = Long.MIN_VALUE;
                }
            }
        } catch (InterruptedException e) {
            LOGGER.info("QueryRunner thread " + Thread.currentThread().getName() + " threadId:" + Integer.toHexString(hashCode()) + " interrupted with message:" + e.getMessage());
            // The thread was interrupted, clean up
            if(olddocs != null)
                olddocs.close();
            if(newdocs != null)
                newdocs.close();
            if(watcher != null)
                watcher.close();
            throw e;
        } catch (MailClientException mce) {
            LOGGER.fine("mce="+mce);
            throw mce;
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unexpected e=", e);
            throw e;
        }

    }

    /**
     * Resets the index for a new iteration
     * Assumes that mResultsCount and QUERY_MAX are already set
     *
     */
    private void reset() {
        mIdx = 0;
    }

    /**
     * Processes documents that appear in largest -> smallest order
     */
    private void process(PostingStream olddocs, PostingStream newdocs) {
        long olddocid = olddocs.get();
        long newdocid =  newdocs.get();
        while (!olddocs.isEmpty() || !newdocs.isEmpty()) {
            // Present in both indexes: reported as added again only if it is already in mResults.
            if(olddocid == newdocid) {
                reportUpdate(newdocid);
                olddocid = olddocs.next();
                newdocid = newdocs.next();
                continue;
            }
            else if(olddocid < newdocid) {
                reportAdd(newdocid);
                newdocid = newdocs.next();
                continue;
            }
            else if(newdocid < olddocid) {
                reportRemove(olddocid);
                olddocid = olddocs.next();
            }
        }
    }

    /**
     * Passes the added and removed docids to mExpansionMgr and
     * notifies our listener of the transformed docids.
     *
     */
    private void flush() {
        if(mAddCount == 0 && mRemoveCount == 0) {
            return;
        }
        assert mAddCount>0||mRemoveCount>0: "To add: "+ mAddCount + ", to remove: " + mRemoveCount;
        String[] adocids = new String[mAddCount];
        String[] rdocids = new String[mRemoveCount];

        // Fetching raw summaries here only affects timing; the returned values are not used.
        if(LOOKUP_SUMMARYMANAGER) {
            long start = System.currentTimeMillis();
            for(int i = 0; i < mAddCount; i ++) {
                mRepository.getRawSummary(mDocidsToAdd[i]);
            }
            LOGGER.info("QueryRunner thread " + Thread.currentThread().getName() + " threadId:" + Integer.toHexString(hashCode()) + " executed summary manager fetch in " + (System.currentTimeMillis() - start) + " milliseconds");
        }

        for(int i = 0; i < mAddCount; i ++) {
            adocids[i] = mExpansionMgr.docidToString(mDocidsToAdd[i]);
        }

        for(int j = 0; j < mRemoveCount; j ++) {
            rdocids[j] = mExpansionMgr.docidToString(mDocidsToRemove[j]);
        }

        Arrays.sort(adocids);
        Arrays.sort(rdocids);
        int removed = 0;
        // Two-pointer merge over the two sorted arrays. A docid both added and removed in one
        // batch is a modification, so it stays only in the added list.
        for(int i = 0, j = 0; i < mAddCount && j < mRemoveCount; ) {
            int c = adocids[i].compareTo(rdocids[j]);
            if(c == 0) {
                // Actually, this is a modification
                // to existing summary rec
                rdocids[j] = null;
                i ++;
                j ++;
                removed ++;
            }
            else if(c < 0) {
                i ++;
            }
            else {
                j ++;
            }
        }

        if(removed != 0) {
            rdocids = stripNulls(rdocids, removed);
        }

        mRL.updateResults(adocids, rdocids);

        mRemoveCount = 0;
        mAddCount = 0;
    }

    /**
     * Strip nulls from an array of strings
     * O(n)
     *
     * @param in array with nulls to strip out
     * @param nullCount number of positions to remove
     */
    private static String[] stripNulls(String[] in, int nullCount) {
        assert nullCount >= 0;
        assert nullCount <= in.length;
        String[] result = new String[in.length-nullCount];
        // Copies in order; stops early once all non-null entries are placed.
        for(int i = 0, j = 0; i < in.length && j < result.length; i++) {
            String s = in[i];
            if(s != null) {
                result[j++] = s;
            }
        }

        return result;
    }

    /**
     * Called when report has two sources and the item
     * is present in both.
     */
    private void reportUpdate(long docid) {
        // Searching from mIdx relies on docids arriving in descending order, so earlier positions
        // never need rechecking.
        int tmpIdx = LongArrays.binarySearchDescending(mResults, docid, mIdx, mResultsCount);
        if (tmpIdx >= 0) {
            mIdx = tmpIdx;
            bulkUpdate(docid);
        }
        // didn't pass the filters
    }

    /**
     * Add a result
     */
    private void reportAdd(long docid) {
        int curIdx = mIdx;

        // When full, a docid no larger than the smallest kept result is dropped. Otherwise the
        // smallest is evicted first, so the count stays at or below QUERY_MAX.
        if(mResultsCount == QUERY_MAX) {
            if(docid <= mResults[mResultsCount-1]) {
                return;
            }
            else {
                reportRemove(mResults[mResultsCount-1]);
            }
        }

        assert mResultsCount < QUERY_MAX: mResultsCount + "";

        // Is this a row modification?
        int pos = LongArrays.binarySearchDescending(mResults, docid, curIdx, mResultsCount);
        if(pos >= 0) {
            mIdx = pos;
        }
        else {
            // Negative search results encode the insertion point as -(pos) - 1.
            mIdx = -pos - 1;
            LongArrays.insert(mResults, docid, mIdx, mResultsCount ++);
        }

        bulkUpdate(docid);
    }

    /**
     * Remove a result
     */
    private void reportRemove(long docid) {
        int pos = LongArrays.binarySearchDescending(mResults, docid, mIdx, mResultsCount);
        if (pos >= 0) {
            mIdx = pos;
            LongArrays.delete(mResults, mIdx, mResultsCount --);

            mDocidsToRemove[mRemoveCount++] = docid;
            // Flush once the pending changes exceed BATCH_MAX
            if(mRemoveCount + mAddCount > BATCH_MAX) {
                flush();
            }
        }
    }

    /**
     * Report that we have paused
     */
    private void reportPause() {
        // -1 is passed as the pause argument.
        mRL.reportPause(-1);
    }

    /**
     * Queue a docid to be reported as added.
     *
     * If the first batch reaches BATCH_MAX or the buffer is full,
     * report it right away.
     */
    private void bulkUpdate(long val) {
        mDocidsToAdd[mAddCount++] = val;
        // The first batch goes out once BATCH_MAX adds have accumulated so the listener sees early
        // results quickly. After that, adds go out only when the buffer fills or at a pause.
        if((mFirstBatch && mAddCount == BATCH_MAX) || (mAddCount == mDocidsToAdd.length)) {
            flush();
            mFirstBatch = false;
        }
    }

    //
    // Debugging
    //




    /**
     * Whether to fetch the raw summaries of added docids before reporting them
     */
    private static final boolean LOOKUP_SUMMARYMANAGER;


    /**
     * Dump the result timestamps to the file named by
     * the DOCINFO system property
     */
    private static FileWriter DOCINFO;
    static {
        final String outfile = System.getProperty("DOCINFO");
        if(outfile != null) {
            try {
                DOCINFO = new FileWriter(outfile, true);
            }
            catch(Exception e) {
                DOCINFO = null;
                LOGGER.log(Level.SEVERE, "Not generating DOCINFO in " + outfile, e);
            }
        }
        else {
            DOCINFO = null;
        }

        // The property name uses the facadeimpl package, not this class's package.
        LOOKUP_SUMMARYMANAGER = Boolean.getBoolean("st.ata.mc.facadeimpl.QueryRunner.LOOKUP_SUMMARYMANAGER");
    }


    /**
     * You don't have to call this
     * Debug function
     */
    private void debugDocinfo() throws IOException {
        if(DOCINFO == null) {
            return;
        }

        final StringBuffer sb = new StringBuffer();
        sb.append("start " + (new java.util.Date().getTime() / 1000) + "\n");
        for(int i = 0; i < mResultsCount; i ++) {
            // Results are written divided by 1000, one per line, after a line holding the current
            // time in seconds.
            sb.append(Long.toString(mResults[i]/1000));
            sb.append("\n");
        }
        DOCINFO.write(sb.toString());
        DOCINFO.flush();
    }

}
