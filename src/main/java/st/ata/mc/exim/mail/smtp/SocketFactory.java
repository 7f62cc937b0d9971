/*
 * Opens sockets to the host and port held in a ConnectionData. getSocket makes a new connection,
 * plain or SSL as SMTPUtil.shouldUseSSL decides. wrapWithSSLSocket layers SSL over a socket that
 * is already connected, as a STARTTLS upgrade needs.
 */
package st.ata.mc.exim.mail.smtp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocket;

import st.ata.mc.exim.SecurableConnection;

/**
 * Opens the connection to the SMTP server, over SSL from the start or upgraded later by STARTTLS.
 */
public class SocketFactory
{
	private final ConnectionData mData;

	public SocketFactory(ConnectionData data)
	{
		mData = data;
	}

	public Socket getSocket() throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		Socket socket = SMTPUtil.shouldUseSSL(mData)
				? SecurableConnection.getSSLFactory().createSocket()
				: new Socket();
		// The read timeout is set before connecting, so reads during the SSL handshake are already
		// bounded.
		socket.setSoTimeout(mData.getTimeout());
		socket.connect(new InetSocketAddress(mData.getHost(), mData.getPort()), mData.getTimeout());
		if (socket instanceof SSLSocket) {
			// The host name is checked and the handshake forced here, so TLS failures surface
			// before any SMTP traffic.
			SecurableConnection.verifyHostName(socket);
			((SSLSocket) socket).startHandshake();
		}
		return socket;
	}

	public Socket wrapWithSSLSocket(Socket socket)
			throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		// The final true makes closing the SSL socket also close the wrapped plain socket.
		SSLSocket ssl = (SSLSocket) SecurableConnection.getSSLFactory().createSocket(socket,
				mData.getHost(), mData.getPort(), true);
		ssl.setSoTimeout(mData.getTimeout());
		SecurableConnection.verifyHostName(ssl);
		ssl.startHandshake();
		return ssl;
	}
}
