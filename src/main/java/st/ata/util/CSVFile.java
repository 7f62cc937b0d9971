/*
 * Writes and reads comma-separated records whose fields may be wrapped in double quotes, with a
 * doubled quote standing for one literal quote.
 */
package st.ata.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Writer;

public class CSVFile
{

  public static void writeRecord( Writer w, String[] r )
    throws IOException
  {
    for ( int i = 0; i < r.length - 1; i++ ) {
      writeField( w, r[i] );
      w.write( ',' );
    }

    if ( r.length != 0 )
      writeField( w, r[r.length - 1] );

    w.write( '\n' );

  }

  /**
   * Quotes every non-null field and doubles each inner quote, so a"b is written as "a""b". A null
   * writes nothing and reads back as an empty unquoted field, unlike "", which is written as two
   * quotes.
   */
  public static void writeField( Writer w, String s )
    throws IOException
  {
    if ( s == null )
      return;
    w.write( '"' );

    int i = 0, j, k, l = s.length();

    while ( i < l ) {
      j = s.indexOf( '"', i );

      k = ( j < 0 ? l : j );

      w.write( s, i, k - i );

      if ( k < l )
        w.write( "\"\"" );
      i = k + 1;
    }

    w.write( '"' );

  }

  private static int indexOf( String l, char c, int from )
  {
    int result = l.indexOf( c, from );
    return result < 0 ? l.length() : result;
  }

  /**
   * Returns -1 at end of input, otherwise the number of fields in the record, which may exceed
   * results.length. Extra fields are dropped and unused slots are set to null. An empty unquoted
   * field becomes null unless nonulls is set, while a quoted empty field is "". CR, LF or CRLF
   * ends the record, and the whole line break is consumed.
   */
  public static int readRecord( PushbackReader r, String[] results, 
                                boolean nonulls )
    throws IOException
  {
    int c = r.read();
    if ( c == -1 )
      return -1;

    StringBuffer b = new StringBuffer();

    int i = 0;

    while ( true ) {
      String field = ( nonulls ? "" : (String) null );
      boolean quoted = ( c == '"' );
      if ( quoted ) {
        c = r.read();
        field = "";
      }
      b.setLength( 0 );

      while ( true ) {
        if ( c == '"' ) {
          c = r.read();
          if ( c != '"' ) {
            if ( quoted )
              quoted = false;
            else
              b.append( '"' );
          }
        }
        if ( c == -1 || ( !quoted && ( c == ',' || c == '\n' || c == '\r' ) ) )
          break;

        b.append( (char) c );
        c = r.read();
      }


      if ( b.length() > 0 )
        field = b.toString();

      if ( i < results.length )
        results[i] = field;

      if ( c != ',' ) {
        for ( int j = i + 1; j < results.length; j++ )
          results[j] = null;

        if ( c == '\r' ) {
          c = r.read();
          if ( c != -1 && c != '\n' )
            r.unread( c );
        }

        return i + 1;
      }

      c = r.read();
      i++;
    }
  }

}
