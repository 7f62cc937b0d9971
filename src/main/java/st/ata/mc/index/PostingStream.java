package st.ata.mc.index;

import st.ata.util.Heap;
import st.ata.util.X;

/** superclass for streams of docids, read in descending order. */
public abstract class PostingStream extends Heap.Element {

    protected boolean mOpen;

    /**
     * A stream starts open, with v preset to Long.MAX_VALUE until a subclass reads its first
     * docid; Long.MIN_VALUE marks an exhausted stream.
     */
    protected PostingStream() {
        mOpen = true;
        v = Long.MAX_VALUE;
    }

    public long get() {
        checkOpen();
        return v;
    }

    /** read the next element. */
    public abstract long next();

    /** advance the stream until reaching or passing the specified docid. */
    public long nextWith(long target) {
        checkOpen();
        // Docids descend, so stepping stops at the first one not above target. An exhausted
        // stream's Long.MIN_VALUE always stops it.
        while (target < v) {
            next();
        }
        return v;
    }

    public boolean isEmpty() {
        checkOpen();
        return v == Long.MIN_VALUE;
    }

    public void close() {
        mOpen = false;
    }

    protected final void checkOpen() {
        if (!mOpen) {
            // Every read checks this, so any use after close fails at once.
            X.fail("PostingStream not open, class: " + getClass().getName());
        }
    }

    public static final PostingStream EMPTY = new EmptyPostingStream();

    public static final PostingStream[] EMPTY_ARRAY = new PostingStream[0];

    /**
     * It holds Long.MIN_VALUE from the start, so it is empty without ever reading.
     */
    private static class EmptyPostingStream extends PostingStream {

        private EmptyPostingStream() {
            v = Long.MIN_VALUE;
        }

        public long next() {
            checkOpen();
            return Long.MIN_VALUE;
        }

        /**
         * EMPTY is one shared instance, so closing it must leave it usable.
         */
        public void close() {
            // do nothing
        }

        public String toString() {
            return "E";
        }
    }

    public String toString() {
        String result = super.toString();
        // Keeps what follows the last dot of the inherited text, so a.b.C@1f gives C@1f.
        int l = 1 + result.lastIndexOf('.');
        return result.substring(l, result.length());
    }
}
