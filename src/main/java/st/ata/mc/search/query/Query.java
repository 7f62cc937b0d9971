/*
 * Abstract root of the query tree. It defines the integer tags for every node kind, the parse
 * position each node records, and a debug flag that controls upper-case rendering. Subclasses
 * supply equality and access to their children by index. zEquals and zCheck use that child access
 * to walk the whole tree.
 */
package st.ata.mc.search.query;

import java.util.Vector;

public abstract
class Query
{
    /**
     * The range tests depend on the tags' numeric order below. Inserting a tag inside a range
     * changes which kinds these predicates accept.
     */
    static public final boolean isTerm    (int tag)	{ return AFTER <= tag && tag <= WORDQUOTED; }
    static public final boolean isTagTerm (int tag)     { return (tag == SELTAG     || 
				                          tag == SELFOLDER || 
				                          tag == SELGENERIC_TAG ||
							  tag == SELGENERIC_TERM); }
    static public final boolean isDate    (int tag)	{ return tag == AFTER || tag == BEFORE; }
    /**
     * This range also includes SELCOLLECTION, SELDOCTYPE, SELOBJECTID and both generic selector
     * tags.
     */
    static public final boolean isSelector(int tag)	{ return SELBODY <= tag && tag <= SELPERSON; }
    static public final boolean isWord	  (int tag)	{ return WORDEXPAND <= tag && tag <= WORDQUOTED; }

    static public final int AND 		= 1001;
    static public final int ANDNOT	        = 1002;
    static public final int NOT		        = 1003;
    static public final int OR		        = 1004;
    static public final int AFTER		= 1005;
    static public final int BEFORE	        = 1006;
    static public final int SELBODY	        = 1007;
    static public final int SELCOLLECTION	= 1008;
    static public final int SELDOCTYPE	        = 1009;
    static public final int SELFOLDER           = 1010;
    static public final int SELGENERIC_TAG	= 1011;
    static public final int SELGENERIC_TERM 	= 1012;
    static public final int SELFROM	        = 1013;
    static public final int SELOBJECTID	        = 1014;
    static public final int SELSUBJECT	        = 1015;
    static public final int SELTAG              = 1016;
    static public final int SELTOCC	        = 1017;
    static public final int SELPERSON	        = 1018;
    static public final int WORDEXPAND	        = 1019;
    static public final int WORDSIMPLE	        = 1020;
    static public final int WORDQUOTED	        = 1021;
    static public final int QZDEBUG         	= 1022;

    static public final int FIRSTTAG = AND;
    static public final int LASTTAG  = QZDEBUG;
    

    /**
     * The tag is fixed at construction; the constructor that takes no arguments sets it and all
     * three position fields to -1.
     */
    public     final int	mTag;
    public     final int    mParseLineno;
    public     final int    mParseColno;
    public     final int    mParseCount;

    /**
     * Set on a node after construction; it changes only how toString renders, not equals.
     */
    public boolean zDebug;

    static public final Query[] aQArray = new Query[0];

    static public Query[] toArray(Vector v)
    {
	// The shared empty array gives toArray its element type; the vector must hold only Query
	// instances.
	return (Query[])v.toArray(aQArray);
    }

    private
    Query()
    {
	mTag	     = -1;
	mParseLineno = -1;
	mParseColno  = -1;
	mParseCount  = -1;
    }

    protected
    Query(final int tag, final int lineno, final int colno, final int count)
    {
	mTag         = tag;
	mParseLineno = lineno;
	mParseColno  = colno;
	mParseCount  = count;
    }

    public abstract Query subqueryAt(int i);
    public abstract int	  subqueryLength();

    //-----------------------------------------------------------
    // zEquals() is equals() that also compares the zDebug flags of the whole tree.
    public abstract boolean equals	(Object obj);
    public abstract int	    hashCode	();

    public
    boolean
    zEquals(Object anObject)
    {
	// Evaluation order matters: zDebugEquals runs only after equals and the type check succeed.
	return (equals(anObject) 
		&& anObject instanceof Query 
		&& zDebugEquals((Query)anObject));
    }

    private
    boolean
    zDebugEquals(final Query anObject) // Used for zEquals().
    {
	// Walks both trees in parallel and stops at the first mismatch. It indexes the other tree by
	// this tree's child count, which is why it runs only after equals has matched.
	boolean result   = (zDebug == anObject.zDebug);
	final int l = subqueryLength();
	for (int i = 0; result && i < l; i++)
	{
	    result &= subqueryAt(i).zDebugEquals(anObject.subqueryAt(i));
	}
	return result;
    }

    //-----------------------------------------------------------
    /**
     * Sanity check of this query and all its subqueries.
     */
    public 
    void
    zCheck()
    {
	// The default check only recurses into children; subclasses add their own tag rules.
	final int l = subqueryLength();
	for (int i = 0; i < l; i++)
	{
	    subqueryAt(i).zCheck();
	}
    }
};
