package st.ata.mc.exim.olex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * An Outlook Express .dbx file opened with DBXReader, read item by item from the last index down.
 */
public class Olex
{
	private final RandomAccessFile mFile;
	private final DBXInfo mDbx;
	private int mNext;

	/**
	 * An unreadable or unknown file gives an IOException; a file whose index cannot be read gives
	 * an Olex that isNull().
	 */
	public Olex(File f) throws IOException {
		mFile = new RandomAccessFile(f, "r");
		try {
			mDbx = DBXReader.open(mFile);
		}
		catch (RuntimeException e) {
			// Closed here because the caller gets no Olex to close.
			mFile.close();
			throw new IOException(f + ": " + e.getMessage());
		}
		// -1 makes the first call to next return null for an Olex that isNull.
		mNext = (mDbx == null) ? -1 : mDbx.mIndexCount - 1;
	}

	public static Olex open(File f) throws IOException {
		return new Olex(f);
	}

	/**
	 * All folders of a folder list (Folders.dbx), in file order.
	 */
	public static FolderStruct[] getFolders(Olex olex) throws IOException {
		// Type 2 marks a folder list, as DBXInfo describes.
		if (olex.isNull() || olex.mDbx.mType != 2) {
			throw new IOException("Not a folder list");
		}
		ArrayList folders = new ArrayList();
		try {
			Object item;
			while ((item = olex.next(0)) != null) {
				folders.add(item);
			}
		}
		finally {
			// The file is closed even when reading fails, so this Olex cannot be read again
			// afterwards.
			olex.close();
		}
		return (FolderStruct[]) folders.toArray(new FolderStruct[folders.size()]);
	}

	public boolean isNull() {
		return mDbx == null;
	}

	public int itemCount() {
		return isNull() ? 0 : mDbx.mIndexCount;
	}

	/**
	 * The next EmailStruct or FolderStruct, or null after the last; flag 1 makes the message body
	 * readable through EmailStruct.writeBody. The file is closed once the items run out.
	 */
	public Object next(int flags) throws IOException {
		if (mNext < 0) {
			// Every call past the end closes the file again; closing an already closed
			// RandomAccessFile does nothing.
			close();
			return null;
		}
		try {
			// Items come in reverse index order. For example, with 3 items the indexes 2, 1, 0 are
			// read, and then next returns null.
			return DBXReader.item(mDbx, mNext--, flags);
		}
		catch (RuntimeException e) {
			// Callers only need to handle IOException, even for failures inside DBXReader.
			throw new IOException(e.getMessage());
		}
	}

	public void close() throws IOException {
		mFile.close();
	}
}
