package st.ata.mc.search.query;

import st.ata.util.X;

/**
 * AFTER or BEFORE a date. Docids are creation times in milliseconds, so the date bounds the
 * docids.
 */
public abstract
class DateQuery
extends Query
{
    /** The date as the user wrote it. */
    public String	mText;

    protected
    DateQuery(final int tag, final int lineno, final int colno, final int count, final String text)
    {
	super(tag, lineno, colno, count);
	// Only the date tags, AFTER and BEFORE, are accepted.
	X.checkargs(isDate(tag));
	mText = text;
    }

    /** The date in milliseconds since 1970. */
    public abstract long getDate();

    public
    Query
    subqueryAt(int n)
    {
	// A date has no subqueries, so every n is out of range.
	throw new ArrayIndexOutOfBoundsException(n);
    }

    public  int	subqueryLength() { return 0; }

    public
    void
    zCheck()
    {
	X.checkargs(isDate(mTag));
    }
};
