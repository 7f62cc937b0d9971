/*
 * Builds and queries a disk index that maps n-gram fingerprints of lexicon text to the numbers of
 * the fixed-length lexicon blocks containing them, so a wildcard pattern can be narrowed to
 * candidate blocks. create first builds the lexicon and counts each fingerprint over all blocks.
 * It then fills a memory buffer batch by batch with one slot per occurrence, rescans the lexicon
 * to put block numbers into those slots, and bulk-loads each batch into a B-tree keyed by the
 * negated fingerprint. A root page records the B-tree id, gram sizes, gram count and block length,
 * and the constructor reads it back in that same order. getBlockStream turns a pattern into
 * fingerprints, looks each one up and intersects their block lists.
 */
package st.ata.mc.indexmgr.te;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.RecordOutputStream;
import st.ata.diskstorage.btree.pagefile.BTreeLongKeyStream;
import st.ata.diskstorage.btree.pagefile.BTreeTextData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.util.FPFreqTable;
import st.ata.util.FPTable;
import st.ata.util.IntArrayXcoderFactory;
import st.ata.util.Text;
import st.ata.util.X;

public class NGramIndex {

   private static final Logger LOGGER =
      Logger.getLogger(NGramIndex.class.getName());

   private static final String FNAME_NGRAM_SUFFIX = ".idx";

   /**
    * Written first on the root page and given to the B-tree; the constructor rejects a root page
    * that does not start with it.
    */
   private static final int NGI_MAGIC = -2111157075;

   private static final boolean WRITE_THROUGH = true;

   /**
    * Byte size of the batch buffer in create; each gram in a batch takes an 8-byte header plus 8
    * bytes per occurrence.
    */
   private static final int MAX_MEMORY_BUFFER_SIZE = 0x100000;

   private static final int BTREE_DATA_PAGESIZE = 16;

   private static final int BTREE_INDEX_PAGESIZE = 4;

   private PageFile mData;

   private BTree mBTree;

   private Lexicon mLex;

   private int[] mGramSizes;

   private int mTotalGramCount;

   private int mBlockLength;

   private NGramAnalyzer mAnalyzer;

   public static NGramIndex open(final File rep,
                                 final String name)
   {
      LOGGER.info("Opening NGI " + rep + "\\" + name);
      return new NGramIndex(rep, name);
   }

   /**
    * Deletes the page file, throwing if the allocator reports failure, and only then the lexicon,
    * and only if it exists; a failed page-file delete leaves the lexicon in place.
    */
   public static void delete(final File rep, final String name)
   {
      final PageFileFactory pfFactory = PageFileFactory.BUDDY_ALLOCATOR;
      if (!pfFactory.delete(rep, name + FNAME_NGRAM_SUFFIX)) {
         final File file = new File(rep, name + FNAME_NGRAM_SUFFIX);
         throw new MailClientException(
            0,
            "Unable to delete pagefile " + file.getPath());
      }
      if (Lexicon.exists(rep, name)) {
         Lexicon.delete(rep, name);
      }
   }

   public static void rename(final File rep,
                             final String name,
                             final File n_rep,
                             final String n_name)
   {
      if (!PageFileFactory.BUDDY_ALLOCATOR.rename(rep, name + FNAME_NGRAM_SUFFIX, n_rep, n_name + FNAME_NGRAM_SUFFIX)) {
         X.fail("Unable to rename " + name + FNAME_NGRAM_SUFFIX + " to " + n_name + FNAME_NGRAM_SUFFIX);
      }
      Lexicon.rename(rep, name, n_rep, n_name);
   }

   public static boolean exists(final File rep, final String name)
   {
      return PageFileFactory.BUDDY_ALLOCATOR.exists(rep, name + FNAME_NGRAM_SUFFIX);
   }

