package st.ata.diskstorage.pagefile.buddyallocator;

import st.ata.diskstorage.pagefile.PageFile;

/**
 * The side of a page file that its buffers, buffer pool and allocator use.
 */
interface PageFileInfra extends PageFile {
  void checkIn(PageBufferImpl buffer, int flags);

  void freeBuffer(PageBufferImpl buffer);

  /**
   * Reads the page named by pid. The pid holds its offset and length.
   */
  PageBufferImpl readPage(long pid);

  long getDataLength();

  void setTail(long tail);
}
