/*
 * Builds the CSV column layout for contact export and the import grouping of those columns, and
 * writes contacts as CSV rows or as vCards. writeExportCsxFile returns a layout whose "contact"
 * entries pair a field path (PARAM:TYPES:INDEX) with a column title. PopulateData reads that
 * layout, parses each path into a FieldPath and writes the header row when it is constructed. Each
 * later writeBody call writes one contact. For CSV, N, NICKNAME, TITLE, ORG and FBURL values are
 * copied straight into their columns. EMAIL, TEL and ADR values are sorted by PREF and type and
 * handed to matching columns one at a time, and what is left, plus the first NOTE, fills a
 * trailing "other" column.
 */
package st.ata.mc.exim.vcf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactField;
import st.ata.mc.contact.ContactUtil;
import st.ata.mc.contact.FieldValue;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * This is a utility class for exporting or importing contacts
 * 
 */
public class VCFUtil
{
	private static final Logger LOGGER = Logger.getLogger(VCFUtil.class
			.getName());

	/**
	 * Key under which writeExportCsxFile stores the column layout; printHeader reads the same key,
	 * so PopulateData expects a layout shaped like that result.
	 */
	private static final String EXPORT_FORMAT = "export-format";

	private static final String IMPORT_GROUP = "import-group";

	/**
	 * Equals the literal "contact" key that both builders use for their entry arrays, and
	 * printHeader reads the entry array through it.
	 */
	private static final String CONTACT_FORMAT = "contact";

	/**
	 * A layout entry pairs this path with a Display-Name; FieldPath splits the path into
	 * parameter, types and value index.
	 */
	private static final String FIELD_PATH = "Field-Path";

	private static final String GROUP_NAME = "Group-Name";

	/**
	 * Holds the Display-Name values of the columns that belong to one import group.
	 */
	private static final String GROUP_FIELD = "Group-Field";

	private static final String DISPLAY_NAME = "Display-Name";

	/**
	 * Title of the final CSV column, and also the name of the last import group, so the two match.
	 */
	private static final String OTHER = "other";

