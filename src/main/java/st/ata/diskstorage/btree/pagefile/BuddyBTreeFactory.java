/*
 * Implements BTreeFactory by passing every call, arguments unchanged, to the static BTreeImpl
 * method of the same name, so the factory holds no state and one shared instance serves all
 * callers.
 */
package st.ata.diskstorage.btree.pagefile;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.pagefile.PageFile;

/**
 * BTreeFactory.BUDDY_ALLOCATOR: the trees of BTreeImpl.
 */
public class BuddyBTreeFactory extends BTreeFactory {
  public long create(PageFile pf, BTreeData payload, int dataPageSz, int idxPageSz, long magic) {
    return BTreeImpl.create(pf, payload, dataPageSz, idxPageSz, magic);
  }

  public RecordOutputStream getBulkOutputStream(PageFile pf, BTreeData payload, int dataPageSz, int idxPageSz) {
    return BTreeImpl.getBulkOutputStream(pf, payload, dataPageSz, idxPageSz);
  }

  /**
   * Records put through the stream from getBulkOutputStream become a tree only here, where the top
   * pid from that stream's close is given a header page and magic.
   */
  public long createBulk(PageFile pf, long topPid, int dataPageSz, int idxPageSz, long magic) {
    return BTreeImpl.createBulk(pf, topPid, dataPageSz, idxPageSz, magic);
  }

  public BTree open(PageFile pf, BTreeData payload, long headerPid) {
    return BTreeImpl.open(pf, payload, headerPid);
  }
}
