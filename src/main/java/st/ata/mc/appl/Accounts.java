package st.ata.mc.appl;

/**
 * The accounts of a document store, by name.
 */
public interface Accounts {
    void deleteAccount(String accountName);
    /**
     * accountClasses picks the account types whose names are returned.
     */
    String[] getAllAccountNames(int accountClasses);
    Account getAccount(String name);
    Account newAccount(String name, int type);
    void update(String name, Account acct);
    void save();
}
