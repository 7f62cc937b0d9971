/*
 * Reads and writes configuration lists (AList) as symbolic-expression text of nested ("key" value)
 * pairs. getConfig(filename) picks the .csx file, or the .bsx file beside it. readConfig parses
 * that file through getConfig(Reader, AList), which turns the parse tree into a list with
 * _parseAList and merges it into the caller's list with _merge. An unparseable file is kept as
 * .old and deleted, and a file read from .bsx is copied back to the .csx name. setConfig checks
 * the list with _valid, which refuses long values, and then _w prints it one entry per line.
 */
package st.ata.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import st.ata.mc.doc.ISOParser;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.FormatException;
import st.ata.util.AList;
import st.ata.util.FileUtil;
import st.ata.util.HashtableAList;
import st.ata.util.SXParser;
import st.ata.util.Text;
import st.ata.util.X;

public class SXConfig {

	/**
	 * Each SXConfig object has one parser, used only inside the synchronized getConfig(Reader,
	 * AList), so calls on the same object take turns with it.
	 */
	private SXParser mParser = new SXParser();

	private static CharsetEncoder mAsciiEncoder = Charset.forName("US-ASCII").newEncoder();

	/**
	 * Reading and writing share this formatter, so a date that _w writes is parsed back with the
	 * same pattern of day name, day, month, year, time and zone offset.
	 */
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z");

	/**
	 * Returns null when neither the .csx file nor its .bsx partner exists. A .csx file that exists
	 * but cannot be read is treated as absent, and the .bsx file is tried instead.
	 */
	public AList getConfig(String filename) {

		boolean csxFlag = true;

		File csxFile = new File(filename);
		// For "app.csx" this gives "app.bsx"; only the first match is replaced.
		File bsxFile = new File(filename.replaceFirst(".csx", ".bsx"));

		if (!csxFile.exists() || !csxFile.canRead()) {
			csxFlag = false;
			if (!bsxFile.exists())
				return null;
			else if (!bsxFile.canRead())
				throw new FileReadException(0, new IOException("Cannot access " + bsxFile.getPath()
						+ ".Please correct the problem and restart."), bsxFile.getPath());
		}

		// The FileNotFoundException handler comes first because that exception is a subclass of
		// IOException; any other IOException is reported as a FileCloseException.
		try {
			AList result;
			if (csxFlag)
				result = readConfig(csxFile, csxFlag);
			else
				result = readConfig(bsxFile, csxFlag);
			return result;
		} catch (FileNotFoundException fileNotFoundException) {
			throw new FileOpenException(0, fileNotFoundException);
		} catch (IOException iOException) {
			throw new FileCloseException(0, iOException);
		}
	}

	/**
	 * Reads the given config file. If it cannot be parsed, it is saved as <code>.old</code>, deleted, and (for a
	 * <code>.csx</code> file) the <code>.bsx</code> backup is read instead.
	 * 
	 * @param csxFlag
	 *            true if <code>configfile</code> is the <code>.csx</code> file
	 * 
	 * @throws FormatException
	 *             if there is a problem reading the file
	 */
	private AList readConfig(File configfile, boolean csxFlag) throws FileNotFoundException, IOException {

		String filename = configfile.getPath();

		// The parsed pairs are merged into this fresh list, so it starts empty and ends up holding
		// only the file's content.
		AList result = newAList();
		Reader reader = new FileReader(configfile);
		try {
			getConfig(reader, result);
		} catch (ParseException e) {
			// could not parse the config file: keep a copy as .old and fall back to the .bsx file if possible
			reader.close();
			// The unparseable content is copied to <name>.old before the file itself is deleted.
			copyFile(filename + ".old", filename);
			FileUtils.checkedDelete(configfile);
			if (!csxFlag)
				throw new FormatException(1, new ParseException("The content of " + filename + " could not be read."
						+ " Initializing with default values." + " The orginal content of " + filename + " is saved in file "
						+ filename + ".old.", -1));
			else {
				// The recursive call below runs with csxFlag false, so a second parse failure
				// throws FormatException instead of recursing again.
				csxFlag = false;
				filename = filename.replaceFirst(".csx", ".bsx");
				File bsxFile = new File(filename);
				if (!bsxFile.exists())
					throw new FormatException(1, new ParseException("The content of " + bsxFile.getPath()
							+ " could not be read." + " Initializing with default values." + " The orginal content of "
							+ bsxFile.getPath() + " is saved in file " + bsxFile.getPath() + ".old.", -1));
				else if (!bsxFile.canRead())
					throw new FileReadException(0, new IOException("Cannot access " + bsxFile.getPath()
							+ ". Please correct the problem and restart."), bsxFile.getPath());
				else
					result = readConfig(bsxFile, csxFlag);
			}
		}
		reader.close();
		// When the data came from the .bsx file, either directly or through the fallback, its
		// content is copied to the .csx name, which restores or creates that file.
		if (!csxFlag) {
			copyFile(filename.replaceFirst(".bsx", ".csx"), filename);
		}
		return result;
	}

