/*
 * Creates an OutlookDatastoreReader from the parameter list and notifier, giving each reader its
 * own new MapiImplWrapper.
 */
package st.ata.mc.exim.outlook;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderFactory;
import st.ata.util.AList;

public class OutlookDatastoreReaderFactory
    implements
    DatastoreReaderFactory
{
    /**
     * Holds no state, so every create call is independent.
     */
    public OutlookDatastoreReaderFactory()
    {
    }

    /**
     * @see DatastoreReaderFactory#create(AList, OpNotifier)
     */
    public DatastoreReader create(AList params,
                                  OpNotifier opNotifier)
    {
        return new OutlookDatastoreReader(params, new MapiImplWrapper(), opNotifier);
    }

}
