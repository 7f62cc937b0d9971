package st.ata.mc.indexmgr.md;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.AndPostingStream;
import st.ata.mc.index.Index;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.mc.indexmgr.sd.SDICollection;
import st.ata.mc.repository.BackupManager;
import st.ata.mc.term.TermUtil;
import st.ata.util.FPFreqTable;
import st.ata.util.RegexFileFilter;
import st.ata.util.X;

/**
 * An {@link Index} over a multi-document index (MDI) stored in a
 * repository directory. The additional method
 * {@link #getSDIWrapper(long)} can be used to create an
 * {@link Index} for a single document of this MDI.
 */
public class MultiDocIndex implements Index {

  private static final Logger LOGGER =
          Logger.getLogger(MultiDocIndex.class.getName());

  private File mRootLoc;
  private String mMdiName;
  private MDIRootFile mMDIRoot;

  private static final int MAX_MEMORY_BUFFER_SIZE = 4 * 1024 * 1024; // in
  // bytes
  private static final int MAX_FREQ_TERM_COUNT = 5000;

  /**
   * Opens the MultiDocIndex.
   *
   * @see #close
   */
  public MultiDocIndex(File repositoryLoc, String mdiName) {
    mRootLoc = repositoryLoc;
    mMdiName = mdiName;
    mMDIRoot = MDIRootFile.open(mRootLoc, mMdiName);
    try {
      // The root is restarted right after it is opened; failure is rethrown unchecked because the
      // constructor declares no IOException.
      mMDIRoot.restart(1);
    } catch (IOException ioe) {
      throw new MailClientException(0, "Unable to restart MDI root", ioe);
    }
  }

  /**
   * Open the specified <code>MultiDocIndex</code>.
   *
   * @param repositoryLoc a <code>File</code> value
   * @param mdiName a <code>String</code> value
   * @return a <code>MultiDocIndex</code> value
   */
  public static MultiDocIndex open(File repositoryLoc, String mdiName) {
    LOGGER.info("Opening MDI " + repositoryLoc + '\\' + mdiName);
    return new MultiDocIndex(repositoryLoc, mdiName);
  }

  /**
   * Delete all parts of the MDI.
   *
   * @param repositoryLoc a <code>File</code> value
   * @param mdiName a <code>String</code> value
   * @return a <code>boolean</code> value
   */
  public static boolean delete(File repositoryLoc, String mdiName) {
    // The postings file is deleted only if the root file was deleted first.
    if (!MDIRootFile.delete(repositoryLoc, mdiName)) {
      return false;
    }
    return MDIPostingsFile.delete(repositoryLoc, mdiName);
  }

  /**
   * Check if an MDI with the specified name exists.
   *
   * @param repositoryLoc a <code>File</code> value
   * @param mdiName a <code>String</code> value
   * @return a <code>boolean</code> value
   */
  public static boolean exists(File repositoryLoc, String mdiName) {
    return MDIRootFile.exists(repositoryLoc, mdiName)
            || MDIPostingsFile.exists(repositoryLoc, mdiName);
  }

  /**
   * Check if the given file is a valid MDI.
   *
   * @param ppl a <code>ProtocolProgressListener</code> value
   * @return a <code>boolean</code> value
   */
  public static boolean check(File repository, File file, int vid,
          ProtocolProgressListener ppl) {
    try {
      if (MDIRootFile.check(repository, file.getName(), vid, ppl)) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) { // everything that happened is interpreted as
      // "bad data"
      ppl.reportMinorProblem("Invalid MDI, name:" + file
              + " error meesage:" + e.getMessage(), new int[ ] {});
    }
    return false;
  }

  /**
   * Returns the minimum docid in this index.
   */
  public long getMinDocid() {
    return mMDIRoot.getMinDocid();
  }

  /**
   * Returns the maximum docid in this index.
   */
  public long getMaxDocid() {
    return mMDIRoot.getMaxDocid();
  }

  /**
   * Return the number of documents in this index.
   */
  public int getDocCount() {
    return mMDIRoot.getDocCount();
  }

  /**
   * Returns the number of different terms in this index.
   */
  public int getTermCount() {
    return mMDIRoot.getTermCount();
  }