   /**
    * Walks every B-tree entry and asserts that its block numbers ascend strictly and that each
    * block starts inside the lexicon file; problems surface only through assertions, and it
    * returns true in every case, including when the index does not exist.
    */
   public static boolean check(
      File rep, String name, int vid, ProtocolProgressListener ppl)
   {
      if (!exists(rep, name)) return true;
      NGramIndex ngram = new NGramIndex(rep,name);
      try {
      BTreeLongKeyStream keys = ngram.mBTree.getKeyStream(name);
      long lexLength = new File(rep, name + ".lex").length();
      // The first key is read with get before the loop, next advances, and the loop ends once the
      // stream is empty.
      long next = keys.get();
      while (!keys.isEmpty()) {
         BTreeTextData data = (BTreeTextData) ngram.mBTree.get(next);
         BlockidIterator iterator = new CompressedBlockidIterator(data);
         int prev = -1;
         while (iterator.hasNext()) {
            int nextblockid = iterator.next();
            assert prev < nextblockid : "prev:" + prev + " nextblockid:" + nextblockid;
            assert nextblockid * TermExpandIndex.BLOCKSIZE < lexLength :
                      "nextblockid:" + nextblockid + " lexLength:" + lexLength;
            prev = nextblockid;
         }
         next = keys.next();
      }
      } finally {
         ngram.close();
      }
      return true;
   }

   public static void create(final File rep,
                             final String name,
                             final List infiles,
                             final InputStream lexiconStream,
                             final int[] gramSizes,
                             final int blockLength,
                             final ProtocolProgressListener ppl,
                             final CheckAbort checkAbort)
      throws IOException
   {
      ppl.reportMajorStep("Optimizing ... creating term expansion lexicon");
      Lexicon.create(rep, name, infiles, lexiconStream, blockLength, checkAbort);
      // Each phase checks for abort; returning here leaves the lexicon created but no index page
      // file.
      if (checkAbort.abort()) return;
      final Lexicon lex = Lexicon.open(rep, name);
      ppl.reportMajorStep("Optimizing ... calculating term expansion frequency table");
      final FPFreqTable gramFT = generateGramFreqTable(lex, blockLength, gramSizes, checkAbort);
      if (checkAbort.abort()) return;
      assert gramFT != null;
      ppl.reportMajorStep("Optimizing ... creating term expansion index");
      final PageFileFactory pfFactory = PageFileFactory.BUDDY_ALLOCATOR;
      PageFile pf = pfFactory.create(rep, name + FNAME_NGRAM_SUFFIX, 0);
      assert PageFileFactory.BUDDY_ALLOCATOR.exists(rep, name + FNAME_NGRAM_SUFFIX) : "rep:" + rep + " name:" + name;
      pf.restart(0);
      pf.beginTransaction(WRITE_THROUGH);
      final RecordOutputStream ros =
         BTreeFactory.BUDDY_ALLOCATOR.getBulkOutputStream(
            pf, new BTreeTextData(new Text("")), 
            BTREE_DATA_PAGESIZE, BTREE_INDEX_PAGESIZE);
      // Batch layout in native byte order: per gram an 8-byte header (fingerprint, frequency)
      // followed by one 8-byte slot per occurrence; e.g. a first gram of frequency 2 has its
      // header at 0, slots at 8 and 16, and the next gram's header at 24.
      final ByteBuffer gramBuffer = ByteBuffer.allocate(MAX_MEMORY_BUFFER_SIZE);
      gramBuffer.order(ByteOrder.nativeOrder());
      FPFreqTable.FPFreqIterator gramFreqIter = gramFT.iterator();
      boolean hasNextGram = gramFreqIter.advance();
      // Starts at 1 and counts each further gram, so it ends equal to the number of grams and is
      // still 1 when there are none, which satisfies the constructor's positive-count check.
      int totalGramCount = 1;
      while (hasNextGram) {
         gramBuffer.clear();
         int gramCount = 0;
         int count = 0;
         // startfp and endfp bound the fingerprints placed in this batch; processGrams handles
         // only grams in that range.
         int startfp = gramFreqIter.getFP();
         int endfp = Integer.MIN_VALUE;
         while (hasNextGram && !checkAbort.abort()) {
            int freq = gramFreqIter.getFreq();
            // Ends the batch when this gram's header and slots would pass the capacity; advance is
            // not called, so the same gram opens the next batch.
            if (8 * (gramCount + 1) + (count + freq) * 8 > gramBuffer.capacity()) break;
            // Offset of this gram's first slot, just after its 8-byte header.
            int offset = 8 * gramCount + count * 8 + 8;
            endfp = gramFreqIter.getFP();
            // For a gram seen more than once, the table value becomes its first slot offset, which
            // processGrams then moves slot by slot; a frequency of 1 stays 1 and is resolved by
            // calculateOffset instead.
            if (freq > 1) gramFT.overwriteFreq(gramFreqIter.getFP(), offset);
            count += freq;
            gramCount++;
            gramBuffer.putInt(offset - 8, gramFreqIter.getFP());
            gramBuffer.putInt(offset - 4, freq);
            // Each slot starts as (occurrences left after it, offset of the next gram's first
            // slot); e.g. freq 3 at offset 8 gives slots (2,40), (1,40), (0,40).
            for (int i = 0; i < freq; i++) {
               int nextOffset = offset + freq * 8 + 8;
               gramBuffer.putInt(offset + 8 * i, freq - i - 1);
               gramBuffer.putInt(offset + 8 * i + 4, nextOffset);
            }
            hasNextGram = gramFreqIter.advance();
            if (hasNextGram) totalGramCount++;
         }
         if (checkAbort.abort()) break;
         // The limit marks the end of the last gram's slots, so insertGrams stops there.
         gramBuffer.limit(8 * gramCount + count * 8);
         // Rereads the whole lexicon for each batch, filling this batch's slots with block
         // numbers.
         processGrams(
            lex.getLexiconStream(), blockLength, 
            gramFT, gramSizes, gramBuffer, 
            startfp, endfp, checkAbort);
         if (checkAbort.abort()) break;
         insertGrams(ros, gramBuffer, checkAbort);
         if (checkAbort.abort()) break;
      }
      // Closing the stream yields the top page of the bulk data. The B-tree over it is built only
      // when not aborted; otherwise the root page stores Long.MIN_VALUE as the tree id.
      final long toppageid = ros.close();
      long trootid = Long.MIN_VALUE;
      if (!checkAbort.abort()) {
         trootid = BTreeFactory.BUDDY_ALLOCATOR.createBulk(
            pf, toppageid, 
            BTREE_DATA_PAGESIZE, BTREE_INDEX_PAGESIZE,
            NGI_MAGIC);
      }
      // The root page is written in the order the constructor reads it: magic, tree id, gram size
      // count, the sizes, total gram count, block length; it is set as root before the commit.
      final PageBuffer rootpg = pf.alloc(4);
      final long rootpid = rootpg.getPid();
      final ByteBuffer bb = ByteBuffer.wrap(rootpg.getData());
      bb.order(ByteOrder.nativeOrder());
      bb.putInt(NGI_MAGIC);
      bb.putLong(trootid);
      bb.putInt(gramSizes.length);
      for (int i = 0; i < gramSizes.length; i++) {
         bb.putInt(gramSizes[i]);
      }
      bb.putInt(totalGramCount);
      bb.putInt(blockLength);
      rootpg.checkIn(0);
      pf.setRoot(rootpid);
      pf.prepare(1);
      pf.commit();
      pf.close();
      lex.close();
   }