	/**
	 * Copies sourceFilename to destFilename (the destination comes first) after creating the
	 * destination; any IOException is rethrown as a FileReadException.
	 */
	private void copyFile(String destFilename, String sourceFilename) {

		try {
			File destFile = new File(destFilename);
			destFile.createNewFile();

			FileInputStream sourceFileStr = FileUtil.createFileInputStream(sourceFilename);
			FileOutputStream destFileStr = FileUtil.createFileOutputStream(destFilename);
			int inBytes = sourceFileStr.available();
			byte[] inBuf = new byte[inBytes];

			sourceFileStr.read(inBuf, 0, inBytes);
			destFileStr.write(inBuf);
			destFileStr.close();

			sourceFileStr.close();
		} catch (IOException ioException) {
			throw new FileReadException(1, ioException);
		}
	}

	public void setConfig(String filename, AList config) {

		try {
			// The list is validated before FileWriter truncates the file, so an
			// IllegalArgumentException from long values leaves the file untouched.
			_valid(config);
			// PrintWriter does not throw on write errors, so the catch below handles failures that
			// occur while FileWriter opens the file.
			PrintWriter pw = new PrintWriter(new FileWriter(filename));
			setConfig(pw, config);
			pw.close();
		} catch (IOException e) {
			throw new FileWriteException(0, e);
		}
	}

	public void deleteConfig(String filename) {

		File file = new File(filename);
		// A missing file is not an error; in that case the call does nothing.
		if (file.exists())
			FileUtils.checkedDelete(file);
	}

	/**
	 * Create a new empty AList.
	 * 
	 * @return a new AList.
	 */
	public AList newAList() {

		return new HashtableAList();
	}

	/**
	 * Parses the whole input as one symbolic expression and merges its pairs into config. Keys in
	 * the input overwrite what config holds, or extend it for nested lists, and keys absent from
	 * the input stay as they were.
	 */
	public synchronized void getConfig(Reader in, AList config) throws ParseException, IOException {

		LineNumberReader lin = new LineNumberReader(in);

		Object sx;
		try {
			sx = mParser.parse(lin);
		} catch (IllegalArgumentException e) {
			throw new ParseException("Input file could not be parsed" + " at " + lin.getLineNumber()
					+ " (not a legal \"symbolic expression\").", -1);
		}

		if (!(sx instanceof Object[])) {
			throw new ParseException("Input file is malformed: at " + lin.getLineNumber()
					+ " expected sequence of \"(<key> <value>)\" pairs, " + "but found just a value instead.", -1);
		}

		// lin.getLineNumber() is read after the whole parse, so every error from _parseAList
		// carries the last line reached, not the line of the bad pair.
		_merge(_parseAList((Object[]) sx, lin.getLineNumber()), config);
	}

	/**
	 * Copies each entry of src into dst according to its type code. Each array code here is its
	 * element code plus 128, and arrays, AList arrays included, replace whatever dst held.
	 */
	private void _merge(AList src, AList dst) {

		for (Iterator i = src.getKeys(); i.hasNext();) {
			String key = (String) i.next();
			switch (src.getType(key)) {
			case 2:
				dst.putDate(key, src.getDate(key));
				break;
			case 4:
				dst.putLong(key, src.getLong(key));
				break;
			case 3:
				dst.putInt(key, src.getInt(key));
				break;
			case 5:
				dst.putString(key, src.getString(key));
				break;
			case 1:
				// Nested lists merge key by key when dst already holds a list under the same key:
				// dst {a:{x:1,y:2}} with src {a:{y:3}} gives {a:{x:1,y:3}}. Otherwise the src list
				// is stored as it is.
				if (dst.getType(key) == AList.T_ALIST)
					_merge(src.getAList(key), dst.getAList(key));
				else
					dst.putAList(key, src.getAList(key));
				break;
			case 130:
				dst.putDateArray(key, src.getDateArray(key));
				break;
			case 132:
				dst.putLongArray(key, src.getLongArray(key));
				break;
			case 131:
				dst.putIntArray(key, src.getIntArray(key));
				break;
			case 133:
				dst.putStringArray(key, src.getStringArray(key));
				break;
			case 129:
				dst.putAListArray(key, src.getAListArray(key));
				break;
			default:
				X.fail("Should not get here.");
			}
		}
	}

