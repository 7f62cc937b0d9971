/*
 * Keeps per-size free lists of page buffers for reuse. freeBuffer resets a buffer's copy count,
 * writer and deleted flag before listing it. getBuffer pops the most recently freed buffer or
 * builds a new one.
 */
package st.ata.diskstorage.pagefile.buddyallocator;

import java.util.LinkedList;

class PageBufferPool
{
  PageBufferPool(PageFileInfra apPageFile)
  {
    mPageFile= apPageFile;
    for (int i= 0; i < MAX_BUFFER_SIZERANGE; ++i)
    {
      mSizedPool[i]= new LinkedList();
    }
  }

  synchronized void
  freeBuffer(PageBufferImpl apBuffer)
  {
    assert apBuffer.getPageFile() == mPageFile;
    apBuffer.release();
    apBuffer.setWriter(null);
    apBuffer.cleardeleted();

    int len= apBuffer.length();
    // Slot is floor(log2(len)) for len in 1K units: a 4K buffer goes to slot 2, a 512K buffer to
    // slot 9.
    int i = power2(len);
    LinkedList p= mSizedPool[i];

    // Past the cap the buffer is simply not kept.
    if (p.size() <= MAX_POOL_SIZE)
    {
      p.addFirst(apBuffer);
    }
  }

  synchronized PageBufferImpl
  getBuffer(int aiLen, boolean abZero)
  {
    int i= power2(aiLen);
    LinkedList p= mSizedPool[i];

    // A new buffer's array is freshly allocated and already zero, so abZero only matters for
    // reused buffers.
    if (p.size() == 0)
    {
      PageBufferImpl b= new PageBufferImpl(mPageFile, aiLen);
      return b;
    }
    PageBufferImpl b= (PageBufferImpl)p.removeFirst();
    ///TODO: Check if we need this "slow down"...
    if (abZero)
    {
      b.zero();
    }
    return b;
  }

  private static int power2(int aiLen)
  {
    int i= 0;
    while (( aiLen >>= 1 ) != 0)
      ++i;
    return i;
  }

  private static final int MAX_BUFFER_SIZERANGE = 10;
  private static final int MAX_POOL_SIZE= 10;

  private final PageFileInfra mPageFile;
  private final LinkedList[] mSizedPool= new LinkedList[MAX_BUFFER_SIZERANGE];
}
