package st.ata.mc.filemgr;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import st.ata.util.FPGenerator;

/* Input stream that computes a running checksum over its data and, at the
 * end of the data (marked by a blank line), reads the checksum stored in the
 * stream and verifies it.
 */

public class ChecksummedInputStream extends FilterInputStream {
	
	private static final Logger LOGGER = Logger.getLogger(
		FileManagerImpl.class.getName());
	
	private long runningChecksum = 0L; 
	private boolean checksumRead; // true when has been read from stream
	private boolean prevCharWasEOL;  // signals whether the last char was \n
	/**
	 * True when the line separator has '\n' at index 1, as in "\r\n".
	 */
	private static final boolean WIN_EOL; // indicates whether platform uses CR/LF or just LF
	
	static { //assigns the value of WIN_EOL depending on the local system
		WIN_EOL 
			= (System.getProperty("line.separator").indexOf('\n') == 1);
	}
	

	public ChecksummedInputStream(InputStream in) {
		super(in);
		// Starts from the fingerprint of empty input so that the chain of extend calls matches a
		// writer that fingerprinted the same bytes.
		runningChecksum = FPGenerator.std64.empty;
		checksumRead = false; 
		prevCharWasEOL = false;
	}
	
	public int available() throws IOException {
		return super.available();
	}

	public void close() throws IOException {
		super.close();
	}

	/**
	 * Marking would let bytes be re-read and extended into the checksum twice.
	 */
	public boolean markSupported() {
		return false;
	}

	/** Reads bytes one at a time through read() so each is checksummed. */
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int count = 0;
		while (count < len) {
			int c = read();
			if (c < 0) {
				break;
			}
			b[off + count++] = (byte) c;
		}
		return count == 0 ? -1 : count;
	}

	/** Skips bytes by reading them through read() so each is checksummed. */
	public long skip(long n) throws IOException {
		long count = 0;
		while (count < n && read() >= 0) {
			count++;
		}
		return count;
	}
	
	/** Reads a byte and extends the running checksum; at the end of the
	 *  data, verifies it against the checksum stored in the stream. */
	public int read() throws IOException {
		int result = super.read();
		if (result >= 0) { 
			// The blank line itself is not fingerprinted, but the single newline before it is.
			if (!endOfData(result)) {
				// compute interim checksum value
				runningChecksum = FPGenerator.std64.extend(runningChecksum, result);
			}
			else { //we're at the end of the data now -- handle checksumming
				long streamChecksum = readStreamChecksum();
				checksumRead = true; // indicate checksum was read from stream
				if (streamChecksum != runningChecksum) {
					LOGGER.info(new StringBuffer()
						.append(" stream checksum=").append(streamChecksum)
						.toString());
					LOGGER.info(new StringBuffer()
						.append("running checksum=").append(runningChecksum)
						.toString());
					throw new IOException(
						"Checksums do not match. InputStream is corrupt.");
				}
				else { // checksum matched, report end of data
					// The caller then sees end of stream even though the checksum bytes have been
					// consumed.
					result = -1;
				}
			}
		}
		else { // checksum may be read, but if it was, then we checked it there
			// EOF before a blank line means the stream was truncated or has no checksum.
			if (!checksumRead) { 
				throw new IOException(
					"Missing checksum (reached EOF). InputStream assumed to be corrupt.");
			}
		}
		return result;
	}
	
	/** Reads a checksum from the stream and returns it as a long.
	 *  Only invoked once, when endOfData() has detected the end of the data.
	 */
	private long readStreamChecksum() throws IOException {
		byte[] buf = new byte[50];
		// Reads at most 50 bytes in one call; if fewer arrive, the remaining zeros are trimmed
		// before parsing.
		in.read(buf); //could throw an exception
		// an empty or zero-filled buffer means there was no checksum to find
		if (buf == null || buf.length == 0 || buf[0] <= 0) {
			throw new IOException(
				"Missing checksum. InputStream assumed to be corrupt.");
		}
		// Uses the platform default charset; only digits and a sign are expected.
		String bufStr = new String(buf);
		long result = 0L;
		try {
			result = Long.parseLong(bufStr.trim());
		}
		catch (NumberFormatException nfe) {
			LOGGER.info(new StringBuffer()
				.append("bufStr=").append(bufStr).toString());
			throw new IOException(
				"Invalid checksum format (not a long number). InputStream assumed to be corrupt.");
		}
		return result;
	}
	
	/** Determines whether the bytes read from the stream mark the end of
	 *  the data, i.e. a blank line:
	 *  1) \n directly after \n ends the data
	 *  2) on CR/LF platforms, \r directly after \n ends the data; the
	 *     following \n is read and dropped
	 */
	private boolean endOfData(int ch) throws IOException {
		if (ch == '\r') {
			// last char was LF, so on CR/LF platforms this CR starts the blank line
			if (prevCharWasEOL && WIN_EOL) {
				// The matching '\n' is consumed unchecked so the checksum text begins at the next
				// byte.
				super.read(); // read off the LF - just to drop it
				return true; 
			}
			else {
				prevCharWasEOL = false; // indicate no EOL for next cycle
				return false;
			}
		}
		else if (ch == '\n') { 
			// last char was already LF, so this LF ends the data
			if (prevCharWasEOL) { 
				return true;
			}
			else {
				prevCharWasEOL = true; // remember the LF for next cycle
				return false;
			}
		}
		// found non-EOL indicator
		prevCharWasEOL = false; 
		return false;
	}
}
