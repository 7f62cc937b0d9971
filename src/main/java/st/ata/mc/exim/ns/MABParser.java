/*
 * Reads the file character by character and dispatches on Mork punctuation: '<' dictionaries, '{'
 * tables, '@' change groups, '[' rows and '//' comments. Outside tables, dictionaries marked with
 * (a=c) fill mDefinitions (column id to field name); other dictionaries fill mFieldData (value id
 * to value). Each row becomes a ContactRecord or MailingList whose public members are set by
 * reflection, and it is kept in mRecords or mLists under its row key. Call parse() first;
 * getContacts and getMailingLists then read the collected maps, and the latter resolves list
 * members against the stored contacts.
 */
package st.ata.mc.exim.ns;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Parses Mozilla address book (Mork) files.
 */
public class MABParser
{
	private final FileReader mab ;
	/**
	 * This is the file size in bytes from File.length(). isEOF compares the count of characters
	 * read against it.
	 */
	private final long mLen ;
	private int mTotalConsumed ;
	/**
	 * read() shifts these, so a second '/' sees the first one in mPrevRead, and skipTill's caller
	 * can check mLastRead to learn which sentinel stopped it.
	 */
	private int mLastRead ;
	private int mPrevRead ;
	/**
	 * Contacts are keyed by the lowercased row key.
	 */
	private final HashMap mRecords ;
	/**
	 * Mailing lists are keyed by the row key as read, not lowercased.
	 */
	private final HashMap mLists ;
	/**
	 * Column ids mapped to field names; setField builds member names from these.
	 */
	private HashMap mDefinitions ;
	/**
	 * Value ids mapped to values, used when a row cell refers to a value instead of holding it.
	 */
	private HashMap mFieldData ;

	public static final String TYPE_CARD = "80" ;
	public static final String TYPE_LIST = "81" ;
	private static String DATA = "82" ; // DO NOT COLLECT DATA FOR THIS RECORD TYPE

	public MABParser(String mab) throws FileNotFoundException
	{
		// FileReader decodes with the platform default charset.
		this.mab = new FileReader(mab) ;
		this.mLen = new File(mab).length() ;
		mTotalConsumed = 0 ;
		mLastRead = mPrevRead = -1 ;

		mRecords = new HashMap() ;
		mLists = new HashMap() ;
		mDefinitions = new HashMap() ;
		mFieldData = new HashMap() ;
	}

	private void setGlobals(HashMap src)
	{
		// Later entries overwrite earlier ones under the same id, and the "global" marker key is
		// copied in too.
		copy(src, mDefinitions) ;
	}

	private static void copy(HashMap src, HashMap dest)
	{
		// Every entry of src is put into dest, overwriting existing keys. A null map on either
		// side makes this a no-op.
		if (src == null || dest == null) return ;
		
		Iterator iter = src.keySet().iterator() ;
		while (iter.hasNext())
		{
			Object key = iter.next() ;
			dest.put(key, src.get(key)) ;
		}
	}

	// Contact record keys are kept in lower case.
	public Record[] getContacts()
	{
		// The order follows HashMap iteration, not the file, and the array is empty until parse()
		// has run.
		Record[] rec = new Record[mRecords.size()] ;
		Iterator itr = mRecords.entrySet().iterator() ;
		int i = 0 ;
		while (itr.hasNext())
		{
			Map.Entry entry = (Map.Entry) itr.next() ;
			rec[i++] = (Record) entry.getValue() ;
		}
		return rec ;
	}

	public Record[] getMailingLists()
	{
		// Each list's member keys are resolved to primary e-mails here, so this must run after
		// parse() has stored the contacts.
		Record[] lists = new Record[mLists.size()] ;
		Iterator itr = mLists.entrySet().iterator() ;
		int i = 0 ;
		while (itr.hasNext())
		{
			Map.Entry entry = (Map.Entry) itr.next() ;
			MailingList ml = (MailingList) entry.getValue() ;
			ml.setList() ;
			lists[i++] = ml ;
		}
		return lists ;
	}

