/*
 * Keeps a map from process-id strings to root page ids and stores it in the root page of a
 * buddy-allocator page file named "pagefile." in the data store directory. Opening an existing
 * store loads the map, and each restart reloads it, discarding unsaved entries. A new store is
 * built by beginCreate, any setRootPid calls, then commitCreate, which writes the map into the
 * root page inside the transaction that beginCreate opened. The remaining transaction calls are
 * passed straight to the page file.
 */
package st.ata.mc.repository;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.error.DataCorruptionException;
import st.ata.util.Lock;
import st.ata.util.X;

public class MasterPageFile implements TransactionalResource {
  private static final Logger LOGGER = Logger.getLogger(MasterPageFile.class.getName());
  private static final String PAGEFILE_NAME = "pagefile.";
  private HashMap mRoots;
  public PageFile mPageFile;

  public MasterPageFile(File dataStoreDirectory) {
    this(dataStoreDirectory, null);
  }

  public MasterPageFile(File dataStoreDirectory, Lock lock) {
    LOGGER.info("Opening MasterPageFile");
    mRoots = new HashMap();

    // When no page file exists yet, mPageFile stays null and the map stays empty until beginCreate
    // runs.
    if (PageFileFactory.BUDDY_ALLOCATOR.exists(dataStoreDirectory, PAGEFILE_NAME)) {
      mPageFile = PageFileFactory.BUDDY_ALLOCATOR.open(dataStoreDirectory, PAGEFILE_NAME, lock);
      readRootMap();
    }
  }

  public void beginCreate(File dataStoreDirectory, int vid) {
    PageFileFactory pfFactory = PageFileFactory.BUDDY_ALLOCATOR;
    // The file is created and restarted at the version before vid, so the prepare(vid) in
    // commitCreate moves it to vid.
    mPageFile = pfFactory.create(dataStoreDirectory, PAGEFILE_NAME, vid - 1);
    mPageFile.restart(vid - 1);
    mPageFile.beginTransaction(false);
    // A single page becomes the root that holds the encoded map.
    PageBuffer root = mPageFile.alloc(1);
    mPageFile.setRoot(root.getPid());
    root.checkIn(0);
  }

  public void commitCreate(int vid) {
    // The map is written only here, so entries set after creation are not stored by this class.
    writeRootMap();
    mPageFile.prepare(vid);
    mPageFile.commit();
  }

  public static boolean exists(File dataStoreDirectory) {
    return PageFileFactory.BUDDY_ALLOCATOR.exists(dataStoreDirectory, PAGEFILE_NAME);
  }

  public static boolean delete(File dataStoreDirectory) {
    return PageFileFactory.BUDDY_ALLOCATOR.delete(dataStoreDirectory, PAGEFILE_NAME);
  }

  public void restart(int vid) {
    LOGGER.info(new StringBuffer()
      .append("Restarting TransactionData with version: ")
      .append(vid)
      .toString());

    mPageFile.restart(vid);
    readRootMap();
  }

  public void restart(boolean forward) {
    LOGGER.info(new StringBuffer()
      .append("Restarting TransactionData with forward: ")
      .append(forward)
      .toString());

    mPageFile.recoveryRestart(forward);
    readRootMap();
  }

  private void readRootMap() {
    mRoots.clear();
    // Entries are laid out back to back as a 4-byte length, that many string bytes, then an 8-byte
    // root pid; for "abc" the length sits at 0, the bytes at 4 to 6, the pid at 7 to 14 and the
    // next entry at 15.
    PageBuffer root = mPageFile.checkOut(mPageFile.getRoot(), 0);
    int len = 0;
    int offset = 0;

    while (true) {
      len = X.decodeInt(root.getData(), offset);
      // A zero length ends the list, which works because writeRootMap zeroes the page before
      // writing.
      if (len == 0) {
        break;
      }
      offset += 4;
      String processId = new String(root.getData(), offset, len);
      offset += processId.length();
      long rootpid = X.decodeLong(root.getData(), offset);
      offset += 8;
      // The map was cleared above, so it holds only the entries stored in the page.
      mRoots.put(processId, new Long(rootpid));
    }
    root.checkIn(1);
  }

  private void writeRootMap() {
    PageBuffer root = mPageFile.checkOut(mPageFile.getRoot(), 1);
    // Zeroing clears the old entries and leaves a zero length after the last entry as the
    // terminator.
    root.zero();
    Iterator it = mRoots.keySet().iterator();
    int offset = 0;

    while (it.hasNext()) {
      String processId = (String) it.next();
      //(Integer, String, long) 4 + n + 8
      X.encodeInt(root.getData(), offset, processId.length());
      offset += 4;
      System.arraycopy(processId.getBytes(), 0, root.getData(), offset,
        processId.length());
      offset += processId.length();
      X.encodeLong(root.getData(), offset, ((Long) mRoots.get(processId)).longValue());
      offset += 8;
    }
    root.checkIn(0);
  }

  public void setRootPid(String processId, long rootPid) {
    mRoots.put(processId, new Long(rootPid));
  }

  public long getRootPid(String processId) {
    Long l = (Long) mRoots.get(processId);

    // A missing process id means the stored map has no root for it, so it is reported as
    // corruption instead of returning a default.
    if (l == null) {
      throw new DataCorruptionException(new StringBuffer()
        .append("Invalid root pagefile, unable to find processid for ")
        .append(processId)
        .toString());
    }

    return l.longValue();
  }

  public synchronized void begin() {
    mPageFile.beginTransaction(false);
  }

  public void beginTransaction() {
    beginTransaction(false);
  }

  public synchronized void beginTransaction(boolean writethrough) {
    mPageFile.beginTransaction(writethrough);
  }

  public synchronized void prepare(int vid) {
    mPageFile.prepare(vid);
  }

  public synchronized void commit() {
    mPageFile.commit();
  }

  public synchronized void close() {
    mPageFile.close();
  }
}
