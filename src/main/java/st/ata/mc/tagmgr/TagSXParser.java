package st.ata.mc.tagmgr;

import java.io.IOException;
import java.io.PushbackReader;

import st.ata.util.LongVector;
import st.ata.util.SXParser;

/**
 * Reads one record of the tag log, as TagAction.toLogString writes it:
 * ((op "update") (id "7") (tagname "a") (addeddocids (stringarray "5" "3")) (removeddocids (stringarray) )).
 * SXParser swallows the ')' that follows each record.
 */
class TagSXParser {

	/**
	 * Returns null at the end of the log.
	 */
	static TagAction doIt(PushbackReader in) throws IOException {
		final Object sx;
		try {
			sx = new SXParser().parse(in);
		} catch (IllegalArgumentException e) {
			// Turns a malformed record into an IOException, so callers handle only one exception
			// type.
			throw new IOException("Bad tag log record", e);
		}
		if (sx == null) {
			return null;
		}
		String op = null;
		// When the record lacks the field, id stays -1 and tag and lists stay null.
		int id = -1;
		String tag = null;
		LongVector added = null;
		LongVector removed = null;
		// The record must be a list of (name value) pairs; any other shape makes a cast fail.
		final Object[] fields = (Object[]) sx;
		for (int i = 0; i < fields.length; i++) {
			final Object[] f = (Object[]) fields[i];
			final String name = (String) f[0];
			// Unknown names are skipped, and a repeated name keeps its last value.
			if (name.equals("op")) {
				op = (String) f[1];
			} else if (name.equals("id")) {
				// A non-numeric id throws NumberFormatException, which is not wrapped.
				id = Integer.parseInt((String) f[1]);
			} else if (name.equals("tagname")) {
				tag = (String) f[1];
			} else if (name.equals("addeddocids")) {
				added = toLongVector((Object[]) f[1]);
			} else if (name.equals("removeddocids")) {
				removed = toLongVector((Object[]) f[1]);
			}
		}
		if (op == null) {
			throw new IOException("Tag log record without op");
		}
		return new TagAction(TagAction.getOp(op), id, tag, added, removed);
	}

	/**
	 * (stringarray "5" "3") to a LongVector in the same order.
	 */
	private static LongVector toLongVector(final Object[] sx) {
		final LongVector v = new LongVector();
		// Starts at 1 to skip the "stringarray" head; "(stringarray)" gives an empty vector.
		for (int i = 1; i < sx.length; i++) {
			v.addElement(Long.parseLong((String) sx[i]));
		}
		return v;
	}
}
