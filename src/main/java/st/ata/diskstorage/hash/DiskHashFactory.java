package st.ata.diskstorage.hash;

import st.ata.diskstorage.hash.pagefile.BuddyDiskHashFactory;
import st.ata.diskstorage.pagefile.PageFile;

/**
 * Creates and opens disk hashes inside a page file; a hash is named by the pid of its header
 * page. Page sizes are in kilobytes; fixLen -1 means variable-length values.
 */
public abstract class DiskHashFactory {
  public static final DiskHashFactory BUDDY_ALLOCATOR = new BuddyDiskHashFactory();

  /**
   * Returns the pid of the header page, which open takes to find the hash again.
   */
  public abstract long create(PageFile pf, int pageSz, int keyBits, int fixLen, long magic);

  public abstract long create(PageFile pf, int pageSz, int keyBits, int fixLen, long magic, int spinePageSz);

  public abstract DiskHash open(PageFile pf, long headerPid);
}
