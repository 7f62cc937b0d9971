/*
 * Appends per-document lists of term fingerprints to one file in versioned, checksummed
 * transactions, and rolls the file back to a chosen version on restart. makeEmpty writes a 16-byte
 * header holding a fixed long, a version id and a checksum of those 12 bytes. Each document entry
 * is a 16-byte head (checksum with its high bit cleared, docid, posting count) followed by the
 * sorted, de-duplicated fingerprints. A transaction that added documents ends with a 16-byte
 * footer holding the same fixed long, the version id and a checksum chained over all of that
 * transaction's entries. The order restart, beginTransaction, then startNewDoc/post/endDoc per
 * document, then prepare and commit is checked through mState assertions.
 */
package st.ata.mc.indexmgr.sd;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.InterruptibleFileChannel;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.repository.TransactionalResource;
import st.ata.util.FPGenerator;
import st.ata.util.FileUtil;

public class SingleDocIndexFileWriter implements TransactionalResource, SingleDocIndexIteratorFileConstants {

  private static final Logger LOGGER =
    Logger.getLogger(SingleDocIndexFileWriter.class.getName());

  // ###### VARS ########
  private final File mFile;
  private final RandomAccessFile mRandomAccessFile;
  private final FileChannel mFileChannel;
  private final OutputStream mOut;
  /**
   * File size at the last restart or commit; everything beyond it belongs to an uncommitted
   * transaction.
   */
  private int mCommittedOffset;
  /**
   * Scratch buffer for the current document's fingerprints; it is compacted and grown by post and
   * reused across documents.
   */
  private int[] mPosting;
  private int mPostingOffset;
  /**
   * View of the postings of the entry written by the latest endDoc, shared with that entry's byte
   * buffer.
   */
  private IntBuffer mLastPosting;
  /**
   * Size the file will have once buffered writes reach it; it starts from the restart offset and
   * grows with each entry and footer.
   */
  private int mFileSize;

  /**
   * Running fingerprint over every byte written in the current transaction, seeded by
   * beginTransaction and finished into the footer by prepare.
   */
  private int mVersionChksum;
  private int mDocsInTransaction;

  static final int NOT_RESTARTED = 0;
  static final int READY = 1;
  static final int IN_DOCUMENT = 2;
  static final int IN_PREPARE = 3;
  static final int DONE_COMMIT = 4;
  static final int CLOSED = 5;
  /**
   * Lifecycle state: NOT_RESTARTED until restart, READY between documents, IN_DOCUMENT between
   * startNewDoc and endDoc, IN_PREPARE between prepare and commit, CLOSED after close.
   */
  private int mState;

  static final FPGenerator FPG32 = FPGenerator.std32;

  private static final int DEFAULT_POSTING_SIZE = 4096;
  private int mSortCount = 0;

  /**
   * Above this many ints, the posting buffer grows by this fixed step instead of doubling.
   */
  private static int THRESHOLD = 1024 * 1024;

  static final int fpg32(final ByteBuffer data, final int offset,
                         final int length) {
    // Seeds with the upper 32 bits of the 64-bit empty fingerprint, the same seed beginTransaction
    // uses.
    return fpg32((int)(FPG32.empty >> Integer.SIZE), data, offset, length);
  }

  /**
   * Computes a 32 bit fingerprint of length bytes of data starting at offset,
   *  extending the given fingerprint.
   * @param extend     Fingerprint to extend.
   * @param data       Buffer to fingerprint.
   * @param offset     start offset
   * @param length     Number of bytes in data to fingerprint.
   *
   * @return Int fingerprint value.
   */
  static final int fpg32(int extend, final ByteBuffer data, final int offset,
                         final int length) {
    assert  offset >= 0 :
      "offset:"+offset;
    assert  length >= 0 :
      "length:"+length;
    assert  length+offset <= data.capacity() :
      "length:"+length+" offset:"+offset+" cap:"+data.capacity();
    assert length % 4 == 0 : "length:"+length;

    // The fingerprint is taken from the upper 32 bits of the 64-bit result; a heap buffer is read
    // in place through its array.
    if (data.hasArray()) {
      return (int)(FPG32.extend(extend << Integer.SIZE, data.array(),
          offset, length) >> Integer.SIZE);
    } else {
      // A direct buffer is copied out, and its position is restored so the caller's buffer is left
      // where it was.
      byte tmp[] = new byte[length];

      int mark = data.position();
      data.position(offset);
      data.get(tmp, 0, length);
      data.position(mark);

      return (int)(FPG32.extend(extend << Integer.SIZE, tmp,
          0, tmp.length) >> Integer.SIZE);
    }
  }