	public void parse() throws IOException
	{
		// Characters outside the four cases, such as whitespace, are read past one at a time.
		while (!isEOF())
		{
			int r = read() ;
			switch (r)
			{
				case '<':  
							HashMap ns = parseNameSpace() ;
							// parseNameSpace adds the "global" key only for a dictionary
							// containing "<(a=c)>", which marks the column-name table.
							if (ns.containsKey("global"))
							{
								setGlobals(ns) ;
							}
							else
							{
								// other namespaces hold field values
								copy(ns, mFieldData) ;
							} 
							break ;
				// The first '/' falls through. Only a second '/' right after it skips the rest of
				// the line.
				case '/' : if (mPrevRead == '/') // // denotes comments in mork files
									{
										// skip till the next line
										skipTill('\n') ;
									}
									break ;
				// For a group such as "@$${1{@ ... @$$}1}@", the opening marker is consumed
				// through its second '@' before parseIncrementalChange reads the body.
				case '@' : skipTill('@') ;
									parseIncrementalChange() ;
									break ;
				case '{' : parseCollection() ; break ;
			}
		}
	}

	private static void print(HashMap rec)
	{
		// Prints each value on its own line to standard output; keys are not shown.
		Iterator iter = rec.keySet().iterator() ;
		while (iter.hasNext())
		{
			System.out.println(rec.get(iter.next())) ;
		}
	}

	// We are expecting total rows/records in a collection
	private void parseCollection() throws IOException
	{
			int r ;
			// Reads until the closing '}'. Nested braces are skipped only to their first '}', and
			// every dictionary here goes to mFieldData even if it carries the global marker.
			while ((r = read()) != '}')
			{
				switch (r)
				{
					case '/' : if (mPrevRead == '/') skipTill('\n') ; break ;
					case '[' : parseRecord() ; break  ;
					case '{' : skipTill('}'); break ;
					case '<' : HashMap ns = parseNameSpace() ;
										 copy(ns, mFieldData) ; break ;
				}
			}
	}

	// We are expecting Added, deleted, changed records
	private void parseIncrementalChange() throws IOException
	{
		 int r ;
		 // Stops at the '@' that opens the closing marker. Dictionaries are split between
		 // mDefinitions and mFieldData as in parse().
		 while ((r = read()) != '@')
		 {
			 switch (r)
			 {
				 case '/' : if (mPrevRead == '/') skipTill('\n') ; break ;
				 case '[' : parseRecord() ; break  ;
				 case '<' : HashMap ns = parseNameSpace() ;
									 if (ns.containsKey("global"))
										  setGlobals(ns) ;
									 else
										// move the rest to mFieldData
									  copy(ns, mFieldData) ; break ;
			 }
		 }

		 skipTill('@') ; // skip to the end of collection
	}

