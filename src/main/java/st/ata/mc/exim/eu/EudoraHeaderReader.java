/*
 * Reads one message's header block from a DelimitedInputStream, fills an AList with the values
 * later code needs and copies the other headers to an output stream. writeHeader skips blank lines
 * and "From ???" separator lines. parseHeaders then calls parseNextHeader repeatedly; each call
 * joins a header with its continuation lines and hands it to addHeader, leaving the next line in
 * mCurLine as lookahead. The isOut flag chooses which header is interpreted: Content-Type for
 * incoming mail, X-Attachments for outgoing. Finally writeHeader derives IsMultipart from the
 * collected values.
 */
package st.ata.mc.exim.eu;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.DelimitedInputStream;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.Header;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.TextPool;

 /* Eudora-specific Header Reader */
public class EudoraHeaderReader {

	private static final Logger LOGGER = Logger.getLogger( EudoraHeaderReader.class.getName() );
	private DelimitedInputStream mInputStream;
	static final Text EUDORA_ATTACH_HDR = new Text("Attachment Converted: \"");
	/**
	 * Prefix of the separator line that precedes a message.
	 */
	private static final Text FROM = new Text("From ???");
	private static Text CONTENT_TYPE_TEXT = new Text("Content-Type");
	private static Text X_ATTACHMENTS_TEXT = new Text("X-Attachments");
	/**
	 * The Text constant representing the "boundary" value in a header attribute
	 * (<code>"boundary"</code>).
	 **/
	public static final Text BOUNDARY = new Text("boundary");
	/**
	 * The Text constant representing the "name" value in a header attribute
	 * (<code>"name"</code>).
	 **/
	public static final Text NAME = new Text("name");
	private static Text tempText = new Text();

	// states for parsing "From ?" line
	private static final int ST_START = 0;
	private static final int ST_CR = 0x100;
	private static final int ST_NL = 0x200;
	private static final int ST_F = 0x300;
	private static final int ST_FR = 0x400;
	private static final int ST_FRO = 0x500;
	private static final int ST_FROM = 0x600;
	private static final int ST_END = 0x700;
	int mLength;
	boolean mIsOut = false;
    final File mAttachDir ;
    /**
     * Lookahead line: read from the stream but not yet consumed, and shared by writeHeader and
     * parseNextHeader.
     */
    private Text mCurLine;
    /**
     * Supplies the buffers in which a header and its continuation lines are joined.
     */
    private TextPool mTextPool = new TextPool(1024);
	public EudoraHeaderReader(boolean isOut, File attachDir) throws IOException {
		mIsOut = isOut;
        mAttachDir = attachDir;
	}

        public AList writeHeader(final DelimitedInputStream aInputStream, final OutputStream out, final int aLength) throws IOException {
		this.mInputStream = aInputStream;
		this.mLength = aLength;

		// read/strip out the From header etc
		mCurLine = mInputStream.readLine();
		mCurLine.trim();
		// Blank lines before the message are skipped.
		while(mCurLine.equals(""))
		{
			mCurLine = mInputStream.readLine();
			mCurLine.trim();
		}
		String date = null;
		// Only the last separator line's text survives as the date; it is taken from a fixed
		// offset past the prefix.
		while(Text.matchPrefix(mCurLine, FROM))
		{
			final String emailFrom = new Text(mCurLine.buf, mCurLine.start + FROM.length() + 5, mCurLine.end).toString();
			date = emailFrom;
			mCurLine = mInputStream.readLine();
		}


		final AList header = parseHeaders( out );

		// The separator date is used only when no From-Date value was collected.
		if(!header.containsKey("From-Date") && date != null){
			header.putString( "From-Date", date );
		}
		// addHeader never stores an outgoing Content-Type, so outgoing mail is multipart only when
		// X-Attachments produced Subparts. For incoming mail, "multipart/alternative; boundary=b"
		// is treated as a single text/html part, while mixed, digest and related stay multipart.
		if(!header.containsKey("Content-Type")){
			if( header.containsKey("Subparts") ){
				header.putInt("IsMultipart", 1);
			} else {
				header.putInt("IsMultipart", 0);
			}
		} else {
			final String contentType = header.getString("Content-Type");
			if(contentType.startsWith("multipart/alternative")){
				header.putInt("IsMultipart", 0);
				header.putString("Content-Type", "text/html");
			} else if(contentType.startsWith("multipart/mixed") || contentType.startsWith("multipart/digest")
					|| contentType.startsWith("multipart/related")){
				header.putInt("IsMultipart", 1);
			} else {
				header.putInt("IsMultipart", 0);
			}
		}

		return header;
	}

