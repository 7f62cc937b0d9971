package st.ata.mc.indexmgr.te;

import java.io.IOException;
import java.io.InputStream;

/** Joins the blocks of a BlockStream into one stream. */
public class BlockStreamAdapter extends InputStream {
	private final BlockStream mBlocks;
	private boolean mEnd;

	public BlockStreamAdapter(final BlockStream blocks) {
		mBlocks = blocks;
	}

	public int read() throws IOException {
		final byte[] b = new byte[1];
		return (read(b, 0, 1) == 1) ? (b[0] & 0xff) : -1;
	}

	public int read(final byte[] b, final int off, final int len) throws IOException {
		// Zero-length reads return 0, as InputStream requires, without moving to another block.
		if (len == 0) {
			return 0;
		}
		if (mEnd) {
			return -1;
		}
		int n = mBlocks.read(b, off, len);
		if (n < 0) {
			// end of this block: the next one, if its first read gives data
			mBlocks.nextBlock();
			n = mBlocks.read(b, off, len);
			// An empty next block ends the whole stream, even if later blocks hold data.
			mEnd = n < 0;
		}
		return n;
	}

	public void close() throws IOException {
		mBlocks.close();
	}
}
