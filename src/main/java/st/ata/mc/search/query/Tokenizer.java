package st.ata.mc.search.query;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;

/**
 * The lexer of the query language. Tokens are parentheses, "quoted phrases", "-" before a term,
 * OR, &&, "selector:" and words. A word ends at white space, a parenthesis or a quote. Right
 * after a selector's colon the value is read as one word as it stands, so "uid:-12" and
 * "tag:$F_Sent" keep their '-' and '$'.
 */
public
class Tokenizer
{
    static final int END      = 0;
    static final int LPAREN   = 1;
    static final int RPAREN   = 2;
    static final int MINUS    = 3;
    static final int OR       = 4;
    static final int AND      = 5;
    static final int SELECTOR = 6;
    static final int WORD     = 7;
    static final int QUOTED   = 8;

    /**
     * Volatile, so tokenizers created in other threads see the replacement.
     */
    private static volatile KeywordExtendedRecognizer sRecognizer = new KeywordExtendedRecognizer(null);

    /**
     * Replaces the extended selectors; see KeywordExtendedRecognizer for the ALists.
     */
    public static
    void
    setExtendedSelectors(final AList[] selectors)
    {
	final KeywordExtendedRecognizer r = new KeywordExtendedRecognizer(selectors);
	// Checked before it is published, so the current table is replaced only by one that has been
	// checked.
	r.zCheck();
	sRecognizer = r;
    }

    final KeywordExtendedRecognizer	mRecognizer;
    private final String	mQuery;
    private int		mPos;
    private boolean	mValueNext;

    // The current token: its type, text (word, phrase or selector name), selector index, and
    // its offsets in the query.
    int		type;
    String	text;
    int		selector;
    int		start;
    int		end;

    Tokenizer(final String query)
    {
	// Takes a snapshot, so one query uses a single table throughout.
	mRecognizer = sRecognizer;
	mQuery = query;
    }

    int length() { return mQuery.length(); }

    void
    next()
	throws QuerySyntaxErrorException
    {
	// Set only for the token right after a selector's colon. White space after the colon clears
	// it, so in "tag: -x" the '-' is a minus.
	boolean value = mValueNext;
	mValueNext = false;
	final int len = mQuery.length();
	while (mPos < len && Character.isWhitespace(mQuery.charAt(mPos)))
	{
	    mPos++;
	    value = false;
	}
	start = mPos;
	text = null;
	if (mPos >= len)
	{
	    end = mPos;
	    type = END;
	    return;
	}
	final char c = mQuery.charAt(mPos);
	if (c == '(' || c == ')')
	{
	    end = ++mPos;
	    type = (c == '(') ? LPAREN : RPAREN;
	    return;
	}
	if (c == '"')
	{
	    // There is no escape; the next quote closes the phrase, and "" gives empty text.
	    final int close = mQuery.indexOf('"', mPos + 1);
	    if (close < 0)
	    {
		// The error runs from the opening quote to the end of the query.
		throw new QuerySyntaxErrorException("Missing closing quote", 1, start, len - start);
	    }
	    text = mQuery.substring(mPos + 1, close);
	    end = mPos = close + 1;
	    type = QUOTED;
	    return;
	}
	// Only a '-' at the start of a token is a minus, so "e-mail" stays one word. A minus must be
	// followed by something other than end, space or ')'.
	if (!value && c == '-')
	{
	    if (mPos + 1 >= len || Character.isWhitespace(mQuery.charAt(mPos + 1)) || mQuery.charAt(mPos + 1) == ')')
	    {
		throw new QuerySyntaxErrorException("Missing term after '-'", 1, start, 1);
	    }
	    end = ++mPos;
	    type = MINUS;
	    return;
	}
	// "a&&b" is a single word; "&&" counts only at the start of a token.
	if (!value && mQuery.startsWith("&&", mPos))
	{
	    end = mPos += 2;
	    type = AND;
	    return;
	}
	int i = mPos;
	for (; i < len; i++)
	{
	    final char d = mQuery.charAt(i);
	    if (Character.isWhitespace(d) || d == '(' || d == ')' || d == '"')
		break;
	    // i > mPos keeps a leading ':' from forming a selector. A name that lookup rejects stays
	    // part of the word, colon and all.
	    if (!value && d == ':' && i > mPos)
	    {
		final int idx = mRecognizer.lookup(mQuery.substring(mPos, i));
		if (idx >= 0)
		{
		    text = mQuery.substring(mPos, i);
		    selector = idx;
		    end = mPos = i + 1;
		    mValueNext = true;
		    type = SELECTOR;
		    return;
		}
	    }
	}
	text = mQuery.substring(mPos, i);
	end = mPos = i;
	// Only upper-case "OR" is the operator; "or", or "OR" as a selector's value, is a word.
	type = (!value && text.equals("OR")) ? OR : WORD;
    }
}
