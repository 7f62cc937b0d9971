/*
 * Drives an SMTP client conversation over one socket obtained from a SocketFactory. Each command
 * method writes a line through sendCommand, which reads the full reply, turns negative codes into
 * SMTPProtocolException and notifies protocol listeners. mCommand and mResponse hold the latest
 * exchange, and authenticate reads server capabilities from that last reply. Message bodies are
 * copied by streamData in chunks with progress events, and each command and chunk first checks
 * whether the owning KT thread was asked to stop.
 */
package st.ata.mc.exim.mail.smtp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import st.ata.util.KT;

/**
 * This class implements the client side of the Simple Mail Transfer Protocol (SMTP).
 */
class SMTP
    implements SMTPCommands, SMTPConstants
{
    static final String CONNECT = "CONNECT";
    /**
     * Four dot-separated digit runs; a local host name that matches is sent in square brackets as
     * an address literal by sendEhlo and sendHelo.
     */
    private static final String IPADDRESS = "[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+";
    
	private Socket mSocket;
	private BufferedOutputStream mOutputStream;
	private BufferedReader mReader;
	private Vector mSMTPListeners;
	/**
	 * Chunk size for streamData and the minimum byte count between progress events.
	 */
	private int mByteUploadInterval = 1024;
	private Vector mDataUploadListeners;

	private SocketFactory mSocketFactory;

	private String mCommand;
	private String mResponse;

	private String mServerSignature;

	private KT mThread;

	/**
	 * Cancellation checks are active only when the constructing thread is a KT.
	 */
	SMTP(final SocketFactory socketFactory)
	{
		mSMTPListeners = new Vector();
		mDataUploadListeners = new Vector();
		mSocketFactory = socketFactory;
		
		Thread thread = Thread.currentThread();
		if (thread instanceof KT)
			mThread = (KT) thread;
	}

	void connect()	throws SMTPException, KeyManagementException, NoSuchAlgorithmException,
								IOException
	{
		// Labels the greeting reply with CONNECT for events and exceptions; a negative greeting
		// code throws from getResponse.
		mCommand = CONNECT;
		mSocket = mSocketFactory.getSocket();
		
		setStreams();
		getResponse();
	}

	 
	void sendEhlo() throws MalformedResponseException, IOException, SMTPException
	{
		String hostName = mSocket.getLocalAddress().getHostName();
		if(SMTPUtil.patternMatch(hostName, IPADDRESS, Pattern.COMMENTS))
			hostName = new StringBuffer().append("[").append(hostName).append("]").toString();
		   
		sendCommand("EHLO ", hostName);
	}

    void sendStartTLS()
        throws SMTPException, KeyManagementException, NoSuchAlgorithmException, UnknownHostException,
				IOException
    {
        // Once the server accepts STARTTLS, the existing socket is wrapped and the streams rebuilt
        // over it; no reply is read at this point.
        sendCommand("STARTTLS ");
        mCommand = CONNECT;
        mSocket = mSocketFactory.wrapWithSSLSocket(mSocket);
        setStreams();
    }

    void sendAuth(String type)
        throws SMTPException, IOException
    {
        sendCommand("AUTH ", type);
    }

	void sendHelo() throws SMTPException, IOException
	{
		String hostName = mSocket.getLocalAddress().getHostName();
		if(SMTPUtil.patternMatch(hostName, IPADDRESS, Pattern.COMMENTS))
			hostName = new StringBuffer().append("[").append(hostName).append("]").toString();

		sendCommand("HELO ", hostName);
	}

	void sendMailFrom(String from) throws IOException ,SMTPException
	{
		sendCommand("MAIL FROM:", from);
	}

	void sendRecipient(String to) throws SMTPException, IOException
	{
		sendCommand("RCPT TO:", to);
	}

	void sendData() throws SMTPException, IOException
	{
		sendCommand("DATA");
	}

	/**
	 * Writes raw bytes with no line ending and no flush, and reads no reply.
	 */
	public void sendMailData(String value) throws IOException
	{
		mOutputStream.write(value.getBytes());
	}

	void sendTerminateMessage() throws SMTPException, IOException
	{
		// writeImmediately appends CRLF, so the wire sees CRLF, a dot and CRLF, the end-of-data
		// marker, and the reply accepting the message is then read.
		sendCommand("\r\n.");
	}

	void sendReset() throws SMTPException, IOException
	{
		sendCommand("RSET");
	}

	void sendQuit() throws SMTPException, IOException
	{
		// A server that closes the connection before answering QUIT counts as done; the socket is
		// then closed after the reply or the early close.
		try
		{
			sendCommand("QUIT");
		}
		catch (PrematureTerminationException e)
		{
			// Do nothing if Quit command is terminated early
		}
		closeSocket();
	}

	void streamData(InputStream in) throws IOException
	{
		BufferedInputStream mailReader = null;
		SpecialCharMessageFilter dmw = null;
		
		try
		{
			mailReader = new BufferedInputStream(in);
			dmw = new SpecialCharMessageFilter(mOutputStream);
			
			// mByteUploadInterval must be positive here, since it sizes the buffer.
			byte[] buffer = new byte[mByteUploadInterval]; 

			/* byte count at the last progress event and total bytes uploaded */
			long lastEventfiredAt = 0;
			long totalBytesWritten = 0;
			int length = 0;
		
			while((length = mailReader.read(buffer)) != -1)
			{
				cancelIfRequired();
				
				dmw.write(buffer, 0, length);
				totalBytesWritten += length;
				// With the default 1024 and full reads of a 2500-byte message, events report
				// (1024, 1024) and (2048, 1024); the last 452 bytes stay under the interval and
				// are reported after the loop.
				if(totalBytesWritten - lastEventfiredAt >= mByteUploadInterval)
				{
					fireDataUploadEvent(totalBytesWritten, totalBytesWritten - lastEventfiredAt);
					lastEventfiredAt = totalBytesWritten;					
				}
			}

			/* report any bytes not yet covered by an event */
			if(totalBytesWritten > lastEventfiredAt)
				fireDataUploadEvent(totalBytesWritten, totalBytesWritten - lastEventfiredAt);
		}
		finally
		{
			// Closing the reader also closes the caller's stream, and both closes run even if
			// copying fails.
			SMTPUtil.close(mailReader);
			SMTPUtil.close(dmw);
		}
	}

	private void sendCommand(String command) throws IOException, SMTPException
	{
		sendCommand(command, "");
	}

	private void sendCommand(String command, String data)
		throws MalformedResponseException, IOException, SMTPException
	{
		// mCommand keeps only the verb part without data, and events, exceptions and the trace
		// refer to it.
		cancelIfRequired();
		
		mCommand = command;
		mResponse = null;
		/* authentication exchanges carry credentials, keep them out of the trace */
		boolean hideData = command.length() == 0 || command.startsWith("AUTH");
		command += data;
		SMTPUtil.protocolTraceLog("SMTP COMMAND : " + (hideData ? mCommand + "*****" : command));
		writeImmediately(command);
		getResponse();
	}

	private void getResponse()
		throws IOException, MalformedResponseException, SMTPException
	{
		mResponse = readResponse();
		
		// The reply is traced before validation, so rejected replies still appear in the protocol
		// log, while listeners hear only replies that pass.
		int code = extractResponseCode();
		SMTPUtil.protocolTraceLog("SMTP RESPONSE : " + mResponse);
		validateResponseCode(code);
		fireSMTPEvent(mCommand, mResponse, code);
	}

	private void validateResponseCode(final int code) throws SMTPException
	{
		if (SMTPUtil.isNegativePermanent(code) || SMTPUtil.isNegativeTransient(code))
			throw new SMTPProtocolException(mCommand, mResponse, code);
	}

	private void writeImmediately(String value) throws IOException
	{
		mOutputStream.write(value.getBytes());
		mOutputStream.write("\r\n".getBytes());
		mOutputStream.flush();
	}

	private String readResponse()
		throws MalformedResponseException, PrematureTerminationException, IOException
	{
		
		/* read first line of the response */
		String line = mReader.readLine();
		
		if (line == null)
			throw new PrematureTerminationException();

		StringBuffer buffer = new StringBuffer(line);

		// Requires at least four characters on the first line, which extractResponseCode and
		// isLastResponseLine rely on.
		if (line.length() < 4)
			throw new MalformedResponseException(mCommand, line);


		/* continue to read in subsequent lines until response fully received */
		while (!isLastResponseLine(line))
		{
			// Multi-line reply lines are joined with CRLF: "250-SIZE" continues and "250 HELP"
			// ends the reply; the AUTH patterns below depend on these breaks to stay within one
			// line.
			line = mReader.readLine();

			if (line != null)
			{
				buffer.append("\r\n");
				buffer.append(line);
			}
			else
			{
				throw new PrematureTerminationException();
			}
		}

		return buffer.toString();
	}

	private boolean isLastResponseLine(String line)
	{
		// Looks at the separator after the three-digit code: a space ends the reply, any other
		// character continues it.
		return line.charAt(3) == ' ';
	}

	private int extractResponseCode()
		throws MalformedResponseException
	{
		/* get the response code from the response and check that it looks like a valid response */
		try
		{
			// Taking three characters is safe because readResponse rejects first lines shorter
			// than four; "354 Start mail input" yields 354.
			String code = mResponse.substring(0, 3);
			return Integer.parseInt(code);
		}
		catch (NumberFormatException e)
		{
			throw new MalformedResponseException(mCommand, mResponse);
		}
	}

	private void closeSocket()
	{
		SMTPUtil.close(mOutputStream);
		SMTPUtil.close(mReader);
		
		try
		{
			// Failures while closing are swallowed so cancellation and QUIT still complete.
			mSocket.close();
		}
		catch (Throwable t)
		{
			// ignore failures while closing
		}
	}

	private void setStreams() throws IOException
	{
		// Called again after STARTTLS because the old streams belong to the unwrapped socket; the
		// reader decodes with the platform default charset.
		mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
		mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
	}

	//authenticate() and its dependent private methods

	void authenticate(String userName, String password)
        throws NoSuchAlgorithmException, IOException, SMTPException
	{
		// The capability checks read the AUTH line from mResponse at entry, so the EHLO reply must
		// be the last exchange. Mechanisms are tried as CRAM-MD5, LOGIN, then PLAIN, each only if
		// advertised and nothing earlier succeeded; the first protocol rejection is kept and
		// rethrown if all fail, while I/O errors end the attempt at once.
		boolean srvAuthenticated = false;
        SMTPProtocolException smtpProtocolExp = null;
		
		checkCredentials(userName, password);

		// A snapshot is needed because each AUTH attempt overwrites mResponse while later checks
		// still need the capability list.
		mServerSignature = mResponse;

		if (serverSupportsCramMD5Auth())
        {
            try
            {
                cramMD5Authenticate(userName, password);
                srvAuthenticated = true;
            }
            catch (SMTPProtocolException e)
            {
                smtpProtocolExp = e;
            }
        }

		if (!srvAuthenticated && serverSupportsLoginAuth())
        {
            try
            {
                loginAuthenticate(userName, password);
                srvAuthenticated = true;
            }
            catch(SMTPProtocolException e)
            {
                if (smtpProtocolExp == null) smtpProtocolExp = e;
            }
        }

		if (!srvAuthenticated && serverSupportsPlainAuth())
        {
            try
            {
                plainAuthenticate(userName, password);
                srvAuthenticated = true;
            }
            catch (SMTPProtocolException e)
            {
                if (smtpProtocolExp == null) smtpProtocolExp = e;
            }
        }

		mServerSignature = null;

		if (!srvAuthenticated)
        {
            if (smtpProtocolExp != null) throw smtpProtocolExp;
            throw new SMTPException("The Outgoing server does not support authenticaton.");
        }
	}

	private void plainAuthenticate(String userName, String password)
        throws SMTPException, IOException
	{

		/* send single AUTH PLAIN command containing the base64 encoded
		 * concatenation of an empty authorization id, user name and password separated by nulls
		 */

		byte[] userBytes = userName.getBytes();
		byte[] passwordBytes = password.getBytes();
		int ul = userBytes.length;
		int pl = passwordBytes.length;

		// The layout is zero, user, zero, password, with the zero bytes left by array
		// initialisation: a 3-byte user and 4-byte password give 9 bytes, user at 1 to 3, zero at
		// 4, password at 5 to 8.
		byte[] combine = new byte[ul + pl + 2];

		System.arraycopy(userBytes,0,combine,1,ul);
		System.arraycopy(passwordBytes,0,combine,ul + 2,pl);

		sendAuth("PLAIN " + new String(SMTPUtil.encodeBase64(combine)));
	}

	private void loginAuthenticate(String userName, String password)
        throws SMTPException, IOException
	{

		/* send AUTH LOGIN command, then the base64 encoded
		 * user name and password in separate lines
		 */

		/* send AUTH command */
		sendAuth("LOGIN");
		
		/* now carry out client host LOGIN protocol exchange */
		sendCommand("", new String(SMTPUtil.encodeBase64(userName.getBytes())));
		// The password reply is checked like the user name reply, and a rejection throws
		// SMTPProtocolException, which authenticate catches before trying the next mechanism.
		sendCommand("", new String(SMTPUtil.encodeBase64(password.getBytes())));
	}

	private void cramMD5Authenticate(String userName, String password)
        throws IOException, SMTPException, NoSuchAlgorithmException
	{

		/* answer the server challenge with the base64 encoded
		 * user name and MD5 digest of the challenge keyed with the password
		 */

		/* send AUTH CRAM-MD5 command */
		sendAuth("CRAM-MD5");

		/* now carry out CRAM-MD5 protocol exchange */

		/* decode the  response from the server and perform MD5 digest */
		byte[] decodedChallenge
			= SMTPUtil.decodeBase64(mResponse.substring(4).getBytes());

		// mResponse holds the reply to AUTH CRAM-MD5, whose first four characters, the code and a
		// space, were dropped above to leave the base64 challenge; the digest bytes become a
		// String in the default charset before joining with the user name.
		String digest = new String(SMTPUtil.getMD5Digest(decodedChallenge, password.getBytes()));

		String data = userName + ' ' + digest;

		/* send back the base64 encoded string */
		sendCommand("", new String(SMTPUtil.encodeBase64(data.getBytes())));
	}


	private void checkCredentials(String userName, String password) throws SMTPException
	{
		if (userName == null || userName.length() == 0)
		{
			throw new SMTPException("Not a valid user name");
		}
		if (password == null || password.length() == 0)
		{
			throw new SMTPException("Not a valid password");
		}
	}

	private boolean serverSupportsCramMD5Auth()
	{
		// Matches when a line holds 250, then AUTH, then CRAM-MD5 with no '=' or line break
		// between AUTH and the name; "250-AUTH LOGIN PLAIN" passes the LOGIN and PLAIN checks but
		// not this one, and an "AUTH=" line passes none.
		return SMTPUtil.patternMatch(mServerSignature, ".*250[^\\r\\n]+AUTH[^=\\r\\n]+CRAM-MD5.*", Pattern.MULTILINE | Pattern.DOTALL);
	}

	private boolean serverSupportsPlainAuth()
	{
		return SMTPUtil.patternMatch(mServerSignature, ".*250[^\\r\\n]+AUTH[^=\\r\\n]+PLAIN.*", Pattern.MULTILINE | Pattern.DOTALL);
	}

	private boolean serverSupportsLoginAuth()
	{
		return SMTPUtil.patternMatch(mServerSignature, ".*250[^\\r\\n]+AUTH[^=\\r\\n]+LOGIN.*", Pattern.MULTILINE | Pattern.DOTALL);
	}

	// Event handling methods

	void addSMTPListener(SMTPProtocolListener listener)
	{
		mSMTPListeners.add(listener);
	}

	void removeSMTPListener(SMTPProtocolListener listener)
	{
		mSMTPListeners.remove(listener);
	}

	private void fireSMTPEvent(String command, String replyMessage, int replyCode)
	{
		SMTPProtocolEvent event = new SMTPProtocolEvent(command, replyMessage, replyCode);
		// Listeners run in registration order on the calling thread; one that throws stops the
		// rest and the exception reaches the command's caller.
		for (Iterator iter = mSMTPListeners.iterator(); iter.hasNext();)
		{
			SMTPProtocolListener listener = (SMTPProtocolListener) iter.next();
			listener.protocolStep(event);
		}
	}

	// Event handling methods

	void addDataUploadListener(DataUploadListener listener)
	{
		mDataUploadListeners.add(listener);
	}

	void removeDataUploadListener(DataUploadListener listener)
	{
		mDataUploadListeners.remove(listener);
	}

	private void fireDataUploadEvent(long totalBytes, long bytesSent)
	{
		DataUploadEvent event = new DataUploadEvent(totalBytes, bytesSent);
		for (Iterator iter = mDataUploadListeners.iterator(); iter.hasNext();)
		{
			DataUploadListener listener = (DataUploadListener) iter.next();
			listener.uploadProgress(event);
		}
	}

	public long getByteUploadInterval()
	{
		return mByteUploadInterval;
	}

	public void setByteUploadInterval(int byteUploadInterval)
	{
		// Takes effect at the next streamData call, which sizes its buffer from it.
		mByteUploadInterval = byteUploadInterval;
	}

    private void cancelIfRequired()
    {
        // Runs before each command and each streamed chunk; when KT.killPending() is true the
        // socket is closed first, then CancelledException unwinds the caller.
        if (mThread != null && KT.killPending())
        {
            closeSocket();
            throw new CancelledException();
        }
    }
}
