/*
 * Supplies a new Pop3StorageProtocol on each create call, passing the given notifier on to it.
 */
package st.ata.mc.exim.pop3;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.StorageProtocolFactory;

public class Pop3StorageProtocolFactory
    implements
    StorageProtocolFactory
{

    public StorageProtocol create(OpNotifier opNotifier)
    {
        return new Pop3StorageProtocol(opNotifier);
    }
}