  /**
   * Create SingleDocIndexFileWriter writing to the given file.
   */
  public SingleDocIndexFileWriter(final File f) {
    // BB_VERSION is built by its field initializer before this body runs, so the footer buffer has
    // native order before prepare uses it.
    BB_VERSION.order(ByteOrder.nativeOrder());
    mFile = f;
    try {
      // Create a random access file
      mRandomAccessFile = new RandomAccessFile(mFile, "rw");
      mFileChannel = mRandomAccessFile.getChannel();
      // Entries are written through this 16384-byte buffered stream, while restart and commit
      // measure, read and truncate the file through mFileChannel.
      mOut = new BufferedOutputStream(
        FileUtil.createFileOutputStream(
            mFile.getAbsolutePath(), true), 65536/4);
    } catch (FileNotFoundException e) {
      throw new FileOpenException(
          0, e, mFile.getAbsolutePath());
    }

    mPosting = new int[DEFAULT_POSTING_SIZE];
    mPostingOffset = 0;

    mState = NOT_RESTARTED;
  }

  public static void makeEmpty(final File f, final int vid)
      throws InterruptedException {

    ByteBuffer bb = ByteBuffer.allocate(16);
    bb.order(ByteOrder.nativeOrder());
    // Same fixed long that prepare writes at the start of every version footer.
    bb.putLong(-6506547186861152889L);
    bb.putInt(vid);
    // Checksum covers the fixed long and the version id, bytes 0 to 11.
    final int chksum = fpg32(bb, 0, 12);
    bb.putInt(chksum);

    final RandomAccessFile raf;
    try {
      raf = new RandomAccessFile(f, "rw");
    } catch (FileNotFoundException e) {
      throw new FileOpenException(
          0, e, f.getAbsolutePath());
    }
    final InterruptibleFileChannel outFc =
      new InterruptibleFileChannel(raf.getChannel());

    bb.rewind();
    try {
      outFc.write(bb);
    } catch (IOException e) {
      throw new FileWriteException(
          0, e, f.getAbsolutePath());
    }

    try {
      // Truncating to 16 drops any earlier content, so the file holds only the header afterwards.
      outFc.truncate(16);
    } catch (IOException e) {
      throw new FileWriteException(
          0, e, f.getAbsolutePath());
    }

    try {
      outFc.close();
      raf.close();
    } catch (IOException e) {
      throw new FileCloseException(
          0, e, f.getAbsolutePath());
    }
  }

  /**
   * Return the last posting written to this file. If no posting were written,
   *  null is returned.
   */
  public IntBuffer getLastPosting() {
    if (mLastPosting != null) {
      return mLastPosting.duplicate();
    } else {
      return null;
    }
  }

  public int getLastPostingOffset() {
    // Gives the file offset where the last entry's fingerprints begin: for a 100-byte file whose
    // last entry holds 5 postings, 100-20 = 80, just after that entry's 16-byte head at 64. Only
    // valid once endDoc has set mLastPosting.
    return mFileSize-(mLastPosting.limit()*4);
  }

  /**
   * Get the file offset up to which data has been committed.
   */
  public int getCommittedOffset() {
    return mCommittedOffset;
  }

  /**
   * Must be called before calling one of post methods. After all postings have
   *  been posted, endDoc() must be called.
   *
   */
  public void startNewDoc() {
    // Clearing the offset discards the previous document's fingerprints while keeping the grown
    // buffer.
    assert mState == READY : "state:"+mState;
    mPostingOffset = 0;
    mState = IN_DOCUMENT;
  }

  /**
   * Add a posting for a document.
   * @param fp Term fingerprint.
   */
  void post(final int fp) {
    assert mState == IN_DOCUMENT : "state:"+mState;
    // A full buffer is first compacted; it grows only if compaction freed no more than half an
    // increment.
    if (mPostingOffset >= mPosting.length) {
      compact();
      final int increment = mPosting.length > THRESHOLD ? THRESHOLD : mPosting.length;
      // Example with 4096 slots: 3000 unique values leave 1096 free, at most 2048, so it grows to
      // 8192; 1000 unique values leave 3096 free, so it stays at 4096.
      if ((mPosting.length-mPostingOffset) <= (increment/2)) {
        final int newLen = mPosting.length + increment;
        if (LOGGER.isLoggable(Level.FINE)){
          LOGGER.fine("Increasing SDI buffer size to: "+newLen);
        }
        final int[] newPosting = new int[newLen];
        System.arraycopy(mPosting, 0, newPosting, 0, mPosting.length);
        mPosting = newPosting;
      }
    }
    mPosting[mPostingOffset++] = fp;
  }

