package st.ata.mc.exim.mail.smtp;

import java.text.MessageFormat;

import st.ata.mc.appl.OpNotifier;

/**
 * Reports a refused SMTP command with the command, the server reply and its code.
 */
public class SMTPProtocolExceptionHandler extends ExceptionHandler
{
	public SMTPProtocolExceptionHandler(OpNotifier notifier)
	{
		super(notifier);
	}

	protected String getMessage(Throwable t)
	{
		// Any other throwable gets the base handler's message.
		if (!(t instanceof SMTPProtocolException))
			return super.getMessage(t);
		SMTPProtocolException e = (SMTPProtocolException) t;
		// the continuation lines of an AUTH exchange are sent with an empty command
		String command = e.getCommand().trim().length() == 0 ? "AUTH" : e.getCommand().trim();
		// The bundle text gets the command as {0}, the reply as {1} and the code as {2}. The code
		// is passed as a String so it appears as plain digits.
		return MessageFormat.format(mBundle.getString("SMTPProtocolException"),
				new Object[] { command, e.getResponse(), String.valueOf(e.getCode()) });
	}
}
