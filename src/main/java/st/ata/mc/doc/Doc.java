package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;

import st.ata.mc.error.FileReadException;
import st.ata.util.Text;
import st.ata.util.X;

/*
** An abstract base class that outlines the basic functions of a document.
** A document may or may not be a multi-part document.  Subclasses handle
** documents that are made up of only one part and documents that contain
** one or more Docs.
*/

public class Doc 
{
    /**
     * Subtypes that make a message-type document count as multipart in isMultipart().
     */
    private static final Text DIGEST = new Text("digest");
    private static final Text RFC822 = new Text("rfc822");

    //-----------------------------------------------------------------------
    // Data
    //-----------------------------------------------------------------------
    protected InputStream mIn;			// The stream of data

    protected boolean mBodySeen;                // Has the body been read
    protected boolean mContentTypeParsed;       // true if mContentType field has
    protected boolean mContentDispositionParsed;// true if mDisposition field has
    protected boolean mContentEncodingParsed;   // true if encoding field has

    protected int mMType;                       // The type.  Defaults to TEXT
    protected Text mMediaType;                  // The type en textual form
    protected Text mMediaSubtype;               // The subtype.
    protected Text mContentEncoding;            // The encoding (e.g. base64)
    protected String mFilename;                     // The filename
    protected String mCharset;                      // The charset specified
    protected Text mBoundary;                   // valid only for Multipart Docs

    protected int mDispositionType;             // The disposition type

    /*
    ** Disposition enumeration values.  See getDispositionType().
    */
    public static final int DT_UNKNOWN 		= 0;
    public static final int DT_INLINE 		= 1;
    public static final int DT_ATTACHMENT 	= 2;

    /*
    ** Media-type enumeration values.  See getMType().
    */
    public static final int MT_TEXT		= 0;
    public static final int MT_IMAGE		= 1;
    public static final int MT_AUDIO		= 2;
    public static final int MT_VIDEO		= 3;
    public static final int MT_APPLICATION	= 4;
    public static final int MT_MULTIPART	= 5;
    public static final int MT_MESSAGE		= 6;
    public static final int MT_OTHER		= 7;

    /*
    ** Get the document type for this document.  This is the low level MIME
    ** type.
    **
    ** @returns a doc type
    ** @see getSubType
    */
    public int getMType() throws IOException
    {
        if ( !mContentTypeParsed )
            parseContentType();
        return mMType;
    }

    /*
    ** Get the document type for this document.  This is the low level
    ** media type.
    **
    ** @returns a Text object representing the media type.
    ** @see getMediaSubtype
    */
    public Text getMediaType() throws IOException
    {
        if ( !mContentTypeParsed )
            parseContentType();
        return mMediaType;
    }

    /*
    ** Get the character set specified in the content-type field
    **
    ** @returns null if no character set was specified
    ** @exception IOException if an error occurs while reading
    */
    public String getCharset() throws IOException
    {
        if ( !mContentTypeParsed )
            parseContentType();
        return mCharset;
    }

    /*
    ** Get the encoding method this Doc uses.
    ** 
    ** @returns null if no encoding was specified, otherwise eg: base64.
    */
    public Text getContentEncoding() throws IOException
    {
        if ( !mContentEncodingParsed )
            parseContentEncoding();
        return mContentEncoding;
    }

    /**
     * Is this doc multipart?
     */
    public boolean isMultipart() 
    {
        try
        {
            if ( !mContentTypeParsed )
                parseContentType();
            // A multipart type counts only when a boundary was found. A message type counts only
            // for the digest and rfc822 subtypes, so other message subtypes are treated as single
            // parts.
            return (mMType == MT_MULTIPART && mBoundary != null) || (mMType == MT_MESSAGE &&
                (mMediaSubtype.equals(DIGEST) ||
                 mMediaSubtype.equals(RFC822)));
        }
        catch ( IOException iox )
        {
            // Rethrown unchecked so that isMultipart() need not declare IOException.
            throw new FileReadException(0, iox, "DocFile");
        }
    }

    /*
    ** Get the multipart boundary for this document, skipping the first
    ** three bytes of the stored boundary.
    **
    ** @returns the boundary, or null if this Doc has none.
    */
    Text getBoundary()
    {
        // Precondition: parseContentType() has already run and the type is multipart. This is
        // checked only when assertions are enabled.
        assert mContentTypeParsed && mMType == MT_MULTIPART
                : new StringBuffer()
                .append("parsed:").append(mContentTypeParsed)
                .append(" type:").append(mMType)
                .toString();

        if ( mBoundary == null )
            return null;

        // The result starts three bytes after the stored boundary's start and has the same end.
        // For example, a stored range 10..20 gives 13..20.
        return
        new Text(mBoundary.buf, mBoundary.start + 3, mBoundary.end);
    }

