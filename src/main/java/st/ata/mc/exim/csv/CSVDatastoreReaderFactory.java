/*
 * Hands the params and notifier unchanged to a new CSVDatastoreReader on each call.
 */
package st.ata.mc.exim.csv;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

public class CSVDatastoreReaderFactory implements DatastoreReaderFactory {
  public DatastoreReader create(AList params, OpNotifier notifier) {
    return  new CSVDatastoreReader(params, notifier);
  }
}