  public double getDensity(Term term) {
    return 0.0; // TODO define this
  }

  /**
   * Returns all the documents that start with a certain word or phrase.
   */
  public PostingStream getPostings(boolean phrase, Term term) {
    return mMDIRoot.getPostings(phrase, term.getFingerprint());
  }

  /**
   * Returns all the documents whose docids lie in the given range.
   */
  public PostingStream getPostings(long lBound, long rBound) {
    return mMDIRoot.getPostings(lBound, rBound);
  }

  /**
   * Closes the MultiDocIndex and releases its root file.
   */
  public void close() {
    LOGGER.info("Closing MDI " + mRootLoc + " " + mMdiName);
    if (mMDIRoot != null) {
      mMDIRoot.close();
    }
    mRootLoc = null;
    mMdiName = null;
    mMDIRoot = null;
  }

  /**
   * Number of users currently holding a reference to this MultiDocIndex.
   */
  private int mRefCount = 0;

  public synchronized void incrementRefCount() {
    mRefCount++;
  }

  public synchronized void decrementRefCount() {
    mRefCount--;
  }

  public int getRefCount() {
    return mRefCount;
  }

  /**
   * is called by people which owned a reference to this index
   */
  public boolean safeClose() {
    // The reference count is read without the lock, so a concurrent increment may race with this
    // close.
    if (getRefCount() == 0) {
      close();
      return true;
    }
    return false;
  }

  /**
   * Logs a warning if the MultiDocIndex is still referenced when it is
   * finalized.
   */
  protected void finalize() throws Throwable {
    final int refcount = getRefCount();
    if (refcount > 0) { // just informative!
      LOGGER.warning(mMdiName + " finalized with refcount:" + refcount);
    }
    super.finalize();
  }

  /**
   * Check if the MDI contains a document in this index.
   */
  public boolean containsDocid(long docid) {
    return mMDIRoot.containsDocid(docid);
  }

