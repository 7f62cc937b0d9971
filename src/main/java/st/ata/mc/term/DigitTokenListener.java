/*
 * Strips leading '0' bytes in place from type 3 tokens made only of ASCII digits by advancing
 * name.start, keeping the last digit, then passes every token on. "007" becomes "7", "000" becomes
 * "0", and "0x1" is left alone.
 */
package st.ata.mc.term;

import java.io.IOException;

import st.ata.util.Text;

/**
 * We ignore leading zeros when the number is followed by at least one other
 * digit
 */
public class DigitTokenListener extends FilterTokenListener
{

  public DigitTokenListener( TokenListener listener )
  {
    super( listener );
  }

  private final static boolean isDigit( byte b )
  {
    return ( b >= 48 && b <= 57 );
  }

  public void accept( Token tk ) throws IOException
  {
    if ( tk.type == 3 && tk.name.length() > 0) {
      Text name = tk.name;
      byte[] buf = name.buf;
      if ( buf[name.start] == (byte)0x30 ) {
        boolean allDigits = true;
        for ( int i = name.start + 1; i < name.end; i++ )
          if ( !isDigit( buf[ i] ) ) {
            allDigits = false;
            break;
          }

        if ( allDigits ) {
          // The name.start < name.end - 1 test stops before the final byte, so an all-zero token
          // keeps a single "0".
          for ( int i = name.start; i < name.end; i++ )
            if ( buf[i] == (byte)0x30 && name.start < name.end - 1 ) 
                name.start++;
            else
              break;
        }
      } 
    }

    mListener.accept( tk );
  }

  public int accept( Token[] tkArray, int size ) throws IOException
  {
    for ( int i = 0; i < size; i++ )
      accept(tkArray[i]);
    return size;
  }
  
}
