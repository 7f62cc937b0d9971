/*
 * Exercises disk B-trees with long keys over a buddy-allocator page file in a temporary folder:
 * insert, lookup, removal, replacement, reopening, bulk loading, and key streams inside a
 * transaction. The helpers fix the call order. create commits the empty tree at vid 1. reopen
 * closes the file, opens it again at the last committed vid and checks the magic. begin starts the
 * page-file transaction before the tree's. commit prepares the tree and then the file at the next
 * vid, then commits both in the same order. check compares every lookup with a TreeMap model, and
 * the key stream with the model's keys in descending order.
 */
package st.ata.diskstorage.btree.pagefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.util.Text;

public class BTreeTest {
  private static final BTreeFactory BTF = BTreeFactory.BUDDY_ALLOCATOR;
  private static final PageFileFactory PFF = PageFileFactory.BUDDY_ALLOCATOR;
  private static final long MAGIC = 4711;
  private static final String NAME = "bt.";

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  private PageFile mPf;
  /**
   * Last committed vid; reopen restarts at it, and commit raises it by one before preparing.
   */
  private int mVid;

  /** A page file at vid 1 whose root is the header of a new, empty tree. */
  private void create(BTreeData payload, int dataKB, int idxKB) {
    mPf = PFF.create(mTmp.getRoot(), NAME, 0);
    mPf.restart(0);
    mPf.beginTransaction(false);
    mPf.setRoot(BTF.create(mPf, payload, dataKB, idxKB, MAGIC));
    mPf.prepare(mVid = 1);
    mPf.commit();
  }

  private BTree reopen(BTreeData payload) {
    mPf.close();
    mPf = PFF.open(mTmp.getRoot(), NAME);
    mPf.restart(mVid);
    BTree bt = BTF.open(mPf, payload, mPf.getRoot());
    bt.restartMagic(MAGIC);
    return bt;
  }

  private void begin(BTree bt) throws Exception {
    mPf.beginTransaction(false);
    bt.beginTransaction(false);
  }

  private void commit(BTree bt) throws Exception {
    bt.prepare(++mVid);
    mPf.prepare(mVid);
    bt.commit();
    mPf.commit();
  }

  private static List keys(BTree bt) {
    List l = new ArrayList();
    BTreeLongKeyStream ks = bt.getKeyStream(new Object());
    // The stream's first key is already in v, and the loop takes Long.MIN_VALUE as its end.
    for (long k = ks.v; k != Long.MIN_VALUE; k = ks.next()) {
      l.add(Long.valueOf(k));
    }
    return l;
  }

  private static Text value(long k) {
    StringBuilder sb = new StringBuilder("v" + k);
    // Pads with k mod 40 letters so that value lengths vary; for example, value(42) is v42ab.
    for (int i = 0; i < k % 40; i++) {
      sb.append((char) ('a' + i % 26));
    }
    return new Text(sb.toString());
  }

  /** Every expected key is found with its value, and the key stream gives them in descending order. */
  private static void check(BTree bt, TreeMap expected) {
    for (Object o : expected.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      BTreeTextData d = (BTreeTextData) bt.get(((Long) e.getKey()).longValue());
      assertEquals(e.getValue().toString(), d.getText().toString());
    }
    assertEquals(new ArrayList(expected.descendingKeySet()), keys(bt));
  }

  @Test
  public void insertFindRemoveIterateAndReopen() throws Exception {
    BTreeData payload = new BTreeTextData(new Text(""));
    create(payload, 1, 1);
    BTree bt = reopen(payload);

    List order = new ArrayList();
    // 3000 keys, the multiples of 7 up to 21000, inserted in a shuffled order with a fixed seed,
    // so the run is repeatable.
    for (long k = 1; k <= 3000; k++) {
      order.add(Long.valueOf(k * 7));
    }
    Collections.shuffle(order, new Random(5));
    TreeMap expected = new TreeMap();
    begin(bt);
    for (Object o : order) {
      long k = ((Long) o).longValue();
      bt.insert(k, new BTreeTextData(value(k)));
      expected.put(o, value(k));
    }
    // A lookup inside the open transaction already sees its own insert.
    assertEquals(value(21), ((BTreeTextData) bt.get(21)).getText());
    commit(bt);
    check(bt, expected);

    begin(bt);
    // Removes every third key in shuffled order, 1000 in all, including order.get(0).
    for (int i = 0; i < order.size(); i += 3) {
      bt.remove(((Long) order.get(i)).longValue());
      expected.remove(order.get(i));
    }
    // Key 14 gets a new value whether or not the removal loop took it, and the model records the
    // same.
    bt.insert(14, new BTreeTextData(new Text("replaced")));
    expected.put(Long.valueOf(14), new Text("replaced"));
    commit(bt);
    assertNull(bt.get(((Long) order.get(0)).longValue()));
    // 8 is not a multiple of 7, so it was never inserted.
    assertNull(bt.get(8));
    check(bt, expected);

    // After reopening, only committed state is read, so the model must still match.
    bt = reopen(payload);
    check(bt, expected);
    mPf.close();
  }

  @Test
  public void keysOnlyTreeKeepsEachInsertedKey() throws Exception {
    BTreeData payload = BTreeNullData.newInstance();
    create(payload, 1, 1);
    BTree bt = reopen(payload);
    begin(bt);
    // Inserts in descending order 1000 keys from 3 to 3000 in steps of 3; once 30 is removed, 999
    // remain, with 3000 first and 3 last in the descending stream.
    for (long k = 1000; k > 0; k--) {
      bt.insert(k * 3, BTreeNullData.newInstance());
    }
    bt.remove(30);
    commit(bt);
    bt = reopen(payload);
    List l = keys(bt);
    assertEquals(999, l.size());
    assertEquals(Long.valueOf(3000), l.get(0));
    assertEquals(Long.valueOf(3), l.get(998));
    assertNull(bt.get(30));
    mPf.close();
  }

  @Test
  public void bulkLoadedTreeOfNegativeKeys() throws Exception {
    BTreeData payload = new BTreeTextData(new Text(""));
    mPf = PFF.create(mTmp.getRoot(), NAME, 0);
    mPf.restart(0);
    mPf.beginTransaction(false);
    // Keys are fed from -1 down to -2500, in descending order, and the value that close returns is
    // what createBulk builds the tree header from.
    RecordOutputStream ros = BTF.getBulkOutputStream(mPf, payload, 1, 1);
    TreeMap expected = new TreeMap();
    for (long k = -1; k >= -2500; k--) {
      ros.put(k, new BTreeTextData(value(-k)));
      expected.put(Long.valueOf(k), value(-k));
    }
    long top = ros.close();
    mPf.setRoot(BTF.createBulk(mPf, top, 1, 1, MAGIC));
    mPf.prepare(mVid = 1);
    mPf.commit();

    BTree bt = reopen(payload);
    check(bt, expected);
    // -2501 lies just past the loaded range.
    assertNull(bt.get(-2501));
    mPf.close();
  }

  @Test
  public void keyStreamInsideTransactionHidesLocalRemovals() throws Exception {
    BTreeData payload = BTreeNullData.newInstance();
    create(payload, 1, 1);
    BTree bt = reopen(payload);
    begin(bt);
    for (long k = 1; k <= 300; k++) {
      bt.insert(k, BTreeNullData.newInstance());
    }
    commit(bt);
    begin(bt);
    // Removed inside the still-open transaction, which the key stream must reflect.
    bt.remove(10);
    // 300 keys need three batches of 100; key 10 is in the last one
    assertEquals(299, keys(bt).size());
    mPf.close();
  }
}
