/*
 * Parses a character stream into ParsedEntity objects of the form name;param=value:value, one per
 * logical line, keeping one character of lookahead in mChar. nextEntity tracks CR, LF and CRLF
 * line breaks and folds a line that starts with a space or tab into the previous one. processChar
 * splits each logical line into name, parameters and value, and getEntity builds the result.
 * Reaching the end of the stream closes the input.
 */
package st.ata.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BaseParser
{
  protected final InputStream mIn;
  /**
   * Lookahead character, read first in the constructor; -1 once the stream has ended or close has
   * been called.
   */
  protected int mChar;
  protected int mLineNumber;

  protected static final int LST_NORMAL = 1;
  protected static final int LST_CR = 2;
  protected static final int LST_CRLF = 3;
  protected static final int LST_LF = 4;

  protected static final int PST_NAME = 1;
  protected static final int PST_PARAM_NAME = 2;
  protected static final int PST_PARAM_VALUE = 3;
  protected static final int PST_VALUE = 4;
  protected static final int PST_PARAM_V_ENC = 5;

  public BaseParser( InputStream in )
    throws IOException
  {
    if ( in == null )
      throw new NullPointerException();

    mIn = in;
    mChar = (int) in.read();
    mLineNumber = 1;
  }

  /**
   * Per-entity accumulator: state says which part is being read, and buffer collects that part's
   * characters.
   */
  protected static class ParseState
  {
    public String name = null;
    public ArrayList params = new ArrayList();
    public String value = null;
    public StringBuffer buffer = new StringBuffer();
    public int state = PST_NAME;
    public String paramName;
    public boolean inQuote = false;
    String mEncoding = null;

    public ParseState()
    {
    }

    /**
     * True while nothing of the current entity has been read, which is how blank lines are skipped
     * and how end of stream after the last entity returns null.
     */
    public boolean isEmpty()
    {
      return ( state == PST_NAME && buffer.length() == 0 && !inQuote );
    }

    public void setEncoding( String enc )
      throws ParseException
    {
      mEncoding = enc;
    }

    public void unsetEncoding()
    {
      mEncoding = null;
    }

    public String getEncoding()
    {
      return mEncoding;
    }
  }

  /**
   * A line break is resolved on the character after it. If that character is a space or tab, the
   * line continues and the character is dropped. Otherwise a pending entity is returned with mChar
   * still holding the next line's first character, ready for the next call. mLineNumber grows once
   * per break, with CRLF counted once.
   */
  public ParsedEntity nextEntity()
    throws IOException, ParseException
  {
    if ( mChar == -1 )
      return null;

    int state = LST_NORMAL;
    ParseState pst = new ParseState();

    do {
      switch ( state ) {
        case LST_CR:
          if ( mChar == '\n' ) {
            state = LST_CRLF;
            break;
          }
           // fallthru intended

        case LST_CRLF:
        case LST_LF:
          mLineNumber++;
          if ( mChar == ' ' || mChar == '\t' ) {
            state = LST_NORMAL;
            break;
          }

          if ( !pst.isEmpty() )
            return getEntity( pst );

          state = LST_NORMAL;
           // fallthru intended

        case LST_NORMAL:
          if ( mChar == '\r' )
            state = LST_CR;
          else
            if ( mChar == '\n' )
              state = LST_LF;
            else
              processChar( pst, (char) mChar );
          break;
      }
    } while ( ( mChar = (int) mIn.read() ) != -1 );

    mIn.close();

    if ( pst.isEmpty() )
      return null;

    // Input that ends without reaching the value, for example "X;A=b" with no ':', is an error.
    if ( pst.state != PST_VALUE )
      throwParseException( "Unexpected end of stream" );

    return getEntity( pst );
  }

  /**
   * Setting mChar to -1 makes later nextEntity calls return null at once.
   */
  public void close() throws IOException
  {
    mChar = -1;
    mIn.close();
  }

  protected ParsedEntity getEntity( ParseState pst )
    throws ParseException
  {
    if ( pst.state != PST_VALUE )
      throwParseException( "Unreconized input " + pst.state );

    pst.value = pst.buffer.toString();
    ParsedEntity pe = new ParsedEntity( pst.name, (Parameter[])
            pst.params.toArray( new Parameter[0] ),
            pst.value );
    return pe;
  }

  /**
   * Outside the value, a double quote toggles quoting and is dropped, and inside quotes ':', ';'
   * and '=' are ordinary characters. For X;A="b:c":v this gives name X, parameter A=b:c and value
   * v. Names and parameter values are trimmed, but the value is not.
   */
  protected void processChar( ParseState pst, char c )
    throws ParseException
  {
    if ( pst.state != PST_VALUE && c == '"' ) {
      pst.inQuote = !pst.inQuote;
      return;
    }

    if ( !pst.inQuote )
      switch ( pst.state ) {
        case PST_NAME:
          if ( c == ':' || c == ';' ) {
            String name = pst.buffer.toString().trim();
            if ( name.length() == 0 )
              throwParseException( "Empty property name" );

            pst.name = name;
            pst.buffer.setLength( 0 );
            pst.state = ( c == ':' ? PST_VALUE : PST_PARAM_NAME );
            return;
          }
          break;

        case PST_PARAM_NAME:
          if ( c == '=' ) {
            String pname = pst.buffer.toString().trim();
            if ( pname.length() == 0 )
              throwParseException( "Empty parameter name" );

            pst.paramName = pname;
            pst.buffer.setLength( 0 );
            pst.state = PST_PARAM_VALUE;
            return;
          }
          break;

        case PST_PARAM_VALUE:
          if ( c == ':' || c == ';' ) {
            String pvalue = pst.buffer.toString().trim();

            if ( pvalue.length() == 0 )
              throwParseException( "Empty parameter value" );

            pst.params.add( new Parameter( pst.paramName, pvalue ) );
            pst.buffer.setLength( 0 );
            pst.state = ( c == ':' ? PST_VALUE : PST_PARAM_NAME );
            return;
          }
          break;
      }
    pst.buffer.append( c );
  }

  protected void throwParseException( String s )
    throws ParseException
  {
    throw new ParseException( mLineNumber, s );
  }

}
