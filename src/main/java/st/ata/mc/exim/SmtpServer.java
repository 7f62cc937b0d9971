/*
 * A plain holder of one SMTP server's settings in public fields, returned for example by the
 * Eudora prefs parser; toString lists all six fields on one line, printing an unset name or
 * username as null.
 */
package st.ata.mc.exim;

// ============================================================
public class SmtpServer {

  // Public ---------------------------------------------------
  public String name;
  public int port;
  public boolean isDefault;
  public boolean isSecure;
  public boolean isAuthenticated;
  public String username;

  public String toString () {
    StringBuffer sb = new StringBuffer();
    sb.append( "SmtpServer:  " );
    sb.append( " name=" ).append( name );
    sb.append( " port=" ).append( port );
    sb.append( " isDefault=" ).append( isDefault );
    sb.append( " isSecure=" ).append( isSecure );
    sb.append( " isAuthenticated=" ).append( isAuthenticated );
    sb.append( " username=" ).append( username );
    return sb.toString();
  }
}
