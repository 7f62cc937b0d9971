/*
 * Reads an Internet mail message or MIME part lazily from one stream wrapped in a
 * DelimitedInputStream. Header lines are parsed on first demand into a list of Header objects,
 * with continuation lines joined and names canonized. Content-Type, Content-Transfer-Encoding and
 * Content-Disposition are then read from the first matching header. getBodyParts picks a
 * sub-stream by media type: one nested CompoundDoc for message/rfc822, one CompoundDoc per
 * boundary-delimited part for multipart, otherwise a single SimpleDoc. Every part reads the same
 * underlying input, so a part must be finished or closed before the next is read. The body-part
 * stream must also be closed before this document, and getBodyParts may be called only once.
 */
package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.CheckDelimiterSuffix;
import st.ata.io.DelimitedInputStream;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.error.FileReadException;
import st.ata.util.FPGenerator;
import st.ata.util.Text;
import st.ata.util.TextPool;
import st.ata.util.X;

public class CompoundDoc extends Doc implements DocConstants {
    private static Logger mLogger = Logger.getLogger("st.ata.mc.doc.CompoundDoc");
    private static final Text DATE_TEXT = new Text("Date");

    /**
     * Cached result of getDate; once set, later calls return it without reading headers again.
     */
    private Date mDate;
    /**
     * Set by the first getDate call; false only when neither a Date nor a parseable Received
     * header gave a date and the current time was used.
     */
    private boolean mHasSendOrRecvDate;
    /**
     * Position in this array is the value of mMType set by setMType, so 5 means multipart and 6
     * means message; 7 stands for any type not listed.
     */
    static Text[] mMediaTypes = new Text[7];
    static { mMediaTypes[0] = TEXT; mMediaTypes[1] = IMAGE; mMediaTypes[2] = AUDIO;
        mMediaTypes[3] = VIDEO; mMediaTypes[4] = APPLICATION; mMediaTypes[5] = MULTIPART;
        mMediaTypes[6] = MESSAGE; }
    /**
     * Compared against stored header names, which addHeader has canonized, so this must be in that
     * canonical spelling.
     */
    static Text BCC = new Text("Bcc");


    protected final DelimitedInputStream mDis;  // = mIn


    public InputStream getRawBody() throws IOException {
	// Headers precede the body in the shared input, so they are parsed, and so consumed, before
	// the body stream is handed out.
	if (! mHeaderParsed) { parseHeaders(); }
	return super.getRawBody();
    }

    /**
     * Instance counts, updated only inside a lock on getClass() in the constructors and in close.
     */
    private static int mOpenCount = 0;
    private static int mCloseCount = 0;

    /**
     * Linear scan in arrival order; getHeaderCount forces a full header parse first. aName must
     * match the canonized stored name, and the value passes through ISOParser.parse. Returns null
     * when no header matches.
     */
    public String getFirstHeader(Text aName) throws IOException {
	int l = getHeaderCount();
	for(int i=0;i<l;i++) {
	    Header h = (Header)mHeaders.get(i);
	    if (aName.equals(h.name)) { return ISOParser.parse(h.value); }
        }
	return null;
    }
    /**
     * Like getFirstHeader but keeps every match in order; returns an empty list, never null, when
     * none match.
     */
    public ArrayList getHeaderValues(Text aName) throws IOException {
	int l = getHeaderCount(); ArrayList values = new ArrayList();
	for(int i=0;i<l;i++) {
	    Header h = (Header)mHeaders.get(i);
	    if (aName.equals(h.name)) { values.add(ISOParser.parse(h.value)); }
        }
	return values;
    }

    /**
     * Joins all values of a repeated header with commas, e.g. two To headers "a@x" and "b@y" give
     * "a@x,b@y". Returns null rather than an empty string when the header is absent.
     */
    public String getAddressHeaders(Text aName) throws IOException {
        ArrayList addressList = getHeaderValues(aName);
        if (addressList.size() != 0) {
            StringBuffer addressString = new StringBuffer();
            
            Iterator arrayListIterator = addressList.iterator();
            addressString.append(arrayListIterator.next());
            while (arrayListIterator.hasNext()) {
                addressString.append("," + (String) arrayListIterator.next());
            }
            return addressString.toString();
        } else {
            return null;
        }
    }
    
    

    /**
     * Any count or lookup first reads all headers up to the blank line.
     */
    public int getHeaderCount() throws IOException {
	if (! mHeaderParsed) { parseHeaders(); }
	return mHeaders.size();
    }

    /** Return an iterator over all headers. */
    public HeaderIterator getHeaders() throws IOException {
	return (HeaderIterator) new HdrItr1(); }

    /** Return an iterator over all headers with name aName. @param aName Canonical name. */
    public HeaderIterator getHeaders(Text aName) throws IOException {
	return (HeaderIterator) new HdrItr2(aName); }

    private final static Text FROM = new Text("From");  // There should be only one, if not - first one counts.
    /**
     * To and Cc may repeat and are joined through getAddressHeaders; From, Subject and Date use
     * only the first occurrence.
     */
    private final static Text TO = new Text("To");
    private final static Text CC = new Text("Cc");
    private final static Text SUBJECT = new Text("Subject");  // One.
    private final static Text DATE = new Text("Date");  // One.

