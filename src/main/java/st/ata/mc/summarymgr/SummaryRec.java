package st.ata.mc.summarymgr;

import st.ata.util.AList;
import st.ata.util.Text;

/**
 * The summary of one document: its ids, type, date and tags, as an AList and in its stored form.
 */
public interface SummaryRec {

	public long getDocid();

	public long getObjectid();

	public String getCollection();

	public String getDoctype();

	public long getDate();

	/**
	 * Returns true if the tag was not there before.
	 */
	public boolean addTag(int tagid);

	/**
	 * Returns true if the tag was there before.
	 */
	public boolean removeTag(int tagid);

	public int[] getTags();

	public String[] initialTags();

	public AList getAList();

	/**
	 * The stored form; SummaryRebuilder writes it into the summary B-tree.
	 */
	public Text getText();
}
