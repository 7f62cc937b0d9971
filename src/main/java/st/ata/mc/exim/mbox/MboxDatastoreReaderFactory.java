package st.ata.mc.exim.mbox;

import java.io.File;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

public class MboxDatastoreReaderFactory implements DatastoreReaderFactory {
  /**
   * The params must hold "Mbox-Filename": a plain mbox, or a .zip/.gz holding one.
   */
  public DatastoreReader create(AList params, OpNotifier notifier) {
    // The file is not opened or checked here; it is passed on as named.
    return new MboxDatastoreReader(new File(params.getString("Mbox-Filename")), notifier);
  }
}