    /* Splits a string of addresses separated by , into EmailAddress 
     */
    public  EmailAddress[] getAddresses(Text header, boolean multipleHeader) throws IOException {
        EmailAddressParser p = new EmailAddressParser();
        
        // With multipleHeader set, every occurrence is joined first; otherwise only the first
        // header is parsed.
        String value = (multipleHeader ? getAddressHeaders(header) : getFirstHeader(header));
        if (value != null) {
            EmailAddress address = null;
            ArrayList addresses = new ArrayList();
            try {
                p.reset(value);
                // Each address returned by the parser is cloned before it is stored.
                while((address = p.getNext()) != null) {
                    addresses.add(address.clone());
                }
            } catch (ParseException e) {
                if (mLogger.isLoggable(Level.WARNING)) {
                    mLogger.warning("Illegal address for " + header + '(' + value + ')' 
                                    + " " + e.getMessage());
                }
                // A parse error anywhere in the value discards the whole header: null is returned,
                // never a partial array.
                return null;
            }
            EmailAddress[] retVal = (EmailAddress[]) 
                addresses.toArray(new EmailAddress[addresses.size()]);
            return retVal;
        } else {
            return null;
        }
    }


    /**
     * Gives the headers rebuilt as CRLF-terminated lines, folded to about 80 columns, followed by
     * the raw body bytes.
     */
    public InputStream getRFC2822Stream(boolean suppressBcc) {
	return (InputStream) new RFC2822Stream(suppressBcc); }
    /**
     * The whole header block is built in memory by the constructor; the body stream is opened only
     * when reading passes the end of that block.
     */
    private class RFC2822Stream extends InputStream {
	private byte[] mBuffer;  // Rep of string buffer of headers in RFC2822 format
	private int mPos;  // Next char in mBuffer to return
	private int mLast; // Next free char in mBuffer
	InputStream mBody;  // Non null if body stream opened.
	public RFC2822Stream(boolean suppressBcc) {
	    // The buffer starts at 1024 bytes and doubles through need whenever a write would not fit.
	    mBuffer = new byte[1024]; mLast = 0; mPos = 0;
            try {
                HeaderIterator it = CompoundDoc.this.getHeaders();
                while(it.hasNext()) {
                    Header hdr = (Header) it.nextHeader();
                    Text name = hdr.name;
                    if (suppressBcc && name.equals(CompoundDoc.BCC)) {
                        continue;
                    }
                    Text value = hdr.value;
                    addToBuffer(name); need(2); mBuffer[mLast++] = ':'; mBuffer[mLast++] = ' ';
                    // Name, value, ": " and CRLF give the extra 4; e.g. "Subject" (7) with a
                    // 60-byte value gives 71, which stays on one line.
                    int len = name.length() + value.length() + 4;
                    if (len < 80) {
                        addToBuffer(value);
                    } else {
                        // Room left on the first line after the name; for "Subject" this is 80 - 2
                        // - 7 = 71. A name of 78 bytes or more leaves none.
                        int linelength = 80 - 2/*CrLf*/ - name.length();
                        if (linelength <= 0) {
                            // Folding not possible.
                            // Start the value on a continuation line.
                            linelength = 80 - 3/*"\r\n\t"*/;
                            need(3); mBuffer[mLast++] = '\r'; mBuffer[mLast++] = '\n'; mBuffer[mLast++] = '\t';
                        }
                        // A separate Text over the same bytes, so advancing t.start while folding
                        // leaves hdr.value unchanged.
                        Text t = new Text(value.buf, value.start, value.end);
                        
                        // Fold at the last unquoted blank within the line length.
                        while(t.length() > linelength) {
                            // Finds the last blank outside double quotes within the first
                            // linelength bytes; pos stays at t.start when there is none, or when
                            // the only blank is the first byte.
                            int pos = t.start; boolean inQuote = false;
                            for(int i=t.start;i<t.start+linelength;i++) {
                                if (t.buf[i] == '"') { inQuote = !inQuote; }
                                else if(!inQuote && (t.buf[i] == ' ')) { pos = i; }
                            }
                            if (pos == t.start) {
                                // Unfoldable line: keep the rest on one line,
                                // even if that exceeds the line length.
                                break;
                            }
                            // The blank at pos is dropped: the segment before it is written, the
                            // rest resumes after "\r\n\t", and later lines get 77 bytes of room.
                            addToBuffer(new Text(t.buf, t.start, pos));
                            t.start = pos + 1; linelength = 80 - 3/*"\r\n\t"*/;
                            need(3); mBuffer[mLast++] = '\r'; mBuffer[mLast++] = '\n'; mBuffer[mLast++] = '\t';
                        }
                        // The remaining tail, which fits, or which could not be folded, closes the
                        // value.
                        addToBuffer(t);
                    }
                    need(2); mBuffer[mLast++] = '\r'; mBuffer[mLast++] = '\n';
                }
            } catch(IOException e) {
                // The constructor declares no checked exceptions, so a read failure during header
                // parsing is rethrown as FileReadException.
                throw new FileReadException(0, e, "CompoundDoc");
            }
	    // The empty line separates the header block from the body that read appends.
	    need(2); mBuffer[mLast++] = '\r'; mBuffer[mLast++] = '\n';  // Mark end of headers.
	    mBody = null;
	}
	private void expandBuffer() {
	    byte[] newBuf = new byte[2*mBuffer.length]; System.arraycopy(mBuffer,0,newBuf,0,mLast);
	    this.mBuffer = newBuf;
	}
	// Assert that at least len unused characters can be copied/filled
	// into this.mBuffer
	private void need(int len) { while (mBuffer.length - mLast < len) { expandBuffer(); } }
	private void addToBuffer(Text t) {
	    need(t.length()); System.arraycopy(t.buf,t.start,mBuffer, mLast,t.length()); mLast += t.length();
	}
	public int read() throws IOException {
	    // Masking returns the byte as 0 to 255, so a 0xFF byte is not mistaken for the -1
	    // end-of-stream value.
	    if (mPos < mLast) { return mBuffer[mPos++] & 0xff; }
	    if (mBody == null) { mBody = CompoundDoc.this.getRawBody(); }
	    return mBody.read();
	}
	/**
	 * Copies what is left of the header block first, then fills the rest of the request from the
	 * body in the same call. E.g. 10 header bytes left and len 100: 10 are copied, then up to 90
	 * are asked from the body. If the body is already at its end, the 10 are still returned; -1
	 * comes only when nothing was copied.
	 */
	public int read(byte[] buf, int start, int len) throws IOException {
	    int n = 0;
	    if (mPos < mLast) {
		n = (len < mLast-mPos) ? len : (mLast - mPos);
		System.arraycopy(mBuffer, mPos, buf,start, n);
		len -= n; mPos += n;
		if (len == 0) { return n; }
		start = start + n;
	    }
	    if (mBody == null) { mBody = CompoundDoc.this.getRawBody(); }
	    int r = mBody.read(buf,start,len);
	    if (r < 0) { return (n > 0) ? n : -1; }
	    return n + r;
	}
	/**
	 * Only a body stream that was actually opened is closed; the header buffer needs no cleanup.
	 */
	public void close() throws IOException { if (mBody != null) { mBody.close(); } }
    }