   /**
    * Counts, per fingerprint, how often analyze returns it across all lexicon blocks; create sizes
    * the slots from these counts. Returns null on abort so the caller stops.
    */
   private static FPFreqTable generateGramFreqTable(
      final Lexicon lex,
      final int blockLength,
      final int[] gramSizes,
      final CheckAbort checkAbort)
      throws IOException
   {
      FPFreqTable gramFT = new FPFreqTable();
      BlockStream blockStream =
         new BlockStream(lex.getLexiconStream(), blockLength);
      NGramAnalyzer nga = new NGramAnalyzer(gramSizes);
      int[] gramFPs;
      // analyze gives the fingerprints of the current block, or null once the stream is exhausted;
      // nextBlock moves to the following block.
      while ((gramFPs = nga.analyze(blockStream)) != null) {
         for (int i = 0; i < gramFPs.length; i++) {
            gramFT.incrFreq(gramFPs[i]);
         }
         blockStream.nextBlock();
         if (checkAbort.abort()) {
            gramFT = null;
            break;
         }
      }
      blockStream.close();
      return gramFT;
   }

   /**
    * Scans every block again and, for each fingerprint in [startfp, endfp], writes the block
    * number into that gram's next free slot, so the slots end up in block order.
    */
   private static void processGrams(
      final InputStream lexStream,
      final int blockLength,
      final FPFreqTable gramFT,
      final int[] gramSizes,
      final ByteBuffer gramBuffer,
      final int startfp,
      final int endfp,
      final CheckAbort checkAbort)
      throws IOException
   {
      BlockStream blockStream = new BlockStream(lexStream, blockLength);
      NGramAnalyzer nga = new NGramAnalyzer(gramSizes);
      int[] gramFPs;
      int blockCount = 0;
      while ((gramFPs = nga.analyze(blockStream)) != null) {
         for (int i = 0; i < gramFPs.length; i++) {
            // -1 means the fingerprint is outside this batch; otherwise the value is 1 for a
            // single-occurrence gram or the offset of its next free slot.
            int offset = gramFT.get(gramFPs[i], startfp, endfp + 1);
            if (offset != -1) {
               assert offset != 0 : "offset:" + offset;
               if (offset == 1) {
                  // A single-occurrence gram has no stored slot offset, so its slot is located
                  // from the buffer contents.
                  offset = gramFT.calculateOffset(gramFPs[i], gramBuffer, startfp);
                  assert offset >= 0 &&
                         offset <= gramBuffer.limit() - 8 :
                            "offset:" + offset + " gramBuffer.limit:" + gramBuffer.limit();
               } else {
                  // The slot's first int is the number of occurrences still to come after it.
                  final int remainingBlkCount = gramBuffer.getInt(offset);
                  if (remainingBlkCount == 0) { // already completely overwritten
                     gramFT.overwriteFreq(gramFPs[i], -offset);
                  } else { // overwrite partially
                     // The table now points 8 bytes on, at the following slot of the same gram.
                     gramFT.overwriteFreq(gramFPs[i], offset + 8);
                  }  
               }
               // The whole 8-byte slot is replaced by the negated block count; e.g. block 3 is
               // stored as -3, and insertGrams negates it back.
               gramBuffer.putLong(offset, -(long) blockCount);
            }
         }
         blockStream.nextBlock();
         blockCount++;
         if (checkAbort.abort()) break;
      }
      blockStream.close();
   }