	/**
	 * This method returns an AList object structure having structured format of
	 * Contact Field with format of export file.
	 * 
	 * @return Structured AList format of Contact Field
	 */
	public static AList writeExportCsxFile()
	{
		// create an arraylist for holding all the details that is going to be
		// exported
		ArrayList list = new ArrayList();

		// starting adding different fields
		insertKeyDisplayName("N::4", "Prefix", list);
		// The number after the last colon is a 1-based index into the field's values, with 0
		// meaning the first, so N::2 takes the second N value.
		insertKeyDisplayName("N::2", "First Name", list);
		insertKeyDisplayName("N::1", "Last Name", list);
		insertKeyDisplayName("N::3", "Middle Name", list);
		insertKeyDisplayName("N::5", "Suffix", list);
		insertKeyDisplayName("NICKNAME::0", "Nickname", list);

		insertKeyDisplayName("TITLE::0", "Title", list);
		insertKeyDisplayName("ORG::0", "Organization", list);

		// Repeated paths give one column per value: once a value is placed, extractDataFromMap
		// removes it, so the second Home Email column gets the next unused home email.
		insertKeyDisplayName("EMAIL:HOME:0", "Home Email", list);
		insertKeyDisplayName("EMAIL:HOME:0", "Home Email(1)", list);
		insertKeyDisplayName("EMAIL:WORK:0", "Work Email", list);
		insertKeyDisplayName("EMAIL:WORK:0", "Work Email(1)", list);
		insertKeyDisplayName("EMAIL:OTHER:0", "Other Email", list);
		insertKeyDisplayName("EMAIL:OTHER:0", "Other Email(1)", list);

		insertKeyDisplayName("TEL:HOME:0", "Home Phone", list);
		// A path carrying X-WPMAIL-COMMENT marks a column that receives the comment kept in a
		// value's opaque data instead of the value itself.
		insertKeyDisplayName("TEL:HOME;X-WPMAIL-COMMENT:0",
				"Home Phone Comment", list);
		insertKeyDisplayName("TEL:HOME:0", "Home Phone(1)", list);
		insertKeyDisplayName("TEL:HOME;X-WPMAIL-COMMENT:0",
				"Home Phone Comment(1)", list);

		insertKeyDisplayName("TEL:WORK:0", "Work Phone", list);
		insertKeyDisplayName("TEL:WORK;X-WPMAIL-COMMENT:0",
				"Work Phone Comment", list);
		// TEL:WORK;:0 parses like TEL:WORK:0, because String.split drops the trailing empty piece
		// after the semicolon.
		insertKeyDisplayName("TEL:WORK;:0", "Work Phone(1)", list);
		insertKeyDisplayName("TEL:WORK;X-WPMAIL-COMMENT:0",
				"Work Phone Comment(1)", list);

		insertKeyDisplayName("TEL:OTHER:0", "Other Phone", list);
		insertKeyDisplayName("TEL:OTHER;X-WPMAIL-COMMENT:0",
				"Other Phone Comment", list);
		insertKeyDisplayName("TEL:OTHER:0", "Other Phone(1)", list);
		insertKeyDisplayName("TEL:OTHER;X-WPMAIL-COMMENT:0",
				"Other Phone Comment(1)", list);

		insertKeyDisplayName("TEL:CELL:0", "Cell Phone", list);
		insertKeyDisplayName("TEL:CELL;X-WPMAIL-COMMENT:0",
				"Cell Phone Comment", list);
		insertKeyDisplayName("TEL:CELL:0", "Cell Phone(1)", list);
		insertKeyDisplayName("TEL:CELL;X-WPMAIL-COMMENT:0",
				"Cell Phone Comment(1)", list);

		// With FAX present, the location type picks the map bucket and FAX becomes the subtype, so
		// fax columns match only values typed FAX.
		insertKeyDisplayName("TEL:HOME;FAX:0", "Home Fax", list);
		insertKeyDisplayName("TEL:HOME;FAX;X-WPMAIL-COMMENT:0",
				"Home Fax Comment", list);
		insertKeyDisplayName("TEL:HOME;FAX:0", "Home Fax(1)", list);
		insertKeyDisplayName("TEL:HOME;FAX;X-WPMAIL-COMMENT:0",
				"Home Fax Comment(1)", list);

		insertKeyDisplayName("TEL:WORK;FAX:0", "Work Fax", list);
		insertKeyDisplayName("TEL:WORK;FAX;X-WPMAIL-COMMENT:0",
				"Work Fax Comment", list);
		insertKeyDisplayName("TEL:WORK;FAX:0", "Work Fax(1)", list);
		insertKeyDisplayName("TEL:WORK;FAX;X-WPMAIL-COMMENT:0",
				"Work Fax Comment(1)", list);

		insertKeyDisplayName("TEL:PAGER:0", "Pager", list);
		insertKeyDisplayName("TEL:PAGER;X-WPMAIL-COMMENT:0", "Pager Comment",
				list);
		insertKeyDisplayName("TEL:PAGER:0", "Pager(1)", list);
		insertKeyDisplayName("TEL:PAGER;X-WPMAIL-COMMENT:0", "Pager Comment(1)",
				list);

		// No column uses address index 1 or 2, which fits getBasePosition's 2 for ADR: an address
		// with seven values goes from 7 down to 2 after these five columns and is then removed.
		insertKeyDisplayName("ADR:HOME:3", "Home Street Address", list);
		insertKeyDisplayName("ADR:HOME:4", "Home City", list);
		insertKeyDisplayName("ADR:HOME:5", "Home State", list);
		insertKeyDisplayName("ADR:HOME:6", "Home Zipcode", list);
		insertKeyDisplayName("ADR:HOME:7", "Home Country", list);

		insertKeyDisplayName("ADR:WORK:3", "Work Street Address", list);
		insertKeyDisplayName("ADR:WORK:4", "Work City", list);
		insertKeyDisplayName("ADR:WORK:5", "Work State", list);
		insertKeyDisplayName("ADR:WORK:6", "Work Zipcode", list);
		insertKeyDisplayName("ADR:WORK:7", "Work Country", list);

		insertKeyDisplayName("ADR:OTHER:3", "Other Street Address", list);
		insertKeyDisplayName("ADR:OTHER:4", "Other City", list);
		insertKeyDisplayName("ADR:OTHER:5", "Other State", list);
		insertKeyDisplayName("ADR:OTHER:6", "Other Zipcode", list);
		insertKeyDisplayName("ADR:OTHER:7", "Other Country", list);

		insertKeyDisplayName("FBURL::0", "Free/Busy Url", list);
		// The array keeps insertion order, and printHeader gives entry i CSV column i, so the
		// order of these calls is the column order.
		AList[] alistArr = (AList[]) list.toArray(new HashtableAList[list.size()]);
		AList contact = new HashtableAList();
		contact.putAListArray("contact", alistArr);

		AList alist = new HashtableAList();
		alist.putAList(EXPORT_FORMAT, contact);
		return alist;
	}

