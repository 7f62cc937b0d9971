/*
 * Turns a parsed mail document into a flat stream of tokens for a TokenListener. Start and end
 * tokens mark the document, its doctype, object id and collection, each body part, header and
 * body, and term tokens carry words found in header values and part bodies. Text is fed through
 * resetRecognizers and _tokenize to every enabled Recognizer; each one scans the same bytes on its
 * own with a small state machine and emits the runs it accepts, so one span can produce several
 * terms. Streams are read in chunks into TT_BUF, and the tail of each chunk is copied in front of
 * the next so a term cut by a chunk border is still seen whole. Which recognizers exist, and their
 * length limits, come from system properties read once when the class loads; an instance reuses
 * one Token, one buffer and one HTML filter, so it handles one document at a time.
 */
package st.ata.mc.term;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.Doc;
import st.ata.mc.doc.DocStream;
import st.ata.mc.doc.Header;
import st.ata.mc.doc.HeaderIterator;
import st.ata.mc.doc.SimpleDoc;
import st.ata.mc.error.MailClientException;
import st.ata.util.Text;
import st.ata.util.X;

public class Tokenizer
   implements TokenizerConstants
{
   /**
    * Shared by every structural token: name and type are overwritten before each accept, so a
    * listener that keeps a token must copy what it needs during the call.
    */
   private final Token mToken;
   /**
    * The caller's listener wrapped in a DigitTokenListener; the constructor hands this same
    * wrapper to every recognizer, so structural and term tokens go through one listener.
    */
   private final TokenListener mListener;
   /**
    * Reused for every HTML part; tokenizeHtml calls reset on it before each use.
    */
   private final HTML2TextInputStream mH2T = new HTML2TextInputStream();
   private static final Logger LOGGER = Logger.getLogger(Tokenizer.class.getName());
   /**
    * System property whose value replaces DEFAULT_SUBTYPE_EXCLUSIONS rather than adding to it.
    */
   private static final String PROP_SUBTYPE_EXCLUSIONS = Tokenizer.class.getName()+".subtypeExclusions";
   /**
    * Semicolon-separated media subtypes; a part with mType 4 whose subtype string equals one entry
    * exactly, case included, is skipped without reading its body.
    */
   private static final String DEFAULT_SUBTYPE_EXCLUSIONS="gz;gzip;gtar;zip;x-zip-compressed;x-bunzip2;x-bzip;x-bzip2;x-compressed;x-compressed-tar;x-gtar;x-gunzip;x-gz;x-gzip;x-gzip-compressed;x-stuffit;x-tar-gz;x-tgz;pgp;pgp-encrypted;pgp-keys;pgp-signature;x-pgp-message;x-pkcs12;x-pkcs7-certs;x-pkcs7-mime;x-pkcs7-signature";
   /**
    * Holds any Throwable raised while reading the exclusion list, so class loading still completes
    * and the failure surfaces as a MailClientException from each constructor call.
    */
   private static final Throwable LOADING_ERROR;
   
   /**
    * Enabled recognizers in the order the constructor adds them; _tokenize runs them in this
    * order.
    */
   protected Recognizer[] mRecognizers;
   
   /**
    * Largest limit among the enabled recognizers, used as the number of bytes carried from one
    * read chunk to the next; it must not exceed PAGE_SIZE, since the carried bytes are copied to
    * index PAGE_SIZE - MAX_TERMLEN.
    */
   private final int MAX_TERMLEN;
   /**
    * Size of the carry area at the front of TT_BUF; TT_BUF is sized from it when the instance is
    * created, so changing it later does not resize the buffer.
    */
   protected int PAGE_SIZE = 8192;
   /**
    * Layout: bytes [0, PAGE_SIZE) hold carried tail bytes, and each read fills [PAGE_SIZE,
    * 3*PAGE_SIZE), at most 16384 bytes with the default 8192.
    */
   protected byte[] TT_BUF = new byte[ PAGE_SIZE * 3 ];
   
   /**
    * Filled once by the static block below and only read afterwards.
    */
   private static final HashSet subtypeExclusions = new HashSet();
   
   static
   {
      // Collected in a local so the final LOADING_ERROR is assigned exactly once whether loading
      // succeeds or fails.
      Throwable loadingError=null;
      
      try
      {
         String exclusionList = System.getProperty( PROP_SUBTYPE_EXCLUSIONS, DEFAULT_SUBTYPE_EXCLUSIONS );
	 LOGGER.info( "Subtype exclusion list:" + exclusionList );
	 // Each piece becomes one entry, so the default yields gz, gzip, gtar and so on.
	 String[] exclusions = exclusionList.split( ";" );
	 for( int i=0; i< exclusions.length; i++ )
	    subtypeExclusions.add( exclusions[i] );
      }
      catch(Throwable t)
      {
         // Logged here once and again by every constructor call that rethrows it.
         LOGGER.log(Level.SEVERE,"Error initializing tokenizer",t);
	 loadingError = t;
      }
      
      LOADING_ERROR = loadingError;
   }
   
   /**
    * Names tested by tokenizeHeaders at depth 1; a header found here gets no tokens at all.
    */
   static final HashSet blacklistedHeaders = new HashSet();

   static 
   {
      String blacklistedHeadersProp = System.getProperty(
         "st.ata.mc.term.Tokenizer.blacklistedHeaders", "Received:Message-Id:Date" );
      // StringTokenizer skips consecutive separators, so a value such as Received::Date adds no
      // extra entry.
      StringTokenizer st = new StringTokenizer( blacklistedHeadersProp, ":" );
      while( st.hasMoreTokens() )
	 blacklistedHeaders.add( st.nextToken() );
   }

   private static final String CLASSNAME=Tokenizer.class.getName();
   /**
    * Per-recognizer length limits in bytes, each read from a property named after this class; a
    * value of 0 or less keeps the constructor from creating that recognizer, and a term longer
    * than its limit is dropped, not cut.
    */
   private static final int ALPHA_NUMERIC_LEN_MAX;
   private static final int SIMPLE_ADDRESS_LEN_MAX;
   private static final int ALPHA_LEN_MAX;
   private static final int NUMERIC_LEN_MAX;
   private static final int ADDRESS_LEN_MAX;
   private static final int NUMBER_LEN_MAX;
   private static final int IDENTIFIER_LEN_MAX;
   
   static {
      // Integer.getInteger falls back to the default when the property is unset or not a valid
      // integer. This value only decides whether AlphaNumericRecognizer is created; that
      // recognizer uses its own constant 20 as limit.
      ALPHA_NUMERIC_LEN_MAX=Integer.getInteger( CLASSNAME +".ALPHA_NUMERIC_LEN_MAX",20);
      SIMPLE_ADDRESS_LEN_MAX=Integer.getInteger( CLASSNAME +".SIMPLE_ADDRESS_LEN_MAX",60);
      // Defaults of 0 leave the Alpha, Numeric, Address and Number recognizers off unless their
      // property is set.
      ALPHA_LEN_MAX=Integer.getInteger( CLASSNAME +".ALPHA_LEN_MAX",0);
      NUMERIC_LEN_MAX=Integer.getInteger( CLASSNAME +".NUMERIC_LEN_MAX",0);
      ADDRESS_LEN_MAX=Integer.getInteger( CLASSNAME +".ADDRESS_LEN_MAX",0);
      NUMBER_LEN_MAX=Integer.getInteger( CLASSNAME +".NUMBER_LEN_MAX",0);
      IDENTIFIER_LEN_MAX=Integer.getInteger( CLASSNAME +".IDENTIFIER_LEN_MAX",60);
      
      LOGGER.info("Max ALPHA_NUMERIC tokenizer length = "+ALPHA_NUMERIC_LEN_MAX);
      LOGGER.info("Max SIMPLE_ADDRESS tokenizer length = "+SIMPLE_ADDRESS_LEN_MAX);
      LOGGER.info("Max ALPHA tokenizer length = "+ALPHA_LEN_MAX);
      LOGGER.info("Max NUMERIC tokenizer length = "+NUMERIC_LEN_MAX);
      LOGGER.info("Max ADDRESS tokenizer length = "+ADDRESS_LEN_MAX);
      LOGGER.info("Max NUMBER tokenizer length = "+NUMBER_LEN_MAX);
      LOGGER.info("Max IDENTIFIER tokenizer length = "+IDENTIFIER_LEN_MAX);
   }
   
   public Tokenizer(TokenListener aListener)
   {
      this.mToken = new Token();
      
      // Checked before any other setup, so once static loading has failed every construction fails
      // the same way.
      if( LOADING_ERROR != null )
      {
         LOGGER.log(Level.SEVERE,"Error initializing tokenizer",LOADING_ERROR);
	 throw new MailClientException( 0, "Error initializing tokenizer", LOADING_ERROR  );
      }
      
      this.mListener = new DigitTokenListener( aListener );
      
      // This order is the order in which recognizers scan a range, so within one chunk all terms
      // of one recognizer come before those of the next, not in text order.
      ArrayList recognizers = new ArrayList();
      
      if( ALPHA_LEN_MAX > 0 )
         recognizers.add( new AlphaRecognizer() );
      
      if( NUMERIC_LEN_MAX > 0 )
         recognizers.add( new NumericRecognizer() );
      
      if( SIMPLE_ADDRESS_LEN_MAX > 0 )
         recognizers.add( new SimpleAddressRecognizer() );
      
      if( ALPHA_NUMERIC_LEN_MAX > 0 )
         recognizers.add( new AlphaNumericRecognizer() );
      
      if( ADDRESS_LEN_MAX > 0 )
         recognizers.add( new AddressRecognizer() );
      
      if( NUMBER_LEN_MAX > 0 )
         recognizers.add( new NumberRecognizer() );
      
      if( IDENTIFIER_LEN_MAX > 0 )
         recognizers.add( new IdentifierRecognizer() );
      
      this.mRecognizers = (Recognizer[]) recognizers.toArray( new Recognizer[0] );

      // The list is empty only when every limit is 0 or less.
      X.check( this.mRecognizers.length > 0 );
      
      int max=0;
      
      // Every recognizer gets the same wrapped listener and contributes its limit to MAX_TERMLEN.
      for( int i=0; i<mRecognizers.length; i++ )
      {
         mRecognizers[i].setListener( this.mListener );
         if( mRecognizers[i].getMaxTermlen() > max )
            max = mRecognizers[i].getMaxTermlen();
      }
      
      // With defaults the enabled recognizers are SimpleAddress (60), AlphaNumeric (20) and
      // Identifier (60), so MAX_TERMLEN is 60.
      this.MAX_TERMLEN = max;
   }
   
   private static final boolean isAlphaOrDigit(byte b)
   {
      return isAlpha(b) || isDigit(b);
   }
   
   /**
    * ASCII only: bytes of 0x80 and above are negative as Java bytes and never count as letters or
    * digits, so each such byte ends a term.
    */
   private static final boolean isAlpha(byte b)
   {
      return ( b >= 'a' && b <= 'z' ) || ( b >= 'A' && b <= 'Z' );
   }
   
   private static final boolean isDigit(byte b)
   {
      return b >= '0' && b <= '9';
   }
   
   /**
    * Tokenizes the given document. The doctype, objectid and collection
    * values are emitted as terms, each wrapped in its own start and end
    * tokens, followed by the tokens of the document's parts.
    *
    * Only the start token of the document carries docid in its field2;
    * field1 and field2 are cleared for all tokens emitted after it.
    */
   public final void tokenize( CompoundDoc doc, String docid, String doctype, String objectid, String collection ) throws IOException
   {
      // Local alias of the same shared Token, not a new object.
      Token mToken = this.mToken;
      
      mToken.field2 = docid;

      emitStartToken( DOCUMENT );
      
      mToken.field2 = mToken.field1 = null;
      
      emitStartToken( DOCTYPE );
      // Each identifying value is sent as one whole term of type 3 without passing through the
      // recognizers, so it is neither split nor length-limited.
      mToken.name = new Text( doctype );
      mToken.type = 3;
      mListener.accept( mToken );
      emitEndToken( DOCTYPE );
      
      emitStartToken( OBJECTID );
      mToken.name = new Text( objectid );
      mToken.type = 3;
      mListener.accept( mToken );
      emitEndToken( OBJECTID );
      
      emitStartToken( COLLECTION );
      mToken.name = new Text( collection );
      mToken.type = 3;
      mListener.accept( mToken );
      emitEndToken( COLLECTION );
      
      // Depth 0 here makes the top-level headers reach tokenizeHeaders with depth 1.
      _tokenize(doc, 0 );
      
      emitEndToken( DOCUMENT );
   }
   
   /**
    * At depth 1 every header that is not blacklisted is tokenized between
    * start and end tokens named after the header. At deeper levels only the
    * header values are tokenized, inside a body token.
    */
   private final void tokenizeHeaders(CompoundDoc aCompoundDoc, int depth) throws IOException
   {
      // Only the top-level CompoundDoc reaches depth 1: tokenize passes 0 and _tokenize adds 1,
      // while a nested CompoundDoc found by tokenizeBody gets depth 2, so its headers arrive with
      // depth 3 or more.
      if( depth== 1 )
      {
         emitStartToken( HEADER );
         HeaderIterator hit = aCompoundDoc.getHeaders();
         while( hit.hasNext() )
         {
            Header hdr = hit.nextHeader();
            if( !blacklistedHeaders.contains( hdr.name ) )
            {
               // The header name itself names the start and end tokens.
               emitStartToken( hdr.name );
               // tokenizeText(Text) resets the recognizers first, so no term spans two header
               // values.
               tokenizeText( new Text( hdr.getValue() ) );
               emitEndToken( hdr.name );
            }
         }
         emitEndToken( HEADER );
      } 
      else
      {
         // Nested headers lose their names and are wrapped in a BODY token; blacklistedHeaders is
         // not consulted here.
         emitStartToken( BODY );
         // only the value part is to be tokenized.
         HeaderIterator hit = aCompoundDoc.getHeaders();
         while( hit.hasNext() )
         {
            Header hdr = hit.nextHeader();
            tokenizeText( new Text( hdr.getValue() ) );
         }
         emitEndToken( BODY );
      }
   }
   
   private final void tokenizeBody(CompoundDoc aCompoundDoc, int depth) throws IOException
   {
      emitStartToken( BODY );
      
      DocStream parts = aCompoundDoc.getBodyParts();
      
      Doc part; 
      
      // The loop ends when nextDoc returns null; a part that is neither CompoundDoc nor SimpleDoc
      // is passed over.
      while ( ( part = parts.nextDoc() ) != null )
      {
         if ( part instanceof CompoundDoc )
         {
            _tokenize( (CompoundDoc) part, ( depth + 1 ) );
            continue;
         }

         if ( part instanceof SimpleDoc )
         {
            // The filename comes from the enclosing aCompoundDoc, not from the part, and is
            // tokenized again before each SimpleDoc in this body.
            String filename = aCompoundDoc.getFilename();
            if( filename != null )
               tokenizeText( new Text( filename ) );

            _tokenize( (SimpleDoc)part, ( depth + 1 ) );
         }
      }
      
      emitEndToken( BODY );
   }
   
   private void _tokenize( SimpleDoc aSimpleDoc, int depth ) throws IOException
   {
      // mType selects how the body bytes are treated; values 1, 2 and 3 produce no terms.
      final int mType = aSimpleDoc.getMType();
      InputStream in = aSimpleDoc.getBody();
      try
      {
	 switch ( mType )
	 {
	    // mType 4 is scanned as raw bytes unless its subtype is listed in subtypeExclusions.
	    case 4:
	       {
		  Text subType = aSimpleDoc.getMediaSubtype();
		  if ( subtypeExclusions.contains(subType.toString() ) )
		  {
		     if( LOGGER.isLoggable( Level.FINER ) )
			LOGGER.finer( "Tokenizer ignoring subtype:" + subType.toString() );
		  }
		  else
		     tokenizeBinary( in );
	       }
	       break;	
			
	    // No tokens for these types; the finally block still closes the stream.
	    case 1:
	    case 2:
	    case 3:
	       break;

	    // Plain and calendar subtypes go straight to the recognizers, HTML goes through the tag
	    // stripper, and any other subtype yields nothing.
	    case 0:
	       {
		  Text subType = aSimpleDoc.getMediaSubtype();
		  if ( subType.equals( PLAIN ) )
		     tokenizePlain( in );
		  else
		     if ( subType.equals( HTML ) )
			tokenizeHtml( in );
		     else
			if ( subType.equals( new Text( "calendar" ) ) )
			   tokenizePlain( in );
	       }
	       break;
	       
	    // Any mType not listed above is scanned as raw bytes.
	    default:
	       tokenizeBinary( in );
	       break;
	 }
      }
      finally
      {
         // Runs on every path, including skipped types and exceptions thrown by a listener.
         in.close();
      }
   }
   
   private final void _tokenize(CompoundDoc aCompoundDoc, int depth) throws IOException
   {
      // BODYPART wraps both the headers and the body of this CompoundDoc, and both receive the
      // same raised depth.
      emitStartToken( BODYPART );
      tokenizeHeaders( aCompoundDoc, depth+1 );
      tokenizeBody( aCompoundDoc, depth+1 );
      emitEndToken( BODYPART );
   }
   
   /**
    * Plain and binary bodies take the same byte-level path; the recognizers accept only ASCII
    * letters, digits and a few symbols, so all other bytes just separate terms.
    */
   private final void tokenizePlain(InputStream in) throws IOException
   {
      tokenizeText( in );
   }
   
   private final void tokenizeBinary(InputStream in) throws IOException
   {
      tokenizeText( in );
   }
   
   private final void tokenizeHtml(InputStream in) throws IOException
   {
      // reset swaps in the new stream and clears tag state, so a tag left open at the end of one
      // HTML part does not blank the start of the next.
      mH2T.reset( in );
      tokenizeText( mH2T );
   }
   
   private final void tokenizeText(InputStream in) throws IOException
   {
      // Resetting first opens the recognizers and drops any half-read term from earlier input.
      resetRecognizers();

      int n;
      
      // The loop stops when read returns -1 at end of stream.
      while ((n = in.read(TT_BUF, PAGE_SIZE, TT_BUF.length - PAGE_SIZE)) > 0)
      {
	 // The chunk occupies [PAGE_SIZE, PAGE_SIZE + n); the MAX_TERMLEN bytes just below PAGE_SIZE
	 // hold the tail of the previous chunk, which recognizers reach through their saved token
	 // start.
	 final int end  = PAGE_SIZE + n;
	 
	 // After scanning, the last MAX_TERMLEN bytes before end are copied to just below PAGE_SIZE.
	 // When n is smaller than MAX_TERMLEN the source reaches back into the old carry bytes;
	 // System.arraycopy handles the overlap as if through a temporary array, so n = 10 with
	 // MAX_TERMLEN 60 keeps 50 old bytes followed by the 10 new ones.
	 _tokenize(TT_BUF, PAGE_SIZE, end, false );
	 
	 /* now we need to save the last few bytes of data at the end of the buffer to the beginning */
	 System.arraycopy(TT_BUF, end - MAX_TERMLEN, TT_BUF, PAGE_SIZE - MAX_TERMLEN, MAX_TERMLEN);
      }
      
      // Final call with an empty range and isLast set: pos stays at PAGE_SIZE, so each recognizer
      // can emit a term still pending from the carried bytes. A 7-byte word ending the stream was
      // saved as distance 7, becomes tkStart PAGE_SIZE - 7, and is emitted as [PAGE_SIZE - 7,
      // PAGE_SIZE).
      final int end  = PAGE_SIZE;
      _tokenize(TT_BUF, PAGE_SIZE, end, true );
   }
   
   /**
    * A Text is already whole in memory, so it is scanned in one call with isLast set and nothing
    * is carried.
    */
   private final void tokenizeText( Text txt ) throws IOException
   {
      resetRecognizers();

      _tokenize(txt.buf, txt.start, txt.end, true );
   }

   /**
    * Each recognizer scans the whole range before the next starts and keeps its own state, so the
    * same bytes can yield terms from several recognizers.
    */
   private final void _tokenize(byte[] aBuf, int start, int end, boolean isLast) throws IOException
   {
      for( int i=0; i<mRecognizers.length; i++ )
	 mRecognizers[ i ].tokenize( aBuf, start, end, isLast );
   }
   
   private void resetRecognizers()
   {
      for( int i=0; i<mRecognizers.length; i++ )
	 mRecognizers[ i ].reset();
   }

   /**
    * In this class type 1 marks a start token, 2 an end token and 3 a term.
    */
   private final void emitStartToken( Text name ) throws IOException
   {
      mToken.name = name;
      mToken.type = 1;
      this.mListener.accept(mToken);
   }
   
   private final void emitEndToken( Text name ) throws IOException
   {
      mToken.name = name;
      mToken.type = 2;
      this.mListener.accept(mToken);
   }

   /**
    * Replaces every byte from '<' through the next '>' with a space, keeping byte count and
    * positions, so words on either side of a tag stay apart.
    */
   private static class HTML2TextInputStream extends InputStream
   {
      /**
       * Must be called before reading, since in starts unset.
       */
      public void reset(InputStream in)
      {
	 this.in = in; 
	 inTag = false;
      }
      
      /**
       * The single-byte read runs the same filter on a one-byte array, so it shares tag state with
       * the bulk read.
       */
      public int read() throws IOException
      {
	 int c = in.read();
	 if( c == -1 )
	    return -1;
	 byte[] data = new byte[1];
	 data[ 0 ] = (byte)c;
	 stripTags( data, 0, 1 );
	 return data[0] & 0xFF;
      }
      
      public int read(byte b[]) throws IOException
      {
	 return read( b,0,b.length );
      }
      
      public int read(byte b[], int off, int len) throws IOException
      {
	 // When in.read returns -1 the loop in stripTags runs zero times and -1 is passed on.
	 int read = in.read( b,off,len );
	 stripTags( b, off, read );
	 return read;
      }
      
      private void stripTags(byte[] data, int off, int len)
      {
	 for( int i=off; i<off+len; i++ )
	 {
	    // inTag survives between calls, so a tag split across two reads is still blanked; every
	    // byte inside it, including the closing '>', becomes a space.
	    if( inTag )
	    {
	       if(data[i] == '>' )
		  inTag=false;
	       data[i]=' ';
	    }
	    else
	    if( !inTag && data[i] == '<')
	    { // found tag
	       inTag = true;
	       data[i]=' ';
	    }
	 }
      }

      public int available() throws IOException
      {
	 return in.available();
      }
      
      /**
       * Skipping is refused; this class only reads through the stream.
       */
      public long skip(long n) throws IOException
      {
	 throw new RuntimeException( "Unsupported" );
      }

      public void close() throws IOException
      {
	 in.close();
      }
      
      private InputStream in;
      private boolean inTag;
   }

   /////////////////////////////////////////////////////////////////////
   ////////////////////// RECOGNIZERS //////////////////////////////////
   /////////////////////////////////////////////////////////////////////
   
   abstract static class Recognizer
   {
      /**
       * Each recognizer owns its Token and Text, separate from the Tokenizer's mToken, so emitting
       * a term leaves the structural token untouched.
       */
      Token mToken = new Token();
      /**
       * Reassigned to the byte range of each emitted term.
       */
      Text mTerm = new Text();
      protected TokenListener mListener;
      
      protected void setListener( TokenListener listener )
      {
	 this.mListener = listener;
      }
      
      /**
       * Starts closed, so calling tokenize before the first reset fails its assertion when
       * assertions are enabled; reset opens it and the isLast call closes it again.
       */
      private boolean mIsClosed=true;

      /**
       * Emits the bytes between start and end as a term token.
       */
      protected void emitTermToken( byte[] aBuf, int start, int end ) throws IOException
      {
	 this.mTerm.assign( aBuf, start, end );
	 this.mToken.name = this.mTerm;
	 this.mToken.type = 3;
	 this.mListener.accept(mToken);
      }

      protected boolean isClosed()
      {
	 return this.mIsClosed;
      }
      
      protected void close()
      {
	 this.mIsClosed = true;
      }
      
      /**
       * Subclasses override this to clear their own state and call super.reset first.
       */
      public void reset()
      {
	 this.mIsClosed = false;
      }

      /**
       * Bytes this recognizer needs carried between chunks; the Tokenizer carries the largest of
       * these.
       */
      public abstract int getMaxTermlen();
      /**
       * On entry aBuf[start, end2) is the next chunk and tkStart is the distance back from start
       * to an open term; on return tkStart is that distance from the chunk end, capped at limit +
       * 1. With isLast set any pending term is emitted and the recognizer closes.
       */
      public abstract void tokenize(byte[] aBuf, int start, int end2, boolean isLast) throws IOException;
   }

   /**
    * Emits each maximal run of ASCII letters and digits of at most 20 bytes; a longer run produces
    * nothing.
    */
   private static class AlphaNumericRecognizer
         extends Recognizer
   {
      public static final int MAX_TERMLEN = 20;
      public int getMaxTermlen() { return MAX_TERMLEN; }
      
      private static final int S_NONE=1;
      private static final int S_DIGIT_ALPHA=2;

      /**
       * S_DIGIT_ALPHA while inside a run, S_NONE otherwise.
       */
      private int state;
      /**
       * Between calls the distance from the chunk end back to the start of an open run; during a
       * call a position in aBuf.
       */
      private int tkStart;

      public void reset()
      {
	 super.reset();
	 this.state = S_NONE;
	 this.tkStart = 0;
      }
      public void tokenize( byte[] aBuf, int start, int end, boolean isLast ) throws IOException
      {
	 assert !isClosed();

	 // A run that began 5 bytes before the previous chunk's end gives tkStart = PAGE_SIZE - 5,
	 // inside the copied tail.
	 tkStart = start - tkStart; // convert to a position within aBuf

	 int pos;
	 
	 for( pos = start; pos < end; pos++ )
	 {
	    int newState;
	    newState = isAlphaOrDigit( aBuf[ pos ] ) ? S_DIGIT_ALPHA : S_NONE;
	    
	    // Both entering and leaving a run move tkStart to pos, but only leaving a run emits.
	    if( newState != this.state )
	    {
	       // transition
	       if( this.state == S_DIGIT_ALPHA && ( pos - tkStart ) <= MAX_TERMLEN )
		  emitTermToken( aBuf, tkStart, pos );
	       
	       this.state = newState;
	       this.tkStart = pos;
	    }
	 }
	 
	 // At end of input a run reaching pos is emitted under the same length limit.
	 if( isLast ) 
	 {
	    if( this.state == S_DIGIT_ALPHA && ( pos - tkStart ) <= MAX_TERMLEN )
	       emitTermToken( aBuf, tkStart, pos );
	    
	    this.close();
	 }

	 // check if the last block of data had data which is likely incomplete.
	 
	 if( this.state == S_NONE )
	    this.tkStart = 0;
	 else
	 {
	    // A 30-byte open run stores 30, capped to 21: enough to fail the <= 20 test in the next
	    // call while keeping the restored index inside TT_BUF.
	    this.tkStart = end - tkStart;
	    if( this.tkStart > MAX_TERMLEN)
	       this.tkStart = MAX_TERMLEN + 1;
	 }
      }	    
   }

   /**
    * Same run scheme as AlphaNumericRecognizer for ASCII digits only, limited by NUMERIC_LEN_MAX.
    */
   private static class NumericRecognizer
         extends Recognizer
   {
      public int getMaxTermlen() { return NUMERIC_LEN_MAX; }
      
      private static final int S_NONE=1;
      private static final int S_DIGIT=2;
      
      private int state;
      private int tkStart;

      public void reset()
      {
	 super.reset();
	 this.state = S_NONE;
	 this.tkStart = 0;
      }
      
      public void tokenize( byte[] aBuf, int start, int end, boolean isLast ) throws IOException
      {
	 assert !isClosed();
	 
	 tkStart = start - tkStart; // convert to a position within aBuf
	 
	 int pos;
	 
	 for( pos = start; pos < end; pos++ )
	 {
	    int newState;
	    newState = isDigit( aBuf[ pos ] ) ? S_DIGIT : S_NONE;
	    
	    if( newState != this.state )
	    {
	       // transition
	       if( this.state == S_DIGIT && ( pos - tkStart ) <= NUMERIC_LEN_MAX )
		  emitTermToken( aBuf, tkStart, pos );
	       this.state = newState;
	       this.tkStart = pos;
	    }
	 }
	 if( isLast ) 
	 {
	    if( this.state == S_DIGIT && ( pos - tkStart ) <= NUMERIC_LEN_MAX )
	    { 
	       emitTermToken( aBuf, tkStart, pos );
	    }
	    this.close();
	 }
	 
	   // check if the last block of data had data which is likely incomplete.
	 if( this.state == S_NONE )
	    this.tkStart = 0;
	 else
	 {
	    this.tkStart = end - tkStart;
	    if( this.tkStart > NUMERIC_LEN_MAX)
	       this.tkStart = NUMERIC_LEN_MAX + 1;
	 }
      }	    
   }

   /**
    * recognize alpha
    */
   private static class AlphaRecognizer
         extends Recognizer
   {
      /**
       * Same run scheme restricted to ASCII letters; a digit ends a run, so abc123 yields abc.
       */
      public int getMaxTermlen() { return ALPHA_LEN_MAX; }
      
      private static final int S_NONE=1;
      private static final int S_ALPHA=2;

      private int state;
      private int tkStart;

      public void reset()
      {
	 super.reset();
	 this.state = S_NONE;
	 this.tkStart = 0;
      }
      
      public void tokenize( byte[] aBuf, int start, int end, boolean isLast ) throws IOException
      {
	 assert !isClosed();

	 tkStart = start - tkStart; // convert to a position within aBuf

	 int pos;
	 
	 for( pos = start; pos < end; pos++ )
	 {
	    int newState;
	    newState = isAlpha( aBuf[ pos ] ) ? S_ALPHA : S_NONE;
	    
	    if( newState != this.state )
	    {
	       // transition
	       if( this.state == S_ALPHA && ( pos - tkStart ) <= ALPHA_LEN_MAX )
		  emitTermToken( aBuf, tkStart, pos );
	       this.state = newState;
	       this.tkStart = pos;
	    }
	 }
	 if( isLast ) 
	 {
	    if( this.state == S_ALPHA && ( pos - tkStart ) <= ALPHA_LEN_MAX )
	    {
	       emitTermToken( aBuf, tkStart, pos );
	    }
	    this.close();
	 }

	 // check if the last block of data had data which is likely incomplete.
	 
	 if( this.state == S_NONE )
	    this.tkStart = 0;
	 else
	 {
	    this.tkStart = end - tkStart;
	    if( this.tkStart > ALPHA_LEN_MAX)
	       this.tkStart = ALPHA_LEN_MAX + 1;
	 }
      }
   }

   /**
    * recognize words of the form foo@shop-24.example etc.
    */
   private static class SimpleAddressRecognizer
         extends Recognizer
   {
      public int getMaxTermlen() { return SIMPLE_ADDRESS_LEN_MAX; }
      
      /**
       * S_ATEXT is inside the local part, S_DOT right after a local '.', S_AT after '@',
       * S_FIRST_ID after the first domain byte, S_VALID_END after any later letter or digit,
       * S_KNOWN_SYMBL after '-', '.' or '_' in the domain.
       */
      private static final int S_NONE=1;
      private static final int S_ATEXT=2;
      private static final int S_DOT=3;
      private static final int S_AT=4;      
      private static final int S_FIRST_ID=5;
      private static final int S_VALID_END=6;
      private static final int S_KNOWN_SYMBL=7;

      private int state;
      private int tkStart;

      public void reset()
      {
		 super.reset();
		 this.state = S_NONE;
		 this.tkStart = 0;   
      }
      
      public void tokenize( byte[] aBuf, int start, int end, boolean isLast ) throws IOException
      {
		 assert !isClosed();

		 tkStart = start - tkStart; // convert to a position within aBuf

		 int pos;
		 
		 for( pos = start; pos < end; pos++ )
		 {
		    int newState;
		    // Local part: letters and digits, '-' only after another local byte, and a '.' only
		    // between local bytes; '@' is taken only right after a letter, digit or '-'.
		    if (
		                (
		                 this.state == S_NONE
		                 ||
		                 this.state == S_ATEXT
		                 ||
		                 this.state == S_DOT
		                )
		                &&
		                isAlphaOrDigit( aBuf[ pos ] )
		      )
		    {
		       newState = S_ATEXT;
		    }
		    else if( this.state == S_ATEXT && aBuf[ pos ] == '-' )
		    {
		       newState = S_ATEXT;
		    }
		    else if( this.state == S_ATEXT && aBuf[ pos ] == '.' )
		    {
		       newState = S_DOT;
		    }
		    else if( this.state == S_ATEXT && aBuf[ pos ] == '@' )
		    {
		       newState = S_AT;
		    }
		    else if( this.state == S_AT && isAlphaOrDigit( aBuf[ pos ] ) )
		    {
		       newState = S_FIRST_ID;
		    }
		    else if( 
		             ( this.state == S_FIRST_ID || this.state == S_VALID_END || this.state == S_KNOWN_SYMBL )
		             && 
		             isAlphaOrDigit( aBuf[ pos ] )
		           )
		    {
		       newState = S_VALID_END;
		    }
		    else if( 
		             ( this.state == S_FIRST_ID || this.state == S_VALID_END || this.state == S_KNOWN_SYMBL )
		             && 
		             ( 
		               aBuf[ pos ] == '-'
		               ||
		               aBuf[ pos ] == '.'
		               ||
		               aBuf[ pos ] == '_'
		             )
		           )
		    {
		       newState = S_KNOWN_SYMBL;
		    }
		    else
		       newState = S_NONE;
		    
		    // Only a run that breaks while in S_VALID_END is emitted, so the domain needs two or
		    // more bytes and must end in a letter or digit. foo@ab followed by a space goes ATEXT
		    // three times, AT, FIRST_ID, VALID_END and the space emits foo@ab; foo@a ends in
		    // S_FIRST_ID and emits nothing.
		    if( newState == S_NONE )
		    {
		       if( this.state == S_VALID_END && ( pos - tkStart ) <= SIMPLE_ADDRESS_LEN_MAX )
			   emitTermToken( aBuf, tkStart, pos );
		    }
		    else
		       if( this.state == S_NONE && newState == S_ATEXT )
		          tkStart = pos;

		    this.state = newState;
		 }
		 // At end of input the same S_VALID_END test decides whether the pending address is
		 // emitted.
		 if( isLast ) 
		 {
		    if( this.state == S_VALID_END && ( pos - tkStart ) <= SIMPLE_ADDRESS_LEN_MAX )
			emitTermToken( aBuf, tkStart, pos );
		    this.close();
		 }

		 // check if the last block of data had data which is likely incomplete.
		 
		 if( this.state == S_NONE )
		    this.tkStart = 0;
		 else
		 {
		    // Capping keeps the restored start within the carry area while still failing the
		    // length test.
		    this.tkStart = end - tkStart;
		    if( this.tkStart > SIMPLE_ADDRESS_LEN_MAX)
			this.tkStart = SIMPLE_ADDRESS_LEN_MAX + 1;
		 }
	  }
   }

   /**
    * recognize words of the form foo+bar@shop-24.example etc., where the part
    * before the '@' may contain any of the atext characters.
    */
   private static class AddressRecognizer
         extends Recognizer
   {
      /**
       * Differs from SimpleAddressRecognizer in two rules: the local part accepts any aText byte,
       * and '$' in the domain counts as a valid end.
       */
      public int getMaxTermlen() { return ADDRESS_LEN_MAX; }
      
      private static final int S_NONE=1;
      private static final int S_ATEXT=2;
      private static final int S_DOT=3;
      private static final int S_AT=4;      
      private static final int S_FIRST_ID=5;
      private static final int S_VALID_END=6;
      private static final int S_KNOWN_SYMBL=7;
      
      private int state;
      private int tkStart;
      
      public void reset()
      {
		 super.reset();
		 this.state = S_NONE;
		 this.tkStart = 0;   
      }
      
      public void tokenize( byte[] aBuf, int start, int end, boolean isLast ) throws IOException
      {
		 assert !isClosed();

		 tkStart = start - tkStart; // convert to a position within aBuf

		 int pos;
		 
		 for( pos = start; pos < end; pos++ )
		 {
		    int newState;
                    // A local run may begin with any aText byte such as '+' or '{'; '.' is
                    // accepted only between aText bytes.
                    if (
			    (
				this.state == S_NONE
				||
				this.state == S_ATEXT
				||
				this.state == S_DOT
			    )
			    &&
			    aText( aBuf[ pos ] )
		       )
		    {
		       newState = S_ATEXT;
		    }
		    else if( this.state == S_ATEXT && aBuf[ pos ] == '.' )
		    {
		       newState = S_DOT;
		    }
		    else if( this.state == S_ATEXT && aBuf[ pos ] == '@' )
		    {
		       newState = S_AT;
		    }
		    else if( this.state == S_AT && isAlphaOrDigit( aBuf[ pos ] ) )
		    {
		       newState = S_FIRST_ID;
		    }
		    else if( 
                             ( this.state == S_FIRST_ID || this.state == S_VALID_END || this.state == S_KNOWN_SYMBL )
                             && 
                             isAlphaOrDigit( aBuf[ pos ] )
                           )
                    {
                       newState = S_VALID_END;
                    }
                    else if( 
                             ( this.state == S_FIRST_ID || this.state == S_VALID_END || this.state == S_KNOWN_SYMBL )
                             && 
                             ( 
                               aBuf[ pos ] == '-'
                               ||
                               aBuf[ pos ] == '.'
                               ||
                               aBuf[ pos ] == '_'
                             )
                           )
                    {
                       newState = S_KNOWN_SYMBL;
                    }
                    else if( 
                             ( this.state == S_FIRST_ID || this.state == S_VALID_END || this.state == S_KNOWN_SYMBL )
                             && 
                             aBuf[ pos ] == '$'
                           )
                    {
                       // '$' keeps the domain emittable, so x@ab$ ends in S_VALID_END and is
                       // emitted whole.
                       newState = S_VALID_END;
                    }
		    else
		       newState = S_NONE;
                    
                    if( newState == S_NONE )
                    {
                       if( this.state == S_VALID_END && ( pos - tkStart ) <= ADDRESS_LEN_MAX )
                           emitTermToken( aBuf, tkStart, pos );
                    }
                    else
                       if( this.state == S_NONE && newState == S_ATEXT )
                          tkStart = pos;

                    this.state = newState;
                 }
		 if( isLast ) 
		 {
		    if( this.state == S_VALID_END && ( pos - tkStart ) <= ADDRESS_LEN_MAX )
			emitTermToken( aBuf, tkStart, pos );
                    this.close();
                 }

		 // check if the last block of data had data which is likely incomplete.
		 
		 if( this.state == S_NONE )
		    this.tkStart = 0;
		 else
		 {
		    this.tkStart = end - tkStart;
		    if( this.tkStart > ADDRESS_LEN_MAX)
			this.tkStart = ADDRESS_LEN_MAX + 1;
                 }
	  }
      
      /**
       * Letters, digits and the listed symbols; '.' and '@' are excluded because their own
       * branches above handle them.
       */
      private boolean aText( byte b )
      {
	 return 
	     ( isAlphaOrDigit(b) )
	     ||
	     b == '!'               /*  33 */
	     ||
             b == '#'               /*  35 */
	     ||
	     b == '$'               /*  36 */
	     ||
	     b == '%'               /*  37 */
	     ||
	     b == '&'               /*  38 */
	     ||
	     b == 0x27              /*  39 apostrophe */
	     ||
	     b == '*'               /*  42 */
	     ||
	     b == '+'               /*  43 */
	     ||
	     b == '-'               /*  45 */
	     ||
	     b == '/'               /*  47 */
	     ||
	     b == '='               /*  61 */
	     ||
	     b == '?'               /*  63 */
	     ||
	     b == '^'               /*  94 */
	     ||
	     b == '_'               /*  95 */
	     ||
	     b == 0x60              /*  96 backquote */
	     ||
	     b == '{'               /* 123 */
	     ||
	     b == '|'               /* 124 */
	     ||
	     b == '}'               /* 125 */
	     ||
	     b == '~'               /* 126 */
	  ;
      }
   }

   /**
    * recognize signed numbers, dollar amounts and percentages such as
    * -42, $100 or 15%. Plain unsigned numbers are not emitted.
    */
   private static class NumberRecognizer
         extends Recognizer
   {
      public int getMaxTermlen() { return NUMBER_LEN_MAX; }
      
      private static final int S_NONE=1;
      /**
       * S_SIGN follows a leading '+' or '-', S_DOLLAR a '$', S_PERCENT a '%' that follows digits.
       */
      private static final int S_SIGN=2;
      private static final int S_DOLLAR=3;
      private static final int S_DIGIT=4;
      private static final int S_PERCENT=5;
      
      private int state;
      /**
       * True when the current token began with a digit, so it has no sign or '$'; such a token is
       * emitted only if it ends in '%'. reset leaves it alone, but it is set whenever a token
       * starts, before it is read.
       */
      private boolean isSimple;
      private int tkStart;

      public void reset()
      {
		 super.reset();
		 this.state = S_NONE;
		 this.tkStart = 0;   
	  }
      
      public void tokenize( byte[] aBuf, int start, int end, boolean isLast ) throws IOException
      {
		 assert !isClosed();

		 tkStart = start - tkStart; // convert to a position within aBuf

		 int pos;
		 
		 for( pos = start; pos < end; pos++ )
		 {
		    int newState;
		    // Digits extend a token from every state except S_PERCENT; a sign is taken only at the
		    // start, and '$' only at the start or right after a sign.
		    if (
                                (
                                 this.state == S_NONE
                                 ||
                                 this.state == S_SIGN
                                 ||
                                 this.state == S_DOLLAR
                                 ||
                                 this.state == S_DIGIT
                                )
                                &&
                                isDigit( aBuf[ pos ] )
                      )
		    {
		       newState = S_DIGIT;
		    }
                    else if( 
                             this.state == S_NONE
                             && 
                             ( aBuf[ pos ] == '+' || aBuf[ pos ] == '-' )
                           )
                    {
                       newState = S_SIGN;
                    }
                    else if( 
                             ( this.state == S_NONE || this.state == S_SIGN )
                             && 
                             aBuf[ pos ] == '$'
                           )
                    {
                       newState = S_DOLLAR;
                    }
                    else if( 
                             this.state == S_DIGIT
                             && 
                             aBuf[ pos ] == '%'
                           )
                    {
                       // '%' finishes the token, since from S_PERCENT every byte leads to S_NONE.
                       newState = S_PERCENT;
                    }
		    else
		       newState = S_NONE;
		    
		    if( newState == S_NONE )
		    {
		       // With NUMBER_LEN_MAX of 3 or more: -42 emits -42, a bare 42 emits nothing because
		       // it is simple, 42% emits 42%, and $5.00 emits $5 at the '.' while the trailing 00
		       // is simple. In 12-5 the '-' breaks the digit run instead of starting a sign, so
		       // nothing is emitted.
		       if(  
		            (
		             ( this.state == S_DIGIT && !isSimple )
		             || 
                             this.state == S_PERCENT
                            )
                            &&
                            (pos - tkStart) >= 2
                            &&
                            (pos - tkStart) <= NUMBER_LEN_MAX
                         )
                          emitTermToken( aBuf, tkStart, pos );
		    }
		    else
		       if( 
			   this.state == S_NONE 
			   && 
                           ( newState == S_SIGN || newState == S_DOLLAR || newState == S_DIGIT )
			 )
		       {
                          // A token starts only from S_NONE; tkStart and isSimple are set from its
                          // first byte.
                          tkStart = pos;
                          if( newState == S_DIGIT )
			     isSimple=true;
			  else
			     isSimple = false;
                       }
				  
		    this.state = newState;
		 }
		 if( isLast ) 
		 {
		    if( (
			 ( this.state == S_DIGIT && !isSimple ) 
			 || 
                         this.state == S_PERCENT
			) 
			&& 
                        ( pos - tkStart ) >= 2 
			&& 
                        ( pos - tkStart ) <= NUMBER_LEN_MAX 
		      )
			emitTermToken( aBuf, tkStart, pos );
		    this.close();
		 }

		 // check if the last block of data had data which is likely incomplete.
		 
		 if( this.state == S_NONE )
		    this.tkStart = 0;
		 else
		 {
		    // Capping keeps the restored start within the carry area while still failing the
		    // length test.
		    this.tkStart = end - tkStart;
		    if( this.tkStart > NUMBER_LEN_MAX)
			this.tkStart = NUMBER_LEN_MAX + 1;
                 }
	  }
   }

  /**
    * recognize identifiers made of letters and digits joined by '-', '.',
    * '_' or '$', such as foo_bar or a.b.c. Words without any of these
    * symbols are not emitted, and words containing other characters are
    * split there, e.g. message:value.
    */
   private static class IdentifierRecognizer
      extends Recognizer
   {
      public int getMaxTermlen() { return IDENTIFIER_LEN_MAX; }

      private static final int S_NONE=1;
      private static final int S_FIRST_ID=2;
      private static final int S_VALID_END=3;
      private static final int S_KNOWN_SYMBL=4;

      private int state;
      /**
       * Starts true at each new identifier and turns false at the first '-', '.', '_' or '$',
       * which emission requires.
       */
      private boolean isSimple;
      private int tkStart;
      
      public void reset()
      {
         super.reset();
	 this.state = S_NONE;
	 this.tkStart = 0;
      }
   
      public void tokenize( byte[] aBuf, int start, int end, boolean isLast ) throws IOException
      {
	 assert !isClosed();

	 tkStart = start - tkStart; // convert to a position within aBuf

	 int pos;
	 
	 for( pos = start; pos < end; pos++ )
	 {
	   int newState;
	   
	   // A letter or digit starts an identifier from S_NONE and otherwise moves to S_VALID_END, so
	   // even the second byte of a plain word sets S_VALID_END.
	   if( isAlphaOrDigit( aBuf[ pos ] ) )
	   {
	      if( this.state == S_NONE )
		 newState = S_FIRST_ID;
	      else // always VALID_END
		 newState = S_VALID_END;
	   }
	   else if( this.state != S_NONE && ( aBuf[ pos ] == '-' || aBuf[ pos ] == '.' || aBuf[ pos ] == '_' ) )
	   {
	      newState = S_KNOWN_SYMBL;
	      this.isSimple=false;
	   }
	   else 
	   if( this.state != S_NONE && aBuf[ pos ] == '$' )
	   {
	      // '$' acts as a final byte: a$ ends in S_VALID_END with isSimple false and is emitted.
	      newState = S_VALID_END;
	      this.isSimple=false;
	   }
	   else
	      newState = S_NONE;

	   // foo_bar followed by a space goes FIRST_ID, VALID_END twice, KNOWN_SYMBL (isSimple false),
	   // VALID_END three times, and the space emits foo_bar; foo stays simple and foo. ends in
	   // S_KNOWN_SYMBL, so neither of those is emitted.
	   if( newState == S_NONE )
	   {
	      if( this.state == S_VALID_END && !isSimple && ( pos - tkStart ) <= IDENTIFIER_LEN_MAX )
	      {
		 emitTermToken( aBuf, tkStart, pos );
	      }
	   }
	   else if( newState == S_FIRST_ID )
	   { 
	      tkStart = pos; 
	      this.isSimple=true;
	   }
		
	   this.state = newState;
	 }
	 if( isLast ) 
	 {
	    // we are at the end of the stream.
	    
	    // emit the last identifier if it is stopped by end-of-buffer.
	    
            if( this.state == S_VALID_END && !isSimple && ( pos - tkStart ) <= IDENTIFIER_LEN_MAX)
	       emitTermToken( aBuf, tkStart, pos );

	    this.close();
	 }
	 
	 // check if the last block of data had data which is likely incomplete.
	 
	 if( this.state == S_NONE )
	    this.tkStart = 0;
	 else
	 {
	    // Capping keeps the restored start within the carry area while the stored distance still
	    // fails the length test in the next call.
	    this.tkStart = end - tkStart;
	    if( this.tkStart > IDENTIFIER_LEN_MAX )
	       this.tkStart = IDENTIFIER_LEN_MAX+1; /* anything to get out of the length range */
	 }
      }
   }
}