    /**
     * Yields exactly one nested CompoundDoc that reads the enclosed message from the same mDis;
     * every later call returns null.
     */
    private class MessageDocStream implements InternalDocStream {
	private boolean mDone = false;
	private CompoundDoc mPreviousResult = null;
	public MessageDocStream() {}
	public Doc nextDoc() {
	    if (mDone) { return null; }
	    mDone = true;
	    return new CompoundDoc(false,mDis,1024);
	}
	public void close() throws IOException {
	    mDis.flush(); mDone = true;
	}
        public String name() {
            return null;
        }
    }

    /**
     * Yields one CompoundDoc per part between occurrences of mBoundary, which parseCTParams stores
     * with a leading "\n--".
     */
    private class MultipartDocStream implements InternalDocStream {
	private boolean mDone = false;
	private CompoundDoc mPreviousResult = null;
	public MultipartDocStream() {
            // mBoundary begins with a newline, so pushing one back lets a boundary on the first
            // body line, which has no newline before it, still match.
            mDis.pushBack((byte) '\n');
	    mDis.pushDelimiter(mBoundary);
	}
	public Doc nextDoc() throws IOException {
	    if (mDone) { return null; }
	    // All parts read from the same mDis, so the previous part is closed before the stream
	    // looks for the next boundary.
	    if (mPreviousResult != null) { mPreviousResult.close(); }
	    CompoundDoc result;
            if (!mDis.popAndMaybePushDelimiter()) {
		// Boundary couldn't be found.
                mDone = true; result = null;
	    } else {
		// The rest of the boundary line tells a closing delimiter, which continues with "--",
		// apart from an ordinary part separator.
		Text restOfLine = mDis.readLine();
		if (restOfLine != null && 2 <= restOfLine.length() && restOfLine.buf[restOfLine.start] == '-' && restOfLine.buf[restOfLine.start+1] == '-') {
		    // End sequence "--" found: the last part is done.
		    result = null; mDone = true;
                    // Balances the pushDelimiter done in the constructor once the closing boundary
                    // is reached.
                    mDis.popDelimiter();
		} else {
		    // In multipart/digest a part with no Content-Type defaults to message/rfc822, which
		    // the aMessage flag passes to doParseContentType.
		    result = new CompoundDoc(mMediaSubtype.equals(DIGEST),mDis,1024);
		}
	    }
	    // Kept so the next nextDoc call or close can close the part handed out now.
	    mPreviousResult = result;
	    return result;
	}
	/**
	 * Closes any open part, then skips the remaining parts up to the closing boundary, or until no
	 * boundary is found, so the enclosing stream is left past this multipart.
	 */
	public void close() throws IOException {
	    if (mPreviousResult != null) { mPreviousResult.close(); }
            mPreviousResult = null;
	    if (! mDone) {
                // Skip the remaining parts up to the closing boundary.
                while(mDis.popAndMaybePushDelimiter()) {
                    Text restOfLine = mDis.readLine();
		    if (restOfLine != null && 2 <= restOfLine.length() && restOfLine.buf[restOfLine.start] == '-' && restOfLine.buf[restOfLine.start+1] == '-') {
			// End sequence "--" found.
			mDis.popDelimiter();
			break;
		    }
                }
		mDone = true;
            }
	}
        public String name() {
            return null;
        }
    }

