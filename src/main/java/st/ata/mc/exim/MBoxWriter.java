package st.ata.mc.exim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.IOUtil;
import st.ata.mc.error.FileCloseException;
import st.ata.util.AList;
import st.ata.util.FileUtil;

public class MBoxWriter {
	private final static int BYTES_PER_LINE = 78;

	private final static byte[] SPACES = "        ".getBytes();

	private final static byte[] COLON = ": ".getBytes();

	private final static byte[] CRLF = "\r\n".getBytes();

	private final static byte[] TWO_DASHES = "--".getBytes();

	private static byte[] MULTIPARTBODY = ("\r\n" + "\r\n"
			+ "This is a multipart message" + "\r\n" + "\r\n").getBytes();

	private static String VERSION = "1.0.5";

	private static String PRODUCT_NAME = "WPMail ";

	private static String BOUNDARY_NAME = "WPMail_boundary_";

	private static String FROM = "From";

	private static String DOT = ".";

	private static String DATE = "Date";

	private static String X_MAILER = "X-Mailer";

	private static String MIME_VERSION = "Mime-Version";

	private static final ParsePosition PP = new ParsePosition(0);

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyyMMdd'T'HHmmss");

	private static SimpleDateFormat mFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");

	private final OutputStream mOut;

	private int mUniqueID;

	public MBoxWriter(OutputStream out) {
		mOut = out;
	}

	public void close() {
		try {
			mOut.close();
		} catch (IOException e) {
			throw new FileCloseException(0, e);
		}
	}

	/**
	 * Writes a whole document to the output stream. If the document is a
	 * multipart message then its subdocuments are written as well.
	 * 
	 * @param list
	 *            document to be written
	 * @param isRFC
	 *            true if the document is an embedded RFC message
	 * @param level
	 *            nesting level of the document, 1 for the top level
	 * @throws IOException
	 */
	public void writeDoc(AList list, boolean isRFC, int level)
			throws IOException {
		// Check for MultiPart
		boolean isMultipart = (list.getInt("IsMultipart") != 0);

		String headers = "";
		// The boundary is computed from mUniqueID before it is updated below, so a top-level
		// document gets the id left by the previous document, not its own.
		String boundary = getUniqueBoundary(level, mUniqueID);

		// Raw headers and the added Date header are handled only for the top level and for
		// embedded RFC messages. Plain subparts use their header arrays as given.
		if (level == 1 || isRFC) {
			mUniqueID = list.getInt("unique-id");

			headers = list.getString("headers");
			if (isMultipart && headers.length() > 0) {
				/*
				 * Get Modified header by inserting the new boundary tag
				 */
				headers = getModifiedHeader(headers, boundary);
			}
		}

		String[] hnames = list.getStringArray("Header-Names");
		String[] hvalues = list.getStringArray("Header-Values");

		if (level == 1 || isRFC) {
			Vector names = new Vector();
			Vector values = new Vector();

			boolean dateExists = false;
			for (int i = 0; i < hnames.length; i++) {
				if (hnames[i].equals(DATE))
					dateExists = true;
				names.addElement(hnames[i]);
				values.addElement(hvalues[i]);
			}

			// A Date header is always emitted for top-level and RFC documents, using the current
			// time when none is supplied.
			if (!dateExists) {
				names.addElement(DATE);
				values.addElement(mFormat.format(new Date()));
			}
			hnames = (String[]) (String[]) names.toArray(new String[names
					.size()]);
			hvalues = (String[]) (String[]) values.toArray(new String[values
					.size()]);
		}

		writeHeaders(headers, hnames, hvalues, boundary, isMultipart, level);

		// A blank line ends the header block before the body.
		mOut.write(CRLF);

		/*
		 * Write the message in single part or multipart
		 */
		if (isMultipart) {
			writeMultipartMessage(list, boundary, level);
		} else {
			writeSinglepartMessage(list);
		}
	}

