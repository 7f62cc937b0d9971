/*
 * Picks a sub-filter by query. apply compiles each query in turn against the document's index and
 * delegates to the filter at the same position as the first query that matches. mFilters and
 * mQueries are parallel arrays indexed together, so both must have equal length.
 */
package st.ata.mc.filter;

import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.Index;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.search.ParsedQuery;

/**
 * The rule (case ("query" f)...): applies the rule of the first query the document matches.
 * Each query is run on the index that holds the document.
 */
public class CaseFilter implements Filter {

    private final Filter[] mFilters;
    private final ParsedQuery[] mQueries;

    public CaseFilter(Filter[] filters, ParsedQuery[] queries) {
        mFilters = filters;
        mQueries = queries;
    }

    public boolean apply(DocPlusPlus d) {
        // With no queries, no case can match, and the index is never fetched.
        if (mQueries.length == 0) {
            return false;
        }
        Index index;
        try {
            index = d.getIndex();
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked because apply declares no checked exceptions.
            throw new TaskInterruptedException(0, e);
        }
        long docid = d.getDocid();
        for (int i = 0; i < mQueries.length; i++) {
            PostingStream ps = mQueries[i].compile(index);
            boolean match;
            try {
                // The query matches only when nextWith returns this exact docid.
                match = ps.nextWith(docid) == docid;
            } finally {
                // The stream is closed even if nextWith throws.
                ps.close();
            }
            if (match) {
                // The first match wins, and later queries are never compiled.
                return mFilters[i].apply(d);
            }
        }
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("(case");
        for (int i = 0; i < mFilters.length; i++) {
            sb.append(" (").append(mQueries[i]).append(' ').append(mFilters[i]).append(')');
        }
        return sb.append(')').toString();
    }
}
