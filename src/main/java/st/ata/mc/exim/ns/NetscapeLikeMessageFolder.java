package st.ata.mc.exim.ns;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Vector;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.ItemContainer;

/**
 * A mail folder of an on-disk store: mailbox is its message file (null when it only holds
 * subfolders), directory the place of its subfolders (null when it has none).
 */
public class NetscapeLikeMessageFolder extends ItemContainer
{
	public interface Factory
	{
		/**
		 * May return null to skip a name, and generate then does not look under it either.
		 */
		public NetscapeLikeMessageFolder create(NetscapeLikeMessageFolder pobject, String sname);
	}

	public File directory, mailbox;

	public NetscapeLikeMessageFolder(ItemContainer pobject, String sname, Account account, int commontype)
	{
		super(pobject, sname, account, commontype);
	}

	/**
	 * Adds to dirv the folders under pobject.directory that ftr accepts, in name order, each
	 * followed by its own subfolders.
	 */
	public static void generate(NetscapeLikeMessageFolder.Factory ifactory, FilenameFilter ftr, Vector dirv, NetscapeLikeMessageFolder pobject)
	{
		// A folder without a directory has no subfolders to add.
		if (pobject.directory == null)
			return;
		String[] names = pobject.directory.list(ftr);
		// list gives null when the path is not a directory or cannot be read, and that is treated
		// as having no subfolders.
		if (names == null)
			return;
		// Sorted so the order does not depend on the order in which the file system lists names.
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++)
		{
			NetscapeLikeMessageFolder folder = ifactory.create(pobject, names[i]);
			if (folder == null)
				continue;
			dirv.addElement(folder);
			// Depth-first: each folder's subfolders follow it directly, before its next sibling.
			// The recursion goes as deep as the directories nest.
			if (folder.directory != null)
				generate(ifactory, ftr, dirv, folder);
		}
	}

	public String toStringBrief()
	{
		return "NetscapeLikeMessageFolder: name=" + name + " commontype=" + commontype;
	}

	public String toString()
	{
		return toStringBrief();
	}

	public String toString(String prefix)
	{
		return prefix + toStringBrief() + " mailbox=" + mailbox + " directory=" + directory;
	}
}
