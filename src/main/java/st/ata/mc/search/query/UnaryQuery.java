/*
 * Query node that applies NOT or a named selector to exactly one child query. Its single child is
 * exposed as index 0. Equality compares the tag and the child, and toString renders the node as
 * (keyword child).
 */
package st.ata.mc.search.query;

import st.ata.util.X;

public
class UnaryQuery
extends Query
{
    public UnaryQuery(final int tag, final Query subquery, final int lineno, final int colno, final int count)
    {
	super(tag, lineno, colno, count);
	// Accepts NOT or any tag in the isSelector range, generic selector tags included.
	X.checkargs(tag == NOT || isSelector(tag));
	this.subquery = subquery;
    }

    public
    boolean
    equals(Object obj)
    {
	// Requires the exact same class, so a subclass instance never equals a plain UnaryQuery.
	if (obj == null
	    || !obj.getClass().equals(getClass()))
	    return false;
	UnaryQuery z = (UnaryQuery)obj;
	return mTag == z.mTag && subquery.equals(z.subquery);
    }

    public
    int
    hashCode()
    {
	// Only the child is hashed; equal nodes have equal children, so this stays consistent with
	// equals.
	return subquery.hashCode();
    }

    public
    String
    toString()
    {
	final String selector;
	switch (mTag)
	{
	    case NOT:         selector = "(not ";         break;
	    case SELBODY:     selector = "(body ";        break;
	    case SELCOLLECTION:selector= "(collection ";  break;
	    case SELDOCTYPE:selector=    "(doctype ";     break;
	    case SELFOLDER:   selector = "(folder ";      break;
	    case SELFROM:     selector = "(from ";        break;
	    case SELOBJECTID: selector = "(objectid ";    break;
	    case SELSUBJECT:  selector = "(subject ";     break;
	    case SELTAG:      selector = "(tag ";         break;
	    case SELTOCC:     selector = "(to-cc ";       break;
	    case SELPERSON:   selector = "(person ";      break;
	    default:
		throw new RuntimeException();
	}
	// For a SELTAG node over the word blue this gives "(tag (word \"blue\"))", or "(TAG ..." when
	// zDebug is set.
	final String sel = (zDebug) ? selector.toUpperCase() : selector;

	final StringBuffer b = new StringBuffer();
			   	   b.append(sel);
			   	   b.append(subquery.toString());
			   	   b.append(')');

	return b.toString();
    }

    public
    Query
    subqueryAt(int n)
    {
	// Any index other than 0 throws, matching subqueryLength of 1.
	if (n != 0)
	{
	    throw new ArrayIndexOutOfBoundsException(n);
	}
	return subquery;
    }

    public
    int
    subqueryLength()
    {
	return 1;
    }

    public
    void
    zCheck()
    {
	// Narrower than the constructor's check: SELGENERIC_TAG and SELGENERIC_TERM are not in this
	// list.
	X.checkargs(mTag == NOT			
			|| mTag == SELBODY	
			|| mTag == SELFOLDER	
			|| mTag == SELFROM	
			|| mTag == SELSUBJECT	
			|| mTag == SELTAG	
			|| mTag == SELTOCC	
			|| mTag == SELPERSON	
			|| mTag == SELCOLLECTION
			|| mTag == SELDOCTYPE
			|| mTag == SELOBJECTID);
	subquery.zCheck();
    }


    public Query	subquery;
};
