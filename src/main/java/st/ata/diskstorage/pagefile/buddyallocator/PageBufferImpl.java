package st.ata.diskstorage.pagefile.buddyallocator;

import java.io.PrintWriter;
import java.util.Arrays;

import st.ata.diskstorage.pagefile.PageBuffer;

public class PageBufferImpl implements PageBuffer {

  // A buffer is identified by a (offset, length) pair:
  // the lowest 4 bits store the length code, the
  // remaining bits store the offset.
  private static final int MASK_BITS = 4;
  /**
   * Low four bits hold the length code, so at most 15 codes fit; MASK_MAX_PAGE (10) stays within
   * that.
   */
  private static final long LENGTH_MASK= (1 << MASK_BITS) -1;

  static final int BUFFER_UNUSED=  0;
  static final int BUFFER_USED= 1;

  /**
   * Code n stands for a buffer of 2^(n-1) kilobytes, e.g. MASK_8K = 4 gives 1<<3 = 8 KB; code 0 is
   * reserved for an unassigned pid.
   */
  static final int MASK_1K= 1;
  static final int MASK_2K= 2;
  static final int MASK_4K= 3;
  static final int MASK_8K= 4;
  static final int MASK_16K= 5;
  static final int MASK_32K= 6;
  static final int MASK_64K= 7;
  static final int MASK_128K= 8;
  static final int MASK_256K= 9;
  static final int MASK_512K= 10;

  static final int MASK_MAX_PAGE= MASK_512K;


  // some counter needed in order to be able to deleted "used" pages
  // after usage. This cannot be handled by a flag. See the example:
  // 1. mark page used
  // 2. recycle usage
  // at this stage we have copy.i(1)
  // 3. mark page deleted
  // 4. recycle use
  // the first marking act does'nt imply the page can be handed
  // back. Only when it is used the very last time,
  // i. e. when (copy.i, deleted(i)) == (1,1).
  protected transient int mNumCopies= 0;
  protected transient boolean mDeleted= false;
  protected transient PageFileTransaction mWriter= null;
  protected final transient PageFileInfra mPageFile;

  protected Pid mPid;
  protected byte[] mData;

  static int lengthBits(long alPid)
  {
    // Returns the size code, not a size in kilobytes.
    return (int)(alPid & LENGTH_MASK);
  }

  static long offset(long alPid)
  {
    return alPid >> MASK_BITS;
  }

  static boolean isassigned(long alPid)
  {
      // a buffer with offset= 0, length=0 is not initialized
      return alPid != 0;
  }

  static boolean isValidLength(int aiLen) {
    // Accepts only the powers of two from 1 to 512 (in kilobytes) that a length code can express.
    return (aiLen == (1<<(MASK_1K -1))) ||
           (aiLen == (1<<(MASK_2K -1))) ||
           (aiLen == (1<<(MASK_4K -1))) ||
           (aiLen == (1<<(MASK_8K -1))) ||
           (aiLen == (1<<(MASK_16K -1))) ||
           (aiLen == (1<<(MASK_32K -1))) ||
           (aiLen == (1<<(MASK_64K -1))) ||
           (aiLen == (1<<(MASK_128K -1))) ||
           (aiLen == (1<<(MASK_256K -1))) ||
           (aiLen == (1<<(MASK_512K -1)))
        ;

  }

  static final long pidValue(long alOffset, int aiBits) {
    assert ((aiBits <= MASK_MAX_PAGE) && (aiBits > 0)) :
           "length:" + aiBits;
    // Example: offset 3 with code 4 (8K) gives (3 << 4) | 4 = 52.
    return (alOffset << MASK_BITS) | aiBits;
  }


  // a fresh buffer of size len, to be passed to the appropriate
  // memorymanager in order to set the offset
  PageBufferImpl(PageFileInfra apPageFile, int aiLen)
  {
    assert isValidLength(aiLen);
    mPageFile= apPageFile;
    // aiLen counts kilobytes, so 8 gives an 8192-byte array.
    mData= new byte[aiLen * 1024];

    // Turns the length into its code by counting halvings: 8 -> 4 -> 2 -> 1 takes three steps, so
    // i = 4 = MASK_8K. The pid then carries offset 0, which the memory manager replaces through
    // setPid.
    int i= 1; // start with 1 so MASK_1K (buffersize 1024B) gets value 1
    while (aiLen > 1) {
      ++i;
      aiLen= aiLen >> 1;
    }

    mPid = new Pid(i);
  }


  public int
  length()
  {
    return (int)PageFileImpl.length(getPid());
  }

  public long
  offset()
  {
    return offset(getPid());
  }

  public boolean
  isAssigned()
  {
    return isassigned(getPid());
  }

  public synchronized long
  getPid()
  {
    return mPid.getPid();
  }
  public synchronized Long
  getLongPid()
  {
    return mPid.getLPid();
  }

  public synchronized void
  setPid(long alPid)
  {
    // A new pid must describe the same size as the data array already held.
    assert mData.length == PageFileImpl.length(alPid) * 1024 :
                     "len:" + mData.length + " pid:" + alPid;
    // A fresh Pid holder is built instead of changing the old one, so a Long obtained earlier from
    // getLongPid keeps the previous value.
    mPid= new Pid(alPid);
  }
  public synchronized byte[]
  getData()
  {
    return mData;
  }
  public synchronized void
  setData(byte[] abData)
  {
    mData= abData;
  }

  public final synchronized void
  zero()
  {
    Arrays.fill(mData, 0, mData.length, (byte)0);
  }

  final synchronized int
  getNumCopies()
  {
    return mNumCopies;
  }
  final synchronized void
  allocCopy()
  {
    ++mNumCopies;
  }
  final synchronized int
  freeCopy()
  {
    assert mNumCopies > 0 :
           "No copy to free";
    --mNumCopies;
    // Returns 0 only when the last copy is freed; 1 means copies are still in use.
    return (mNumCopies == 0) ? 0 : 1;
  }

  final synchronized void
  release()
  {
    // Drops every copy at once, unlike freeCopy, which takes one at a time; used when the buffer
    // returns to the pool.
    mNumCopies= 0;
  }

  synchronized boolean
  isdeleted()
  {
    return mDeleted;
  }

  synchronized void
  setdeleted()
  {
    mDeleted= true;
  }

  synchronized void
  cleardeleted()
  {
    mDeleted= false;
  }

  synchronized PageFileTransaction
  getWriter()
  {
    return mWriter;
  }

  synchronized void
  setWriter(PageFileTransaction apWriter)
  {
    mWriter = apWriter;
  }

  synchronized PageFileInfra
  getPageFile()
  {
    return mPageFile;
  }

  public void checkIn(int aiMode) {
    mPageFile.checkIn(this, aiMode);
  }
  public void freeBuffer() {
    mPageFile.freeBuffer(this);
  }

  // ***** Method only for testing purposes only ***********
  static void
  zDump(PrintWriter out, long alPid)
  {
    out.println("pid=" + alPid +
            "; offset=" + offset(alPid) +
            ";size=" + PageFileImpl.length(alPid));
  }


  private static class Pid
  {
    public Pid(long alPid)
    {
      mPid= alPid;
      // Boxed once here so every map lookup by this pid reuses the same Long.
      mLPid= new Long(alPid);
    }
    public long getPid() {
      return mPid;
    }
    public Long getLPid()
    {
      return mLPid;
    }
    private long mPid;
    private Long mLPid;
  }


}
