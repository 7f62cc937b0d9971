package st.ata.mc.indexmgr.md;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTree;
import st.ata.io.InterruptibleFileChannel;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileWriteException;
import st.ata.util.SoftValueCache;
import st.ata.util.X;

/**
 * MDI Postings File.
 */
public class MDIPostingsFile {
    private static final Logger LOGGER = Logger.getLogger( MDIPostingsFile.class.getName() );
    private File mRep;
    private File mFile;

    /**
     * File name suffix for MDI Postings file.
     */
    static final String FNAME_POSTINGS = "_postings";

    
    
    private RandomAccessFile mRandomAccessFile;
    FileChannel mFileChannel;
    private Object mFileMap;
   
    /**
     * Size of the buffer that collects data pages before they are written to disk.
     */
    private static int OUTPUT_BUFFER_SIZE = 128 * 1024;
    
    /**
     * Max size of a posting list data page.
     * If you change this value,
     * then you have to recalculate MAX_BLOCK_CNT
     */
    static int MAX_DATA_PAGE_SIZE = 2 * 1024;
    
    private static int  DOCID_LEN = 8;
    
    //
    // data page header len
    //
    // term 4
    // blockCount 1
    // lastBlockGapLen     1
    // unused              2
    //
    // if you change header layout, then you need to recalculate
    // MIN_DATA_PAGE_LEN
    //
    static int TERM_OFFSET = 0;
    static int BLOCK_CNT_OFFSET = 4;
    private static int  GAP_LEN_OFFSET = 5;
    private static int  DATA_PAGE_HEADER_LEN = 8;

    /**
     * Data pages aligned at this value.
     */
    private static byte DATA_PAGE_ALIGN = 8;
    

    /**
     * Min size of a posting list data page: the header plus one docid.
     */
    private static int MIN_DATA_PAGE_LEN = DATA_PAGE_HEADER_LEN + DOCID_LEN;
  
    /**
     * Max len of the gap area that follows the first docid of a block.
     */
    static int MAX_GAP_LEN = 64;

    
    /**
     * Max len of a search block.
     * A search block is docid followed by gap.
     * Any new <docid, len> pair
     * needs to start on new MAX_BLOCK_LEN boundary in a data page.
     */
    static int MAX_BLOCK_LEN = DOCID_LEN + MAX_GAP_LEN;
    
    /**
     * If you change the MAX_DATA_PAGE_SIZE value, then this need to 
     * be recalculated.
     */
    static int MAX_BLOCK_CNT = (MAX_DATA_PAGE_SIZE - DATA_PAGE_HEADER_LEN) / MAX_BLOCK_LEN;
    
   
    
