/*
 * Leaf query that holds one search word in one of three forms: expand, simple or quoted. toString
 * renders it as (keyword "text"). When the normalize flag is set, the text is first passed through
 * Normalizer, and the result is an empty string if Normalizer rejects it. zCheck limits expand
 * words to letters plus an optional '*' at either end.
 */
package st.ata.mc.search.query;

import st.ata.mc.term.Normalizer;
import st.ata.util.X;

public
class WordQuery
extends Query
{
    public String  text;
    public boolean normalize;
    /**
     * Starts as null here; copy does not carry it over.
     */
    public Object  compileCache = null;
    
    public
    WordQuery copy()
    {
	// The copy keeps the tag, text, normalize flag and positions, but zDebug starts false and
	// compileCache starts null.
	return new WordQuery(mTag, text, normalize, mParseLineno, mParseColno, mParseCount);
    }

    public
    WordQuery(int    tag,
	      String text,
	      int    lineno,
	      int    colno,
	      int    count)
    {
	super(tag, lineno, colno, count);
	this.text = text;
	normalize = false;
    }

    public
    WordQuery(int tag, String text, boolean nFlag, int lineno, int colno, int count)
    {
	super(tag, lineno, colno, count);
	this.text = text;
	normalize = nFlag;
    }

    public
    boolean
    equals(final Object obj)
    {
	if (obj == null || !obj.getClass().equals(getClass()))
	{
	    return false;
	}
	WordQuery query = (WordQuery)obj;
	// The normalize flag is ignored, so a normalized and an unnormalized word with the same tag
	// and text are equal.
	return mTag == query.mTag && text.equals(query.text);
    }

    public
    int
    hashCode()
    {
	return text.hashCode();
    }

    public
    String
    toString()
    {
	// On this path the word is printed only when Normalizer.survived accepts the normalized text;
	// otherwise the result is "".
	if (normalize)
	{
	    // The normalized form is rendered from a local copy, so the query itself is not changed.
	    String text = Normalizer.getNormalizedTerm(this.text);
	    if (Normalizer.survived(text))
	    {
		String selector;
		switch (mTag)
		{
		    case WORDEXPAND:   selector = "(expand \"";   break;
		    case WORDSIMPLE:   selector = "(word \"";     break;
		    // Quoted words go through a second, multi-term normalization and also render as ""
		    // when Normalizer.eliminated reports the result.
		    case WORDQUOTED:   text = Normalizer.getMultipleNormalizedTerms(text);
				       if (Normalizer.eliminated(text))
					   return "";
				       selector = "(quoted \"";    break;
		    default: throw new RuntimeException();
		}
		selector = (zDebug) ? selector.toUpperCase() : selector;

		final StringBuffer b = new StringBuffer();
				   b.append(selector);
				   b.append(text);
				   b.append("\")");
		return b.toString();
	    }
	    else
	    {
		return "";
	    }
        }
	else
	{
	    String selector;
	    switch (mTag)
	    {
		case WORDEXPAND:   selector = "(expand \"";   break;
		case WORDSIMPLE:   selector = "(word \"";     break;
		case WORDQUOTED:   selector = "(quoted \"";    break;
		default: throw new RuntimeException();
	    }
	    selector = (zDebug) ? selector.toUpperCase() : selector;

	    final StringBuffer b = new StringBuffer();
	    		       b.append(selector);
			       b.append(text);
			       b.append("\")");
	    return b.toString();
	}
    }

    public
    Query
    subqueryAt(int n)
    {
	throw new ArrayIndexOutOfBoundsException(n);
    }

    public  int	subqueryLength() { return 0; }

    public
    void
    zCheck()
    {
	X.check(mTag == WORDEXPAND || mTag == WORDSIMPLE || mTag == WORDQUOTED);

	// Only expand words are scanned: each character must be a letter, or a '*' at the first or
	// last position. For example, "*blue" and "blu*" pass, while "bl*ue" and "blue2" fail, and
	// empty text passes.
	for (int i = 0; mTag == WORDEXPAND && i < text.length(); i++)
	{
	    final char c = text.charAt(i);
	    X.check(Character.isLetter(c) || c == '*' && (i == 0|| i == text.length()-1));
	}
    }
};
