/*
 * Holds the credentials and address parts needed to reach a calendar server, given either piece by
 * piece or taken from a URL. The URL constructors split out host, path and port. They mark the
 * connection as HTTPS when the scheme starts with https and keep the full URL text.
 */
package st.ata.mc.exim.calendar.sync;

import java.net.MalformedURLException;
import java.net.URL;

public class ConnectionData {
	
	String username, password;
	String host;
	String path;
	String fullpath;
	int port;
	boolean isHttps;
	
	public ConnectionData(String username,String password,String host,int port,String path,boolean isHttps,String urlString)
	{
		this.username = username;
		this.password = password;
		this.host = host;
		this.path = path;
		this.port = port;
		this.isHttps = isHttps;
		this.fullpath = urlString;
	}
	
	public ConnectionData(URL url, String username, String password)
	{
		this(username,password,url.getHost(),getDefaultPort(url),url.getPath(), url.getProtocol().toLowerCase().startsWith("https"), url.toString());
	}
	public ConnectionData(String url, String username, String password) throws MalformedURLException
	{
		// new URL throws MalformedURLException for a string it cannot parse, and the exception
		// passes to the caller.
		this(new URL(url), username, password);
	}
	/**
	 * getPort returns -1 when the URL names no port. The scheme's standard port is then used: http
	 * 80, https 443, ftp 21. Any other scheme without an explicit port keeps -1.
	 */
	private static int getDefaultPort(URL url) 
	{
		int prt = url.getPort();
		if (url.getPort() == -1) 
		{
			if (url.getProtocol().toLowerCase().equalsIgnoreCase("http")) 
				prt = 80;
			else if (url.getProtocol().toLowerCase().equalsIgnoreCase("https")) 
				prt = 443;
			else if (url.getProtocol().toLowerCase().equalsIgnoreCase("ftp")) 
				prt = 21;
		}	
		return prt;
	}
	
	public String getPassword() {
		return password;
	}
	public String getUsername() {
		return username;
	}
	public String getHost() {
		return host;
	}
	public String getPath() {
		return path;
	}
	public int getPort() {
		return port;
	}
	public boolean isHttps() {
		return isHttps;
	}
	public String getFullPath() {
		return fullpath;
	}

}