    /**
     * Wraps the whole remaining body as one SimpleDoc, returned once and built from the media
     * type, encoding, filename and charset fields.
     */
    private class SinglepartDocStream implements InternalDocStream {
	private boolean mDone = false;
	private SimpleDoc mSimpleDoc;
	public SinglepartDocStream() {
	    try {
		// The SimpleDoc is built from these fields, so both must be parsed before it is
		// constructed.
		if (! mContentTypeParsed) { parseContentType(); }
		if (! mContentEncodingParsed) { parseContentEncoding(); }
            } catch (IOException e) {
		    throw new FileReadException(0, e, "SinglepartDocStream");
            }
	    mSimpleDoc = new SimpleDoc(mDis,mMType,mMediaType,mMediaSubtype,
				       mFilename,mContentEncoding,mCharset);
        }
	public Doc nextDoc() throws IOException {
	    if (mDone) { return null;  }
	    mDone = true; return mSimpleDoc;
	}
	public void close() throws IOException {
            // Nulling the reference makes a second close a no-op.
            if (mSimpleDoc != null) {
                mSimpleDoc.close();
                mSimpleDoc = null;
            }
        }
        public String name() {
            return null;
        }
    }

    /**
     * Adds close so CompoundDoc.close can finish the streams it created; the empty anonymous
     * stream for multipart without a boundary does not implement it and is skipped.
     */
    private interface InternalDocStream extends DocStream {
	void close() throws IOException;
    }

    /**
     * Chooses the part stream by mMType and records it in mDocStream so close can close it; the
     * checkstate guard makes a second call fail.
     */
    public DocStream getBodyParts() {
	X.checkstate(! mBodySeen, "Cannot scan the document more than once");
	try {
	    if (! mHeaderParsed) { parseHeaders(); }
	    parseContentType();
        } catch (IOException e) {
	    throw new FileReadException(0, e, "DocStream");
        }
	mBodySeen = true;
	// mMType is an index into mMediaTypes: 5 = multipart, 6 = message.
	if (mMType != 5) {
	    // A message type with any subtype other than rfc822 falls through to the single-part case.
	    if (mMType == 6 &&
		mMediaSubtype.equals(RFC822)) {
		mDocStream = (DocStream) new MessageDocStream();
	    } else {  // Treat any other one, even those with unknown type, as a singlepart.
		mDocStream = (DocStream) new SinglepartDocStream();
	    }
	} else {
	    if (mBoundary != null) { mDocStream = (DocStream) new MultipartDocStream(); }
	    // Multipart without a boundary: no parts.
            else { mDocStream = new DocStream() {
                    public Doc nextDoc() { return null; }
                    public String name() { return null; }
                }; }
	}
	return mDocStream;
    }
    
    // The stream of subdocs consumes the input of this document,
    // therefore it has to be closed before the CompoundDoc is closed.
    private DocStream mDocStream;

    /**
     * The part stream is closed before super.close because it reads from the same input this
     * document owns.
     */
    public void close() throws IOException {
	if (mDocStream != null && mDocStream instanceof CompoundDoc.InternalDocStream) {
	    ((CompoundDoc.InternalDocStream)mDocStream).close();
	    mDocStream = null;
	}
	super.close();
        synchronized(getClass()) { mCloseCount++; }
    }

    private boolean mIsMessage;  // If null content type, then whether this doc is in a message/rfc822 or digest.
    /**
     * True once the blank line or end of input ending the headers has been reached, or from
     * construction for a document without headers.
     */
    private boolean mHeaderParsed;
    private boolean mBodyDone;
    private Vector mHeaders;  // Array of Header's, may include duplicates.
    private Text mCurLine;  // Keeps the next line.
    /**
     * parseNextHeader copies header lines into this pool; each Header's name and value are Text
     * views into the buffer that doneAndClose returns.
     */
    private TextPool mTextPool;  // Stores Strings.