	/**
	 * This method adds the structured AList format for the contact field for
	 * importing / mapping the field i.e mapping the field between the field
	 * available in contact of the system and the external system where the
	 * information will be populated
	 * 
	 * @param alist AList to which the import field groups are added
	 */
	public static void getImportFieldGroups(AList alist)
	{
		// create an arraylist for holding all the details that is going to be
		// imported
		ArrayList list = new ArrayList();

		// Group fields are Display-Name values from writeExportCsxFile, so each group names CSV
		// columns that belong together; here the five name parts form one group.
		insertKeyDisplayName("Name", new String[] { "Prefix", "First Name",
				"Last Name", "Middle Name", "Suffix" }, list);
		insertKeyDisplayName("Nickname", new String[] { "Nickname" }, list);
		insertKeyDisplayName("Title", new String[] { "Title" }, list);
		insertKeyDisplayName("Org", new String[] { "Organization" }, list);
		insertKeyDisplayName("Home Email", new String[] { "Home Email" }, list);
		// A group name appears once per numbered column set, so Home Email has two entries.
		insertKeyDisplayName("Home Email", new String[] { "Home Email(1)" },
				list);
		insertKeyDisplayName("Work Email", new String[] { "Work Email" }, list);
		insertKeyDisplayName("Work Email", new String[] { "Work Email(1)" },
				list);
		insertKeyDisplayName("Other Email", new String[] { "Other Email" },
				list);
		insertKeyDisplayName("Other Email", new String[] { "Other Email(1)" },
				list);
		insertKeyDisplayName("Home Phone", new String[] { "Home Phone",
				"Home Phone Comment" }, list);
		insertKeyDisplayName("Home Phone", new String[] { "Home Phone(1)",
				"Home Phone Comment(1)" }, list);
		insertKeyDisplayName("Work Phone", new String[] { "Work Phone",
				"Work Phone Comment" }, list);
		insertKeyDisplayName("Work Phone", new String[] { "Work Phone(1)",
				"Work Phone Comment(1)" }, list);
		insertKeyDisplayName("Other Phone", new String[] { "Other Phone",
				"Other Phone Comment" }, list);
		insertKeyDisplayName("Other Phone", new String[] { "Other Phone(1)",
				"Other Phone Comment(1)" }, list);
		insertKeyDisplayName("Cell Phone",
				new String[] { "Cell Phone", "Cell Phone Comment" }, list);
		insertKeyDisplayName("Cell Phone", new String[] { "Cell Phone(1)",
				"Cell Phone Comment(1)" }, list);
		insertKeyDisplayName("Home Fax", new String[] { "Home Fax",
				"Home Fax Comment" }, list);
		insertKeyDisplayName("Home Fax", new String[] { "Home Fax(1)",
				"Home Fax Comment(1)" }, list);
		insertKeyDisplayName("Work Fax", new String[] { "Work Fax",
				"Work Fax Comment" }, list);
		insertKeyDisplayName("Work Fax", new String[] { "Work Fax(1)",
				"Work Fax Comment(1)" }, list);
		insertKeyDisplayName("Pager", new String[] { "Pager", "Pager Comment" },
				list);
		insertKeyDisplayName("Pager", new String[] { "Pager(1)",
				"Pager Comment(1)" }, list);
		insertKeyDisplayName("Home Address", new String[] { "Home Street Address",
				"Home City", "Home State", "Home Zipcode", "Home Country" }, list);
		insertKeyDisplayName("Work Address", new String[] { "Work Street Address",
				"Work City", "Work State", "Work Zipcode", "Work Country" }, list);
		insertKeyDisplayName("Other Address", new String[] { "Other Street Address",
				"Other City", "Other State", "Other Zipcode", "Other Country" }, list);
		insertKeyDisplayName("Free/Busy", new String[] { "Free/Busy Url" }, list);
		insertKeyDisplayName("other", new String[] { "other" }, list);

		AList[] alistArr = (AList[]) list.toArray(new HashtableAList[list.size()]);
		AList contact = new HashtableAList();
		contact.putAListArray("contact", alistArr);
		// Unlike writeExportCsxFile, this adds to the caller's AList under import-group rather
		// than returning a new one.
		alist.putAList(IMPORT_GROUP, contact);
	}

	/**
	 * Builds one export layout entry; the overload below builds an import group entry instead.
	 */
	private static void insertKeyDisplayName(String key, String displayName,
			ArrayList list)
	{
		AList listVal = new HashtableAList();
		listVal.putString(FIELD_PATH, key);
		listVal.putString(DISPLAY_NAME, displayName);
		list.add(listVal);
	}
	