   /**
    * Turns each gram of the batch into one B-tree record, whose key is the negated fingerprint and
    * whose value is its block numbers encoded with the shared int-array coder.
    */
   private static void insertGrams(
      final RecordOutputStream ros,
      final ByteBuffer gramBuffer,
      final CheckAbort checkAbort)
   {
      gramBuffer.rewind();
      while (gramBuffer.position() < gramBuffer.limit()) {
         int gram = gramBuffer.getInt();
         int count = gramBuffer.getInt();
         assert count > 0 : "count:" + count;
         long[] blocks = new long[count];
         // The long view takes the buffer's native order and starts at the current position, the
         // first slot, but does not move the position, hence the explicit skip on the next line.
         gramBuffer.asLongBuffer().get(blocks, 0, count);
         gramBuffer.position(gramBuffer.position() + count * 8);
         int[] blockids = new int[blocks.length];
         for (int i = 0; i < blocks.length; i++) {
            blockids[i] = (int) -blocks[i];
         }
         byte[] outBytes =
            IntArrayXcoderFactory.getXcoder().encode(blockids);
         assert outBytes.length <= 16384 : "outBytes.length:" + outBytes.length;
         ros.put(-gram, new BTreeTextData(new Text(outBytes)));
         if (checkAbort.abort()) break;
      }
   }

   /**
    * Opens the page file, reads and validates the root-page header, then opens the B-tree at the
    * stored id, the lexicon of the same name and an analyzer with the stored gram sizes; a wrong
    * magic, a non-positive gram count or a non-positive block length throws
    * DataCorruptionException.
    */
   public NGramIndex(final File rep, final String name)
   {
      mData = PageFileFactory.BUDDY_ALLOCATOR.open(rep, name + FNAME_NGRAM_SUFFIX);
      mData.restart(1);
      PageBuffer buff = mData.checkOut(mData.getRoot(), 0);
      ByteBuffer bb = ByteBuffer.wrap(buff.getData());
      bb.order(ByteOrder.nativeOrder());
      int magic = bb.getInt();
      if (magic != NGI_MAGIC) {
         throw new DataCorruptionException(
            magic + " is wrong; rootpid = " + mData.getRoot());
      }
      long btreePid = bb.getLong();
      final BTreeTextData btreeData = new BTreeTextData(new Text(""));
      mBTree = BTreeFactory.BUDDY_ALLOCATOR.open(mData, btreeData, btreePid);
      int gramSizeCount = bb.getInt();
      mGramSizes = new int[gramSizeCount];
      for (int i = 0; i < mGramSizes.length; i++) {
         mGramSizes[i] = bb.getInt();
      }
      mTotalGramCount = bb.getInt();
      if (mTotalGramCount <= 0) {
         throw new DataCorruptionException("Total gram count less than zero");
      }
      mBlockLength = bb.getInt();
      if (mBlockLength <= 0) {
         throw new DataCorruptionException("Block length less than zero");
      }
      mBTree.restartMagic(NGI_MAGIC);
      mLex = Lexicon.open(rep, name);
      mAnalyzer = new NGramAnalyzer(mGramSizes);
   }

