package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTreeData;

/**
 * Empty fixed-length B-tree value: the tree then holds keys only. Every call of newInstance gives
 * a distinct object, since BTreeXactInfo tells its deletion marker apart by identity.
 */
public class BTreeNullData extends BTreeData {
  /**
   * One array for all instances. It has length zero, so nothing can be written into it.
   */
  private static final byte[] EMPTY = new byte[0];

  private BTreeNullData() {
  }

  public static BTreeNullData newInstance() {
    return new BTreeNullData();
  }

  public byte[] getBytes() {
    return EMPTY;
  }

  public int getStart() {
    return 0;
  }

  public int getLength() {
    return 0;
  }

  public boolean isFixLen() {
    return true;
  }

  public BTreeData createBTreeData(byte[] buf, int off, int len) {
    // A new object rather than a shared one, for the identity reason given above.
    return new BTreeNullData();
  }
}
