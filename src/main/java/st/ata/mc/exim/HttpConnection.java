/*
 * Wraps an HttpURLConnection so that setup, connect and reads report failures through an
 * OpNotifier as FatalReaderException and stop once the creating KT is asked to quit. getDefault
 * builds the connection and can register credentials; the caller then calls connect() and
 * getInputStream(). Credentials are kept per KT and handed out by a JVM-wide Authenticator
 * installed when the class loads.
 */
package st.ata.mc.exim;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import st.ata.mc.appl.OpNotifier;
import st.ata.util.KT;

public class HttpConnection
{
    private final HttpURLConnection mConnection;
    private final boolean mUselastModified;
    private final OpNotifier mNotifier;
    private final KT mKTThread;

    static
    {
	// Authenticator.setDefault replaces the default for the whole JVM, so every authenticated
	// request in the process goes through HttpAuthenticator.
	Authenticator.setDefault(new HttpAuthenticator());
    }

    public static void setGlobalProxy(String proxy, String port)
    {
	// These standard properties apply to all later HTTP connections in the JVM, not only to this
	// class.
	System.setProperty("http.proxyHost", proxy);
	System.setProperty("http.proxyPort", port);
    }

    public static HttpConnection getDefault(String urlString, boolean useLastModified, OpNotifier notifier)
	throws KT.KillPendingException, DatastoreReader.FatalReaderException
    {
        return getDefault(urlString, null, null, useLastModified, notifier);
    }

    public static HttpConnection getDefault(String urlString, String userName, String password, boolean useLastModified, OpNotifier notifier)
	throws KT.KillPendingException, DatastoreReader.FatalReaderException
    {
	try
	{
	    URL url = new URL(urlString);
	    // Credentials are stored only when both are given; otherwise any earlier entry for this KT
	    // stays in place.
	    if (userName != null && password != null)
            {
                HttpAuthenticator.setAuthentication(KT.currentKTThread(), userName, password);
	    }
	    URLConnection connection = url.openConnection();
	    KT.checkKillPending();
	    connection.setDoInput(true);
	    connection.setUseCaches(false);
	    // The cast assumes an http or https URL; other schemes fail here with a
	    // ClassCastException, which is not caught.
	    HttpURLConnection httpConn = (HttpURLConnection) connection;

	    return new HttpConnection(httpConn, useLastModified, notifier);
	}
	catch (MalformedURLException mue)
	{
            int tc = 0;
            Object note = notifier.notifyMajorProblem(tc, "http/create", "Invalid URL", mue);
            throw new DatastoreReader.FatalReaderException(note);
	}
	catch (IOException ioe)
	{
	    int tc = 0;
	    Object note = notifier.notifyMajorProblem(tc, "http/create", "Unable to create HTTP connection", ioe);
            throw new DatastoreReader.FatalReaderException(note);
	}
    }

    public HttpConnection(HttpURLConnection connection, boolean uselastModified, OpNotifier notifier)
    {
        mConnection = connection;
        mUselastModified = uselastModified;
        mNotifier = notifier;
        // The KT is captured now, so the kill checks in connect, getInputStream and the stream
        // follow the creating KT even if another thread makes the calls.
        mKTThread = KT.currentKTThread();
    }

    public void connect()
	throws KT.KillPendingException, DatastoreReader.FatalReaderException
    {
	try
	{
	    KT.checkKillPending(mKTThread);
            mConnection.connect();
	}
	catch (IOException ex)
	{
	    int tc = 0;
	    Object note = mNotifier.notifyMajorProblem(tc, "http/connect", "Unable to connect to server", ex);
	    throw new DatastoreReader.FatalReaderException(note);
	}
    }

    public InputStream getInputStream()
	throws KT.KillPendingException, DatastoreReader.FatalReaderException
    {
	try
	{
	    KT.checkKillPending(mKTThread);
	    // The stream is wrapped so that each read can be cancelled.
	    return new ProgressInputStream(mConnection.getInputStream());
	}
	catch (IOException ex)
	{
	    int tc = 0;
	    Object note = mNotifier.notifyMajorProblem(tc, "http/download", "Unable to access server", ex);
	    throw new DatastoreReader.FatalReaderException(note);
	}
    }

    public void setRequestProperty(String name, String value)
    {
	mConnection.setRequestProperty(name, value);
    }

    public void setIfModifiedSince(long time)
    {
	mConnection.setIfModifiedSince(time);
    }

    public int getResponseCode()
	throws IOException
    {
	return mConnection.getResponseCode();
    }

    public String getHeaderField(String name)
    {
	return mConnection.getHeaderField(name);
    }

    public long getHeaderFieldDate(String name, long time)
    {
	return mConnection.getHeaderFieldDate(name, time);
    }

    public String getResponseMessage()
	throws IOException
    {
	return mConnection.getResponseMessage();
    }

    private class ProgressInputStream extends FilterInputStream
    {
	private ProgressInputStream(InputStream in)
	{
	    super(in);
	}

	public int read()
	    throws IOException
	{
	    // InterruptedIOException is an IOException, so callers that handle read errors also see a
	    // cancel as one.
	    if (true == mKTThread.isKillPending())
	    {
		throw new InterruptedIOException("Cancelled");
	    }
	    return super.read();
	}

	public int read(byte[] b)
	    throws IOException
	{
	    if (true == mKTThread.isKillPending())
	    {
		throw new InterruptedIOException("Cancelled");
	    }
	    return super.read(b);
	}

	public int read(byte[] b, int off, int len)
	    throws IOException
	{
	    if (true == mKTThread.isKillPending())
	    {
		throw new InterruptedIOException("Cancelled");
	    }
	    return super.read(b, off, len);
	}
    }

    private static class HttpAuthenticator extends Authenticator
    {
	/**
	 * Weak keys let an entry go once its KT is no longer referenced; the synchronized wrapper
	 * covers puts and gets from different threads.
	 */
	private static Map mAuth = Collections.synchronizedMap(new WeakHashMap());

	private static void setAuthentication(KT kt, String username, String password)
	{
	    mAuth.put(kt, new PasswordAuthentication(username, password.toCharArray()));
	}

	protected PasswordAuthentication getPasswordAuthentication()
	{
	    // Looked up for the thread making the request; with no entry it returns null, which the
	    // JDK treats as no credentials.
	    return (PasswordAuthentication) mAuth.get(KT.currentKTThread());
	}
    }
}
