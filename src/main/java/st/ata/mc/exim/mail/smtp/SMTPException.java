package st.ata.mc.exim.mail.smtp;

/**
 * Base class of the errors raised while talking to an SMTP server.
 */
public class SMTPException extends Exception
{
	/**
	 * Leaves the exception message null.
	 */
	public SMTPException()
	{
	}

	public SMTPException(String message)
	{
		super(message);
	}
}
