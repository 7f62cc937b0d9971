/*
 * Builds a EudoraDatastoreReader from the file paths stored under "Prefs-Filename" and
 * "MainFolder-Path" in params and passes the notifier through unchanged.
 */
package st.ata.mc.exim.eu;

import java.io.File;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

public class EudoraDatastoreReaderFactory implements DatastoreReaderFactory{
	public DatastoreReader create( AList params, OpNotifier notifier) {
	final File prefsFile = 	new File(params.getString("Prefs-Filename"));
	final File eudoraDirectory = new File(params.getString("MainFolder-Path"));
		return new EudoraDatastoreReader( prefsFile, eudoraDirectory, notifier );
	}

}
