package st.ata.mc.exim.olex;

import java.io.RandomAccessFile;

/**
 * An open .dbx file: its type (0 mail folder, 2 folder list) and the file positions of its items.
 */
public class DBXInfo
{
	public RandomAccessFile mFile;
	public int mType;
	public int[] mIndexes;
	/**
	 * The number of entries of mIndexes in use; Olex reads them from mIndexCount - 1 down to 0.
	 */
	public int mIndexCount;
}
