/*
 * A date query fixed to one millisecond time, so equality, hashing and the printed form depend
 * only on the tag and that time.
 */
package st.ata.mc.search.query;

/**
 * A date given as a point in time.
 */
public
class AbsoluteDateQuery
extends DateQuery
{
    private final long	mDate;

    public
    AbsoluteDateQuery(final int tag, final long d, final int lineno, final int colno, final int count, final String text)
    {
	super(tag, lineno, colno, count, text);
	mDate = d;
    }

    public long getDate() { return mDate; }

    public
    boolean
    equals(Object obj)
    {
	if (obj == null
	    || !obj.getClass().equals(getClass()))
	    return false;
	AbsoluteDateQuery z = (AbsoluteDateQuery)obj;
	return mTag == z.mTag && mDate == z.mDate;
    }

    public
    int
    hashCode()
    {
	// Folds the 64-bit date into an int by XOR of its two halves, as Long.hashCode does, then
	// mixes in the tag.
	return mTag ^ (int)(mDate ^ (mDate >>> 32));
    }

    public
    String
    toString()
    {
	final String selector = (mTag == AFTER) ? "(after-abs " : "(before-abs ";
	return ((zDebug) ? selector.toUpperCase() : selector) + mDate + ")";
    }
};
