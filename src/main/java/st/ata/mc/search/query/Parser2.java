/*
 * Builds a Query tree from a parenthesized expression: SXParser turns the text into nested Object
 * arrays, and doIt walks them recursively. The head string of each array is looked up in a fixed
 * keyword table. The table entry gives the node's tag, its grammar shape and the array length
 * required, counting the head. Each node is built from its children, and an upper-case first
 * letter in the head marks the node for debug rendering.
 */
package st.ata.mc.search.query;

import st.ata.util.SXParser;

public
class Parser2
{
    static
    private
    class
    G
    {
	String   keyword;
	int	 tag;
	byte	 grammar;
	byte	 expectedLen;

	public
	G(String keyword, int tag, char grammar, int expectedLen)
	{
	    this.keyword     = keyword;
	    this.tag	     = tag;
	    this.grammar     = (byte)grammar;
	    this.expectedLen = (byte)expectedLen;
	}
    };

    /**
     * Lookup scans this table in order and stops at the first match. The matching index becomes
     * every node's colno.
     */
    private static G[] grammar =
    {
	new G("and",		Query.AND,		 'l', -1),
	new G("andnot",		Query.ANDNOT,		'2',  3),
	new G("not",		Query.NOT,		's',  2),
	new G("or",		Query.OR,		'l', -1),

	new G("after-abs",	Query.AFTER,		'd',  2),
	new G("after-rel",	Query.AFTER,		'd',  2),
	new G("before-abs",	Query.BEFORE,		'd',  2),
	new G("before-rel",	Query.BEFORE,		'd',  2),

	new G("body",		Query.SELBODY,		's',  2),
	new G("folder",		Query.SELFOLDER,	's',  2),
	new G("from",		Query.SELFROM,		's',  2),
	new G("person",		Query.SELPERSON,	's',  2),
	new G("subject",	Query.SELSUBJECT,	's',  2),
	new G("tag",		Query.SELTAG,		's',  2),
	new G("to-cc",		Query.SELTOCC,		's',  2),

	new G("expand",		Query.WORDEXPAND,	'w',  2),
	new G("word",		Query.WORDSIMPLE,	'w',  2),
	new G("quoted",		Query.WORDQUOTED,	'w',  2) 
    };

    static
    public
    Query
    doIt(String q)
    {
	Object sx  = new SXParser().parse(q);
	return doIt(sx);
    }

    static
    public
    Query
    doIt(Object input)
    {
	// The input must be an Object array whose first element is a String keyword; anything else
	// fails with a cast exception.
	Object[] in = (Object[])input;

	String s = (String)in[0];
	int i;
	for (i = 0; i < grammar.length; i++)
	{
	    if (s.equalsIgnoreCase(grammar[i].keyword))
	    {
		break;
	    }
	}
	if (i == grammar.length)
	{
	    throw new RuntimeException();
	}
	// A negative expectedLen, used only by "and" and "or", allows any number of children,
	// including none.
	if (grammar[i].expectedLen > 0 && in.length != grammar[i].expectedLen)
	{
	    throw new RuntimeException();
	}

	// "TAG" and "Tag" select the same entry as "tag" but set zDebug, which makes toString print
	// the keyword in upper case.
	final boolean debug = Character.isUpperCase(s.charAt(0));
	final int	tag    = grammar[i].tag;

	// Every node built here gets lineno 1, the table index as colno, and count 0.
	Query result;
	switch (grammar[i].grammar)
	{
	    case '2':
	    {
		Object[] subs;
		subs = (Object[])in[1];
		Query[] l1 = new Query[subs.length];
		for (int k = 0; k < subs.length; k++)
		{
		    l1[k] = doIt(subs[k]);
		}

		subs = (Object[])in[2];
		Query[] l2 = new Query[subs.length];
		for (int k = 0; k < subs.length; k++)
		{
		    l2[k] = doIt(subs[k]);
		}

		result  = new TwoListQuery(l1,l2,1,i,0);
		break;
	    }

	    case 'd':
	    {
		// The date argument must parse as a long, otherwise a NumberFormatException is thrown; the
		// keyword's "abs" or "rel" ending picks the query class.
		long   d = Long.parseLong((String)in[1]);
		if (grammar[i].keyword.endsWith("abs"))
		{
		    result = new AbsoluteDateQuery(tag,d,1,i,0,"");
		}
		else
		{
		    result = new RelativeDateQuery(tag,d,1,i,0,"");
		}
		break;
	    }
	    case 'l':
	    {
		// Children follow the head, so {"or", a, b} yields a CompoundQuery of two subqueries.
		final Query[] v = new Query[in.length-1];
		for (int k = 1; k < in.length; k++)
		{
		    v[k-1] = doIt(in[k]);
		}
		result = new CompoundQuery(tag,v,1,i,0);
		break;
	    }
	    case 's':
	    {
		result = new UnaryQuery(tag,doIt(in[1]),1,i,0);
		break;
	    }
	    case 'w':
	    {
		result = new WordQuery(tag, ((String)in[1]), 1,i,0);
		// Validates the word at once, so for example an expand word containing a digit fails here.
		result.zCheck();
		break;
	    }

	    default:
		throw new RuntimeException();
	}

	result.zDebug = debug;
	return result;
    }
};