  /**
   * Creates a new <code>MultiDocIndex</code> from a collection of
   * <code>SingleDocIndex</code> files (SDI). Returns 0 if there were no
   * documents, 1 otherwise.
   *
   */
  public static int create(File rootLocation, String mdiName,
          SDICollection sdiFiles, FPFreqTable fpTable, CheckAbort cl)
          throws IOException, InterruptedException {
    // initialize buffer and data structures
    final int alldocsLength = fpTable.remove(TermUtil.ALLDOCS_TERM);
    final int fpTableSize = fpTable.size();
    if (alldocsLength <= 0) {
      LOGGER.fine("During SDI convertion to MDI found empty SDI.");
      return 0; // no documents => no problems
    }
    final long sdilen = sdiFiles.length();
    assert sdilen >= 0 : "Bad SDI length:" + sdilen;
    // The buffer is twice the SDI size, capped at 4 MB. The second check is redundant after the
    // min, but it keeps the cap if the first line changes.
    int buf_length = (int) Math.min(sdilen * 2, MAX_MEMORY_BUFFER_SIZE);
    if (buf_length > MAX_MEMORY_BUFFER_SIZE) {
      buf_length = MAX_MEMORY_BUFFER_SIZE;
    }
    assert buf_length >= 0 && buf_length <= MAX_MEMORY_BUFFER_SIZE
            : "Bad buf length:" + buf_length;
    final ByteBuffer mdiTermBuffer = ByteBuffer.allocate(buf_length);
    mdiTermBuffer.order(ByteOrder.nativeOrder());
    MDIPostingsFile.create(rootLocation, mdiName);
    MDIPostingsFile mdiData = MDIPostingsFile.open(rootLocation, mdiName);
    // write alldocs term as the first term
    mdiTermBuffer.putInt(0, TermUtil.ALLDOCS_TERM);
    mdiTermBuffer.putInt(4, alldocsLength);
    mdiTermBuffer.position(8);
    // The alldocs term holds one 8-byte docid slot per document after its 8-byte header. Example:
    // 100 documents give a limit of 8 + 800 = 808.
    mdiTermBuffer.limit(8 + alldocsLength * 2 * 4);
    processAlldocsTerm(sdiFiles, mdiTermBuffer);
    // SDI order need not be sorted or unique, so docids are sorted and duplicates removed before
    // min, max and frequency are taken. The stored alldocs length stays alldocsLength.
    long[ ] docids =
            MDIPostingsFile.sortDocids(mdiTermBuffer, alldocsLength);
    docids = MDIPostingsFile.elimDuplicateDocids(docids);
    final int alldocsFreq = docids.length;
    final long maxDocid = docids[docids.length - 1];
    final long minDocid = docids[0];

    // Every abort check closes the postings file and deletes it, so a cancelled build leaves no
    // partial MDI behind.
    if (cl.abort()) {
      mdiData.close();
      MDIPostingsFile.delete(rootLocation, mdiName);
      throw new InterruptedException("cancelled");
    }
    {
      int expectOne = mdiData.append(mdiTermBuffer);
      assert expectOne == 1 : "expectOne:" + expectOne;
    }
    // write all other terms
    final FPFreqTable.FPFreqIterator fpFreqIter = fpTable.iterator();
    int totalTerms = 0;
    boolean hasNext = fpFreqIter.advance();
    while (hasNext) {
      mdiTermBuffer.clear();
      int termCount = 0;
      int count = 0;
      boolean hasStartKey = false;
      int startKey = 0, endKey = 0;
      boolean hasSavedKey = false;
      int savedKey = 0;

      if (cl.abort()) {
        mdiData.close();
        MDIPostingsFile.delete(rootLocation, mdiName);
        throw new InterruptedException("cancelled");
      }
      while (hasSavedKey || hasNext) {
        final int tempKey;
        final int tempFreq;
        if (hasSavedKey) {
          tempKey = savedKey;
          tempFreq = fpTable.get(tempKey);
          assert tempFreq >= 0 : "tempfreq:" + tempFreq;
          hasSavedKey = false;
        } else {
          tempKey = fpFreqIter.getFP();
          tempFreq = fpFreqIter.getFreq();
        }
        // Flush rule: each term takes an 8-byte header (key, freq) plus 8 bytes per docid.
        // Example: 2 terms already holding 10 docids, next term with freq 5 needs 8*3 + 15*8 = 144
        // bytes; if that exceeds capacity the term waits for the next round. The first term of a
        // round is always taken, so progress never stalls.
        if (hasStartKey
                && (8 * (termCount + 1) + (count + tempFreq) * 8 > mdiTermBuffer
                .capacity())) {
          // this iteration is saved for the next one
          hasSavedKey = true;
          savedKey = tempKey;
          break;
        }
        if (!hasStartKey) {
          hasStartKey = true;
          startKey = tempKey;
        }
        // Byte offset of this term's first docid slot, just past its 8-byte header. Example: after
        // 2 terms holding 10 docids, offset = 16 + 80 + 8 = 104. The table now stores this offset
        // in place of the frequency, which processTerms relies on.
        final int offset = 8 * termCount + count * 8 + 8;
        endKey = tempKey;
        fpTable.overwriteFreq(tempKey, offset);
        count += tempFreq;
        termCount++;
        mdiTermBuffer.putInt(offset - 8, tempKey); // now we know it
        mdiTermBuffer.putInt(offset - 4, tempFreq);

        // Each docid slot is first filled with a countdown of remaining slots and the offset past
        // this term, so processTerms can tell when the term is full. Example: freq 3 gives counts
        // 2, 1, 0.
        for (int i = 0; i < tempFreq; i++) {
          final int nextOffset = offset + tempFreq * 8 + 8;
          mdiTermBuffer.putInt(offset + 8 * i, tempFreq - i - 1);
          mdiTermBuffer.putInt(offset + 8 * i + 4, nextOffset);
        }
        hasNext = fpFreqIter.advance();
      }
      // Sets the limit to the bytes used by this round's headers and docids, so append writes only
      // them.
      mdiTermBuffer.limit(8 * termCount + count * 8);
      hasStartKey = false;
      if (cl.abort()) {
        mdiData.close();
        MDIPostingsFile.delete(rootLocation, mdiName);
        throw new InterruptedException("cancelled");
      }
      // Docids for keys in [startKey, endKey] are filled in from the SDIs. The upper bound is
      // exclusive, hence the +1, which assumes the iterator yields keys in ascending order.
      processTerms(sdiFiles, fpTable, mdiTermBuffer, startKey, endKey + 1);
      // something like memcpy from mdiTermBuffer to mdiData
      final int appendedCount = mdiData.append(mdiTermBuffer);
      assert appendedCount == termCount : "appendedCount:"
              + appendedCount + " termCount:" + termCount;
      if (cl.abort()) {
        mdiData.close();
        MDIPostingsFile.delete(rootLocation, mdiName);
        throw new InterruptedException("cancelled");
      }
      totalTerms += termCount;
    }
    // Every remaining table term must have been written exactly once.
    assert fpTableSize == totalTerms : "fpTableSize:" + fpTableSize
            + " totalTerms:" + totalTerms;
    // generate root file for this MDI
    MDIRootFile.generate(rootLocation, mdiName, mdiData, mdiTermBuffer,
            minDocid, maxDocid, alldocsFreq, totalTerms, cl);
    mdiData.close();
    return 1;
  }