	private static void insertKeyDisplayName(String key, String[] value,
			ArrayList list)
	{
		AList listVal = new HashtableAList();
		listVal.putString(GROUP_NAME, key);
		listVal.putStringArray(GROUP_FIELD, value);
		list.add(listVal);
	}

	/**
	 * This is a Static inner class for holding the data for the keys i.e
	 * mapping the location to the value and the excel position
	 * 
	 */
	public static class FieldPath
	{
		/**
		 * Trimmed text before the first colon; groupSimilarKeys buckets the path by it.
		 */
		public String mParam;

		public ArrayList mTypes = new ArrayList();

		/**
		 * Index from the third part; 0 when that part is absent or not a number.
		 */
		public int mValueLocation;

		/**
		 * CSV column this path fills, equal to its position in the layout array.
		 */
		public int mExcelLocation;

		public FieldPath(String key, int excelLocation)
		{
			extractData(key);
			mExcelLocation = excelLocation;
		}

		/**
		 * Example: TEL:HOME;FAX;X-WPMAIL-COMMENT:0 gives mParam TEL, types HOME, FAX and
		 * X-WPMAIL-COMMENT, and value location 0.
		 */
		private void extractData(String key)
		{
			String[] temp;
			String[] arr = key.split(":");
			List list;
			int length = arr.length;
			if (length > 0)
			{
				mParam = arr[0].trim();
			}
			else
			{
				mParam = null;
				mTypes = null;
				mValueLocation = 0;
			}
			if (length > 1)
			{
				// An empty type part still yields one empty string, so for N::4 mTypes holds just
				// an empty string.
				temp = arr[1].split(";");
				if (temp != null && temp.length > 0)
				{
					list = Arrays.asList(arr[1].split(";"));
					mTypes.addAll(list);
				}
				else
				mTypes = new ArrayList();
			}
			else
			{
				// A path with no type part leaves mTypes null.
				mTypes = null;
				mValueLocation = 0;
			}
			if (length > 2)
			{
				try
				{
					mValueLocation = Integer.parseInt(arr[2].trim());
				}
				catch (NumberFormatException ne)
				{
					mValueLocation = 0;
				}
			}
			else
			{
				mValueLocation = 0;
			}
		}
	}

	/**
	 * This is an inner class which creates the body for current contact in with
	 * help of the format information set
	 * 
	 * 
	 */
	public static class PopulateData
	{
		private final OutputStream mOut;

		private final AList mFormat;

		private final String mFileType;

		private Contact mContact = null;

		/**
		 * Text for the trailing column, rebuilt per contact from unplaced multi-valued entries and
		 * the note.
		 */
		private String mOther;

		/**
		 * Cells of the row being built; stays null for vCard output, so initialize does nothing
		 * then.
		 */
		private String[] mExcelLine = null;

		/**
		 * Index of the final column, one past the layout's columns.
		 */
		private int mOtherPos = 0;

		/**
		 * Bytes written by printExcelLine, header row included; vCard output is never added.
		 */
		private int mTotalSize = 0;

		/**
		 * FieldPaths in layout order, filled once by printHeader and read for every contact.
		 */
		private final ArrayList mKeyPath;

		private static final String CSV_FILE = "csv";

		private static final String VCF_FILE = "vcf";

		private static final String CRLF = "\r\n";

		private static final String PARAM_N = "N";

		private static final String PARAM_NICKNAME = "NICKNAME";

		private static final String PARAM_TITLE = "TITLE";

		private static final String PARAM_ORG = "ORG";

		private static final String PARAM_EMAIL = "EMAIL";

		private static final String PARAM_TEL = "TEL";

		private static final String PARAM_ADR = "ADR";

		private static final String PARAM_FBURL = "FBURL";

		private static final String PARAM_NOTE = "NOTE";

		private static final String TYPE_PREF = "PREF";

		private static final String TYPE_HOME = "HOME";

		private static final String TYPE_WORK = "WORK";

		private static final String TYPE_OTHER = "OTHER";

		private static final String TYPE_FAX = "FAX";

		private static final String TYPE_CELL = "CELL";

		private static final String TYPE_PAGER = "PAGER";

		/**
		 * Used both as a path type and as the opaque-data key holding a value's comment.
		 */
		private static final String TYPE_COMMENT = "X-WPMAIL-COMMENT";

		/**
		 * The header row is written here, before any writeBody call; only the exact string csv
		 * selects CSV, and any other file type writes vCards.
		 */
		public PopulateData(OutputStream out, AList list, String filetype)
				throws IOException
		{
			mOut = out;
			mFormat = list;
			mFileType = filetype;
			mKeyPath = new ArrayList();
			printHeader();
		}