	/**
	 * Every element of defs must be a two-element array whose first item is the String key, or
	 * ParseException is thrown; no form produces a long value.
	 */
	private HashtableAList _parseAList(Object[] defs, int linenumber) throws ParseException {

		HashtableAList result = new HashtableAList();

		for (int i = 0; i < defs.length; i++) {
			if (!(defs[i] instanceof Object[]) || ((Object[]) defs[i]).length != 2
					|| !(((Object[]) defs[i])[0] instanceof String)) {
				throw new ParseException("Input file is malformed at " + linenumber + ": expected " + "\"(<key> <value>)\" pair, "
						+ "but not found.", -1);
			}
			String key = (String) ((Object[]) defs[i])[0];
			Object val = ((Object[]) defs[i])[1];
			// Bare integers become int entries, and bare strings become string entries after
			// ISOParser decodes them.
			if (val instanceof Integer) {
				result.putInt(key, ((Integer) val).intValue());
			} else if (val instanceof String) {
				result.putString(key, ISOParser.parse(new Text((String) val)));
			} else {
				Object[] cval = (Object[]) val;
				// A non-empty array whose first item is not an array is a tagged value such as
				// (intarray 1 2 3). Anything else, including an empty array, is a nested list of
				// pairs, so () reads as an empty AList.
				if (cval.length != 0 && !(cval[0] instanceof Object[])) {
					if (!(cval[0] instanceof String))
						throw new ParseException("Bad input file", -1);
					String type = (String) cval[0];
					if (type.equals("date")) {
						if (cval.length != 2 || !(cval[1] instanceof String))
							throw new ParseException("Bad date format", -1);
						// A date that does not match DATE_FORMATTER makes parse throw
						// ParseException, which passes straight to the caller.
						result.putDate(key, DATE_FORMATTER.parse((String) cval[1]));
					} else if (type.equals("datearray")) {
						// The tag takes one slot, so (datearray) with no items gives a zero-length
						// array.
						Date[] v = new Date[cval.length - 1];
						try {
							for (int j = 0; j < v.length; j++) {
								v[j] =(DATE_FORMATTER.parse((String) cval[(j + 1)]));
							}
						} catch (ClassCastException e) {
							throw new ParseException("Bad input file: expected string but didn't find one", -1);
						}
						result.putDateArray(key, v);
					} else if (type.equals("intarray")) {
						// For example, (intarray 4 5) has three items and gives int[]{4, 5}; a
						// non-Integer item fails the cast and is reported as a ParseException.
						int[] v = new int[cval.length - 1];
						try {
							for (int j = 0; j < v.length; j++) {
								v[j] = ((Integer) cval[(j + 1)]).intValue();
							}
						} catch (ClassCastException e) {
							throw new ParseException("Bad input file: expected integer but didn't find one", -1);
						} catch (NumberFormatException e) {
							throw new ParseException("Bad input file malformed at " + linenumber + ": integer", -1);
						}
						result.putIntArray(key, v);
					} else if (type.equals("stringarray")) {
						String[] v = new String[cval.length - 1];
						try {
							for (int j = 0; j < v.length; j++) {
								v[j] = ISOParser.parse(new Text((String) cval[(j + 1)]));
							}
						} catch (ClassCastException e) {
							throw new ParseException("Bad input file: expected string but didn't find one", -1);
						}
						result.putStringArray(key, v);
					} else if (type.equals("alistarray")) {
						AList[] v = new AList[cval.length - 1];
						try {
							for (int j = 0; j < v.length; j++) {
								// Each item must itself be an array of pairs; it is parsed
								// recursively and keeps the same line number.
								v[j] = _parseAList((Object[]) cval[(j + 1)], linenumber);
							}
						} catch (ClassCastException e) {
							throw new ParseException("Bad input file: expected alist but didn't find one", -1);
						}
						result.putAListArray(key, v);
					} else {
						throw new ParseException("Bad input file: bad type specifier", -1);
					}
				} else {
					result.putAList(key, _parseAList(cval, linenumber));
				}
			}
		}
		return result;
	}