  /**
   * Sort and remove duplicate terms. This method is NOT multi-thread safe.
   */
  private void compact() {
    ++mSortCount;
    // After sorting, the loop keeps a value only when it is greater than the last kept one, so
    // equal neighbours collapse to one entry in ascending order.
    Arrays.sort(mPosting, 0, mPostingOffset);
    int size = 0;
    int oldvalue = Integer.MIN_VALUE;
    for (int i = 0; i < mPostingOffset; ++i) {
      if (mPosting[i] > oldvalue) {
        mPosting[size++] = mPosting[i];
        oldvalue = mPosting[i];
      }
    }
    mPostingOffset = size;
  }

  /**
   * End the current document. This method is NOT multi-thread safe.
   */
  public void endDoc(final long docid) throws IOException {
    assert mState == IN_DOCUMENT : "state:"+mState;

    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.finer("SDI sortcount:"+mSortCount+" for docid:"+docid);
    }
    // Counts the compactions done for this document, logged and then reset here so the next
    // document starts at zero.
    mSortCount = 0;

    compact();

    // Entry layout: 4-byte checksum slot, 8-byte docid, 4-byte count, then count ints of postings.
    final ByteBuffer bb =
      ByteBuffer.allocate(16+(mPostingOffset*4));
    bb.order(ByteOrder.nativeOrder());
    // Placeholder until the checksum over the rest of the entry is known.
    bb.putInt(Integer.MAX_VALUE);
    bb.putLong(docid);
    bb.putInt(mPostingOffset);

    // After the three puts the position is 16, so the slice views only the posting area and the
    // put below fills the entry's own array.
    mLastPosting =
        bb.slice().order(ByteOrder.nativeOrder()).asIntBuffer();
    mLastPosting.put(mPosting, 0, mPostingOffset);
    // Checksums bytes 4 to the end, docid, count and postings, excluding the checksum slot itself.
    final int chksum =
      fpg32(bb, 4, 16+(mPostingOffset*4)-4);
    // Clearing the high bit is what lets restart tell a document entry from a version footer.
    bb.putInt(0, chksum&0x7FFFFFFF);
    // The version checksum chains over the whole entry, including its stored checksum, in write
    // order.
    mVersionChksum = fpg32(mVersionChksum,
          bb, 0, 16+(mPostingOffset*4));
    byte data[] = bb.array();

    assert data.length == 16+mPostingOffset*4 :
      "data.length:"+data.length+" offset:"+mPostingOffset;

    // Write the buffer
    mOut.write(data);
    // Flushing after each entry hands the bytes to the file, so the channel-based size check in
    // commit can match mFileSize.
    mOut.flush();

    mFileSize += data.length;

    // Update counters
    ++mDocsInTransaction;

