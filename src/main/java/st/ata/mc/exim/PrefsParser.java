/*
 * Reads a preferences file of user_pref(name, value) lines into a name-to-value table once, at
 * construction, and answers account, mail-directory and SMTP questions by looking up keys in that
 * table. Two key layouts are handled, selected by mVersion: it starts at VERSION_6, and
 * getAccounts or getSmtpServers switch it to VERSION_4_7 when only the older keys are found.
 * getRootDirectory, getAccountInfo and getSmtpServerInfo read mVersion, so call getAccounts or
 * getSmtpServers first. Subclasses can rewrite each value through relocatePath while it is stored.
 */
package st.ata.mc.exim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.FileReadException;
import st.ata.mc.error.MailClientException;

public class PrefsParser {

	/**
	 * Stays null if both logger lookups below fail, which is why each use checks for null.
	 */
	private static final Logger LOGGER;
	
	private File mNetscapeUserDirectory;
	
	protected Hashtable mTable;
	
	private static int VERSION_4_7 = 0;
	private static int VERSION_6 = 1;

	/**
	 * Only getAccounts and getSmtpServers change this, and only ever to VERSION_4_7.
	 */
	private int mVersion = VERSION_6;


	static
	{
		Logger l = null;

		try
		{
			l = Logger.getLogger( PrefsParser.class.getName() );
		}
		catch( Throwable t )
		{
			try
			{
				l = Logger.getAnonymousLogger();
			}
			catch ( Throwable tt )
			{
			}
		}
		LOGGER = l;
    }
    
	public PrefsParser( File prefsFile )
	{
		// Set before parsing because parse hands this directory to relocatePath for every stored
		// entry.
		mNetscapeUserDirectory = prefsFile.getParentFile();
		mTable = parse( prefsFile );
	}

	public File getDirectory()
	{
		return mNetscapeUserDirectory;
	}

	/**
	 * Skips only ' ' characters, not tabs, and returns line.length() when only spaces remain.
	 */
	private static int skipWhiteSpaces( String line , int currentPosition )
	{
		int i = currentPosition;
		for( ; i < line.length() ; i++ )
		{
			if( line.charAt( i ) != ' ' )
				break;
		}
		return i;
	}

	/**
	 * A missing file becomes a MailClientException with code 1 and a prompt to pick another
	 * location; any other read error becomes a FileReadException carrying the path.
	 */
	public Hashtable parse( File prefsFile )
	{
		FileReader fr = null;
		
		try
		{
			fr = new FileReader( prefsFile );
			return( parse( fr ) );
		}
		catch( FileNotFoundException fnfe )
		{
			throw new MailClientException
				(
					1,
					"Preferences file not found (" +
						prefsFile.getAbsolutePath() + ")." +
						"  Select another location."
    			);
		}
		catch( IOException iox )
		{
			throw new FileReadException
			(
				0,
				iox,
				prefsFile.getAbsolutePath()
			);
		}
		finally
		{
			// Runs on success and on failure; a failed close is only logged and never replaces the
			// result or the thrown exception.
			if( null != fr )
			{
				try
				{
					fr.close();
				}
				catch( IOException iox )
				{
					if ( null != LOGGER )
					{
						String msg = "closing " + prefsFile.getAbsolutePath();
						LOGGER.log( Level.SEVERE, msg, iox );
					}
				}
			}
		}
	}
	
	// Collapses each doubled backslash into a single one and drops the backslash before an escaped quote.
	private static String unescape( String s )
	{
		int length = s.length();
		// The result is never longer than the input because each escape pair yields one character,
		// so an array of the input's length is enough.
		char[] newChars = new char[ length ];
		int lengthNew = 0;
		
		int i=0;
		while( i < s.length() )
		{
			char c = s.charAt( i );
			if( c == '\\' )
			{
				// A lone backslash at the very end has no partner and is copied unchanged.
				if( i < s.length() - 1 )
				{
					char nextc = s.charAt( i + 1 );
					if( nextc == '\\' || nextc == '"' )
					{
						i++;
						c = nextc;
					}
				}
			}
			newChars[ lengthNew ] = c;
			i++;
			lengthNew++;
		}
		String newString = new String( newChars, 0, lengthNew );
		return newString;
	}


