package st.ata.mc.exim.olex;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A fixed-size structure of a .dbx file, read from a given file position.
 */
abstract class Reader
{
	public abstract int sizeOf();

	public abstract void read(byte[] buf);

	public void load(RandomAccessFile rf, int pos) throws IOException {
		byte[] buf = new byte[sizeOf()];
		rf.seek(pos);
		// readFully throws EOFException when the file ends before sizeOf() bytes, so read never
		// sees a short buffer.
		rf.readFully(buf);
		read(buf);
	}
}
