/*
 * Keeps a name-to-driver table for export formats and builds exporters from a descriptor's "name"
 * entry. A static block forces the mbox, ICS and VCF driver classes to initialize. getFolderTags
 * filters tags by the "$F_" prefix.
 */
package st.ata.mc.exim;

import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ics.ICSDriver;
import st.ata.mc.exim.mbox.MboxDriver;
import st.ata.mc.exim.vcf.VCFDriver;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.X;

// ============================================================
public class ExIm {

  private static final Logger LOGGER = Logger.getLogger ( ImporterBase.class.getName() );

  /**
   * Plain unsynchronized HashMap keyed by ExImDriver.getName().
   */
  private static final HashMap DRIVERS = new HashMap();

  /**
   * Returns the driver previously stored under the same name, or null if none was.
   */
  public static ExImDriver registerDriver ( ExImDriver driver ) {
    return ( ExImDriver ) DRIVERS.put ( driver.getName(), driver );
  }

  static {
      register(MboxDriver.class);
      register(ICSDriver.class);
      register(VCFDriver.class);
  }

  private static void register(final Class clazz) {
      // Load and initialize the driver class.
      try {
          // Class.forName initializes the class, running its static initializers; a class literal
          // alone does not.
          Class.forName(clazz.getName());
      } catch (ClassNotFoundException e) {
          LOGGER.log(Level.SEVERE, "Error loading class:"+clazz.getName(), e);
      }
  }

  /**
   * Returns null, after logging a warning, when no driver is registered under the descriptor's
   * name.
   */
  public static Exporter makeExporter ( AList descriptor, AListIterator documents, ProtocolProgressListener l ) {
    final String name = descriptor.getString( "name" );
    final ExImDriver driver = getDriver( name );
    if ( driver != null ) {
        return driver.createExporter ( descriptor, documents, l );
    }
    return null;
  }

  private static ExImDriver getDriver ( final String name ) {
    final ExImDriver driver = ( ExImDriver ) DRIVERS.get( name );
    if ( driver == null ) {
        LOGGER.warning( "Unable to find driver for name:"+name );
    }
    return driver;
  }

  public static AList[] getProgramImportFormats () {
    X.noimpl ();
    return null;
  } // getProgramImportFormats ()

  /**
   * Keeps matching tags in their original order. For example, {"$F_Inbox", "work"} gives
   * {"$F_Inbox"}. A null element throws NullPointerException.
   */
  public static String [] getFolderTags ( String [] tags ) {
    Vector retVal = new Vector ();
    for ( int i = 0; i < tags.length; i++ ) {
        if ( tags [ i ].startsWith ( "$F_" ) ) {
          retVal.add( tags [ i ] );
        } // if
    } // for
    return ( String [] ) retVal.toArray ( new String [ retVal.size() ] );
  } // getFolderTags ()

}
