/*
 * Keeps accounts in memory in a map keyed by name. newAccount builds an AccountImpl for types 1, 2
 * or 4, names it and stores it, replacing any account of the same name; other types throw.
 * getAllAccountNames filters by type against a bitmask of account classes.
 */
package st.ata.mc.applimpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import st.ata.mc.appl.Account;
import st.ata.mc.appl.Accounts;
import st.ata.mc.appl.DocumentStoreDocuments;

class AccountsImpl implements Accounts {
	private final Map mAccts;
	private final DocumentStoreDocuments mDS;


	/**
	 * Constructor.
	 * 
	 * @param ds
	 *
	 */
	AccountsImpl(DocumentStoreDocuments ds) {
		mDS = ds;
		mAccts = new HashMap();
	}

	public void deleteAccount(String accountName) {
		mAccts.remove(accountName);
	}
	public String[] getAllAccountNames(int accountClasses) {
		ArrayList names = new ArrayList();
		for (Iterator it = mAccts.keySet().iterator(); it.hasNext(); ) {
			String name = (String)it.next();
			Account acct = getAccount(name);
			// Types are tested as bits; for example a mask of 6 matches types 2 and 4 but not 1.
			if ((acct.getType() & accountClasses) != 0)	names.add(name);
		}
		return (String [])names.toArray(new String[names.size()]);
	}
	public Account getAccount(String name) {
		return (Account)mAccts.get(name);
	}
	public Account newAccount(String name, final int type) {
		Account acct;
		switch (type) {
		case 1:
			acct = new AccountImpl(type);
			break;
		case 2:
		case 4:
			acct = new AccountImpl(type);
			break;
		default:
			throw new RuntimeException("Unknown account type " + type);
		}
		acct.setName(name);
		mAccts.put(name, acct);
		return acct;
	}
	public void update(String name, Account acct) {

	}
	public void save() {

	}
}