	/**
	 * Validates first, writes the top list at indent 1, then ends the line. For {a:1, b:2} the
	 * output is (("a" 1), a line break, then a space and ("b" 2)), in the order getKeys returns.
	 */
	public synchronized void setConfig(PrintWriter out, AList config) throws IOException {

		_valid(config);
		_w(out, 1, config);
		out.println("");
	}

	/**
	 * l is the number of spaces printed after each line break between entries; an empty list
	 * prints as ().
	 */
	private void _w(PrintWriter out, int l, AList config) throws IOException {

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < l; i++) {
			buf.append(' ');
		}
		String spaces = buf.toString();
		out.print('(');
		for (Iterator i = config.getKeys(); i.hasNext();) {
			String key = (String) i.next();
			out.print("(\"");
			// Each quote and backslash in a key is preceded by a backslash, so the key stays a
			// single quoted token.
			for (int ii = 0; ii < key.length(); ii++) {
				if (key.charAt(ii) == '"' || key.charAt(ii) == '\\') {
					out.print('\\');
				}
				out.print(key.charAt(ii));
			}
			out.print("\" ");
			switch (config.getType(key)) {
			case 3:
				out.print(config.getInt(key));
				break;
			case 2:
				out.print("(date \"");
				out.print(DATE_FORMATTER.format(config.getDate(key)));
				out.print("\")");
				break;
			case 5:
				out.print('"');
				// Strings pass through RFC2047Encoder.encode before they are escaped; on reading
				// they pass through ISOParser.parse.
				String tmpStr = RFC2047Encoder.encode(config.getString(key));
				for (int ii = 0; ii < tmpStr.length(); ii++) {
					if (tmpStr.charAt(ii) == '"' || tmpStr.charAt(ii) == '\\') {
						out.print('\\');
					}
					out.print((tmpStr.charAt(ii)));
				}
				out.print('"');
				break;
			case 131:
				out.print("(intarray");
				int[] ints = config.getIntArray(key);
				for (int j = 0; j < ints.length; j++) {
					out.print(' ');
					out.print(ints[j]);
				}
				out.print(")");
				break;
			case 130:
				out.print("(datearray");
				Date[] dates = config.getDateArray(key);
				for (int j = 0; j < dates.length; j++) {
					out.print(" \"");
					out.print(DATE_FORMATTER.format(dates[j]));
					out.print('"');
				}
				out.print(')');
				break;
			case 133:
				out.print("(stringarray");
				String[] strings = config.getStringArray(key);
				String tStr;
				for (int j = 0; j < strings.length; j++) {
					out.print(" \"");
					tStr = RFC2047Encoder.encode(strings[j]);
					for (int ii = 0; ii < tStr.length(); ii++) {
						// Quotes and backslashes are escaped in string-array items, as in single
						// strings and keys.
						if (tStr.charAt(ii) == '"' || tStr.charAt(ii) == '\\') {
							out.print("\\");
						}
						out.print((tStr.charAt(ii)));
					}
					out.print('"');
				}
				out.print(')');
				break;
			case 129:
				out.print("(alistarray");
				AList[] alists = config.getAListArray(key);
				for (int j = 0; j < alists.length; j++) {
					out.print(" ");
					_w(out, l + 1, alists[j]);
				}
				out.print(')');
				break;
			case 1:
				// Line breaks inside a nested list are followed by l + 3 + key length spaces: for
				// key "ab" at the top level, that is 1 + 3 + 2 = 6.
				_w(out, l + 3 + key.length(), config.getAList(key));
				break;
			default:
				X.fail("Bad type in AList");
			}
			// Every entry except the last ends with ')' followed by a line break and the indent;
			// the last entry stays on its line, so the list's closing ')' follows it directly.
			if (i.hasNext()) {
				out.println(')');
				out.print(spaces);
			} else {
				out.print(')');
			}
		}
		out.print(')');
	}

	/**
	 * Walks the list, including nested lists and AList arrays, and throws IllegalArgumentException
	 * at the first long or long array, before anything is written.
	 */
	private void _valid(AList config) {

		for (Iterator i = config.getKeys(); i.hasNext();) {
			String k = (String) i.next();
			switch (config.getType(k)) {
			case 4:
			case 132:
				// long values cannot be written
				throw new IllegalArgumentException();
			case 1:
				_valid(config.getAList(k));
				break;
			case 129:
				AList[] ala = config.getAListArray(k);
				for (int j = 0; j < ala.length; j++) {
					_valid(ala[j]);
				}
				break;
			}
		}
	}

}
