/*
 * Builds a map of address records from a text file read line by line. Lines starting with "alias"
 * create a record keyed by nickname with its comma-separated addresses. Lines starting with "note"
 * look the record up by the same nickname, fill its fields from <name:value> segments and keep any
 * trailing text as the note. A line with no usable nickname gets a placeholder built from a
 * counter, and a nickname-less note reuses the latest placeholder, so a note line must come after
 * its alias line. parse() reads the whole file and closes it.
 */
package st.ata.mc.exim.eu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class EudoraAddressParser
{
	/**
	 * Messages go to the logger named after EudoraDatastoreReader, so they follow that class's
	 * logging configuration.
	 */
	private static final Logger LOGGER = Logger.getLogger( EudoraDatastoreReader.class.getName() );
	private final BufferedReader  mReader;
	/**
	 * Maps each trimmed nickname to its Record; a later alias line with the same nickname replaces
	 * the earlier record.
	 */
	private final Map mRecords;
	private static final String ALIAS = "alias";
	private static final String NOTE = "note";
	private static final String EMPTY_ALIAS_PREFIX = "!@#wpmail";
	/**
	 * Counter for placeholder nicknames; because it starts at -1, the first generated alias ends
	 * in 0.
	 */
	private int tempAliasNum = -1;

	public EudoraAddressParser( String file ) throws FileNotFoundException
	{
		this( new File( file ) );
	}

	public EudoraAddressParser( File file ) throws FileNotFoundException
	{
		// The file is opened here and stays open until parse() has read it to the end.
		mReader = new BufferedReader( new FileReader( file ) );
		mRecords = new HashMap();
	}

	/**
	 * Splits at the first colon into a field name and a value, trims both, and assigns the value
	 * by reflection to the public String field of that name, so "phone: 555 1234" sets phone to
	 * "555 1234". Text without a colon is ignored. Unknown names, the private alias and note
	 * fields, and the list-typed emailAddressList all fail and are only logged.
	 */
	private static void setValue( EudoraAddressParser.Record rec, String val )
	{
		int idx = val.indexOf( ":" );

		if ( idx != -1 )
		{
			String fieldname = val.substring( 0, idx ).trim();
			String value = val.substring( idx + 1 ).trim();

			try
			{
				Record.class.getField( fieldname ).set( rec, value );
			}
			catch ( Exception e )
			{
				LOGGER.info( new StringBuffer().append( "Unable to set field name: " ).append( fieldname ).toString() ) ;
			}
		}
	}

	/**
	 * Passes each text between '<' and '>' to setValue, turning character 3 into a newline in
	 * field values, then sets the note to whatever follows the last '>'. For
	 * "<first:Ann><last:Lee>met at work" this sets first and last and gives a note of "met at
	 * work". Text that contains neither bracket becomes the whole note.
	 */
	private static void fillRecord( EudoraAddressParser.Record rec, String val )
	{
		Reader r = new StringReader( val );
		StringBuffer buf = new StringBuffer();
		int c;

		try
		{
			while ( ( c = r.read() ) != -1 )
			{
				switch ( c )
				{
					case 60 : // '<'
						break;

					case 62 : // '>'
						setValue( rec, buf.toString() );
						buf.setLength( 0 );
						break;

					case 3 : // '\003'
						buf.append( '\n' );
						break;

					default :
						buf.append( ( char ) c );
						break;
				}
			}
		}
		catch ( IOException e )
		{
			LOGGER.info( "This should never happen...");
		}

		int lastArrowIdx = val.lastIndexOf( 62 );

		if ( lastArrowIdx > 0 )
		{
			if ( lastArrowIdx < val.length() )
			{
				rec.note = val.substring( lastArrowIdx + 1 ).trim();
			}
		}
		else
		{
			int firstArrowIdx = val.indexOf( 60 );

			if ( firstArrowIdx == -1 )
			{
				rec.note = val.trim();
			}
		}
	}

	/**
	 * Skips the keyword and one separator character, then reads the nickname up to the next space,
	 * or up to the closing quote when it starts with a double quote. A quoted name is returned
	 * with two trailing spaces so that its length equals the quoted form, and parseLine uses that
	 * length to step past the name. For 'alias "Ann Lee" a@b' it returns "Ann Lee  " (9 chars), so
	 * the addresses start at 5 + 9 + 1 = 15.
	 */
	private String parseNickname( String str, String lineType )
	{
		int firstNicknameCharIdx = lineType.length() + 1;
		str = str.trim();

		if ( ( str.equals( "alias" ) ) || ( str.equals( "note" ) ) )
		{
			return getDummyNickName( lineType );
		}

		if ( str.charAt( firstNicknameCharIdx ) == '"' )
		{
			int nextQuote = str.indexOf( '"', firstNicknameCharIdx + 1 );
			return new StringBuffer().append( str.substring( firstNicknameCharIdx + 1, nextQuote ) ).append( "  " ).toString();
		}

		String nn = "";
		int nextSpace = str.indexOf( ' ', firstNicknameCharIdx );

		if ( nextSpace >= firstNicknameCharIdx )
		{
			nn = str.substring( firstNicknameCharIdx, nextSpace );
		}
		else
		{
			nn = str.substring( firstNicknameCharIdx );
		}

		// Two spaces after the keyword give an empty name: 'alias  x' yields a placeholder, and x
		// is then read as the address.
		if ( nn.trim().equals( "" ) )
		{
			return getDummyNickName( lineType );
		}

		return nn;
	}

	/**
	 * Alias lines advance the counter and note lines reuse its current value, so a nickname-less
	 * note matches the most recent nickname-less alias. A note that comes before any such alias
	 * gets the suffix -1.
	 */
	private String getDummyNickName( String lineType )
	{
		if ( lineType.equals( "alias" ))
		{
			return new StringBuffer().append( "!@#wpmail" ).append( ++tempAliasNum ).toString();
		}
		//NOTE
		return new StringBuffer().append( "!@#wpmail" ).append( tempAliasNum ).toString();
	}

	private void parseLine( String str )
	{

		if ( str.startsWith( "alias" ))
		{
			Record rec = new Record();
			String nickname = parseNickname( str, "alias" );
			rec.alias = nickname.trim();
			int emailAddressIdx = "alias".length();

			// A placeholder never appeared in the line, so only the keyword is skipped; for a real
			// nickname, the name and the space after it are skipped too.
			if ( !nickname.startsWith( "!@#wpmail" ))
			{
				emailAddressIdx += nickname.length() + 1;
			}

			if ( emailAddressIdx < str.length() )
			{
				str = str.substring( emailAddressIdx );

				if ( str.trim().length() > 0 )
				{
					ArrayList emailAddresses = new ArrayList();
					StringTokenizer tokenizer = new StringTokenizer( str, "," );

					// Addresses are split at commas and each one is trimmed; if no text follows
					// the name, the list stays null.
					while ( tokenizer.hasMoreTokens() )
					{
						emailAddresses.add( tokenizer.nextToken().trim() );
					}

					rec.emailAddressList = emailAddresses;
				}
			}

			mRecords.put( rec.alias, rec );
		}
		else if ( str.startsWith( "note" ))
		{
			String nickname = parseNickname( str, "note" );
			int noteDataIdx = "note".length();

			if ( !nickname.startsWith( "!@#wpmail" ) )
			{
				noteDataIdx += nickname.length() + 1;
			}

			str = str.substring( noteDataIdx );

			// An empty note for a placeholder nickname removes the record that the matching alias
			// line created.
			if ( ( str.trim().length() == 0 ) && ( ( nickname ).startsWith( "!@#wpmail" ) ) )
			{
				mRecords.remove( nickname );
			}
			else
			{
				// A note whose nickname has no alias line before it gets null here and is skipped.
				Record rec = ( Record ) mRecords.get( nickname.trim() );
				if ( rec != null )
				{
					fillRecord( rec, str );
				}
			}
		}
	}

	/**
	 * Closes the reader and returns the same map the parser fills; a second call would read from
	 * the closed reader and fail with an IOException.
	 */
	public Map parse() throws IOException
	{
		String line;
		while ( ( line = mReader.readLine() ) != null )
		{
			parseLine( line );
		}
		mReader.close();

		return mRecords;
	}

	/**
	 * Splits text at newlines, for example a note from getNote; StringTokenizer drops empty lines,
	 * and null input gives null.
	 */
	public static String[] tokenize( String s )
	{
		if ( s == null )
		{
			return null;
		}

		ArrayList l = new ArrayList();

		for ( StringTokenizer tokenizer = new StringTokenizer( s, "\n" ); tokenizer.hasMoreTokens(); )
		{
			l.add( tokenizer.nextToken() );
		}

		return ( String[] ) ( String[] ) l.toArray( new String[l.size()] );
	}

	public static void main( String[] args ) throws Exception
	{
		EudoraAddressParser parser = new EudoraAddressParser( "Outlook Express.txt" );
		parser.parse();

	}

	/**
	 * Holds one contact. Its public String fields are the names setValue can fill, and instances
	 * are ordered by alias plus address list.
	 */
	static class Record implements Comparable
	{
		public String first = "" ;
		public String last = "" ;
		public String name = "" ;
		/**
		 * Private, so setValue cannot assign it; parseLine sets it directly.
		 */
		private String alias = "" ;
		public ArrayList emailAddressList;
		public String web2 = "" ;
		public String mobile2 = "" ;
		public String fax2 = "" ;
		public String phone2 = "" ;
		public String zip2 = "" ;
		public String country2 = "" ;
		public String state2 = "" ;
		public String city2 = "" ;
		public String address2 = "" ;
		public String web = "" ;
		public String mobile = "" ;
		public String fax = "" ;
		public String phone = "" ;
		public String zip = "" ;
		public String country = "" ;
		public String state = "" ;
		public String city = "" ;
		public String address = "" ;
		public String otheremail = "" ;
		public String otherphone = "" ;
		public String otherweb = "" ;
		public String primary = "" ;
		public String company = "" ;
		/**
		 * Only fillRecord sets this, and it stores the text with character 3 as read.
		 */
		private String note = "" ;
		public String title = "" ;

		/**
		 * Null, blank and placeholder aliases are reported as empty, so generated names never
		 * appear.
		 */
		public String getAlias()
		{
			if ( ( this.alias == null ) || ( this.alias.trim().length() == 0 ) || ( this.alias.startsWith( "!@#wpmail" ) ) )
			{
				return "";
			}

			return this.alias;
		}

		public String getNote()
		{
			return this.note.replace('\003', '\n');
		}

		/**
		 * Alternates prefixed field names and values, so the list has even length, which toString
		 * relies on. Addresses are joined from the list's toString with the brackets cut off,
		 * giving "a@b, c@d"; an absent or empty list gives an empty string.
		 */
		public List toList( String prefix )
		{
			ArrayList list = new ArrayList();
			list.add( new StringBuffer().append( prefix ).append( "first" ).toString() );
			list.add( this.first );
			list.add( new StringBuffer().append( prefix ).append( "last" ).toString() );
			list.add( this.last );
			list.add( new StringBuffer().append( prefix ).append( "name" ).toString() );
			list.add( this.name );
			list.add( new StringBuffer().append( prefix ).append( "alias" ).toString() );
			list.add( getAlias() );
			list.add( new StringBuffer().append( prefix ).append( "web2" ).toString() );
			list.add( this.web2 );
			list.add( new StringBuffer().append( prefix ).append( "mobile2" ).toString() );
			list.add( this.mobile2 );
			list.add( new StringBuffer().append( prefix ).append( "fax2" ).toString() );
			list.add( this.fax2 );
			list.add( new StringBuffer().append( prefix ).append( "phone2" ).toString() );
			list.add( this.phone2 );
			list.add( new StringBuffer().append( prefix ).append( "zip2" ).toString() );
			list.add( this.zip2 );
			list.add( new StringBuffer().append( prefix ).append( "country2" ).toString() );
			list.add( this.country2 );
			list.add( new StringBuffer().append( prefix ).append( "state2" ).toString() );
			list.add( this.state2 );
			list.add( new StringBuffer().append( prefix ).append( "city2" ).toString() );
			list.add( this.city2 );
			list.add( new StringBuffer().append( prefix ).append( "address2" ).toString() );
			list.add( this.address2 );
			list.add( new StringBuffer().append( prefix ).append( "web" ).toString() );
			list.add( this.web );
			list.add( new StringBuffer().append( prefix ).append( "mobile" ).toString() );
			list.add( this.mobile );
			list.add( new StringBuffer().append( prefix ).append( "fax" ).toString() );
			list.add( this.fax );
			list.add( new StringBuffer().append( prefix ).append( "phone" ).toString() );
			list.add( this.phone );
			list.add( new StringBuffer().append( prefix ).append( "zip" ).toString() );
			list.add( this.zip );
			list.add( new StringBuffer().append( prefix ).append( "country" ).toString() );
			list.add( this.country );
			list.add( new StringBuffer().append( prefix ).append( "state" ).toString() );
			list.add( this.state );
			list.add( new StringBuffer().append( prefix ).append( "city" ).toString() );
			list.add( this.city );
			list.add( new StringBuffer().append( prefix ).append( "address" ).toString() );
			list.add( this.address );
			list.add( new StringBuffer().append( prefix ).append( "emailAddressList" ).toString() );

			if ( ( this.emailAddressList == null ) || ( this.emailAddressList.size() <= 0 ) )
			{
				list.add( "" );
			} else
			{
				String addrs = this.emailAddressList.toString();

				addrs = addrs.substring( 1, addrs.length() - 1 );
				list.add( addrs );
			}

			list.add( new StringBuffer().append( prefix ).append( "otheremail" ).toString() );
			list.add( this.otheremail );
			list.add( new StringBuffer().append( prefix ).append( "otherphone" ).toString() );
			list.add( this.otherphone );
			list.add( new StringBuffer().append( prefix ).append( "otherweb" ).toString() );
			list.add( this.otherweb );
			list.add( new StringBuffer().append( prefix ).append( "primary" ).toString() );
			list.add( this.primary );
			list.add( new StringBuffer().append( prefix ).append( "note" ).toString() );
			list.add( this.note );
			list.add( new StringBuffer().append( prefix ).append( "company" ).toString() );
			list.add( this.company );

			return list;
		}

		public String toString()
		{
			return toString( "" );
		}

		/**
		 * Reads the list two items at a time and writes each pair as a name=value line.
		 */
		public String toString( String prefix )
		{
			Iterator fields = toList( prefix ).iterator() ;
			StringBuffer buf = new StringBuffer();
			while ( fields.hasNext() )
			{
				buf.append( fields.next() ).append( "=" ).append( fields.next() ).append( "\n" );
			}

			return buf.toString();
		}


		/**
		 * Compares the raw alias, placeholders included, followed by the text form of the address
		 * list; o must be a Record, or the cast throws ClassCastException.
		 */
		public int compareTo( Object o )
		{
			String me = new StringBuffer().append( this.alias ).append( this.emailAddressList == null ? "" : this.emailAddressList.toString() ).toString();
			EudoraAddressParser.Record oRec = ( EudoraAddressParser.Record ) o;
			String other = new StringBuffer().append( oRec.alias ).append( oRec.emailAddressList == null ? "" : oRec.emailAddressList.toString() ).toString();
			return me.compareTo( other );
		}
	}
}
