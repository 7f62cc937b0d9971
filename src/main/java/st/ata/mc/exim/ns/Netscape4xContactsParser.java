/*
 * Reads Netscape 4.x address-book exports into flat Netscape4xRecord objects, one per call to
 * next, with null at the end of input. The constructor picks a format-specific parser behind the
 * Netscape4xParser interface: a tab-delimited line parser, or an LDIF parser built on LDIFFile.
 * Both fill record fields by reflection, looking up field names in MEMBERS. The LDIF parser first
 * maps attribute names through LDIF_MEMBERS, whose positions line up with MEMBERS, and it also
 * rewrites distribution-list members into display strings.
 */
package st.ata.mc.exim.ns;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;

import st.ata.util.AList;

public class Netscape4xContactsParser {
	private static final String[] TYPES   = {"TAB", "CSV", "LDIF"};
	/**
	 * Names of the public String fields of Netscape4xRecord, in the column order the tab parser
	 * assigns them and the order toString prints them.
	 */
	private static final String[] MEMBERS = {"DisplayName", "LastName", "FirstName",
		   "Notes",   "City", "State",       "Email",
		   "Title",   "Unknown", "Address", "Zip",
		   "Country", "WorkPhone", "Fax",   "HomePhone",
		   "Organisation", "Nickname", "Cell", "Pager",
		   "HomeUrl"
		   };

	// LDIF attribute names, index-aligned with MEMBERS
	private static final String[] LDIF_MEMBERS = {"cn", "sn", "givenname", "description",         "locality", "st", "mail",
	                                              "title", "Unknown", "streetaddress", "postalcode",
                                                      "countryname", "xmozillaanyphone", "facsimiletelephonenumber", "homephone",
                                                      "o",           "xmozillanickname", "cellphone", "pagerphone",
                                                      "homeurl"
						     };
	private static interface Netscape4xParser {
		 	Netscape4xRecord next() throws IOException;
			void    close() throws IOException;
	}
	private final Netscape4xParser mParser;

	/**
	 * The format must be exactly "TAB", "CSV" or "LDIF"; any other string throws RuntimeException.
	 * The TAB parser opens its file here, so a missing file throws FileNotFoundException from this
	 * constructor.
	 */
	Netscape4xContactsParser(String file, String format) throws IOException {
		if (format.equals("TAB")) {
			mParser = new Ns4xTabDelimitedParser(file);
		} else if (format.equals("LDIF")) {
			mParser = new Ns4xLDIFParser(file);
		} else if (format.equals("CSV")) {
			// CSV parsing is not implemented
			mParser = null;
		} else {
			throw new RuntimeException("Unknown format "+format);
		}
	}

	Netscape4xRecord next() throws IOException {
		return mParser.next();
	}

	void close() throws IOException {
		mParser.close();
	}

	public static void main (String[] args) throws Exception {
		Netscape4xContactsParser parser = new Netscape4xContactsParser("c:/temp/nsab.ldif", "LDIF");
		parser.next();
	}

	/**
	 * A plain holder filled by reflection. The LDIF parser sets type to "Contact" or "List", size
	 * is the byte count reported for the record, and distList holds the formatted list members.
	 */
	static class Netscape4xRecord {
		public String DisplayName;
		public String LastName;
		public String FirstName;
		public String Notes;
		public String City;
		public String State;
		public String Email;
		public String Title;
		public String Address;
		public String Zip;
		public String Country;
		public String WorkPhone;
		public String Fax;
		public String HomePhone;
		public String Organisation;
		public String Nickname;
		public String Cell;
		public String Pager;
		public String Unknown;
		public String HomeUrl;
		public String type;
		public int size;

