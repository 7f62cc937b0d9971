/*
 * Adapts a Text to BTreeData: the record bytes are the Text's own buffer from its start for its
 * length, with no copy, and isFixLen false marks the records as variable-length.
 */
package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.util.Text;

/**
 * Variable-length B-tree value holding a Text.
 */
public class BTreeTextData extends BTreeData {
  private final Text mText;

  public BTreeTextData(Text text) {
    mText = text;
  }

  public Text getText() {
    return mText;
  }

  public byte[] getBytes() {
    return mText.buf;
  }

  public int getStart() {
    return mText.start;
  }

  public int getLength() {
    return mText.length();
  }

  public boolean isFixLen() {
    return false;
  }

  public BTreeData createBTreeData(byte[] buf, int off, int len) {
    // Copies the slice so the new value does not share buf, which may be a page buffer.
    byte[] b = new byte[len];
    System.arraycopy(buf, off, b, 0, len);
    return new BTreeTextData(new Text(b));
  }
}