		private void printHeader() throws IOException
		{
			if (!CSV_FILE.equals(mFileType))
				return;
			AList contact = mFormat.getAList(EXPORT_FORMAT);
			AList[] formats = contact.getAListArray(CONTACT_FORMAT);
			// One extra cell holds the catch-all column after the layout's columns.
			mExcelLine = new String[formats.length + 1];
			initialize();
			AList format;
			FieldPath fp = null;
			String displayname;
			int i;
			for (i = 0; i < formats.length; i++)
			{
				format = formats[i];
				String key = format.getString(FIELD_PATH);
				fp = new FieldPath(key, i);
				mKeyPath.add(fp);
				displayname = format.getString(DISPLAY_NAME);
				mExcelLine[i] = displayname;
			}
			mExcelLine[i] = OTHER;
			mOtherPos = i;
			printExcelLine();
		}

		private void initialize()
		{
			if (mExcelLine == null)
				return;
			for (int i = 0; i < mExcelLine.length; i++)
			{
				mExcelLine[i] = "";
			}
		}

		private void printExcelLine() throws IOException
		{
			StringBuffer buf = new StringBuffer();
			// Every cell, the last included, is followed by a comma before CRLF: cells a and b
			// give a,b, plus CRLF, 6 bytes. getBytes uses the platform default charset, so the
			// count is in that encoding.
			for (int i = 0; i < mExcelLine.length; i++)
			{
				buf.append(mExcelLine[i]);
				buf.append(",");
			}
			buf.append(CRLF);
			mOut.write(buf.toString().getBytes());
			mTotalSize += buf.toString().getBytes().length;
		}

		public int getSize() throws IOException
		{
			// Returns the running byte count for CSV and -1 for any other file type.
			if (CSV_FILE.equals(mFileType))
				return mTotalSize;
			return -1;
		}

		/**
		 * Relies on the constructor for CSV, since mExcelLine and mKeyPath are set up there; each
		 * call writes one row or one vCard.
		 */
		public void writeBody(Contact contact) throws IOException
		{
			mContact = contact;
			if (CSV_FILE.equals(mFileType))
				writeToCSV();
			else
				writeToVCF();
		}

		private void writeToCSV() throws IOException
		{
			// mOther is reset and the cells blanked for each contact, so nothing carries over from
			// the previous row.
			mOther = "";
			HashMap map = groupSimilarKeys();
			initialize();
			// Multi-valued leftovers are appended to mOther before putNotes runs, so the note
			// always ends the other column.
			putSingleValuedData(map);
			putMultiValuedData(map);
			putNotes();
			mExcelLine[mOtherPos] = escapeComma(mOther);
			printExcelLine();
		}


		/**
		 * Paths whose parameter is not one of these eight keys are dropped; each list keeps layout
		 * order, which decides which duplicate column is filled first.
		 */
		private HashMap groupSimilarKeys()
		{
			HashMap map = new HashMap();
			map.put(PARAM_N, new ArrayList());
			map.put(PARAM_NICKNAME, new ArrayList());
			map.put(PARAM_EMAIL, new ArrayList());
			map.put(PARAM_TEL, new ArrayList());
			map.put(PARAM_ADR, new ArrayList());
			map.put(PARAM_TITLE, new ArrayList());
			map.put(PARAM_ORG, new ArrayList());
			map.put(PARAM_FBURL, new ArrayList());

			FieldPath[] fdArr = (FieldPath[]) mKeyPath
					.toArray(new FieldPath[mKeyPath.size()]);
			FieldPath fd = null;
			ArrayList list = null;

			for (int i = 0; i < fdArr.length; i++)
			{
				fd = fdArr[i];
				list = (ArrayList) map.get(fd.mParam);
				if (list != null)
					list.add(fd);
			}
			return map;
		}

		private void putSingleValuedData(HashMap map)
		{
			putSingleDetails(PARAM_N, map);
			putSingleDetails(PARAM_NICKNAME, map);
			putSingleDetails(PARAM_TITLE, map);
			putSingleDetails(PARAM_ORG, map);
			putSingleDetails(PARAM_FBURL, map);
		}

		private void putSingleDetails(String name, HashMap map)
		{
			// Only the first value of the field is used; when the contact has none, these columns
			// stay blank.
			String[] temp = ContactUtil.getFirstFieldValues(mContact, name);
			if (temp != null)
			{
				ArrayList list = (ArrayList) map.get(name);
				FieldPath[] fdArr = (FieldPath[]) list
						.toArray(new FieldPath[list.size()]);
				FieldPath fd = null;
				for (int i = 0; i < fdArr.length; i++)
				{
					fd = fdArr[i];
					putExcelLine(temp, fd);
				}
			}
		}