	/**
	 * Called just after '['. Returns the filled record, or null for an empty row or for a row
	 * whose type is neither card nor list.
	 */
	private Record parseRecord() throws IOException
	{
		boolean merge = false ;
		// A row without a type is a contact: the stored one under a merge key, else this new one.
		Record cr = new ContactRecord() ;

		// The row key is everything before the first ':', '(' or ']'. mLastRead shows which one
		// ended it: ':' means a type follows, and '(' means the first cell is already open.
		String key = skipTill(new char[] { ':', '(', ']' } ) ;
		// an empty record has nothing to store
		if (mLastRead == ']') return null ;

		// A key starting with '-' gets a fresh record that replaces any stored one under the same
		// key. Other keys reuse a stored contact, so a later row adds or overwrites its fields.
		if (!(merge = !key.startsWith("-")))
		{
			key = key.substring(1) ; // skip the '-'
		}
		else if (mRecords.containsKey(key.toLowerCase()))
			cr = (Record) mRecords.get(key.toLowerCase()) ;

		// The first pass uses the sentinel that ended the key. After that, each pass reads a new
		// character, and the loop ends on ']'.
		int r = mLastRead ;
		do
		{
			switch (r)
			{
				case '(' : break ;
				case '/' : if (mPrevRead == '/') skipTill('\n'); continue ; // skip till EOL
				case ':' : skipTill('^');
									// reading the type also consumes the '(' of the first field
									String type = skipTill('(').trim() ; // ^80 or ^81
									// Row "[1:^80 (...)]" yields key "1" and type "80". Cards are
									// looked up by lowercased key and lists by the key as read.
									if (type.equals(TYPE_CARD))
									{
										if (merge)
										{
											 Record rec = (Record) mRecords.get(key.toLowerCase()) ;
											 cr = rec != null ? rec : new ContactRecord() ;
										}
										else
											cr = new ContactRecord() ;
									}
									else if (type.equals(TYPE_LIST))
									{
										if (merge)
										{
											 Record rec = (Record) mLists.get(key) ;
											 cr = rec != null ? rec : new MailingList() ;
										}
										else
											cr = new MailingList() ;
									}
									else // skip all types with ^82
									{
										skipTill(']') ;
										return null ; // if there are no records to store, we don't have to continue
									}
									break ;
				// continue in a do-while jumps to the condition, so characters between cells are
				// read past until ']'.
				default :  continue ;
			}

			 // kp is the cell text between '(' and ')', such as "^84=Ann" or "^84^A3".
			 String kp = skipTill(')') ; // key=value
			 int idx = kp.indexOf('=') ;
			 String fname, value ;
			 // For a literal cell, "^84=Ann" gives link "84" (the first character is dropped) and
			 // value "Ann".
			 if (idx != -1)
			 {
				 String link = kp.substring(1,idx).trim() ;
				 fname = (String) mDefinitions.get(link);
				 value = kp.substring(idx+1).trim() ;
			 }
			 else
			 {
					// value refers to an entry in mFieldData
					idx = kp.indexOf('^') ;
					// For a reference cell, the second '^' in "^84^A3" sits at index 3, so link is
					// "84" and localLink "A3".
					idx = kp.indexOf('^', idx + 1) ;
				  String link = kp.substring(1,idx).trim() ;
				  fname = (String) mDefinitions.get(link);
				  String localLink = kp.substring(idx+1).trim() ;
					value = (String) mFieldData.get(localLink) ;
					if (value == null)
					{
						value = (String) mFieldData.get(localLink) ;
					}
			 }
			 // fname is null when the column id is missing from mDefinitions.
			 setField(cr, fname, value) ;
		} while ((r = read()) != ']') ;

		if (cr != null)
		{
			// Cards are stored under the lowercased key so that list member keys, which addAddress
			// lowercases, can find them.
			if (cr.getType().equals(TYPE_CARD))
				mRecords.put(key.toLowerCase(), cr) ;
			else if (cr.getType().equals(TYPE_LIST))
				mLists.put(key, cr) ;
		}

		return cr ;
	}
		
	/**
	 * Card cells, and list cells whose name does not start with "Address", set the public member
	 * "m" + name by reflection. A list's Address cells hold contact row keys and are queued for
	 * getAddresses instead.
	 */
	private void setField(Record rec, String fname, String value)
	{
		// Field values go into the record member named "m" + field name
		 String type = rec.getType() ;
		 if (type.equals(TYPE_CARD) || !fname.startsWith("Address")) // these are register values for the record
		 {
			 try 
			 {
				 // A name with no matching public member throws here. The trace is printed and the
				 // cell is dropped.
				 rec.getClass().getField("m" + fname).set(rec, value) ;
			 }
			 catch (Exception e)
			 {	
				 // fields without a matching member end up here
				 e.printStackTrace() ;
			 }
		}
		else // this is a list a list of contacts
		{
			if (type.equals(TYPE_LIST))
			{
				// we have the address value pointing to a record and not the actual value
				// we have to link them on set-list
				((MailingList) rec).addAddress(value) ; // push address/value in to rec
			}
		}
	}

	/**
	 * Called after the opening '<' and returns at the matching '>'. "(key=value)" entries are
	 * trimmed and stored, entries without '=' are dropped, and a nested "<(a=c)>" adds the
	 * "global" key. Reaching the file length first throws RuntimeException.
	 */
	private HashMap parseNameSpace() throws IOException
	{
			HashMap map = new HashMap() ;
			while (!isEOF())
			{
				int r = read() ;
				switch (r)
				{
					case '(' : String kp = skipTill(')') ;
										 int idx = kp.indexOf('=') ;
										 if (idx != -1)
										 {
											 String key = kp.substring(0,idx).trim() ;
											 String value = kp.substring(idx+1).trim() ;
											 map.put(key, value) ;
										 }
										 break ;
					case '>' : return map ;
					case '<' : String s = skipTill('>').trim() ;
										 if (s.equals("(a=c)"))
										 {
											 map.put("global","") ;
										 }
										 break ;
				}
			}
			throw new RuntimeException("Bad format") ;
	}

	// Reads from the input till it encounters a specific letter/char
	// - returns the string before the char
	private String skipTill(char c) throws IOException
	{
		return skipTill(new char[] { c }) ;
	}

