package st.ata.mc.exim;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.applimpl.ApplicationImpl;
import st.ata.util.LogFormatter;

// ============================================================
/**
 * Writes a protocol session (pop3, imap, smtp) to its own trace file in the log directory.
 */
public class ProtocolTracer {
  private static final Logger LOGGER = Logger.getLogger ( ProtocolTracer.class.getName () );
  /**
   * Each trace file rolls over at about 2,000,000 bytes and 3 files are kept, so a protocol keeps
   * up to about 6 MB of trace.
   */
  private static final int LIMIT = 2000000;
  private static final int COUNT = 3;

  private final Logger mTraceLogger;

  /**
   * Never throws: when the trace file cannot be opened, tracing goes nowhere and a warning is
   * logged.
   */
  public ProtocolTracer ( String loggerName, String protocol ) {
    mTraceLogger = Logger.getLogger ( loggerName );
    // Trace lines go only to the trace file, not to the application log.
    mTraceLogger.setUseParentHandlers ( false );
    mTraceLogger.setLevel ( Level.ALL );
    try {
      // The last argument appends, so a new session adds to the existing trace instead of
      // overwriting it.
      FileHandler handler = new FileHandler ( ApplicationImpl.getProtocolTraceFileName ( protocol ),
                                              LIMIT, COUNT, true );
      handler.setFormatter ( new LogFormatter () );
      handler.setLevel ( Level.ALL );
      mTraceLogger.addHandler ( handler );
    } catch ( Throwable e ) {
      LOGGER.log ( Level.WARNING, "unable to open the " + protocol + " trace file", e );
    } // catch
  } // ProtocolTracer ()

  public void logProtocolTracing ( String message ) {
    mTraceLogger.info ( message );
  } // logProtocolTracing ()
} // ProtocolTracer
