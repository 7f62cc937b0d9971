package st.ata.mc.exim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import st.ata.io.Base64Encoder;
import st.ata.util.X;

// ============================================================
public class ExImUtil {

  private final static Logger LOGGER = Logger.getLogger ( ExImUtil.class.getName() );

  public static final int BYTES_PER_LINE = 78;

  // Protected ------------------------------------------------
  protected final static byte [] COLON     = ( ": " ).getBytes();
  protected final static byte [] CRLF      = ( "\r\n" ).getBytes();
  protected final static byte [] SEMICOLON = ( ";" ).getBytes();

  private static CharsetEncoder mAsciiEncoder = Charset.forName( "US-ASCII" ).newEncoder();
  private static CharsetEncoder mISO8859_1Encoder = Charset.forName( "ISO-8859-1" ).newEncoder();
  private static CharsetEncoder mUTF8Encoder = Charset.forName( "UTF-8" ).newEncoder();  
  
  // Encodes the value as one or more base64 encoded-words in the given charset.
  private static byte[] encode ( CharsetEncoder e, String name, String value ) 
    throws IOException {
    value = value.trim();
    byte[] pre = ("=?"+name+"?B?").getBytes();
    byte[] post = "?= ".getBytes();
    // An encoded-word may be 75 bytes at most. For "=?UTF-8?B?" (10 bytes) and "?= " (3 bytes), 62
    // bytes are left, and base64 fits 3 bytes in each 4, so about 46 raw bytes; this is then
    // divided by the maximum bytes per char (for ISO-8859-1, 1.0 gives 46 chars).
    int avail = 75 - pre.length - post.length;
    int maxChars = (int)(avail * 3 / 4 / e.maxBytesPerChar());
    
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    
    while ( true ) {
      String toEncode;
      if ( value.length() > maxChars ) {
        int p;
        // Looks back from maxChars for whitespace to split on. If there is none, the remaining
        // text goes into a single word that may exceed the limit.
        for ( p = maxChars; p >= 0 && !Character.isWhitespace( value.charAt( p ) ); p-- );
        if ( p > 0 ) {
          toEncode = value.substring( 0, p );
          // The whitespace char at the split point is dropped, and the space in post separates the
          // words.
          value = value.substring( p+1 );
        } else {
          toEncode = value;
          value = null;
        }
      } else {
        toEncode = value;
        value = null;
      }

      CharBuffer cb = CharBuffer.wrap( toEncode );
      ByteBuffer bb = e.encode( cb );    
      bos.write( pre );
      // Only bytes up to limit are used, because the backing array may be larger than the encoded
      // data.
      bos.write( Base64Encoder.encode( bb.array(), 0, bb.limit() ) );
      bos.write( post );
      
      if ( value == null ) {
        break;
      }
    }
    return bos.toByteArray();
  }
  
  /**
   * Replaces every ISO control character in the text with a space.
   */
  private static String transform(String in) {
      StringBuffer sb = null;

      for (int i = 0; i < in.length(); i++) {
          char c = in.charAt(i);
          if (Character.isISOControl(c)) {
              // The buffer is created lazily, so text without control chars is returned as the
              // same instance.
              if (sb == null) {
                  sb = new StringBuffer();

                  if (i != 0 ) sb.append(in.substring(0, i));
              }

              sb.append(' '); 
          } else {
              if (sb != null) sb.append(c);
          }
      }

      return sb != null ? sb.toString() : in;
  }
  
  public static int writeHeader2 ( OutputStream out, String hname, String hvalue ) throws IOException {
    return writeHeader( out, hname, transform(hvalue) );
  } // writeHeader2 ()