  /**
   * This function merges two MDIs and creates a new MultiDocIndex.
   *
   */
  public static void create(File rootLocation, String mdiName1,
          String mdiName2, String mdiName, CheckAbort cl)
          throws IOException, InterruptedException {
    create(rootLocation, new String[ ] { mdiName1, mdiName2 }, mdiName, cl);
  }

  /**
   * This function merges the first two of the given MDIs and creates a
   * new MultiDocIndex.
   *
   */
  public static void create(File rootLocation, String[ ] origMdiNames,
          String mdiName, CheckAbort cl) throws IOException,
          InterruptedException {
    final String mdiName1 = origMdiNames[0];
    final String mdiName2 = origMdiNames[1]; // XXX more names are not really
    // supported
    final File mdiF1 =
            new File(rootLocation, mdiName1 + "_postings");
    final File mdiF2 =
            new File(rootLocation, mdiName2 + "_postings");
    int buf_length =
            (int) Math.min(mdiF1.length() + mdiF2.length(), MAX_MEMORY_BUFFER_SIZE);
    if (buf_length > MAX_MEMORY_BUFFER_SIZE) {
      buf_length = MAX_MEMORY_BUFFER_SIZE;
    }
    final ByteBuffer mdiTermBuffer = ByteBuffer.allocate(buf_length);
    mdiTermBuffer.order(ByteOrder.nativeOrder());
    final MDIPostingsFile.MDIPostingsIterator mdiIter1 =
            MDIPostingsFile.iterator(mdiF1);
    final MDIPostingsFile.MDIPostingsIterator mdiIter2 =
            MDIPostingsFile.iterator(mdiF2);
    mdiIter1.advanceTerm();
    mdiIter2.advanceTerm();

    final int alldocsLength =
            mergeDocidIter(mdiTermBuffer, mdiIter1, mdiIter2);
    mdiTermBuffer.limit(mdiTermBuffer.position());
    // The cursor is moved back to the start of the merged docid slots of the alldocs term, so that
    // the sort reads only those slots. Example: 50 docids step back 50 * 2 * 32 / 8 = 400 bytes.
    mdiTermBuffer.position(mdiTermBuffer.position() - alldocsLength * 2
            * Integer.SIZE / Byte.SIZE);
    long[ ] docids =
            MDIPostingsFile.sortDocids(mdiTermBuffer, alldocsLength);
    docids = MDIPostingsFile.elimDuplicateDocids(docids);
    final int alldocsFreq = docids.length;
    final long maxDocid = docids[docids.length - 1];
    final long minDocid = docids[0];
    // The position is restored to the end of the term so that the following append still sees the
    // whole term.
    mdiTermBuffer.position(mdiTermBuffer.limit());

    MDIPostingsFile.create(rootLocation, mdiName);
    MDIPostingsFile mdiData = MDIPostingsFile.open(rootLocation, mdiName);

    if (cl.abort()) {
      mdiData.close();
      mdiIter2.close();
      mdiIter1.close();
      MDIPostingsFile.delete(rootLocation, mdiName);
      throw new InterruptedException("cancelled");
    }

    // write alldocs term
    {
      int expectOne = mdiData.append(mdiTermBuffer);
      assert expectOne == 1 : "expectOne:" + expectOne;
    }

    // Integer.MAX_VALUE marks an exhausted iterator. A real term equal to MAX_VALUE would be
    // treated as the end.
    int term1 = Integer.MAX_VALUE;
    int term2 = Integer.MAX_VALUE;

    if (mdiIter1.hasNextTerm()) {
      mdiIter1.advanceTerm();
      term1 = mdiIter1.getTerm();
    }
    if (mdiIter2.hasNextTerm()) {
      mdiIter2.advanceTerm();
      term2 = mdiIter2.getTerm();
    }

    mdiTermBuffer.clear();

    // process all other terms
    int totalTerms = 0;
    int termsInBuffer = 0;
    while (!(term1 == Integer.MAX_VALUE && term2 == Integer.MAX_VALUE)) {
      // mergeDocidIter
      mergeDocidIter(mdiTermBuffer, term1 <= term2 ? mdiIter1 : null,
              term2 <= term1 ? mdiIter2 : null);
      termsInBuffer++;

      // Flush the buffer to disk when a further term holding all docids
      // might no longer fit into it.
      if (mdiTermBuffer.position() + 8 + 2 * alldocsLength * Integer.SIZE
              / Byte.SIZE >= mdiTermBuffer.capacity()) {
        mdiTermBuffer.limit(mdiTermBuffer.position());

        if (cl.abort()) {
          mdiData.close();
          mdiIter2.close();
          mdiIter1.close();
          MDIPostingsFile.delete(rootLocation, mdiName);
          throw new InterruptedException("cancelled");
        }

        // something like memcpy from mdiTermBuffer to mdiData
        final int appendedCount = mdiData.append(mdiTermBuffer);
        assert appendedCount == termsInBuffer : "appendedCount:"
                + appendedCount + " termsInBuffer:" + termsInBuffer;
        mdiTermBuffer.clear();
        termsInBuffer = 0;
      }
      // Whichever iterator supplied the current term is advanced; on equal terms both are
      // advanced.
      if (term1 < term2) {
        if (mdiIter1.hasNextTerm()) {
          mdiIter1.advanceTerm();
          term1 = mdiIter1.getTerm();
        } else {
          term1 = Integer.MAX_VALUE;
        }
      } else {
        if (term1 == term2) {
          if (mdiIter1.hasNextTerm()) {
            mdiIter1.advanceTerm();
            term1 = mdiIter1.getTerm();
          } else {
            term1 = Integer.MAX_VALUE;
          }
          if (mdiIter2.hasNextTerm()) {
            mdiIter2.advanceTerm();
            term2 = mdiIter2.getTerm();
          } else {
            term2 = Integer.MAX_VALUE;
          }
        } else {
          if (term2 < term1) {
            if (mdiIter2.hasNextTerm()) {
              mdiIter2.advanceTerm();
              term2 = mdiIter2.getTerm();
            } else {
              term2 = Integer.MAX_VALUE;
            }
          }
        }
      }
      totalTerms++;
    }
    if (mdiTermBuffer.position() > 0) {
      mdiTermBuffer.limit(mdiTermBuffer.position());

      if (cl.abort()) {
        mdiData.close();
        mdiIter2.close();
        mdiIter1.close();
        MDIPostingsFile.delete(rootLocation, mdiName);
        throw new InterruptedException("cancelled");
      }

      // something like memcpy from mdiTermBuffer to mdiData
      final int appendedCount = mdiData.append(mdiTermBuffer);
      assert appendedCount == termsInBuffer : "appendedCount:"
              + appendedCount + " termsInBuffer:" + termsInBuffer;
      mdiTermBuffer.clear();
      termsInBuffer = 0;
    }
    if (cl.abort()) {
      mdiData.close();
      mdiIter2.close();
      mdiIter1.close();
      MDIPostingsFile.delete(rootLocation, mdiName);
      throw new InterruptedException("cancelled");
    }

    // generate root file for this MDI
    MDIRootFile.generate(rootLocation, mdiName, mdiData, mdiTermBuffer,
            minDocid, maxDocid, alldocsFreq, totalTerms, cl);
    mdiData.close();
    mdiIter2.close();
    mdiIter1.close();
  }

