/*
 * Callback given each SMTPProtocolEvent: a command with its reply and code.
 */
package st.ata.mc.exim.mail.smtp;

public interface SMTPProtocolListener
{
	void protocolStep(SMTPProtocolEvent event);
}