	/**
	 * Returns the text before the first sentinel and consumes the sentinel, leaving it in
	 * mLastRead. For "abc)d" with ')', it returns "abc" and the next read gives 'd'. Hitting the
	 * end first throws EOFException with the starting offset.
	 */
	private String skipTill(char[] c) throws IOException
	{
		StringBuffer s = new StringBuffer() ;
		int offset = mTotalConsumed ;
		while (!isEOF())
		{
			int r = read() ;
			for (int i = 0 ; i < c.length ; i++)
			{
				if (r == c[i]) 
					return s.toString() ;
			}
			s.append((char) r) ;
		}
		throw new EOFException("Unable to find [" + new String (c) + "] sentinels" + " starting from offset" + offset) ;
	}
	
	private int read() throws IOException
	{
		// Reading past the end throws EOFException instead of returning -1, so callers need no -1
		// checks.
		int c = mab.read() ;
		if (c != -1)
		{
			mTotalConsumed++ ;
			mPrevRead = mLastRead ;
			mLastRead = c ;
			return c ;
		}
		throw new EOFException() ;
	}

	// The end is reached once the consumed count reaches the file length
	private boolean isEOF()
	{
		return	mTotalConsumed >= mLen ;
	}

	/**
	 * Common base for rows. The type code is fixed at construction, and getObject reads the public
	 * member "m" + name by reflection, returning null when that member is missing or unreadable.
	 */
	abstract static class Record 
	{
		protected final String mType ;

		/**
		 * Filled by setField from a RecordKey column, like any other member.
		 */
		public String mRecordKey ;

		public Record(String type)
		{
			mType = type ; 
		}

		public String getType()
		{
			return mType ;
		}

		public String getValue(String name)
		{
			return (String) getObject(name) ;
		}

		public Object getObject(String name)
		{
			try
			{
				Object val = getClass().getField("m" + name).get(this) ;
				return val ;
			}
			catch (Exception e)
			{
				// we could not find the entry
			}
			return null ;
		}
	}

	/**
	 * This class is not static because resolving addresses reads the outer mRecords.
	 */
	private class MailingList extends Record
	{
		public String mListName ;
		public String mListNickName ;
		public String mLowercaseListName ;
		public String mListDescription;
		public String mListTotalAddresses ;
		/**
		 * Resolved member e-mails, set by setList() and null until then.
		 */
		public String[] mList ;

		// Record keys of the member contacts; resolved to e-mails in getAddresses()
		private Vector mAddresses = new Vector() ;

		public MailingList()
		{
			super(TYPE_LIST) ;
		}

		public void setList()
		{
			mList = getAddresses() ;
		}

		public void addAddress(String addr)
		{
			// keys are stored in lower case to match mRecords
			mAddresses.add(addr.toLowerCase()) ; 
		}

		private String[] getAddresses()
		{
			// mListTotalAddresses must already hold a hex count, or Integer.parseInt throws. For
			// example, "A" means 10, so with 12 queued keys only the first 10 are kept, and with 3
			// keys all 3 are kept. Keys with no stored contact produce null entries.
			int size = Integer.parseInt(mListTotalAddresses, 16);

			// shave off size
			size = Math.min(size, mAddresses.size()) ;
			String[] ret = new String[size] ;

			// Now map the keys to actual emails
			for (int i = 0 ; i < ret.length ; i++)
			{
				ContactRecord rec = (ContactRecord) mRecords.get((String) mAddresses.get(i)) ;
				ret[i] = rec != null ? rec.mPrimaryEmail : null ;
			}
			
			return ret ;
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer() ;

			print(sb, "ListName", mListName) ;
			print(sb, "ListNickName", mListNickName) ;
			print(sb, "Description", mListDescription) ;
			print(sb, "RecordKey", mRecordKey) ;

			// Append addresses
			String[] addresses = getAddresses() ;
			for (int i = 0 ; i < addresses.length ; i++)
			{
				print(sb, "Address" + (i + 1), addresses[i]) ;
			}

			return sb.toString() ;
		}
	}

	/**
	 * Appends "[name=value]" and a newline, skipping null values.
	 */
	private static void print(StringBuffer sb, String name, String value)
	{
		if (value != null)
			sb.append("[" + name + "=" + value + "]\n") ;
	}