		/**
		 * Prints every non-null field named in MEMBERS as "[Name=value] ", so type, size and
		 * distList never appear.
		 */
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < MEMBERS.length; i++) {
				try {
					Field field = Netscape4xRecord.class.getField(MEMBERS[i]);
					String value = (String)field.get(this);
					if (value != null) {
					    buffer.append("["+MEMBERS[i]+"="+value+"] ");
					}
				} catch (Exception e) {
					//deliberately emtpy
				}
			}
			return buffer.toString();
		}

		public String[] distList;
	}

	private static class Ns4xTabDelimitedParser implements Netscape4xParser {

		private final BufferedReader mReader;

		Ns4xTabDelimitedParser (String file) throws FileNotFoundException {
			mReader = new BufferedReader(new FileReader(file));
		}

		/**
		 * Each line is one record; at the end of input the reader is closed before null is
		 * returned.
		 */
		public Netscape4xRecord next () throws IOException {
			String line;
			if ((line = mReader.readLine()) == null) {
				close();
				return null;
			} else {
				return parse(line);
			}
		}

		public void close() throws IOException {
			mReader.close();
		}

		/**
		 * Walks the line one character at a time, ending a field at each tab and storing it in the
		 * next MEMBERS field, and stops once all 20 fields are filled. Text after the last tab is
		 * never stored. size ends up as the length of the most recently stored field.
		 */
		private Netscape4xRecord parse (String line) throws IOException {
			Netscape4xRecord record = new Netscape4xRecord();

			StringReader reader = new StringReader(line);

			StringBuffer value = new StringBuffer();
			boolean blankSeen = false;

			int memberPointer = 0;

			int ch;
			while (((ch = reader.read()) != -1) && (memberPointer != MEMBERS.length)) {
				if (ch == '\t') {
					try {
						Field field = Netscape4xRecord.class.getField(MEMBERS[memberPointer]);
						field.set(record, value.toString());
						record.size = value.length();
						value.setLength(0);
						memberPointer++;
					} catch (Exception e) {
						//deliberately emtpy
					}
					continue;
				}
				// two blanks in a row stand for a line break
				if (ch == ' ') {
					if (blankSeen) {
						value.append("\n");
						blankSeen = false;
					} else {
						blankSeen = true;
					}
					continue;
				}
				// A single blank is held back until a non-blank character arrives, so "a b" keeps
				// its space while "a  b" becomes "a\nb".
				if (blankSeen) {
					value.append(" ");
					blankSeen = false;
				}
				value.append ((char) ch);
			}
			return record;
		}
	}

	static private class Ns4xLDIFParser implements Netscape4xParser {

		private final LDIFFile mLDIF;

		Ns4xLDIFParser (String file) throws IOException {
			mLDIF = new LDIFFile(file);
		}

		/**
		 * Case-insensitive lookup of an LDIF attribute name in LDIF_MEMBERS; the returned position
		 * indexes MEMBERS, and -1 means the attribute is ignored.
		 */
		private int memberIndex(String key) {
			for (int i = 0; i < LDIF_MEMBERS.length; i++) {
				if (LDIF_MEMBERS[i].equalsIgnoreCase(key)) {
					return i;
				}
			}
			return -1;
		}

		public Netscape4xRecord next () throws IOException {
			AList nextRecord = mLDIF.getNextRecord();

			if (nextRecord == null) {
				return null;
			}

			Netscape4xRecord record = new Netscape4xRecord();
			// A record is a list only when objectclass is a single string equal to "groupOfNames";
			// anything else, including a multi-valued objectclass, becomes a Contact.
			if (nextRecord.getType("objectclass") == AList.T_STRING && "groupOfNames".equals(nextRecord.getString("objectclass"))) {
				record.type = "List";
				if (nextRecord.getType("members") == 133) {
					String[] members = nextRecord.getStringArray("members");
					for (int i = 0; i < members.length; i++) {
						// Each member is a DN. When its last '=' follows its last comma, the text
						// between them is the final attribute name, so "cn=N,mail=M" yields
						// display name N and mail M.
						int equalPos = members[i].lastIndexOf('=');
						int commaPos = members[i].lastIndexOf(',');
						String mail = null;
						String displayName = null;
						if (commaPos != -1 && equalPos != -1 && equalPos > commaPos) {
							String key = members[i].substring(commaPos + 1, equalPos);
							if ("mail".equals(key)) {
								mail = members[i].substring(equalPos + 1);
								String dname = members[i].substring(0, commaPos);
								int idx = dname.indexOf('=');
								if (idx != -1) {
									key = dname.substring(0, idx);
									if ("cn".equals(key)) {
										displayName = dname.substring(idx + 1);
									}
								}
							}
						} else {
							// Without such a comma, only a member starting with "mail=" gives an
							// address, e.g. "mail=M" yields M with no display name.
							int idx = members[i].indexOf('=');
							if (idx != -1) {
								String key = members[i].substring(0, idx);
								if ("mail".equals(key)) {
									mail = members[i].substring(idx + 1);
								}
							}
						}
						// Angle brackets and quotes are added only when both parts exist, giving
						// "\"N\" <M>". With one part missing it becomes empty, so "mail=M" ends as
						// " M" and an unmatched member as a single blank.
						if (mail != null) {
							if (displayName != null) {
								mail = "<" + mail + ">";
							}
						} else {
							mail = "";
						}
						if (displayName != null) {
							if (mail.length() != 0) {
								displayName = "\"" + displayName + "\"";
							}
						} else {
							displayName = "";
						}
						members[i] = displayName + ' ' + mail;
					}
					record.distList = members;
				}
			} else {
				record.type = "Contact";
			}
			// Copies every attribute listed in LDIF_MEMBERS for contacts and lists alike; a
			// reflection failure leaves that field null.
			String[] keys = nextRecord.getKeyArray();
			for (int i = 0; i < keys.length; i++) {
				int idx = memberIndex(keys[i]);
				if (idx != -1) {
					try {
						Field field = Netscape4xRecord.class.getField(MEMBERS[idx]);
						field.set(record, nextRecord.getString(keys[i]));
					} catch (Exception e) {
						//deliberately emtpy
					}
				}
			}
			// size stays 0 unless LDIFFile supplied an integer record-size.
			if (nextRecord.getType("record-size") == AList.T_INT) {
				record.size = nextRecord.getInt("record-size");
			}
			return record;
		}

		public void close() throws IOException {
		}
	}
}
