package st.ata.mc.search.query;

import java.util.ArrayList;

import st.ata.util.X;

/**
 * The selectors of the query language, "name:" before a word. A selector may be abbreviated to
 * any prefix of at least its registered minimum length; an exact name wins over an
 * abbreviation, and otherwise the selector registered first.
 */
class KeywordRecognizer
{
    /** The selector names, as Strings. */
    protected final ArrayList	mKeywords = new ArrayList();
    private final ArrayList	mTags     = new ArrayList();
    private final ArrayList	mMinLen   = new ArrayList();

    KeywordRecognizer()
    {
	// Each minimum equals the full name, so none of these can be abbreviated.
	addSelector("after",	  Query.AFTER,		5);
	addSelector("before",	  Query.BEFORE,		6);
	addSelector("body",	  Query.SELBODY,	4);
	addSelector("collection", Query.SELCOLLECTION,	10);
	addSelector("doctype",	  Query.SELDOCTYPE,	7);
	addSelector("folder",	  Query.SELFOLDER,	6);
	addSelector("from",	  Query.SELFROM,	4);
	addSelector("objectid",	  Query.SELOBJECTID,	8);
	addSelector("person",	  Query.SELPERSON,	6);
	addSelector("subject",	  Query.SELSUBJECT,	7);
	addSelector("tag",	  Query.SELTAG,		3);
	addSelector("to-cc",	  Query.SELTOCC,	5);
    }

    protected
    void
    addSelector(final String selector, final int tag, final int minPrefix)
    {
	// minPrefix must lie between 1 and the name's length, so the empty word never matches.
	X.checkargs(0 < minPrefix && minPrefix <= selector.length());
	// Stored lower-cased; lookup lower-cases the word too, so case is ignored.
	mKeywords.add(selector.toLowerCase());
	mTags.add(Integer.valueOf(tag));
	mMinLen.add(Integer.valueOf(minPrefix));
    }

    /** The index of the selector the word names, or -1. */
    int
    lookup(final String word)
    {
	final String w = word.toLowerCase();
	int found = -1;
	for (int i = 0; i < mKeywords.size(); i++)
	{
	    final String k = (String)mKeywords.get(i);
	    // An exact name returns at once, even after an abbreviation has matched an earlier
	    // selector.
	    if (k.equals(w))
		return i;
	    // Only the first abbreviation is kept, so registration order settles ties: with "subject"
	    // and "subtype" both at minimum 3, "sub" picks whichever was added first.
	    if (found < 0 && k.startsWith(w) && w.length() >= ((Integer)mMinLen.get(i)).intValue())
		found = i;
	}
	return found;
    }

    int
    getTag(final int idx)
    {
	// idx must be one lookup returned; -1 makes ArrayList.get throw.
	return ((Integer)mTags.get(idx)).intValue();
    }

    public
    void
    zCheck()
    {
	// The three lists run in parallel, one entry per selector.
	X.check(mKeywords.size() == mTags.size());
	X.check(mKeywords.size() == mMinLen.size());
    }
}