  /**
   * Writes one merged term at the current position: an int key, an int freq, then 8-byte docids.
   * Docids are merged in descending order, with docids found in both inputs written once.
   * Long.MIN_VALUE marks an exhausted side, so a real docid equal to Long.MIN_VALUE would end the
   * merge. The returned freq counts the docids written, and the position ends after the last
   * docid.
   */
  private static int mergeDocidIter(ByteBuffer mdiTermBuffer,
          MDIPostingsFile.MDIPostingsIterator mdiIter1,
          MDIPostingsFile.MDIPostingsIterator mdiIter2) {
    final int startOffset = mdiTermBuffer.position();
    int offset = startOffset;
    long docid1 = Long.MIN_VALUE;
    long docid2 = Long.MIN_VALUE;
    X.checkargs(mdiIter1 != null || mdiIter2 != null);
    int term = 0;
    if (mdiIter1 != null) {
      mdiIter1.advanceDocid();
      docid1 = mdiIter1.getDocid();
      term = mdiIter1.getTerm();
    }
    if (mdiIter2 != null) {
      mdiIter2.advanceDocid();
      docid2 = mdiIter2.getDocid();
      // When both iterators are given they are on the same term, so taking the second key is
      // harmless.
      term = mdiIter2.getTerm();
    }
    mdiTermBuffer.putInt(offset, term);
    offset += 8;

    // for merge part we use iterators
    int freq = 0;
    while (!(docid1 == Long.MIN_VALUE && docid2 == Long.MIN_VALUE)) {
      // mergeDocidIter
      if (docid1 > docid2) {
        mdiTermBuffer.putLong(offset, docid1);
        if (mdiIter1.hasNextDocid()) {
          mdiIter1.advanceDocid();
          docid1 = mdiIter1.getDocid();
        } else {
          docid1 = Long.MIN_VALUE;
        }
      } else {
        if (docid1 == docid2) {
          mdiTermBuffer.putLong(offset, docid1);
          if (mdiIter1.hasNextDocid()) {
            mdiIter1.advanceDocid();
            docid1 = mdiIter1.getDocid();
          } else {
            docid1 = Long.MIN_VALUE;
          }
          if (mdiIter2.hasNextDocid()) {
            mdiIter2.advanceDocid();
            docid2 = mdiIter2.getDocid();
          } else {
            docid2 = Long.MIN_VALUE;
          }
        } else {
          if (docid2 > docid1) {
            mdiTermBuffer.putLong(offset, docid2);
            if (mdiIter2.hasNextDocid()) {
              mdiIter2.advanceDocid();
              docid2 = mdiIter2.getDocid();
            } else {
              docid2 = Long.MIN_VALUE;
            }
          }
        }
      }
      freq++;
      offset += 8;
    }
    // The frequency is only known after merging, so it is patched into the header afterwards.
    mdiTermBuffer.putInt(startOffset + Integer.SIZE / Byte.SIZE, freq);
    mdiTermBuffer.position(offset);
    return freq;
  }

