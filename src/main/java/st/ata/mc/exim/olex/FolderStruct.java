package st.ata.mc.exim.olex;

/**
 * A folder entry of Folders.dbx. DBXReader fills the fields by name.
 */
public class FolderStruct
{
	public int id, parentid, num;
	public String name, fname;
	public char type;

	/**
	 * Meant for logging; num and type are left out.
	 */
	public String toString() {
		return "FolderStruct: id=[" + id + "], parentid=[" + parentid + "], name=[" + name + "], fname=[" + fname + "]";
	}
}