    mState = READY;
  }

  public synchronized void restart(final int vid) {
    LOGGER.info("Restarting SDI writer with version: "+vid);

    // When the boolean system property with this name is true, restart fails with
    // DataCorruptionException before reading the file.
    if (Boolean.getBoolean(
        SingleDocIndexFileWriter.class.getName()+
        ".restart.failure.datacorruptionexception")) {
      throw new DataCorruptionException(
          SingleDocIndexFileWriter.class.getName()+
          ".restart.failure.datacorruptionexception");
    }

    try {
      final int filesize = (int)mFileChannel.size();

      final ByteBuffer header = ByteBuffer.allocate(16);
      header.order(ByteOrder.nativeOrder());
      int readsize;

      mFileChannel.read(header, 0);

      // Reads the version id from the 16-byte header written by makeEmpty; its end, offset 16, is
      // the first truncation point.
      int prevversion = header.getInt(8);
      int prevversionendoffset = 16;
      if (prevversion > vid) {
        throw new DataCorruptionException(
          "failed, prevvid:"+prevversion+" > vid:"+vid);
      }
      int offset = prevversionendoffset;
      // Walks forward entry by entry, advancing the truncation point past each footer whose
      // version does not exceed vid, until version vid is reached or the data runs out.
      while (prevversion < vid) {
        header.rewind();
        // Fewer than 16 bytes left means an incomplete tail, which the truncation below discards.
        if (offset+16 <= filesize) {
          readsize = mFileChannel.read(header, offset);
        } else {
          break;
        }
        if (readsize != header.capacity()) {
          throw new DataCorruptionException(
            readsize+" != "+header.capacity());
        }
        final int chksum = header.getInt(0);
        // High bit set marks a version footer; document entries always have it cleared by endDoc.
        if ((chksum&0x80000000) != 0) {
          final int newversion = header.getInt(8);
          if (newversion <= vid) {
            prevversion = newversion;
            offset += 16; // version chksum header
            prevversionendoffset = offset;
          } else {
            break;
          }
        } else {
          // Skips the entry's 16-byte head and its count postings; a negative result from a
          // corrupt count raises DataCorruptionException.
          final int newoffset = offset+16+(header.getInt(12)*4);
          if (newoffset >= 0) {
            offset = newoffset;
          } else {
            throw new DataCorruptionException(
              "invalid offset:"+newoffset+" "+
                "at docentry offset:"+offset+" vid:"+vid);
          }
          if (offset <= filesize) {
            // Do nothing.
          } else {
            // End of file
            break;
          }
        }
      }
      if (prevversion > vid) {
        throw new DataCorruptionException(
          prevversion+" > "+vid);
      }
      // Drops every entry after the last accepted footer, so documents from unfinished or later
      // transactions disappear.
      mFileChannel.truncate(prevversionendoffset);

      mCommittedOffset = (int)mFileChannel.size();
    } catch (IOException e) {
      throw new FileReadException(
          0, e, "File Channel");
    }

    mFileSize = mCommittedOffset;

    mState = READY;
  }

  /**
   * Begin a change transaction.
   */
  public synchronized void beginTransaction() {
    beginTransaction(false);
  }

  /**
   * Begin a change transaction.
   * @param writeThrough Currently unused.
   */
  public synchronized void beginTransaction(final boolean writeThrough) {
    assert mState == READY : "Wrong state, expected "+
      READY+" got "+Integer.toString(mState);
    // Seeds the version checksum with the same value fpg32 uses for a fresh fingerprint.
    mVersionChksum = (int)(FPG32.empty >> Integer.SIZE);
    mDocsInTransaction = 0;
  }

  /**
   * From: TransactionalResource.
   *
   * Called to prepare commit. Writes the version footer unless no documents
   *  were added in this transaction.
   *
   * @see TransactionalResource
   */
  public synchronized void prepare(final int vid) throws IOException {
    assert mState == READY : Integer.toString(mState);
    mState = IN_PREPARE;
    // Without documents no footer is written, and the state still moves to IN_PREPARE so commit
    // can follow.
    if (mDocsInTransaction == 0) {
      return;
    }

    try {
      // Create endversion footer
      BB_VERSION.putLong(0, -6506547186861152889L);
      BB_VERSION.putInt(8, vid);
      // Completes the chained checksum with the footer's fixed long and version id, bytes 0 to 11.
      mVersionChksum = fpg32(mVersionChksum, BB_VERSION, 0, 12);
      BB_VERSION.putInt(12, mVersionChksum);
      byte data[] = BB_VERSION.array();

      // Write the buffer
      mOut.write(data);
      mOut.flush();
      // Forcing makes the entries and footer durable before commit records them as committed.
      mFileChannel.force(true);
      mFileSize += data.length;
    } catch (IOException e) {
      throw new FileWriteException(
          0, e, "Single doc index file");
    }
  }

  /**
   * Reusable 16-byte footer buffer; it is set to native order in the constructor.
   */
  private final ByteBuffer BB_VERSION = ByteBuffer.allocate(16);

  /**
   * From: TransactionalResource.
   *
   * Commits the transaction prepared by prepare().
   *
   * @see TransactionalResource
   */
  public void commit() {
    assert mState == IN_PREPARE : Integer.toString(mState);
    mState = READY;
    try {
      // The committed offset is taken from the channel's actual size, and the assertion checks
      // that it matches the tracked mFileSize.
      mCommittedOffset = (int)mFileChannel.size();
      assert mFileSize == mCommittedOffset : "failed; "+
        "mFileSize:"+mFileSize+" != filechannel.size:"+mCommittedOffset;
    } catch (IOException e) {
      throw new FileReadException(
          0, e, mFile.getAbsolutePath());
    }
  }

  /**
   * Close the file writer and perform whatever operations are necessary to
   *  release the writer.
   */
  public void close() {
    // After close, getLastPosting returns null.
    mLastPosting = null;
    try {
      mOut.close();
    } catch (IOException e) {
      throw new FileCloseException(
          0, e, "Output stream");
    }
    try {
      mFileChannel.close();
      mRandomAccessFile.close();
    } catch (IOException e) {
      throw new FileCloseException(
          0, e, mFile.getAbsolutePath());
    }
    mState = CLOSED;
  }
}
