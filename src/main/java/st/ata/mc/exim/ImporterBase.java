/*
 * Hands imported documents from a producer thread to a consumer through a blocking queue, and
 * provides helpers that write mail header lines. The producer writes each document's bytes to the
 * stream from getOutputStream, then calls addToQueue, which attaches them as DATA and SIZE and
 * wakes a waiting consumer. At the end the producer calls close and may wait in waitUntilDone. The
 * consumer takes documents in order through hasNext and nextAList and calls done when finished,
 * with all coordination locking and waiting on mQueue. The constructor turns the import-ignore
 * entry into per-category flags.
 */
package st.ata.mc.exim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.LinkedList;
import java.util.logging.Logger;

import st.ata.io.Base64Encoder;
import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.HashtableAList;
import st.ata.util.X;

public class ImporterBase implements AListIterator
{
		
	private static final Logger LOGGER = Logger.getLogger(ImporterBase.class.getName());
	protected static int MAX_MSG_SZ = 50000000;

	public static final String DATA = "data";
	public static final String SIZE = "size";
	public static final String COMMAND = "command";
	public static final String ACTION = "action";
	public static final String REMOVE = "remove";
	public static final String ACCOUNT = "account";
	public static final String UIDS = "uids";
	public static final String DOCIDS = "docids";
	
	public static final int BYTES_PER_LINE = 78; // RFC 2822

    protected static final byte[] COLON = ": ".getBytes();
    protected static final byte[] CRLF = "\r\n".getBytes();
	
	/**
	 * Set by close and read under the mQueue lock by the waiting methods; once true,
	 * getOutputStream and addToQueue refuse further documents.
	 */
	private boolean                mProducerDone;
	/**
	 * Documents in arrival order; also the monitor for every wait and notify between producer and
	 * consumer.
	 */
	private final LinkedList       mQueue;

	private ISFactoryOutputStream  mISF;
	/**
	 * Data stream of the document last returned by nextAList, closed on the next call to
	 * nextAList, so the consumer must finish reading it before asking for another.
	 */
	private InputStream            mPreviousData = null;
	private int                    mPreviousSize = 0;
	
	/**
	 * Set when hasNext reports a document and cleared when nextAList takes one, so close keeps
	 * that promised document instead of discarding it.
	 */
	private boolean                mHasNextReturnedTrue = false;
	
	/**
	 * Set by done; close and waitUntilDone read it to decide whether queued documents can still be
	 * consumed.
	 */
	private volatile boolean       mConsumerDone = false;
	
	/**
	 * Sticky: once any queued document is discarded unread, waitUntilDone reports false.
	 */
	private boolean                mItemsDropped = false;
	
	
	private boolean mImportAccounts   = true;
	private boolean mImportFolders    = true;
	private boolean mImportMessages   = true;
	private boolean mImportRules      = true;
	private boolean mImportContacts   = true;
	private boolean mImportCalendar   = false; //importing calendar is turned off by default

	/**
	 * Volatile so a cancel raised on one thread is seen by isCancelled on another.
	 */
	private volatile boolean		    mCancel;
	private final Object			    mLock;

	
    /**
     * Shared by every caller, which is why writeHeader is static synchronized and resets each
     * encoder after use.
     */
    private static CharsetEncoder mAsciiEncoder = Charset.forName("US-ASCII").newEncoder(); 
    private static CharsetEncoder mISO8859_1Encoder = Charset.forName("ISO-8859-1").newEncoder();
    private static CharsetEncoder mUTF8Encoder = Charset.forName("UTF-8").newEncoder();
    

    /**
     * Asks the listener whether to continue given the required number of bytes.
     * @param totalBytes the number of bytes required
     */
    public boolean checkSize(int totalBytes, ProtocolProgressListener ppl) throws InterruptedException
    {
        // The request carries the required size and a default continue of 1; only a reply with
        // continue 0 stops, after reporting the failure as Cancelled.
        AList l = new HashtableAList(); 
        l.putString("type", "disktype");
        l.putInt(  "size-required", totalBytes);  
        l.putInt("continue", 1);
        l = ppl.interact(l);
        assert l != null;
        int c = l.getInt("continue");
        if (c == 0)
        {            
            ppl.failed("Cancelled");
            return false;
        }
        return true;
    }
	
