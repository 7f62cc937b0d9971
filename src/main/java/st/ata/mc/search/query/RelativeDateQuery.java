package st.ata.mc.search.query;

import java.util.Calendar;

/**
 * A date given as a number of days from today, so "after:-7" means the last week. The date is
 * worked out each time it is asked for, as the start of that day in local time.
 */
public
class RelativeDateQuery
extends DateQuery
{
    private final long	mDays;

    public
    RelativeDateQuery(final int tag, final long d, final int lineno, final int colno, final int count, final String text)
    {
	super(tag, lineno, colno, count, text);
	mDays = d;
    }

    public
    long
    getDate()
    {
	// Computed on each call, so a query kept past midnight moves its bound.
	final Calendar c = Calendar.getInstance();
	c.set(Calendar.HOUR_OF_DAY, 0);
	c.set(Calendar.MINUTE, 0);
	c.set(Calendar.SECOND, 0);
	c.set(Calendar.MILLISECOND, 0);
	// Midnight first, then the shift: -7 gives the start of the day a week ago, and 0 gives the
	// start of today.
	c.add(Calendar.DAY_OF_MONTH, (int)mDays);
	return c.getTimeInMillis();
    }

    public
    boolean
    equals(Object obj)
    {
	if (obj == null
	    || !obj.getClass().equals(getClass()))
	    return false;
	RelativeDateQuery z = (RelativeDateQuery)obj;
	// Compares the number of days, not the computed date.
	return mTag == z.mTag && mDays == z.mDays;
    }

    public
    int
    hashCode()
    {
	// Values from the parser have at most 6 digits, so for them this cast and the one at 747 lose
	// nothing.
	return mTag ^ (int)mDays;
    }

    public
    String
    toString()
    {
	final String selector = (mTag == AFTER) ? "(after-rel " : "(before-rel ";
	return ((zDebug) ? selector.toUpperCase() : selector) + mDays + ")";
    }
};