		private void putNotes()
		{
			// Only the first NOTE value is added, after a NOTE: label, and an empty note is
			// skipped.
			String notes = ContactUtil.getFirstFieldValue(mContact, PARAM_NOTE);
			if ((notes != null) && !notes.equals(""))
			{
				mOther += "NOTE: ";
				mOther += notes;
			}
		}

		/**
		 * Returns false when there are no values or the index is past the end: ADR:HOME:5 against
		 * seven values reads temp[4], while N::5 against a three-part name returns false and
		 * leaves the cell blank.
		 */
		private boolean putExcelLine(String[] temp, FieldPath fd)
		{
			if (temp.length > 0 && fd != null)
			{
				if (fd.mValueLocation == 0)
				{
					mExcelLine[fd.mExcelLocation] = escapeComma(temp[fd.mValueLocation]);
					return true;
				}
				else if (temp.length > (fd.mValueLocation - 1))
				{
					mExcelLine[fd.mExcelLocation]= escapeComma(temp[fd.mValueLocation - 1]);
					return true;
				}
				return false;
			}
			else
				return false;
		}

		private void putMultiValuedData(HashMap map)
		{
			putMultiParams(PARAM_EMAIL, map);
			putMultiParams(PARAM_TEL, map);
			putMultiParams(PARAM_ADR, map);
		}

		/**
		 * Each value is filed into pref or non_pref by whether it has a PREF type, keyed by its
		 * location type; columns then draw from those maps and the rest joins mOther.
		 */
		private void putMultiParams(String name, HashMap map)
		{
			HashMap pref = new HashMap();
			HashMap non_pref = new HashMap();
			ContactField cf = mContact.getContactField(name);
			FieldValue[] fv = cf.getFieldValues();
			FieldValue value = null;

			for (int i = 0; i < fv.length; i++)
			{
				value = fv[i];
				getMultiParamsDetails(name, value, pref, non_pref);
			}
			putMultiParamsDetails(name, map, pref, non_pref);
		}

		private void getMultiParamsDetails(String name, FieldValue value,
				HashMap pref, HashMap non_pref)
		{
			LineObject objComm;
			boolean isPref = false;
			boolean isFax = false;
			LineObject obj = new LineObject();
			String[] types = value.getTypes();
			obj.mBasePosition = getBasePosition(name);
			// Types may come in any order: the last location type sets mType, and FAX, once seen,
			// keeps the subtype. HOME then FAX and FAX then HOME both give type HOME, subtype FAX.
			for (int i = 0; i < types.length; i++)
			{
				if (TYPE_PREF.equalsIgnoreCase(types[i]))
					isPref = true;
				else
					if (TYPE_HOME.equalsIgnoreCase(types[i]) ||
						TYPE_WORK.equalsIgnoreCase(types[i]) ||
						TYPE_OTHER.equalsIgnoreCase(types[i]) ||
						TYPE_CELL.equalsIgnoreCase(types[i]) || 
						TYPE_PAGER.equalsIgnoreCase(types[i]))
				{
					obj.mValue = value.getValues();
					obj.mLength = obj.mValue.length;
					obj.mType = types[i].toUpperCase();
					if (!isFax)
						obj.mSubType = types[i].toUpperCase();
				}
				else
					if (TYPE_FAX.equalsIgnoreCase(types[i]))
					{
						obj.mSubType = types[i].toUpperCase();
						isFax = true;
					}
			}
			// A value with no location type is filed as OTHER; a fax-only value becomes type OTHER
			// with subtype FAX.
			if (obj.mType == null)
			{
				obj.mValue = value.getValues();
				obj.mLength = obj.mValue.length;
				obj.mType = TYPE_OTHER;
				if (obj.mSubType == null)
					obj.mSubType = TYPE_OTHER;
			}
			objComm = addComment(value, obj);
			if (isPref)
				addToMap(objComm, obj, pref);
			else
				addToMap(objComm, obj, non_pref);
		}

		/**
		 * Always returns an object carrying the value's type, subtype and base; isComment is set
		 * only when the opaque data holds a comment, and addToMap drops the object otherwise.
		 */
		private LineObject addComment(FieldValue value, LineObject obj)
		{
			LineObject objComm = new LineObject();
			objComm.mType = obj.mType;
			objComm.mSubType = obj.mSubType;
			objComm.mBasePosition = obj.mBasePosition;
			AList alist = value.getOpaqueData();
			try
			{
				String data = alist.getString(TYPE_COMMENT);
				if (data != null)
				{
					objComm.mValue = new String[] { data };
					objComm.mLength = objComm.mValue.length;
					objComm.isComment = true;
				}
			}
			catch (NoSuchElementException ne)
			{
				objComm.isComment = false;
			}
			return objComm;
		}

