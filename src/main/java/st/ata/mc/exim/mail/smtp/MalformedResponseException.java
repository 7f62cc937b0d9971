package st.ata.mc.exim.mail.smtp;

/**
 * The server sent a reply that does not start with a three-digit code.
 */
public class MalformedResponseException extends SMTPException
{
	public MalformedResponseException(String command, String response)
	{
		// trim drops the command's line ending from the text, and command must not be null.
		super("Malformed response to " + command.trim() + ": " + response);
	}
}
