/*
 * Names a node in a tree of containers for imported items, linked upward through parent and tied
 * to an account. The first constructor derives type from commontype; the second builds a node with
 * no parent or account.
 */
package st.ata.mc.exim;

public class ItemContainer
{
	public final ItemContainer parent;
	public final int type;
	public static final int T_FOLDER = 1;
	public static final int T_CALENDAR = 2;
	public static final int T_ADDRESSBOOK = 3;
	
	public final String name;

	public static final int CN_UNDEFINED = 0;
	public static final int CN_INBOX = 1;
	public static final int CN_QUEUED = 2;
	public static final int CN_SENT = 3;
	public static final int CN_DELETED = 4;
	public static final int CN_SPAM = 5;
	public static final int CN_DRAFTS = 6;
	public static final int CN_MYCALENDAR = 7;
	public static final int CN_ADDRESSBOOK = 8;
	public final int commontype;
	public final Account account;

	protected ItemContainer(ItemContainer parent, String name, Account account, int commontype)
	{
		// Only CN_MYCALENDAR and CN_ADDRESSBOOK map to the calendar and address book types; any
		// other value, CN_UNDEFINED included, yields a folder.
		if (commontype == CN_MYCALENDAR)
			this.type = T_CALENDAR;
		else if (commontype == CN_ADDRESSBOOK)
			this.type = T_ADDRESSBOOK;
		else this.type = T_FOLDER;
		this.parent = parent;
		this.name = name;
		this.account = account;
		this.commontype = commontype; 
	}
	protected ItemContainer(int type, String name)
	{
		this.type = type;
		this.parent = null;
		this.name = name;
		this.account = null;
		// -1 lies outside the CN_ constants, marking a container built without a common type.
		this.commontype = -1; 
	}
}
