/*
 * An SMTPException subtype that carries only the given message text.
 */
package st.ata.mc.exim.mail.smtp;

public class InvalidEmailAddressException extends SMTPException
{
	public InvalidEmailAddressException(String message)
	{
		super(message);
	}
}
