package st.ata.mc.search.query;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.term.FilterTokenListener;
import st.ata.mc.term.Token;
import st.ata.mc.term.TokenListener;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * Parser of the query language the user types:
 * <pre>
 *   query    := and-list
 *   and-list := or-list { ["&&"] or-list }
 *   or-list  := unary { "OR" unary }
 *   unary    := "-" unary | "(" and-list ")" | selector ":" value | word | "phrase"
 *   value    := "(" and-list ")" | word | "phrase"
 * </pre>
 * Terms side by side must all match, and OR binds tighter, so "a b OR c" is a and (b or c), and a
 * term put in front of a query restricts all of it. after: and before: take a date dd-MMM-yyyy,
 * or a number of days from today such as -7. A word with '*' at its start or end is expanded.
 * Errors carry line 1, the column (offset) and the length of the text at fault.
 */
public
class Parser
{
    private final Tokenizer	mTok;
    private final FilterTokenListener	mNormalizer;
    private int		mContext = 0;
    private int		mLastEnd = 0;

    private
    Parser(final String query, final FilterTokenListener normalizer)
    {
	mTok = new Tokenizer(query);
	mNormalizer = normalizer;
    }

    /**
     * Returns null for a query without terms. Words outside tag and folder selectors are passed
     * through the normalizer, when there is one, as the indexer passes document terms.
     */
    public static
    Query
    parseQuery(final String query, final FilterTokenListener normalizer)
	throws QuerySyntaxErrorException
    {
	// A null query is treated like an empty one.
	if (query == null)
	    return null;
	final Parser p = new Parser(query, normalizer);
	// Reads the first token; every parse step expects mTok to hold the current token.
	p.mTok.next();
	if (p.mTok.type == Tokenizer.END)
	    return null;
	final Query result = p.andList();
	// andList stops only at END or ')', so anything left over is a stray ')'.
	if (p.mTok.type != Tokenizer.END)
	    throw p.error("Unbalanced ')'");
	return result;
    }

    private
    void
    advance()
	throws QuerySyntaxErrorException
    {
	// Records where the consumed token ended, so a span ends at its last token and leaves out the
	// white space before the next one.
	mLastEnd = mTok.end;
	mTok.next();
    }

    private
    QuerySyntaxErrorException
    error(final String message)
    {
	// The line is always 1. At END the length is 0.
	return new QuerySyntaxErrorException(message, 1, mTok.start, mTok.end - mTok.start);
    }

    private
    Query
    andList()
	throws QuerySyntaxErrorException
    {
	final int start = mTok.start;
	final ArrayList list = new ArrayList();
	list.add(orList());
	// Stops at ')' so the caller of a group can check for it.
	while (mTok.type != Tokenizer.END && mTok.type != Tokenizer.RPAREN)
	{
	    // "&&" may be left out; "a b" and "a && b" parse alike.
	    if (mTok.type == Tokenizer.AND)
		advance();
	    list.add(orList());
	}
	return compound(Query.AND, list, start);
    }

    private
    Query
    orList()
	throws QuerySyntaxErrorException
    {
	final int start = mTok.start;
	final ArrayList list = new ArrayList();
	list.add(unary());
	while (mTok.type == Tokenizer.OR)
	{
	    advance();
	    list.add(unary());
	}
	return compound(Query.OR, list, start);
    }

    private
    Query
    compound(final int tag, final ArrayList list, final int start)
    {
	// A single term comes back as it is, not wrapped in a compound.
	if (list.size() == 1)
	    return (Query)list.get(0);
	// For "a OR bb", start is 0 and mLastEnd is 7, so the count is 7.
	return new CompoundQuery(tag, (Query[])list.toArray(new Query[list.size()]), 1, start, mLastEnd - start);
    }