    /**
     * Cache pages recently used.
     */
    private final Map mPageCache = new SoftValueCache();
    /**
     * Constructor.
     * @param rep MDI repository directory
     * @param mdiName file name
     * @throws FileOpenException if file open fails.
     */
    public MDIPostingsFile( File rep, String mdiName )
    {
        mRep = rep;
        mFile = new File( mRep, mdiName + FNAME_POSTINGS );
        try{
            mRandomAccessFile = new RandomAccessFile( mFile , "rw" );
        }catch( FileNotFoundException e ){
            throw new FileOpenException( 0, e, mFile.getAbsolutePath() );
        }
        mFileChannel = mRandomAccessFile.getChannel();
    }
    /**
     * Open a postings file.
     * @param name file name
     * @param rep directory they file is in
     * @return file handler
     */
    public static MDIPostingsFile open( File rep, String name )
    {
        LOGGER.info( "Opening MDI Postings " + rep + name );
        return new MDIPostingsFile( rep, name );
    }
    /**
     * Does nothing; the postings file is created when it is opened.
     * @param rep 
     * @param name
     */
    public static void create( File rep, String name )
    {
    }
    /**
     * Delete the Postings file.
     * @param dir Repository directory
     * @param name file name
     * @return true if successful
     * @see File#delete
     */
    public static boolean delete( final File dir, final String name )
    {
        final File file = new File( dir, name + FNAME_POSTINGS );
        return file.delete();
    }
    /**
     * Does file exist.
     * @param dir Repository directory
     * @param name file name
     * @return true if exists
     */
    public static boolean exists( final File dir, final String name )
    {
        return new File( dir, name + FNAME_POSTINGS ).exists();
    }
    /**
     * Check integrity of the postings file.
     * @param repository
     * @param file
     * @param vid
     * @param ppl
     * @param minDocid
     * @param maxDocid
     * @param docCount
     * @param termCount
     * @param btree
     * @return true if passed checks.
     */
    public static boolean check( final File repository, final String file, 
            final int vid, 
            final ProtocolProgressListener ppl, 
            final long minDocid, final long maxDocid, 
            final int docCount, final int termCount,
            final BTree btree
        )
    {
        try{
            int term, termsFound = 0;
            long docid;
            final MDIPostingsIterator iter;
            iter = MDIPostingsFile.iterator( new File( repository, file + MDIPostingsFile.FNAME_POSTINGS ) );
            while( iter.hasNextTerm() ){
                iter.advanceTerm();
                term = iter.getTerm();
                // The btree is looked up by the negated term.
                if( btree.get( -term ) == null ){
                    ppl.reportMinorProblem( "Unable to find term:" + term + " in root btree for MDI:" + file + MDIPostingsFile.FNAME_POSTINGS, new int[0] );
                }
                termsFound++;
                while( iter.hasNextDocid() ){
                    iter.advanceDocid();
                    docid = iter.getDocid();
                    if( docid < minDocid ){
                        ppl.reportMinorProblem( "docid:" + docid + " >= " + minDocid + " in MDI:" + file + MDIPostingsFile.FNAME_POSTINGS, new int[0] );
                    }
                    if( docid > maxDocid ){
                        ppl.reportMinorProblem( "docid:" + docid + " <= " + maxDocid + " in MDI:" + file + MDIPostingsFile.FNAME_POSTINGS, new int[0] );
                    }
                }
            }
            // The count is decremented by one before it is compared with termCount.
            if( --termsFound != termCount ){
                ppl.reportMinorProblem( "Term count mismatch, found:" + termsFound + " != count:" + termCount + " in MDI:" + file + MDIPostingsFile.FNAME_POSTINGS, new int[0] );
            }
            iter.close();
            return true;
        }catch( Exception e ){
            ppl.reportMinorProblem( "Invalid MDIPostings, name:" + file + MDIPostingsFile.FNAME_POSTINGS + " error meesage:" + e.getMessage(), new int[0] );
            return false;
        }
    }
    /**
     * Close the the posting file and the associated files.
     */
    public void close()
    {
        LOGGER.info( "Closing MDI Postings " + mFile );
        try{
            if( mFileChannel != null ){
                mFileChannel.close();
                mFileChannel = null;
            }
            if( mRandomAccessFile != null ){
                mRandomAccessFile.close();
                mRandomAccessFile = null;
            }
        }catch( IOException e ){
            throw new FileCloseException( 0, e, mFile.getAbsolutePath() );
        }
        mPageCache.clear();
        mRep = null;
        mFile = null;
    }
    /**
     * Append data to the posting file.
     * @param mdiTermBuffer buffer of <term, docid array> pairs.
     * @return count of terrms added to file.
     */
    public int append( final ByteBuffer mdiTermBuffer )
    {
        //
        // rewind input byte buffer,
        // and rewind again after we use it.
        //
        mdiTermBuffer.rewind();

        ByteBuffer outBuffer = ByteBuffer.allocate( OUTPUT_BUFFER_SIZE );
        // Pages are written in native byte order, and every reader sets the same order. A file is
        // therefore only readable on a platform with the same endianness.
        outBuffer.order( ByteOrder.nativeOrder() );
        int term;
        int count;
        long[] docids;
        long docid, prevDocid, docidDelta;
        int i;
       
        int pageNumber;
        byte blockCount;

        byte lastBlockLen;
        int offset;

        boolean newDataPage = true;
       
        int dataPageStart;

        long encoding;
        int k;
        byte enc;
        int termCount = 0;
        int termsInSingleDoc = 0;

        // sanity check only
        int prevTerm = Integer.MIN_VALUE;
        long prevPageDocid = Long.MIN_VALUE;
            
        // The input holds a sequence of entries: int term, int count, then count 8-byte docids.
        // Terms are expected in ascending order, and each count must be positive.
        while( mdiTermBuffer.position() < mdiTermBuffer.limit()  ){
            // [xxxx] ...term
            term = mdiTermBuffer.getInt();
            assert term > prevTerm || termCount == 0 : 
                "duplicate term:" + term + " termCount:" + termCount;
            prevTerm = term;
            
            // [xxxx] ...docid array count
            count = mdiTermBuffer.getInt();
            assert count > 0 : "count:" + count;
            
            //
            // sort docid array
            // sorted docids in ascending order order
            //
            //  [ ...long] ...sorted list of 8 byte long docids
            //
            docids = sortDocids( mdiTermBuffer, count );
            
            //
            // strip duplicate entries.
            //
            docids = elimDuplicateDocids( docids );
            
            if( docids.length == 1 ){
                termsInSingleDoc++;
            }

            prevDocid = Long.MIN_VALUE;
            pageNumber = 0;
            prevPageDocid = Long.MIN_VALUE;
            blockCount = 0;
            k = offset = 0;
            lastBlockLen = 0;
            newDataPage = true;
            dataPageStart = 0;
            // Docids are walked from the end of the ascending array, so each page holds docids in
            // descending order.
            i = docids.length - 1;
            while( i >= 0 ){
                docid = docids[ i ];
                // Docids must be whole multiples of 1000, because gaps are stored in units of 1000
                // and any remainder would be lost.
                assert ( (docid % 1000L) == 0 || docid == Long.MIN_VALUE ) : "docid not in seconds " + docid;
                if( newDataPage ){
                    //
                    // if a full page no longer fits in the buffer, then need to flush.
                    //
                    if( outBuffer.capacity() - outBuffer.position() < ( MAX_DATA_PAGE_SIZE )  ){
                        flush( outBuffer );
                    }
                    // Only the first page of a term is counted. Continuation pages carry the same
                    // term but do not add to the returned count.
                    if( pageNumber == 0 ){
                        termCount++;
                    }
                    pageNumber++;
                    blockCount = 1;
                    lastBlockLen = 0;
                    assert outBuffer.position() % DATA_PAGE_ALIGN == 0 : "position:" + outBuffer.position();

                    //
                    // First thing in a datapage is the header.
                    // Term is used to index back into btree for search.
                    //
                    dataPageStart = outBuffer.position();
                    //
                    //      [xxxxxxxx xxxxxxxx xxxxxxxx xxxxxxxx] ...term int
                    //
                    outBuffer.putInt( dataPageStart, term );
                    
                    //      [xx] ...1 byte count of blocks in this data page 
                    outBuffer.put( dataPageStart + BLOCK_CNT_OFFSET, blockCount );

                    //      [xx] ... 1 byte gap length of the last block
                    outBuffer.put( dataPageStart + GAP_LEN_OFFSET, lastBlockLen );
                    
                    //      [xx] ..placeholder byte
                    //      [xx] ..placeholder byte
                    outBuffer.put( dataPageStart + 6, (byte) 0 );
                    outBuffer.put( dataPageStart + 7, (byte) 0 );

                    //      [xxxxxxxx] ..beginning of block
                    outBuffer.putLong( dataPageStart + DATA_PAGE_HEADER_LEN, docid );

                    //      offset for next entry
                    k = dataPageStart + DATA_PAGE_HEADER_LEN + DOCID_LEN;

                    //
                    // need to reset position for subsequent gets
                    //
                    outBuffer.position( k );
                    assert outBuffer.position() % DATA_PAGE_ALIGN == 0 : "position:" + outBuffer.position();

                    // Continuation pages of a term must start with a smaller docid than the
                    // previous page did.
                    assert prevPageDocid > docid || pageNumber == 1 : "prevPageDocid:" + 
                    prevPageDocid + " docid:" + docid +
                        " pageNumber:" + pageNumber + " term:" + term;
                    prevPageDocid = docid;
                    
                    prevDocid = docid;
                    i--;
                    newDataPage = false;
                }else{
                    // Gaps are stored as differences in thousands of docid units. Docids are
                    // written from the largest down, so the delta is never negative. For example,
                    // 5000000 followed by 4700000 gives a delta of 300.
                    docidDelta = (prevDocid/1000) - ( docid/1000 );
                    assert( docidDelta >= 0 ) : "docidDelta should be GT zero, prev:" 
                        + prevDocid + " next: " + docid
                        + " delta: " + docidDelta;
                    
                    // The delta is split into 7-bit groups. Every byte except the last has bit
                    // 0x80 set. The most significant group ends up in the lowest byte of encoding,
                    // so it is written first. For 300 the groups are 2 and 44, encoding becomes
                    // 0x2C82, and the bytes written are 0x82 then 0x2C. getIdsInBlock reads them
                    // back as (2 << 7) + 44 = 300.
                    int gapLengthRequired = 1;
                    encoding = docidDelta & 0x7f;
                    docidDelta >>= 7;
                    while( 0 < docidDelta ){
                        encoding = (encoding << 8 ) | ( docidDelta & 0x7f ) | 0x80;
                        docidDelta >>= 7;
                        gapLengthRequired++;
                    }

                    // Check for length we don't want it to cross block boundary
                    if( lastBlockLen + gapLengthRequired <= MAX_GAP_LEN ){
                        // Write encoding in big endian order
                        for( int j = 0; j < gapLengthRequired; j++ ){
                            // Each iteration takes the low byte and then shifts it out, so the
                            // continuation-tagged high groups go out before the final untagged
                            // byte.
                            enc = (byte) encoding;
                            outBuffer.put( k + lastBlockLen + j, enc );
                            encoding = encoding >> 8;
                        }
                        lastBlockLen += gapLengthRequired;
                        // The bytes were written with absolute puts, so the position has to be
                        // advanced by hand to keep padding and alignment in step.
                        outBuffer.position( outBuffer.position() + gapLengthRequired );
                        
                        // The header's gap length always reflects the block currently being
                        // filled. A reader uses it only for the last block of a page.
                        outBuffer.put( dataPageStart + GAP_LEN_OFFSET, lastBlockLen );
                    }else{
                        // Need a new block or next data page 
                        
                        // pad the rest of the block with zeros
                        for( int j = 0; j < MAX_GAP_LEN - lastBlockLen; j++ ){
                            outBuffer.put( (byte) 0 );
                        }
                       
                        // Every block except the last on a page is treated as having exactly
                        // MAX_GAP_LEN gap bytes, so its recorded length is set to the maximum.
                        outBuffer.put( dataPageStart + GAP_LEN_OFFSET, (byte) MAX_GAP_LEN );
                        assert outBuffer.position() % DATA_PAGE_ALIGN == 0 : "position:" + outBuffer.position();

                        // if a new block crosses a page boundary
                        // then we need to fill up the page with zeros
                        // and start up the next page.
                        // when we start up next the terms goes in the 
                        // first item reserved for that item.
                        if( blockCount >= MAX_BLOCK_CNT ){
                            newDataPage = true;
                            // pad the data page
                            while( outBuffer.position() - dataPageStart < MAX_DATA_PAGE_SIZE ){
                                outBuffer.put( (byte) 0 );
                            }
                            
                            // The continue skips the i-- below, so the same docid is written again
                            // as the first docid of the new page.
                            continue;
                        }else{
                            // need to start a new block on this page.
                            blockCount++;
                            outBuffer.put( dataPageStart + BLOCK_CNT_OFFSET, blockCount );
                            //
                            // get offset of the new block
                            //
                            offset = dataPageStart + DATA_PAGE_HEADER_LEN + 
                                ( blockCount - 1 ) * MAX_BLOCK_LEN; 
                               
                            // write first docid for next block
                            outBuffer.putLong( offset, docid );
                            
                            k = offset + DOCID_LEN;
                            
                            lastBlockLen = 0;

                            //
                            // need to set gap len for current block
                            // as new one is now registered in blockCount
                            //
                            outBuffer.put( dataPageStart + GAP_LEN_OFFSET, lastBlockLen );
                            
                            //
                            // position to k for subsequent puts
                            //
                            outBuffer.position( k );
                            assert outBuffer.position() % DATA_PAGE_ALIGN == 0 : "position:" + outBuffer.position();

                        }        
                    }
                    prevDocid = docid;
                    i--;

                }
                
            }
            //
            // if the last gap len is not aligned then
            // need to pad out the last block
            // align to DATA_PAGE_ALIGN
            //
            byte align = (byte) ( lastBlockLen % DATA_PAGE_ALIGN );
            if( align != 0 ){
                for( int j = 0; j < DATA_PAGE_ALIGN - align; j++ ){
                    outBuffer.put( (byte) 0 );
                }
                outBuffer.put( dataPageStart + GAP_LEN_OFFSET, (byte) (lastBlockLen + DATA_PAGE_ALIGN - align ) );
            }
            assert outBuffer.position() % DATA_PAGE_ALIGN == 0 : "position:" + outBuffer.position();

            // fill the last data page with zeros
            if( blockCount == MAX_BLOCK_CNT ){
                while( outBuffer.position() - dataPageStart < MAX_DATA_PAGE_SIZE ){
                    outBuffer.put( (byte) 0 );
                }
            }
                
            //       [xxxxxxxx ...] ...
            // skip to next <term, count, docid array> entry
            // in the term buffer indexed from beginning of term
            mdiTermBuffer.position( mdiTermBuffer.position() + ( count * 8 ) );
        }
        assert outBuffer.position() % DATA_PAGE_ALIGN == 0 : "position:" + outBuffer.position();
        flush( outBuffer );
        //
        // Need to rewind input argument
        // for subsequent call to this method.
        //
        mdiTermBuffer.rewind();
        return termCount;
    }
    private void flush( ByteBuffer outBuffer )
    {
        // The buffer is flipped so the bytes from 0 up to the current position are written at the
        // channel's current position, then it is cleared for reuse.
        outBuffer.flip();
        try{
            mFileChannel.write( outBuffer  );
        }catch( IOException e ){
            throw new FileWriteException( 0, e );
        }
        
        // reset
        outBuffer.clear();

    }