	public ImporterBase(AList backup)
	{
		// The entry is read as a string array only when its reported type is 133. Each word clears
		// one category flag, and any word other than the five named lands in the last branch,
		// which clears the rules flag.
		int type = backup.getType("import-ignore");
		if (type == 133) {
			String[] importIgnore = backup.getStringArray("import-ignore");
			for (int i = 0; i < importIgnore.length; i++) {
				X.check(importIgnore[i] != null);
				if (importIgnore[i].equals("accounts")) {
					LOGGER.info("User specified no account import");
					mImportAccounts   = false;
				} else if (importIgnore[i].equals("folders")) {
					LOGGER.info("User specified no folder import");
					mImportFolders    = false;
				}else if (importIgnore[i].equals("messages")) {
					LOGGER.info("User specified no message import");
					mImportMessages   = false;
				}else if (importIgnore[i].equals("contacts")) {
					LOGGER.info("User specified no contacts to import");
					mImportContacts   = false;
				}else if (importIgnore[i].equals("calendar")) {
					LOGGER.info("User specified no calendar to import");
					mImportCalendar   = false;
				}else {
					LOGGER.info("User specified no rule import");
					X.check(importIgnore[i].equals("rules"));
					mImportRules      = false;
				}
			}
		}
		else
			X.check(type == 0, ""+type);
		
		mLock = new Object();
		mCancel = false;
		
		mQueue = new LinkedList();
		// One output stream is reused for every document; addToQueue takes its contents through
		// done() once per document.
		mISF = new ImporterISFactoryOutputStream();
	}
			
  public boolean hasNext() throws TaskInterruptedException {
    synchronized (mQueue) {
      // Blocks until a document arrives or close marks the producer done; an interrupt becomes
      // TaskInterruptedException.
      while (mQueue.size() == 0 && !mProducerDone) {
        try {
          mQueue.wait();
        } catch (InterruptedException e) {
          LOGGER.info("wait on mQueue interrupted");
          throw new TaskInterruptedException(1, e);
        }
      }

      // Returns false only when the producer is done and nothing is queued.
      if (mQueue.size() != 0) {
        mHasNextReturnedTrue = true;
        return true;
      } else
        return false;
    }
  }

  public AList nextAList() {

    // The previous document's stream is closed before the next is handed out, so streams from
    // earlier calls are no longer readable; a close failure surfaces as FileCloseException.
    if (mPreviousData != null) {
      try {
        mPreviousData.close();
      } catch (IOException e) {
        LOGGER.warning("throw FileCloseException because of e=" + e);
        throw new FileCloseException(0, e);
      }
    }

    final AList result;
    synchronized (mQueue) {

      mQueue.notify();

      while (mQueue.size() == 0)
      // if the producer is done and nothing is left, interrupt ourselves
      // so the wait below ends with an exception
      {
        if (mQueue.size() == 0 && mProducerDone)
          Thread.currentThread().interrupt();

        try {
          mQueue.wait();
        } catch (InterruptedException e) {
          LOGGER.warning("throw TaskInterruptedException because of "
              + e);
          throw new TaskInterruptedException(1, e);
        }
      }
      // Taking a document clears the promise made by hasNext, so close may discard everything
      // still queued.
      mHasNextReturnedTrue = false;
      result = (AList) mQueue.removeFirst();

      if (mQueue.size() == 0 && mProducerDone)
      // queue drained after the producer finished, wake up any waiters
      {
        mQueue.notifyAll();
      }
    }

    // Remembered so the next call can close it; the size is the count attached by addToQueue.
    mPreviousData = result.getInputStream(DATA);
    mPreviousSize = result.getInt(SIZE);
    return result;
  }

	public Object next()
	{
		return nextAList();
	}
	
	public void remove()
	{
		X.noimpl();
	}
	
  public OutputStream getOutputStream() throws IOException {
    // Allowed only until close; the same stream object is returned on every call.
    X.checkstate(!mProducerDone, "Producer has already closed");

    return mISF;
  }

