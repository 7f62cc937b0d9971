/*
 * Builds and reads a root index over a postings file. The root page holds a magic number, the pid
 * of a B-tree, the docid range and the document and term counts. The B-tree maps each negated term
 * to a page index, which lists where that term's postings pages sit in the companion
 * MDIPostingsFile and the last docid of each page. generate scans the postings file once, groups
 * consecutive pages by term, writes one record per term plus a separate all-docs record, then
 * writes the root page and commits at version 1. A reader calls open, then restart to load the
 * header and B-tree, then getPostings, whose MDIPostingStream walks docids downward and loads
 * postings pages only when needed.
 */
package st.ata.mc.indexmgr.md;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.btree.pagefile.BTreeTextData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.mc.repository.TransactionalResource;
import st.ata.mc.term.TermUtil;
import st.ata.util.SoftValueCache;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * mBTree stays null until restart runs, so getPostings, containsDocid and the transaction methods
 * all need restart to have been called first.
 */
class MDIRootFile implements TransactionalResource {

  private static final String FNAME_ROOT = "_root";
  private static final int MDI_MAGIC = 0x92214BAD;
  private static final boolean WRITE_THROUGH = true;

  /**
   * Layout of one page index record: 8 bytes at offset 0 written as zero, then one 12-byte entry
   * per postings page (int file offset at 8 + 12i, long docid at 12 + 12i), then an int entry
   * count.
   */
  private static final int NEXT_PAGE_INDEX_OFFSET = 0; //long
  private static final int POSTINGS_PAGE_OFFSET = 8; //log offset of postings page
  private static final int DOCID_OFFSET = 12; //long docid_of_last_block of postings page

  /**
   * After i entries, 8 + 12i is exactly the record length minus four, which is where
   * MDIPostingStream reads the count; for two entries the record is 36 bytes and the count sits at
   * 32..35.
   */
  private static final int COUNT_OFFSET = 8; //count of index entries, stored after the last entry

  private static final int TERM_ENTRY_SIZE = 12;

  private final String mMdiName;
  protected PageFile mData;
  private BTree mBTree;
  private MDIPostingsFile mMdiData;
  private long mMinDocid;
  private long mMaxDocid;
  private int mDocCount;
  private int mTermCount;

  /**
   * Maps a term to its page index Text, so repeated lookups of the same term skip the B-tree; the
   * map is synchronized because readers may share this object.
   */
  private final Map mCache = Collections.synchronizedMap(new SoftValueCache());

  /**
   * Opens both files but reads no header; restart must follow before any lookup.
   */
  public static MDIRootFile open(File dir, String mdiName) {
    LOGGER.info("Opening MDI Root " + dir + mdiName);
    return new MDIRootFile(dir, mdiName);
  }

  /**
   * The root file is named mdiName followed by "_root"; the postings file is not consulted.
   */
  public static boolean exists(File dir, String mdiName) {
    return PageFileFactory.BUDDY_ALLOCATOR.exists(dir, mdiName+FNAME_ROOT);
  }

  public static boolean delete(File dir, String mdiName) {
    return PageFileFactory.BUDDY_ALLOCATOR.delete(dir, mdiName+FNAME_ROOT);
  }

