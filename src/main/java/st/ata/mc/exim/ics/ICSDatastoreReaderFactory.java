/*
 * Builds an ICSDatastoreReader from the "vcal-filenames" string array and the "calendar-name"
 * string in the parameters, and passes the notifier through unchanged.
 */
package st.ata.mc.exim.ics;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

public class ICSDatastoreReaderFactory implements DatastoreReaderFactory {
  public DatastoreReader create(AList params, OpNotifier notifier) {
    String[] vcals = params.getStringArray("vcal-filenames");
    String calname = params.getString("calendar-name");
    return new ICSDatastoreReader(vcals, calname, notifier);
  }
}
