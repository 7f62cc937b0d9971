/*
 * Opens a published free/busy source at a URL and returns an iterator over its entries, parsed by
 * PublishedFreeBusy.fromStream with the caller's before value. Plain http URLs go through
 * HttpConnection, which carries the credentials and gives a stream that can be cancelled; any
 * other scheme uses a bare URLConnection without them. Every failure is reported through the
 * notifier and rethrown as a FatalReaderException carrying the note the notifier returned.
 */
package st.ata.mc.exim;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.calendar.PublishedFreeBusy;
import st.ata.mc.error.MailClientException;
import st.ata.util.ClosableIterator;
import st.ata.util.KT;

public class FBReaderManager
{
    public static ClosableIterator create(String location, String userName, String password, long before, OpNotifier notifier)
	throws KT.KillPendingException, DatastoreReader.FatalReaderException
    {
	// A null location is reported as a missing URL before any parsing is tried.
	if (null == location)
	{
	    Object note = notifier.notifyMajorProblem(0, "calendar/freebusy",
						      "No Free/Busy url found.");
	    throw new DatastoreReader.FatalReaderException(note);
	}
	
	URL url;
	String protocol;
	try 
	{
	    url = new URL(location);
	    protocol = url.getProtocol();
	}
	catch (MalformedURLException mue)
	{
	    Object note = notifier.notifyMajorProblem(0, "calendar/freebusy", "Invalid URL");
	    throw new DatastoreReader.FatalReaderException(note);
	}
	
	try 
	{
	    InputStream in;
	    // Only the exact scheme "http" takes this branch, so userName and password are used only
	    // here.
	    if (protocol.equals("http"))
	    {
		HttpConnection connection = HttpConnection.getDefault(location, userName, password, false, notifier);
		connection.connect();
		in = connection.getInputStream();
	    }
	    else 
	    {
		URLConnection connection = url.openConnection();
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.connect();
		in = connection.getInputStream();
	    }
	    
	    in = new BufferedInputStream(in);
	    
	    ClosableIterator fb = PublishedFreeBusy.fromStream(in, before);
	    // The check runs after parsing, so a cancel requested during the read stops the call
	    // before the iterator is returned.
	    KT.checkKillPending();
	    return fb;
	}
	catch (MailClientException mce)
	{
	    Object note = notifier.notifyMajorProblem(0, "calendar/freebusy", 
							"Could not read free busy data");
	    throw new DatastoreReader.FatalReaderException(note);
	}
	catch (IOException ioe)
	{
	    Object note = notifier.notifyMajorProblem(0, "calendar/freebusy", 
							"Could not read free busy data");
	    throw new DatastoreReader.FatalReaderException(note);
	}
    }
    
    
}
