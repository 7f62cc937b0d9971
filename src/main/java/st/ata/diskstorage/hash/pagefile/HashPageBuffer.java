package st.ata.diskstorage.hash.pagefile;

import st.ata.util.Text;

/**
 * One bucket page of the extendible hash.
 */
interface HashPageBuffer {
  Text search(long key);

  /**
   * @return true if the page has no room for the record
   */
  boolean insert(long key, Text kData);

  boolean insert(long key, Text kData, boolean doSearch);

  boolean delete(long key);

  /**
   * Moves the records whose next key bit is set to np and raises the local depth of both pages.
   */
  int spill(HashPageBuffer np);

  /**
   * The number of key bits shared by the keys on this page. Spill raises it.
   */
  int getLocalDepth();

  void zCheck(long key);
}
