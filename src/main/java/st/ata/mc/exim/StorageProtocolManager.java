/*
 * Keeps a process-wide registry that maps protocol names to factories and builds protocol
 * instances by name. When the class loads, a static initializer registers factories for pop3, imap
 * and rss. addProtocol can add another name or replace the factory under an existing name. create
 * looks up the factory and delegates to it.
 */
package st.ata.mc.exim;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.imap.ImapStorageProtocolFactory;
import st.ata.mc.exim.pop3.Pop3StorageProtocolFactory;
import st.ata.mc.exim.rss.RssStorageProtocolFactory;
import st.ata.util.X;

public class StorageProtocolManager {
    /**
     * The map is synchronized so that registration and lookup can run on different threads.
     */
    private static final Map mProtocols = Collections
        .synchronizedMap(new HashMap());

    static {
        addProtocol("pop3", new Pop3StorageProtocolFactory());
        addProtocol("imap", new ImapStorageProtocolFactory());
        addProtocol("rss", new RssStorageProtocolFactory());
    }

    public static void addProtocol(String name, StorageProtocolFactory protocol) {
        mProtocols.put(name, protocol);
    }

    public static String[] getNames() {
        X.noimpl();
        return new String[] {};
    }

    public static boolean exists(String name) {
        return mProtocols.get(name) != null;
    }

    public static StorageProtocol create(String name, OpNotifier notifier) {
        StorageProtocolFactory spFactory =
            (StorageProtocolFactory) mProtocols.get(name);

        // An unknown name throws here rather than returning null, so callers can check exists
        // first.
        if (spFactory == null)
            throw new NoSuchElementException(name);

        return spFactory.create(notifier);
    }
}
