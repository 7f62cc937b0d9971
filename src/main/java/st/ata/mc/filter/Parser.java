/*
 * Turns a parenthesized filter specification into a tree of Filter objects by recursive descent.
 * nextToken is the lexer: it keeps one character of lookahead in mC and yields token codes for '('
 * and ')', the lowercase keywords add, remove, removeall, progn, case and done, double-quoted
 * strings and end of input, leaving the token in mToken and any string in mStringValue. filter
 * consumes exactly one parenthesized form, recursing for progn and case bodies and calling the
 * supplied QueryParser for each case query. Parse state lives in instance fields, so an instance
 * handles one parse at a time.
 */
package st.ata.mc.filter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.search.ParsedQuery;

public class Parser {

    /**
     * Token codes; each code minus one indexes tokenVals, so the two must stay in the same order.
     */
    private static final int TK_OPEN = 1;
    private static final int TK_CLOSE = 2;
    private static final int TK_END = 3;
    private static final int TK_ADD = 4;
    private static final int TK_REMOVE = 5;
    private static final int TK_PROGN = 6;
    private static final int TK_CASE = 7;
    private static final int TK_DONE = 8;
    private static final int TK_STRING = 9;
    private static final int TK_REMOVE_ALL = 10;

    public Filter parse(String filterSpec) throws FilterSyntaxErrorException, QuerySyntaxErrorException {
        // The default query parser wraps the raw text in a ParsedQuery without checking its
        // syntax.
        return parse(filterSpec, new QueryParser() {

            public ParsedQuery parse(String q) throws QuerySyntaxErrorException {
                return new ParsedQuery(q, null);
            }
        });
    }

    public Filter parse(String filterSpec, QueryParser p)
            throws FilterSyntaxErrorException, QuerySyntaxErrorException {
        return parse(new StringReader(filterSpec), p);
    }

    public Filter parse(Reader in, QueryParser p) throws FilterSyntaxErrorException, QuerySyntaxErrorException {
        // Reset the position and prime mC with the first character before the first token is read.
        mCpos = 0;
        mReader = in;
        readChar();
        // Empty or all-whitespace input yields TK_END at once.
        if (nextToken() == TK_END) {
            throw fse("Premature closure");
        }
        return filter(p);
    }

    /**
     * Grammar: () gives EmptyFilter, (add "t" ...) or (remove "t" ...) a SimpleTaggingFilter,
     * (removeall "pat") a RemoveAllTagsFilter, (progn f ...) a PrognFilter, (case ("query" f) ...)
     * a CaseFilter and (done) a DoneFilter; on entry mToken is the form's first token, and on
     * return it is the token after its closing ')'.
     */
    private Filter filter(QueryParser p) throws FilterSyntaxErrorException, QuerySyntaxErrorException {
        if (mToken == TK_OPEN) {
            nextToken();

            if (mToken == TK_CLOSE) {
                nextToken();
                return new EmptyFilter();
            }
            if (mToken == TK_ADD || mToken == TK_REMOVE) {
                int tk = mToken;
                Vector tags = new Vector();
                for (;;) {
                    nextToken();
                    if (mToken == TK_STRING) {
                        tags.add(mStringValue);
                    } else if (mToken == TK_CLOSE) {
                        break;
                    } else if (mToken == TK_END) {
                        throw fse("Close token expected");
                    }
                }
                nextToken();

                // Exactly one of add and remove is non-null; (add) with no strings yields an empty
                // array, not null.
                String add[], remove[];
                if (tk == TK_ADD) {
                    add = (String[]) (tags.toArray(new String[tags.size()]));
                    remove = null;
                } else {
                    remove = (String[]) (tags.toArray(new String[tags.size()]));
                    add = null;
                }
                return new SimpleTaggingFilter(add, remove);
            }
            if (mToken == TK_REMOVE_ALL) {
                nextToken();
                if (mToken == TK_STRING) {
                    String tag = mStringValue;
                    nextToken();
                    if (mToken == TK_CLOSE) {
                        nextToken();
                        return new RemoveAllTagsFilter(tag);
                    }
                }
                throw fse("Unexpected token");
            } else if (mToken == TK_PROGN) {
                nextToken();
                Vector filters = new Vector();
                // Filters are read until ')'; end of input inside the list reaches filter, which
                // throws "Open Token expected" because TK_END is not TK_OPEN.
                while (mToken != TK_CLOSE) {
                    filters.add(filter(p));
                }
                nextToken();
                return new PrognFilter((Filter[]) (filters.toArray(
                        new Filter[filters.size()])));
            } else if (mToken == TK_CASE) {
                nextToken();
                Vector filters = new Vector();
                Vector queries = new Vector();
                // Each clause is ( "query" filter ); e.g. (case ("a" (add "x")) ("b" (done)))
                // gives filters [add x, done] and queries [a, b] at matching indexes.
                while (mToken != TK_CLOSE) {
                    if (mToken != TK_OPEN) {
                        throw fse("Open token expected");
                    }
                    nextToken();
                    if (mToken != TK_STRING) {
                        throw fse("Query String expected");
                    }
                    String q = mStringValue;
                    nextToken();

                    Filter f = filter(p);
                    // The clause's filter is parsed before its query, so within one clause a
                    // filter syntax error is reported before a query error.
                    queries.add(p.parse(q));
                    filters.add(f);
                    if (mToken != TK_CLOSE) {
                        throw fse("Close token expected");
                    }
                    nextToken();
                }
                nextToken();
                Filter f[] = (Filter[]) (filters.toArray(new Filter[filters.size()]));
                ParsedQuery q[] = (ParsedQuery[]) (queries.toArray(new ParsedQuery[queries.size()]));
                return new CaseFilter(f, q);
            } else if (mToken == TK_DONE) {
                nextToken();
                if (mToken == TK_CLOSE) {
                    nextToken();
                    return new DoneFilter();
                }
                throw fse("Close Token expected");
            }
        }
        throw fse("Open Token expected");
    }

