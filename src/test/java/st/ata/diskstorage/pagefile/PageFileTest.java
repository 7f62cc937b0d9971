package st.ata.diskstorage.pagefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.util.X;

public class PageFileTest {
  private static final PageFileFactory PFF = PageFileFactory.BUDDY_ALLOCATOR;
  private static final String NAME = "pagefile.";

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /** Creates a file at vid 1 whose root page points at an 8K page filled with 7. */
  private PageFile create(File dir) {
    PageFile pf = PFF.create(dir, NAME, 0);
    pf.restart(0);
    pf.beginTransaction(false);
    PageBuffer root = pf.alloc(1);
    PageBuffer data = pf.alloc(8);
    java.util.Arrays.fill(data.getData(), (byte) 7);
    // The root page holds the data page's pid as a little-endian long at offset 0.
    X.encodeLong(root.getData(), 0, data.getPid());
    pf.setRoot(root.getPid());
    root.checkIn(PageFile.CHECKIN);
    data.checkIn(PageFile.CHECKIN);
    pf.prepare(1);
    pf.commit();
    return pf;
  }

  /** Byte 100 of the data page, read through the root. */
  private static int dataByte(PageFile pf) {
    PageBuffer root = pf.checkOut(pf.getRoot(), PageFile.READ);
    PageBuffer data = pf.checkOut(X.decodeLong(root.getData(), 0), PageFile.READ);
    int b = data.getData()[100];
    // The data page must come back with the length it was allocated with.
    assertEquals(8, data.length());
    data.checkIn(PageFile.CHECKIN);
    root.checkIn(PageFile.CHECKIN);
    return b;
  }

  @Test
  public void committedPagesSurviveReopenAndUnpreparedChangesVanish() throws Exception {
    File dir = mTmp.getRoot();
    PageFile pf = create(dir);
    long root = pf.getRoot();
    pf.close();
    assertTrue(new File(dir, NAME + "data").exists() && new File(dir, NAME + "log").exists());

    pf = PFF.open(dir, NAME);
    // Restarts at vid 1, the only committed transaction.
    pf.restart(1);
    assertEquals(root, pf.getRoot());
    assertEquals(7, dataByte(pf));

    // a transaction that is never prepared leaves nothing behind
    pf.beginTransaction(false);
    PageBuffer extra = pf.alloc(4);
    extra.getData()[0] = 1;
    extra.checkIn(PageFile.CHECKIN);
    PageBuffer r = pf.checkOut(root, PageFile.WRITE);
    // Byte 0 is the low byte of the stored data pid. If this change survived, the root would point
    // to another page.
    r.getData()[0] = 42;
    r.checkIn(PageFile.CHECKIN);
    // Closing without prepare is what should discard the transaction.
    pf.close();

    pf = PFF.open(dir, NAME);
    pf.restart(1);
    assertEquals(7, dataByte(pf));

    // freeing and allocating in later transactions keeps the committed pages intact
    pf.beginTransaction(false);
    PageBuffer p = pf.alloc(2);
    long pid = p.getPid();
    p.checkIn(PageFile.CHECKIN);
    pf.prepare(2);
    pf.commit();
    pf.beginTransaction(false);
    // The page allocated at vid 2 is freed at vid 3, so both must replay.
    pf.free(pid);
    pf.prepare(3);
    pf.commit();
    pf.close();
    pf = PFF.open(dir, NAME);
    pf.restart(3);
    assertEquals(7, dataByte(pf));
    pf.close();

    assertTrue(PFF.delete(dir, NAME));
    assertFalse(PFF.exists(dir, NAME));
  }

  @Test
  public void freedLargestBuddiesMergeAndAreReused() throws Exception {
    File dir = mTmp.getRoot();
    PageFile pf = PFF.create(dir, NAME, 0);
    pf.restart(0);
    pf.beginTransaction(false);
    PageBuffer root = pf.alloc(1);
    pf.setRoot(root.getPid());
    root.checkIn(PageFile.CHECKIN);
    // 256K blocks at 256K, 512K and 768K; the last two are buddies
    long[] pids = new long[3];
    for (int i = 0; i < 3; i++) {
      PageBuffer p = pf.alloc(256);
      pids[i] = p.getPid();
      p.checkIn(PageFile.CHECKIN);
    }
    pf.prepare(1);
    pf.commit();
    // The length is recorded before the frees, to show later that the file did not grow.
    long dataLen = new File(dir, NAME + "data").length();
    pf.beginTransaction(false);
    // Both buddies are freed in one transaction.
    pf.free(pids[1]);
    pf.free(pids[2]);
    pf.prepare(2);
    pf.commit();
    // the periodic commit task plays the log back and releases the freed pages
    java.lang.reflect.Field f = Class.forName("st.ata.diskstorage.pagefile.buddyallocator.PageFileImpl")
        .getDeclaredField("sPct");
    // The task is a private static field of the implementation, so it is reached through
    // reflection.
    f.setAccessible(true);
    ((st.ata.mc.bgtasks.Task) f.get(null)).execute(null);
    // the merged 512K block is reused instead of growing the file
    pf.beginTransaction(false);
    PageBuffer big = pf.alloc(512);
    big.checkIn(PageFile.CHECKIN);
    pf.prepare(3);
    pf.commit();
    pf.close();
    pf = PFF.open(dir, NAME);
    pf.restart(3);
    // Checks the allocator's structures after the reopen.
    pf.zCheck();
    pf.close();
    // An equal length shows the 512K allocation was served from freed space.
    assertEquals(dataLen, new File(dir, NAME + "data").length());
  }
}
