/*
 * Splits iCalendar text into ParsedEntity objects, one per logical content line. nextEntity drives
 * a line state machine over CR, LF and folding, and hands every other character to processChar,
 * which splits the line into name, parameters and value. mChar always holds the next unread
 * character, so a line's end can be confirmed by looking at the first character of the following
 * line without losing it.
 */
package st.ata.mc.calendar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import st.ata.util.Parameter;
import st.ata.util.ParseException;
import st.ata.util.ParsedEntity;

/**
 * Parser accept input stream and return each entity on request. 
 */
public class Parser {
	private final Reader mIn; // iCalendar text is UTF-8
	/**
	 * Lookahead character; -1 once the stream is exhausted or closed.
	 */
	private int mChar;
	private int mLineNumber;
	private final int LST_NORMAL = 1;
	private final int LST_CR = 2;
	private final int LST_CRLF = 3;
	private final int LST_LF = 4;

	/** Constructor
	 * @param in			input stream to read from.
	 * @throws IOException	Unable to read from stream.
	 */
	public Parser(final InputStream in) throws IOException {
		if (in == null) throw new NullPointerException();
		mIn = new InputStreamReader(in, StandardCharsets.UTF_8);
		mChar = mIn.read();
		mLineNumber = 1;
	}

	/**
	 * Per-entity accumulator: state holds one of the PST_ values and buffer the text of the part
	 * being read.
	 */
	private static class ParseState {
		public String name;
		public ArrayList params;
		public String value;
		public StringBuffer buffer;
		public int state;
		String paramName;
		public boolean inQuote;

		public ParseState() {
			name = null;
			params = new ArrayList();
			value = null;
			buffer = new StringBuffer();
			state = 1;  // PST_NAME, see Parser::processChar().
			inQuote = false;
		}
		public boolean isEmpty() {
			// True while nothing of a line has been read, which lets blank lines between entities
			// pass without producing an entity.
			return (state == 1) && (buffer.length() == 0) && !inQuote;
		}
	}

	/**
	 * Returns next entity on the stream.
	 * @return	next entity, null if no more entities.
	 * @throws IOException				reading stream fails
	 * @throws ParseException			badly formatted stream.
	 */
	public ParsedEntity nextEntity() throws IOException, ParseException {
		if (mChar == -1) return null;

		int state = LST_NORMAL;
		final ParseState pst = new ParseState();
		do {
			switch (state) {
			case LST_CR:
				// A repeated CR stays in this state, so CR CR LF counts as one line break.
				if (mChar == '\r') {
					break;
				}
				if (mChar == '\n') {
					state = LST_CRLF;
					break;
				}
				// No break here intentionally....
			case LST_CRLF:
			case LST_LF:
				++mLineNumber;
				// A space or tab after a break folds the line: the break and that one whitespace
				// character are dropped, so "ab", a break, then " cd" gives the text "abcd".
				if (mChar == ' ' || mChar == '\t') {
					// Concatenate next line.
					state = LST_NORMAL;
					break;
				}
				// Terminate current entity.
				if (!pst.isEmpty()) return getEntity(pst);
				// When an entity is returned above, mChar is left on the first character of the
				// next line, and the next call starts from it.
				state = LST_NORMAL;
				// No break here intentionally....
			case LST_NORMAL:
				switch (mChar) {
				case '\r':
					state = LST_CR;
					break;
				case '\n':
					state = LST_LF;
					break;
				default:
					processChar(pst, (char)mChar);
					break;
				}
				break;
			default:
				break;
			}
		} while ((mChar = mIn.read()) != -1);
		mIn.close();
		if (pst.isEmpty()) return null;
		// After the last character, the pending entity is returned only if a colon has started its
		// value: pst.state holds a PST_ value, and LST_LF has the same number, 4, as PST_VALUE.
		if (pst.state != LST_LF) throwParseException("Unexpcted end of stream");
		return getEntity(pst);
	}

	/** Close this input stream and release any system resources associated with the stream.
	 */
	public void close() throws IOException {
		mChar = -1;
		mIn.close();
	}

	private ParsedEntity getEntity(final ParseState pst) throws ParseException {
		final ParsedEntity pe;

		if (pst.state != LST_LF) throwParseException("Unreconized input " + pst.state);
		pst.value = pst.buffer.toString();
		pe = new ParsedEntity(
			pst.name, 
			(Parameter[]) pst.params.toArray(new Parameter[0]), 
			pst.value);
		return pe;
	}

	private static final int PST_NAME = 1;
	private static final int PST_PARAM_NAME = 2;
	private static final int PST_PARAM_VALUE = 3;
	private static final int PST_VALUE = 4;

	private void processChar(final ParseState pst, final char c) throws ParseException {
		// Outside the value a double quote only toggles quoting and is not kept, so X;P="a:b":v
		// gives parameter P with value a:b and the value v.
		if (pst.state != PST_VALUE && c == '"') {
			pst.inQuote = !pst.inQuote;
			return;
		}
		// Inside quotes, separators are kept as ordinary text.
		if (!pst.inQuote) {
			switch (pst.state) {
			case PST_NAME:
				switch (c) {
				case ':':
				case ';':
					// Names and parameter parts are trimmed, and an empty one raises
					// ParseException with the current line number.
					final String name = pst.buffer.toString().trim();
					if (name.length() == 0) throwParseException("Empty property name");
					pst.name = name;
					pst.buffer.setLength(0);
					pst.state = (c == ':') ? PST_VALUE : PST_PARAM_NAME;
					return;
				}
				break;
			case PST_PARAM_NAME:
				switch (c) {
				case '=':
					final String pname = pst.buffer.toString().trim();
					if (pname.length() == 0) throwParseException("Empty parameter name");
					pst.paramName = pname;
					pst.buffer.setLength(0);
					pst.state = PST_PARAM_VALUE;
					return;
				}
				break;
			case PST_PARAM_VALUE:
				switch (c) {
				case ':':
				case ';':
					final String pvalue = pst.buffer.toString().trim();
					if (pvalue.length() == 0) throwParseException("Empty parameter value");
					pst.params.add(new Parameter(pst.paramName, pvalue));
					pst.buffer.setLength(0);
					pst.state = (c == ':') ? PST_VALUE : PST_PARAM_NAME;
					return;
				}
			}
		}
		// Anything else, including every character once in PST_VALUE, is appended as it is.
		pst.buffer.append(c);
	}

	private void throwParseException(final String s) throws ParseException {
		throw new ParseException(mLineNumber, s);
	}
}