		/**
		 * The comment object follows its value in the same type list, so the same subtype filter
		 * finds both.
		 */
		private void addToMap(LineObject objComm, LineObject obj, HashMap map)
		{
			ArrayList mapObj = null;
			mapObj = (ArrayList) map.get(obj.mType);
			if (mapObj == null)
			{
				mapObj = new ArrayList();
				map.put(obj.mType, mapObj);
			}
			mapObj.add(obj);
			if (objComm.isComment)
				mapObj.add(objComm);
		}

		/**
		 * Stop point for a value's countdown in extractDataFromMap; with 0, a TEL or EMAIL value
		 * holding one entry is removed after one column uses it.
		 */
		private int getBasePosition(String name)
		{
			if (PARAM_ADR.equalsIgnoreCase(name))
				return 2;
			else
				return 0;
		}

		private void putMultiParamsDetails(String name, HashMap map,
				HashMap pref, HashMap non_pref)
		{
			ArrayList list = (ArrayList) map.get(name);
			FieldPath[] fdArr = (FieldPath[]) list.toArray(new FieldPath[list
					.size()]);
			String pName = null;
			String pSubname = null;
			String[] types = null;
			boolean isCommentReqd = false;
			boolean isFax = false;
			FieldPath fd = null;

			for (int i = 0; i < fdArr.length; i++)
			{
				isCommentReqd = false;
				isFax = false;
				pName = null;
				pSubname = null;
				fd = fdArr[i];
				types = (String[]) fd.mTypes.toArray(new String[fd.mTypes
						.size()]);
				// Path types are read like contact types: a location type sets pName, FAX
				// overrides the subtype and X-WPMAIL-COMMENT asks for the comment. pName is then a
				// case-sensitive key against upper-cased value types, while the subtype match
				// ignores case.
				for (int j = 0; types != null && j < types.length; j++)
				{
					if (TYPE_HOME.equalsIgnoreCase(types[j])
							|| TYPE_WORK.equalsIgnoreCase(types[j])
							|| TYPE_OTHER.equalsIgnoreCase(types[j])
							|| TYPE_CELL.equalsIgnoreCase(types[j])
							|| TYPE_PAGER.equalsIgnoreCase(types[j]))
					{
						pName = types[j];
						if (!isFax)
							pSubname = types[j];
					}
					else
						if (TYPE_FAX.equalsIgnoreCase(types[j]))
					{
						pSubname = types[j];
						isFax = true;
					}
					else
						if (TYPE_COMMENT.equalsIgnoreCase(types[j]))
						isCommentReqd = true;
				}
				putTypeDetails(pName, pSubname, fd, isCommentReqd, pref,
						non_pref);
			}
			// Runs once per parameter, so unplaced EMAIL, then TEL, then ADR entries reach mOther
			// in that order.
			putOther(pref, non_pref);
		}

		private void putOther(HashMap pref, HashMap non_pref)
		{
			// Preferred entries are listed before the rest; within each map the order of type keys
			// follows HashMap iteration.
			StringBuffer buf = new StringBuffer();
			putOtherData(pref, buf);
			putOtherData(non_pref, buf);
			mOther = mOther.concat(buf.toString());
		}

		private void putOtherData(HashMap map, StringBuffer buf)
		{
			ArrayList list = null;
			LineObject[] obj = null;
			LineObject lObj = null;
			Iterator it = map.values().iterator();
			while (it.hasNext())
			{
				list = (ArrayList) it.next();
				if (list != null)
				{
					obj = (LineObject[]) list.toArray(new LineObject[list
							.size()]);
					for (int i = 0; i < obj.length; i++)
					{
						lObj = obj[i];

						// Example: a leftover home fax 555 writes HOME FAX: 555 followed by a
						// blank line; a comment entry adds COMMENT after the type.
						if (lObj.mType != null && lObj.mSubType != null)
						{
							if (lObj.mType.equals(lObj.mSubType))
								buf.append(lObj.mType);
							else
								buf.append(lObj.mType + " " + lObj.mSubType);
							if (lObj.isComment)
								buf.append(" COMMENT");
							buf.append(": ");
							getValues(lObj.mValue, buf);
							buf.append("\n");
						}
					}
				}
			}
		}

		/**
		 * Null or empty values are skipped, so an address with blank parts lists only its filled
		 * parts, one per line.
		 */
		private void getValues(String[] values, StringBuffer buf)
		{
			if (values == null || values.length == 0)
				return;
			for (int i = 0; i < values.length; i++)
			{
				if (values[i] != null && !values[i].equals(""))
				buf.append(values[i] + "\n");
			}
		}

