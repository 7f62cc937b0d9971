package st.ata.mc.doc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.logging.Logger;

import st.ata.io.Base64InputStream;
import st.ata.io.QPInputStream;
import st.ata.util.Text;

public class ISOParser 
{
  private static Logger LOGGER = 
    Logger.getLogger(ISOParser.class.getName());
  
  /**
   * Parses a string for encoded parts as per RFC 2047 
   * and returns a String which is a decoded version. To the 
   * extent it was able to parse, decodes parts replacing 
   * the encoded representation with the decoded 
   * characters.
   * @param aString text to parse and decode
   * @return decoded String
   */
  public static String parse(Text aString)
  {
    //examples of encoded parts:
    //=?ISO-8859-1?Q?xxyy?=
    //=?ISO-8859-1?B?asdf?=
    //=?ISO-8859-15?Q?xyxy?=
    //The first argument here is the character set
    //it may be one of the the IANA character sets

    if(aString == null)
      return null;
    StringBuffer sbResult= new StringBuffer();
    
    //process everything if possible
    //there may be more than one pass
    int startPos = aString.start;
    // Each pass decodes one encoded word and moves startPos past its "?="; the loop stops at the
    // first incomplete or invalid word, and everything from startPos on is then copied unchanged.
    while ( startPos < aString.end)
    {
      int firstEncodedPartIdx = -1;
      // The scan stops one byte short of the end because "=?" needs two bytes.
      for(int idx = startPos; idx < aString.end-1; ++idx)
      {
        if( (aString.buf[idx] == '=') && (aString.buf[idx+1] == '?') )
        {
          firstEncodedPartIdx = idx;
          break;
        }
      }
      int notesStartIdx = -1;
      int qnMarkCnt = 2;
      
      //skip past the '?' after the charset and the one after the encoding
      for( notesStartIdx = firstEncodedPartIdx+2; 
           notesStartIdx < aString.end-1 && qnMarkCnt > 0;
           notesStartIdx++ )
      {
        if( aString.buf[notesStartIdx] == '?')
        {
          --qnMarkCnt;
        }
      }
      // The search for "?=" starts after the third '?', so the '?' that ends the charset or the
      // encoding cannot be taken for the terminator.
      int notesEndIdx = -1;
      for( int idx = notesStartIdx;
           idx < aString.end-1;
           idx++ )
      {
        if( (aString.buf[idx] == '?') && (aString.buf[idx+1] == '=') )
        {
          notesEndIdx = idx;
          break;
        }
      }
      
      //if unable to find valid start or end of the
      //encoded part, break out
      if( (firstEncodedPartIdx == -1) || 
          (notesEndIdx == -1) || 
          (firstEncodedPartIdx+2 >= notesEndIdx) )
          break;
      
      //charset, type=q or b, and notes will not have 
      //the '?' in them.
      
      final int CHARSET = 0;
      final int ENC = 1;
      final int TEXT = 3;
      
      StringBuffer charsetSB = new StringBuffer();
      // Grows by doubling when full, 1024 then 2048 and so on, so the encoded text has no fixed
      // length limit.
      byte[] notes = new byte[1024];
      int idx = 0;
      char encVal = 0x00;
      int state = 0;
      
      for( int i = firstEncodedPartIdx+2;
           i < notesEndIdx;
           i++)
      {
        byte pos = aString.buf[i];
        switch (state)
        {
          case CHARSET:
            if(pos == '?')
              state = ENC;
            else
              charsetSB.append((char)pos);
            break;
          
          case ENC:
            
            if(pos == '?')
            {
             state = TEXT;
             break; 
            }
            // Only the last character before the second '?' counts; it is upper-cased so "q" and
            // "b" are accepted too.
            encVal = (char)Character.toUpperCase((char)pos); 
            break;
            
          case TEXT:
            if(idx == notes.length)
            {
              byte[] tmpB = new byte[notes.length*2];
              System.arraycopy(notes,0,tmpB,0,notes.length);
              notes = tmpB;
            }
            
            //'_' stands for a space
            notes[idx++] = (pos=='_')?(byte)0x20:pos;
            break;
        }
      }
      
      //if the encoding and charset strings are not 
      //valid, break out of the loop
      if((state != TEXT) ||
         ((encVal != 'B') && (encVal != 'Q'))
        )
        break;

      // Reaching here means state is TEXT and encVal is B or Q, which decode asserts.
      String decString = decode( new Text( notes,0,idx ), encVal,
                                    charsetSB.toString() );
      
      // Plain text before the word is copied as is, using the platform default charset, including
      // whitespace between adjacent encoded words; main therefore prints "(a", a newline, then
      // "b)".
      sbResult.append( new String(aString.buf, startPos, firstEncodedPartIdx-startPos) );
      sbResult.append( decString);
      // Skips the two bytes of "?=".
      startPos = notesEndIdx+2;
    }

    //copy the remaining part of the string to the buffer
    sbResult.append( new String(aString.buf,startPos, 
                                aString.end-startPos) );
    return sbResult.toString();
  }
  
