/*
 * Implements DiskHashFactory by forwarding each call unchanged to the static methods of
 * DiskHashImpl, keeping no state of its own.
 */
package st.ata.diskstorage.hash.pagefile;

import st.ata.diskstorage.hash.DiskHash;
import st.ata.diskstorage.hash.DiskHashFactory;
import st.ata.diskstorage.pagefile.PageFile;

/**
 * DiskHashFactory.BUDDY_ALLOCATOR: the extendible hashes of DiskHashImpl.
 */
public class BuddyDiskHashFactory extends DiskHashFactory {
  public long create(PageFile pf, int pageSz, int keyBits, int fixLen, long magic) {
    return DiskHashImpl.create(pf, pageSz, keyBits, fixLen, magic);
  }

  /**
   * Differs from the other create only in passing spinePageSz on to DiskHashImpl.
   */
  public long create(PageFile pf, int pageSz, int keyBits, int fixLen, long magic, int spinePageSz) {
    return DiskHashImpl.create(pf, pageSz, keyBits, fixLen, magic, spinePageSz);
  }

  public DiskHash open(PageFile pf, long headerPid) {
    return DiskHashImpl.open(pf, headerPid);
  }
}
