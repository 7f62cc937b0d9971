/*
 * Collects the distinct 32-bit fingerprints of byte n-grams of each configured size over
 * newline-separated text. N-grams with a newline inside them (not at either end) are skipped. The
 * FPTable serves as a set, and its keys are returned. The stream form reads in chunks, keeping a
 * leading newline and carrying any incomplete last line into the next read.
 */
package st.ata.mc.indexmgr.te;

import java.io.IOException;
import java.io.InputStream;

import st.ata.util.FPGenerator;
import st.ata.util.FPTable;
import st.ata.util.Text;

/** An "ngram analyzer" which
 * takes a sequence of lines and computes the fingerprints of its ngrams.
 */
public class NGramAnalyzer {

	private static final FPGenerator fpg = FPGenerator.std32;
	/** Max size of internal buffer (bytes). */
	private static int BUFFER_SIZE = 32*1024;
	private final int[] mGramSizes;


	public NGramAnalyzer(final int[] gramSizes) {
		mGramSizes = gramSizes;
	}

	public int[] analyze(final Text input) {
		final FPTable fpt = new FPTable();
		analyze(input.buf, input.start, input.end, fpt);
		return fpt.intKeyArray();
	}

	public int[] analyze(final InputStream input) throws IOException {
		boolean first = true;
		final FPTable fpt = new FPTable();
		// buffer per stream
		final byte[] buf = new byte[BUFFER_SIZE];
		// The sentinel newline at buf[0] bounds the first line like every later one.
		buf[0] = '\n';
		int n = 0;
		int carry = 0;
		while (((n=input.read(buf, 1 + carry, buf.length - 1 - carry)) > 0)) {
			first = false;
			n += 1 + carry;
			int end = n;
			// Backs end up to just past the last newline, so only complete lines are analyzed.
			while (buf[end-1] != '\n') {
				end--;
			}
			analyze(buf, 0, end, fpt);
			// The tail after end is moved behind the sentinel; for example, n=100 and end=60 carry
			// 40 bytes.
			carry = (end == 1 && n == buf.length) ? 0 : n - end;
			System.arraycopy(buf, end, buf, 1, carry);
		}
		// A newline is added after the leftover data, so text without a trailing
		// newline still closes its last line.
		if (carry > 0) { buf[1 + carry] = '\n'; analyze(buf, 0, carry + 2, fpt); }
		// Returns null for a stream whose first read returns -1.
		if (first && (n == -1)) {
			return null;
		}
		return fpt.intKeyArray();
	}

	private void analyze(final byte[] buf, final int start, final int end, final FPTable fpt) {
		for (int i = 0; i < mGramSizes.length; i++) {
			final int gramSize = mGramSizes[i];
			analyze(buf, start, end, gramSize, fpt);
		}
		return;
	}

	private void analyze(final byte[] buf, final int start, final int end, final int gramSize, final FPTable fpt) {
		for (int i = start; i <= end - gramSize; i++) {
			filter(fpt, buf, i, gramSize);
		}
	}

	private void filter(final FPTable fpt, final byte[] buf, final int start, final int length) {
		assert length>0:new StringBuffer().append("length:").append(length).toString();
		// Single newlines and double newlines are skipped. A longer gram may start or end with a
		// newline, so "\nab\n" at size 4 is kept.
		if (length == 1) {
			if (buf[start] == '\n') { return; }
		}
		else if (length == 2) {
			if (buf[start] == '\n' && buf[start+1] == '\n') { return; }
		}
		else {
			for (int i = start + 1; i < start + length - 1; i++) {
				if (buf[i] == '\n') { return; }
			}
		}
		fpt.put(fpg.fp(buf, start, length), this);
	}
}
