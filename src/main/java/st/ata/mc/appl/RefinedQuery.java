package st.ata.mc.appl;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;

/**
 * A query on a document store; running it reports results through the callback.
 */
public interface RefinedQuery {
    /**
     * max caps the results. Results arrive through the callback, not through the returned
     * Operation.
     */
    Operation run(int max, String context, Object clientData);
    Operation runExpanded(long after, long before, int max, String context, Object clientData);
    String getRefinedQueryString();
    String getRawQuery();
    void setRawQuery(String query);
    boolean includeDeleted();
    void setIncludeDeleted(boolean includeDeleted);
    void check();
    String[] getDocids();
    /**
     * Throws when the raw query does not parse.
     */
    AList parseSimple() throws QuerySyntaxErrorException;
}
