package st.ata.mc.indexmgr.te;

import java.io.IOException;
import java.io.InputStream;

import st.ata.mc.error.FileReadException;
import st.ata.mc.index.TermStream;
import st.ata.util.Text;

/** A stream of the terms of a file holding one term per line, in file
 * order; empty lines are skipped. The first term is read at once; at the
 * end the term is MAXTERMSTR. */
public class NewLineTermStream extends TermStream {
	private final InputStream mIn;
	private final byte[] mBuf;
	private int mPos;
	private int mLen;
	private boolean mEOF;

	public NewLineTermStream(final InputStream in, final int bufSize) {
		mIn = in;
		mBuf = new byte[bufSize];
		// Reads the first term so that v is set before any caller looks.
		next();
	}

	public Text next() {
		checkOpen();
		Text term = null;
		byte[] line = new byte[64];
		int n = 0;
		while (true) {
			final int c = read();
			// End of input or a newline closes a term; empty lines and a trailing newline give
			// none.
			if (c < 0 || c == '\n') {
				if (n > 0) {
					term = new Text(line, 0, n);
					break;
				}
				if (c < 0) {
					break;
				}
				continue;
			}
			// The line buffer doubles when full, so terms have no length limit.
			if (n == line.length) {
				final byte[] l = new byte[2 * n];
				System.arraycopy(line, 0, l, 0, n);
				line = l;
			}
			line[n++] = (byte) c;
		}
		v = (term == null) ? MAXTERMSTR : term;
		return v;
	}

	private int read() {
		if (mPos == mLen) {
			if (mEOF) {
				return -1;
			}
			try {
				mLen = mIn.read(mBuf, 0, mBuf.length);
			} catch (final IOException e) {
				throw new FileReadException(0, e, toString());
			}
			mPos = 0;
			// A read of zero or fewer bytes is taken as the end of input.
			if (mLen <= 0) {
				mLen = 0;
				mEOF = true;
				return -1;
			}
		}
		return mBuf[mPos++] & 0xff;
	}

	public void close() {
		try {
			mIn.close();
		} catch (final IOException e) {
			// nothing to do
		}
		super.close();
	}
}
