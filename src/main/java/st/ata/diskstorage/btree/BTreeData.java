package st.ata.diskstorage.btree;

/**
 * A record value of a B-tree, and the prototype that decodes the records of a page.
 */
public abstract class BTreeData {
  private long mKey;

  public long getKey() {
    return mKey;
  }

  public void setKey(long key) {
    mKey = key;
  }

  public abstract byte[] getBytes();

  public abstract int getStart();

  public abstract int getLength();

  public abstract boolean isFixLen();

  /**
   * A new value of this kind holding a copy of buf[off, off+len).
   */
  public abstract BTreeData createBTreeData(byte[] buf, int off, int len);

  /**
   * Equal when both hold the same bytes over their own ranges. The key and the concrete class are
   * not compared.
   */
  public boolean equals(Object o) {
    if (!(o instanceof BTreeData)) {
      return false;
    }
    BTreeData d = (BTreeData) o;
    if (d.getLength() != getLength()) {
      return false;
    }
    byte[] b1 = getBytes();
    byte[] b2 = d.getBytes();
    for (int i = 0, i1 = getStart(), i2 = d.getStart(); i < getLength(); i++) {
      if (b1[i1 + i] != b2[i2 + i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Uses the same byte range as equals and ignores the key, so equal values hash alike. Bytes
   * enter as signed values.
   */
  public int hashCode() {
    int h = 0;
    byte[] b = getBytes();
    for (int i = getStart(); i < getStart() + getLength(); i++) {
      h = 31 * h + b[i];
    }
    return h;
  }
}
