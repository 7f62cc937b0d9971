/*
 * Plain data holder for one mail account's settings, with public fields filled and read directly
 * by other code. It offers a short URL-style label and a longer diagnostic dump.
 */
package st.ata.mc.exim;

// ============================================================
public class Account {

  // Public ---------------------------------------------------
  public String directory;
  public String type; // protocol, used as the URL scheme in toStringBrief()
  public String hostname;
  public int port;
  public String username;
  public boolean rememberPassword;

  public boolean specificSmtpServerEnabled;
  public String specificSmtpServer;
  public String name;
  public String displayName;
  public String organization;
  public String replyTo;
  public String bccTo;
  public boolean leaveOnServer;
  public int checkInterval;
  public boolean checkAtStartup;
  public boolean isSecure;
  public boolean deleteOnDelete;
  public boolean removeMessageFromServer;
  public int removeMessageAfter;

  public String toStringBrief () {
    return "" + type + "://" + username + "@" + hostname + ":" + port;
  }

  /**
   * Prints fourteen fields in a fixed order. The directory, rememberPassword, SMTP-server and
   * message-removal settings are not included.
   */
  public String toString () {

    StringBuffer sb = new StringBuffer();
    sb.append( "Account:  " );

    sb.append( " hostname=" ).append( hostname );
    sb.append( " port=" ).append( port );
    sb.append( " type=" ).append( type );
    sb.append( " username=" ).append( username );
    sb.append( " name=" ).append( name );
    sb.append( " displayName=" ).append( displayName );
    sb.append( " organization=" ).append( organization );
    sb.append( " replyTo=" ).append( replyTo );
    sb.append( " bccTo=" ).append( bccTo );
    sb.append( " leaveOnServer=" ).append( leaveOnServer );
    sb.append( " checkInterval=" ).append( checkInterval );
    sb.append( " checkAtStartup=" ).append( checkAtStartup );
    sb.append( " isSecure=" ).append( isSecure );
    sb.append( " deleteOnDelete=" ).append( deleteOnDelete );

    return sb.toString();
  }
}