    private
    Query
    unary()
	throws QuerySyntaxErrorException
    {
	if (mTok.type != Tokenizer.MINUS)
	    return primary();
	final int start = mTok.start;
	advance();
	final Query sub = unary();
	// Minus signs nest: "--a" gives NOT of NOT a.
	return new UnaryQuery(Query.NOT, sub, 1, start, mLastEnd - start);
    }

    private
    Query
    primary()
	throws QuerySyntaxErrorException
    {
	switch (mTok.type)
	{
	    case Tokenizer.LPAREN:
	    {
		final int start = mTok.start;
		advance();
		if (mTok.type == Tokenizer.RPAREN)
		{
		    // An empty group, as in "(() after:...)" built around an empty query, has no terms and
		    // so matches every document.
		    advance();
		    // The span covers both parentheses.
		    return new WordQuery(Query.WORDSIMPLE, "", 1, start, mLastEnd - start);
		}
		final Query q = andList();
		if (mTok.type != Tokenizer.RPAREN)
		    throw new QuerySyntaxErrorException("Missing ')'", 1, start, 1);
		advance();
		return q;
	    }
	    case Tokenizer.SELECTOR:
		return selector();
	    case Tokenizer.WORD:
	    case Tokenizer.QUOTED:
		return word();
	    case Tokenizer.RPAREN:
		throw error("Unbalanced ')'");
	    case Tokenizer.OR:
		throw error("Term expected before OR");
	    case Tokenizer.AND:
		throw error("Term expected before &&");
	    default:
		throw error("Term expected at end of query");
	}
    }

    private
    Query
    selector()
	throws QuerySyntaxErrorException
    {
	// Uses the recognizer the tokenizer took at creation, so the selector index refers to the same
	// table even if setExtendedSelectors runs meanwhile.
	final KeywordExtendedRecognizer rec = mTok.mRecognizer;
	final int idx = mTok.selector;
	final int tag = rec.getTag(idx);
	final String name = mTok.text;
	final int start = mTok.start;
	advance();
	if (mTok.type != Tokenizer.WORD && mTok.type != Tokenizer.QUOTED && mTok.type != Tokenizer.LPAREN)
	    throw new QuerySyntaxErrorException("Missing value after " + name + ":", 1, start, mTok.start - start);
	if (Query.isDate(tag))
	{
	    // A date takes a single word or phrase, never a group.
	    if (mTok.type == Tokenizer.LPAREN)
		throw error("Date expected");
	    final Query d = date(tag, mTok.text);
	    advance();
	    return d;
	}
	// Saved and restored so that after a nested selector such as tag:(a from:b) the outer context
	// is back in force. The value is parsed by primary, so a '-' group is not accepted here.
	final int context = mContext;
	mContext = tag;
	final Query sub = primary();
	mContext = context;
	if (tag == Query.SELGENERIC_TAG || tag == Query.SELGENERIC_TERM)
	{
	    final GenericSelectorQuery gsq = new GenericSelectorQuery(tag, sub, rec.getCanonicalSelector(idx),
		rec.getPrefix(idx), rec.getEnum(idx), 1, start, mLastEnd - start);
	    // Visits every word in the value, including those inside groups and negations.
	    checkValues(gsq, sub);
	    return gsq;
	}
	return new UnaryQuery(tag, sub, 1, start, mLastEnd - start);
    }

    /** Every word under an enumerated selector must be one of its names. */
    private static
    void
    checkValues(final GenericSelectorQuery gsq, final Query q)
	throws QuerySyntaxErrorException
    {
	if (q instanceof WordQuery)
	{
	    // Called only for the exception it throws on an unlisted name.
	    gsq.negated((WordQuery)q);
	    return;
	}
	for (int i = 0; i < q.subqueryLength(); i++)
	    checkValues(gsq, q.subqueryAt(i));
    }

