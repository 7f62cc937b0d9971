package st.ata.mc.exim.mail.smtp;

/**
 * The server closed the connection before a reply was complete.
 */
public class PrematureTerminationException extends SMTPException
{
	public PrematureTerminationException()
	{
		// Carries only the fixed text, with no reply data.
		super("The outgoing server closed the connection unexpectedly.");
	}
}
