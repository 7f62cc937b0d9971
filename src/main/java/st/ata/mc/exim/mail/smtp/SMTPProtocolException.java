package st.ata.mc.exim.mail.smtp;

/**
 * The server answered a command with a 4xx or 5xx reply.
 */
public class SMTPProtocolException extends SMTPException
{
	private final String mCommand;
	private final String mResponse;
	private final int mCode;

	public SMTPProtocolException(String command, String response, int code)
	{
		// The server reply is also the exception message, so getMessage shows it.
		super(response);
		mCommand = command;
		mResponse = response;
		mCode = code;
	}

	public String getCommand()
	{
		return mCommand;
	}

	public String getResponse()
	{
		return mResponse;
	}

	public int getCode()
	{
		return mCode;
	}
}