	/**
	 * Parse the internet headers
	 */
        AList parseHeaders(final OutputStream out) throws IOException {
		// Loops until parseNextHeader reports an empty line, the end of input or a line without a
		// colon.
		final AList header = new HashtableAList();

		while( parseNextHeader(header, out) ){
		}

      return header;
	}

	/**
	 * Parse the Content-Type header parameter list.
	 * @param aBuf the buffer containing the data
	 * @param aStart the start offset
	 * @param aEnd the end offset
	 */
	void parseCTParams(final byte aBuf[], int aStart, final int aEnd, final AList header) {
		// Walks ';'-separated attribute=value pairs, lowercasing names and stripping one pair of
		// surrounding quotes from values, and stops at the first part with no '='. For ';
		// boundary="b1"; name=a.txt' it stores FileName a.txt, and Boundary b1 only when MediaType
		// is multipart. MediaType must already be set, which doParseContentType does first.
		while (aStart < aEnd) {
			if (aBuf[aStart] == ';')
				aStart++;
			aStart = Text.trimLeft(aBuf, aStart, aEnd);
			int pos = Text.find(aBuf, aStart, aEnd, '=');
			if (pos == aEnd)
				break;
			final Text attrib = new Text(aBuf, aStart, pos);
			attrib.trimRight();
			attrib.toLower();

			pos++;
			pos = Text.trimLeft(aBuf, pos, aEnd);
			aStart = Text.find(aBuf, pos, aEnd, ';');
			int valueEnd = aStart;
			// Requires at least two characters so that a single quote is not taken as both ends.
			if (pos + 2 <= valueEnd && aBuf[pos] == '"' && aBuf[valueEnd-1] == '"') {
				pos++;
				valueEnd--;
			}
			valueEnd = Text.trimRight(aBuf, pos, valueEnd);

			if(header.getString("MediaType").equalsIgnoreCase("multipart")){
				if (BOUNDARY.equals(attrib)) {
					header.putString("Boundary",new Text(aBuf, pos, valueEnd).toString());
				}
			}
			if (NAME.equals(attrib)) {
				header.putString("FileName",new Text(aBuf, pos, valueEnd).toString());
			}
		}
	}

	/**
	 * Parse a Content-Type value into the MediaType, MediaSubType and parameter entries.
	 * @param contentType the value of the header
	 * @param headers the headers to fill
	 */
	void doParseContentType(final Text contentType, final AList headers) throws IOException {
		// Splits at '/' into a lowercased MediaType and MediaSubType, with the subtype ending at
		// the ';' where the parameters begin; "Text/HTML; charset=x" gives text and html. Without
		// a '/', the type defaults to message/RFC822 if an isMessage entry exists, and to
		// text/plain otherwise.
		Text val = new Text(contentType);

		if (val != null) {
			int start = val.start;
			int end = val.end;
			final byte[] buf = val.buf;

			int pos = Text.find(buf, start, end, '/');
			if (pos != end) {
				final Text mediaType = new Text(buf, start, pos);
				mediaType.trimRight();
				mediaType.toLower();
				headers.putString("MediaType", mediaType.toString());

				start = ++pos;
				pos = Text.find(buf, start, end, ';');
				final Text mediaSubtype = new Text(buf, start, pos);

				mediaSubtype.trim();
				mediaSubtype.toLower();
				headers.putString("MediaSubType", mediaSubtype.toString());
				parseCTParams(buf, pos, end, headers);

				return;
			}
		}

		if ( headers.containsKey("isMessage")) {
			headers.putString("MediaType","message");
			headers.putString("MediaSubType","RFC822");
		} else {
			headers.putString("MediaType","text");
			headers.putString("MediaSubType","plain");
		}
	}