	private void writeMultipartMessage(AList doc, String boundary, int level)
			throws IOException {
		assert boundary != null : "Multipart message with no Content-type";

		/*
		 * Write the No headers of multi-part message format only i.e --
		 * boundary ... (Sub ... parts)... -- boundary--
		 */
		mOut.write(MULTIPARTBODY);

		// Write the SubData Parts
		AList[] subdocs = doc.getAListArray("Subparts");
		for (int i = 0; i < subdocs.length; i++) {
			mOut.write(CRLF);
			mOut.write(TWO_DASHES);
			mOut.write(boundary.getBytes());
			mOut.write(CRLF);
			// type 5 marks an embedded RFC message
			if ((subdocs[i].getType("type")) == 5) {
				writeRFCMessage(subdocs[i], boundary, level + 1);
			} else {
				writeDoc(subdocs[i], false, level + 1);
			}
		}
		// Write the End boundary
		mOut.write(CRLF);
		mOut.write(TWO_DASHES);
		// The closing delimiter is the boundary with "--" on both sides.
		mOut.write(boundary.getBytes());
		mOut.write(TWO_DASHES);
		mOut.write(CRLF);
	}

	private void writeRFCMessage(AList list, String boundary, int level)
			throws IOException {
		String[] hnames = list.getStringArray("Header-Names");
		String[] hvalues = list.getStringArray("Header-Values");
		for (int i = 0; i < hnames.length; i++) {
			assert hnames.length == hvalues.length : "" + hnames.length + "=="
					+ hvalues.length;
			writeHeader(mOut, hnames[i].getBytes(), hvalues[i].getBytes());

		}
		/*
		 * Write blank line to denote the end of header information to follow in
		 * sub-doc
		 */
		mOut.write(CRLF);
		writeDoc(list.getAList("message"), true, level);
	}

	/**
	 * Copies the body file of the document to the output and deletes the
	 * file afterwards.
	 */
	private void writeSinglepartMessage(AList doc) throws IOException {
		File f = new File(doc.getString("BodyName"));
		FileInputStream in;
		try {
			in = FileUtil.createFileInputStream(f);
		} catch (FileNotFoundException fnfe) {
			log(Level.SEVERE, "Unable to open file " + f.getAbsolutePath() + ","
					+ " so skipping.");
			return;
		}
		IOUtil.copy(in, mOut);
		in.close();
		// The body file is deleted once it has been copied, so each document can be written only
		// once.
		f.delete();
	}

	/**
	 * Writes the raw headers if present, otherwise the given header names and
	 * values, adding the boundary to the Content-Type of multipart messages.
	 */
	private void writeHeaders(String headers, String[] hnames,
			String[] hvalues, String boundary, boolean isMultipart, int level)
			throws IOException {
		if (headers.length() > 0) {
			mOut.write(headers.getBytes());
		} else {

			String name, value;
			for (int i = 0; i < hnames.length; i++) {
				assert hnames.length == hvalues.length : "" + hnames.length
						+ "==" + hvalues.length;

				name = hnames[i];
				value = hvalues[i];

				if (isMultipart
						&& name.compareToIgnoreCase("Content-Type") == 0) {
					value += "; " + "boundary=" + "\"" + boundary + "\"";
				}
				writeHeader(mOut, name.getBytes(), value.getBytes());
			}
		}
	}

