/*
 * Reads and checks a file of single-document indexes, and adds new ones to it. Each record holds a
 * checksum, a docid, a term count and that many int term fingerprints, with 16-byte version
 * records between records; one version record must open the file. SDIIterator walks the records
 * through a buffer it refills, and can check each record's checksum and a running checksum that
 * each version record must match. SDICollection keeps SDICacheEntry positions for committed
 * documents, read at restart and extended at commit, and holds documents added in the current
 * transaction as SingleDocIndex objects until then. Writes go through the SingleDocIndexFileWriter
 * that restart creates, so restart must come before newDocument and the transaction calls.
 */
package st.ata.mc.indexmgr.sd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.InterruptibleFileChannel;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.indexmgr.TermExpander;
import st.ata.mc.repository.BackupManager;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.ResourceManager;
import st.ata.mc.term.FilterTokenListener;
import st.ata.mc.term.TermUtil;
import st.ata.mc.term.Tokenizer;
import st.ata.util.FPFreqTable;
import st.ata.util.IntBuffers;
import st.ata.util.RegexFileFilter;

public class SDICollection 
 implements ResourceManager, SingleDocIndexIteratorFileConstants {
 
	private static final Logger LOGGER = Logger.getLogger(SDICollection.class.getName());
	
	private File mFile; 
	private TermExpander mWildcardTree;
	private FilterTokenListener mNormalizer;
	
	/**
	 * Committed catalog: one SDICacheEntry per SDI, added by readCatalog or moved in by commit,
	 * and searched in order by findIndex.
	 */
	private final ArrayList mIndexes;
	/**
	 * SingleDocIndex objects made by newDocument in the current transaction while caching is on;
	 * beginTransaction clears this list and commit copies it into mIndexes.
	 */
	private final ArrayList mNewIndexes;
	private SingleDocIndexFileWriter mSdiWriter;
	/**
	 * Only ever holds the Boolean.TRUE or Boolean.FALSE constants, so the identity comparison in
	 * beginTransaction's assert works.
	 */
	private Boolean mWithinTransaction;
	/**
	 * When false, newDocument keeps no reference to its result, so commit adds nothing for that
	 * document and getIndexFor cannot find it until readCatalog reads it from the file again.
	 */
	private boolean mCaching = true;

	/**
	 * No writer exists yet; newDocument, beginTransaction, prepare and commit all use mSdiWriter,
	 * so restart must run first.
	 */
	public SDICollection(File file, 
	                                       TermExpander wildcardTree, 
	                                       FilterTokenListener normalizer, 
	                                       boolean caching) {
		mFile = file;
		mWildcardTree = wildcardTree;
		mNormalizer = normalizer;
		mIndexes = new ArrayList();
		mNewIndexes = new ArrayList();
		mSdiWriter = null;
		mWithinTransaction = Boolean.FALSE;
		mCaching = caching;
	}

	public static void createNew(File f, int vid) throws InterruptedException {
		SingleDocIndexFileWriter.makeEmpty(f, vid);
	}

	/**
	 * Validates the file with the same name inside repository by reading every record with
	 * checksum checks; the end bound comes from the length of file, not of the repository copy.
	 * InterruptedException propagates; any other failure is reported to ppl as a minor problem and
	 * gives false.
	 */
	public static boolean check(File repository, File file, int vid, ProtocolProgressListener ppl) throws InterruptedException {
		try {
			SDICollection.SDIIterator sdiIter;
			sdiIter = new SDICollection.SDIIterator(true, new File(repository, 
					file.getName()), 
					(int)file.length());

			while(sdiIter.hasNext()) {
				sdiIter.advance();
			}
			
			sdiIter.close();
		} catch(InterruptedException e) {
			throw e;
		} catch(Exception e) {
			ppl.reportMinorProblem("Invalid SDI, name:" + file + " error meesage:" + e.getMessage(), new int[0]);
			return false;
		}
		return true;
	}


	/**
	 * Looks first among this transaction's uncommitted documents, then in the committed catalog;
	 * returns null when neither has the docid.
	 */
	public synchronized Index getIndexFor(long docid) throws InterruptedException {
		for(int k=0; k < mNewIndexes.size(); k++) {
			SingleDocIndex sdi = (SingleDocIndex)mNewIndexes.get(k);
			if(sdi.getDocid() == docid) {
				return sdi;
			}
		}

		return findIndex(docid);
	}

	
	/**
	 * Tokenizes doc into a CompactIndexerTokenListener that writes terms through mSdiWriter, then
	 * builds the SingleDocIndex from the writer's last posting and its offset. IO failures while
	 * tokenizing become FileReadException, and failures while closing become FileCloseException.
	 */
	public synchronized Index newDocument(DocPlus doc) {
		Index index = null;
		
		// The shared normalizer is reset for every document, so its output goes to a new listener
		// bound to the current writer.
		mNormalizer.reset(new CompactIndexerTokenListener(mSdiWriter, mWildcardTree));
		Tokenizer tk = new Tokenizer(mNormalizer);

		InputStream in = doc.getAsInputStream();
		CompoundDoc d = new CompoundDoc(in);

		long docid = doc.getDocid();
		// Docids are expected to be multiples of 1000: with assertions on, 5000 passes and 5001
		// fails.
		assert (docid%1000)==0: "docid:" + docid;
		try {
			tk.tokenize(d, Long.toString(docid), doc.getDoctype(), Long.toString(doc.getObjectid()), doc.getCollection());
		} catch(IOException e) {
			throw new FileReadException(0, e);
		}

		index = new SingleDocIndex(doc.getDocid(), mSdiWriter.getLastPosting(), mSdiWriter.getLastPostingOffset());

		try {
			d.close();
			in.close();
		} catch(IOException e) {
			throw new FileCloseException(0, e);
		}
		if( mCaching)
		  mNewIndexes.add(index);
		return index;
	}

	public SDICollection.SDIIterator iterator() throws InterruptedException {
	  return iterator(false);
	}

	/**
	 * With a writer, the end bound is its committed offset, so records written but not yet
	 * committed are skipped; without one, it is the whole file length.
	 */
	public SDICollection.SDIIterator iterator(boolean validateChksum) throws InterruptedException {
		return new SDICollection.SDIIterator(validateChksum, mFile,
		  mSdiWriter != null ? mSdiWriter.getCommittedOffset() : (int)mFile.length());
	}

	/**
	 * Appends one entry per record while checking checksums, and does not clear entries already
	 * present.
	 */
	public void readCatalog() throws InterruptedException {
		SDIIterator sdiIter = iterator(true);

		while(sdiIter.hasNext()) {
			sdiIter.advance();
			mIndexes.add(new SDICacheEntry(sdiIter));
		}

		sdiIter.close();
	}

	public long length() {
		return mFile.length();
	}

	/**
	 * Each document bumps TermUtil.ALLDOCS_TERM once, so its count grows by the number of
	 * documents. Each fingerprint in a document's term list is bumped once per listing. An
	 * interrupt becomes TaskInterruptedException.
	 */
	public void getTermFrequency(FPFreqTable tfTable) throws InterruptedException {
		SDIIterator sdiIter = iterator();

		try {
			while(sdiIter.hasNext()) {
				sdiIter.advance();
				IntBuffer intBuffer = sdiIter.getTermBuffer();

				tfTable.incrFreq(TermUtil.ALLDOCS_TERM);
				for(int i=0; i<intBuffer.limit(); i++) {
					tfTable.incrFreq(intBuffer.get(i));
				}
			}
		} catch(InterruptedException e) {
			throw new TaskInterruptedException(0, e);
		}

		sdiIter.close();
	}


	/**
	 * On a docid match, opens the file read-only just long enough to load that document's
	 * fingerprints, and closes the channel and file before returning.
	 */
	private Index findIndex(long docid) throws InterruptedException {
		for(int k=0; k < mIndexes.size(); k++) {
			SDICacheEntry sdic = (SDICacheEntry)mIndexes.get(k);
			
			if( sdic.getDocid() == docid) {
				long start = System.currentTimeMillis();
				if(LOGGER.isLoggable(Level.FINER)) {
					LOGGER.finer("Supplying SDI for "+docid+" from " + mFile.getPath());
				}
				RandomAccessFile randomAccessFile;
				try {
					randomAccessFile = new RandomAccessFile(mFile, "r");
				} catch(FileNotFoundException e) {
					throw new FileOpenException(0, e, mFile.getAbsolutePath());
				}
				InterruptibleFileChannel fileChannel = new  InterruptibleFileChannel(randomAccessFile.getChannel());
				Index index = sdic.getIndex(fileChannel);
				try {
					fileChannel.close();
					randomAccessFile.close();
				} catch(IOException e) {
					throw new FileCloseException(0, e, mFile.getAbsolutePath());
				}
				
				if(LOGGER.isLoggable(Level.FINER)) {
					LOGGER.finer("Took "+(System.currentTimeMillis()-start)+" ms.");
				}
				return index;
			}
		}
		return null;
	}


	/**
	 * Replaces any writer with a new one on mFile and passes vid to its restart, then loads the
	 * catalog. That load is bounded by the new writer's committed offset.
	 */
	public synchronized void restart(int vid) {
		mWithinTransaction = Boolean.FALSE;
		
		try {
			mSdiWriter = new SingleDocIndexFileWriter(mFile);
			mSdiWriter.restart(vid);

			readCatalog();
		} catch(InterruptedException e) {
			throw new TaskInterruptedException(0, e);
		}
	}

	public synchronized boolean withinTransaction() {
		return mWithinTransaction;
	}

	/**
	 * Asserts that no transaction is open, drops the previous transaction's pending documents and
	 * starts a writer transaction.
	 */
	public synchronized void beginTransaction() {
		assert mWithinTransaction == Boolean.FALSE;
		mWithinTransaction = Boolean.TRUE;

		mNewIndexes.clear();
		mSdiWriter.beginTransaction();

	}

	/**
	 * IO failures from the writer's prepare become FileWriteException.
	 */
	public synchronized void prepare(int vid) {
		try {
			mSdiWriter.prepare(vid);
		} catch(IOException e) {
			throw new FileWriteException(0, e, "SDI writer");
		}
	}

	/**
	 * After the writer commits, each pending SingleDocIndex becomes a catalog entry. mNewIndexes
	 * is cleared only at the next beginTransaction, so getIndexFor still finds those documents in
	 * that list first.
	 */
	public synchronized void commit() {
		mSdiWriter.commit();
		
		for(int k = 0; k < mNewIndexes.size(); k++) {
			SingleDocIndex sdi = (SingleDocIndex)mNewIndexes.get(k);
			mIndexes.add(new SDICacheEntry(sdi));
		}
		mWithinTransaction = Boolean.FALSE;
	}

	/**
	 * Closes the writer if there is one and drops all state; with mFile null afterwards, the
	 * instance is not usable again.
	 */
	public synchronized void close() {
		LOGGER.info("Closing SDICollection " + mFile);
		if (mSdiWriter != null) {
			mSdiWriter.close();
		}
		mNewIndexes.clear();
		mIndexes.clear();
		mFile = null;
		mWildcardTree = null;
		mNormalizer = null;
		mSdiWriter = null;
		mWithinTransaction = Boolean.FALSE;
	}

	/**
	 * Prints one entry per record to standard error, with docid, term offset, term count and
	 * previous version, and checks checksums while walking.
	 */
	public void zDump() {
		StringBuffer info = new StringBuffer();
		
		info.append(" Colection name = " + mFile);
		info.append(" SDI File Size = " + mFile.length());
		
		try {
			SDIIterator sdiIter = iterator(true);
			int doccount = 0;
			
			while(sdiIter.hasNext()) {
				sdiIter.advance();
				
				info.append("   " + (doccount++) + ": <" + 
				            sdiIter.getDocid() +
				            ", " + sdiIter.getTermOffset() +
				            ", " + sdiIter.getTermBuffer().limit() + ">" +
				            " pv = " + sdiIter.getPrevVersion());
			}
			
			sdiIter.close();
			
			info.append(" numdocs = " + (doccount) + "\n");
		} catch(InterruptedException e) {
			throw new TaskInterruptedException(0, e);
		}
		
		System.err.println(info.toString());
	}
	
	/**
	 * Lists each file in dir whose name matches the pattern sdi.* and wraps it as a BackupFile
	 * with both flags false; lastArchive is not consulted.
	 */
	public static BackupManager getBackupManager(final File dir) {
		return new BackupManager() {
			public Set filesForBackup(Date lastArchive) {
				Set result = new HashSet();
				File[] files = dir.listFiles(RegexFileFilter.getNameFilter("sdi.*"));
				for(int i=0; i < files.length; i++) {
					result.add(new BackupFile(files[i], false, false));
				}
				return result;
			}
		};
	}

	
	/**
	 * Catalog record that holds just enough to reload a document's terms from the file without
	 * keeping them in memory.
	 */
	public static class SDICacheEntry {
		private long mDocid;			// long for alignment
		private int mTermOffset;
		private int mTermCount;     // able to calculate file pos for start of SDI (version tag)

		public SDICacheEntry(SDIIterator iter) {
			mDocid = iter.getDocid();
			mTermOffset = iter.getTermOffset();
			mTermCount = iter.getTermCount();
		}

		public SDICacheEntry(SingleDocIndex sdi) {
			mDocid = sdi.getDocid();
			mTermOffset = sdi.getTermOffset();
			mTermCount = sdi.getTermCount();
		}

		public long getDocid() {
			return mDocid;
		}

		/**
		 * Reads mTermCount*4 bytes in native byte order from file position mTermOffset; for
		 * example, 3 terms at offset 116 reads bytes 116 to 127. Those bytes are returned as an
		 * IntBuffer.
		 */
		public SingleDocIndex getIndex(InterruptibleFileChannel fc) throws InterruptedException {
			ByteBuffer bb = ByteBuffer.allocate(mTermCount*4);
			bb.order(ByteOrder.nativeOrder());
			try {
				fc.read(bb, mTermOffset);
			} catch(IOException e) {
				throw new FileReadException(0, e);
			}
			// Rewinding makes the filled bytes readable from the start before the int view is
			// taken.
			bb.rewind();
			return new SingleDocIndex(mDocid, bb.asIntBuffer(), mTermOffset);
		}

	}

	/**
	 * Walks records from the file start up to the committed offset. After each advance the current
	 * SDI lies wholly in mSdiBuffer, and its terms are a view into that buffer, so a later advance
	 * may overwrite what getTermBuffer returned.
	 */
	public static class SDIIterator implements IndexIterator {
		private final File mFile;
		private RandomAccessFile mRandomAccessFile;
		private InterruptibleFileChannel mFileChannel;
		private int mCommittedOffset;
		private long mFileSize;
		private long mFileOffset;					// offset of start of current SDI in SDI file

		/**
		 * Initial buffer size; updateBuffer swaps in a larger buffer when one SDI needs more, and
		 * the buffer never shrinks.
		 */
		static final int SDII_INPUT_BUFFER_SIZE = 1024*16;					
		private ByteBuffer mSdiBuffer = ByteBuffer.allocate(SDII_INPUT_BUFFER_SIZE);
		/**
		 * Running checksum over the SDI records since the last version record, seeded from the
		 * upper 32 bits of FPG32.empty and checked against the next version record.
		 */
		private int mVersionChksum;

		private long mDocid;
		private IntBuffer mTermBuffer;
		private int mTermOffset;				// for this SDI
		private int mTermCount;
		private boolean mValidateChksum;
		private int mPrevVersion;			// set after reading Version record
		private int mPrevVersionEndOffset;			// set after reading Version record
		/**
		 * A single SingleDocIndex reused by getIndex and nextIndex; each call overwrites it.
		 */
		private SingleDocIndex mSDI;

		/**
		 * Reads the first buffer from offset 0 and requires it to start with a version record,
		 * which the first advance consumes. A channel closed by an interrupt becomes
		 * InterruptedException.
		 */
		public SDIIterator(boolean validateChksum, final File file, int committedOffset) throws InterruptedException {
			mSdiBuffer.order(ByteOrder.nativeOrder());
			this.mSDI = new SingleDocIndex();

			mFile = file;

			if(LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("opening SDI file "+mFile.getPath());
			}
			try {
				mRandomAccessFile = new RandomAccessFile(mFile, "r");
			} catch(FileNotFoundException e) {
				throw new FileOpenException(0, e, mFile.getAbsolutePath());
			}
			mFileChannel = new InterruptibleFileChannel(mRandomAccessFile.getChannel());
			mCommittedOffset = committedOffset;
			mValidateChksum = validateChksum;

			try {
				mFileSize = mFileChannel.size();
				mFileOffset = 0;
				mFileChannel.read(mSdiBuffer, mFileOffset);
			} catch(ClosedByInterruptException e) {
				throw new InterruptedException(e.getMessage());
			} catch(ClosedChannelException e) {
				// probable bug in JDK
				LOGGER.warning("Saw ClosedChannelException where not expected - probable bug in JDK");
				throw new InterruptedException(e.getMessage());
			} catch(IOException e) {
				throw new FileReadException(0, e, mFile.getAbsolutePath());
			}
			mSdiBuffer.rewind();

			mVersionChksum = (int)(SingleDocIndexFileWriter.FPG32.empty>>32);
			if(!isVersionEntry()) {
				throw new DataCorruptionException("Expected version entry at SDI start");
			}
		}


		public SDIIterator(final File file, int committedOffset) throws InterruptedException {
			this(false, file, committedOffset);
		}

		public boolean willBlock() {
			return false;
		}

		public long getDocid() {
			return mDocid;
		}

		public IntBuffer getTermBuffer() {
			return mTermBuffer;
		}

		public int getTermOffset() {
			return mTermOffset;
		}

		public int getTermCount() {
			return mTermCount;
		}

		public int getPrevVersion() {
			return mPrevVersion;
		}
		public int getPrevVersionEndOffset() {
			return mPrevVersionEndOffset;
		}
			
		/**
		 * Returns the shared mSDI, so objects returned earlier change as well.
		 */
		public Index getIndex() {
			mSDI.reset(mDocid, mTermBuffer, mTermCount);
			return mSDI;
		}

		/**
		 * Advances, then fills and returns the same shared mSDI that getIndex uses.
		 */
		public Index nextIndex() throws InterruptedException {
			advance();
			mSDI.reset(mDocid, mTermBuffer, mTermCount);
			return mSDI;
		}

		/**
		 * Moves to the next SDI, first consuming a version record if one sits at the current
		 * position. Example: a 3-term record at file offset 100 spans 28 bytes, so mTermOffset
		 * becomes 116 and mFileOffset becomes 128.
		 */
		public void advance() throws InterruptedException {
			updateBuffer(); 

			// A version record is 16 bytes: an 8-byte magic, the previous version and a checksum.
			// Its first int has the top bit set, while SDI checksums are compared under a 31-bit
			// mask.
			if(isVersionEntry()) {
				processVersionEntry();
			}
			// reload aligning at new SDI start ...
			updateBuffer();

			// The checksum covers the 12 header bytes after it plus the terms; a stored 0 turns
			// the check off for this record.
			int chksum = mSdiBuffer.getInt();
			int chksumStartOffset = mSdiBuffer.position();			// start of checksum calculation region

			mDocid = mSdiBuffer.getLong();
			mTermCount = mSdiBuffer.getInt();
			mTermOffset = (int)(mFileOffset+16);		// 4 for chksum, 8 for docid, 4 for termcount

			if( chksum !=0 && mValidateChksum
			    && chksum != (SingleDocIndexFileWriter.fpg32(mSdiBuffer, chksumStartOffset, 12+mTermCount*4)& 0x7fff_ffff)) {
				throw new DataCorruptionException("Invalid checksum for docid: " + mDocid);
			}
			if(mTermCount < 0) {
				throw new DataCorruptionException("Termcount less than zero");
			}
			// The view starts at the first term and shares mSdiBuffer's content. Its capacity is
			// whatever remains of the buffer, so a larger count means the record runs past the
			// buffered bytes.
			mTermBuffer = mSdiBuffer.slice().order(ByteOrder.nativeOrder()).asIntBuffer();
			if(mTermCount > mTermBuffer.capacity()) {
				throw new DataCorruptionException("TermCount:"+mTermCount+" not <= capacity:"+mTermBuffer.capacity());
			}
			mTermBuffer.limit(mTermCount);
			// Skipping past the terms leaves the buffer positioned at the next record.
			mSdiBuffer.position(mSdiBuffer.position() + mTermCount*4);

			
			// The running version checksum also covers the 4-byte checksum field, hence the start
			// 4 bytes earlier and the 16-byte header.
			if(mValidateChksum) {
				mVersionChksum = SingleDocIndexFileWriter.fpg32(mVersionChksum, mSdiBuffer, chksumStartOffset-4, 16+mTermCount*4);
			}

			// olways advance to the position after this SDI
			mFileOffset += 16 + mTermCount*4;
		}


		/**
		 * Makes sure at least 16 bytes are buffered and, for an SDI record, all 16+4*termCount
		 * bytes, refilling from mFileOffset into position 0 when they are not. Example: 5000 terms
		 * need 20016 bytes, more than 16384, so a 20016-byte buffer is allocated and filled.
		 */
		private void updateBuffer() throws InterruptedException {
			// need at least 16 bytes in buffer to read termcount of SDI
			if(mSdiBuffer.limit()-mSdiBuffer.position() < 16) {
				mSdiBuffer.rewind();

				// Refilling from an offset at or past the file end is treated as corruption.
				if(mFileOffset >= mFileSize) {
					throw new DataCorruptionException("offset:" + mFileOffset);
				}
				try {
					mFileChannel.read(mSdiBuffer, mFileOffset);
				} catch(ClosedByInterruptException e) {
					throw new InterruptedException(e.getMessage());
				} catch(ClosedChannelException e) {
					// probable bug in JDK
					LOGGER.warning("Saw ClosedChannelException where not expected - probable bug in JDK");
					throw new InterruptedException(e.getMessage());
				} catch(IOException e) {
					throw new FileReadException(0, e);
				}
				mSdiBuffer.rewind();
			}

			// see if whole SDI is in buffer (not vers record)
			int chksum = mSdiBuffer.getInt(mSdiBuffer.position());
			// A version record needs no further check, because the 16 bytes already buffered hold
			// all of it.
			if((chksum&0x8000_0000)==0) {
				// not version - non-version SDI must contain termcount
				int length = 16 + mSdiBuffer.getInt(mSdiBuffer.position()+12)*4;

				if(length > mSdiBuffer.limit()-mSdiBuffer.position()) {
					if(length > mSdiBuffer.capacity()) {
						// escalate buffer size
						mSdiBuffer = ByteBuffer.allocate(length);
						mSdiBuffer.order(ByteOrder.nativeOrder());
					} else {
						mSdiBuffer.rewind();
					}

					if(mFileOffset >= mFileSize) {
						throw new DataCorruptionException("offset:" + mFileOffset);
					}
					try {
						mFileChannel.read(mSdiBuffer, mFileOffset);
					} catch(ClosedByInterruptException e) {
						throw new InterruptedException(e.getMessage());
					}catch(ClosedChannelException e) {
						// probable bug in JDK
						LOGGER.warning("Saw ClosedChannelException where not expected - probable bug in JDK");
						throw new InterruptedException(e.getMessage());
					} catch(IOException e) {
						throw new FileReadException(0, e);
					}
					mSdiBuffer.rewind();
				}
			}
		}

		/**
		 * Fewer than 16 buffered bytes count as no version record.
		 */
		private boolean isVersionEntry() {
			if(mSdiBuffer.limit()-mSdiBuffer.position() < 16) {
				return false;
			}
			int chksum = mSdiBuffer.getInt(mSdiBuffer.position());
			return (chksum&0x8000_0000) != 0;
		}

		/**
		 * Consumes the version record and checks its magic. When validating, it compares the
		 * stored checksum with the running checksum extended over the magic and previous version,
		 * then reseeds the running checksum for the next group.
		 */
		private void processVersionEntry() {
			int chksumStartOffset = mSdiBuffer.position();

			long magic = mSdiBuffer.getLong();

			if(magic != -6506547186861152889L) {
				throw new DataCorruptionException("Bad magic number");
			}
			mPrevVersion = mSdiBuffer.getInt();
			int chksum = mSdiBuffer.getInt();
	
			if(chksum != 0 && mValidateChksum
			   && chksum != SingleDocIndexFileWriter.fpg32(mVersionChksum, mSdiBuffer, chksumStartOffset, 12)) {
				throw new DataCorruptionException("Invalid checksum for version: " + mPrevVersion);
			}
			mVersionChksum = (int)(SingleDocIndexFileWriter.FPG32.empty>>32);

			// The difference is 16 here, which moves mFileOffset past the record.
			mFileOffset += mSdiBuffer.position()-chksumStartOffset;
			mPrevVersionEndOffset += mFileOffset;
		}

		/**
		 * True while more than 16 bytes remain before both the file end and the committed offset;
		 * with offset 100 and committed offset 116, 116 < 116 fails and iteration stops.
		 */
		public boolean hasNext() {
			return (mFileOffset + 16 < mFileSize) && (mFileOffset + 16 < mCommittedOffset);
		}

		public void close() {
			if(LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("closing SDI file "+mFile.getPath());
			}
			try {
				mFileChannel.close();
				mFileChannel = null;
				mRandomAccessFile.close();
				mRandomAccessFile = null;
			} catch(IOException e) {
				throw new FileCloseException(1, e, mFile.getAbsolutePath());
			}
		}

	}

	/**
	 * Index over exactly one document, whose fingerprints are searched with
	 * IntBuffers.interpolatedSearchAscending.
	 */
	public static class SingleDocIndex implements Index {

		private long docid;
		private IntBuffer termFPs;
		/**
		 * Stored and returned as given; getTermCount uses termFPs.limit() instead.
		 */
		private int termOffset;

		public SingleDocIndex(long docid, IntBuffer termFPs, int termOffset) {
			this.docid = docid;
			this.termFPs = termFPs;
			this.termOffset = termOffset;
		}

		/**
		 * Empty instance that SDIIterator fills through reset.
		 */
		SingleDocIndex(){
		}

		public void reset(long docid, IntBuffer termFPs, int termOffset) {
			this.docid = docid;
			this.termFPs = termFPs;
			this.termOffset = termOffset;
		}

		public int getTermOffset() {
			return termOffset;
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
			return termFPs.limit();
		}

		/**
		 * Density is 1 when the term matches and 0 otherwise, since only one document is held.
		 */
		public double getDensity(Term term) {
			PostingStream postings = getPostings(true, term);
			try {
				return postings.isEmpty() ? 0 : 1;
			} finally {
				postings.close();
			}
		}

		/**
		 * present=true yields this document only if the fingerprint is found, and present=false
		 * only if it is not. An empty term list matches every absence query and no presence query.
		 */
		public PostingStream getPostings(boolean present, Term term) {
			if (termFPs.limit() == 0) {
				// special for empty docs, which could match 0 even if present==true
				return present ? PostingStream.EMPTY : new SinglePosting();
			} else {
				// The search reads from position 0, so the buffer is rewound first.
				termFPs.rewind();
				int idx = IntBuffers.interpolatedSearchAscending(termFPs, term.getFingerprint());
				return ((idx >= 0 && present) || (idx < 0 && !present))
				  ? new SinglePosting()
				  : PostingStream.EMPTY;
			}
		}

		/**
		 * The range is half-open: docid 5000 matches after=5000, before=6000 but not after=4000,
		 * before=5000.
		 */
		public PostingStream getPostings(long after, long before) {
			return (docid >= after && docid < before)
			  ? new SinglePosting()
			  : PostingStream.EMPTY;
		}

		/**
		 * Takes the enclosing docid as its only value at construction; toString reads the
		 * enclosing termFPs when called.
		 */
		public class SinglePosting extends PostingStream {

			public SinglePosting() {
				v = docid;
			}

			/**
			 * The first call replaces the docid with Long.MIN_VALUE, which every later call
			 * returns as well.
			 */
			public long next() {
				checkOpen();
				return v = Long.MIN_VALUE;
			}

			public String toString() {
				return ""+docid+", "+termFPs.limit()+":"+termFPs.capacity();
			}

		}

		public void zDump() {
			System.err.println(""+docid+", "+termFPs.limit());
		}

	}
}
