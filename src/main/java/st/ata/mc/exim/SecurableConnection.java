/*
 * Wraps one socket that is either plain or TLS and can be switched to TLS in place on an open
 * connection. Every read and write fetches the stream of the current socket, so after
 * secureConnection swaps sockets the same calls go through TLS. Host and port are remembered at
 * connect for that upgrade. TLS sockets check the server certificate against the host name, unless
 * the system property st.ata.mc.EnableAllCertificates is true. That property also replaces
 * certificate trust checks with ones that accept any chain.
 */
package st.ata.mc.exim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SecurableConnection {
  private final static Logger LOGGER = Logger.getLogger(SecurableConnection.class.getName());
  private Socket mSocket;
  private String mAddress;
  private int mPort;

  /**
   * The socket is created unconnected; call connect, or use the three-argument constructor, before
   * any read or write.
   */
  public SecurableConnection(boolean secure) throws IOException {
    if (secure) {
      SSLSocketFactory factory = getSSLFactory();
      mSocket = factory.createSocket();
    } else
      mSocket = new Socket();
  }

  public static SSLSocketFactory getSSLFactory() {
    // When the property is true, returns a factory from an SSL context whose trust manager accepts
    // every chain. If setting up that context fails, the error is logged and null is returned.
    // Otherwise the JVM default factory is used.
    if (Boolean.getBoolean("st.ata.mc.EnableAllCertificates")) {
      // allow all certificates, only when the system property is set
      TrustManager trustManager = new X509TrustManager() {
        public X509Certificate[] getAcceptedIssuers() {
          return null;
        }
        public void checkClientTrusted(X509Certificate[] certs, String a) throws CertificateException {
        }
        public void checkServerTrusted(X509Certificate[] certs, String a) throws CertificateException {
        }
      };
      SSLSocketFactory factory = null;
      try {
        SSLContext context = SSLContext.getInstance("SSL");
        context.init(null, new TrustManager[] {trustManager}, new SecureRandom());
        factory = context.getSocketFactory();
      } catch (NoSuchAlgorithmException e) {
        LOGGER.log(Level.SEVERE, "Error starting ssl: ", e);
      } catch (KeyManagementException e) {
        LOGGER.log(Level.SEVERE, "Error starting ssl: ", e);
      }
      return factory;
    } else {
      return (SSLSocketFactory)SSLSocketFactory.getDefault();
    }
  }

  public SecurableConnection(boolean secure, String address, int port) throws IOException {
    this(secure);
    mAddress = address;
    mPort = port;
    // connect sets mAddress and mPort again, this time from the InetSocketAddress.
    connect(new InetSocketAddress(address, port));
  }

  public void connect(InetSocketAddress addr) throws IOException {
    mAddress = addr.getHostName();
    mPort = addr.getPort();
    mSocket.connect(addr);
    // Host-name checking is switched on before startHandshake because endpoint identification runs
    // during the handshake; if set later, it would not apply to this connection.
    if (mSocket instanceof SSLSocket) {
      verifyHostName(mSocket);
      ((SSLSocket)mSocket).startHandshake();
    }
  }

  /**
   * Has the handshake check the certificate against the server's host name, unless all
   * certificates are enabled.
   */
  public static void verifyHostName(Socket socket) {
    if (socket instanceof SSLSocket && !Boolean.getBoolean("st.ata.mc.EnableAllCertificates")) {
      SSLParameters params = ((SSLSocket)socket).getSSLParameters();
      // With "HTTPS", the handshake fails unless the server certificate matches the host under RFC
      // 2818 rules.
      params.setEndpointIdentificationAlgorithm("HTTPS");
      ((SSLSocket)socket).setSSLParameters(params);
    }
  }

  public String getLocalHostName() {
    return mSocket.getLocalAddress().getHostName();
  }
  public void setSoTimeout(int timeout) throws SocketException {
    mSocket.setSoTimeout(timeout);
  }
  public int available() throws IOException {
    return getInputStream().available();
  }
  public int read() throws IOException {
    return getInputStream().read();
  }
  public int read(byte[] buffer) throws IOException {
    return getInputStream().read(buffer);
  }
  public int read(byte[] buffer, int offset, int len) throws IOException {
    return getInputStream().read(buffer, offset, len);
  }
  public void flush() throws IOException {
    getOutputStream().flush();
  }
  public void write (int data) throws IOException {
    getOutputStream().write(data);
  }
  public void write (byte[] data, int offset, int len) throws IOException {
    getOutputStream().write(data, offset, len);
  }
  public void write (byte[] data) throws IOException {
    getOutputStream().write(data);
  }
  public void close() throws IOException {
    mSocket.close();
  }
  public boolean isClosed() {
    return mSocket.isClosed();
  }
  public boolean isSecure() {
    return (mSocket instanceof SSLSocket);
  }
  /**
   * Does nothing when the connection is already TLS. Pending plaintext is flushed first so it is
   * sent before the handshake starts. The TLS socket is layered on the open one with mAddress and
   * mPort as the peer, and autoClose true makes closing it close the plain socket too. If setup or
   * the handshake throws, mSocket points at the plain socket again and the exception is rethrown.
   */
  public void secureConnection() throws IOException {
    if (mSocket instanceof SSLSocket)
      return;
    getOutputStream().flush();

    Socket temp = mSocket;
    try {
      SSLSocketFactory factory = getSSLFactory();
      mSocket = factory.createSocket(mSocket, mAddress, mPort, true);
      verifyHostName(mSocket);
      ((SSLSocket)mSocket).startHandshake();
    } catch (IOException e) {
      mSocket = temp;
      throw e;
    }
  }

  protected InputStream getInputStream() throws IOException {
    return mSocket.getInputStream();
  }
  protected OutputStream getOutputStream() throws IOException {
    return mSocket.getOutputStream();
  }
}