	/**
	 * Returns a new table and does not touch mTable; the constructor assigns the result.
	 */
	public Hashtable parse( Reader r ) throws IOException
	{
		BufferedReader br = new BufferedReader( r );
		String line;
		Hashtable map = new Hashtable();
		
		while ( ( line = br.readLine() ) != null )
		{
			// Trimming first lets indented comment and preference lines match the prefix tests
			// below.
			line = line.trim();
			
			if( line.startsWith( "#" ) )
				continue;
			if( line.startsWith( "//" ) )
				continue;
			
			if ( !line.startsWith( "user_pref" ) )
				continue;
			
			String propertyName = null;
			String propertyValue = null;
			
			int len = line.length();
			int i = "user_pref".length();

			i = skipWhiteSpaces( line, i );
			if( i < len && line.charAt( i ) == '(' )
			{
				i++;

				i = skipWhiteSpaces( line, i );
				
				// A quoted name has no escape handling: it ends at the first following quote.
				if( line.charAt( i ) == '"' )
				{
					i++;
					int start = i;
					for( ; i < len ; i++ )
						if( line.charAt( i ) == '"' )
							break;
					if( i == len )
						throw new RuntimeException();
					propertyName = line.substring( start, i );
					i++;
				}
				else
				{
					// An unquoted name ends at the first comma or space.
					int start = i;
					for( ; i < len ; i++ )
						if( line.charAt( i ) == ',' ||
							line.charAt( i ) == ' ')
							break;
					if( i == len )
						throw new RuntimeException();
					propertyName = line.substring( start, i );
				}

				i = skipWhiteSpaces( line, i );
				if( line.charAt( i ) != ',' )
					throw new RuntimeException();
				i++;

				i = skipWhiteSpaces( line, i );
				
				// Inside a quoted value a backslash skips the next character, so an escaped quote
				// does not end it; for "C:\\Mail" the raw text C:\\Mail is kept here and unescape
				// later turns it into C:\Mail.
				if( line.charAt( i ) == '"' )
				{
					i++;
					int start = i;
					for( ; i < len ; i++ )
					{
						if( line.charAt( i ) == '\\' && i + 1 < len )
							i++;
						else if( line.charAt( i ) == '"' )
							break;
					}
					if( i == len )
						throw new RuntimeException();
					propertyValue = line.substring( start, i );
					i++;
				}
				else
				{
					// An unquoted value ends at ')' or a space, so
					// user_pref("mail.server.server1.port", 993); stores the value 993.
					int start = i;
					for( ; i < len ; i++ )
						if( line.charAt( i ) == ')' ||
							line.charAt( i ) == ' ')
							break;
					if( i == len )
						throw new RuntimeException();
					propertyValue = line.substring( start, i );
				}
			}

			String propertyNameUnescaped = unescape( propertyName );

			// A name repeated on a later line overwrites the earlier value.
			map.put
			(
				propertyNameUnescaped,
				relocatePath
				(
					unescape( propertyValue ),
					propertyNameUnescaped,
					mNetscapeUserDirectory
				) 
    		);
		}
		return map;
	}

	/**
	 * Hook called once per parsed entry with the unescaped value, its key and the preferences
	 * directory; it runs during PrefsParser's constructor, so an override cannot rely on fields
	 * the subclass sets in its own constructor.
	 */
	protected String relocatePath( String input, String key, File base )
	{
		return input;
	}
	
	public Hashtable getMap()
	{
		return mTable;
	}
	
