package st.ata.mc.exim.mail.smtp;

/**
 * Thrown when the sending thread was asked to stop.
 */
public class CancelledException extends RuntimeException
{
	/**
	 * Unchecked, so it can leave any method without being declared.
	 */
	public CancelledException()
	{
	}
}
