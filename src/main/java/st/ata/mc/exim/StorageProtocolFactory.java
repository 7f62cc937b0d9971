/*
 * Makes a new StorageProtocol object bound to the given OpNotifier.
 */
package st.ata.mc.exim;

import st.ata.mc.appl.OpNotifier;

// ============================================================
public interface StorageProtocolFactory {
  StorageProtocol create ( OpNotifier notifier );
} // StorageProtocolFactory
