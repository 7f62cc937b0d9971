package st.ata.mc.applimpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import st.ata.mc.calendar.Event;
import st.ata.mc.index.Index;
import st.ata.mc.index.PostingStream;
import st.ata.mc.search.ParsedQuery;
import st.ata.util.LongVector;
import st.ata.util.SafeMode;

public class ExpansionManagerImpl implements ExpansionManager {

    /**
     * Translates an assigned docid -> "s:start:recdocid".
     */
    private final Map mAssignedDocids = new HashMap();  // Long -> String
    /**
     * Keeps track of the docid assigned for a recdocid:start.
     */
    private final Map mAssignedUidRecurrenceID = new HashMap(); // String -> Long
    private final EventSource mEventSource;
    private final long mAfter;
    private final long mBefore;

    ExpansionManagerImpl(EventSource eventSource, long after, long before) {
        mEventSource = eventSource;
        mAfter = after;
        mBefore = before;
    }

    /**
     * Returns a PostingStream that is expanded.
     * You can call docidToString for any docids received from the expanded
     * docids.
     */
    public PostingStream compile(final PostingStream docs, final Index index) {
        return new ExpandedQueryPostingStream(docs, index);
    }

    /**
     * Assigns a virtual docid to a synthetic event given by
     *(synth,recdocid).
     * @param recdocid docid of recurrence that generated the synthetic event.
     * @param synth The synthetic event.
     * @return The assigned docid.
     */
    private long assignDocid(final long recdocid, final Event.SyntheticEvent synth) {
        //  Reuse the docid already assigned to this recdocid:start; otherwise
        // take the highest docid below synth.end that is not yet in use.
        final Long result = (Long)mAssignedUidRecurrenceID.get(recdocid+":"+synth.start);
        if ( result != null )
            return result.longValue();
        // Searching downward from synth.end-1 picks a free docid just below the end value;
        // collisions step down by one until a free slot is found.
        Long docid = new Long(synth.end-1);
        for ( ;; ) {
            if ( mAssignedDocids.get(docid) == null ) {
                mAssignedDocids.put(docid, "s:"+synth.start+":"+recdocid);
                mAssignedUidRecurrenceID.put(recdocid+":"+synth.start, docid);
                return docid.longValue();
            }
            docid = new Long(docid.longValue()-1);
        }
    }

    public String docidToString(long docid) {
        // Multiples of 1000 are treated as plain docids and printed as numbers; any other value is
        // looked up as an assigned virtual docid, giving null if unknown.
        return docid%1000==0 ? Long.toString(docid) : (String)mAssignedDocids.get(new Long(docid));
    }


    /**
     * Manages expansion of recurrences into synthetic docids.
     */
    protected class Expander {
        private final LongVector mSynths = new LongVector();

        Expander() {
        }

        /**
         * Assigns docids to the synthetic events of a recurrence and
         * enqueues them.
         */
        void expandRecurrence(long recdocid, final Iterator synthIter) {
            while ( synthIter.hasNext() ) {
                final Event.SyntheticEvent synth = (Event.SyntheticEvent)synthIter
                    .next();
                final long docid = assignDocid(recdocid, synth);
                mSynths.addElement(docid);
            }
            //  Sorted ascending so that nextSynthDocid pops the largest
            // docid first.
            mSynths.sortAscending();
        }

        /**
         * Gets the next synthetic docid produced by the expander
         * @param beforeDocid Returns only docids that are greater than this
         * parameter.
         * @return The docid, or Long.MIN_VALUE
         */
        long nextSynthDocid(long beforeDocid) {
            final int index = mSynths.size() - 1;
            // A synthetic docid is returned only when it is larger than the next plain docid, so
            // the merged stream stays in descending order.
            if ( index >= 0 && mSynths.elementAt(index) > beforeDocid )
                return mSynths.removeElementAt(index);
            return Long.MIN_VALUE;
        }
    }

    /**
     * Queries that contain recurrence events need to be expanded.
     * The recurrence events in the results are replaced by docids of their
     * synthetic events, merged with the other results.
     */
    protected class ExpandedQueryPostingStream extends PostingStream {
        protected final Expander mExpander;
        private final PostingStream mNonSynthPS;

        ExpandedQueryPostingStream(PostingStream docs, Index index)  {
            mExpander = new Expander(); // Expanded Event sets
            // Every live, non-extinct recurrence in the index is collected once, so recurrences
            // can be matched against the query results.
            PostingStream allRec = getAllRecurrences(index);
            RecurrenceSplitter splitter = new RecurrenceSplitter(docs, allRec);   // split out recurrences from results
            mNonSynthPS = splitter.getNonSynthStream();
            _next();
        }

        /**
         * Gets all of the recurrences in the entire index.
         * @param index
         * @return ps of docids; each docid = a recurrence event.
         */
        protected PostingStream getAllRecurrences(Index index) {
            final ParsedQuery q = new ParsedQuery("doctype:calendar docsubtype:recurrence -tag:$F_Deleted -tag:extinct", null);
            final PostingStream allRec = q.compile(index);
            return allRec;
        }

        /**
         * Pushes the synthetic events into the result set so they can be
         * retrieved in next( ).
         */
        protected void pushRecurrence(long recDocid) {
            final Event rec = mEventSource.getEvent(recDocid);
            if ( rec != null ) {
                final Iterator synthIter = rec.getSyntheticIterator(mAfter, mBefore);
                mExpander.expandRecurrence(recDocid, synthIter);
            }
        }

        public void close() {
            super.close();
            mNonSynthPS.close();
        }

        public long next() {
            // Long.MIN_VALUE marks the end of the stream and stays there.
            if (v == Long.MIN_VALUE) return v;
            // The plain stream advances only when its own value was just returned, so a pending
            // synthetic docid is not skipped.
            if ( v == mNonSynthPS.get() )
                mNonSynthPS.next();
            return _next();
        }

        private long _next() {
            v = mExpander.nextSynthDocid(mNonSynthPS.get());
            if ( v == Long.MIN_VALUE )
                v = mNonSynthPS.get();
            // Values at or below mAfter end the stream; this compares docids directly with the
            // expansion's lower time bound.
            if ( v <= mAfter )
                v = Long.MIN_VALUE;
            return v;
        }

        protected class RecurrenceSplitter {
            private final PostingStream mNonSynthStream;

            RecurrenceSplitter(final PostingStream docs, final PostingStream allRecurrences) {
                mNonSynthStream = new PostingStream() {
                    {
                        _next();    // start with first non-recurrence
                    }

                    public void close() {
                        super.close();
                        docs.close();
                        allRecurrences.close();
                    }

                    public long next() {
                        // The current docid was already handed out, so the input stream moves
                        // forward before the next search.
                        docs.next();    // we always move forward, so pre-advance
                        return _next();
                    }

                    public long _next() {
                        for ( ;; ) {
                            // Docids that are also recurrences are expanded and skipped, so the
                            // plain stream never returns a recurrence itself.
                            long recDocid = allRecurrences.nextWith(docs.get());
                            if ( recDocid == Long.MIN_VALUE || recDocid != docs.get() )
                                break;
                            // Expansion happens only when bit 8 of SafeMode.queryMode() is set;
                            // otherwise recurrences are dropped without adding occurrences.
                            if ( (SafeMode.queryMode() & 8) != 0 )
                                pushRecurrence(recDocid);
                            docs.next();
                        }
                        v = docs.get();
                        return v;
                    }
                };
            }

            PostingStream getNonSynthStream() {
                return mNonSynthStream;
            }
        }
    }

    public interface EventSource {
        Event getEvent(long recDocid);
    }
}
