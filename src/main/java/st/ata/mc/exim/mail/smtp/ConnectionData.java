/*
 * Holds the outgoing server's host, port, credentials, timeout and the authenticate and SSL
 * switches; all fields are final and set only by the constructor.
 */
package st.ata.mc.exim.mail.smtp;

/**
 * Where and how to reach the outgoing mail server.
 */
public class ConnectionData
{
	private final String mHost;
	private final int mPort;
	private final String mUsername;
	private final String mPassword;
	/**
	 * SocketFactory uses this one value both as the socket read timeout and as the connect
	 * timeout.
	 */
	private final int mTimeout;
	private final boolean mAuthorize;
	private final boolean mSSL;

	public ConnectionData(String host, int port, String username, String password, int timeout,
			boolean authorize, boolean ssl)
	{
		mHost = host;
		mPort = port;
		mUsername = username;
		mPassword = password;
		mTimeout = timeout;
		mAuthorize = authorize;
		mSSL = ssl;
	}

	public String getHost()
	{
		return mHost;
	}

	public int getPort()
	{
		return mPort;
	}

	public String getUsername()
	{
		return mUsername;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public int getTimeout()
	{
		return mTimeout;
	}

	public boolean shouldAuthorize()
	{
		return mAuthorize;
	}

	public boolean useSSL()
	{
		return mSSL;
	}
}
