package st.ata.mc.exim.mail.smtp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class monitors data stream and takes care of special line terminators,
 * escaping '.' signs and converts all line-terminators to CRLF to be compatible with SMTP.
 * 
 */
public class SpecialCharMessageFilter extends FilterOutputStream {

	/**
	 * Default state.
	 */
	private final static int DEFAULT = 0;

	/**
	 * Was last readed character CR?
	 */
	private final static int WAS_CR = 1;

	/**
	 * Was last readed character NL?
	 */
	private final static int WAS_NL = 2;

	/**
	 * Current processing state. See DEFAULT , WAS_CR , WAS_NL.
	 */
	private int mState;

	/**
	 * Underlying output stream
	 */
	private OutputStream mOutput;

	/**
	 * Constructor
	 * 
	 * @param output
	 *            the underlying output stream
	 */
	public SpecialCharMessageFilter(OutputStream output) {
		// mOutput keeps the stream so write bypasses FilterOutputStream; close sets it to null and
		// flushes it, but never closes the underlying stream.
		super(output);
		mOutput = output;
		mState = DEFAULT;
	}

	/**
	 * Writes one byte to filter stream and does filtering.
	 * 
	 * @param ch
	 *            Byte to write
	 * @exception java.io.IOException
	 *                Some I/O error
	 */
	public synchronized void write(byte ch) throws IOException {
		// If current character is not NL and previous was CR
		// generates leading NL
		if (ch != 0x0A && mState == WAS_CR) {
			// Writes leading NL
			mOutput.write(0x0A);
			// A lone CR becomes CRLF: the LF is added only once the next byte turns out not to be
			// LF. A CR that is the last byte written stays without its LF.
			mState = WAS_NL;
		}
		switch (ch) {
		// A bare LF gets a CR put before it, so every line ending goes out as CRLF.
		case '\n': // Is current is NL
			// If it isn't in CR NL compound add CR before NL
			if (mState != WAS_CR)
				mOutput.write(0x0D);
			mState = WAS_NL;
			break;
		case 0x0D: // CR
			mState = WAS_CR;
			break;
		// A '.' at the start of a line is doubled (dot-stuffing) so the body cannot produce the
		// lone "." that ends DATA. The case falls through to default on purpose to reset the
		// state.
		case 0x2E: // '.'
			// If previous was NL character write leading '.'
			if (mState == WAS_NL)
				mOutput.write(0x2E);
		default:
			mState = DEFAULT;
		}
		mOutput.write(ch);
	}

	/**
	 * Writes one byte to filter stream and does filtering.
	 * 
	 * @param b
	 *            Byte to write, low eight bits are used
	 * @exception java.io.IOException
	 *                Some I/O error
	 */
	public synchronized void write(int b) throws IOException {
		write((byte) b);
	}

	/**
	 * Writes all bytes to filter stream.
	 * 
	 * @param b
	 *            Bytes to write
	 * @param offset
	 *            offset in array
	 * @param length
	 *            number of bytes will written
	 * @exception java.io.IOException
	 *                Some I/O error
	 */
	public synchronized void write(byte[] b, int offset, int length)
			throws IOException {
		// Each byte passes through write(byte) so the line state carries over between calls and
		// between buffers.
		int i = length;
		while ((i--) > 0)
			write(b[offset++]);
	}

	/**
	 * Flushes output stream
	 */
	public synchronized void flush() throws IOException {
		mOutput.flush();
	}

	/**
	 * Closes output stream.
	 */
	public synchronized void close() throws IOException {
		if (mOutput != null) {
			flush();
			mOutput = null;
		}
	}

}
