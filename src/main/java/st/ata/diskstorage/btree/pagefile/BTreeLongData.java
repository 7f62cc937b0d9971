package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.util.X;

/**
 * Fixed-length B-tree value of one long, used for the child pids of index pages.
 */
class BTreeLongData extends BTreeData {
  /**
   * The long is held already encoded, so getBytes gives its on-page form with no conversion.
   */
  private final byte[] mBytes = new byte[8];

  BTreeLongData(long l) {
    X.encodeLong(mBytes, 0, l);
  }

  long getLong() {
    return X.decodeLong(mBytes, 0);
  }

  public byte[] getBytes() {
    return mBytes;
  }

  public int getStart() {
    return 0;
  }

  public int getLength() {
    return 8;
  }

  public boolean isFixLen() {
    return true;
  }

  public BTreeData createBTreeData(byte[] buf, int off, int len) {
    // The length is always 8, so len is not read.
    return new BTreeLongData(X.decodeLong(buf, off));
  }
}
