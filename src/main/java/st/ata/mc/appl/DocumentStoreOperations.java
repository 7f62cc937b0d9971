package st.ata.mc.appl;

import java.io.InputStream;

import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.util.AList;

/**
 * Starts long-running work on the store; each Operation result reports through the callback,
 * receiving the given callback data.
 */
public interface DocumentStoreOperations
{
    /**
     * callbackData is passed back with the new Operation's callbacks.
     */
    public Operation downloadDocuments(
        String name, AList spec, String context,
        Object callbackData);
    /**
     * @param folder where to put the uploaded documents.
     */
    public Operation uploadDocuments(
        String name, AList spec, String context,
        Object callbackData, String folder);
        
    public Operation publishCalendar(
        String name, String fromTime, String toTime,
        String recipients, long startTime, long seconds, boolean privateOk,
        boolean includeBusy, boolean includeAlarms, String text,
        Object callbackData);
        
    public Operation subscribeCalendar(
        String name, String folder, String url, String freeBusy,
        boolean reminders, String login, Object callbackData);

    /**
     * Run an import operation which reads a list of repositories and imports
     * them.
     * @param path the path to the import directory containing a file
     * named Repositories
     * @param spec the specification which controls this operation.
     * @param context meaningless.
     * @param callbackData passed to the successive newOperation() callback.
     * @return an operation which is RUNNING.
     */
    public Operation importDocuments(String path, AList spec, String context, Object callbackData);

    /**
     * Run an export operation.
     * @param spec the operation specification
     * @param path the path to the export directory
     * @param context the context
     * @param callbackData passed to the successive newOperation() callback.
     * @return an operation which is RUNNING.
     */
    public Operation exportDocuments(AList spec, String path, Object callbackData, String context);

    /**
     * Builds a query object without starting any work.
     */
    public RefinedQuery newQuery(String query);

    /**
     * A malformed query fails at once with QuerySyntaxErrorException, before any Operation is
     * created.
     */
    public Operation runQueryCounter(AList spec, String context, Object callbackData)
        throws QuerySyntaxErrorException;
    
    /**
     * The Operation-returning forms run asynchronously; the void forms take no callback data.
     */
    public Operation applyRule(String name, String scope, String specJSON, Object opdata)
        throws QuerySyntaxErrorException;
    public Operation applyRuleOn(String name, String[] docids, String specJSON, Object opdata);
    public void applyRule(String name, String specJSON)
        throws QuerySyntaxErrorException;
    public void applyRuleOn(String name, String[] docids, String specJSON, String opdata);

    public Operation maintenance(String name, Object callbackData);
    
    /**
     * Output is returned as a stream for the caller to read.
     */
    public InputStream executeDebugPlugin(String name, String[] args);

    /**
     * Purges the database by removing messages marked as deleted.
     * @param context The folder to context the purge to. If null, then all
     * folders will be purged.
     */
    public Operation purge(String context, Object cbdata);
    
    /**
     * Either a bad query or a bad filter in spec is rejected before the Operation starts.
     */
    public Operation manageSubscriptions(
        AList spec, String host, Object opdata)
            throws QuerySyntaxErrorException,
                   FilterSyntaxErrorException;
    
    /**
     * Busy results arrive through reportBusyInfo on the callback.
     */
    public Operation getBusyInfo(String host, String account, String password,
        long track, String mailbox, Object opdata);
}
