/*
 * Creates a new RssStorageProtocol bound to the supplied notifier on each create call.
 */
package st.ata.mc.exim.rss;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.StorageProtocolFactory;

public class RssStorageProtocolFactory implements
        StorageProtocolFactory
{
    public StorageProtocol create(OpNotifier notifier)
    {
        return new RssStorageProtocol(notifier);
    }
   
}