  /**
   * Writes the docids of all documents of the SDI collection into the
   * alldocs term of the buffer.
   */
  private static void processAlldocsTerm(SDICollection sdiFiles,
          ByteBuffer mdiTermBuffer) {
    // Docids start after the 8-byte alldocs header at byte 0.
    int docidOffset = 8; // alldocs offset
    try {
      final SDICollection.SDIIterator sdiIter = sdiFiles.iterator();

      while (sdiIter.hasNext()) {
        sdiIter.advance();
        mdiTermBuffer.putLong(docidOffset, sdiIter.getDocid());
        docidOffset += 8;
      }
      sdiIter.close();
    } catch (InterruptedException ie) {
      throw new TaskInterruptedException(0, ie);
    }
  }

  /**
   * Adds all docids and an offset connected to the term.
   */

  private static void processTerms(SDICollection sdiFiles,
          FPFreqTable fpTable, ByteBuffer mdiTermBuffer, int fromFP, int toFP) {
    int key = 0;
    try {
      final SDICollection.SDIIterator sdiIter = sdiFiles.iterator();
      while (sdiIter.hasNext()) {
        sdiIter.advance();
        final long docid = sdiIter.getDocid();

        final IntBuffer terms = sdiIter.getTermBuffer();
        for (int i = 0; i < (terms.limit()); i++) {
          key = terms.get(i);

          // offset of the next free docid slot of this term, or -1 if the
          // term is outside the current key range
          int mdiOffset = fpTable.get(key, fromFP, toFP);
          if (mdiOffset != -1) {
            assert mdiOffset >= 0 : "mdiOffset:" + mdiOffset;
            // An offset of 1 marks the first occurrence in this round, whose slot offset is
            // computed from the buffer. A real offset can never be 1 because slots start at byte 8
            // or later.
            if (mdiOffset == 1) { // first time
              mdiOffset = fpTable.calculateOffset(key, mdiTermBuffer, fromFP);
              assert mdiOffset >= 0 : "mdiOffset:" + mdiOffset;
              assert mdiOffset <= mdiTermBuffer.limit() - 8 : "mdiOffset:"
                      + mdiOffset;
            } else {
              // The slot still holds the countdown written in create. Zero means this was the
              // term's last slot, so the stored offset is negated to mark the term as filled.
              // Otherwise it moves forward to the next 8-byte slot.
              final int remainingDocCount = mdiTermBuffer.getInt(mdiOffset);
              if (remainingDocCount == 0) {
                fpTable.overwriteFreq(key, -mdiOffset); //  docofsets term filled
              } else {
                fpTable.overwriteFreq(key, mdiOffset + 8); // move forward
              }
            }

            // This overwrites the countdown placeholder with the real docid.
            mdiTermBuffer.putLong(mdiOffset, docid);
          }
        }
      }
      sdiIter.close();
    } catch (InterruptedException ie) {
      throw new TaskInterruptedException(0, ie);
    }
  }

