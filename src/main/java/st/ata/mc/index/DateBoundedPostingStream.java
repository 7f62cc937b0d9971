/*
 * Wraps a descending docid stream and cuts it to [after, before). The constructor jumps straight
 * to the first docid below before, and every read maps a docid under after to Long.MIN_VALUE,
 * which ends the stream. newInstance skips the wrapper for an unbounded window and returns the
 * shared empty stream when the window or the input is empty.
 */
package st.ata.mc.index;

/**
 * Keeps the docids of a stream that lie in [after, before). Docids are creation times, so this
 * bounds a stream by date.
 */
public class DateBoundedPostingStream extends PostingStream {

    private final PostingStream mStream;

    private final long mAfter;

    private DateBoundedPostingStream(long after, long before, PostingStream ps) {
        mStream = ps;
        mAfter = after;
        // before - 1 because nextWith stops at the first docid at or below its target; with before
        // 100 the stream starts at 99 or lower.
        v = bound(ps.nextWith(before - 1));
    }

    private long bound(long docid) {
        return (docid < mAfter) ? Long.MIN_VALUE : docid;
    }

    public long next() {
        checkOpen();
        // Once exhausted, the stream stays exhausted without reading the inner stream again.
        if (Long.MIN_VALUE == v) {
            return Long.MIN_VALUE;
        }
        v = bound(mStream.next());
        return v;
    }

    public long nextWith(long target) {
        checkOpen();
        if (v <= target) {
            return v;
        }
        v = bound(mStream.nextWith(target));
        return v;
    }

    public void close() {
        mStream.close();
        super.close();
    }

    public String toString() {
        return "DateBounded[" + mStream.toString() + "]";
    }

    public static PostingStream newInstance(long after, long before, PostingStream ps) {
        if (after == Long.MIN_VALUE && before == Long.MAX_VALUE) {
            return ps;
        }
        if (after >= before || ps.isEmpty()) {
            ps.close();
            return PostingStream.EMPTY;
        }
        return new DateBoundedPostingStream(after, before, ps);
    }
}
