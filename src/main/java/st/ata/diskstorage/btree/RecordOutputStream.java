package st.ata.diskstorage.btree;

/**
 * Bulk loader of a new B-tree; records are put in descending key order.
 */
public interface RecordOutputStream {
  /**
   * Call only before close, keeping keys in descending order.
   */
  void put(long key, BTreeData data);

  /**
   * Writes the last pages and returns the pid of the top page, for BTreeFactory.createBulk.
   */
  long close();
}
