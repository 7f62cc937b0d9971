package st.ata.diskstorage.btree;

import java.io.IOException;

import st.ata.diskstorage.btree.pagefile.BTreeLongKeyStream;

/**
 * A B-tree of long keys kept in a page file; changes are made inside a transaction of the calling
 * thread.
 */
public interface BTree {
  BTreeData get(long key);

  void insert(long key, BTreeData data);

  void remove(long key) throws IOException;

  BTreeLongKeyStream getKeyStream(Object lock);

  void beginTransaction(boolean writethrough) throws IOException;

  /**
   * Throws IOException, unlike the other transaction steps, flush and commit.
   */
  void prepare(int vid) throws IOException;

  void flush();

  void commit();

  /**
   * Called after open returned null because the page file was closed, as BTreeFactory.open states.
   */
  void restartMagic(long vMagic);

  void close();
}