	/**
	 * Writes a single header, folding the value at spaces so that lines stay
	 * within BYTES_PER_LINE bytes where possible. Continuation lines are
	 * indented with SPACES. s2 is the number of bytes of the value still to be
	 * written.
	 * 
	 * @param out
	 *            java.io.OutputStream
	 * @param name
	 *            byte[]
	 * @param value
	 *            byte[]
	 */
	private static void writeHeader(OutputStream out, byte[] name, byte[] value)
			throws IOException {
		out.write(name);
		out.write(COLON);
		int noOfCharsAlreadyWritten = name.length + COLON.length;
		int s2 = value.length;
		int pos = 0;
		// Fold only while the remaining value cannot fit on the current line. For example, name
		// "Subject" (7 bytes) plus ": " leaves 69 bytes of value on the first line before folding
		// starts.
		while (noOfCharsAlreadyWritten + s2 > BYTES_PER_LINE) {
			int i = pos + (BYTES_PER_LINE - noOfCharsAlreadyWritten);
			// Search backwards from the line limit for a space, so the break falls at or before
			// the limit.
			while (i > pos && value[i] != ' ')
				i--;
			// No space fits within the limit, so the line is allowed to run long up to the next
			// space after it.
			if (i == pos) {
				i = pos + (BYTES_PER_LINE - noOfCharsAlreadyWritten);
				i++;
				while (i < value.length && value[i] != ' ')
					i++;
			}
			// No later space exists, so the rest of the value is written unfolded on this line.
			if (i == value.length)
				break;
			assert value[i] == ' ' : "value[" + i + "]:" + value[i];
			out.write(value, pos, i - pos);
			out.write(CRLF);
			// The space stays at pos and is written after the CRLF, so the folded header keeps its
			// whitespace.
			pos = i;
			s2 = value.length - i;
			// Continuation lines start after the 8-byte SPACES indent, so the next line's budget
			// counts from that.
			noOfCharsAlreadyWritten = SPACES.length;
			out.write(SPACES);
		}
		out.write(value, pos, value.length - pos);
		out.write(CRLF);
	}

	private static String getUniqueBoundary(int level, int uniqueID) {
		return BOUNDARY_NAME + uniqueID + "_Part_" + level;
	}

	/**
	 * Replaces or inserts the boundary parameter of the Content-Type header.
	 * 
	 * @param headers
	 *            java.lang.String
	 * @return java.lang.String
	 */
	private String getModifiedHeader(String headers, String boundary) {
		if (headers.length() > 0) {
			String lHeaders = headers.toLowerCase();
			// do nothing if no Content Type Header - not possible though
			int idx = lHeaders.indexOf("content-type");
			if (idx == -1)
				return headers;

			// A boundary is replaced only if it appears after the first semicolon following
			// Content-Type. Otherwise it is inserted right after that semicolon.
			int sc = lHeaders.indexOf(";", idx);
			int eol = lHeaders.indexOf("\n", idx);
			// a folded Content-Type goes on over lines starting with a space or tab
			while (eol != -1 && eol + 1 < lHeaders.length() && (lHeaders.charAt(eol + 1) == ' ' || lHeaders.charAt(eol + 1) == '\t'))
				eol = lHeaders.indexOf("\n", eol + 1);
			if (eol != -1 && sc > eol)
				sc = -1;
			if (sc != -1) {
				int qt;
				// check for boundary, but only if it occurs after the
				// semicolon we
				// found above; parameters before it are kept
				int bd = lHeaders.indexOf("boundary=", sc);
				if ((qt = bd) != -1)
					// got it, look for trailing " - search from the leading one
					// now
					if (lHeaders.charAt(qt + "boundary=".length()) == "\""
							.charAt(0))
						qt = lHeaders.indexOf("\"", qt + "boundary=".length()
								+ 1);
					else { // Quotes may not be present at all..so read until
						// newline!
						qt = lHeaders.indexOf("\n", qt);
						// quoted text may end with optional space, but
						// supposedly there will be no space anywhere else in
						// the token. Keep it simple
						if (lHeaders.charAt(qt - 1) == "\r".charAt(0))
							qt = qt - 2;
						else
							qt = qt - 1;
					}
				else
					// We have no boundary tag so use semi-colon
					qt = sc + 1;
				headers = (bd != -1 ? headers.substring(0, bd) : headers.substring(0, sc + 1) + " ")
						+ "boundary=" + "\"" + boundary + "\"" + headers.substring(qt + 1);
			} else {// no semicolon: insert the boundary one character before
				// the end of the line
				int cr = lHeaders.indexOf("\n", idx);
				if (cr != -1) { // 3rd party messages seem to be missing
					// the semicolon
					headers = headers.substring(0, cr - 1)
							+ "; boundary=" + "\"" + boundary + "\""
							+ headers.substring(cr - 1);
				}
			}
		}
		return headers;
	}

	private void log(Level level, String msg) {
		Logger.global.log(level, msg);
	}
}
