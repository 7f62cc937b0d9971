/*
 * Reads an RSS feed from a URL and exposes each feed item as a read-only message. connect opens
 * the URL and hands the stream to an RssParserNew. For plain http it sends a conditional GET, so a
 * feed that has not changed yields no messages. getMessageList renders every parsed item through
 * RssUtil.writeDoc into one shared ISFactoryOutputStream and records each item's byte offset and
 * size; getMessage later rewinds that buffered stream and copies one item's byte range out as an
 * Item. Calls therefore run as initializeExtraParams, connect, getMessageList, then getMessage,
 * and endSession closes the streams.
 */
package st.ata.mc.exim.rss;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.HttpConnection;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.MessageHandler;
import st.ata.mc.exim.StorageProtocol;
import st.ata.util.AList;
import st.ata.util.FPGenerator;
import st.ata.util.KT;

public class RssStorageProtocol
implements StorageProtocol {
    
    private static final Logger LOGGER = Logger.getLogger(RssStorageProtocol.class.getName());
    
    private final OpNotifier          mNotifier;
    /**
     * Receives every rendered item in getMessageList and, afterwards, the bytes copied out for
     * each getMessage call; done() turns its current contents into a readable stream with a size.
     */
    private final ISFactoryOutputStream       mISF;
    /**
     * Running byte offset where the next rendered item starts; it grows by each item's size, e.g.
     * items of 300 and 500 bytes get offsets 0 and 300 and leave it at 800.
     */
    private int                         mOffSet;
    
    /**
     * Docstore name from initializeExtraParams, prefixed to the URL to form the key for
     * mPollerDetails.
     */
    private String                 mDocString = "";
    /**
     * Value written as the From header of every rendered item.
     */
    private String                 mSource  = "";
    private String                 mURLString;
    
    /**
     * Static, so shared by all instances: maps docstore plus URL to the PollingData of the last
     * 200 reply, letting a later poll of the same feed send conditional headers; the synchronized
     * wrapper guards concurrent access.
     */
    private static final Map       mPollerDetails = 
                                    Collections.synchronizedMap( new HashMap() );
    
    /**
     * Created in connect only when the feed counts as modified; getMessageList pulls items from
     * it.
     */
    private RssParserNew              mParser = null;
    /**
     * Raw feed stream opened by connect and closed in endSession.
     */
    private InputStream                    mIn;
    /**
     * Set to false only by an http 304 reply, after which connect builds no parser and
     * getMessageList returns no elements; a 200 reply or any non-http fetch sets it back to true.
     */
    private boolean                           mIsModified = true;
    /**
     * Readable view of all rendered items, set at the end of getMessageList; getMessage rewinds
     * and skips within it.
     */
    private InputStream                    mISFOSIn = null;
    /**
     * 64-bit fingerprint generator used to derive item uids.
     */
    private static final FPGenerator       mFPG
                                    = FPGenerator.std64;
    
    /**
     * Used by connect to log and report unexpected failures.
     */
    private final MessageHandler       mHandler;
    
    public RssStorageProtocol(OpNotifier notifier)
    {
        mISF = new ISFactoryOutputStream();
        mNotifier     = notifier;
        mOffSet       = 0;
        mHandler  = new MessageHandler( notifier );
    }
    
    /**
     * The feed needs no login, so the credentials are ignored and no session object is returned.
     */
    public Object authenticate(
      String username,
      String password,
      String mailbox
    )
    throws KT.KillPendingException, FatalProtocolException
    {
        return null;
    }
    
    public StorageProtocol.MessageListElement[] getMessageList()
    throws KT.KillPendingException, FatalProtocolException
    {
        // After a 304 reply no parser exists, so an unchanged feed reports zero messages instead
        // of failing.
        if(!mIsModified)
        {
            return new StorageProtocol.MessageListElement[0];
        }
        try
        {
            KT ktThread = KT.currentKTThread();
            
            final List listMsgElements = new ArrayList();
            
            int seqNo = 0;
            int dataSize = 0;
            RssParserNew.DataUnit data = null;
            // Kill requests are checked before parsing starts and after every item, so a long feed
            // can be abandoned between items.
            KT.checkKillPending( ktThread );
            // Parses one item at a time until the parser returns null; each item is rendered
            // straight into mISF, and its element remembers where it starts.
            while((data = mParser.nextItem()) != null)
            {
                final String uid = this.getUid(data);
                seqNo++;
                dataSize = 0;
                
                // writeDoc returns the number of bytes it wrote; that count is both the element's
                // size and the step to the next item's offset.
                dataSize = RssUtil.writeDoc(mISF, data, mSource);

                RssMessageListElement rssMe 
                   = new RssMessageListElement(seqNo, uid, dataSize, mOffSet);
                
                listMsgElements.add(rssMe);
                
                mOffSet = mOffSet + dataSize;
                KT.checkKillPending( ktThread );
            }
            
            // A modified feed that yields no items at all is reported as a fatal read failure
            // rather than as an empty list.
            if(seqNo == 0)
            {
                final int tc = 0;
                Object  note
                    = mNotifier.notifyMajorProblem
                        ( tc, "rss/messages",
                                "Could not read rss message"
                        );
                throw new StorageProtocol.FatalProtocolException( note );
            }
            
            // The buffer is closed only after every item is written, giving one stream in which
            // each element's offset and size point at its own bytes.
            mISFOSIn = mISF.done().in;
            
            return (StorageProtocol.MessageListElement[])
                    listMsgElements.toArray(
                        new StorageProtocol.MessageListElement[
                                                listMsgElements.size()]);
        }
        catch(IOException ioe)
        {
            final int tc = 0;
            Object  note
                = mNotifier.notifyMajorProblem(
                    tc,
                    "rss/messages",
                    "Failed to download message.", ioe);
            throw new StorageProtocol.FatalProtocolException(note);
        }
    }
    
    /**
     * Builds the message uid as a fingerprint of the item's title,
     * description and link.
     */
    private String getUid(RssParserNew.DataUnit data)
    {
        // Missing fields add nothing, so items with the same title, description and link get the
        // same uid, and so do items that lack all three.
        String uidStr = "";
        if (data.mTitle != null) {
          uidStr += data.mTitle.toString();
        }
        if (data.mDescription != null) {
          uidStr += data.mDescription.toString();
        }
        if (data.mLink != null) {
          uidStr += data.mLink.toString();
        }
       // The 64-bit fingerprint is rendered as a signed decimal string, so the uid may begin with
       // a minus sign.
       return Long.toString( mFPG.fp(uidStr) );
    }
    
    public Item getMessage( final StorageProtocol.MessageListElement me )
    throws KT.KillPendingException,
           FatalProtocolException, MinorProtocolException
    {
        Item resultItem = null;
        // A null element is rejected with IllegalArgumentException rather than a protocol
        // exception.
        if( me == null )
        {
            throw new IllegalArgumentException(
                    "couldnot process null message");
        }
        try
        {
            // Only elements built by getMessageList carry the offset used below.
            if (!(me instanceof RssMessageListElement) )
            {
                throw new IllegalArgumentException("illegal message type");
            }
            RssMessageListElement rssMe = (RssMessageListElement)me;
            
            // Rewinds to the start of the rendered buffer so that the stored offset counts from
            // the first item.
            mISFOSIn.reset();
            long skipValue = rssMe.mMeOffSetValue;
            // skip may move fewer bytes than asked, so the loop runs until the whole offset is
            // consumed; e.g. offset 300 is still reached if skip returns 200 and then 100.
            while(skipValue > 0)
            {
                skipValue = skipValue - mISFOSIn.skip( skipValue );
            }
            
            int s = rssMe.size;
            byte[] b = new byte[s];
            // Reads exactly the element's size in chunks; a stream that ends early raises
            // EOFException, which the catch below reports as a fatal download failure.
            while (s > 0) 
            {
                int x = mISFOSIn.read(b, 0, s);
                if (x < 0)
                    throw new EOFException();
                s -= x;
         
                // Each chunk is copied into mISF, so done() can return this item as a stream of
                // its own with a known size.
                mISF.write(b, 0, x);
            }
            
            ISFactoryOutputStream.InputStreamAndSize data 
                                        = mISF.done();
            
            // The Item carries the copied bytes and their size, with null and empty string arrays
            // for the remaining constructor arguments.
            resultItem  = new Item(
                "rss",
                data.in, data.size,
                null,
                new String[0],
                new String[0]
            );
            return resultItem;
        }
        catch(IOException ioe)
        {
            final int tc = 0;
            Object  note
                = mNotifier.notifyMajorProblem(
                    tc,
                    "rss/messages",
                    "Failed to download message.", ioe);
            throw new StorageProtocol.FatalProtocolException(note);
        }
    }
    
    /* (non-Javadoc)
     * @see st.ata.mc.exim.StorageProtocol#deleteMessage(st.ata.mc.exim.StorageProtocol.MessageListElement)
     */
    public void deleteMessage(MessageListElement me) {
     // rss provider is a read only provider.
        
        
    }
    /* 
     * (non-Javadoc)
     * @see st.ata.mc.exim.StorageProtocol#endSession(boolean)
     */
    public void endSession(final boolean reset)
    {
        // The reset flag is ignored; an IOException while closing is logged at INFO level and does
        // not propagate to the caller.
        try 
        {
            if( mIn != null )
            {
               mIn.close();
            }
            if( mISFOSIn != null )
            {
               mISFOSIn.close();
            }
            mISF.close();
        } 
        catch (IOException ioe) {
            LOGGER.log(Level.INFO, ioe.getMessage(), ioe);
        }
    }
    /* 
     * (non-Javadoc)
     * @see st.ata.mc.exim.StorageProtocol#connect(java.lang.String, int, boolean, int)
     */
    public void connect(
        final String urlString,
        final int port,
        final boolean useSSL,
        final int timeout
    )
    throws
        KT.KillPendingException, FatalProtocolException
    {
        KT kt = KT.currentKTThread();
        
        // Remembered so that getMailBox can report which feed this session reads.
        mURLString = urlString;
        
        LOGGER.info("Starting RSS connect.");
        KT.checkKillPending( kt );
        mNotifier.notifyMajorStep( "Connecting to url " + urlString);
        LOGGER.info("connecting to url.");
        try
        {
             // Opening the stream also sets mIsModified, which decides below whether there is
             // anything to parse.
             mIn = getInputStreamFromURL(urlString);
             if (mIsModified)
             {
                KT.checkKillPending( kt );
                mParser = new RssParserNew();
                // The parser reads the feed bytes decoded as UTF-8.
                mParser.reset(new InputStreamReader(mIn, "UTF-8"));
             }
        }
        catch(final StorageProtocol.FatalProtocolException fpe)
        {
            // The notifier has already reported this problem, so it is rethrown unchanged instead
            // of being wrapped a second time.
            throw fpe;
        }
        catch(final Throwable t)
        {
            // Every other Throwable is logged, then reported with the URL appended to the note,
            // and the session aborts with a FatalProtocolException.
            mHandler.log(
                    LOGGER, Level.WARNING, t );
            Object note
                = mHandler.reportProblem( t, "rss/connect",
                        " (" + urlString + ")" );
            throw new StorageProtocol.FatalProtocolException(note);
        }
    }
    
    private InputStream getInputStreamFromURL(final String urlString)
    throws StorageProtocol.FatalProtocolException, KT.KillPendingException {
        final int tc = 0;
        URL url;
        String protocol;
        try
        {
           url = new URL(urlString);
           protocol = url.getProtocol();
        }
        catch(final MalformedURLException e)
        {
            // A URL that cannot be parsed is reported as a fatal Invalid URL problem before any
            // connection is tried.
            Object note
            = mNotifier.notifyMajorProblem( tc, "rss/connect",
                    "Invalid URL");
            throw new StorageProtocol.FatalProtocolException( note );
        }
        try
        {
            InputStream in;
            // Only the exact protocol name http takes the conditional GET path; every other
            // protocol, https included, is fetched unconditionally.
            if ( protocol.equals("http") )
            {
                in = new BufferedInputStream( getHttpStream(urlString) );
            }
            else
            {
                in = new BufferedInputStream(
                      getNonHttpStream( url )
                     );
            }
            
           return in;
        }
        catch(IOException ioe)
        {
            String errorDetails
              = "Unable to get resource at " + urlString;
            // An IOException while opening either kind of stream becomes a fatal problem that
            // names the URL.
            Object note
              = mNotifier.notifyMajorProblem( tc, "rss/connect", 
                                              errorDetails);
            throw new StorageProtocol.FatalProtocolException( note );
        }
    }
    
    /**
     * Opens the feed with a conditional GET based on the ETag and
     * Last-Modified values remembered from the previous poll.
     */
    private InputStream getHttpStream(final String urlString)
    throws IOException, KT.KillPendingException,
           StorageProtocol.FatalProtocolException
    {
        try
        {
            final HttpConnection connection = HttpConnection.getDefault(
                    urlString, null, null, false, mNotifier);
            // The docstore name prefixes the URL, so the same feed polled for different docstores
            // keeps separate ETag and Last-Modified state.
            final String pollingId = mDocString + urlString;
            PollingData pollingData = (PollingData) mPollerDetails.get( pollingId );
              
            //get last details
            if (pollingData != null)
            {
                final String etag = pollingData.mEtag;
                if (etag != null) 
                {
                    connection.setRequestProperty (
                       "If-None-Match", etag);
                }
                
                final long lastModified = pollingData.mLastModified;
                // A stored value of 0 means the previous reply carried no Last-Modified header.
                connection.setIfModifiedSince(lastModified);
            }
            
            KT.checkKillPending();
            connection.connect();
            int responseCode = connection.getResponseCode();
              // A 200 reply stores fresh validators for the next poll and marks the feed modified;
              // a 304 reply keeps the old ones and marks it unchanged; any other status aborts.
              if (responseCode == 200) 
              {
                  final String newEtag
                   = connection.getHeaderField ("ETag");
                  
                  final long newLastModified
                     = connection.getHeaderFieldDate (
                             "Last-Modified", 0L);
                  // Missing headers are stored as a null ETag and a Last-Modified of 0.
                  pollingData = new PollingData( newEtag, newLastModified );
                  mPollerDetails.put( pollingId, pollingData );
                  mIsModified = true;
              }
              else if (responseCode == 304) 
              {
                  mIsModified = false;
              }
              else
              {
                  final String errorDetails = "Unable to access feed at "
                                       + urlString
                                       + ". Http error response("
                                       + responseCode
                                       + "):"
                                       + connection.getResponseMessage();
                  final int tc = 0;
                  Object note
                    = mNotifier.notifyMajorProblem(tc, "rss/connect",
                                                   errorDetails);
                  throw new StorageProtocol.FatalProtocolException(note);
                  
              }
              // The body stream is returned for both 200 and 304; after a 304, connect does not
              // parse it.
              return connection.getInputStream();
        }
        catch(final DatastoreReader.FatalReaderException fre)
        {
            // Reader failures raised by HttpConnection are reported with the URL and wrapped as
            // fatal protocol errors.
            final int tc = 0;
            Object note
                = mNotifier.notifyMajorProblem( tc, "rss/connect",
                        "Failed to connect " + urlString, fre);
            throw new StorageProtocol.FatalProtocolException( note );
        }
    }
    
    private InputStream getNonHttpStream(final URL url)
    throws IOException, KT.KillPendingException {
        // Non-http URLs carry no stored validators, so caching is turned off and the feed always
        // counts as modified.
        final URLConnection connection = url.openConnection();
        connection.setDoInput(true);
        connection.setUseCaches(false);
        KT.checkKillPending();
        connection.connect();
        mIsModified = true;
        return connection.getInputStream();
    }
    
    /**
     * Returns the URL given to connect, or null if connect has not run yet.
     */
    public String getMailBox() {
        return mURLString;
    }
    public void initializeExtraParams(final AList parse) 
    {
        // Must run before connect, because mDocString forms the polling key and mSource fills the
        // From header of every item.
        mSource     = parse.getString("source");
        mDocString  = parse.getString("docstore");
        
    }
    
    /**
     * PollingData
     */
    public static class PollingData
    {
       /**
        * ETag from the last 200 reply, or null if the server sent none.
        */
       String mEtag;
       /**
        * Last-Modified time from that reply in epoch milliseconds, or 0 if the header was absent.
        */
       long   mLastModified;
       public PollingData(final String etag, final long lastModified)
       {
           mEtag = etag;
           mLastModified = lastModified;
       }
    }
    
    /**
     * RssMessageListElement
     */
    class RssMessageListElement
    extends StorageProtocol.MessageListElement
    {
      /**
       * Byte position of this item's rendered text within the buffered stream built by
       * getMessageList.
       */
      public final int mMeOffSetValue;

      public RssMessageListElement( final int seqNo, 
                                    final String uid,
                                    final int dataSize,
                                    final int offSet
                                   ) 
      {
         super( seqNo, uid, dataSize);
         mMeOffSetValue = offSet;
      }
      
      /**
       * Orders elements by their offset, which follows feed order; a null argument or one that is
       * not a message element sorts after this element.
       */
      public int compareTo( final Object o ) 
      {
          if( null == o )
          {
              return -1;
          }
          if (!(o instanceof StorageProtocol.MessageListElement) )
          {
              return -1;
          }
          RssMessageListElement me = (RssMessageListElement)o;
          if (mMeOffSetValue > me.mMeOffSetValue ) 
          {
              return 1;
          }
          if (mMeOffSetValue < me.mMeOffSetValue) 
          {
              return -1;
          }
       
          return 0;
      }
    }
}