    /**
     * Sort docids in ascending order.
     * @param mdiTermBuffer 
     * @param count
     * @return array of sorted docids
     */
    static final long[] sortDocids( final ByteBuffer mdiTermBuffer, final int count )
    {
        // The view starts at the input's current position, which is just after the count. The
        // caller then skips over the docids itself.
        long[] docids = new long[ count ];
        mdiTermBuffer.asLongBuffer().get( docids, 0, count );
        Arrays.sort( docids );
        return docids;
    }
    /**
     * Duplicates docids filtered out.
     * @param docids 
     */
    static final long[] elimDuplicateDocids( long[] docids )
    {
        long prevDocid = Long.MIN_VALUE;
        int i = 0;
        int size = 0;
        for( ; i < docids.length; i++ ){
            assert docids[i] >= prevDocid : "docids[" + i + "]:" + 
            docids[i] + " prevDocid:" + prevDocid;
            if( docids[i] > prevDocid ){
                if( i != size ){
                    docids[ size ] = docids[ i ];
                }
                prevDocid = docids[i];
                size++;
            }
        }
        if( i == size ){
            return docids;
        }
        assert i > size : "i:" + i + " size:" + size;
        long[] newDocids = new long[ size ];
        System.arraycopy( docids, 0, newDocids, 0, size );
        return newDocids;
    }
    /**
     * Get a single data page from the Postings file at the given offset.
     * The offset should point to an aligned MDI position;
     * it is used as the cache lookup key.
     * 
     * The limit of the returned buffer is set to the end of the
     * page's data, so any padding is not visible.
     * 
     * @param  offset
     * @return ByteBuffer of an MDI postings posting file.
     * @throws IOException
     */
    synchronized ByteBuffer getPage( final int offset ) throws IOException
    {                    
        ByteBuffer page = (ByteBuffer) mPageCache.get( new Integer( offset ) );
        if( page != null ){
            return page;
        }
        // Before the first page read from the file, the read-write channel is closed and replaced
        // by a read-only one.
        if( mFileMap == null ){
            if( mFileChannel != null ){
                mFileChannel.close();
            }
            if( mRandomAccessFile != null ){
                mRandomAccessFile.close();
            }
            mFileChannel = null;
            mRandomAccessFile = new RandomAccessFile( mFile, "r" );
            mFileChannel = mRandomAccessFile.getChannel();
        }
        page = ByteBuffer.allocate( MAX_DATA_PAGE_SIZE );
        page.order( ByteOrder.nativeOrder() );
        mFileChannel.read( page, offset );
        page.rewind();
        //
        // Make visible what is of interest.
        // block count 1 <= blockCount <= MAX_BLOCK_CNT
        //
        byte blockCount = page.get( BLOCK_CNT_OFFSET );

        byte lastBlockGapLen = page.get( GAP_LEN_OFFSET );
        // The visible length covers the header, the full earlier blocks, and the last block's
        // docid plus its recorded gap length. For example, with 3 blocks and a gap length of 16,
        // this is 8 + 144 + 8 + 16 = 176.
        int len = DATA_PAGE_HEADER_LEN + 
            DOCID_LEN + lastBlockGapLen  +
            ( ( blockCount - 1 ) * MAX_BLOCK_LEN );

        //  [term :4]
        //  [block cnt :1]
        //  [last block gap len :1]
        //  [... docid + gap]
        page.limit( len );
        // Cached pages are keyed by file offset and kept through soft references, so the cache may
        // drop them under memory pressure.
        mPageCache.put( new Integer( offset ), page );
        return page;
    }
    /**
     * Get docids in pageData that is contain in the blockIndex in pageData.
     * 
     * @param epageData
     * @param eblockIndex
     * @param blockIds
     * @return count of items in block.
     */
    static int getIdsInBlock( final ByteBuffer epageData, final int eblockIndex, 
        final long[] blockIds )
    {
        //
        // block index parameter is unchanged in this code
        //
        final int roffset = DATA_PAGE_HEADER_LEN + ( eblockIndex - 1 ) * MAX_BLOCK_LEN;
        
        // position is implicit
        final ByteBuffer pageData = epageData;

        // Offsets are taken relative to the buffer's current position, which is the start of the
        // page.
        final int pdp = pageData.position();
        final byte rlen;

        // full blocks have MAX_GAP_LEN gap bytes, the last block has its own length
        if( eblockIndex < pageData.get( pdp + BLOCK_CNT_OFFSET ) ){
            rlen = (byte) MAX_GAP_LEN;
        }else{
            rlen = pageData.get( pdp + GAP_LEN_OFFSET ); 
        }
        
        int i, start, rindex;
        long delta;
        byte b, tag;
        int count;

        rindex = 0;
        blockIds[ rindex++ ] = pageData.getLong( pdp + roffset );
        
        // A first docid that is not a multiple of 1000 cannot have been written by append, so it
        // means the read started at the wrong offset.
        if( blockIds[ 0 ] % 1000L != 0 ){
            X.fail( "Bad docid at offset: " + (pdp+roffset ));
        }
        
        i = roffset + DOCID_LEN;
        count = i + rlen;
        while( i < count ){
            delta = 0L;
            do{
                b = pageData.get( pdp + i++ );
                delta = delta << 7;
                delta += ( b & 0x7f );
                tag = (byte) (b & 0x80);
            }while( 0 != tag );
            // zero bytes are padding
            if( delta == 0 ){
                continue;
            }

            delta = delta * 1000;

            // Gaps run downward from the block's first docid, so each docid is the previous one
            // minus delta * 1000.
            blockIds[ rindex ] = blockIds[ rindex - 1] - delta;
            rindex++;
        }
        return rindex;        
    }
    
