/*
 * Tests disk hashes in two forms: standalone DiskHashFile instances, each created in its own
 * folder and restarted by vid, and a DiskHash kept inside a shared page file whose root holds its
 * header. Puts, gets and removals are checked against a model across commit and reopen. The
 * recovery test leaves a transaction prepared but not committed, checks that recovery rolls it
 * back or forward, and checks that work then goes on at the next vid.
 */
package st.ata.diskstorage.hash.pagefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.diskstorage.hash.DiskHash;
import st.ata.diskstorage.hash.DiskHashFactory;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.util.Text;

public class DiskHashTest {
  private static final long MAGIC = 77;
  private static final PageFileFactory PFF = PageFileFactory.BUDDY_ALLOCATOR;
  private static final DiskHashFactory DHF = DiskHashFactory.BUDDY_ALLOCATOR;

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  private static Text value(long k, int fixLen) {
    // The value is k*31 followed by the first k mod 20 letters; with fixLen set, it is padded with
    // underscores and cut to that length, so value(1, 8) is 31a_____.
    String s = Long.toString(k * 31) + "abcdefghijklmnopqrstuvwxyz".substring(0, (int) (k % 20));
    return new Text(fixLen < 0 ? s : (s + "________").substring(0, fixLen));
  }

  private static DiskHashFile open(File dir, int vid) throws Exception {
    DiskHashFile dh = DiskHashFile.open(dir, "dh.");
    dh.restart(vid, MAGIC);
    return dh;
  }

  @Test
  public void putGetRemoveAcrossReopen() throws Exception {
    // variable-length values with 64-bit keys and a 16K spine, as DocumentPageFile, and fixed-length
    // values with 32-bit keys
    int[][] configs = {{64, -1, 16}, {32, 8, 4}};
    for (int[] c : configs) {
      // Each config gets a fresh folder so that the two files do not collide.
      File dir = mTmp.newFolder();
      DiskHashFile.create(dir, "dh.", 2, 1, c[2], c[0], c[1], MAGIC);
      DiskHashFile dh = open(dir, 2);
      dh.beginTransaction();
      Map expected = new HashMap();
      for (long i = 0; i < 3000; i++) {
        // Multiplying by a large odd constant spreads the keys over the whole 64-bit range; i = 0
        // gives key 0.
        long k = i * 0x9E3779B97F4A7C15L;
        // For 32-bit keys, the product is truncated to int and sign-extended, so these keys may be
        // negative.
        k = c[0] == 32 ? (int) k : k;
        dh.put(k, value(i, c[1]));
        expected.put(Long.valueOf(k), value(i, c[1]).toString());
      }
      dh.prepare(3);
      dh.commit();
      long k5 = 5 * 0x9E3779B97F4A7C15L;
      k5 = c[0] == 32 ? (int) k5 : k5;
      assertEquals(value(5, c[1]), dh.get(k5));

      dh.beginTransaction();
      dh.remove(k5);
      // Key 0 already holds value(0) from the loop, so this overwrites it.
      dh.put(0, value(7, c[1]));
      // The removal is already visible inside the transaction, before commit.
      assertNull(dh.get(k5));
      dh.prepare(4);
      dh.commit();
      expected.remove(Long.valueOf(k5));
      expected.put(Long.valueOf(0), value(7, c[1]).toString());
      dh.close();

      // Restarts at vid 4, the last committed one.
      dh = open(dir, 4);
      assertNull(dh.get(k5));
      for (Object o : expected.entrySet()) {
        Map.Entry e = (Map.Entry) o;
        assertEquals(e.getValue(), dh.get(((Long) e.getKey()).longValue()).toString());
      }
      dh.zCheck();
      dh.close();
    }
  }

  @Test
  public void recoveryFollowsThePreparedTransactionBackOrForward() throws Exception {
    for (boolean forward : new boolean[] {false, true}) {
      // as Tagdex keeps its tag table: a hash in a shared page file, named by its header pid
      File dir = mTmp.newFolder();
      PageFile pf = PFF.create(dir, "pagefile.", 0);
      pf.restart(0);
      pf.beginTransaction(false);
      pf.setRoot(DHF.create(pf, 4, 32, -1, MAGIC));
      pf.prepare(1);
      pf.commit();
      DiskHash dh = DHF.open(pf, pf.getRoot());
      dh.restartMagic(MAGIC);
      pf.beginTransaction(false);
      dh.beginTransaction();
      dh.put(1, new Text("one"));
      dh.put(3, new Text("three"));
      // The hash is prepared before the page file and is committed before it as well.
      dh.prepare(2);
      pf.prepare(2);
      dh.commit();
      pf.commit();
      pf.beginTransaction(false);
      dh.beginTransaction();
      dh.put(2, new Text("two"));
      dh.remove(1);
      dh.prepare(3);
      pf.prepare(3);
      // Closing after both prepares but before any commit leaves vid 3 prepared and unresolved.
      pf.close();

      pf = PFF.open(dir, "pagefile.");
      pf.recoveryRestart(forward);
      dh = DHF.open(pf, pf.getRoot());
      dh.restartMagic(MAGIC);
      Map m = new TreeMap();
      dh.toMap(m);
      assertEquals(forward ? "{2=two, 3=three}" : "{1=one, 3=three}", m.toString());
      pf.close();

      // the outcome is durable, and the file goes on at the next vid
      pf = PFF.open(dir, "pagefile.");
      // Restarts at the vid that recovery settled on: 3 after rolling forward, 2 after rolling
      // back.
      pf.restart(forward ? 3 : 2);
      dh = DHF.open(pf, pf.getRoot());
      dh.restartMagic(MAGIC);
      pf.beginTransaction(false);
      dh.beginTransaction();
      dh.put(4, new Text("four"));
      dh.prepare(forward ? 4 : 3);
      pf.prepare(forward ? 4 : 3);
      dh.commit();
      pf.commit();
      m.clear();
      dh.toMap(m);
      assertEquals(forward ? "{2=two, 3=three, 4=four}" : "{1=one, 3=three, 4=four}", m.toString());
      pf.close();
    }
  }
}