	/**
	 * Uses the account list key if present; otherwise builds names from the older IMAP server list
	 * or the single user email and switches to VERSION_4_7. Returns an empty array when none of
	 * these apply, including an IMAP server type with an empty server list.
	 */
	public String[] getAccounts()
	{
		String[] names = null;
		String accounts =
			(String) mTable.get( "mail.accountmanager.accounts" );
		
		if( accounts != null )
		{
			names = accounts.split( "[, ]" );
			return names;
		}

		else
		{
			String emailAddress = (String) mTable.get( "mail.identity.useremail" );
			if( "1".equals( mTable.get( "mail.server_type" ) ) )
			{
				accounts = (String) mTable.get( "network.hosts.imap_servers" );
				if( accounts != null )
				{
					accounts = accounts.trim();
					if( accounts.length() != 0 )
					{
						mVersion = VERSION_4_7;
						names = accounts.split( "[, ]" );
	
						// With one IMAP server the account is named by the user's email address.
						if( names.length == 1 )
							names[0] = emailAddress;
						else
						{
							for( int i = 0; i < names.length; i++ )
							{
								String user = (String) mTable.get( "mail.imap.server." + names[i] + ".userName" );
								if( user == null )
									user = "user" + i;
								names[i] = user + "@" + names[i];
							}
						}
						return names;
					}
				}
			}
			else
			{
				if( emailAddress != null )
				{
					mVersion = VERSION_4_7;
					return new String[] { emailAddress };
				}
			}
		}
		return new String[0];
	}
	
	/**
	 * In VERSION_4_7 only the first account gets a directory: mail.directory, else an existing
	 * Mail folder beside the preferences file. Otherwise the directory is read through the
	 * account's server id, and null is returned when the account has no server.
	 */
	public String getRootDirectory( String account )
	{
		String rootdir = null;
		if( mVersion == VERSION_4_7 )
		{
			if( isFirstEntry47( account ) )
			{
				rootdir = (String) mTable.get( "mail.directory" );
				if( rootdir == null )
				{
					File f = new File( mNetscapeUserDirectory, "Mail" );
					if( f.exists() && f.isDirectory() )
					{
						rootdir = f.getAbsolutePath();
					}
				}
			}
		}
		else
		{
			String accountName =
				(String) mTable.get( "mail.account." + account + ".server" );
			if( accountName == null )
				return null;
			String entry = "mail.server." + accountName + ".directory";
			rootdir = (String) mTable.get( entry );
			return rootdir;
		}
		return rootdir;
	}
	
	private boolean isFirstEntry47( String account )
	{
		assert( mVersion == VERSION_4_7 ) : "version:" + mVersion;
		
		boolean first = true;
		if( "1".equals( mTable.get( "mail.server_type" ) ) )
		{
			String accounts = (String) mTable.get( "network.hosts.imap_servers" );
			if( accounts != null )
			{
				accounts = accounts.trim();
				if( accounts.length() != 0 )
				{
					String[] names = accounts.split( "[, ]" );
					
					String[] parts = account.split( "@" );
					if( names.length > 1 && parts.length == 2 )
						if( ! names[0].equals( parts[1] ) )
							return false;
				}
			}
		}
		return first;
	}
	