    /**
     * Return an iterator for the MDI Postings file.
     * This iterator is different from other usual Java iterators in that 
     * the creation of a new iterator does nothing to the Posting and
     * advanceTerm must be called after creation.
     * @param posting file
     * @return MDI Postings iterator 
     */
    public static MDIPostingsIterator iterator( final File posting )
    {
        return new MDIPostingsIterator( posting );
    }
    
    /**
     * Postings iterator. 
     * This class is not thread safe.
     */
    public static class MDIPostingsIterator
    {
        private int mTerm;
        private long mDocid;
        private File mFile;
        private long mFileSize;
        private final RandomAccessFile mRandomAccessFile;
        private final InterruptibleFileChannel mFileChannel;
        private ByteBuffer mMdiPosting;
        private ByteBuffer mNextMdiPosting = null;
        private int mBlockCount;

        //
        // 1-based index of the current block in the data page.
        //
        private int mBlockIndex;

        //
        // 1 + MAX_GAP_LEN so the first docid of a block and
        // the docids of all its gaps fit.
        //
        private long[] mBlockIds;
        private int mBlockIdsIndex;
        private int mBlockIdsLength;
        
        private int mNextOffset;
        public MDIPostingsIterator( final File posting )
        {
            mFile = posting;
            mFileSize = mFile.length();
            try{
                mRandomAccessFile = new RandomAccessFile( posting,"rw" );
            }catch( FileNotFoundException e ){
                throw new FileOpenException( 0, e, posting.getAbsolutePath() );
            }
            mFileChannel = new InterruptibleFileChannel( mRandomAccessFile.getChannel() );
            mMdiPosting = ByteBuffer.allocate( MAX_DATA_PAGE_SIZE );
            mMdiPosting.order( ByteOrder.nativeOrder() );
            mNextOffset = 0;
        }
        /**
         * Get the current term being iterated on.
         * @return current term
         */
        public int getTerm(){return mTerm;}
        /**
         * Get the current docid being iterated on.
         * @return current docid.
         */
        public long getDocid(){return mDocid;}
        /**
         * Advance to next term, by advancing to next page
         * where the term resides.
         * Note: we only need one page in memory per term.
         * We do not cache page.
         */
        public void advanceTerm()
        {
            if( mMdiPosting == null ){
                return;
            }
            
            // hasNextDocid may already have read the next page to compare its term. If that page
            // holds a new term, it is used here rather than read again.
            if( mNextMdiPosting != null ){
                mMdiPosting = mNextMdiPosting;
                mNextMdiPosting = null;
            }else{
                try{
                    mFileChannel.read( mMdiPosting, mNextOffset );
                    mMdiPosting.rewind();
                }catch( InterruptedException e ){
                    // The interrupt flag is restored, and the iterator is then marked finished by
                    // setting the page to null.
                    Thread.currentThread().interrupt();
                    mMdiPosting = null;
                    return;
                }catch( IOException e ){
                    mMdiPosting = null;
                    return;
                }
            }
            mTerm = mMdiPosting.getInt( TERM_OFFSET );
            mBlockCount = mMdiPosting.get( BLOCK_CNT_OFFSET );
            mBlockIndex = 0;
            // A new array is allocated for each term. It is sized for a block whose gap bytes are
            // all single-byte deltas.
            mBlockIds = new long[ 1 + MAX_GAP_LEN ];
            mBlockIdsIndex = 0;
            mBlockIdsLength = 0;

            //
            // Advance offset to next page for next read
            //
            if( mBlockCount == MAX_BLOCK_CNT ){
                mNextOffset += MAX_DATA_PAGE_SIZE;
            }else{
                mNextOffset += DATA_PAGE_HEADER_LEN + 
                ( mBlockCount - 1 ) * MAX_BLOCK_LEN + DOCID_LEN + mMdiPosting.get( GAP_LEN_OFFSET );
            }
        }
        /**
         * Advance to next docid.
         * May invoke page reads if new.
         */
        public void advanceDocid()
        {
            if( mMdiPosting == null ){
                return;
            }

            // The current block's docids are used up, so the next block is decoded. When the
            // page's blocks run out, the next page is read.
            if( mBlockIdsIndex >= mBlockIdsLength ){
                mBlockIndex++;
                //
                // Reached end of last block,
                // check for next page and verify it's the same term
                //
                if( mBlockIndex > mBlockCount ){
                    //
                    // only a full page can be continued on the next page
                    //
                    if( mBlockCount != MAX_BLOCK_CNT ){
                        throw new NoSuchElementException();
                    }else {
                        if( mNextMdiPosting != null ){
                            mMdiPosting = mNextMdiPosting;
                            mNextMdiPosting = null;
                        }else{
                            // need to read in next page
                            try{
                                mFileChannel.read( mMdiPosting, mNextOffset );
                                mMdiPosting.rewind();
                            }catch( InterruptedException e ){
                                Thread.currentThread().interrupt();
                                mMdiPosting = null;
                                return;
                            }catch( IOException e ){
                                mMdiPosting = null;
                                return;
                            }
                        }
                        int term = mMdiPosting.getInt( TERM_OFFSET );
                        if( term != mTerm ){
                            throw new NoSuchElementException();
                        }
                        mBlockCount = mMdiPosting.get( BLOCK_CNT_OFFSET );
                        mBlockIndex = 1;
                        
                        //
                        // Advance offset to next page for next read
                        //
                        if( mBlockCount == MAX_BLOCK_CNT ){
                            mNextOffset += MAX_DATA_PAGE_SIZE;
                        }else{
                            mNextOffset += DATA_PAGE_HEADER_LEN + 
                                ( mBlockCount - 1 ) * MAX_BLOCK_LEN + DOCID_LEN + mMdiPosting.get( GAP_LEN_OFFSET );
                        }
                    }
                }
                
                mBlockIdsLength = getIdsInBlock( mMdiPosting, mBlockIndex, mBlockIds );
                mBlockIdsIndex = 0;
            }
            mDocid = mBlockIds[ mBlockIdsIndex ];
            mBlockIdsIndex++;
        }
        public boolean hasNextTerm()
        {
            if( mMdiPosting == null ){
                return false;
            }
            // The end of the file is detected only by comparing the next offset with the length
            // recorded at construction.
            if( mNextOffset < mFileSize ){
                return true;
            }
            return false;
        }
        public boolean hasNextDocid()
        {
            if( mMdiPosting == null ){
                return false;
            }
            // Once the last block is exhausted, a full page means the term may continue. The next
            // page is read ahead to check its term, and the buffer is kept for the next advance
            // call.
            if( mBlockIdsIndex >= mBlockIdsLength &&
                mBlockIndex >= mBlockCount ){
                //
                // if the block count was the maximum size
                // then the term may continue on the next page
                //
                if( mBlockCount != MAX_BLOCK_CNT ){
                    return false;
                }
                
                //
                // Let's try reading next page
                //
                mNextMdiPosting = ByteBuffer.allocate( MAX_DATA_PAGE_SIZE );
                mNextMdiPosting.order( ByteOrder.nativeOrder() );

                try{
                    mFileChannel.read( mNextMdiPosting, mNextOffset );
                    mNextMdiPosting.rewind();
                }catch( InterruptedException e ){
                    Thread.currentThread().interrupt();
                    mMdiPosting = null;
                    return false;
                }catch( IOException e ){
                    mMdiPosting = null;
                    return false;
                }
                int term = mNextMdiPosting.getInt( TERM_OFFSET );
                if( term != mTerm ){
                    // first in next page does not equals this page.
                    return false;
                    
                }
            }
            return true;
        }
        public void close()
        {
            try{
                mFileChannel.close();
                mRandomAccessFile.close();
            }catch( IOException e ){
                throw new FileCloseException( 0, e, mFile.getAbsolutePath() );
            }
            mMdiPosting = null;
        }
    }

    public String zDump( final int fp ){
        int fileterm;
        long docid;
        final StringBuffer info = new StringBuffer();
        info.append( "MDIPostings dump for " + mFile.getName() + "\n" );
        final MDIPostingsIterator iter = iterator( mFile );
        // This assumes the file holds at least one term, since advanceTerm runs before anything is
        // checked.
        do{
            iter.advanceTerm();
            fileterm = iter.getTerm();
            if( fp == fileterm ){
                info.append( "Term: " + fileterm + "\n" );
                do{
                    iter.advanceDocid();
                    docid = iter.getDocid();
                    info.append( "Docid: " + docid + "\n" );

                }while( iter.hasNextDocid() );
                break;
            }
        }while( iter.hasNextTerm() );
        iter.close();
        return info.toString();
    }
}