    /**
     * Tried in this order by parseDate; the first format that parses a leading part of the string
     * wins. Forms with a zone come before the same form without one, so the zone is read rather
     * than left as trailing text.
     */
    private static SimpleDateFormat formats[] = {
        new SimpleDateFormat("EEE, d MMM yy HH:mm:ss Z"),
        new SimpleDateFormat("EEE, d MMM yy HH:mm:ss"),
        new SimpleDateFormat("EEE, d MMM yy HH:mm Z"),
        new SimpleDateFormat("EEE, d MMM yy HH:mm"),
        new SimpleDateFormat("d MMM yy HH:mm:ss Z"),
        new SimpleDateFormat("d MMM yy HH:mm:ss"),
        new SimpleDateFormat("d MMM yy HH:mm Z"),
        new SimpleDateFormat("d MMM yy HH:mm"),
        new SimpleDateFormat("d/M/yy HH:mm"),
        new SimpleDateFormat("EEE M/d/yyyy HH:mm"),
        new SimpleDateFormat("M/d/yy HH:mm:ss"),
        new SimpleDateFormat("EEE d MMM yy HH:mm:ss Z"),

        new SimpleDateFormat("EEE MMM d HH:mm:ss yy"),
        new SimpleDateFormat("EEE MMM d HH:mm:ss yy Z"),
        new SimpleDateFormat("EEE MMM d HH:mm:ss Z yy"),
        new SimpleDateFormat("EEE, MMM yyyy HH:mm:ss"),

        new SimpleDateFormat("EEE dd-MMM-yyyy HH:mm:ss"),
        new SimpleDateFormat("EEE, dd MMM yyyy HH.mm.ss Z"),
        new SimpleDateFormat("EEE MMM dd, yyyy"),
        new SimpleDateFormat("dd-MMM-yyyy"),
        new SimpleDateFormat("MMM dd, yyyy, HH:mm a"),
        
        // W3C date and time formats.
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm Z"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
        new SimpleDateFormat("yyyy-MM-dd"),
        // ISO 8601
        new SimpleDateFormat("yyyyMMdd'T'HHmmss"),
    };

    static {
	// Two-digit years are read as years from 1950 on.
	SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
        Date dt = fmt.parse("01/01/1950",new ParsePosition(0));
	assert dt != null;
        for (int i = 0; i < formats.length; i++) {
	    // Two-digit years fall in the hundred years from 1950, so "99" means 1999 and "49" means
	    // 2049.
	    formats[i].set2DigitYearStart(dt);
        }
    }

    /**
     * Number of Received headers looked at by the last getFirstReceiveDate; reset to 0 on each
     * call and not advanced past the first parseable one.
     */
    public int mReceiveParseDate = 0;

    /**
     * Walks mHeaders by index after forcing a full parse; remove is unsupported, and next wraps
     * IOException in FileReadException.
     */
    private class HdrItr1 implements HeaderIterator {
	int mIndex;
	public HdrItr1() throws IOException {
	    if (! mHeaderParsed) { parseHeaders(); }
	    mIndex = 0;
	}
	public boolean hasNext() { return mIndex < mHeaders.size(); }
	public Header nextHeader() throws IOException {
	    if (mHeaders.size() <= mIndex) { throw new NoSuchElementException(); }
	    return (Header)(mHeaders.get(mIndex++)); }
	public void remove() { throw new UnsupportedOperationException(); }
        public Object next() { 
            try {
                return nextHeader(); 
            } catch (IOException e) {
                throw new FileReadException(0, e);
            }
        }
    }
    private class HdrItr2 extends HdrItr1 {
	private Text mName;
	public HdrItr2(Text aName) throws IOException {
	    super();
	    // aName must already be in canonical form, since stored names are canonized and compared
	    // byte for byte.
	    X.checkargs(Header.isCanonical(aName.buf,aName.start,aName.end));
	    mName = aName;
	    // Skipping forward here stops at the first header whose name equals mName. The
	    // iterator therefore lands only on headers that carry aName.
	    while (mIndex < mHeaders.size() && !((Header)(mHeaders.get(mIndex))).name.equals(mName)) {
		mIndex++; }
	}
	public Header nextHeader() throws IOException {
	    Header result = super.nextHeader();
	    // After returning the current header, moves on to the next match, so the inherited hasNext
	    // is true only while another header named mName remains.
	    while (mIndex < mHeaders.size() && !((Header)(mHeaders.get(mIndex))).name.equals(mName)) {
		mIndex++; }
	    return result;
	}
    }

    /**
     * Nothing is read here; headers are parsed lazily on first use. aMessage makes a part with no
     * usable Content-Type default to message/rfc822, and aTextPoolSize sizes the header text pool.
     */
    public CompoundDoc(boolean aMessage, InputStream aInputStream, int aTextPoolSize) {
	super(new DelimitedInputStream(aInputStream,
                                       new CheckDelimiterImpl()));
        synchronized(getClass()) { mOpenCount++; }
	mDis = (DelimitedInputStream)mIn;  // Shadow mIn of Doc with real type.
	mIsMessage = aMessage;
	mBodyDone = false;
	mTextPool = new TextPool(aTextPoolSize);
	mHeaders = new Vector();
	mHeaderParsed = false;
	mDocStream = null;
        mDate = null;
    }

    /**
     * A top-level document: not inside a message, with an 8192-byte header pool.
     */
    public CompoundDoc(InputStream aInputStream) { this(false,aInputStream, 8192); }

    // Creates a document without headers.
    CompoundDoc(InputStream aInputStream, Text aFilename) throws IOException {
	super(new DelimitedInputStream(aInputStream,
                                       new CheckDelimiterImpl()));
        synchronized(getClass()) { mOpenCount++; }
	mDis = (DelimitedInputStream)mIn;  // Shadow mIn of Doc with real type.
	mIsMessage = false;  // Not used.
	// With headers marked as parsed, no input is read as headers and all of it is body.
	mHeaderParsed = true;
	mBodyDone = false;
	mTextPool = new TextPool(1024);  // No headers.
	mHeaders = new Vector();
	mDocStream = null;
        mDate = null;
    }

