/*
 * Each call returns a new ImapStorageProtocol that is bound to the given notifier.
 */
package st.ata.mc.exim.imap;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.StorageProtocolFactory;

public class ImapStorageProtocolFactory implements StorageProtocolFactory {
    public StorageProtocol create(OpNotifier notifier) {
        return new ImapStorageProtocol(notifier);
    }
}
