package st.ata.mc.exim.mail.smtp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import st.ata.io.Base64Encoder;
import st.ata.io.Base64InputStream;
import st.ata.mc.applimpl.Upload;
import st.ata.mc.exim.ProtocolTracer;

/**
 * Static helpers for the SMTP package: logging and protocol tracing, TLS/SSL choice, reply-code
 * ranges, CRAM-MD5 and Base64.
 */
public class SMTPUtil {

	/**
	 * Logs go to the Upload class logger, so SMTP messages appear under that logger's name with
	 * the prefix "SMTPLOG ".
	 */
	private final static Logger LOGGER = Logger.getLogger(Upload.class
			.getName());

	// assume protocol tracing is desired
	private static boolean protocolTrace = true;

	/**
	 * Stays null if tracing is turned off or the tracer cannot be built; protocolTraceLog checks
	 * for this.
	 */
	private static ProtocolTracer protocolTracer;

	static {
		// possibly disable protocol tracing
		if (System.getProperty("ProtocolTrace") == null)
			protocolTrace = true;
		else
			protocolTrace = Boolean.getBoolean("ProtocolTrace");

		// Tracing is on unless the ProtocolTrace property is set to something other than "true". A
		// failure to create the tracer is logged as a warning and turns tracing off, so the class
		// still loads.
		if (protocolTrace) {
			// Set up the class to log protocol messages
			try {
				protocolTracer = new ProtocolTracer("smtp_session", "smtp");

			} catch (Throwable t) {
				String m = "unable to enable protocol tracing";
				LOGGER.log(Level.WARNING, m, t);
				protocolTrace = false;
			}
		}
	}

	/**
	 * log a message both regular logging and protocol trace logging
	 * 
	 * @param message
	 */
	public static void protocolTraceLog(String message) {
		log(Level.FINER, message);
		if (protocolTrace && protocolTracer != null)
			protocolTracer.logProtocolTracing(message);
	}

	/**
	 * log a message using the default logger.
	 * 
	 * @param message
	 */
	public static final void log(Level logLevel, String message) {
		if (LOGGER != null) {
			LOGGER.log(logLevel, "SMTPLOG " + message);
		}
	}

	/**
	 * the shouldStartTLS condition
	 * 
	 * @param data
	 * @return
	 */
	public final static boolean shouldStartTLS(ConnectionData data) {
		// shouldStartTLS and shouldUseSSL split SSL use into two cases. Port 25, or the
		// alwaysUseStartTLS property, means a plain connect upgraded by STARTTLS. Any other port
		// means SSL from the start. At most one of the two is ever true.
		return data.useSSL()
				&& (data.getPort() == 25 || Boolean
						.getBoolean("st.ata.mc.mail.smtp.alwaysUseStartTLS"));
	}

	/**
	 * the shouldUseSSL condition
	 * 
	 * @param data
	 * @return
	 */
	public final static boolean shouldUseSSL(ConnectionData data) {
		return data.useSSL() && !(data.getPort() == 25)
				&& !Boolean.getBoolean("st.ata.mc.mail.smtp.alwaysUseStartTLS");
	}

	/**
	 * Formats an email address to be sent as a part of the SMTP protocol.
	 * 
	 * @param email
	 *            the email
	 * @return <address>
	 */
	public final static String formatEmailAddress(String email) {
		return "<" + email + ">";
	}

	/**
	 * Should the SMTP reply number summon a transient error?
	 * 
	 * @param reply
	 *            the reply number
	 * @return boolean the truth
	 */
	public static boolean isNegativeTransient(int reply) {
		// 4xx replies are transient and 5xx replies are permanent; every other code, 2xx and 3xx
		// included, gives false from both methods.
		return (reply >= 400 && reply < 500);
	}

	/**
	 * Should the SMTP reply number summon a permanent error?
	 * 
	 * @param reply
	 *            the reply number
	 * @return boolean the truth
	 */
	public static boolean isNegativePermanent(int reply) {
		return (reply >= 500 && reply < 600);
	}

	/**
	 * boolean function to verify a pattern match.
	 * 
	 * @param input
	 * @param pattern
	 * @param patternFlags
	 * @return boolean
	 */
	public final static boolean patternMatch(String input, String pattern,
			int patternFlags) {
		// The pattern is compiled on every call, and matches() requires the whole input to match,
		// not just part of it.
		return (Pattern.compile(pattern, patternFlags)).matcher(input)
				.matches();
	}

