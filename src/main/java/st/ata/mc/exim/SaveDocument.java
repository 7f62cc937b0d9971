package st.ata.mc.exim;

// ============================================================
/**
 * A document handed in by the client to be saved in the store.
 */
public interface SaveDocument {
  Item getItems ();

  String getSource ();

  String getUid ();

  String getCollection ();
} // SaveDocument
