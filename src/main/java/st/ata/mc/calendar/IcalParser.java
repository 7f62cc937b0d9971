/*
 * Subclasses BaseParser to read a calendar input stream, passing the stream to its constructor and
 * adding no behavior.
 */
package st.ata.mc.calendar;

import java.io.IOException;
import java.io.InputStream;

import st.ata.util.BaseParser;

/**
 * This class iteratively reads calendar. 
 */
public class IcalParser extends BaseParser {
  
  public IcalParser(final InputStream in) throws IOException {
    super(in);
  }
}
