package st.ata.mc.filter;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.search.ParsedQuery;

/** Parses the queries of a rule's case branches. */
public interface QueryParser {

    /**
     * Throws QuerySyntaxErrorException when the query text cannot be parsed.
     */
    public ParsedQuery parse(String query) throws QuerySyntaxErrorException;
}
