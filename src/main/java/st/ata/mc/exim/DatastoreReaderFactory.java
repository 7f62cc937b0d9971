/*
 * Makes a DatastoreReader from an AList of parameters and an OpNotifier; creation can fail with
 * FatalReaderException.
 */
package st.ata.mc.exim;

import st.ata.mc.appl.OpNotifier;
import st.ata.util.AList;

// ============================================================
public interface DatastoreReaderFactory {
  DatastoreReader create ( AList params, OpNotifier notifier )
              throws DatastoreReader.FatalReaderException;
} // DatastoreReaderFactory