	/**
	 * Fills an Account from older global keys or from per-server and per-identity keys, depending
	 * on mVersion.
	 */
	public Account getAccountInfo( String account )
	{
		Account ret = new Account();
		String entry = null;
		
		if( mVersion == VERSION_4_7 )
		{
			String server;
			
			if( "1".equals( mTable.get( "mail.server_type" ) ) )
			{
				String accounts = (String) mTable.get( "network.hosts.imap_servers" );
				if( accounts != null )
				{
					accounts = accounts.trim();
					if( accounts.length() != 0 )
					{
						ret.type = "imap";
						String[] names = accounts.split( "[, ]" );
						
						if( names.length == 1 )
							server = names[0];
						else
						{
							// With several servers the host is taken from the account name; a name
							// without exactly one '@' returns an Account with only its type set.
							String[] parts = account.split( "@" );
							if( parts.length != 2 )
								return ret;
							server = parts[1];
						}
	
						ret.hostname = server;
						entry = "mail.imap.server." + server + ".";
						ret.username = (String) mTable.get( entry + "userName" );
						String secure = (String) mTable.get( entry + "isSecure" );
						ret.isSecure = (secure != null) && secure.equals( "true" );
					}
				}
			}
			else
			{
				// POP settings are global, so the shared check_time and check_new_mail lookups
				// below read mail.check_time and mail.check_new_mail.
				entry = "mail.";
				String hostname = (String) mTable.get( "network.hosts.pop_server" );
				ret.hostname = (hostname == null ? "" : hostname);
				ret.type = "pop3";
				ret.username = (String) mTable.get( "mail.pop_name" );
				ret.leaveOnServer = "true".equals( mTable.get( "mail.leave_on_server" ) );
				String does = (String) mTable.get( "mail.delete_mail_left_on_server" );
				if( "true".equals( does ) )
					ret.deleteOnDelete = true;
			}
			
			// Still null only for an IMAP server type with no listed servers, so an empty Account
			// is returned.
			if( entry == null )
				return ret;
			
			try
			{
				String interval = (String) mTable.get( entry + "check_time" );
				// A missing or non-numeric interval falls back to 10.
				ret.checkInterval = (interval != null ? Integer.parseInt( interval ) : 10);
			}
			catch( NumberFormatException nfe )
			{
				ret.checkInterval = 10;
			}
			
			String checkAtStartup =(String) mTable.get( entry + "check_new_mail" );
			ret.checkAtStartup = (checkAtStartup != null && checkAtStartup.equals( "true" ));
			
			if( "true".equals( mTable.get( "cc_self" ) ) )
				ret.bccTo = (String) mTable.get( "mail.identity.useremail" );
			else
				ret.bccTo = (String) mTable.get( "mail.default_cc" );
			
			ret.directory = getRootDirectory( account );
			ret.displayName = (String) mTable.get( "mail.identity.username" );
			ret.name = account;
			ret.organization = (String) mTable.get( "mail.identity.organization" );
			ret.replyTo = (String) mTable.get( "mail.identity.reply_to" );
		}
		else
		{
			String accountName =
				(String) mTable.get( "mail.account." + account + ".server" );
			entry = "mail.server." + accountName + ".hostname";
			ret.hostname = (String) mTable.get( entry );
			
			entry = "mail.server." + accountName + ".realhostname";
			String rhn = (String) mTable.get( entry );
			// A realhostname entry, when present, replaces hostname.
			if( rhn != null )
				ret.hostname = rhn;
			
			entry = "mail.server." + accountName + ".name";
			ret.name = (String) mTable.get( entry );
			
			entry = "mail.server." + accountName + ".type";
			ret.type = (String) mTable.get( entry );
			
			entry = "mail.server." + accountName + ".userName";
			ret.username = (String) mTable.get( entry );
			
			entry = "mail.server." + accountName + ".directory";
			ret.directory = (String) mTable.get( entry );
			
			entry = "mail.server." + accountName + ".leave_on_server";
			String los = (String) mTable.get( entry );
			
			entry = "mail.server." + accountName + ".delete_mail_left_on_server";
			String does = (String) mTable.get( entry );
			if( "true".equals( does ) )
				ret.deleteOnDelete = true;
			
			entry = "mail.server." + accountName + ".isSecure";
			String isSecure = (String) mTable.get( entry );
			ret.isSecure = "true".equals( isSecure );

			ret.leaveOnServer = (los != null) && los.equals( "true" );
			
			entry = "mail.account." + account + ".identities";
			String identity =
				(String) mTable.get( entry );

			// Without an identity, display name, reply-to, organization and bcc stay unset and
			// name keeps the server's name value.
			if(identity != null)
			{
				entry = "mail.identity." + identity + ".fullName";
				ret.displayName = (String)mTable.get( entry );
				
				
				entry = "mail.identity." + identity + ".reply_to";
				ret.replyTo = (String)mTable.get( entry );
				
				entry = "mail.identity." + identity + ".organization";
				ret.organization = (String)mTable.get( entry );
				
				entry = "mail.identity." + identity + ".useremail";
				String e = (String)mTable.get( entry );
				if(e != null)
					ret.name = e;
						
				entry = "mail.identity." + identity + ".bcc_other";
				// bcc_other takes priority over bcc_self; bcc_self copies ret.name, which is the
				// identity's email when one is stored.
				if("true".equals((String)mTable.get( entry )))
				{
					entry = "mail.identity." + identity + ".bcc_other_list";
					ret.bccTo = (String)mTable.get( entry );
				}
				else
				{
					entry = "mail.identity." + identity + ".bcc_self";
					if("true".equals((String)mTable.get( entry )))
						ret.bccTo = ret.name;
				}
			}
									
			try
			{
				entry = "mail.server." + accountName + ".port";
				String port = (String) mTable.get( entry );
				// A missing or non-numeric port becomes 0.
				ret.port = (port != null ? Integer.parseInt( port ) : 0);
			}
			catch( NumberFormatException nfe )
			{
				ret.port = 0;
			}
			
			try
			{
				entry = "mail.server." + accountName + ".check_time";
				String interval = (String) mTable.get( entry );
				ret.checkInterval = (interval != null ? Integer.parseInt( interval ) : 10);
			}
			catch( NumberFormatException nfe )
			{
				ret.checkInterval = 10;
			}
			
			entry = "mail.server." + accountName + ".login_at_startup";
			String checkAtStartup =(String) mTable.get( entry );
			ret.checkAtStartup = (checkAtStartup != null && checkAtStartup.equals( "true" ));
		}
		return ret;
	}
	
