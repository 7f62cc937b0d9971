package st.ata.mc.applimpl;

import st.ata.mc.appl.Operation;
import st.ata.mc.appl.RefinedQuery;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.search.ParsedQuery;
import st.ata.util.AList;

/**
 * A raw query bound to a DocumentStoreImpl, which can be checked and run.
 *
 */
class RefinedQueryImpl implements RefinedQuery
{
	/**
	 * Package-visible and mutable; every operation below reads the current value, so setRawQuery
	 * changes what check and run use.
	 */
	String mRawQuery;
	private final DocumentStoreImpl mDocumentStoreImpl;
	private boolean mIncludeDeleted;
	
	RefinedQueryImpl(DocumentStoreImpl ds, String query) {
		super();
		mDocumentStoreImpl = ds;
		mRawQuery = query;
	}

	/**
	 * Return a string that represents this refined query, but without some of the
	 * particulars - i,e., which format it was in.
	 *
	 * @see RefinedQuery
	 */
	public String getRefinedQueryString()
	{
		// Returns the raw query unchanged.
		return mRawQuery;
	}

	/**
	 * Get the raw query for this refined query
	 * @return The raw query for this refined query
	 */
	public String getRawQuery()
	{
		return mRawQuery;
	}

	/**
	 * Set the raw query for this refined query
	 * @param q The new raw query for this refined query
	 */
	public void setRawQuery(String q)
	{
		mRawQuery = q;
	}

	/**
	 * Get a flag whether deleted documents will be included in the query results
	 * @return A flag whether deleted documents will be included in the query results
	 */
	public boolean includeDeleted()
	{
		return mIncludeDeleted;
	}

	/**
	 * Set a flag whether deleted documents will be included in the query results
	 * @param b A flag whether deleted documents will be included in the query results
	 */
	public void setIncludeDeleted(boolean b)
	{
		mIncludeDeleted = b;
	}

	/**
	 * Check that this is a valid query.
	 */
	public void check()
	{
		mDocumentStoreImpl.checkQuery(getRawQuery());
	}


	/**
	 * Run the query.
	 *
	 * <p>Multiple queries may be run in the same index state. However, between query fetches,
	 * transactions may be committed and the index changed.
	 *
	 * <p>To avoid synchronization issues, it is better to close the old query (see {@link st.ata.mc.appl.QueryResults#close})
	 * and then run a new query. That way the new query will have fresh document matching information.
	 *
	 * @param max Maximum number of hits you want from this query.
	 * @param context An optional, arbitrary string supplied by the user that will be returned in notifyQueryComplete.
	 *                Will not be interpreted in any way by st.ata.mc.
	 * @param clientData User supplied data which will be accessible via
	 * {@link Operation#getClientData}
	 * @return A results object
	 */
	public Operation run(int max, String context, Object clientData)
	{
		return mDocumentStoreImpl.runQuery(getRawQuery(), max, context, clientData);
	}


	/**
	 * Run the query and return results which include all the emails belonging
	 * to discussion having final sort date that matches queries date range.
	 * Effectively performs the search in normal form and then "expands" the
	 * results to include all other messages in those discussions, even ones
	 * that don't match the query criteria or the date range.
     * @param after     Start point for results
     * @param before    End point for results
	 * @param max Maximum number of hits you want from this query.
	 * @param context An optional, arbitrary string supplied by the user that will be returned in notifyQueryComplete.
	 *                Will not be interpreted in any way by st.ata.mc.
	 * @param clientData User supplied data which will be accessible via
	 * {@link Operation#getClientData}
	 * @return A results object
	 */
	public Operation runExpanded(long after, long before, int max, String context, Object clientData)
	{
		// The time range bounds the discussions included; matched results are expanded to whole
		// threads.
		return mDocumentStoreImpl.runExpandedQuery(after, before,getRawQuery(), max, context, clientData);
	}


	/**
	 * This is a synchronous convenience method for getting the docids matching the query.
	 */
	public String[] getDocids()
	{
        long [] docids = null;
        try {
            docids = mDocumentStoreImpl.getDocids(getRawQuery());
        } catch (InterruptedException e) {
            // An interruption is rethrown unchecked and carries the original exception as its
            // cause.
            throw new TaskInterruptedException(0,e);
        }

		// Docids are turned into decimal strings, in the order the store returns them.
		String [] result = new String[docids.length];
		for(int i = 0; i < result.length; i ++) {
			result[i] = String.valueOf(docids[i]);
		}
		return result;
	}

	/**
     * Expand this refinement into an equivalent AList
     */
	public AList parseSimple() throws QuerySyntaxErrorException {
		// Parsing happens again on every call; a syntax error is thrown here, not at construction.
		ParsedQuery q = new ParsedQuery(mRawQuery, null, true);
		return q.getAsAList();
	}
}
