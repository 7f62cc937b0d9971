package st.ata.mc.exim.mail.smtp;

/**
 * One command and the reply the server gave to it.
 */
public class SMTPProtocolEvent
{
	private final String mCommand;
	private final String mReply;
	/**
	 * The numeric reply code, kept apart from the reply text.
	 */
	private final int mCode;

	public SMTPProtocolEvent(String command, String reply, int code)
	{
		mCommand = command;
		mReply = reply;
		mCode = code;
	}

	public String getCommand()
	{
		return mCommand;
	}

	public String getReply()
	{
		return mReply;
	}

	public int getCode()
	{
		return mCode;
	}
}