    /**
     * A 32-bit fingerprint built from From, To and Cc, Subject, Date and then the raw body, in
     * that order. Absent headers are skipped. Each step keeps the high 32 bits of the long that
     * extend returns. The raw body is read through to its end.
     */
    public int getFP() throws IOException {
	String from = getFirstHeader(FROM);
	String to = getAddressHeaders(TO);
	String cc = getAddressHeaders(CC);
	String subject = getFirstHeader(SUBJECT);
	String date = getFirstHeader(DATE);

	FPGenerator f = FPGenerator.std32; int fp = (int)(f.empty >> 32);
	if (from != null) { fp = (int)(f.extend(fp, new Text(from)) >> 32); }
	if (to != null) { fp = (int)(f.extend(fp, new Text(to)) >> 32); }
	if (cc != null) { fp = (int)(f.extend(fp, new Text(cc)) >> 32); }
	if (subject != null) { fp = (int)(f.extend(fp, new Text(subject)) >> 32); }
	if (date != null) { fp = (int)(f.extend(fp, new Text(date)) >> 32); }

	InputStream in = getRawBody(); byte[] buffer = new byte[4096];
	int total = 0; int n;
	Text t = new Text();
	while((n = in.read(buffer)) > 0) {
	    t.assign(buffer, 0,n); fp = (int)(f.extend(fp,t) >> 32); total += n;
	}
	return fp;
    }

    /** A continuation is a line beginning with SPace, Tab or > and not being empty. */
    public static final boolean isContinuation(Text aLine) {
        // Reads the first byte without a length check, so aLine must not be empty; parseNextHeader
        // only passes non-empty lines.
        byte b = aLine.buf[aLine.start];
	boolean result = (b == ' ') || (b == '\t') || (b == '>');
	if (result) {
	    // Jump over any chars until non-blank, but replace the last one with a space.
	    int start;
	    for(start = aLine.start+1; start < aLine.end; start++) {
                b = aLine.buf[start];
		if (! ((b == ' ') || (b == '\t') || (b == '>'))) { break; }
	    }
	    // Collapses the leading run of blanks, tabs and '>' into one space by rewriting its last
	    // byte and moving start there, e.g. "\t\t  foo" becomes " foo". A line of only such bytes
	    // becomes a single " ".
	    aLine.buf[--start] = ' ';
	    aLine.start = start;
	}
	return result;
    }

    // mCurLine may be empty.
    private boolean parseNextHeader() throws IOException {
	assert (! mHeaderParsed);
	if (mCurLine == null || mCurLine.isEmpty()) {
	    mCurLine = mDis.readLine();
	    if (mCurLine == null || mCurLine.isEmpty()) {
		mHeaderParsed = true; return false;
	    }
	}
	TextPool.OutputStream tps = mTextPool.getOutputStream(mCurLine.length());
	tps.write(mCurLine);
	// The first line that is not a continuation stays in mCurLine and starts the next header.
	while ((mCurLine=mDis.readLine()) != null && !mCurLine.isEmpty()) {
	    if (! isContinuation(mCurLine)) {
		return addHeader(tps.doneAndClose());
	    }
	    tps.write(mCurLine);
	}
	// Here mCurLine == null or mCurLine.isEmpty()
	mHeaderParsed = true;
	return addHeader(tps.doneAndClose());
    }
    void parseHeaders() throws IOException {
	// Stops after the blank line, leaving the input positioned at the start of the body.
	while (! mHeaderParsed) {
	    parseNextHeader();
        }
    }

    void doParseContentEncoding() throws IOException {
        mContentEncodingParsed = true;

        String cte = getFirstHeader(DocConstants.CONTENT_TRANSFER_ENCODING);
        if (cte != null) {
            // The value is lowercased; a missing header means SEVEN_BIT.
            mContentEncoding = new Text(cte.toLowerCase());
        } else { mContentEncoding = SEVEN_BIT; }
    }

    /**
     * E.g. "Multipart/Mixed; boundary=abc" gives media type "multipart", mMType 5, subtype "mixed"
     * and mBoundary "\n--abc". A value without '/' or no header at all gives message/rfc822 when
     * mIsMessage is set, else text/plain.
     */
    void doParseContentType() throws IOException {
	String val = getFirstHeader(CONTENT_TYPE);
	mContentTypeParsed = true;
	if (val != null) {
	    int start = 0; int pos = val.indexOf('/');
	    if (pos != -1) {
		mMediaType = new Text(val.substring(start,pos).trim().toLowerCase());
		// Must run before parseCTParams, which stores a boundary only when mMType is already 5.
		setMType();
		pos++; start = pos;
		pos = val.indexOf(';',pos);
		if (pos == -1) { pos = val.length(); }
		mMediaSubtype = new Text(val.substring(start,pos).trim().toLowerCase());
		// More info: Charset, Boundary.
		if (pos < val.length()) { parseCTParams(val.substring(pos+1)); }
		if (mMType == 5 && mBoundary == null) {
		    // Content type specifies multipart but no boundary value found.
		    mMType = 0; mMediaType = TEXT; mMediaSubtype = PLAIN;
		}
	    } else if(mIsMessage) {
		mMType = 6; mMediaType = MESSAGE; mMediaSubtype = RFC822;
	    } else { // No type given/recognized.
		mMType = 0; mMediaType = TEXT; mMediaSubtype = PLAIN;
	    }
	} else if(mIsMessage) {
	    mMType = 6; mMediaType = MESSAGE; mMediaSubtype = RFC822;
	} else { // No type given/recognized.
	    mMType = 0; mMediaType = TEXT; mMediaSubtype = PLAIN;
	}
    }

