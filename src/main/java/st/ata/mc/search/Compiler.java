package st.ata.mc.search;

import st.ata.mc.index.PostingStream;
import st.ata.mc.search.query.Query;

/**
 * Turns a precompiled query into a posting stream over one index.
 */
interface Compiler {

    /**
     * Returns the query that is handed to compileQuery.
     */
    public Query optimizeQuery(Query query);

    /**
     * The stream reads postings of the index this compiler was made for.
     */
    public PostingStream compileQuery(Query query);
}
