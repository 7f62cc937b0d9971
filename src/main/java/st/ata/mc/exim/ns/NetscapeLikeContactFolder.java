/*
 * Represents a contact folder as a node in an ItemContainer tree: its constructor passes the
 * parent, name, account and type straight to the superclass. A nested Factory interface creates a
 * child folder from a parent folder and a name. The string methods chain, with toString calling
 * toStringBrief and toStringDetail calling toString with an empty prefix.
 */
package st.ata.mc.exim.ns;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.ItemContainer;

public class NetscapeLikeContactFolder extends ItemContainer
{
	public interface Factory
	{
		public NetscapeLikeContactFolder create(NetscapeLikeContactFolder pobject, String sname);
	}

	public File directory, contact;

	public NetscapeLikeContactFolder(ItemContainer pobject, String sname, Account account, int commontype)
	{
		super(pobject, sname, account, commontype);
	}

	public static void generate(NetscapeLikeContactFolder.Factory ifactory, FilenameFilter ftr, Vector dirv, NetscapeLikeContactFolder pobject) 
	{
	}

	private static String testDirectoryBasename = null;

	public static String makePathRelativeUniversal(String path)
	{
		return path;
	}

	/**
	 * @see st.ata.mc.exim.ItemContainer#toStringBrief()
	 */
	public String toStringBrief()
	{
		return null;
	}

	public String toString()
	{
		// Delegating here keeps the default string form the same as the brief form.
		return toStringBrief();
	}

	/**
	 * @see st.ata.mc.exim.ItemContainer#toStringDetail()
	 */
	public String toStringDetail()
	{
		return toString("");
	}

	public String toString(String prefix)
	{
		return null;
	}
}
