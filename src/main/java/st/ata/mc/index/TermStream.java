/*
 * Base for term streams. It holds the open flag and, through the inherited v, the current term
 * that next and nextWith move. nextWith repeats next while the target sorts before v, and a stream
 * counts as empty once v is at or below MINTERMSTR. get, nextWith and isEmpty call checkOpen, so
 * using them after close fails.
 */
package st.ata.mc.index;

import st.ata.util.Text;
import st.ata.util.TextHeap;
import st.ata.util.X;

/** superclass for streams of terms */
public abstract class TermStream extends TextHeap.Element {

    protected boolean mOpen;    

    protected TermStream() {
        mOpen = true;
        v = MAXTERMSTR;
    }
    
    public Text get() {
        checkOpen();
        return v;    
    }

    /** read the next element. */
    public abstract Text next();

    /** advance the stream until reaching or passing the specified
     * term.
     */
    public Text nextWith(Text target) {
        checkOpen();
        // Stops at the first term that sorts at or before the target; a subclass's next has to
        // reach such a term for the loop to end.
        while (target.compareTo(v) < 0) {
            next();
        }
        return v;
    }

    public boolean isEmpty() {
        checkOpen();
        return v.compareTo(MINTERMSTR) <= 0;
    }

    public void close() { 
        mOpen = false;
    }
    
    protected final void checkOpen() {
        if (!mOpen) {
            X.fail("TermStream not open, class: " + getClass().getName());
        }
    }

    public static final Text MINTERMSTR = Text.EMPTY;

    private static final byte[] ASCII_BIGGEST = { (byte) 127 };
    public static final Text MAXTERMSTR = new Text(ASCII_BIGGEST);

    /**
     * Shared by all callers. Its close does nothing, so the singleton stays usable after any
     * caller closes it.
     */
    public static final TermStream EMPTY = new EmptyTermStream();

    protected static final TermStream[] EMPTY_ARRAY = new TermStream[0];

    private static class EmptyTermStream extends TermStream {

        private EmptyTermStream() { 
            // Starts at Text.EMPTY, the same value as MINTERMSTR, so isEmpty reports true from the
            // start.
            v = Text.EMPTY;
        }

        public Text next() {
            checkOpen();
            return MINTERMSTR;
        }

        public void close() {
            // do nothing
        }

        public String toString() {
            return "E";
        }
    }

    public String toString() {
        String result = super.toString();
        // lastIndexOf returns -1 when there is no dot, so l becomes 0 and the whole string is
        // kept.
        int l = 1+ result.lastIndexOf('.');
        return result.substring(l, result.length());
    }




}
