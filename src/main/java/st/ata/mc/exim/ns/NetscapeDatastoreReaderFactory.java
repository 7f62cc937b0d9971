/*
 * Creates the reader for a mail profile from the given parameters, reading preferences from the
 * file named by the "Prefs-Filename" parameter.
 */
package st.ata.mc.exim.ns;

import java.io.File;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.mc.exim.PrefsParser;
import st.ata.util.AList;

/**
 * For details see NetscapeDatastoreReader
 */
public class NetscapeDatastoreReaderFactory
    implements DatastoreReaderFactory
{
    public NetscapeDatastoreReaderFactory()
    {
    }

    public DatastoreReader create(AList params, OpNotifier notifier)
    {
        // Each call builds a fresh PrefsParser and reader, so readers share no state.
        File prefsFile = new File(params.getString("Prefs-Filename"));
        PrefsParser pparser = new PrefsParser(prefsFile);
        return new NetscapeDatastoreReader(pparser, notifier);
    }
}