    void doParseContentDisposition() throws IOException {
	mContentDispositionParsed = true;
        // 0 when the header is missing or its type is neither inline nor attachment, 1 for inline,
        // 2 for attachment.
        mDispositionType = 0;
        String val;
        if ((val = getFirstHeader(CONTENT_DISPOSITION)) != null) {
            int pos = val.indexOf(';');
            String type = 
                (pos != -1) ? val.substring(0,pos).toLowerCase().trim() : val;
            if (type.equals("inline")) { mDispositionType = 1; }
            else if (type.equals("attachment")) { mDispositionType = 2; }
            if (pos >= 0) {
                parseCDParams(val.substring(pos+1));
            }
        }
    }

    private final boolean addHeader(Text aText) {
	return addHeader(aText.buf, aText.start, aText.end); }
    /**
     * Splits at the first ':'. The name is trimmed and canonized, the value trimmed on both ends.
     * E.g. "  Subject :  hi " stores a name from "Subject" and the value "hi". A line with no ':'
     * stores nothing and returns false.
     */
    private final boolean addHeader(byte[] aBuf, int aStart, int aEnd) {
	Header hdr = new Header();
	int nameStart = aStart = Text.trimLeft(aBuf, aStart,aEnd);
	aStart = Text.find(aBuf, aStart,aEnd,':');
	if (aStart != aEnd) {
	    hdr.name = new Text(aBuf,nameStart,aStart);
            hdr.name.trimRight();
            Header.canonizeHeader(hdr.name);
	    aStart++; aStart = Text.trimLeft(aBuf, aStart,aEnd);
	    aEnd = Text.trimRight(aBuf, aStart,aEnd);
	    hdr.value = new Text(aBuf,aStart,aEnd);
	    mHeaders.add(hdr);
	    return true;
	}
	return false;
    }

    // Parameters: Parameter = String opt(spaces) "=" opt(spaces) (Value | quoted value) (opt(spaces) ";")?
    private void parseCDParams(String in) {
        int start = 0;
        while (start < in.length()) {
            char ch;
            if ((ch= in.charAt(start)) == ';' || Character.isWhitespace(ch)) { start++; continue; }
            int pos; 
            // Stops when no further '=' remains.
            if ((pos = in.indexOf('=',start)) == -1) { return; }
            String attrib = in.substring(start,pos).toLowerCase().trim();
            pos++;
            while (pos < in.length() && Character.isWhitespace(in.charAt(pos))) {
                                                                        pos++; }
            StringBuffer sb = new StringBuffer(); boolean inQuote = false;
            for (; pos < in.length(); pos++) {
                if (in.charAt(pos) == '"') { inQuote = !inQuote; }
                else if(!inQuote && in.charAt(pos) == ';') { break; }
                else { sb.append(in.charAt(pos)); }
            }
            if (FILENAME.equals(attrib)) { mFilename = sb.toString(); return; }
            start = pos;
        }
    }

    /**
     * Takes name into mFilename, charset lowercased into mCharset, and, for multipart only,
     * boundary prefixed with "\n--" into mBoundary. Quoting works as in parseCDParams, e.g.
     * charset="UTF-8"; boundary=xyz gives "utf-8" and "\n--xyz". Each value ends at an unquoted
     * ';' or the end of the string.
     */
    void parseCTParams(String in) {
        for (int start = 0, end = in.length(); start < end; ) {
            char ch;
            // Skip a single separator before the attribute name.
            if ((ch= in.charAt(start)) == ';' || Character.isWhitespace(ch)) { start++; }
            int pos;
            if ((pos = in.indexOf('=',start)) == -1) { return; }
            String attrib = in.substring(start,pos).trim().toLowerCase();
            pos++;
            while (pos < end && Character.isWhitespace(in.charAt(pos))) { pos++; }
            StringBuffer sb = new StringBuffer(); boolean inQuote = false;
            for (; pos < end; pos++) {
                if (in.charAt(pos) == '"') { inQuote = !inQuote; }
                else if(!inQuote && in.charAt(pos) == ';') { break; }
                else { sb.append(in.charAt(pos)); }
            }
            if (NAME.equals(attrib)) { mFilename = sb.toString().trim(); }
            if (CHARSET.equals(attrib)) { mCharset = sb.toString().trim().toLowerCase(); }
            if (mMType == 5 && BOUNDARY.equals(attrib)) {
                mBoundary = new Text("\n--" + sb.toString().trim());
            }
            start = pos;
        }
    }