	/**
	 * Parse a header field (including its continuation lines) into the header list.
	 * @param aText the text of the header field
	 * @throws IOException for IO errors (not RFC 822 errors)
	 */
	public boolean addHeader( final AList header, final OutputStream out, final Text aText) throws IOException{

		// Returns false when the text has no colon, which makes parseNextHeader end the header
		// loop. The name is put in canonical form and the value is trimmed on both sides before
		// one of three routes is taken.
		final byte[] aBuf = aText.buf;
		int aStart = aText.start;
		int aEnd = aText.end;
		final Header hdr = new Header();
		// skip leading whitespace
		final int nameStart = aStart = Text.trimLeft(aBuf, aStart, aEnd);

		// find end of field name
		aStart = Text.find(aBuf, aStart, aEnd, ':');
		if (aStart == aEnd) {
			// no colon - not a header field
			return false;
		}


		tempText.assign( aBuf, nameStart, aStart );

		// use canonical header name

		hdr.name = new Text(tempText, true);
		hdr.name.trimRight();

		Header.canonizeHeader(hdr.name);

		aStart++; // skip colon

		// skip leading whitespace
		aStart = Text.trimLeft(aBuf, aStart, aEnd);

		// trim trailing whitespace
		aEnd = Text.trimRight(aBuf, aStart, aEnd);

		hdr.value = new Text(new Text(aBuf, aStart, aEnd), true);

		// An incoming Content-Type is parsed and kept in the list but not copied to out.
		if(hdr.name.equals(CONTENT_TYPE_TEXT) && !mIsOut){
			doParseContentType(hdr.value, header);

			header.putString( hdr.name.toString(), hdr.value.toString() );

		} else if(mIsOut && hdr.name.equals(X_ATTACHMENTS_TEXT)){
			// An outgoing X-Attachments value lists ';'-separated paths. Each path becomes a
			// subpart, or a missing-attachment entry if building it throws, and the header itself
			// is not copied to out.
			final String subparts = hdr.value.toString();
			final ArrayList sba = new ArrayList();
			final StringTokenizer tok = new StringTokenizer(subparts, ";");
			while(tok.hasMoreTokens()){
				final String next = tok.nextToken().trim();
				final HashtableAList sub = new HashtableAList();
				try {
					LOGGER.finer(new StringBuffer().append("Header attached for ").append(next).toString());
					final File oFile = new File( next );
					LOGGER.finer( new StringBuffer().append( oFile.getPath() ).append( "=>" ).append( oFile.getAbsolutePath() ).append("=>").append(oFile.getAbsolutePath() ).toString());
					EudoraUtils.makeHeaderFromFileName( new Text( next ), sub);
					sba.add(sub);
				} catch(Exception ie){
					EudoraUtils.makeMissingAttachment(new Text( next ), sub);
					sba.add(sub);
					LOGGER.log(Level.WARNING,new StringBuffer().append("Eudora Out mailbox Attachment exception").append(next).toString(),ie);
				}
			}
			// A boundary is generated only when at least one path was listed.
			if(sba.size() > 0){
				final String boundary = EudoraUtils.getUniqueBoundary( 1 );
				header.putString("Boundary", boundary );
				final AList[] subpartsArray = (AList[]) sba.toArray(new AList[0]);
				header.putAListArray("Subparts",subpartsArray);
			}
		} else {
			// Every other header is copied to out; Received and Date are also kept in the list.
			final String name = hdr.name.toString();
			if("Received".equalsIgnoreCase( name ) || "Date".equalsIgnoreCase( name ) ){
				header.putString(name, hdr.value.toString());
			}
			EudoraUtils.writeHeader(out,name,hdr.value.toString());
		}
		return true;
	}

	/**
	 * Starts from the lookahead line and appends the following lines while they are continuations.
	 * The first line that is not a continuation becomes the new lookahead, and the collected
	 * header is added. At the end of input or an empty line, mCurLine is left null or empty, so
	 * the next call returns false.
	 */
	boolean parseNextHeader(AList aHeader, OutputStream out) throws IOException {
		TextPool.OutputStream tps;
		// an empty line ends the headers

		if( mCurLine == null || mCurLine.isEmpty() ){
			return false;
		}
		tps = mTextPool.getOutputStream(mCurLine.length());
		tps.write(mCurLine);

		while( ( mCurLine = mInputStream.readLine() ) != null && ! mCurLine.isEmpty() ){

			if(!CompoundDoc.isContinuation(mCurLine)){
				return addHeader(aHeader, out, tps.doneAndClose());
			}

			tps.write(mCurLine);

		}

		return addHeader(aHeader, out, tps.doneAndClose());
	}


}
