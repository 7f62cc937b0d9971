/*
 * Builds a Netscape 4.x contacts reader from the "file-name" parameter, passing the notifier
 * through; no other parameter is read.
 */
package st.ata.mc.exim.ns;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

public class Netscape4xContactsDatastoreReaderFactory implements DatastoreReaderFactory {
	public DatastoreReader create(AList params, OpNotifier notifier) {
		String ldifFile = params.getString("file-name");
		return new Netscape4xContactsDatastoreReader(ldifFile, notifier);
	}
}
