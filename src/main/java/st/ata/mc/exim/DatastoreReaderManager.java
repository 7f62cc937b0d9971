/*
 * Registry that maps format names to factories and builds DatastoreReader instances from them.
 * Nine built-in factories are registered when the class loads, and more can be added at run time.
 * create looks up a factory by name and hands it the parameters and notifier.
 */
package st.ata.mc.exim;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.csv.CSVDatastoreReaderFactory;
import st.ata.mc.exim.eu.EudoraDatastoreReaderFactory;
import st.ata.mc.exim.ics.ICSDatastoreReaderFactory;
import st.ata.mc.exim.mbox.MboxDatastoreReaderFactory;
import st.ata.mc.exim.ns.Netscape4xContactsDatastoreReaderFactory;
import st.ata.mc.exim.ns.NetscapeDatastoreReaderFactory;
import st.ata.mc.exim.olex.OutlookExpressDatastoreReaderFactory;
import st.ata.mc.exim.outlook.OutlookDatastoreReaderFactory;
import st.ata.mc.exim.vcf.VCFDatastoreReaderFactory;
import st.ata.util.AList;
import st.ata.util.X;

// ============================================================
public class DatastoreReaderManager {
  // Static ---------------------------------------------------
  private static final Map mReaders = Collections.synchronizedMap ( new HashMap() );
  static {
    // Keys are the exact strings callers pass to exists and create. Lookup is case-sensitive.
    addReader ( "eudora", new EudoraDatastoreReaderFactory () );
    addReader ( "mbox", new MboxDatastoreReaderFactory () );
    addReader ( "netscape", new NetscapeDatastoreReaderFactory () );
    addReader ( "outlookexpress", new OutlookExpressDatastoreReaderFactory () );
    addReader ( "outlook", new OutlookDatastoreReaderFactory () );
    addReader ("vcf", new VCFDatastoreReaderFactory() );
    addReader ("netscape4x", new Netscape4xContactsDatastoreReaderFactory() );
    addReader ("ics", new ICSDatastoreReaderFactory() );
    addReader ("csv", new CSVDatastoreReaderFactory() );
  } // static

  // Public ---------------------------------------------------
  public static void addReader ( String name, DatastoreReaderFactory reader ) {
    mReaders.put ( name, reader );
  } // addReader ()

  public static String [] getNames () {
    X.noimpl ();
    return new String [ 0 ];
  } // getNames ()

  public static boolean exists ( String name ) {
    return mReaders.get ( name ) != null;
  } // exists ()

  /**
   * An unknown name throws the unchecked NoSuchElementException rather than FatalReaderException,
   * so callers may check with exists first.
   */
  public static DatastoreReader create ( String name, AList params, OpNotifier notifier )
              throws DatastoreReader.FatalReaderException {
    DatastoreReaderFactory drFactory = (DatastoreReaderFactory)mReaders.get ( name );
    if ( drFactory ==  null ) {
      throw new NoSuchElementException ( name );
    } // if

    return drFactory.create ( params, notifier );
  } // create ()
} // DatastoreReaderManager
