package st.ata.diskstorage.pagefile.buddyallocator;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * Keeps the free space of a page file; its state is saved in the master record of the log.
 */
interface PageFileAllocator {
  void create();

  void initialize();

  PageBufferImpl alloc(int size);

  void deletePending(long pid);

  void chkDeletePending(Long pid);

  void clearDeletePending(Collection deletedPages);

  void prepare(PageFileTransaction transaction);

  void commit(PageFileTransaction transaction);

  void rollForward();

  void rollBack();

  /**
   * Pairs with decode: the bytes that encode writes at offset are what decode reads back from the
   * master record.
   */
  int encode(byte[] rbuf, int offset);

  int decode(byte[] rbuf, int offset);

  void zCheck();

  void zDump(PrintWriter out);

  void zDumpFreePages(PrintWriter out);
}
