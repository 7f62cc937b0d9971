package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.IllegalCharsetNameException;

import st.ata.io.Base64InputStream;
import st.ata.io.ISFactoryOutputStream;
import st.ata.io.QPInputStream;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * contains a (message) body with attachements folded in.
 */
public class SimpleDoc extends Doc implements DocConstants {
  /**
   * Simple Docs have the same message body stream as real body 
   * document.
   */
  public InputStream getBody() throws IOException {
    return getBody(false);
  }

  /**
   * Simple Docs have the same message body stream as real body document.
   * @param rawBody when true, the returned stream does not translate the
   *                input stream into utf-8 based on the charset and 
   *                mediatype
   */
  public InputStream getBody(boolean rawBody) throws IOException {
    
    final InputStream bodyStream;
    
    // Any content encoding other than base64 or quoted-printable passes mIn through undecoded.
    if(mContentEncoding.equals( BASE_64 ))
    {
      bodyStream = new Base64InputStream( mIn );
    }
    else if( mContentEncoding.equals( QUOTED_PRINTABLE ) )
    {
      bodyStream = new QPInputStream( mIn );
    }
    else
    {
      bodyStream = mIn;
    }
    
    //check to see if i should convert the character set into 
    //a utf-8 if not already there
    if(!rawBody && 
        (getMediaType().equals( TEXT ) || 
            getMediaType().equals( MESSAGE )) && 
        (mCharset == null || !mCharset.equals("utf-8")) )
    {
      try
      {
        // Only text and message media are converted; the charset test is case-sensitive, so
        // "UTF-8" is converted as well.
        return convertToUTF8(bodyStream);
      }
      catch( UnsupportedEncodingException _excp)
      { /* just continue, as this is not fatal */ }
      catch( IllegalCharsetNameException _excp) 
      { /* just continue, as this is not fatal */ }
    }
    // An unknown or illegal charset name throws when the reader is built, before any byte is read,
    // so bodyStream is still whole here.
    return bodyStream;
  }
  
  /**
   * The whole body is decoded and re-encoded before this returns, so all of it is held in the
   * ISFactoryOutputStream.
   */
  private InputStream convertToUTF8( final InputStream aIs )
    throws UnsupportedEncodingException, IOException,
           IllegalCharsetNameException
  {
    final char[] buf = new char[1024];
    String charset = getCharset();
    
    final InputStreamReader iStrReader;
    // A null charset decodes with the platform default charset.
    if(charset == null)
      iStrReader = new InputStreamReader(aIs);
    else
    {
      //fix some errant charsets
      if(charset.equalsIgnoreCase("iso-8859-1") || charset.equalsIgnoreCase("us-ascii"))
        charset = "windows-1252";
      
      // iso-8859-1 and us-ascii labels are read as windows-1252; the reader replaces bytes it
      // cannot decode rather than failing.
      iStrReader = new InputStreamReader(aIs, charset );
    }
    
    final ISFactoryOutputStream isFOutStream = new ISFactoryOutputStream();
    final OutputStreamWriter osr = new OutputStreamWriter(isFOutStream, "utf-8");
    
    int bufLen = 0;
    while( (bufLen = iStrReader.read( buf, 0, 1024)) > -1 )
      osr.write( buf, 0, bufLen );
    iStrReader.close();
    osr.flush(); osr.close();
    
    return isFOutStream.done().in;
  }
 
  /**
   * aCharset and aFilename may be null; the three Text arguments are checked. The parsed flags are
   * set because the values are supplied here.
   */
  SimpleDoc(InputStream aInputStream, int aMType,
            Text aMediaType, Text aMediaSubtype, String aFilename,
            Text aContentEncoding, String aCharset) {
    super( aInputStream );
    X.checkargs( aMediaType != null );
    X.checkargs( aMediaSubtype != null );
    X.checkargs( aContentEncoding != null );

    // no additional dependent content, so already parsed
    mContentTypeParsed = true;
    mContentEncodingParsed = true;
    mContentDispositionParsed = true;

    mMType = aMType;
    mMediaType = aMediaType;
    mMediaSubtype = aMediaSubtype;
    mFilename = aFilename;
    mContentEncoding = aContentEncoding;
    mCharset = aCharset;
  }
}