		/**
		 * A preferred value of the right type and subtype is used first; only when none fits is
		 * non_pref tried.
		 */
		private void putTypeDetails(String type, String subType,
				FieldPath fd, boolean isCommentReqd, HashMap pref,
				HashMap non_pref)
		{
			boolean isExtracted;
			ArrayList list = (ArrayList) pref.get(type);
			isExtracted = extractDataFromMap(subType, fd, isCommentReqd, list);
			if (!isExtracted)
			{
				list = (ArrayList) non_pref.get(type);
				extractDataFromMap(subType, fd, isCommentReqd, list);
			}
		}

		/**
		 * Loops over a filtered copy but removes from the map's own list, so a placed comment or
		 * used-up value is no longer offered to later columns or to putOther.
		 */
		private boolean extractDataFromMap(String subType, FieldPath fd,
				boolean isCommentReqd, ArrayList list)
		{
			LineObject[] obj = getDataArray(subType, list);
			LineObject lObj = null;

			for (int i = 0; obj != null && i < obj.length; i++)
			{
				lObj = obj[i];
				if (isCommentReqd && lObj.isComment)
				{
					mExcelLine[fd.mExcelLocation] = escapeComma(lObj.mValue[0]);
					list.remove(lObj);
					return true;
				}
				if (!isCommentReqd && lObj.mValue != null && !lObj.isComment)
				{
					if (putExcelLine(lObj.mValue, fd))
					{
						// mLength counts down one per filled column; once it reaches mBasePosition
						// the value is removed, while a value not yet counted down stays listed
						// and is also written to the other column.
						lObj.mLength--;
						if (lObj.mLength == lObj.mBasePosition)
							list.remove(lObj);
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Returns an empty array rather than null when the type has no list.
		 */
		private LineObject[] getDataArray(String subType, ArrayList prefs)
		{
			ArrayList list = new ArrayList();

			if (prefs == null)
			{
				return (LineObject[]) list.toArray(new LineObject[list.size()]);
			}
			LineObject[] obj = (LineObject[]) prefs.toArray(new LineObject[prefs
					.size()]);
			LineObject lObj = null;
			for (int i = 0; i < obj.length; i++)
			{
				lObj = obj[i];
				if (lObj.mSubType != null
						&& lObj.mSubType.equalsIgnoreCase(subType))
				{
					list.add(lObj);
				}
			}
			return (LineObject[]) list.toArray(new LineObject[list.size()]);
		}

		/**
		 * Wraps every value in double quotes and doubles inner quotes, so commas and line breaks
		 * stay inside one CSV cell; null becomes an empty unquoted cell. Example: say "hi" becomes
		 * "say ""hi""".
		 */
		private String escapeComma(String temp)
		{			
			if (temp == null)
				return "";
			String quoteChar = "\"";
			int indx = temp.indexOf('\"');
			
			if (indx != -1)
			{
				StringBuffer result = new StringBuffer();				
				// keep trailing empty parts so quotes at the end are doubled too
				String[] arr = temp.split(quoteChar, -1);
				int i = 0;
				result.append(quoteChar);
				for (; i<arr.length - 1; i++)
				{
					result.append(arr[i]);
					result.append(quoteChar);
					result.append(quoteChar);
				}
				// The last piece is the text after the final quote, so it gets no doubled quote,
				// only the closing one.
				result.append(arr[i]);
				result.append(quoteChar);
				return result.toString();
			}
			return quoteChar + temp + quoteChar;
		}

		private void writeToVCF() throws IOException
		{
			// Each vCard is followed by two CRLFs, leaving a blank line between contacts; these
			// bytes are not counted in mTotalSize.
			mContact.saveAsVCF(mOut, false);
			mOut.write(CRLF.getBytes());
			mOut.write(CRLF.getBytes());
		}

		/**
		 * One contact value, or the comment attached to it, waiting to be placed in a column.
		 */
		private class LineObject
		{

			/**
			 * Upper-cased location type and the key of the list holding this object.
			 */
			public String mType;

			/**
			 * FAX for fax values, otherwise the same as mType; getDataArray matches columns on it.
			 */
			public String mSubType;

			public String[] mValue;

			/**
			 * Starts at the number of values and drops by one per filled column.
			 */
			public int mLength;

			/**
			 * Value of mLength at which the object is removed from its list: 2 for ADR, 0
			 * otherwise.
			 */
			public int mBasePosition;

			public boolean isComment = false;
		}
	}

}