  /**
   * Reads the header the same way restart does, without keeping any state, and hands the decoded
   * counts and B-tree to MDIPostingsFile.check. Returns false instead of throwing, so a caller can
   * scan many indexes and collect every problem through ppl.
   */
  public static boolean check(File repository, String mdiName, int transactionVersion, ProtocolProgressListener ppl) {
     PageFile data = null;
     try {
       data = PageFileFactory.BUDDY_ALLOCATOR.open(repository, mdiName+FNAME_ROOT);

       // Version 1 is the version generate prepares and commits with.
       data.restart(1);
       PageBuffer buff = data.checkOut(data.getRoot(), 0);
       ByteBuffer bb = ByteBuffer.wrap(buff.getData());
       bb.order(ByteOrder.nativeOrder());
       int magic = bb.getInt();
       X.check(magic == MDI_MAGIC, magic + " is wrong; rootpid = " +data.getRoot());
       long btreePid = bb.getLong();
       BTreeTextData btreeData = new BTreeTextData(new Text(""));
       BTree btree = BTreeFactory.BUDDY_ALLOCATOR.open(data, btreeData, btreePid);
       long minDocid = bb.getLong();
       long maxDocid = bb.getLong();
       int docCount = bb.getInt();
       int termCount = bb.getInt();

       btree.restartMagic(MDI_MAGIC);
       // Thread.interrupted clears the flag while testing it, so a cancelled check returns false
       // without leaving the thread marked as interrupted.
       if (Thread.interrupted()) {
         return false;
       }
       if (!MDIPostingsFile.check(repository, mdiName, transactionVersion, ppl, minDocid, maxDocid, docCount, termCount, btree)) {
         return false;
       }

       return true;
     } catch (Exception e) {
       ppl.reportMinorProblem("Invalid MDIRoot, name:" + mdiName + FNAME_ROOT + " error meesage:" + e.getMessage(), new int[]{});
       return false;
     } finally {
       if (data != null) data.close();
     }
  }

  /**
   * The all-docs stream descends, so nextWith(docid) stops on the largest docid not above docid;
   * only an exact hit means presence. Example: docids 9, 7, 4 and docid 5 stop on 4, giving false.
   */
  public boolean containsDocid(long docid) {
    PostingStream ps = getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
    return ps.nextWith(docid) == docid;
  }

  /**
   * Both file names derive from mdiName: the root gets the "_root" suffix, while
   * MDIPostingsFile.open receives the bare name.
   */
  public MDIRootFile(File dir, String mdiName) {
    mMdiName = mdiName+FNAME_ROOT;
    mData = PageFileFactory.BUDDY_ALLOCATOR.open(dir, mMdiName);
    mMdiData = MDIPostingsFile.open(dir, mdiName);
  }


  public void clear() {
  }

  public long getMinDocid() { return mMinDocid; }
  public long getMaxDocid() { return mMaxDocid; }
  public int getDocCount() { return mDocCount; }
  public int getTermCount() { return mTermCount; }

  public double getDensity(int f, String pattern) {
    return 0;
  }

  /**
   * With termOnly, returns the docids holding term; otherwise returns the docids lacking it. A
   * term with no B-tree record yields EMPTY in the first case and every document in the second.
   */
  public PostingStream getPostings(boolean termOnly, int term) {
    Integer tInt = new Integer(term);
    Text pageIndex = (Text)mCache.get(tInt);
    if (pageIndex == null) {
      // Misses are not cached, so an absent term goes back to the B-tree on each call.
      BTreeTextData data = (BTreeTextData) mBTree.get(-term); // keys are stored with opposite sign
      if (data != null) {
        pageIndex = data.getText();
        mCache.put(tInt, pageIndex);
      }
    }

    if (pageIndex != null) {
      if (termOnly)
        return new MDIPostingStream(pageIndex.buf);

      //all documents without the term
      PostingStream allDocs = getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
      // Each call builds fresh streams over the shared page index bytes, so callers never share a
      // stream position.
      PostingStream termStream = new MDIPostingStream(pageIndex.buf);
      return AndNotPostingStream.andnot(allDocs, termStream);
    }

    if (termOnly) {
      return PostingStream.EMPTY;
    }
    return getPostings(Long.MIN_VALUE, Long.MAX_VALUE);
  }

  /**
   * All-docs page index bytes, loaded from the B-tree on first use and then reused for every later
   * call on this instance.
   */
  private byte[] ALLDOCS_BYTES = null;
  public PostingStream getPostings(long after, long before) {

    if (ALLDOCS_BYTES == null) {
      BTreeTextData pageIndex = (BTreeTextData) mBTree.get(-TermUtil.ALLDOCS_TERM);
      // When no all-docs record exists nothing is cached, so each later call looks it up again.
      if (pageIndex == null)
	return PostingStream.EMPTY;
      ALLDOCS_BYTES = pageIndex.getBytes(); //cached to class
    }

    return new MDIPostingStream(ALLDOCS_BYTES, after, before);
  }

