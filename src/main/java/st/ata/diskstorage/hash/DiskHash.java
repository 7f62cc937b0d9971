package st.ata.diskstorage.hash;

import java.io.IOException;
import java.util.Map;

import st.ata.util.Text;

/**
 * A hash table from long keys to Text values kept in a page file; changes are made inside a
 * transaction of the calling thread.
 */
public interface DiskHash {
  Text get(long key);

  void put(long key, Text value);

  void remove(long key);

  /**
   * Unlike BTree.beginTransaction, takes no writethrough flag and throws no checked exception.
   */
  void beginTransaction();

  void prepare(int vid) throws IOException;

  void flush();

  void commit();

  void restartMagic(long vMagic);

  /**
   * Puts every entry into dest, Long key to Text value.
   */
  void toMap(Map dest);
}
