package st.ata.mc.exim.mail.smtp;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.logging.Level;

import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.doc.CompoundDoc;
import st.ata.util.Text;

/**
 * This is the SMTPClient
 */
public class SMTPClient implements ISMTPClient {
	/*
	 * SMTP class
	 * 
	 */
	private SMTP mSmtp;

	/*
	 * Connection Data
	 */
	private ConnectionData mData;

	/**
	 * Constructor
	 * 
	 * @param serverData
	 *            the data
	 */
	public SMTPClient(ConnectionData serverData) {
		// Uses a SocketFactory built from the same connection data, so SMTP and the client see one
		// set of host, port and SSL settings.
		this(serverData, new SMTP(new SocketFactory(serverData)));
	}

	/**
	 * Test helper constructor
	 * 
	 * @param serverData
	 * @param mock
	 */
	SMTPClient(ConnectionData serverData, SMTP mock) {
		mData = serverData;
		mSmtp = mock;
	}

	/**
	 * @See ISMTPClient
	 */
	public void start() throws KeyManagementException,
			NoSuchAlgorithmException, SMTPException, IOException {
		// 1. connect
		mSmtp.connect();
		// 2. ehlo. if this fails HELO.
		try {
			// If STARTTLS is needed, do it now.

			mSmtp.sendEhlo();
			// STARTTLS is tied to port 25 or the alwaysUseStartTLS property; after the upgrade
			// EHLO is sent again because the server's extension list must be fetched once more
			// over the secure channel.
			if (SMTPUtil.shouldStartTLS(mData)) {
				mSmtp.sendStartTLS();
				// Restart the EHLO discussion.
				mSmtp.sendEhlo();
			}
			// 3. if authentication is set to, send that.
			if (mData.shouldAuthorize()) {
				// Authentication runs after any STARTTLS, so the username and password only go out
				// once the upgrade has been made.
				mSmtp.authenticate(mData.getUsername(), mData.getPassword());
			}
		} catch (SMTPProtocolException e) {
			// A protocol error is rethrown when TLS or authentication is required, because falling
			// back to HELO would skip both. Otherwise the server is taken as one without EHLO
			// support and HELO is tried.
			if (mData.shouldAuthorize() || SMTPUtil.shouldStartTLS(mData)) {
				// the error is fatal in an auth. or TLS session.
				throw e;
			}
			 //if not, we probably have a regular server, and we try to send a HELO.
			 mSmtp.sendHelo();
		}
	}

	/**
	 * @See ISMTPClient
	 */
	public void sendMail(CompoundDoc mail) throws SMTPException, Exception {
		if (mail == null)
			throw new NullPointerException();
		// Order follows SMTP: MAIL FROM, then every RCPT TO, then DATA, the body and the
		// terminator. Bcc addresses become recipients here, while the stream from
		// getRFC2822Stream(true) is what the server receives as the message.
		try {
			// 1. read mail from address.
			sendSender(mail);
			// 2. read mail recipients. To, Cc, Bcc.
			sendRecipients(mail, "To");
			sendRecipients(mail, "Cc");
			sendRecipients(mail, "Bcc");
			// 3. send data
			mSmtp.sendData();
			// 4. stream the mail
			mSmtp.streamData(mail.getRFC2822Stream(true));
			// 5. terminate
			mSmtp.sendTerminateMessage();
		} catch (SMTPException e) {
			// A reset clears the half-built transaction so the connection can carry the next mail.
			// Any failure of the reset itself is dropped so that the original SMTPException is the
			// one the caller sees.
			try {
				// SMTPException could be thrown by protocol timeout or error
				// response,
				// which can be OK.
				mSmtp.sendReset();
			} catch (Throwable t2) {
				// do nothing.
			}
			throw e;
		}

	}

	/**
	 * @see ISMTPClient
	 */
	public void stop() throws SMTPException, IOException {
		// Only QUIT is sent here; nothing in this method closes the socket.
		mSmtp.sendQuit();
	}

	/**
	 * Send recipients. this may include to, cc, bcc, or other
	 * 
	 * @param mail
	 * @param type
	 * @throws InvalidEmailAddressException
	 */
	private void sendRecipients(CompoundDoc mail, String type)
			throws InvalidEmailAddressException, IOException, SMTPException {
		// A missing header of this type is not an error: the method returns and no recipient is
		// sent for it.
		EmailAddressParser mParser = new EmailAddressParser();
		try {
			String t = mail.getAddressHeaders(new Text(type));
			SMTPUtil.log(Level.FINER, type + " String: " + t);
			if (t == null)
				return;
			mParser.reset(t);
			EmailAddress a;
			String temp;
			// Every address in the header is sent as a separate RCPT TO in parse order; the server
			// may reject any one of them with an SMTPException.
			while ((a = mParser.getNext()) != null) {
				temp = SMTPUtil.formatEmailAddress(a.getAddress());
				SMTPUtil.log(Level.FINER, type + " : " + temp);
				mSmtp.sendRecipient(temp);
			}
		} catch (ParseException e) {
			// A ParseException can come after some recipients of this header have already been
			// sent.
			throwInvalidAddressException(e, type);
		}
	}

	/**
	 * Send Sender. This method looks for FROM messages. If there is no from
	 * specified, it throws an invalid address exception (assuming the message
	 * is corrupt).
	 * 
	 * @param mail
	 * @throws InvalidEmailAddressException
	 */
	private void sendSender(CompoundDoc mail)
			throws InvalidEmailAddressException, IOException, SMTPException {
		// Only the first From header and the first address in it are used; a missing header or an
		// empty address list is treated as a corrupt message.
		String type = "From";
		EmailAddressParser mParser = new EmailAddressParser();
		try {
			String t = mail.getFirstHeader(new Text(type));
			SMTPUtil.log(Level.FINER, type + " String: " + t);
			if (t == null)
				throw new InvalidEmailAddressException(
						"No FROM email specified");
			mParser.reset(t);
			EmailAddress a = null;
			a = mParser.getNext();
			if (a == null)
				throw new InvalidEmailAddressException(
						"No FROM email specified");
			String temp = SMTPUtil.formatEmailAddress(a.getAddress());
			SMTPUtil.log(Level.FINER, type + " : " + temp);
			mSmtp.sendMailFrom(temp);
		} catch (ParseException e) {
			throwInvalidAddressException(e, type);
		}
	}

	/**
	 * Helper method to throw an invalid email address exception
	 * 
	 * @param e
	 * @param type
	 * @throws InvalidEmailAddressException
	 */
	private void throwInvalidAddressException(Exception e, String type)
			throws InvalidEmailAddressException {
		// The header type is put first, e.g. "Cc Email address parsing problem. ..." so the caller
		// can tell which header failed.
		String message = type + " Email address parsing problem. "
				+ e.getMessage();
		throw new InvalidEmailAddressException(message);
	}

	/**
	 * Adds the SMTP listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addSMTPListener(SMTPProtocolListener listener) {
		mSmtp.addSMTPListener(listener);
	}

	/**
	 * Removes the SMTP listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeSMTPListener(SMTPProtocolListener listener) {
		mSmtp.removeSMTPListener(listener);
	}

	/**
	 * Adds the Update listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addDataUploadListener(DataUploadListener listener) {
		mSmtp.addDataUploadListener(listener);
	}

	/**
	 * Removes the Update listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeDataUploadListener(DataUploadListener listener) {
		mSmtp.removeDataUploadListener(listener);
	}
}
