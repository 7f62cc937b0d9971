package st.ata.diskstorage.hash.pagefile;

import st.ata.diskstorage.btree.BTreeData;

/**
 * Receives the records of a hash scan, each with its key set.
 */
interface DataScanListener {
  void reportNextData(BTreeData data);

  /**
   * Marks the end of a scan, after its records.
   */
  void reportEnd();
}
