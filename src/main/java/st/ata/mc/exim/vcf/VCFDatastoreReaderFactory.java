/*
 * Builds a VCFDatastoreReader from the "vcf-filenames" string array in params and passes the
 * notifier on.
 */
package st.ata.mc.exim.vcf;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

public class VCFDatastoreReaderFactory implements DatastoreReaderFactory {
  public DatastoreReader create(AList params, OpNotifier notifier) {

    final String[] vcards = params.getStringArray("vcf-filenames"); 
    return new VCFDatastoreReader(vcards, notifier);
  }

}
