package st.ata.mc.exim.mail.smtp;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import st.ata.mc.doc.CompoundDoc;

/**
 * Sends mails to one SMTP server: start opens the session, sendMail sends one message, stop ends
 * the session.
 */
public interface ISMTPClient
{
	void start() throws KeyManagementException, NoSuchAlgorithmException, SMTPException,
			IOException;

	/**
	 * Called between start and stop, once per message.
	 */
	void sendMail(CompoundDoc mail) throws SMTPException, Exception;

	void stop() throws SMTPException, IOException;

	void addDataUploadListener(DataUploadListener listener);
}
