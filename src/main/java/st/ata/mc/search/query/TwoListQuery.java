/*
 * An ANDNOT node that holds the positive and negative arrays as passed, without copying them.
 * Equality and hashing look only at the two lists, since the tag is set to ANDNOT in the
 * constructor. subqueryAt and subqueryLength expose both lists as one sequence, so code that walks
 * any Query's children reaches the negative terms too.
 */
package st.ata.mc.search.query;

import java.util.Arrays;

import st.ata.util.X;

/**
 * ANDNOT: the documents matching every query of the first list and none of the second.
 */
public
class TwoListQuery
extends Query
{
    public
    TwoListQuery(final Query[] positive, final Query[] negative, final int lineno, final int colno, final int count)
    {
	super(ANDNOT, lineno, colno, count);
	this.positive = positive;
	this.negative = negative;
    }

    public
    boolean
    equals(Object obj)
    {
	if (obj == null
	    || !obj.getClass().equals(getClass()))
	    return false;
	TwoListQuery z = (TwoListQuery)obj;
	return Arrays.equals(positive, z.positive) && Arrays.equals(negative, z.negative);
    }

    public
    int
    hashCode()
    {
	// Multiplying the negative list's hash by 31 makes swapped lists, such as ([a],[b]) against
	// ([b],[a]), usually hash differently.
	return Arrays.hashCode(positive) ^ (31 * Arrays.hashCode(negative));
    }

    public
    String
    toString()
    {
	final StringBuffer b = new StringBuffer();
	// Prints both lists in groups, for example (andnot (a b) (c)).
	b.append((zDebug) ? "(ANDNOT (" : "(andnot (");
	append(b, positive);
	b.append(") (");
	append(b, negative);
	b.append("))");
	return b.toString();
    }

    private static
    void
    append(final StringBuffer b, final Query[] list)
    {
	for (int i = 0; i < list.length; i++)
	{
	    if (i > 0)
		b.append(' ');
	    b.append(list[i].toString());
	}
    }

    /**
     * The subqueries are numbered through the first list, then the second.
     */
    public
    Query
    subqueryAt(int n)
    {
	// With 2 positive and 1 negative subquery, n=2 gives negative[0]. An n at or past the total
	// overruns the negative array and throws.
	return (n < positive.length) ? positive[n] : negative[n - positive.length];
    }

    public
    int
    subqueryLength()
    {
	return positive.length + negative.length;
    }

    public
    void
    zCheck()
    {
	X.checkargs(mTag == ANDNOT);
	super.zCheck();
    }


    public Query[]	positive;
    public Query[]	negative;
};
