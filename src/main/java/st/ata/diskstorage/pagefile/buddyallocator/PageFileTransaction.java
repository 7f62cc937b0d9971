/*
 * Records what one transaction has done: pids of allocated and deleted pages, buffers of changed
 * pages, and write copies, keyed by boxed pid. It also holds a root pid, a state of OPEN, PREPARED
 * or COMMITTED, and a fixed write-through flag. Callers fill these collections as pages change and
 * read them back through accessors that return the live collections.
 */
package st.ata.diskstorage.pagefile.buddyallocator;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class PageFileTransaction
{

  static final int OPEN = 0;
  static final int PREPARED = 1;
  static final int COMMITTED = PREPARED + 1;

  PageFileTransaction(boolean abWritethrough)
  {
    mWritethrough = abWritethrough;
  }

  boolean
  checkWritesCheckedIn()
  {
    // Compares sizes only, not keys. For example, two changed pages and two write copies under any
    // two pids give true.
    return mChangedPages.size() == mWritingPages.size();
  }

  void
  changedPage(PageBufferImpl apBuffer)
  {
    // Keyed by the buffer's cached Long pid, so reporting the same pid again replaces the earlier
    // buffer.
    mChangedPages.put(apBuffer.getLongPid(), apBuffer);
  }

  void
  deletedPage(long alPid)
  {
    Long p = new Long(alPid);
    // A set, so a pid deleted twice is recorded once.
    mDeletedPages.add(p);
  }

  void
  allocatedPage(long alPid)
  {
    Long p = new Long(alPid);
    mAllocatedPages.add(p);
  }

  PageBufferImpl
  getWriteBuffer(Long apPid)
  {
    return (PageBufferImpl) mWritingPages.get(apPid);
  }

  void
  setWriteBuffer(PageBufferImpl apWriteCopy)
  {
    // A buffer belongs to at most one writer. This call claims it, and PageBufferPool.freeBuffer
    // clears the claim when the buffer is pooled again.
    assert apWriteCopy.getWriter() == null;
    mWritingPages.put(apWriteCopy.getLongPid(), apWriteCopy);
    apWriteCopy.setWriter(this);
  }

  Map
  changedPages()
  {
    // The live map, not a copy: changes made through it alter this transaction.
    return mChangedPages;
  }

  Set
  deletedPages()
  {
    return mDeletedPages;
  }

  Set
  allocatedPages()
  {
    return mAllocatedPages;
  }

  protected Set mDeletedPages = new HashSet();
  protected Set mAllocatedPages = new HashSet();
  protected Map mChangedPages = new HashMap();
  protected Map mWritingPages = new HashMap();
  protected Map mTLoggedPages = new HashMap();
  protected long mRootPid = 0;

  void
  setRoot(long alRootPid)
  {
    mRootPid = alRootPid;
  }

  long
  getRoot()
  {
    return mRootPid;
  }

  void
  setState(int aiState)
  {
    mState = aiState;
  }

  int
  getState()
  {
    return mState;
  }

  final protected boolean mWritethrough;
  private int mState = OPEN;

  // ***** Method only for testing purposes only ***********
  void
  zDump(PrintWriter out, String sMsg)
  {
    out.println(sMsg);
    out.println("Allocated pages:");
    // Copying into a TreeSet or TreeMap makes the dump list pids in ascending order.
    Iterator iter = (new TreeSet(allocatedPages())).iterator();
    while (iter.hasNext())
    {
      Long pid = (Long) iter.next();
      out.println(pid);
    }
    out.println("Changed pages:");
    iter = (new TreeMap(changedPages())).values().iterator();
    while (iter.hasNext())
    {
      PageBufferImpl b = (PageBufferImpl) iter.next();
      PageBufferImpl.zDump(out, b.getPid());
    }
    out.println("Deleted pages:");
    iter = (new TreeSet(deletedPages())).iterator();
    while (iter.hasNext())
    {
      Long pid = (Long) iter.next();
      out.println(pid);
    }
  }
}
