package st.ata.mc.search.query;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.X;

/**
 * A selector registered through Tokenizer.setExtendedSelectors. A tag selector finds the tag
 * named by its prefix and the word; a term selector finds the word in the field named after the
 * selector. A tag selector with an enumeration accepts only the listed names: each stands for
 * the tag prefix+suffix (the suffix defaults to the name), or for the absence of that tag.
 */
public
class GenericSelectorQuery
extends UnaryQuery
{
    public String	mSelector;
    public String	mPrefix;
    /** name, suffix (or null), "true"/"false" negate; null when any word is accepted. */
    private final String[]	mEnum;

    public
    GenericSelectorQuery(final int tag, final Query subquery, final String selector, final String prefix,
			 final String[] enumeration, final int lineno, final int colno, final int count)
    {
	super(tag, subquery, lineno, colno, count);
	X.checkargs(tag == SELGENERIC_TAG || tag == SELGENERIC_TERM);
	mSelector = selector;
	// A null prefix becomes empty, so selectee can always concatenate it.
	mPrefix = (prefix == null) ? "" : prefix;
	mEnum = enumeration;
    }

    public String selector() { return mSelector; }

    /** The index entry the word stands for: a tag name, or a term of the selector's field. */
    public
    String
    selectee(final WordQuery wq)
    {
	final int i = find(wq);
	// An unlisted word, or a listed name with a null suffix, keeps the word as typed: prefix "p-"
	// and word "x" give "p-x". A listed name with a suffix gives prefix+suffix.
	return mPrefix + ((i < 0 || mEnum[i + 1] == null) ? wq.text : mEnum[i + 1]);
    }

    /** Whether the word selects the documents without the tag. */
    public
    boolean
    negated(final WordQuery wq)
	throws QuerySyntaxErrorException
    {
	// Without an enumeration every word is accepted and none negates.
	if (mEnum == null)
	    return false;
	final int i = find(wq);
	// An unlisted word is an error only for an enumerated selector.
	if (i < 0)
	    throw new QuerySyntaxErrorException("Unknown value \"" + wq.text + "\" for " + mSelector,
						wq.mParseLineno, wq.mParseColno, wq.mParseCount);
	// Only the exact string "true" negates; null or any other value does not.
	return "true".equals(mEnum[i + 2]);
    }

    private
    int
    find(final WordQuery wq)
    {
	// Steps over the triples and ignores case; with no enumeration nothing is found.
	for (int i = 0; mEnum != null && i < mEnum.length; i += 3)
	{
	    if (mEnum[i].equalsIgnoreCase(wq.text))
		return i;
	}
	return -1;
    }

    public
    boolean
    equals(Object obj)
    {
	// The selector name is compared, but not the prefix or the enumeration.
	return super.equals(obj) && mSelector.equals(((GenericSelectorQuery)obj).mSelector);
    }

    public
    String
    toString()
    {
	final String selector = "(" + mSelector + " ";
	return ((zDebug) ? selector.toUpperCase() : selector) + subquery.toString() + ")";
    }

    public
    void
    zCheck()
    {
	X.checkargs(mTag == SELGENERIC_TAG || mTag == SELGENERIC_TERM);
	subquery.zCheck();
    }
};