    /*
    ** Get the sub document type for this document.  This is the low level MIME
    ** sub type.
    **
    ** @returns a Text object representing the media sub-type.
    ** @see getSubType
    */
    public Text getMediaSubtype() throws IOException
    {
        if ( !mContentTypeParsed )
            parseContentType();
        return mMediaSubtype;
    }

    /*
    ** Retrieve the filename associated with the document.  This would come
    ** from the Content-Disposition: or Content-Type: headers.
    **
    ** @returns an immutable String or
    ** null if there was no filename specified.
    ** @exception IOException if an error occurs while reading
    */
    public String getFilename() throws IOException
    {
        if ( !mContentDispositionParsed )
            parseContentDisposition();        
        // A filename from Content-Disposition wins. Content-Type is parsed for a filename only
        // when the disposition gave none.
        if ( mFilename == null && !mContentTypeParsed )
            parseContentType();

        return mFilename;
    }

    /*
    ** Return how the document is to be displayed: inline or as a separate
    ** document.
    **
    ** @return the disposition
    ** @exception IOException if an error occurs during parsing
    */
    public int getDispositionType() throws IOException
    {
        if ( !mContentDispositionParsed )
            parseContentDisposition();
        return mDispositionType;
    }

    /**
     * Get the un-decoded (raw) body for this doc.  The body may only
     * be scanned once.
     *
     * @return the underlying input stream
     */
    public InputStream getRawBody() throws IOException
    {
        // The body is a single stream that can be read only once. A second call fails here before
        // the flag is set again.
        X.checkstate(
            !mBodySeen,
            "Cannot scan the document more than once");
        mBodySeen = true;
        return mIn;
    }

    
    /*
    ** Create a Doc from the given input stream.  
    ** No text encoding is done.
    */
            protected Doc(InputStream aInputStream)
    {
        // Construction goes through the same reset path, so a new Doc starts with nothing parsed
        // and the body unread.
        resetInputStream(aInputStream);
    }

    /*
    ** Set this Doc up to work with a particular inputstream. 
    */
    protected void resetInputStream(InputStream aInputStream)
    {
        // Clears the body-seen state and the type and encoding flags, so those headers are parsed
        // again on next access.
        mIn = aInputStream;

        //
        // Reset the state
        //
        mBodySeen = false;

        //
        // Invalidate the content type
        //
        mContentTypeParsed = false;
        mContentEncodingParsed = false;
    }


    /*
    ** Parse the Content-Type header to get the necessary
    ** information for this document.  
    */
    void parseContentType() throws IOException
    {
        // Parsing is lazy and runs at most once. Every getter calls this guard first.
        if ( mContentTypeParsed )
            return;

        doParseContentType();
        // A subclass's doParseContentType() must set mContentTypeParsed. Otherwise this assertion
        // fails, and without assertions the parse is repeated on every getter call.
        assert(mContentTypeParsed);
    }

    /*
    ** Parse the Content-Transfer-Encoding header to get the necessary
    ** information for this document.  
    */
    void parseContentEncoding() throws IOException
    {
        if ( mContentEncodingParsed )
            return;

        doParseContentEncoding();
        // doParseContentEncoding() must set mContentEncodingParsed, or each call parses again.
        assert(mContentEncodingParsed);
    }

    /**
     * Parse the Content-Disposition header to get the necessary
     * information for this document.  
     */
    void parseContentDisposition() throws IOException
    {
        if ( mContentDispositionParsed )
            return;

        doParseContentDisposition();
        // doParseContentDisposition() must set mContentDispositionParsed, or each call parses
        // again.
        assert(mContentDispositionParsed);
    }

    /**
     * The real parsing entry point for derived doc types.  The default
     * is unsupported.
     */
    void doParseContentType() throws IOException
    {
        // A plain Doc cannot answer type queries. Any getter that reaches this throws until a
        // subclass overrides it.
        throw new UnsupportedOperationException();
    }

    /**
     * The real parsing entry point for derived doc types.  The default
     * is unsupported.
     */
    void doParseContentEncoding() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /*
    ** The real parsing entry point for derived doc types.  The default
    ** is unsupported.
    */
    void doParseContentDisposition() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Close any resources associated with the document.
     */
    public void close() throws IOException
    {
        // Closes whichever stream was given last, at construction or by resetInputStream().
        mIn.close();
    }

}