	/**
	 * Member names are "m" plus the column name exactly as spelled in mDefinitions, because
	 * setField and getObject look them up that way. A column with no member here is not kept.
	 */
	private static class ContactRecord extends Record
	{
		public String mFirstName ;
		public String mLastName ;
		public String mDisplayName ;
		public String mNickName ;
		public String mPrimaryEmail ;
		public String mLowercasePrimaryEmail ;
		public String mSecondEmail ;
		public String mPreferMailFormat ;
		public String mWorkPhone ;
		public String mHomePhone ;
		public String mFaxNumber ;
		public String mPagerNumber ;
		public String mCellularNumber ;
		public String mHomeAddress ;
		public String mHomeAddress2 ;
		public String mHomeCity ;
		public String mHomeState ;
		public String mHomeZipCode ;
		public String mHomeCountry ;
		public String mWorkAddress ;
		public String mWorkAddress2 ;
		public String mWorkCity ;
		public String mWorkState ;
		public String mWorkZipCode ;
		public String mWorkCountry ;
		public String mJobTitle ;
		public String mDepartment ;
		public String mCompany ;
		public String mWebPage1 ;
		public String mWebPage2 ;
		public String mBirthYear ;
		public String mBirthMonth ;
		public String mBirthDay ;
		public String mCustom1 ;
		public String mCustom2 ;
		public String mCustom3 ;
		public String mCustom4 ;
		public String mNotes ;
		public String mLastModifiedDate ;
		public String mAddrCharSet ;
		public String mLastRecordKey ;
		public ContactRecord()
		{
			super(TYPE_CARD) ;
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer() ;

			print(sb, "FirstName", mFirstName) ;
			print(sb, "LastName", mLastName) ;
			print(sb, "DisplayName", mDisplayName) ;
			print(sb, "NickName", mNickName) ;
			print(sb, "PrimaryEmail", mPrimaryEmail) ;
			print(sb, "LowercasePrimaryEmail", mLowercasePrimaryEmail) ;
			print(sb, "SecondEmail", mSecondEmail) ;
			print(sb, "PreferMailFormat", mPreferMailFormat) ;
			print(sb, "WorkPhone", mWorkPhone) ;
			print(sb, "HomePhone", mHomePhone) ;
			print(sb, "FaxNumber", mFaxNumber) ;
			print(sb, "PagerNumber", mPagerNumber) ;
			print(sb, "CellularNumber", mCellularNumber) ;
			print(sb, "HomeAddress", mHomeAddress) ;
			print(sb, "HomeAddress2", mHomeAddress2) ;
			print(sb, "HomeCity", mHomeCity) ;
			print(sb, "HomeState", mHomeState) ;
			print(sb, "HomeZipCode", mHomeZipCode) ;
			print(sb, "HomeCountry", mHomeCountry) ;
			print(sb, "WorkAddress", mWorkAddress) ;
			print(sb, "WorkAddress2", mWorkAddress2) ;
			print(sb, "WorkCity", mWorkCity) ;
			print(sb, "WorkState", mWorkState) ;
			print(sb, "WorkZipCode", mWorkZipCode) ;
			print(sb, "WorkCountry", mWorkCountry) ;
			print(sb, "JobTitle", mJobTitle) ;
			print(sb, "Department", mDepartment) ;
			print(sb, "Company", mCompany) ;
			print(sb, "WebPage1", mWebPage1) ;
			print(sb, "WebPage2", mWebPage2) ;
			print(sb, "BirthYear", mBirthYear) ;
			print(sb, "BirthMonth", mBirthMonth) ;
			print(sb, "BirthDay", mBirthDay) ;
			print(sb, "Custom1", mCustom1) ;
			print(sb, "Custom2", mCustom2) ;
			print(sb, "Custom3", mCustom3) ;
			print(sb, "Custom4", mCustom4) ;
			print(sb, "Notes", mNotes) ;
			print(sb, "LastModifiedDate", mLastModifiedDate) ;
			print(sb, "RecordKey", mRecordKey) ;
			print(sb, "AddrCharSet", mAddrCharSet) ;
			print(sb, "LastRecordKey", mLastRecordKey) ;

			return sb.toString() ;
		}
	}

	public static void main(String[] args) throws IOException
	{
		// Parses the file named by the first argument; the collected records are not printed.
		new MABParser(args[0]).parse() ;
		
	}
}