    // Assumes mediatype is lowercase.
    void setMType() {
	for(int i=0;i<mMediaTypes.length;i++) {
            if (mMediaType.equals(mMediaTypes[i])) { this.mMType = i; return; }
        }
	this.mMType = 7;  // Not one of mMediaTypes.
    }

    /**
     * Returns the sending or receiving date of this mail, never null.
     * The date is taken from the first parseable Received header
     * and the Date header.
     * We return current-date if there is none.
     * @see #hasSendOrRecvDate()
     */
    public Date getDate() throws IOException {
        // mDate is set on the first call, so mHasSendOrRecvDate keeps the value set then.
        if (mDate != null) {
            return mDate;
        }
        mHasSendOrRecvDate = true;
        Date sendDate = null; Date currDate  = new Date();
        Date recvDate = getFirstReceiveDate();
        String d = getFirstHeader(DATE_TEXT);
        if (d != null) {
            sendDate = parseDate(d);
        }
        // Pick the send date if it lies at most 15 days before the receive date,
        // otherwise the receive date.
        if (recvDate != null && sendDate == null) {
            mDate = recvDate;
        } else if (recvDate == null && sendDate != null) {
            mDate = sendDate;
        } else if (recvDate != null && sendDate != null) {
            boolean atmost15daysbefore = sendDate.before(recvDate) 
                && sendDate.after(new Date(recvDate.getTime()-(15 * 86400000 )));
            mDate = (atmost15daysbefore ? sendDate : recvDate);
        } else {
            mDate = currDate;
            mHasSendOrRecvDate = false;
        }
        return mDate;
    }

    public boolean hasSendOrRecvDate() {
        return mHasSendOrRecvDate;
    }
    
    /**
     * Returns the send or first received date as per <code>getDate()</code> 
     * if it exists or the creation date otherwise.
     * Calling <code>hasSendOrRecvDate()</code> after this method call
     * would indicate if the creation date was returned
     * @param creationTime
     * @return Date
     * @throws IOException
     * @see #getDate()
     */
    public Date getResolvedDate(long creationTime) throws IOException {
        // creationTime is milliseconds since the epoch; it is returned only when getDate had to
        // fall back to the current time.
        Date creationDate = new Date(creationTime);
        Date sendOrRecvDate = getDate();
        return (mHasSendOrRecvDate ? sendOrRecvDate : creationDate);
    }

    /**
     * Static and synchronized because the shared SimpleDateFormat instances hold parse state. One
     * ParsePosition is reused, since a failed parse leaves its index at 0. Trailing text after a
     * match is ignored. Returns null, after logging, when no format matches.
     */
    private static synchronized Date parseDate(String s) {
        Date rc = null;
        ParsePosition pos = new ParsePosition(0);
        for(int i=0;i<formats.length;i++) {
            rc = formats[i].parse(s,pos);
            if (pos.getIndex() != 0) { break; }
        }
        if (pos.getIndex() == 0) {
            mLogger.info("Bad date format " + s);
        }
        return rc;
    }

    /**
     * Returns the first parseable date among the Received headers, taken from the text after the
     * last ';' in each. E.g. "from a by b; <date>" is parsed from "<date>". Headers without ';'
     * are logged and skipped. Returns null when none parse.
     */
    private Date getFirstReceiveDate() throws IOException {
	if (! mHeaderParsed) { parseHeaders(); }
	int l = mHeaders.size();
        Date d = null;
        mReceiveParseDate = 0;
	for(int j=0;j<l;j++) {
	    Header h = (Header)mHeaders.get(j);
	    if (h.name.equals(RECEIVED_HEADER)) { 
                mReceiveParseDate++;
                Text odt = h.value;
                if (odt != null) {
                    int lastSemiColon = odt.lastIndexOfByte((byte) ';');
                    // A position before odt.start means the value has no ';'.
                    if (lastSemiColon < odt.start) {
                        mLogger.info("Bad Received header format:" + lastSemiColon
                                     +  ": " + odt);
                        continue;
                    }
                    Text dt = new Text(odt.buf, lastSemiColon + 1, odt.end);
                    dt.trim();
                    if ((d=parseDate(dt.toString())) != null) {
                        return d;
                    }
                }
	    }
        }
        return d;
    }

    private final static Text RECEIVED_HEADER = new Text("Received");

    // Checks for a suffix of -- or a whitespace character.
    private static class CheckDelimiterImpl implements CheckDelimiterSuffix {
        /**
         * @return The length of the suffix to check.
         */
        public int getSuffixLength() { return 2; };
        /**
         * Check for valid suffix following the delimiter.
         * See RFC 2046 and RFC 1521 for the line grammer
         * of a <b>separator</b>.
         *
         * @param b Buffer containing suffix to check
         * @param start Offset in `b` marking begin of suffix (lower bound)
         * @return true iff there is a matching suffix.
         */
        public boolean isValidSuffix(byte[] b, int start, int suffixLength) {
            // A boundary needs two following bytes, whitespace first or "--", so "--abc" followed
            // by "\r\n" or "--" matches but followed by "def" does not.
            if (suffixLength < 2) return false;
            if (!(Character.isWhitespace((char) b[start]) 
                  || (b[start] == '-' && b[start+1] == '-'))) return false;
            return true;
            
        }
    }
}