  // helping functions for integration SDIs into global index

  /**
   * Return a virtual {@link Index} that represents a single document.
   * Its postings are the intersection of a {@link PostingStream} from
   * this {@link MultiDocIndex} with a single posting for the docid.
   *
   * @param docid
   * @return Index instance
   */
  public Index getSDIWrapper(long docid) {
    return new SDIWrapper(this, docid);
  }

  private static class SDIWrapper implements Index {

    private long docid;
    private MultiDocIndex mdi;

    public SDIWrapper(MultiDocIndex mdi, long docid) {
      this.docid = docid;
      this.mdi = mdi;
    }

    public long getDocid() {
      return docid;
    }

    public long getMinDocid() {
      return docid;
    }

    public long getMaxDocid() {
      return docid;
    }

    public int getDocCount() {
      return 1;
    }

    public int getTermCount() {
      X.noimpl();
      return 0;
    }

    public double getDensity(Term term) {
      X.noimpl();
      return 1;
    }

    public PostingStream getPostings(boolean phrase, Term term) {
      return AndPostingStream.and(new SinglePosting(), mdi.getPostings(phrase,
              term));
    }

    public PostingStream getPostings(long lBound, long rBound) {
      // The bounds are half-open: lBound is inclusive and rBound is exclusive.
      if (docid >= lBound && docid < rBound) {
        return new SinglePosting();
      } else {
        return PostingStream.EMPTY;
      }
    }

    public class SinglePosting extends PostingStream {
      public SinglePosting() {
        v = docid;
      }

      public long next() {
        checkOpen();
        // Long.MIN_VALUE ends the stream after its single docid.
        v = Long.MIN_VALUE;
        return get();
      }

      public String toString() {
        return docid + "";
      }
    }

    public void zDump() {
      System.err.println(docid + "");
    }

  }

  /**
   * @return an inline class for backup management
   */
  public static BackupManager getBackupManager(final File dir) {
    return new BackupManager() {
      public Set filesForBackup(Date lastArchive) {
        Set result = new HashSet();
        File[ ] files =
                dir.listFiles(RegexFileFilter.getNameFilter("mdi.*_postings"));
        for (int i = 0; i < files.length; i++) {
          result.add(new BackupFile(files[i], false, false));
        }
        return result;
      }
    };
  }

  public String zDump(int level) {
    return "MDI dump for " + mMdiName + "\n" + mMDIRoot.zDump(level);
  }
}
