package st.ata.mc.filemgr;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import st.ata.util.FPGenerator;

/* Output stream that computes a running checksum over its data and, on
 * close, ends the data with a blank line followed by the checksum, as
 * ChecksummedInputStream reads it. The data must contain no blank line.
 */

public class ChecksummedOutputStream extends FilterOutputStream {

	/**
	 * The platform's line separator, so the trailer uses the line ending of the system that writes
	 * it.
	 */
	private static final byte[] EOL = System.getProperty("line.separator").getBytes();

	private long runningChecksum;
	/**
	 * Holds the last EOL.length bytes written, so close can tell whether the data already ends
	 * with a separator.
	 */
	private final byte[] tail = new byte[EOL.length]; // last bytes written
	private int count; // number of data bytes written
	private boolean closed;

	public ChecksummedOutputStream(OutputStream out) {
		super(out);
		runningChecksum = FPGenerator.std64.empty;
	}

	public void write(int b) throws IOException {
		out.write(b);
		// Only the low byte is written, so only that byte goes into the checksum.
		runningChecksum = FPGenerator.std64.extend(runningChecksum, b & 0xff);
		// Shifts tail left by one; with a one-byte separator nothing is copied.
		System.arraycopy(tail, 1, tail, 0, tail.length - 1);
		tail[tail.length - 1] = (byte) b;
		count++;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			// Writes byte by byte so that every byte passes through the checksum and tail.
			write(b[off + i]);
		}
	}

	/** Ends the data with a line separator (checksummed), then writes a
	 *  blank line and the checksum, and closes the stream. */
	public void close() throws IOException {
		// Any second close returns at once, so the trailer is written only once.
		if (closed) {
			return;
		}
		closed = true;
		try {
			// Data shorter than the separator, including empty data, cannot end with it. Empty
			// data therefore gives a separator, a blank line and then the checksum.
			boolean endsWithEOL = count >= EOL.length;
			for (int i = 0; endsWithEOL && i < EOL.length; i++) {
				endsWithEOL = tail[i] == EOL[i];
			}
			if (!endsWithEOL) {
				// Goes through write, so this separator is part of the checksum.
				write(EOL, 0, EOL.length);
			}
			// Written directly to out, so this separator and the checksum are not themselves
			// checksummed.
			out.write(EOL);
			out.write(Long.toString(runningChecksum).getBytes());
			out.flush();
		} finally {
			out.close();
		}
	}
}
