/*
 * Turns a parsed Query tree into nested HashtableAList maps keyed by "type", "glue", "selector",
 * "word" and "queries". The public entry point dispatches on the query's class. It hands child
 * queries to parseQuery, which dispatches the same way but throws where the entry point returns
 * null. Compound, unary, word and date nodes each get their own builder, and the string-valued
 * fields come from shared helpers. The helpers turn numeric Query tags into selector names, glue
 * words, word text and date strings, and they throw on tags they do not list.
 */
package st.ata.mc.search;

import st.ata.mc.search.query.CompoundQuery;
import st.ata.mc.search.query.DateQuery;
import st.ata.mc.search.query.GenericSelectorQuery;
import st.ata.mc.search.query.Query;
import st.ata.mc.search.query.UnaryQuery;
import st.ata.mc.search.query.WordQuery;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class QueryForm
{
    /**
     * The order of the checks matters: a GenericSelectorQuery is a UnaryQuery, so it goes to
     * unaryQuery. Any query that is none of the four kinds gives null instead of an exception.
     */
    static AList asAList(final Query aQuery)
    {
	if (aQuery instanceof CompoundQuery)
	{
	    return asAList((CompoundQuery)aQuery);
	}
	else
	if (aQuery instanceof UnaryQuery)
	{
	    return unaryQuery((UnaryQuery)aQuery);
	}
	else
	if (aQuery instanceof WordQuery)
	{
	    return wordQuery((WordQuery)aQuery);
	}
	else
	if (aQuery instanceof DateQuery)
	{
	    return dateQuery((DateQuery)aQuery);
	}
	else
	{
	    return null;
	}
    }

    /**
     * A top-level compound keeps its CompoundQuery form even with a single subquery. A null or
     * empty subquery array leaves out the "queries" key.
     */
    private static AList asAList(CompoundQuery aQuery)
    {
	final AList result = new HashtableAList();
	result.putString("type", "CompoundQuery");
	result.putString("glue", getGlue(aQuery));
	final Query[] queries = aQuery.subqueries;
	if (queries != null && queries.length > 0)
	{
	    // Problem: If there is 1 entry, maybe it should not be turned into an AList array ...
	    final AList[] sublist = new AList[queries.length];
	    for (int i = 0; i < queries.length; i++)
	    {
		// Children go through parseQuery, so a nested compound with one subquery collapses into
		// that subquery's own form.
		sublist[i] = parseQuery(queries[i]);
	    }
	    result.putAListArray("queries", sublist);
	}
	return result;
    }

    /**
     * Nested counterpart of asAList: the same dispatch, but compounds go to compoundQuery and
     * unknown kinds throw rather than return null.
     */
    private static AList parseQuery(final Query aQuery)
    {
	if (aQuery instanceof UnaryQuery)
	{
	    return unaryQuery((UnaryQuery)aQuery);
	}
	else
	if (aQuery instanceof CompoundQuery)
	{
	    return compoundQuery((CompoundQuery)aQuery);
	}
	else
	if (aQuery instanceof WordQuery)
	{
	    return wordQuery((WordQuery)aQuery);
	}
	else
	if (aQuery instanceof DateQuery)
	{
	    return dateQuery((DateQuery)aQuery);
	}
	else
	{
	    throw new RuntimeException("Unknown query " + aQuery);
	}
    }

    private static AList dateQuery(final DateQuery aQuery)
    {
	final AList result = new HashtableAList();
	result.putString("type", "DateQuery");
	result.putString("word", getDate(aQuery));
	return result;
    }

    private static AList wordQuery(final WordQuery aQuery)
    {
	final AList result = new HashtableAList();
	result.putString("type", "WordQuery");
	result.putString("word", getWord(aQuery));
	return result;
    }

    private static AList compoundQuery(final CompoundQuery aQuery)
    {
	final AList result = new HashtableAList();
	// Single-child collapse, for example an AND holding only the word "blue" becomes
	// {"type"="WordQuery", "word"="blue"} with no glue entry.
	if (aQuery.subqueries.length == 1)
	{
	    return parseQuery(aQuery.subqueryAt(0));
	}
	else
	{
	    result.putString("type", "CompoundQuery");
	    result.putString("glue", getGlue(aQuery));
	    final AList[] queries = new AList[aQuery.subqueries.length];
	    for (int i = 0; i < aQuery.subqueries.length; i++)
	    {
		queries[i] = parseQuery(aQuery.subqueries[i]);
	    }
	    result.putAListArray("queries", queries);
	}

	return result;
    }

    /**
     * Builds type "UnaryQuery" plus a selector, with either a "word" string or a one-element
     * "queries" array for a structured subquery. For example, a SELTAG query over the simple word
     * blue gives {"type"="UnaryQuery", "selector"="tag", "word"="blue"}.
     */
    private static AList unaryQuery(final UnaryQuery aQuery)
    {
	final AList result = new HashtableAList();
	final String selector;
	// This must be tested before the tag-based path: GenericSelectorQuery is a UnaryQuery subclass
	// whose selector name is held in mSelector rather than derived from mTag.
	if (aQuery instanceof GenericSelectorQuery)
	{
	    final GenericSelectorQuery gsq = (GenericSelectorQuery)aQuery;
	    result.putString("selector", gsq.mSelector);
	    result.putString("type", "UnaryQuery");
	    // a- "tag:blue-star"  {"selector"="tag",
	    //			    "word"="blue",
	    //			    "negate"="false"}
	    if (aQuery.subquery instanceof WordQuery)
	    {
		result.putString("word", gsq.selectee((WordQuery)(gsq.subquery)));
	    }
	    else if (aQuery.subquery instanceof CompoundQuery)
	    {
		final CompoundQuery cq = (CompoundQuery)aQuery.subquery;
		result.putAListArray("queries", new AList[] { compoundQuery(cq)});
	    }
	    else
	    {
		throw new RuntimeException("Cannot process " + aQuery);
	    }
	}
	else
	{
	    // getSelector throws for tags it does not map, such as SELGENERIC_TAG or SELGENERIC_TERM.
	    selector = getSelector(aQuery);
	    result.putString("type", "UnaryQuery");
	    result.putString("selector", selector);
	    {
		final Query subquery = aQuery.subquery;
		// A subquery of a kind not tested below, such as a TwoListQuery, leaves only "type" and
		// "selector" in the result.
		if (subquery instanceof CompoundQuery)
		{
		    result.putAListArray("queries", new AList[] { compoundQuery((CompoundQuery)subquery)});
		}
		else
		if (subquery instanceof WordQuery)
		{
		    result.putString("word", getWord((WordQuery)subquery));
		}
		else
		if (subquery instanceof DateQuery)
		{
		    result.putString("word", getDate((DateQuery)subquery));
		}
		else
		if (subquery instanceof GenericSelectorQuery)
		{
		    final GenericSelectorQuery gsq = (GenericSelectorQuery)subquery;
		    // The only generic-selector child accepted is a word under NOT. The negation becomes a
		    // leading "-" on the word: with an empty mPrefix and the word blue, "word" is "-blue".
		    if (gsq.subquery instanceof WordQuery && aQuery.mTag == Query.NOT)
		    {
			// not:blue-star =>
			//  UnaryQuery
			//   subquery =
			//    GenericSelectorQuery		)
			//	  subquery =			) 1st clause
			//	    btree (blue)		)  in GSQ.select
			//	  mPrefix = ""			)
			//      mSub..r = '*'			)
			//    mPrefix = ""			) 2nd clause
			//    mSubpfx = '*'			) in GSQ.select
		        result.putString("word", "-" + gsq.mPrefix + getWord((WordQuery)gsq.subquery));
			// This puts the generic selector's name under the same key that already holds "not".
			result.putString("selector", gsq.mSelector);
		    }
		    else
		    {
			throw new RuntimeException("Cannot process " + aQuery);
		    }
		}
		else
		if (subquery instanceof UnaryQuery)
		{
		    // A nested plain UnaryQuery is converted recursively and wrapped in a one-element
		    // array.
		    final UnaryQuery uq = (UnaryQuery)subquery;
		    result.putAListArray("queries", new AList[] { unaryQuery(uq) });
		}
	    }
	}
	return result;
    }

    /**
     * Maps each fixed selector tag to the lower-case keyword that UnaryQuery.toString also prints.
     * Any other tag throws.
     */
    private static String getSelector(final UnaryQuery aQuery)
    {
	final String selector;
	switch (aQuery.mTag)
	{
	    case Query.NOT:
		selector = "not";
		break;
	    case Query.SELBODY:
		selector = "body";
		break;
	    case Query.SELCOLLECTION:
		selector = "collection";
		break;
	    case Query.SELDOCTYPE:
		selector = "doctype";
		break;
	    case Query.SELFOLDER:
		selector = "folder";
		break;
	    case Query.SELFROM:
		selector = "from";
		break;
	    case Query.SELOBJECTID:
		selector = "objectid";
		break;
	    case Query.SELSUBJECT:
		selector = "subject";
		break;
	    case Query.SELTAG:
		selector = "tag";
		break;
	    case Query.SELTOCC:
		selector = "to-cc";
		break;
	    case Query.SELPERSON:
		selector = "person";
		break;
	    default:
		throw new RuntimeException();
	}
	return selector;
    }

    private static String getWord(final WordQuery wordQuery)
    {
	// Expand and simple words come out as their raw text. A quoted word gets wrapped in double
	// quotes, so the text a b becomes "a b". Any other tag throws.
	switch (wordQuery.mTag)
	{
	    case Query.WORDEXPAND:
		return wordQuery.text;
	    case Query.WORDSIMPLE:
		return wordQuery.text;
	    case Query.WORDQUOTED:
		return "\"" + wordQuery.text + "\"";
	}
	throw new RuntimeException();
    }

    private static String getDate(final DateQuery aQuery)
    {
	// Prefixes mText with the keyword, so an AFTER query with mText 5 gives "after:5". Tags other
	// than AFTER and BEFORE throw.
	switch (aQuery.mTag)
	{
	    case Query.AFTER:
		return "after:" + aQuery.mText;
	    case Query.BEFORE:
		return "before:" + aQuery.mText;
	}
	throw new RuntimeException();
    }

    private static String getGlue(final CompoundQuery aQuery)
    {
	// Returns null for any tag other than AND, OR and ANDNOT.
	String glue = null;
	if (aQuery.mTag == Query.AND)
	{
	    glue = "and";
	}
	else if (aQuery.mTag == Query.OR)
	{
	    glue = "or";
	}
	else if (aQuery.mTag == Query.ANDNOT)
	{
	    glue = "andnot";
	}
	return glue;
   }
}