  public void addToQueue(AList result) throws IOException
  {
    X.checkstate(!mProducerDone, "Producer has already closed");

    // What was written to the shared stream since the previous document becomes this document's
    // DATA and SIZE, so write the bytes first, then call this once per document.
    ISFactoryOutputStream.InputStreamAndSize iss = mISF.done();
    
    result.putInputStream(DATA, iss.in);
    result.putInt(SIZE, iss.size);
    
    synchronized (mQueue) {
      mQueue.addLast(result);

      // A consumer waits only while the queue is empty, so a wake-up is sent only when the queue
      // goes from empty to one document.
      if (mQueue.size() == 1) {
        mQueue.notify();
      }
    }
  }
	
  public void close(boolean discard) {
    synchronized (mQueue) {

      mProducerDone = true;

      // Wakes a consumer blocked on the empty queue so it sees that no more documents will come.
      if (mQueue.size() == 0) {
        mQueue.notify();
      }
      else if (discard || mConsumerDone) {
        // Close the streams of queued documents that will not be consumed

        int toLeave = (!mConsumerDone && mHasNextReturnedTrue ? 1 : 0);
        // Example: three queued, hasNext already returned true, consumer still active: toLeave is
        // 1, the two newest are closed and removed, and mItemsDropped becomes true.
        mItemsDropped = mItemsDropped || mQueue.size() > toLeave;

        while (mQueue.size() > toLeave) {
          // Leave one document if hasNext already promised it to the consumer
          AList document = (AList) mQueue.removeLast();
          InputStream in = document.getInputStream(DATA);

          try {
            in.close();
          } catch (IOException e) {
            throw new FileCloseException(0, e);
          }
        }
      }
    }
  }

	/**
	 * Waits until the consumer is done; returns true if the queue was fully consumed.
	 */
	public boolean waitUntilDone() throws InterruptedException
	{
		// Must be called after close.
		X.checkstate(mProducerDone, "Producer has already closed");
		synchronized (mQueue)
		{
			// Woken by done, which notifies on the queue.
			while (!mConsumerDone)
			{
				mQueue.wait();
			}
			// True only if every document was taken by nextAList and none was discarded by close
			// or done.
			return mQueue.size() == 0 && !mItemsDropped;
		}
	}

  /**
   * Called by the reading (consuming) thread when it is finished
   */
  public void done() {
    synchronized (mQueue) {
      mConsumerDone = true;

      // If the producer has also finished, the leftovers can never be read, so their streams are
      // closed and they count as dropped.
      if (mProducerDone) {
        mItemsDropped = mItemsDropped || mQueue.size() != 0;
        while (mQueue.size() != 0) {
          AList document = (AList) mQueue.removeLast();
          InputStream in = document.getInputStream(DATA);
          try {
            in.close();
          } catch (IOException e) {
            throw new FileCloseException(0, e);
          }
        }
      }
      // Wakes a thread in waitUntilDone.
      mQueue.notify();
    }
  }

	protected boolean importAccounts()
	{
		return mImportAccounts;
	}
	
	protected boolean importFolders()
	{
		return mImportFolders;
	}
	
	protected boolean importMessages()
	{
		return mImportMessages;
	}
	
	protected boolean importRules()
	{
		return mImportRules;
	}
	
	protected boolean importContacts()
	{
		return mImportContacts;
	}

	protected boolean importCalendar()
	{
		return mImportCalendar;
	}
	