	/**
	 * <p>
	 * Get the CRAM-MD5 digest of the SMTP challenge.
	 * </p>
	 * 
	 * @param buffer
	 *            - byte array with the challenge
	 * @param key
	 *            - byte array with the user password
	 * @return hash - the MD5 digest as lowercase hex characters.
	 */
	public static byte[] getMD5Digest(byte[] buffer, byte[] key)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {

		// The key bytes become a String in the platform charset and are then encoded again as
		// UTF-8 in doXOR. The result is the ASCII hex digest, 32 bytes for MD5, not raw digest
		// bytes.
		return getCRAM_MD5(new String(key), buffer).getBytes();
	}

	private static String getCRAM_MD5(String password, byte[] challenge)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {

		byte[] buffer;
		byte[] buffer1;
		byte raw[];
		String md5String = null;
		MessageDigest md = MessageDigest.getInstance("MD5");

		// HMAC-MD5: MD5((key^0x5c) + MD5((key^0x36) + challenge)). The inner digest must be
		// finished before doXOR resets md for the outer pad.
		buffer = doXOR(password, 0x36, md);

		buffer1 = concatBytes(buffer, challenge);

		md.update(buffer1);

		raw = md.digest();

		buffer = doXOR(password, 0x5c, md);

		buffer1 = concatBytes(buffer, raw);
		md.reset();
		md.update(buffer1);
		raw = md.digest();
		md5String = getString(raw); // convert to ascii hex.
		return (md5String);
	}

	private static String getString(byte[] b) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Each byte becomes two lowercase hex digits, high nibble first; e.g. 0x3A gives "3a".
			buf.append(getString((byte) ((b[i] >>> 4) & 0xF)));
			buf.append(getString((byte) (b[i] & 0xF)));
		}
		return buf.toString();
	}

	private static char getString(byte b) {
		return (char) (b < 10 ? '0' + b : 'a' + b - 10);
	}

	private static byte[] concatBytes(byte[] first, byte[] second) {
		byte[] cat = new byte[first.length + second.length];

		System.arraycopy(first, 0, cat, 0, first.length);

		System.arraycopy(second, 0, cat, first.length, second.length);

		return cat;
	}

	private static byte[] doXOR(String key, int padByte, MessageDigest md)
			throws UnsupportedEncodingException {

		byte[] b = null;
		byte[] first = key.getBytes("UTF-8");

		md.reset();

		// keys longer than the block size are hashed first
		if (first.length > 64) {
			md.update(first);
			first = md.digest();
		}

		// pad the key with zeros to the 64 byte block size
		b = new byte[64];
		System.arraycopy(first, 0, b, 0, first.length);
		for (int i = first.length; i < 64; i++)
			b[i] = 0;

		for (int i = 0; i < 64; i++)
			b[i] ^= padByte;

		return b;
	}

	/**
	 * Helper method to decode a base64 byte array.
	 * 
	 * @param bytes
	 * @return
	 */
	public static byte[] decodeBase64(byte[] bytes) throws IOException {
		Base64InputStream bais = new Base64InputStream(
				new ByteArrayInputStream(bytes));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c;
		try {
			// Reads one byte at a time until end of stream; both streams are closed even if
			// decoding throws.
			while ((c = bais.read()) != -1) {
				baos.write(c);
			}
		} finally {
			close(bais);
			close(baos);
		}
		return baos.toByteArray();
	}

	/**
	 * Helper method to encode a byte array with base64.
	 * 
	 * @param bytes
	 *            the binary byte-array
	 * @return the encoded array
	 */
	public static byte[] encodeBase64(byte[] bytes) {
		return Base64Encoder.encode(bytes, 0, bytes.length);
	}

	/**
	 * Closes an input stream.
	 * 
	 * @param in
	 */
	public static void close(InputStream in) {
		// Close failures are ignored on purpose so these helpers can be used in finally blocks
		// without hiding the first exception.
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Closes an output stream.
	 * 
	 * @param out
	 */
	public static void close(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Closes a reader
	 * 
	 * @param in
	 */
	public static void close(Reader in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Closes a writer.
	 * 
	 * @param out
	 */
	public static void close(Writer out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}
}
