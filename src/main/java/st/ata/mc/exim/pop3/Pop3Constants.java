/*
 * Holds POP3 command names and the +OK/-ERR reply status prefixes as Text constants.
 */
package st.ata.mc.exim.pop3;

import st.ata.util.Text;

/**
 * POP3 command names and reply status indicators (RFC 1939).
 */
public interface Pop3Constants {
  Text USER = new Text("USER");
  Text PASS = new Text("PASS");
  Text LIST = new Text("LIST");
  Text UIDL = new Text("UIDL");
  Text RETR = new Text("RETR");
  Text DELE = new Text("DELE");
  Text RSET = new Text("RSET");
  Text QUIT = new Text("QUIT");
  /**
   * Each POP3 reply begins with one of these two indicators.
   */
  Text OK = new Text("+OK");
  Text ERR = new Text("-ERR");
}