	/**
	 * Encodes the value as one or more RFC 2047 Base64 encoded words in the given charset,
	 * splitting at whitespace where possible.
	 */
	private static byte[] encode(CharsetEncoder e, String name, String value) throws IOException
	{
		// Leading and trailing whitespace is dropped before splitting.
		value = value.trim();
		{
			byte[] pre = new StringBuffer().append("=?").append(name).append("?B?").toString().getBytes();
			byte[] post = "?= ".getBytes();
            // An encoded word may be at most 75 characters, so the prefix "=?charset?B?" and the
            // suffix "?= " are subtracted first. For UTF-8 that is 75-10-3 = 62 bytes of Base64.
            // This holds 46 raw bytes, giving maxChars = 46/3 = 15 at three bytes per char.
            final int avail = 75 - pre.length -post.length;
			// For ISO-8859-1 the prefix "=?ISO-8859-1?B?" is 15 bytes, so avail is 57, 57*3/4 is
			// 42, and maxChars is 42 at one byte per char.
			int maxChars = (int)((avail*3/4)/e.maxBytesPerChar());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			do {
				String toEncode;
				if (value.length() > maxChars)
				{
					int p = maxChars;
					// Scans back from index maxChars for whitespace; a break at p above 0 ends
					// this word before the space and the rest resumes after it. With no
					// whitespace, or only at index 0, the whole remainder goes into one word
					// whatever its length.
					while (p >= 0 && !Character.isWhitespace(value.charAt(p)))
					{
						p -= 1;
					}
					if (p > 0)
					{
						toEncode = value.substring(0, p);
						value = value.substring(p + 1);
					}
					else
					{
						toEncode = value;
						value = null;
					}
				}
				else
				{
					toEncode = value;
					value = null;
				}
				CharBuffer cb = CharBuffer.wrap(toEncode);
				// The encoded buffer's backing array may be longer than the bytes produced, so
				// only up to its limit is Base64 encoded.
				ByteBuffer bb = e.encode(cb);
				bos.write(pre);
				bos.write(Base64Encoder.encode(bb.array(),
						  0, bb.limit()));
				// Every word, including the last, is followed by a space, and words carry no other
				// separator.
				bos.write(post);
			} while (value != null);
			return bos.toByteArray();
		}
	}

    private static String transform(String in)
    {
        // The buffer is created only at the first control character, copying the unchanged prefix,
        // so a string without control characters is returned as the same object.
        StringBuffer sb = null;
        for (int i = 0; i < in.length(); i++)
        {
            final char c = in.charAt(i);
            
            if (Character.isISOControl(c))
            {
                if (sb == null)
                {
                    sb = new StringBuffer();
                    if (i != 0)
                    {
                        sb.append(in.substring(0,i));
                    }
                }
                // Each control character, CR and LF included, becomes one space, so the value
                // cannot break the header line; a tab between a and b gives "a b".
                sb.append(' ');
            }
            else if (sb != null)
            {
                sb.append(c);
            }
        }
        return sb != null ? sb.toString() : in;
    }
    
	public static void writeHeader2(OutputStream out, String hname, String hvalue) throws IOException
	{
        // Strips control characters first, then writes exactly as writeHeader does.
        writeHeader(out, hname, transform(hvalue));
	}
	
