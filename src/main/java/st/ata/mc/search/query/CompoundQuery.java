/*
 * An AND or OR node over an array of subqueries of its own, which the constructor fills from the
 * caller's array. Equality and hashing compare the tag and the subqueries element by element in
 * order, so (and a b) and (and b a) are not equal. toString prints the nested form, such as (and a
 * (or b c)), calling each subquery's toString in turn.
 */
package st.ata.mc.search.query;

import java.util.Arrays;

import st.ata.util.X;

/**
 * An AND or OR of two or more subqueries.
 */
public
class CompoundQuery
extends Query
{
    public
    CompoundQuery(final int tag, final Query[] subqueries, final int lineno, final int colno, final int count)
    {
	super(tag, lineno, colno, count);
	X.checkargs(tag == AND || tag == OR);
	// Copied into a Query[], since a WordQuery[] argument could not take the compounds that
	// precompiling puts in its place.
	this.subqueries = new Query[subqueries.length];
	System.arraycopy(subqueries, 0, this.subqueries, 0, subqueries.length);
    }

    public
    boolean
    equals(Object obj)
    {
	if (obj == null
	    || !obj.getClass().equals(getClass()))
	    return false;
	CompoundQuery z = (CompoundQuery)obj;
	return mTag == z.mTag && Arrays.equals(subqueries, z.subqueries);
    }

    public
    int
    hashCode()
    {
	return mTag ^ Arrays.hashCode(subqueries);
    }

    public
    String
    toString()
    {
	final String selector = (mTag == AND) ? "(and" : "(or";
	final StringBuffer b = new StringBuffer();
	b.append((zDebug) ? selector.toUpperCase() : selector);
	for (int i = 0; i < subqueries.length; i++)
	{
	    b.append(' ');
	    b.append(subqueries[i].toString());
	}
	b.append(')');
	return b.toString();
    }

    public
    Query
    subqueryAt(int n)
    {
	return subqueries[n];
    }

    public
    int
    subqueryLength()
    {
	return subqueries.length;
    }

    public
    void
    zCheck()
    {
	X.checkargs(mTag == AND || mTag == OR);
	// The constructor checks only the tag, so an empty subquery list is caught here and not when
	// the node is built.
	X.checkargs(subqueries.length > 0);
	super.zCheck();
    }


    public Query[]	subqueries;
};
