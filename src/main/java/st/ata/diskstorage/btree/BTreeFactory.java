package st.ata.diskstorage.btree;

import st.ata.diskstorage.btree.pagefile.BuddyBTreeFactory;
import st.ata.diskstorage.pagefile.PageFile;

/**
 * Creates and opens B-trees inside a page file; a tree is named by the pid of its header page.
 * Page sizes are in kilobytes, powers of two from 1 to 256.
 */
public abstract class BTreeFactory {
  public static final BTreeFactory BUDDY_ALLOCATOR = new BuddyBTreeFactory();

  /**
   * Returns the pid of the new tree's header page, which is what open takes.
   */
  public abstract long create(PageFile pf, BTreeData payload, int dataPageSz, int idxPageSz, long magic);

  public abstract RecordOutputStream getBulkOutputStream(PageFile pf, BTreeData payload, int dataPageSz, int idxPageSz);

  /**
   * topPid is the value returned by close of a stream from getBulkOutputStream.
   */
  public abstract long createBulk(PageFile pf, long topPid, int dataPageSz, int idxPageSz, long magic);

  /**
   * Null if the page file is closed; the caller then calls restartMagic.
   */
  public abstract BTree open(PageFile pf, BTreeData payload, long headerPid);
}
