package st.ata.mc.indexmgr.te;

import java.io.IOException;
import java.io.InputStream;

/** Reads a lexicon one block at a time. Block i holds the lexicon bytes
 * [i*bl, (i+1)*bl). read returns -1 at the end of the current block;
 * nextBlock moves to the following block, or, when a block id iterator is
 * given, to the next block it names. Past the last block the first read
 * returns -1. */
public class BlockStream extends InputStream {
	private final InputStream mIn;
	private final int mBlockLength;
	private final BlockidIterator mBlockids;
	private long mPos;       // position of mIn in the lexicon
	private long mBlockEnd;  // end of the current block
	private boolean mEnd;    // no current block

	public BlockStream(final InputStream lexicon, final int bl) {
		this(lexicon, bl, null);
	}

	public BlockStream(final InputStream lexicon, final int bl, final BlockidIterator blockids) {
		mIn = lexicon;
		mBlockLength = bl;
		mBlockids = blockids;
		mPos = 0;
		if (mBlockids == null) {
			mBlockEnd = bl;
		} else {
			moveTo();
		}
	}

	/** Moves to the next block. */
	public void nextBlock() throws IOException {
		if (mBlockids == null) {
			// Skips whatever of the current block was not read.
			skipTo(mBlockEnd);
			mBlockEnd += mBlockLength;
		} else {
			moveTo();
		}
	}

	private void moveTo() {
		if (mBlockids.hasNext()) {
			// Widened to long before multiplying so large ids do not overflow; id 3 with length
			// 4096 ends at 16384.
			mBlockEnd = ((long) mBlockids.next() + 1) * mBlockLength;
		} else {
			mEnd = true;
		}
	}

	private void skipTo(final long pos) throws IOException {
		while (mPos < pos) {
			long n = mIn.skip(pos - mPos);
			// skip may return 0 before the end, so one read tells a stall from the end of input.
			if (n <= 0) {
				if (mIn.read() < 0) {
					mEnd = true;
					return;
				}
				n = 1;
			}
			mPos += n;
		}
	}

	public int read() throws IOException {
		final byte[] b = new byte[1];
		return (read(b, 0, 1) == 1) ? (b[0] & 0xff) : -1;
	}

	public int read(final byte[] b, final int off, int len) throws IOException {
		if (mEnd) {
			return -1;
		}
		// A block chosen by id may lie ahead, so skip to the start of the current one.
		skipTo(mBlockEnd - mBlockLength);
		if (mEnd || mPos >= mBlockEnd) {
			return -1;
		}
		len = (int) Math.min(len, mBlockEnd - mPos);
		final int n = mIn.read(b, off, len);
		if (n < 0) {
			mEnd = true;
			return -1;
		}
		mPos += n;
		return n;
	}

	public void close() throws IOException {
		mIn.close();
	}
}
