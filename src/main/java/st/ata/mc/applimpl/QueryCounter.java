/*
 * Counts, per named query, how the number of matching documents changes between the old and new
 * index of each index pair, and passes the summed changes to a QueryCountListener. doAction first
 * resets the listener with the query keys, then loops until an exception ends it. Each pair is
 * pulled from the iterator, and every query is compiled against both indexes and merged by
 * process, with the deltas accumulating. Whenever the iterator reports it would block, the
 * accumulated deltas are reported and zeroed. Cancelling closes the iterator.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelableRunnable;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexPair;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.search.ParsedQuery;

public class QueryCounter extends CancelableRunnable {

  private static final Logger LOGGER =
      Logger.getLogger(QueryCounter.class.getName());

  private final IndexPairIterator mIndexPairIterator;
  private final String[] mQueryKeys;
  private final ParsedQuery[] mQueries;
  private final QueryCountListener mRL;

  public QueryCounter(
    IndexPairIterator ip,
    Map queries,
    QueryCountListener l
  ) {
    super(l);
    mIndexPairIterator = ip;
    // keySet and values of the same map are read in the same order, so mQueryKeys[i] names
    // mQueries[i] and indexes deltas[i].
    mQueryKeys = (String[])queries.keySet().toArray(
      new String[queries.size()]
    );
    mQueries = (ParsedQuery[])queries.values().toArray(
      new ParsedQuery[queries.size()]
    );
    mRL = l;
  }

  public void doAction() throws IOException, InterruptedException {
    // Long.MIN_VALUE means no timing window is open; the first pair after a report starts one.
    long start = Long.MIN_VALUE;
    mRL.reset(mQueryKeys);
    PostingStream olddocs = null;
    PostingStream newdocs = null;
    int deltas[] = new int[mQueryKeys.length];
    try {
      // The loop has no normal exit; it ends only when an exception escapes, and an
      // InterruptedException also closes any open streams and the iterator.
      while(true) {
        IndexPair pair = mIndexPairIterator.nextIndexPair();
        if(start == Long.MIN_VALUE) {
          start = System.currentTimeMillis();
        }
        Index oldIndex = pair.getOldIndex();
        Index newIndex = pair.getNewIndex();
        for(int i = 0, len = mQueries.length; i < len; i++) {
          final ParsedQuery pq = mQueries[i];
          // iterate over the queries, computing a postingstream over newdocs and olddocs
          olddocs = pq.compile(oldIndex);
          try {
            newdocs = pq.compile(newIndex);
            try {
              deltas[i] += process(olddocs, newdocs);
            } finally {
              newdocs.close();
              // Nulling each stream after closing stops the InterruptedException handler from
              // closing it a second time.
              newdocs = null;
            }
          } finally {
            olddocs.close();
            olddocs = null;
          }
        }
        // report the accumulated deltas once no more index pairs are ready
        if (mIndexPairIterator.willBlock()) {
          long end = System.currentTimeMillis();
          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("QueryCounter thread " +
                        Thread.currentThread().getName() + " threadId:" +
                Integer.toHexString(hashCode()) +
                        " executed count in " +
                        (end - start) + " milliseconds on updated indexes");
          }
          start = end;
          mRL.updateCount(mQueryKeys, deltas);
          // A fresh array is allocated instead of zeroing, so the array just handed to updateCount
          // is not changed afterwards.
          deltas = new int[deltas.length];
          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("QueryCounter thread " +
                        Thread.currentThread().getName() + " threadId:" +
                    Integer.toHexString(hashCode()) +
                    " updated listener in " +
                        (System.currentTimeMillis() - start) +
                    " milliseconds on updated indexes");
          }
          start = Long.MIN_VALUE;
        }
      }
    } catch (InterruptedException e) {
      if(olddocs != null) {
        olddocs.close();
      }
      if(newdocs != null) {
        newdocs.close();
      }
      if(mIndexPairIterator != null) mIndexPairIterator.close();
      throw e;
    } catch (RuntimeException e) {
      LOGGER.log(Level.SEVERE, "Facade crashed", e);
      throw e;
    }
  }

  protected void onCancel() {
    if(mIndexPairIterator != null) mIndexPairIterator.close();
  }

  /**
   * Merges the two posting streams and returns the change in match count.
   */
  private int process(PostingStream olddocs, PostingStream newdocs) {
    int delta = 0;
    long olddocid = olddocs.get();
    long newdocid = newdocs.get();
    // Assumes both streams yield descending ids, with the value returned after exhaustion ordering
    // below real ids so the other side drains. A doc only in the new index gives +1, one only in
    // the old index gives -1, and one in both gives 0. Example: old {3,5}, new {5,7} gives 0.
    while (!olddocs.isEmpty() || !newdocs.isEmpty()) {
      if(olddocid == newdocid) {
        olddocid = olddocs.next();
        newdocid = newdocs.next();
      } else if(olddocid < newdocid) {
        delta++;
        newdocid = newdocs.next();
      } else if(newdocid < olddocid) {
        delta--;
        olddocid = olddocs.next();
      }
    }
    return delta;
  }
}