    private
    Query
    date(final int tag, final String text)
	throws QuerySyntaxErrorException
    {
	final int start = mTok.start;
	final int count = mTok.end - start;
	// Up to 6 digits with an optional sign: "-7" is seven days back, "7" and "+7" are seven days
	// ahead.
	if (text.matches("[-+]?[0-9]{1,6}"))
	{
	    return new RelativeDateQuery(tag, Long.parseLong(text.startsWith("+") ? text.substring(1) : text),
					 1, start, count, text);
	}
	// Falls back to US, so English month abbreviations parse in any default locale.
	final Locale[] locales = { Locale.getDefault(), Locale.US };
	for (int i = 0; i < locales.length; i++)
	{
	    final SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy", locales[i]);
	    // Non-lenient parsing rejects out-of-range fields such as day 32. The index check at 621
	    // rejects trailing text.
	    f.setLenient(false);
	    final ParsePosition pos = new ParsePosition(0);
	    final Date d = f.parse(text, pos);
	    if (d != null && pos.getIndex() == text.length())
		return new AbsoluteDateQuery(tag, d.getTime(), 1, start, count, text);
	}
	throw new QuerySyntaxErrorException("Invalid date \"" + text + "\"; use dd-MMM-yyyy or a number of days",
					    1, start, count);
    }

    private
    Query
    word()
	throws QuerySyntaxErrorException
    {
	final boolean quoted = mTok.type == Tokenizer.QUOTED;
	// Tag-like values are not normalized and may hold '*' anywhere.
	final boolean tagLike = mContext == Query.SELTAG
	    || mContext == Query.SELFOLDER
	    || mContext == Query.SELGENERIC_TAG;
	String text = mTok.text;
	// Normalizes before the '*' test, so that test sees the normalized text.
	if (!tagLike && mNormalizer != null)
	    text = normalize(text);
	final int tag;
	if (quoted)
	{
	    // A phrase is never expanded, even if it holds '*'.
	    tag = Query.WORDQUOTED;
	}
	else if (text.indexOf('*') >= 0)
	{
	    tag = Query.WORDEXPAND;
	    if (!tagLike && !isExpandable(text))
		throw error("'*' is allowed only at the start or end of a word of letters");
	}
	else
	{
	    tag = Query.WORDSIMPLE;
	}
	final int start = mTok.start;
	advance();
	return new WordQuery(tag, text, 1, start, mLastEnd - start);
    }

    private static
    boolean
    isExpandable(final String text)
    {
	// Letters only, with '*' allowed solely as the first or last character, and at least one
	// letter: "*ab*" passes, "a*b" and "*" fail.
	boolean letter = false;
	for (int i = 0; i < text.length(); i++)
	{
	    final char c = text.charAt(i);
	    if (Character.isLetter(c))
		letter = true;
	    else if (c != '*' || (i != 0 && i != text.length() - 1))
		return false;
	}
	return letter;
    }

    private
    String
    normalize(final String text)
    {
	final Text[] result = new Text[1];
	final Token tk = new Token();
	// Type 3 marks a term; CaseFolderTokenListener changes only tokens of that type.
	tk.type = 3;
	tk.name = new Text(text);
	// The normalizer is shared, so the lock is held from attaching this listener until it is
	// detached.
	synchronized (mNormalizer)
	{
	    mNormalizer.reset(new TokenListener()
	    {
		public void accept(final Token t)
		{
		    // Copies the name so the result does not share the token's buffer. If several tokens
		    // come out, the last one wins.
		    result[0] = new Text(t.name, true);
		}

		public int accept(final Token[] tks, final int size)
		{
		    for (int i = 0; i < size; i++)
			accept(tks[i]);
		    return size;
		}
	    });
	    try
	    {
		mNormalizer.accept(tk);
	    }
	    catch (final IOException e)
	    {
		throw X.toRTE(e);
	    }
	    finally
	    {
		// Detaches the listener even when accept fails.
		mNormalizer.reset(null);
	    }
	}
	// If the normalizer passes nothing on, the word becomes empty.
	return (result[0] == null) ? "" : result[0].toString();
    }
}