	/**
	 * The newer list is used only while mVersion is not VERSION_4_7; any other outcome sets
	 * VERSION_4_7, which also changes later getAccountInfo and getRootDirectory results. Empty
	 * array when no older SMTP host exists.
	 */
	public String[] getSmtpServers()
	{
		String accounts = (String) mTable.get( "mail.smtpservers" );
		if( accounts != null && mVersion != VERSION_4_7 )
		{
			String[] names = accounts.split( "[, ]" );
			return names;
		}
		else
		{
			mVersion = VERSION_4_7;
			String smtpserver = (String) mTable.get( "network.hosts.smtp_server" );
			if( smtpserver == null )
				return new String[0];
			else
				return new String[] { smtpserver };
		}
	}
	
	public SmtpServer getSmtpServerInfo( String smtpServerName )
	{
		SmtpServer ret = new SmtpServer();
		String entry;

		// Port is always 25; no port key is read.
		ret.port = 25;
		String secure;
		if( mVersion == VERSION_4_7 )
		{
			// The older layout has one SMTP host, so the argument is ignored, any mail.smtp.ssl
			// value counts as secure and the server is always the default.
			ret.name = (String) mTable.get( "network.hosts.smtp_server" );
			secure = (String) mTable.get( "mail.smtp.ssl" );
			ret.isSecure = (secure != null);
			ret.isDefault = true;
		}
		else
		{
			entry = "mail.smtpserver." + smtpServerName + ".hostname";
			ret.name = (String) mTable.get( entry );
				
			entry = "mail.smtpserver." + smtpServerName + ".try_ssl";
			secure = (String) mTable.get( entry );
			// Secure unless try_ssl is missing or "0".
			ret.isSecure = (secure != null ? !"0".equals(secure) : false);
			
			String defaultServer = (String) mTable.get( "mail.smtp.defaultserver" );
			ret.isDefault = smtpServerName.equals( defaultServer );
		}
		return ret;
	}
}
