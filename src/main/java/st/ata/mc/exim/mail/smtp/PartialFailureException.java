package st.ata.mc.exim.mail.smtp;

/**
 * Some of the messages of an upload could not be sent.
 */
public class PartialFailureException extends SMTPException
{
	public PartialFailureException()
	{
		// Carries only the fixed text, with no record of which messages failed.
		super("Some messages could not be sent.");
	}
}
