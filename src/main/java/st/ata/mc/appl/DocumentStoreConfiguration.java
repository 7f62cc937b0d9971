package st.ata.mc.appl;

import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.QuerySyntaxErrorException;

/**
 * The rules and accounts of a document store.
 */
public interface DocumentStoreConfiguration
{
    /**
     * Stores the rule spec under ruleid; the spec is parsed first.
     */
    public void setRule(String ruleid, String rulespec)
        throws FilterSyntaxErrorException, QuerySyntaxErrorException;

    /**
     * The accounts of this store, changed through Accounts.
     */
    public Accounts getAccounts();
}