  /**
   * Synchronized because the static encoders hold state and are reset after each use.
   */
  public static synchronized int writeHeader ( OutputStream out, String hname, String hvalue ) throws IOException {
    int size = 0;
    
    // Only encode names in ASCII

    if ( mAsciiEncoder.canEncode( hname ) ) {
      ByteBuffer bb = mAsciiEncoder.encode( CharBuffer.wrap( hname ) );
      mAsciiEncoder.reset();
      
      byte [] name = new byte[ bb.limit() ];
      System.arraycopy( bb.array(), 0, name, 0, name.length );
      byte [] value = null;
      /* special handling for content headers: only the parameter values
       * that need it are encoded
       */
      if ( isContentHeader( hname ) )  {
        value = contentHeaderEncoding( hvalue );
      } else {
        // Try encoding in ASCII
        if ( mAsciiEncoder.canEncode( hvalue ) ) { // no encoded-word needed
          bb = mAsciiEncoder.encode( CharBuffer.wrap( hvalue ) );
          mAsciiEncoder.reset();
          value = new byte[ bb.limit() ];
          System.arraycopy( bb.array(), 0, value, 0, value.length );
        } else if ( mISO8859_1Encoder.canEncode( hvalue ) ) {
          value = encode ( mISO8859_1Encoder, "ISO-8859-1", hvalue );
          mISO8859_1Encoder.reset();
        } else {
          value = encode ( mUTF8Encoder, "UTF-8", hvalue );
          mUTF8Encoder.reset();
        }
      }

      // The name is checked only after the value has been encoded.
      if ( name.length > 498 ) {
        String emsg = "header name too long: " + hname;
        LOGGER.warning ( emsg );
        throw new RuntimeException ( emsg );
      } // if

      // Write out header name and value

      size += writeBytesToStream( out, name );
      size += writeBytesToStream( out, COLON );

      // line-folding code
      // starting position and length of the line to be written out
      int pos = 0;
      int len = value.length;
      // size of the current line
      int written = name.length + COLON.length;
      // below variable is used to handle long header names
      // if BYTES_PER_LINE is insufficient to store header name
      // on a single line. 2 signifies the 2 byte CRLF.
      int effective_BYTES_PER_LINE = ( BYTES_PER_LINE > written + 2 ) ? BYTES_PER_LINE : 2 * written + 2;
      // Loops through till it finds a SP within the permitted number of bytes per line
      // pointer's current position is marked by i and marker for start of the word is kept by pos.
      // after a line is written pos is moved to i
      while ( written + len > effective_BYTES_PER_LINE ) {
        int i = pos + (effective_BYTES_PER_LINE - written);
        while ( (i > pos) && (value[i] != 0x20) ) i--;
        if ( i == pos ) { 
          // Handle long words which exceeds BYTES_PER_LINE
          i = pos + (effective_BYTES_PER_LINE - written) + 1;
          while ((i < value.length) && (value[i] != 0x20))  i++; 
        }
        if ( (i < value.length) && (i >= 0) && (value[i] == 0x20) ) {
          size += writeBytesToStream( out, value, pos, (i - pos) );
          size += writeBytesToStream( out, CRLF );
          pos = i;
          len = value.length - pos;
          written = 0;
        } else {
          break;
        }
      } // while 
      // 998 is the hard line limit from RFC 5322. Going over it only logs a warning; the header is
      // still written.
      int beyondLineLimit = value.length - pos - (998 - written);
      if ( beyondLineLimit > 0 ) {      
        String valString = new String( value );
        String valStringClip = null;
        // The log shows the first and last 25 chars, and only for values longer than 60.
        if ( valString.length() > (25 * 2) + 10) {
          valStringClip = valString.substring( 0, 25 ) + "[...]" + 
          valString.substring(valString.length() - 25 ); 
        } else {
          valStringClip = valString; 
        }
        LOGGER.warning( "rfc822 required line length exceeded by " + 
                        beyondLineLimit + 
                        " bytes by header " + 
                        hname + 
                        ":" + 
                        valStringClip
                      );
      }
      // Write out remaining bytes
      size += writeBytesToStream( out, value, pos, (value.length - pos) );
      size += writeBytesToStream( out, CRLF );
      // return the total number of bytes written
      return size;
    } else {
      String emsg = "Cannot encode header name: " + hname;
      LOGGER.warning( emsg );
      throw new RuntimeException( emsg );
    }
  } // writeHeader ()