  /**
   * Iterates docids in descending order. v holds the current docid, and Long.MIN_VALUE means
   * exhausted. Position is tracked as a page number, a block within that page (numbered from 1)
   * and an index into the decoded ids of that block.
   */
  public class MDIPostingStream extends PostingStream {

    final long mAfter;
    final long mBefore;
    ByteBuffer mPageData;
    int[] mPageOffsets;
    long[] mPageMinDocids;
    int mPageNumber;
    int mBlockCount;
    int mBlockIndex;
    long[] mBlockIds;
    int mBlockIdsIndex;
    int mBlockIdsLength;

    public MDIPostingStream(byte[] pageIndex) {
      this(pageIndex, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public MDIPostingStream(byte[] pageIndex, long after, long before) {
      mAfter = after;
      mBefore = before;
      ByteBuffer pageBuffer = ByteBuffer.wrap(pageIndex);
      pageBuffer.order(ByteOrder.nativeOrder());
      // The entry count is the record's last int; a record with no entries gives a stream that is
      // exhausted from the start.
      int count = pageBuffer.getInt(pageIndex.length - 4);
      if (count == 0) {
        v = Long.MIN_VALUE;
        return;
      }
      int i = 0;
      mPageOffsets = new int[count];
      mPageMinDocids = new long[count];
      for (; i < count; i++) {
        mPageOffsets[i] = pageBuffer.getInt(POSTINGS_PAGE_OFFSET + (i * TERM_ENTRY_SIZE));
        mPageMinDocids[i] = pageBuffer.getLong(DOCID_OFFSET + (i * TERM_ENTRY_SIZE));
      }

      mPageNumber = 0;
      // A block count of -1 with block index 0 makes the first nextWith step past the count and
      // load the first page.
      mBlockCount = -1;
      mBlockIndex = 0;
      mBlockIds = new long[MDIPostingsFile.MAX_GAP_LEN + 1];
      mBlockIdsIndex = 0;
      mBlockIdsLength = 0;
      // next followed by nextWith(mBefore) leaves the stream on the first docid at or below
      // before.
      v = next();
      v = nextWith(mBefore);
    }

    public void close() {
      mPageData = null;
      super.close();
    }


    /**
     * Seeking v-1 moves strictly past the current docid: with v at 100 the seek is for 99 or less.
     */
    public long next() {
      return nextWith(v > Long.MIN_VALUE ? v - 1 : Long.MIN_VALUE);
    }

    /**
     * Leaves the stream on the first docid at or below target and never moves back up: if v is
     * already at or below target, v is returned unchanged. The page list and blocks are consumed
     * in order as the loop pulls ids.
     */
    public long nextWith(long target) {
      checkOpen();
      if (v == Long.MIN_VALUE)
        return v;

      while (target < v){
        if (mBlockIdsIndex >= mBlockIdsLength) {
          mBlockIndex++;
          if (mBlockIndex > mBlockCount) {
            // Skip pages whose lowest docid is still above the target
            while (mPageNumber < mPageMinDocids.length && target < mPageMinDocids[mPageNumber]) {
               mPageNumber++;
            }
            // Running off the page list ends the stream.
            if (mPageNumber >= mPageMinDocids.length) {
              v = Long.MIN_VALUE;
              return v;
            }  // all done
            // First block of the next page
            int offset = mPageOffsets[mPageNumber];
            try {
               mPageData = mMdiData.getPage(offset);
            } catch (ClosedByInterruptException e) {
              v = Long.MIN_VALUE;
              return v;
            } catch (ClosedChannelException e) {
              v = Long.MIN_VALUE;
              return v;
            } catch (IOException e) {
              throw new FileReadException(0, e);
            }
            // The block count is read as a signed byte; blocks are numbered from 1, and the page
            // is finished once mBlockIndex passes mBlockCount.
            mBlockCount = mPageData.get(MDIPostingsFile.BLOCK_CNT_OFFSET);
            mBlockIndex = 1;
          }

          // Decodes the ids of the current block into the reusable mBlockIds array, sized
          // MAX_GAP_LEN + 1.
          mBlockIdsLength = MDIPostingsFile.getIdsInBlock(mPageData, mBlockIndex, mBlockIds);
          mBlockIdsIndex = 0;
        }

        v = mBlockIds[mBlockIdsIndex];
        mBlockIdsIndex++;
      }

      // The lower bound is checked only after the seek stops; since later docids are smaller
      // still, one below after ends the stream.
      if (v < mAfter)
        v = Long.MIN_VALUE;

      return v;
    }
  }

  /**
   * The cache is cleared and both files are closed; mData and mBTree are nulled, so a later
   * restart or transaction on this instance would need new files.
   */
  public synchronized void close() {
    LOGGER.info("Closing MDI Root");
    mCache.clear();
    if (mData != null) mData.close();
    if (mMdiData != null) mMdiData.close();
    mData = null;
    mBTree = null;
  }

  public synchronized void beginTransaction() throws IOException {
    beginTransaction(WRITE_THROUGH);
  }

  /**
   * The page file joins the transaction before the B-tree.
   */
  public void beginTransaction(boolean writethrough) throws IOException {
    mData.beginTransaction(writethrough);
    mBTree.beginTransaction(writethrough);
  }

  /**
   * The B-tree prepares before its page file, and commit keeps the same order; an IOException here
   * surfaces as FileWriteException.
   */
  public synchronized void prepare(int transactionVersion) {
    try {
      mBTree.prepare(transactionVersion);
      mData.prepare(transactionVersion);
    } catch (IOException ie) {
      throw new FileWriteException(0, ie, "MDI writer");
    }
  }

  public synchronized void commit() {
    mBTree.commit();
    mData.commit();
  }

  public synchronized void abort() {
    X.noimpl();
  }

  /**
   * Reads the root page in the layout generate writes: int magic, long B-tree pid, long min docid,
   * long max docid, int doc count and int term count, all in native byte order. A wrong magic
   * throws before any field is read.
   */
  public synchronized void restart(int transactionVersion) throws IOException {
    mData.restart(transactionVersion);
    PageBuffer buff = mData.checkOut(mData.getRoot(), 0);
    ByteBuffer bb = ByteBuffer.wrap(buff.getData());
    bb.order(ByteOrder.nativeOrder());
    int magic = bb.getInt();
    if (magic != MDI_MAGIC)
      throw new DataCorruptionException(magic + " is wrong; rootpid = " +mData.getRoot());
    long btreePid = bb.getLong();
    BTreeTextData btreeData = new BTreeTextData(new Text(""));
    mBTree = BTreeFactory.BUDDY_ALLOCATOR.open(mData, btreeData, btreePid);
    mMinDocid = bb.getLong();
    mMaxDocid = bb.getLong();
    mDocCount = bb.getInt();
    mTermCount = bb.getInt();
    mBTree.restartMagic(MDI_MAGIC);
  }

  /*
      Each postings page starts with a header:
      int   term
      byte  block count - MAX_BLOCK_CNT for a full page of contiguous blocks
      byte  length of the last block
      short reserved
      followed by the delta-coded block data.
  */
  public static void generate(File rep, String mdiName, MDIPostingsFile mdiData, ByteBuffer inBuffer, long minDocid, long maxDocid, int docCount, int termCount, CheckAbort checkAbort) throws IOException, InterruptedException {
    // An index with no documents or no terms is refused.
    X.checkargs(docCount > 0);
    X.checkargs(termCount > 0);

    final PageFileFactory pfFactory = PageFileFactory.BUDDY_ALLOCATOR;
    PageFile pf = pfFactory.create(rep, mdiName+FNAME_ROOT, 0);
    assert PageFileFactory.BUDDY_ALLOCATOR.exists(rep, mdiName+FNAME_ROOT) : "rep:"+rep+" mdi:"+mdiName;

    // The new file starts at version 0 in a write-through transaction that is prepared and
    // committed at version 1 at the end.
    pf.restart(0);
    pf.beginTransaction(WRITE_THROUGH);
    // addIndex puts records into this bulk stream as each term is finished; the B-tree itself is
    // built from it after the scan.
    RecordOutputStream ros = BTreeFactory.BUDDY_ALLOCATOR.getBulkOutputStream(pf, new BTreeTextData(new Text("")), 8, 1);
    // Used on cancellation to close and remove the partly written root file.
    CleanupGenerate cleangen = new CleanupGenerate(pf, rep, mdiName, ros);

    // Setting position to limit leaves fewer than MAX_DATA_PAGE_SIZE bytes, so the first pass
    // refills the buffer.
    inBuffer.position(inBuffer.clear().limit());
    int prevTerm = TermUtil.ALLDOCS_TERM;
    int[] offsets = new int[1];
    int offsetsCount = 0;
    long[] docids = new long[1];
    int docidsCount = 0;
    int[] alldocsOffsets = new int[1];
    int alldocsOffsetsCount = 0;
    long[] alldocsDocids = new long[1];
    int alldocsDocidsCount = 0;
    int fileOffset;
    int term = TermUtil.ALLDOCS_TERM;
    int bufferStartPosition;

    // fileOffset advances by each page's size, so it marks the start of the page being parsed.
    // After a refill the buffer is read from fileOffset, keeping buffer position 0 aligned with
    // it.
    for (fileOffset = 0; fileOffset < mdiData.mFileChannel.size(); fileOffset += inBuffer.position() - bufferStartPosition) {
      // Refills whenever a whole page might not fit in what remains; cancellation is checked only
      // at these refills.
      if (inBuffer.position() > inBuffer.limit() - MDIPostingsFile.MAX_DATA_PAGE_SIZE) {
        if (checkAbort.abort()) {
          cleangen.cleanup();
          throw new InterruptedException("cancelled");
        }
        inBuffer.clear();
        mdiData.mFileChannel.read(inBuffer, fileOffset);
        inBuffer.rewind();
      }

      bufferStartPosition = inBuffer.position();
      term =  inBuffer.getInt();
      int blkCount = inBuffer.get();
      int lastBlockLength = inBuffer.get();
      inBuffer.position(inBuffer.position() + 2); // skip padding
      final int mark = inBuffer.position();
      inBuffer.position(bufferStartPosition);
      // getLastDocid decodes the page's last block from the page start, and the position then
      // returns to just after the 8-byte header.
      long lastdocid = getLastDocid(inBuffer, blkCount);
      inBuffer.position(mark);

      // A page with MAX_BLOCK_CNT blocks fills a full data page. Otherwise the size is counted
      // from the header end: 8 bytes, the last block's length, and a full MAX_BLOCK_LEN for each
      // earlier block. For 3 blocks and a last length of 20, that is 8 + 20 + 2 * MAX_BLOCK_LEN.
      if (blkCount == MDIPostingsFile.MAX_BLOCK_CNT)
        inBuffer.position(bufferStartPosition + MDIPostingsFile.MAX_DATA_PAGE_SIZE); //contiguous data
      else
        inBuffer.position(inBuffer.position() + 8 + lastBlockLength + ((blkCount-1) * MDIPostingsFile.MAX_BLOCK_LEN)); //remainder bytes

      // Pages of one term are consecutive, so a term change means the previous term's list is
      // complete. prevTerm starts as ALLDOCS_TERM so that the first change flushes nothing.
      if (term != prevTerm) {
        if (prevTerm != TermUtil.ALLDOCS_TERM) {
          addIndex(ros, prevTerm, offsets, offsetsCount, docids, docidsCount);
          //write alldocs once the term order passes it
          if (TermUtil.ALLDOCS_TERM >= prevTerm && TermUtil.ALLDOCS_TERM < term) {
            addIndex(ros, TermUtil.ALLDOCS_TERM, alldocsOffsets, alldocsOffsetsCount, alldocsDocids, alldocsDocidsCount);
          }
          // Only the counts are reset; the grown arrays are reused for the next term.
          offsetsCount = 0;
          docidsCount = 0;
        }
        prevTerm = term;
      }

      // All-docs pages are gathered separately so their record can be written at its own place in
      // term order.
      if (term == TermUtil.ALLDOCS_TERM) {
        // Each list starts with room for one entry and doubles when full: 1, 2, 4, 8.
        if (alldocsOffsetsCount >= alldocsOffsets.length) {
          final int[] tmp = new int[alldocsOffsets.length * 2];
          System.arraycopy(alldocsOffsets, 0, tmp, 0, alldocsOffsets.length);
          alldocsOffsets = tmp;
        }
        alldocsOffsets[alldocsOffsetsCount++] = fileOffset;

        if (alldocsDocidsCount >= alldocsDocids.length) {
          final long[] tmp = new long[alldocsDocids.length * 2];
          System.arraycopy(alldocsDocids, 0, tmp, 0, alldocsDocids.length);
          alldocsDocids = tmp;
        }
        alldocsDocids[alldocsDocidsCount++] = lastdocid;
      } else {
        if (offsetsCount >= offsets.length) {
          final int[] tmp = new int[offsets.length * 2];
          System.arraycopy(offsets, 0, tmp, 0, offsets.length);
          offsets = tmp;
        }
        offsets[offsetsCount++] = fileOffset;

        if (docidsCount >= docids.length) {
          final long[] tmp = new long[docids.length * 2];
          System.arraycopy(docids, 0, tmp, 0, docids.length);
          docids = tmp;
        }
        docids[docidsCount++] = lastdocid;
      }
    }

    // After the loop, prevTerm equals term. When all-docs does not sort before the last term, the
    // last term's record (unless it is all-docs itself) is written, then the all-docs record.
    // Otherwise all-docs was written inside the loop once the term order passed it.
    if (TermUtil.ALLDOCS_TERM >= prevTerm) {
      if (TermUtil.ALLDOCS_TERM < term) { //alldocs sorted before the last term
        addIndex(ros, TermUtil.ALLDOCS_TERM, alldocsOffsets, alldocsOffsetsCount, alldocsDocids, alldocsDocidsCount);
        addIndex(ros, term, offsets, offsetsCount, docids, docidsCount);
      } else {
        if (TermUtil.ALLDOCS_TERM != term) //if alldocs the last term, this would have contained alldocs data, not a posting
          addIndex(ros, term, offsets, offsetsCount, docids, docidsCount);
        addIndex(ros, TermUtil.ALLDOCS_TERM, alldocsOffsets, alldocsOffsetsCount, alldocsDocids, alldocsDocidsCount);
      }
    } else {
      addIndex(ros, term, offsets, offsetsCount, docids, docidsCount);
    }

    if (checkAbort.abort()) {
      cleangen.cleanup();
      throw new InterruptedException("cancelled");
    }

    // Closing the bulk stream yields the top page id, from which createBulk builds the B-tree root
    // stamped with MDI_MAGIC.
    long toppageid = ros.close();
    long trootid = BTreeFactory.BUDDY_ALLOCATOR.createBulk(pf, toppageid, 4, 1, MDI_MAGIC);

    // The root page gets the header in the layout restart reads, and setRoot makes it the page
    // restart and check find.
    PageBuffer rootpg = pf.alloc(4);
    long rootpid = rootpg.getPid();
    ByteBuffer bb = ByteBuffer.wrap(rootpg.getData());
    bb.order(ByteOrder.nativeOrder());
    bb.putInt(MDI_MAGIC);
    bb.putLong(trootid);
    bb.putLong(minDocid);
    bb.putLong(maxDocid);
    bb.putInt(docCount);
    bb.putInt(termCount);
    rootpg.checkIn(0);
    pf.setRoot(rootpid);

    // Version 1 matches the restart(1) in check.
    pf.prepare(1);
    pf.commit();
    pf.close();
  }

  /**
   * Decodes block number count, the page's last block, and returns its final id. A page that
   * passes through MDIPostingStream yields this value last, and the stream compares it against a
   * seek target to skip the page.
   */
  private static long getLastDocid(ByteBuffer inBuffer, int count) {
    long[] blockIds = new long[MDIPostingsFile.MAX_GAP_LEN + 1];
    int length = MDIPostingsFile.getIdsInBlock(inBuffer, count, blockIds);
    return blockIds[length - 1];
  }

  /**
   * Holds the objects that must be closed and the names needed to remove an unfinished root file.
   */
  private static class CleanupGenerate {
    private File mRep;
    private PageFile mPF;
    private String mMdiName;
    private RecordOutputStream mRos;

    CleanupGenerate(PageFile pf, File rep, String mdiName, RecordOutputStream ros) {
      mMdiName = mdiName;
      mRep = rep;
      mPF = pf;
      mRos = ros;
    }

    /**
     * The partial file is prepared, committed and closed before deletion so the page file is
     * released. A RuntimeException from delete is swallowed so that the caller still sees the
     * InterruptedException.
     */
    void cleanup() {
      mRos.close();
      mPF.prepare(1);
      mPF.commit();
      mPF.close();
      try {
        delete(mRep, mMdiName);
      } catch (RuntimeException rte) {
      }
    }
  }

  /**
   * Builds one page index record and puts it under the key -term. Assertions check that offsets
   * never decrease and docids strictly fall, matching the descending order MDIPostingStream
   * expects.
   */
  private static void addIndex(RecordOutputStream ros, int term, int[] offsets, int offsetsCount, long[] docids, int docidsCount) {
    assert offsetsCount == docidsCount : "offsetsCount:"+offsetsCount+" docidsCount:"+docidsCount+" term:"+term;
    assert docidsCount > 0 : "docidsCount:"+docidsCount+" term:"+term;
    // One spare entry's worth of space holds the leading 8 bytes and the trailing count: three
    // pages need 12 + 36 = 48 bytes.
    final ByteBuffer outBuffer = ByteBuffer.allocate(TERM_ENTRY_SIZE + (docidsCount * TERM_ENTRY_SIZE));
    outBuffer.order(ByteOrder.nativeOrder());
    outBuffer.putLong(NEXT_PAGE_INDEX_OFFSET, 0L);

    int prevOffset = Integer.MIN_VALUE;
    long prevDocid = Long.MAX_VALUE;
    int i = 0;
    for (; i < docidsCount; i++) {
      assert offsets[i] >= prevOffset : "offsets["+i+"]:"+offsets[i]+" prefOffset:"+prevOffset+" term:"+term;
      prevOffset = offsets[i];
      outBuffer.putInt(POSTINGS_PAGE_OFFSET + (i * TERM_ENTRY_SIZE), offsets[i]);
      assert docids[i] < prevDocid : "failure: docid["+i+"]:"+docids[i]+" >= prevDocid:"+prevDocid+" term:"+term;
      prevDocid = docids[i];
      outBuffer.putLong(DOCID_OFFSET + (i * TERM_ENTRY_SIZE), docids[i]);
    }
    outBuffer.putInt(COUNT_OFFSET + (i * TERM_ENTRY_SIZE), docidsCount);
    ros.put(-term, new BTreeTextData(new Text(outBuffer.array())));
  }

  /**
   * Text summary of the header fields loaded by restart, followed by the postings file's own dump
   * for fp.
   */
  public String zDump(int fp) {
    StringBuffer info = new StringBuffer();
    info.append("MDIRoot dump for ");
    info.append(mMdiName);
    info.append("\n");
    info.append("  minDocid:");
    info.append(mMinDocid);
    info.append(" maxDocid:");
    info.append(mMaxDocid);
    info.append(" docCount:");
    info.append(mDocCount);
    info.append(" termCount:");
    info.append(mTermCount);
    info.append("\n");
    info.append(mMdiData.zDump(fp));

    return info.toString();
  }

  private static final Logger LOGGER = Logger.getLogger(MDIRootFile.class.getName());

}