    /**
     * Attaches the character count and, for a known token, its display name: mToken 9 maps to
     * tokenVals[8], "String"; before any token is read mToken is 0 and the name is left out.
     */
    private FilterSyntaxErrorException fse(String msg) {
        // token ids start at 1, tokenVals at index 0
        if (mToken >= 1 && mToken <= tokenVals.length) {
            return new FilterSyntaxErrorException(msg, mCpos, tokenVals[mToken - 1]);
        } else {
            return new FilterSyntaxErrorException(msg, mCpos);
        }
    }
    private static final String tokenVals[] = {
        "(", ")", "End",
        "Add", "Remove", "Progn",
        "Case", "Done", "String", "RemoveAll"
    };
    private int mToken;
    private String mStringValue;
    private Reader mReader;
    /**
     * Current lookahead character, -1 at end of input.
     */
    private int mC;
    /**
     * Characters read so far, counting the lookahead and every end-of-input read; used as the
     * error position.
     */
    private int mCpos;

// For debugging
    private int NextToken() throws FilterSyntaxErrorException {
        int r = NextToken();
        switch (r) {
            case TK_OPEN:
                System.out.println("open");
                break;
            case TK_CLOSE:
                System.out.println("close");
                break;
            case TK_END:
                System.out.println("end");
                break;
            case TK_ADD:
                System.out.println("add");
                break;
            case TK_REMOVE:
                System.out.println("remove");
                break;
            case TK_PROGN:
                System.out.println("progn");
                break;
            case TK_CASE:
                System.out.println("case");
                break;
            case TK_DONE:
                System.out.println("done");
                break;
            case TK_STRING:
                System.out.println("string " + mStringValue);
                break;
            case TK_REMOVE_ALL:
                System.out.println("removeall");
                break;
        }

        return r;
    }

    /**
     * Outside a string, characters accumulate into a keyword until whitespace, a parenthesis or
     * end of input, and that delimiter stays in mC, so "add(" yields TK_ADD now and TK_OPEN next;
     * (add "x") yields TK_OPEN, TK_ADD, TK_STRING x, TK_CLOSE, then TK_END.
     */
    private int nextToken() throws FilterSyntaxErrorException {
        StringBuffer sb = new StringBuffer();
        boolean inString = false;
        do {
            if (inString && mC != '\"') {
                if (mC == -1) {
                    throw fse("Unexpeced end of string");
                }
                // A backslash takes the next character literally, so "a\"b" yields a"b and "\n"
                // yields n; no escape is translated.
                if (mC == '\\') {
                    readChar();
                    if (mC == -1) {
                        throw fse("Unexpeced end of string");
                    }
                }
                sb.append((char) mC);
            } else {
                switch (mC) {
                    case ' ':
                    case '\t':
                    case '\n':
                    case '\r':
                        // Whitespace ends a keyword, or is skipped between tokens.
                        if (sb.length() != 0) {
                            return keyword(sb);
                        }
                        break;
                    case '(':
                        if (sb.length() != 0) {
                            return keyword(sb);
                        }
                        readChar();
                        return (mToken = TK_OPEN);
                    case ')':
                        if (sb.length() != 0) {
                            return keyword(sb);
                        }
                        readChar();
                        return (mToken = TK_CLOSE);
                    case '\"':
                        if (inString) {
                            mStringValue = sb.toString();
                            readChar();
                            return (mToken = TK_STRING);
                        } else if (sb.length() == 0) {
                            inString = true;
                        } else {
                            throw fse("Invalid token");
                        }
                        break;
                    case -1:
                        if (sb.length() != 0) {
                            return keyword(sb);
                        }
                        // Readers keep returning -1 at end of input, so later calls return TK_END
                        // again.
                        readChar();
                        return (mToken = TK_END);

                    default:
                        sb.append((char) mC);
                }
            }

            readChar();
        } while (true);
    }

    /**
     * An IOException becomes FileReadException, which need not be declared, so it escapes parse
     * without appearing in its throws clause.
     */
    private void readChar() {
        try {
            mC = mReader.read();
            mCpos++;
        } catch (IOException e) {
            throw new FileReadException(0, e, "Parser reader");
        }
    }

    /**
     * Keywords match exactly and case-sensitively, so "Add" is an invalid token.
     */
    private int keyword(StringBuffer sb) throws FilterSyntaxErrorException {
        String s = sb.toString();
        if (s.equals("add")) {
            return (mToken = TK_ADD);
        } else if (s.equals("remove")) {
            return (mToken = TK_REMOVE);
        } else if (s.equals("progn")) {
            return (mToken = TK_PROGN);
        } else if (s.equals("case")) {
            return (mToken = TK_CASE);
        } else if (s.equals("done")) {
            return (mToken = TK_DONE);
        } else if (s.equals("removeall")) {
            return (mToken = TK_REMOVE_ALL);
        } else {
            throw fse("Invalid token");
        }
    }
}
