/*
 * Compiles a query tree into a tree of posting streams read from one Index. compileQuery handles a
 * null query and the empty index, then compileSubquery recurses on each query's tag. It carries
 * two values down: the enclosing selector query, and a polarity flag, nonneg. Negation flips that
 * flag rather than building a complement, and combinators swap under negation. Word leaves take
 * their terms from the query's compileCache, and the enclosing query's tag decides how those terms
 * are looked up.
 */
package st.ata.mc.search;

import java.util.ArrayList;

import st.ata.mc.error.FormatException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.AndPostingStream;
import st.ata.mc.index.EmptyIndex;
import st.ata.mc.index.Index;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.search.query.DateQuery;
import st.ata.mc.search.query.GenericSelectorQuery;
import st.ata.mc.search.query.Query;
import st.ata.mc.search.query.WordQuery;
import st.ata.util.X;

/**
 * A Query is compiled to a tree of PostingStreams
 */
class Compile implements Compiler {

    Index index = null;

    /**
     * The index is compared by identity with EmptyIndex.EMPTY in compileQuery, so only that exact
     * instance gets the early empty result.
     */
    Compile(Index index) {
        this.index = index;
    }

    /**
     * The full range from Long.MIN_VALUE to Long.MAX_VALUE asks the index for every document.
     */
    private PostingStream getAllDocs() {
        return index.getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    private PostingStream getAllDocs(final long after, final long before) {
        return index.getPostings(after, before);
    }

    /*
     * No optimization is done; the query is compiled as given.
     */
    public Query optimizeQuery(final Query query) {
        return query;
    }

    /**
     * A null query is checked before the empty-index test, so it still asks the index for all
     * documents. The root has no enclosing query and starts with nonneg true.
     */
    public PostingStream compileQuery(final Query query) {
        if (query == null) {
            return getAllDocs();
        }

        if (index == EmptyIndex.EMPTY) {
            return PostingStream.EMPTY;
        }

        return compileSubquery(query, null, true);
    }

    private PostingStream compileSubquery(final Query query, final Query withinQuery, final boolean nonneg) {

        PostingStream stream = null;

        switch (query.mTag) {

            case 1001:
            case 1004:
            {
                // A combination with one child compiles straight to that child, so no combinator
                // is built. The assertion after the loop then expects at least two non-null
                // streams.
                final int subqueryLength = query.subqueryLength();
                assert(subqueryLength > 0) : "sql:" + subqueryLength;
                if (subqueryLength == 1) {
                    return compileSubquery(query.subqueryAt(0), withinQuery, nonneg);
                }

                final ArrayList resultList = new ArrayList();
                for (int j = 0; j < subqueryLength; j++) {
                    final Query subQuery = query.subqueryAt(j);
                    PostingStream result;
                    try {
                        result = compileSubquery(subQuery, withinQuery, nonneg);
                    } catch (final RuntimeException e) {
                        for (int k = 0; k < resultList.size(); k++) {
                            final PostingStream ps = (PostingStream)resultList.get(k);
                            ps.close();
                        }
                        throw e;
                    }
                    if (result != null) {
                        resultList.add(result);
                    }
                }

                assert(resultList.size() > 1) : "size:" + resultList.size();
                // Under negation the combinators swap, as in De Morgan's law. For example,
                // negating a 1001 over A and B merges not-A with not-B, while the positive form
                // ands A with B.
                if (nonneg) {
                    if (query.mTag == 1001)
                        return AndPostingStream.andAll(resultList);
                    else
                        return MergePostingStream.mergeAll(resultList);
                } else {
                    if (query.mTag == 1001)
                        return MergePostingStream.mergeAll(resultList);
                    else
                        return AndPostingStream.andAll(resultList);
                }
            }

            case 1003: {
                X.check(query.subqueryLength() == 1);
                final Query subQuery = query.subqueryAt(0);
                final boolean testComplement = false;
                // With testComplement false, the XOR passes plain !nonneg, so this tag only flips
                // polarity. Two nested 1003 queries give back the original polarity.
                final PostingStream result = compileSubquery(subQuery, withinQuery, ((!nonneg) ^ testComplement));
                return result;
            }

            case 1005: {
                // getAllDocs takes a lower and an upper bound. With date d, nonneg uses (d,
                // MAX_VALUE), and the negated form takes the other half, (MIN_VALUE, d). Case 1006
                // is the mirror image.
                final long d = ((DateQuery)query).getDate();
                if (nonneg) {
                    stream = getAllDocs(d, Long.MAX_VALUE);
                    break;
                }
                stream = getAllDocs(Long.MIN_VALUE, d);
                break;
            }

            case 1006: {
                final long d = ((DateQuery)query).getDate();
                if (nonneg) {
                    stream = getAllDocs(Long.MIN_VALUE, d);
                    break;
                }
                stream = getAllDocs(d, Long.MAX_VALUE);
                break;
            }

            // the single subquery is compiled in the context of this query
            case 1007:
            case 1008:
            case 1009:
            case 1010:
            case 1011:
            case 1012:
            case 1013:
            case 1014:
            case 1015:
            case 1016:
            case 1017:
            case 1018:
                // Only subquery 0 is compiled. This query is passed down as withinQuery, and its
                // tag then picks how the word leaf below is looked up.
                stream = compileSubquery(query.subqueryAt(0), query, nonneg);
                return stream;

            case 1019:
            case 1020:
            case 1021:
            {
                final WordQuery wq = (WordQuery)query;
                // With no enclosing query, tag 1020 is assumed, so a bare word goes through the
                // compound-word lookup.
                final int withinQueryTag = withinQuery != null ? withinQuery.mTag : 1020;
                PostingStream result;
                switch (withinQueryTag) {
                case 1007:
                case 1012:
                case 1013:
                case 1015:
                case 1017:
                case 1018:
                case 1020:
                    result = getPostingsForCompoundWord(index, wq, nonneg);
                    break;

                case 1008:
                case 1009:
                case 1010:
                case 1014:
                case 1016:
                { // add the cached term
                    // For these enclosing tags, compileCache is cast to a single Term and looked
                    // up with the current polarity.
                    final Term term = (Term)wq.compileCache;
                    result = index.getPostings(nonneg, term);
                    break;
                }

                case 1011: {
                    final GenericSelectorQuery gsq = (GenericSelectorQuery)withinQuery;

                    final Term term = (Term)wq.compileCache;

                    try {
                        // The selector decides whether this word is negated, and that result is
                        // XORed with the polarity. When nonneg is true the lookup uses !negated;
                        // otherwise it uses negated. A syntax error is rethrown as a
                        // FormatException.
                        final boolean negated = gsq.negated(wq);
                        result = index.getPostings(nonneg ? !negated : negated, term);
                    } catch (final QuerySyntaxErrorException e) {
                        throw new FormatException(0, e);
                    }
                    break;
                }
                default:
                    assert false;
                    result = null;
                    break;
                }
                stream = result;
                break;
            }
            default:
                X.fail("Unsupported subquery tag: " + query.mTag);
                break;
        }

        return stream;
    }


    private PostingStream getPostingsForCompoundWord(final Index index, final WordQuery query, final boolean nonneg) {

        // Here compileCache is cast to a Term array. A null or empty array matches every document
        // when nonneg is true and none when it is false.
        final Term[] compoundArr = (Term[]) query.compileCache;

        if (compoundArr == null || compoundArr.length == 0) {
            if (nonneg)
                return index.getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
            else
                return PostingStream.EMPTY;
        }
        assert(compoundArr.length > 0) : "len:" + compoundArr.length;
        final ArrayList postingList = new ArrayList();

        for (int i=0; i<compoundArr.length; i++) {
            final PostingStream posting = index.getPostings(nonneg, compoundArr[i]);
            postingList.add(posting);
        }

        // When nonneg is true, a document must match every part, so the streams are anded. When it
        // is false, the parts' negated streams are merged, so a document missing any one part
        // matches.
        if (nonneg) {
            return AndPostingStream.andAll(postingList);
        } else {
            return MergePostingStream.mergeAll(postingList);
        }

    }
}
