package st.ata.mc.applimpl;

import st.ata.mc.appl.Account;

/**
 * An account held in memory by AccountsImpl.
 */
class AccountImpl implements Account {
	/**
	 * The type is fixed at construction, and only the name can change.
	 */
	private final int mType;
	private String mName;

	AccountImpl(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}
	public void setName(String name) {
		mName = name;
	}
}
