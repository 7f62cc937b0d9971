/*
 * Reads an INI-style Eudora settings file into a flat Hashtable whose keys are a persona name, a
 * dot and the setting name, and records each recognised section as an account name. parse must run
 * first: it fills mAccounts, which getAccounts and getSmtpServers both return. The account and
 * SMTP lookups then read settings from the inherited mTable using the same persona-dot-key form.
 * Account lookups split an optional ':port' off the PopServer value and fall back to default ports
 * and a check interval of 10 when settings are missing.
 */
package st.ata.mc.exim.eu;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.PrefsParser;
import st.ata.mc.exim.SmtpServer;

class EudoraPrefsParser extends PrefsParser
{
	private static final int IMAP_PORT = 143;
	private static final int POP3_PORT = 110;
	/**
	 * Persona names in section order; a section that appears twice is listed twice. Rebuilt on
	 * every parse call.
	 */
	ArrayList mAccounts;
	/**
	 * Persona of the section being read; its name prefixes every key stored from that section.
	 */
	String mLastPersona = null;
	
	public EudoraPrefsParser(File f)
	{
		super(f);
	}

	public Hashtable parse(Reader in) throws IOException
	{
		mAccounts = new ArrayList();
		BufferedReader br = new BufferedReader(in);
		Hashtable result = new Hashtable();
		String line;
		// True inside a bracketed section that is neither a persona nor Settings, so its key/value
		// lines are dropped until the next recognised section.
		boolean ignore = false;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("[") && line.endsWith("]")) { //persona
				if (line.startsWith("[Persona-")) {
					// Strips the '[Persona-' prefix and the closing bracket, so '[Persona-Work]'
					// yields 'Work'.
					mLastPersona = line.substring("[Persona-".length(), line.length() - 1);
					ignore = false;
				} else if (line.startsWith("[Settings")) { //Settings
					// Any section starting with '[Settings' is filed under the fixed name Default,
					// which getSmtpServerInfo marks as the default server.
					mLastPersona = "Default";
					ignore = false;
				} else {
					ignore = true;
					continue;
				}
				mAccounts.add(mLastPersona);
			}
			if (ignore)
				continue;
			int sep = line.indexOf("=");
			if (sep == -1)
				continue;
			// Example: under [Persona-Work], 'PopServer = host:995' is stored as key
			// 'Work.PopServer' with value 'host:995'; a later duplicate key overwrites the earlier
			// value.
			String key = new StringBuffer().append(mLastPersona).append(".").append(
					line.substring(0, sep).trim()).toString();
			String value = line.substring(sep + 1).trim();
			result.put(key, value);
		}
		return result;
	}

	public String[] getAccounts()
	{
		return (String[])mAccounts.toArray(new String[0]);
	}

	public String getRootDirectory(String account)
	{
		return null;
	}

	/**
	 * Yields only POP3 accounts: returns null when UsesPOP is present and not '1', and names the
	 * account by its persona.
	 */
	public Account getOldAccountInfo(String account)
	{
		String server = (String) mTable.get(new StringBuffer().append(account)
				.append(".PopServer").toString());
		Account a = new Account();
		a.hostname = server;
		// A value like 'host:995' gives hostname 'host' and port 995; without a colon the POP3
		// port 110 is used. A non-numeric port makes parseInt throw.
		int sep = server.indexOf(":");
		if (sep != -1) {
			a.hostname = server.substring(0,sep);
			a.port = Integer.parseInt(server.substring(sep + 1));
		} else {
			a.port = POP3_PORT;
		}
		a.name = account;
		String usesPop = (String) mTable.get(new StringBuffer().append(account).append(".UsesPOP").toString());
		if (usesPop != null) {
			if(!usesPop.equals("1")){
				return null;
			}
		}
		a.type = "pop3";
		a.username = (String) mTable.get(new StringBuffer().append(account)
				.append(".LoginName").toString());
		a.directory = null;
		String los = (String) mTable.get(new StringBuffer().append(account)
				.append(".LeaveMailOnServer").toString());
		// An absent LeaveMailOnServer leaves the Account's own value untouched; only '1' means
		// true.
		if(los != null)
		a.leaveOnServer = los.equals("1");
		a.displayName = (String) mTable.get(new StringBuffer().append(account)
				.append(".RealName").toString());
		a.replyTo = (String) mTable.get(new StringBuffer().append(account)
				.append(".ReturnAddress").toString());
		try{
			String cs = (String) mTable.get(new StringBuffer().append(account)
				.append(".CheckForMailEvery").toString());
		// CheckForMailEvery defaults to 10 when it is missing or not a whole number.
		a.checkInterval = (cs == null)? 10 : Integer.parseInt(cs);					
		}catch(NumberFormatException e){
			a.checkInterval = 10;
		}
		return a;
	}
	
	/**
	 * Chooses the protocol from the UsesPOP/UsesIMAP pair: neither set means POP3, '1'/'0' means
	 * POP3, '0'/'1' means IMAP, and any other combination returns null.
	 */
	public Account getAccountInfo(String account)
	{
		String usesPop = (String) mTable.get(new StringBuffer().append(account).append(".UsesPOP").toString());
		String usesIMAP = (String) mTable.get(new StringBuffer().append(account).append(".UsesIMAP").toString());
		boolean isPopAccount = true;
		if(usesPop == null && usesIMAP == null){
			usesPop ="1";
			usesIMAP = "0";			
		}
		Account a = new Account();
		if(usesPop.equals("1") && usesIMAP.equals("0")){
			a.type = "pop3";
		}else if(usesPop.equals("0") && usesIMAP.equals("1")){
			isPopAccount = false;
			a.type = "imap";
		}else{
			return null;
		}
		String server = (String) mTable.get(new StringBuffer().append(account).append(".PopServer").toString());
		a.hostname = server;
		int sep = server.indexOf(":");
		if (sep != -1) {
			a.hostname = server.substring(0,sep);
			a.port = Integer.parseInt(server.substring(sep + 1));
		} else {
			// Without an explicit port, POP3 accounts get 110 and IMAP accounts 143.
			if(isPopAccount)
			a.port = POP3_PORT;
			else	
				a.port = IMAP_PORT;
		}
		
		a.username = (String) mTable.get(new StringBuffer().append(account).append(".LoginName").toString());
		a.directory = null;
		String los = (String) mTable.get(new StringBuffer().append(account).append(".LeaveMailOnServer").toString());
		if(los != null)
		a.leaveOnServer = los.equals("1");
		a.displayName = (String) mTable.get(new StringBuffer().append(account).append(".RealName").toString());
		a.replyTo = (String) mTable.get(new StringBuffer().append(account).append(".ReturnAddress").toString());
		// Unlike getOldAccountInfo, the account is named by its return address rather than by the
		// persona.
		a.name = a.replyTo;
		try{
			String cs = (String) mTable.get(new StringBuffer().append(account).append(".CheckForMailEvery").toString());
		a.checkInterval = (cs == null)? 10 : Integer.parseInt(cs);			
		}catch(NumberFormatException e){
			a.checkInterval = 10;
		}
		
		return a;
	}

	public String[] getSmtpServers()
	{
		return (String[])mAccounts.toArray(new String[0]);
	}

	/**
	 * Builds the SMTP entry from the persona's SMTPServer setting with the port fixed at 25; only
	 * the Default persona is marked as default.
	 */
	public SmtpServer getSmtpServerInfo(String account)
	{
		SmtpServer s = new SmtpServer();
		s.name = (String) mTable.get(new StringBuffer().append(account).append(
				".SMTPServer").toString());
		s.isDefault = account.equals("Default");
		s.port = 25;
		return s;
	}
}