  /**
   * From the encoded notes, returns a decoded string
   * @param aNotes text representation of the encoded notes
   * @param aEnc is one of B or Q
   * @param aEncoding text representation of one of the 
   *   IANA registered character sets
   * @return the decoded string
   */
  private static String decode(Text aNotes, char aEnc, 
                               String aEncoding)
  {
    assert (aEnc == 'Q') || (aEnc == 'B');
    InputStream bIn = null;
    if(aEnc == 'Q')
      bIn = new QPInputStream(
        new ByteArrayInputStream(
          aNotes.buf, aNotes.start, aNotes.length()));
    else
      bIn = new Base64InputStream( 
        new ByteArrayInputStream(
          aNotes.buf, aNotes.start, aNotes.length()));
    
    //fix some errant character sets
    if(aEncoding.equalsIgnoreCase("iso-8859-1"))
      aEncoding = "windows-1252";
    
    // The iso-8859-1 label is decoded as windows-1252, which matches it except for bytes 0x80 to
    // 0x9F, where windows-1252 maps most to printable characters.
    return decodeCharset ( new Text(getContents(bIn)), aEncoding);
  }
  
  /**
   * A read error ends the copy quietly; the bytes read so far are returned.
   */
  private static byte[] getContents( InputStream aIn )
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try{
      int c = 0x00;
      while( (c = aIn.read()) != -1)
        baos.write(c);
    }catch(IOException _ioe){}
    return baos.toByteArray(); 
  }
  
  private static String decodeCharset( Text aS, String aCharset)
  {
    try{
      // The decoder reports malformed or unmappable bytes instead of replacing them, so one bad
      // byte sends the whole word to the fallback below.
      Charset cs = Charset.forName(aCharset);
      CharsetDecoder cd = cs.newDecoder();
      ByteBuffer bb = ByteBuffer.wrap( aS.buf, aS.start, aS.length() );
      CharBuffer cb = cd.decode( bb );
      return cb.toString();
    } catch( IllegalCharsetNameException _excp) {
      LOGGER.warning("Illegal charset name:"+aCharset);
    } catch( CharacterCodingException _excp) {
      LOGGER.warning("Unable to decode charset:"+aCharset);
    } catch( UnsupportedCharsetException _excp) {
      LOGGER.warning("Unsupported Charset:"+aCharset);
    }
    
    //in case of exception, return input as is.
    return aS.toString();
  }
  
  /**
   * Decodes two adjacent Q words separated by a newline.
   */
  public static void main( String[] aArgs ) throws Exception
  {
    final String s = "(=?ISO-8859-1?Q?a?=\n=?ISO-8859-1?Q?b?=)";
    System.out.println( parse( new Text(s) ));
  }

}