	/**
	 * Static synchronized because the three shared encoders keep state between calls; each is
	 * reset after use.
	 */
	public static synchronized void writeHeader(OutputStream out, String hname, String hvalue) throws IOException
	{
        // Header names must be pure ASCII; otherwise a RuntimeException is thrown and nothing is
        // written.
        if (mAsciiEncoder.canEncode(hname))
        {
            ByteBuffer bb = mAsciiEncoder.encode(CharBuffer.wrap(hname));
            mAsciiEncoder.reset();
            // Copied to an exact-size array because the encoder's backing array can be longer than
            // its limit.
            byte[] name = new byte[bb.limit()];
            System.arraycopy(bb.array(), 0, name, 0, name.length);

            byte[] value;
            // The value is written as is if ASCII, else as encoded words in ISO-8859-1 when every
            // char fits, else in UTF-8.
            if (mAsciiEncoder.canEncode(hvalue))
            {
                ByteBuffer bb1 = mAsciiEncoder.encode(CharBuffer.wrap(hvalue));
                mAsciiEncoder.reset();
                value = new byte[bb1.limit()];
                System.arraycopy(bb1.array(), 0, value, 0, value.length);
            }
            else if (mISO8859_1Encoder.canEncode(hvalue))
            {
            	value = encode(mISO8859_1Encoder, "ISO-8859-1", hvalue);
            	mISO8859_1Encoder.reset();
            }
            else
            {
            	value = encode(mUTF8Encoder, "UTF-8", hvalue);
            	mUTF8Encoder.reset();
            }
            
            // Checked after encoding but before anything is written, so a rejected header leaves
            // the output untouched.
            if (name.length > 498) // 500 per rfc2822 including " " and trailing \r\n
            {
                String emsg = "header name too long: " + hname;
                LOGGER.warning(emsg);
                throw new RuntimeException(emsg);
            }
            
            out.write(name);
            out.write(COLON);
            // Counts bytes already on the current line.
            int written = name.length + COLON.length;
            
            int toWrite = value.length; // the final CRLF is not counted
            int pos =0;
			
            // The usual limit of 78 holds unless the name and colon leave no room, then the line
            // may reach twice their length plus 2: an 80-byte name gives written 82 and a limit of
            // 166.
            int effective_BYTES_PER_LINE = (BYTES_PER_LINE > written+2)?BYTES_PER_LINE:2*written+2;
			
            // Fold the value at spaces; each continuation line starts with the space
            while ((written + toWrite) > effective_BYTES_PER_LINE) {
            	
                // The loop condition keeps i inside the value. Scanning back stops above pos
                // because a continuation line starts with its own space, and breaking there would
                // emit an empty line. For Subject, written is 9, so the first candidate break is
                // index 69.
                int i = pos + (effective_BYTES_PER_LINE - written);
                while (i > pos && value[i] != ' ')
                {
                    i -= 1;
                }
                if (i == pos) // no soft break found, so extend to next break, if any
                {
                    // No space before the limit: break at the first space after it instead, giving
                    // a longer line.
                    i = pos + (effective_BYTES_PER_LINE - written) +1;
                    while (i < value.length && value[i] != ' ')
                    {
                        i += 1;
                    }
                }

                if (i >= value.length || i < 0 || value[i] != ' ')
                {
                    // give up and write the unbreakable (no whitespace!) line
                    break;
                }
                out.write(value, pos, i-pos);
                out.write(CRLF);
                // The space stays at the start of the next line as folding whitespace, and that
                // line counts from zero.
                pos = i;
                toWrite = value.length - i;
                written = 0;
            }
            
            // rfc822 limits a line to 998 characters
            int beyondLineLimit = (value.length - pos - (998 - written));
            // Only logged; the remainder is still written in full. Values over 60 chars appear as
            // their first and last 25 chars around "[...]".
            if (beyondLineLimit > 0) {
            	String valString = new String(value);
            	String valStringClip = null;
            	int cut = 25;
            	if (valString.length() > (2*cut) + 10) {
            		valStringClip =
            				valString.substring(0, cut) + "[...]" + valString.substring(valString.length() - cut);
            	} else {
            		valStringClip = valString;
            	}
            	LOGGER.warning("rfc822 required line length exceeded by "+beyondLineLimit+
            			" bytes by header "+new String(name)+":"+valStringClip);
            }
            out.write(value, pos, value.length - pos);
            out.write(CRLF);
        }
        else
        {
            String emsg = "Cannot encode header name: "+hname;
            LOGGER.warning(emsg);
            throw new RuntimeException(emsg);
        }
	}
	
	protected void cancel()
	{
		// Raised by the output stream wrapper when a write is interrupted.
		mCancel = true;
	}
	
	protected boolean isCancelled()
	{
		return mCancel;
	}	
	
	/**
	 * Turns an InterruptedIOException from either array write into the cancel flag instead of an
	 * exception, so the producer learns of it through isCancelled.
	 */
	public class ImporterISFactoryOutputStream extends ISFactoryOutputStream
	{
		public void write(byte[] b, int off, int len) throws IOException
		{
			try
			{
				super.write(b, off, len);
			}
			catch (InterruptedIOException ie)
			{
				cancel();
			}
		}
		public void write(byte[] b) throws IOException
		{
			try
			{
				super.write(b);
			}
			catch (InterruptedIOException ie)
			{
				cancel();
			}
		}
		
	}

    private static class AsciiEncoder extends CharsetEncoder
    {
        protected AsciiEncoder()
        {
            super(Charset.forName("US-ASCII"), 1.0f, 1.0f);
        }
        
        protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out)
        {
            X.noimpl();
            return null;
        }
    }
}