  public static int writeBytesToStream( OutputStream out, byte[] data ) throws IOException {
    out.write( data );
    return data.length;
  }

  public static int writeBytesToStream( OutputStream out, byte[] data, int offset, int length ) throws IOException {
    out.write( data, offset, length );
    return length;
  }

  // Private --------------------------------------------------
  private static class AsciiEncoder extends CharsetEncoder {
    protected AsciiEncoder () {
      super ( Charset.forName("US-ASCII"), 1.0f, 1.0f );
    }
    protected CoderResult encodeLoop ( CharBuffer in, ByteBuffer out ) {
      X.noimpl();
      return null;
    }
  } // AsciiEncoder 

  /** List of content headers
   */
  private static final String [] CONTENT_HEADER = { "Content-Disposition",
                                                    "Content-Type"
                                                  };

  /**
   * Method to encode a content header value<BR>
   * The value is split at ";" and each parameter value that is not ASCII
   * is written as base64 encoded-words; the "name=" part is kept as is.
   * @param hvalue Header value to be encoded
   */
  private static byte[] contentHeaderEncoding(String hvalue) throws IOException {
    // Splits on ';' and writes back one separator between tokens. Empty segments and a trailing
    // ';' are lost.
    byte[] value = null;
    if ( !mAsciiEncoder.canEncode( hvalue ) ) {
      ByteArrayOutputStream valueArr = new ByteArrayOutputStream();    
      StringTokenizer tokenizer = new StringTokenizer(hvalue, ";");
      String token = null;
      while ( tokenizer.hasMoreTokens() ) {
        token = tokenizer.nextToken();
        // The text up to and including the last '=' is kept as ASCII, and only the parameter value
        // after it may be encoded.
        if ( token.lastIndexOf("=") != -1 ) {
          ByteBuffer bb = mAsciiEncoder.encode( CharBuffer.wrap( token.substring(0, token.lastIndexOf("=") + 1 ) ) );
          mAsciiEncoder.reset();
          valueArr.write( bb.array(), 0, bb.array().length );
          token = token.substring( token.lastIndexOf( "=" ) + 1 );
        }
        byte[] encToken = null;
        if ( mAsciiEncoder.canEncode( token ) ) {
          encToken = mAsciiEncoder.encode( CharBuffer.wrap( token ) ).array();
          mAsciiEncoder.reset();
          valueArr.write( encToken, 0, encToken.length );
        } else {
          if ( mISO8859_1Encoder.canEncode( token ) ) {
            encToken = encode ( mISO8859_1Encoder, "ISO-8859-1", token );
            mISO8859_1Encoder.reset();
          } else {
            encToken = encode ( mUTF8Encoder, "UTF-8", token );
            mUTF8Encoder.reset();
          }
          valueArr.write( encToken, 0, encToken.length );
        }
        if ( tokenizer.hasMoreTokens() ) {
          valueArr.write( SEMICOLON, 0, SEMICOLON.length );
        }            
      }
      valueArr.flush();
      value = valueArr.toByteArray();
      valueArr.close();
    } else {
      ByteBuffer bb = mAsciiEncoder.encode( CharBuffer.wrap( hvalue ) );
      mAsciiEncoder.reset();
      value = new byte[ bb.limit() ];
      System.arraycopy( bb.array(), 0, value, 0, value.length );
    }
    return value;
  }

  /** Method to check whether the current header is one of the known 
   * content headers<BR>
   * Compares the list of know content headers against the current header that is 
   * being processed 
   * @param header Header name to be checked against the content header list
   */
  private static boolean isContentHeader ( String header ) {
    for ( int index = 0; index < CONTENT_HEADER.length; index++ ) {
      if ( CONTENT_HEADER[ index ].equals( header ) ) {
        return true;
      }
    } // for
    return false;
  } // isContentHeader() 

} // ExImUtil