   public InputStream getLexiconStream() throws IOException
     { return mLex.getLexiconStream(); }

   /**
    * Returns null when some gram of the pattern has no entry, meaning no block can match.
    */
   public InputStream getInputStream(final Text pattern)
      throws IOException
   {
      final BlockStream bs = getBlockStream(pattern);
      if (bs != null) return new BlockStreamAdapter(bs);
      return null;
   }

   /**
    * Looks up each fingerprint under its negated key, as insertGrams stored it, and intersects the
    * block lists, so the stream visits only blocks holding every gram.
    */
   public BlockStream getBlockStream(final Text pattern)
      throws IOException
   {
      List dataSet = new ArrayList();
      int[] gramFPs = decomposePattern(pattern);
      for (int i = 0; i < gramFPs.length; i++) {
         int fp = gramFPs[i];
         BTreeTextData data = (BTreeTextData) mBTree.get(-fp);
         if (data == null) return null;
         dataSet.add(data);
      }
      BlockidIterator iterators[] = new BlockidIterator[dataSet.size()];
      for (int i = 0; i < iterators.length; i++) {
         iterators[i] = new CompressedBlockidIterator((BTreeTextData) dataSet.get(i));
      }
      AndBlockidIterator intersect = new AndBlockidIterator(iterators);
      return new BlockStream(mLex.getLexiconStream(), mBlockLength, intersect);
   }

   /**
    * Splits the pattern at '*' and fingerprints each non-empty segment. A segment at the pattern
    * start gets a leading newline, and one reaching the end without a '*' gets a trailing newline,
    * so it matches only next to a newline in the text; e.g. "ab*cd" gives "\nab" and "cd\n", and
    * "*x" gives "x\n".
    */
   private int[] decomposePattern(final Text pattern)
   {
      FPTable fpt = new FPTable();
      int start = pattern.start;
      byte buf[] = pattern.buf;
      for (int i = pattern.start; i < pattern.end; i++) {
         if (buf[i] == '*' ||
             i + 1 == pattern.end /* we also work on single characters ;) */){
            if (i != start || i + 1 == pattern.end) {
               Text subtext = new Text(buf, start, (buf[i] != '*' && i + 1 >= pattern.end) ? i + 1 : i);
               if (pattern.start == start) { // beginning of token
                  subtext = new Text("\n" + subtext.toString());
               }
               if (buf[i] != '*' && i + 1 == pattern.end) {
                  subtext = new Text(subtext.toString() + "\n");
               }
               int[] fps = mAnalyzer.analyze(subtext);
               for (int j = 0; j < fps.length; j++) {
                  int fp = fps[j];
                  // Keys are the fingerprint shifted into the upper 32 bits, gathering the
                  // fingerprints of all segments in one table.
                  fpt.put(((long)fp) << 32, this);
               }
            }
            start = i + 1;
         }
      }
      return fpt.intKeyArray();
   }

   /**
    * Closes the page file and the lexicon, then nulls both so that a second call does nothing.
    */
   public void close()
   {
      LOGGER.info("Closing NGI");
      if (mData != null) mData.close();
      if (mLex != null) mLex.close();
      mData = null;
      mLex = null;
   }

   /**
    * Decodes the whole stored block list up front and returns its values in stored order.
    */
   public static class CompressedBlockidIterator implements BlockidIterator {

      private int[] mBlockids;
      private int mOffset;

      public CompressedBlockidIterator(final BTreeTextData data)
      {
         Text text = data.getText();
         mBlockids = IntArrayXcoderFactory.getXcoder().decode(text.buf, text.start, text.length());
         mOffset = 0;
      }

      public boolean hasNext()
        { return mOffset < mBlockids.length; }

      public int next() {
         assert hasNext();
         return mBlockids[mOffset++];
      }

   }
}
