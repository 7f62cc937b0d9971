package st.ata.diskstorage.hash.pagefile;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.hash.DiskHash;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.TransactionException;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * This implements Extendible Hashing.
 */
class DiskHashImpl implements DiskHash {
    private static final Logger LOGGER = Logger.getLogger(DiskHashImpl.class
            .getName());

    private static final int INTSZ = 4;

    private static final int LONGSZ = 8;

    /**
     * Default spine page size in KB.
     */
    private static final int SPINE_PAGE_SZ = 4;

    /**
     * log2 of the 8-byte slots in a 1 KB spine page: 1024 / 8 = 128 = 2^7.
     */
    private static final int SPINE_ORDER_PER_PAGE = 7;

    private static final long MAGIC = -1165933908L;

    private static final int DEFAULT_GLOBAL_DEPTH = 2;

    /**
     * Data pagefile -- static view
     */
    private PageFile mPageFile;

    /**
     * Header Pid offset
     */
    private long mHeaderPid;

    /**
     * Header Info -- dynamic view
     */
    private HeaderInfo mHeaderInfo;

    /**
     * Thread Local update information
     */
    private ThreadLocal mXactInfo = new ThreadLocal();

    /**
     * For creation; will be called only on an empty pagefile.
     * 
     * @param pageFile
     *                pagefile to use as the storage for this diskhash;
     *                pagefile should be restart()== true
     * @param pageSz
     *                size of the page in bytes
     * @param keyBits
     *                number of bits in a key; currently only 32 or 64 are
     *                supported
     * @param fixLen
     *                fixed length of the record; use -1, if variable length
     *                component is used
     * @return pageid of the header page
     */
    static long create(PageFile pageFile, int pageSz, int keyBits, int fixLen,
            long magic) {
        return create(pageFile, pageSz, keyBits, fixLen, magic,
                DiskHashImpl.SPINE_PAGE_SZ);
    }

    /**
     * For creation; will be called only on an empty pagefile.
     * 
     * @param pageFile
     *                pagefile to use as the storage for this diskhash;
     *                pagefile should be restart()== true
     * @param pageSz
     *                size of the page in bytes
     * @param keyBits
     *                number of bits in a key; currently only 32 or 64 are
     *                supported
     * @param fixLen
     *                fixed length of the record; use -1, if variable length
     *                component is used
     * @param magic
     *                the magic -- this is different from header pid
     * @param spinePageSz
     *                the size of a spine page in kilobytes; must be a power
     *                of two
     * @return pageid of the header page
     */
    static long create(PageFile pageFile, int pageSz, int keyBits, int fixLen,
            long magic, int spinePageSz) {
        // allocate header page + spine pages
        assert spinePageSz >= 1 : "spinePageSz:" + spinePageSz;
        assert (spinePageSz & (spinePageSz - 1)) == 0 : "spinePageSz:"
                + spinePageSz;
        // power is log2 of the spine page size in KB; adding 7 (128 eight-byte slots per KB) gives
        // the slots per spine page as a power of two, so 4 KB gives depth 9.
        int power = 0;
        while (spinePageSz > 1) {
            spinePageSz >>= 1;
            power++;
        }
        int spinePageDepth = power + DiskHashImpl.SPINE_ORDER_PER_PAGE;
        // Every table starts with 2 bits of directory, so 4 spine slots all point at the single
        // first bucket allocated below.
        int globalDepth = DiskHashImpl.DEFAULT_GLOBAL_DEPTH;
        assert fixLen < pageSz * 500;
        assert (keyBits == 64 || keyBits == 32);
        assert pageFile.isRestarted();
        int headerPageSz = 1;
        // spinePageSz has been shifted down to 1 above; use the original size
        if ((1 << power) > DiskHashImpl.SPINE_PAGE_SZ) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Large Header Page=32");
            }
            headerPageSz = 32;
        }
        // Initialize header -- header stores everything by value.
        PageBuffer header = pageFile.alloc(headerPageSz);
        long rid = header.getPid();

        // Initialize spine-- Spines are chained from the header.
        PageBuffer spb = pageFile
                .alloc(DiskHashImpl.calcSpineSzInKB(globalDepth));

        HeaderInfo.initHeader(pageSz, spinePageDepth, globalDepth, fixLen,
                keyBits, magic, spb, header);
        // The header holds every field by value and is checked in right away, so reopening can
        // read it through readFromHeader.
        header.checkIn(1);

        // Init spine buckets with first set of buckets.

        PageBuffer bucket = pageFile.alloc(pageSz);
        // Each spine slot is an 8-byte page id.
        for (int i = 0; i < (1 << globalDepth); i++) {
            X.encodeLong(spb.getData(), i * DiskHashImpl.LONGSZ, bucket
                    .getPid());
        }

        // init the bucket page with local depth 0
        if (fixLen < 0) {
            HashPageBufferVar vpb = new HashPageBufferVar();
            vpb.init(bucket, 0);
        } else {
            HashPageBufferFix fpb = new HashPageBufferFix();
            fpb.init(bucket, 0, fixLen);
        }

        bucket.checkIn(0);
        spb.checkIn(0);
        return rid;
    }

    static DiskHashImpl open(PageFile pf, long headerPid) {
        assert pf.isOpen() : "the pagefile is not open";
        return new DiskHashImpl(pf, headerPid);
    }

    /**
     * Consistency check after a crash; not implemented, always succeeds.
     */
    static boolean check(PageFile pf, long headerpid, long magic,
            ProtocolProgressListener ppl) {
        // This check always reports success.
        return true;
    }

    /**
     * Free and allocation of the pagefile should be done by the caller.
     */
    protected DiskHashImpl(PageFile pf, long headerPid) {
        mPageFile = pf;
        mHeaderPid = headerPid;
    }

    long getHeaderPid() {
        return mHeaderPid;
    }

    void setHeaderPid(long hpid) {
        mHeaderPid = hpid;
    }

    public synchronized Text get(long key) {
        key = truncate(key);
        XactInfo xactInfo = (XactInfo) mXactInfo.get();
        // Changes made inside this thread's transaction are seen before the pages; a deleted entry
        // reads as null without reaching the page.
        if (xactInfo != null && xactInfo.mInsideXactn) {
            Text val = xactInfo.getLocal(key);
            if (xactInfo.chkDeletionText(val)) {
                return null;
            }
            if (val != null) {
                // make sure you deep-copy return.
                return new Text(val);
            }

        }
        long pid = mHeaderInfo.key2Pid(key);
        HashPageBuffer fpb;
        PageBuffer pb;
        try {
            assert pid > 0 : "pid:" + pid;
            pb = mPageFile.checkOut(pid, 0);
        } catch (RuntimeException e) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter out = new PrintWriter(sw);
                mHeaderInfo.zDump(out, "spine illegal");
                LOGGER.log(Level.SEVERE, sw.getBuffer().toString(), e);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "unable to dump", t);
            }
            throw e;
        }
        fpb = mHeaderInfo.getHashPageBuffer(pb);
        Text keyData = fpb.search(key);
        pb.checkIn(0);
        return keyData;
    }

    public synchronized void put(long key, Text value) {
        key = truncate(key);
        XactInfo xactInfo = (XactInfo) mXactInfo.get();
        // Writes are only buffered here; pages change when flush runs.
        if (xactInfo != null && xactInfo.mInsideXactn) {
            assert value != null;
            xactInfo.putLocal(key, value);
            if (!xactInfo.chkXactAndWriteBack(true)) {
                // in writethrough environment, thread controls flush
                // policy; flush once more than 1000 updates are pending
                if (xactInfo.chkFlush()) {
                    flush();
                    mPageFile.flush();
                }
            }
        } else {
            throw new TransactionException(
                    TransactionException.E_OPERATION_OUTISIDE_TRANSACTION);
        }
    }

    /**
     * Returns the Least Significant Bit of the key;
     * 
     * @param gDepth
     *                pagedepth
     * @return one or more rightmost bits of the key;if pagedepth is zero,
     *         return 0;
     */
    private static long LSB(long key, int gDepth) {
        if (gDepth == 0) {
            return 0;
        }
        // The mask is built with an int shift, so gDepth must stay below 31.
        return key & ((1 << gDepth) - 1);
    }

    /**
     * If the hash table is to be used only for 32 bit keys, then upper bits can
     * be truncated to be only 32 bits. Else return the original keys.
     * 
     * @param key
     *                the original key
     * @return truncated key (if required).
     */

    private long truncate(long key) {
        assert mHeaderInfo.mKeyBits == 32 || mHeaderInfo.mKeyBits == 64;
        if (mHeaderInfo.mKeyBits == 32) {
            return (int) key;
        }
        return key;
    }

    /**
     * get spine size in kilobytes
     */
    private static int calcSpineSzInKB(int globalDepth) {
        int spineSzInKB = 1;
        // 8 bytes per slot, so 128 slots (depth 7) fit in 1 KB; example: depth 10 gives 1 << 3 = 8
        // KB.
        assert globalDepth < 20 : "Hashtable overflow, perhaps a bad key. depth:"
                + globalDepth;
        if (globalDepth > 7) {
            spineSzInKB = 1 << (globalDepth - 7);
        }
        return spineSzInKB;
    }

    private static long nthLSBit(long key, int n) {
        // Gives bit n (1-based) of the key as 0 or 1; the mask is an int shift, so n must be 31 or
        // less.
        return ((key & (1 << (n - 1)))) >> (n - 1);
    }

    private void put(long key, Text value, HeaderInfo hdInfo) {
        long pid = hdInfo.key2Pid(key);
        PageBuffer pb = null;
        try {
            pb = mPageFile.checkOut(pid, 1);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "error checking out page " + pid
                    + ";for key=" + key, e);
            try {
                StringWriter sw = new StringWriter();
                PrintWriter out = new PrintWriter(sw);
                mHeaderInfo.zDump(out, "");
                LOGGER.log(Level.SEVERE, sw.getBuffer().toString(), e);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "unable to dump", t);
            }
            throw e;
        }
        HashPageBuffer fpb = mHeaderInfo.getHashPageBuffer(pb);
        boolean overflow = fpb.insert(key, value);
        while (overflow) {
            // Each iteration splits the overflowing bucket in two and raises its local depth,
            // until the key fits.
            hdInfo.mSpine.zCheck();
            // create a new page buffer, spill data to it
            PageBuffer np = mPageFile.alloc(mHeaderInfo.mPageSz);
            HashPageBuffer fpb2 = mHeaderInfo.getHashPageBuffer(np);
            PageBuffer notUsed = null;
            // spill to the left over pagedepth...
            fpb.spill(fpb2);
            // now spill pageid from (pagepid.pagedepth+1) to ....
            hdInfo = modifySpine(fpb2.getLocalDepth(), key, pb.getPid(),
                    np.getPid(), hdInfo);
            hdInfo.mSpine.zCheck();
            // if pageid(pagedepth) is zero -- should go to first group of
            // pages..
            // else should go to second set of pages.. (expand)
            if (nthLSBit(key, fpb.getLocalDepth()) != 0) {
                // goes to new page -- earlier bucket.
                fpb2.zCheck(key);
                overflow = fpb2.insert(key, value);
                notUsed = pb;
                pb = np;
                fpb = fpb2;
            } else {
                fpb.zCheck(key);
                overflow = fpb.insert(key, value);
                notUsed = np;
            }
            // check in the page that does not hold the key
            notUsed.checkIn(0);

        }
        pb.checkIn(0);
    }

    /**
     * Clones the spine, changes the spine such that barring newly added page,
     * other bucket key pointers are pointing to the same index
     * 
     * The dynamic nature of the map should not change. hdInfo = dirty if
     * spinepagedepth=pagedepth && globaldepth =localdepth
     * 
     * if pd=spd,gd !=ld-> new spine to be replicated. if pd<sp-> expand spinei
     * if pd=sp.gd=ld ,pdnew=sp.gd+1,spine is dup'ed.
     * 
     * Goal: make the spine dirty
     * 
     * @param newLocalDepth
     * @param key
     * @param pid0
     *                left pageid
     * @param pid1
     *                right pageid
     * @param hdInfo
     */
    private HeaderInfo modifySpine(int newLocalDepth, long key, long pid0,
            long pid1, HeaderInfo hdInfo) {
        int globalDep = hdInfo.mGlobalDepth;
        if (newLocalDepth > globalDep) {
            SpineImpl newSpine = hdInfo.mSpine.doubleSpine();
            // A bucket split only raises its local depth by one, so the directory can only grow by
            // one bit at a time.
            assert newLocalDepth == (globalDep + 1) : "localDepth:"
                    + newLocalDepth + " globalDep:" + globalDep;
            // now change dup'ed meta..
            updateSpineBucket(newLocalDepth, globalDep + 1, key, pid0, pid1,
                    newSpine);
            // make dirty meta pages clean..
            newSpine.checkIn(0);
            newSpine.checkOut(0);

        } else {
            SpineImpl newSpine = hdInfo.mSpine;
            // only the first time dup
            if (hdInfo == mHeaderInfo) {
                newSpine = hdInfo.mSpine.dupSpine();
            }
            updateSpineBucket(newLocalDepth, globalDep, key, pid0, pid1,
                    newSpine);
            // make dirty meta pages clean..
            newSpine.checkIn(0);
            newSpine.checkOut(0);
        }
        XactInfo xactInfo = (XactInfo) mXactInfo.get();
        return xactInfo.mNewHeaderInfo;
    }

    /**
     * Initializes spine for the new addition. New Spine contains more spine
     * pages or updated version of existing spine pages.
     * 
     * only changes for the key map for this.
     * 
     * 1. Update based on Local depth. 2. Find new page-ids and update pid;
     * 
     */

    private void updateSpineBucket(int newLocalDepth, int globalDepth,
            long key, long pid0, long pid1, SpineImpl spine) {
        // find the least-logical bucket
        long leastLSBMask = LSB(key, newLocalDepth - 1);
        int offset = 1 << (newLocalDepth - 1);
        // Every slot sharing the lower newLocalDepth-1 bits pointed to the old bucket before the
        // split, and only those slots are touched.
        for (long i = (leastLSBMask % offset); i < (1 << globalDepth); i += offset) {
            if (nthLSBit(i, newLocalDepth) == 0) {
                spine.writePid(i, pid0);
            } else {
                spine.writePid(i, pid1);
            }
        }
    }

    public synchronized void remove(long key) {
        key = truncate(key);
        XactInfo xactInfo = (XactInfo) mXactInfo.get();
        if (xactInfo != null && xactInfo.mInsideXactn) {
            xactInfo.deleteLocal(key);
            if (!xactInfo.chkXactAndWriteBack(true)) {
                // in writethrough environment, thread controls flush
                // policy; flush once more than 1000 updates are pending
                if (xactInfo.chkFlush()) {
                    flush();
                }
            }
        } else {
            throw new TransactionException(
                    TransactionException.E_OPERATION_OUTISIDE_TRANSACTION);
        }
    }

    private boolean delete(long key, HeaderInfo hdInfo) {
        long pid = hdInfo.key2Pid(key);
        assert pid != 0 : "Page ID must be nonzero";
        PageBuffer pb = mPageFile.checkOut(pid, 1);
        HashPageBuffer fpb = hdInfo.getHashPageBuffer(pb);
        boolean found = fpb.delete(key);
        pb.checkIn(0);
        return found;
    }

    public synchronized void beginTransaction() {
        beginTransaction(false);
    }

    public synchronized void beginTransaction(boolean writethrough) {
        // The argument is overwritten; only the pagefile decides write-through.
        writethrough = mPageFile.isInWriteThrough();
        if (writethrough && LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("in side writethrough transaction");
        }
        // each thread can have its own transaction.
        XactInfo xactI = new XactInfo("", writethrough, mHeaderInfo.mGlobalDepth);
        mXactInfo.set(xactI);
    }

    public synchronized void prepare(int vid) {
        flush();
    }

    public void flush() {
        XactInfo xactInfo = (XactInfo) mXactInfo.get();
        assert xactInfo != null;
        HeaderInfo nHeader = null;
        Object[] updates = xactInfo.mSortedKeys.toArray();
        for (int i = 0; i < updates.length; i++) {
            Long key = (Long) updates[i];
            Text val = (Text) xactInfo.mLocalChanges.get(key);
            assert val != null : "No value for the key: " + key;
            // Once a split has cloned the spine, later keys must go through the clone, or they
            // would land in buckets the new directory no longer points to.
            if (xactInfo.mNewHeaderInfo != null) {
                if (xactInfo.chkDeletionText(val)) {
                    delete(key.longValue(), xactInfo.mNewHeaderInfo);
                } else {
                    put(key.longValue(),
                            (Text) xactInfo.mLocalChanges.get(key),
                            xactInfo.mNewHeaderInfo);
                }
            } else {
                if (xactInfo.chkDeletionText(val)) {
                    delete(key.longValue(), mHeaderInfo);
                } else {
                    put(key.longValue(),
                            (Text) xactInfo.mLocalChanges.get(key), mHeaderInfo);
                }
            }
            // When a later split replaces the clone, the clone before it is no longer referenced
            // and its spine pages are freed.
            if (nHeader != null && nHeader != xactInfo.mNewHeaderInfo
                    && !nHeader.mTrivial) {
                // free the superseded spine
                nHeader.mSpine.free();
            }
            if (xactInfo.mNewHeaderInfo != null) {
                nHeader = xactInfo.mNewHeaderInfo;
            }
        }
        // at end of updates; dirty meta version is still in memory.
        if (xactInfo.mNewHeaderInfo != null) {
            xactInfo.mNewHeaderInfo.mSpine.checkIn(0);
            xactInfo.mNewHeaderInfo.mSpine.checkOut(0);
        }
        // In write-through mode the new header takes effect here and the local buffers are
        // cleared, so the thread keeps its transaction.
        if (!xactInfo.chkXactAndWriteBack(true)) {
            // get HeaderInfo from mNewHeaderInfo and set header..
            if (xactInfo.mNewHeaderInfo != null
                    && !xactInfo.mNewHeaderInfo.mTrivial) {
                mHeaderInfo.mSpine.free();
                mHeaderInfo = xactInfo.mNewHeaderInfo;
            }
            xactInfo.refresh();
        } else {
            if (xactInfo.mNewHeaderInfo != null) {
                if (!xactInfo.mNewHeaderInfo.mTrivial) {
                    mHeaderInfo.mSpine.free();
                } else {
                    assert false;
                    mHeaderInfo.mSpine.checkOut(1);
                    mHeaderInfo.mSpine
                            .copyPagesFrom(xactInfo.mNewHeaderInfo.mSpine);
                    mHeaderInfo.mSpine.checkIn(0);
                }
            }
        }
    }

    public synchronized void commit() {
        XactInfo xactInfo = (XactInfo) mXactInfo.get();
        // Outside write-through the new header is adopted only at commit, which also ends the
        // thread's transaction.
        if (xactInfo.chkXactAndWriteBack(true)) {
            if (xactInfo.mNewHeaderInfo != null) {
                if (!xactInfo.mNewHeaderInfo.mTrivial) {
                    mHeaderInfo = xactInfo.mNewHeaderInfo;
                    xactInfo.reset();
                } else {
                    assert false;
                    mHeaderInfo.mSpine.checkOut(0);
                }
            }
        }
    }

    public void restart(int vid) {
    }

    public synchronized void restartMagic(long vMagic) {
        restart(0);
        PageBuffer header = mPageFile.checkOut(mHeaderPid, 0);
        mHeaderInfo = new HeaderInfo();
        mHeaderInfo.readFromHeader(this, header, vMagic);
        header.checkIn(1);
    }

    public void close() {
    }

    public void toMap(Map dest) {
        long pid = 0;
        XactInfo xactInfo = (XactInfo) mXactInfo.get();
        HeaderInfo headerInfo = mHeaderInfo;
        if (xactInfo != null && xactInfo.mInsideXactn
                && xactInfo.mNewHeaderInfo != null) {
            headerInfo = xactInfo.mNewHeaderInfo;
        }

        int spineSz = 1 << headerInfo.mGlobalDepth;
        HashMap uniq = new HashMap();
        for (int i = 0; i < spineSz; i++) {
            pid = headerInfo.mSpine.index2Pid(i);
            assert pid > 0 : "pid:" + pid;
            Long pidL = new Long(pid);
            if (uniq.get(pidL) == null) {
                uniq.put(pidL, Boolean.TRUE);
                PageBuffer bf = mPageFile.checkOut(pid, 0);
                // Bucket format and record length always come from the committed header, even when
                // the transaction's header routed the lookup.
                if ((mHeaderInfo).mIsVarLen) {
                    HashPageBufferVar var = new HashPageBufferVar(bf,
                            mHeaderInfo.mKeyBits);
                    var.toMap(dest);
                } else {
                    HashPageBufferFix fix = new HashPageBufferFix(bf,
                            mHeaderInfo.mFixLen, mHeaderInfo.mKeyBits);
                    fix.toMap(dest);
                }
                bf.checkIn(1);
            }
        }

    }

    void scan(DataScanListener dsl) {
        long pid = 0;
        int spineSz = 1 << mHeaderInfo.mGlobalDepth;
        HashMap uniq = new HashMap();
        for (int i = 0; i < spineSz; i++) {
            pid = mHeaderInfo.mSpine.index2Pid(i);
            assert pid > 0 : "pid:" + pid;
            Long pidL = new Long(pid);
            if (uniq.get(pidL) == null) {
                uniq.put(pidL, Boolean.TRUE);
                PageBuffer bf = mPageFile.checkOut(pid, 0);
                // Bytes 4 to 7 of a bucket page hold its local depth; bytes 0 to 3 hold its record
                // count.
                int localDepth = X.decodeInt(bf.getData(), INTSZ);
                if (localDepth <= mHeaderInfo.mGlobalDepth) {
                    if ((mHeaderInfo).mIsVarLen) {
                        HashPageBufferVar var = new HashPageBufferVar(bf,
                                mHeaderInfo.mKeyBits);
                        var.scan(dsl);
                    } else {
                        HashPageBufferFix fix = new HashPageBufferFix(bf,
                                mHeaderInfo.mFixLen, mHeaderInfo.mKeyBits);
                        fix.scan(dsl);
                    }
                } else {
                    X
                            .fail("DiskHashtableComponent is corrupted, local depth>global depth");
                }
                bf.checkIn(1);
            }
        }
        dsl.reportEnd();
    }

    /**
     * this is just a consistency checker.
     */
    public void zCheck() {
        long pid = 0;
        int spineSz = 1 << mHeaderInfo.mGlobalDepth;
        HashMap uniq = new HashMap();
        int totalNumBuckets = 0;
        for (int i = 0; i < spineSz; i++) {
            pid = mHeaderInfo.mSpine.index2Pid(i);
            assert pid > 0 : "pid:" + pid;
            Long pidL = new Long(pid);
            if (uniq.get(pidL) == null) {
                uniq.put(pidL, Boolean.TRUE);
                PageBuffer bf = mPageFile.checkOut(pid, 0);
                int localDepth = X.decodeInt(bf.getData(), INTSZ);
                assert localDepth >= 0
                        && localDepth < mHeaderInfo.mGlobalDepth + 1 : localDepth
                        + ">" + mHeaderInfo.mGlobalDepth;
                // A bucket with local depth d fills 2^(gd-d) directory slots, so the counts must
                // add up to the directory size.
                totalNumBuckets += (1 << (mHeaderInfo.mGlobalDepth - localDepth));
                if (localDepth < mHeaderInfo.mGlobalDepth) {
                    // A bucket with local depth d must appear at every 2^d-th slot from its first
                    // one.
                    for (int j = i; j < spineSz; j += (1 << localDepth)) {
                        assert pid == mHeaderInfo.mSpine.index2Pid(j) : "pid:"
                                + pid + "sPid:"
                                + mHeaderInfo.mSpine.index2Pid(j);
                    }
                    if ((mHeaderInfo).mIsVarLen) {
                        HashPageBufferVar var = new HashPageBufferVar(bf,
                                mHeaderInfo.mKeyBits);
                        var.zCheck(i);
                    } else {
                        HashPageBufferFix fix = new HashPageBufferFix(bf,
                                mHeaderInfo.mFixLen, mHeaderInfo.mKeyBits);
                        fix.zCheck(i);
                    }
                }
                bf.checkIn(1);
            }
        }
        assert totalNumBuckets == 1 << mHeaderInfo.mGlobalDepth: totalNumBuckets + "!=(1<<" + mHeaderInfo.mGlobalDepth;
    }

    public void zDump(PrintWriter out) {
        long pid = 0;
        int spineSz = 1 << mHeaderInfo.mGlobalDepth;
        HashMap uniq = new HashMap();
        int totalLocalDepth = 0;
        int totalStd = 0;
        int totalBucket = 0;
        int totalRec = 0;
        int totalDataLength = 0;
        for (int i = 0; i < spineSz; i++) {
            pid = mHeaderInfo.mSpine.index2Pid(i);
            Long pidL = new Long(pid);
            if (uniq.get(pidL) == null) {
                uniq.put(pidL, Boolean.TRUE);
                totalBucket++;
                PageBuffer bf = mPageFile.checkOut(pid, 0);
                int numRec = X.decodeInt(bf.getData(), 0);
                int localDepth = X.decodeInt(bf.getData(), INTSZ);
                // data length will be set to 0 for the fixed length
                if (mHeaderInfo.mIsVarLen) {
                    // Bytes 8 to 11 of a variable-length page give the start of its used data
                    // area.
                    totalDataLength += bf.getData().length
                            - X.decodeInt(bf.getData(), INTSZ + INTSZ);
                }
                totalLocalDepth += localDepth;
                totalStd += (mHeaderInfo.mGlobalDepth - localDepth)
                        * (mHeaderInfo.mGlobalDepth - localDepth);
                totalRec += numRec;
                bf.checkIn(1);
            }
        }
        StringBuffer sb = new StringBuffer(
                "Statistics for DiskHashtableComponent at " + mHeaderPid + "\n");
        sb.append("Global Depth is " + mHeaderInfo.mGlobalDepth + "\n");
        sb.append("Spine Data Storage bytes =" + ((1 << mHeaderInfo.mGlobalDepth) * 8) + "\n");
        sb.append("Total Number of Buckets is " + totalBucket + "\n");
        sb.append("Average Number of Records per bucket is "
                + ((float) totalRec / (float) totalBucket) + "\n");
        sb
                .append("Average Data Length per bucket (variable pagefile only) minus (key+overhead) = "
                        + ((float) totalDataLength / (float) totalBucket)
                        + "\n");
        // average local depth affects total pages and effects average length of
        // chain
        sb.append("Average LocalDepth on buckets is "
                + ((float) totalLocalDepth / (float) totalBucket) + "\n");
        // average std affects total pages and effects average length of chain
        sb.append("Average (GlobalDepth-LocalDepth)^2 on buckets is "
                + ((float) totalStd / (float) totalBucket) + "\n");
        out.print(sb.toString());
    }

    private static class HeaderInfo {
        private static final int MAGIC_POS = 0;

        private static final int PAGE_SZ_POS = 2 * INTSZ;

        private static final int KEY_BITS_POS = 3 * INTSZ;

        private static final int GLOBAL_DEPTH_POS = 4 * INTSZ;

        private static final int FIX_LEN_POS = 5 * INTSZ;

        /**
         * The 8-byte per-table magic takes 6*INTSZ and 7*INTSZ.
         */
        private static final int MY_MAGIC_POS = 6 * INTSZ;

        private static final int SPINE_PID_POS = 9 * INTSZ;

        private static final int SPINE_PAGE_DEPTH_POS = 8 * INTSZ;

        protected int mPageSz; // pagesize

        protected int mGlobalDepth; // Global depth

        protected boolean mIsVarLen; // Are the records variable sized.

        protected SpineImpl mSpine; // spine pages structure.

        protected long mSpinePid; // Spine page id

        protected int mSpinePageDepth; // Size of spine page in depth.

        protected int mFixLen; // if fix, size of payload, num slots is

        // fixed.

        protected int mKeyBits;

        // but variable mode dep. on available buffer

        protected long mMagic;

        /**
         * trivial means the spine was built in page cache buffers and the
         * header page was not updated
         */
        protected boolean mTrivial = false;

        /**
         * Helper to initialize the header.
         */
        public static void initHeader(int pageSz, int spinePageDepth,
                int globalDepth, int fixLen, int keyBits, long magic,
                PageBuffer spb, PageBuffer header) {
            assert pageSz >= 1 : "size:" + pageSz;
            assert (pageSz & (pageSz - 1)) == 0 : "size:" + pageSz;
            // Populate header Metadata
            X.encodeLong(header.getData(), MAGIC_POS, DiskHashImpl.MAGIC);
            X.encodeInt(header.getData(), PAGE_SZ_POS, pageSz);
            X.encodeInt(header.getData(), KEY_BITS_POS, keyBits);
            X.encodeInt(header.getData(), GLOBAL_DEPTH_POS, globalDepth);
            X.encodeInt(header.getData(), FIX_LEN_POS, fixLen);
            X.encodeLong(header.getData(), MY_MAGIC_POS, magic);
            X.encodeLong(header.getData(), HeaderInfo.SPINE_PID_POS, spb
                    .getPid());
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("spine depth write" + spinePageDepth);
            }
            assert spinePageDepth < 64 : "depth:" + spinePageDepth;
            X.encodeInt(header.getData(), HeaderInfo.SPINE_PAGE_DEPTH_POS,
                    spinePageDepth);
        }

        public HeaderInfo() {
        }

        public static HeaderInfo copyToNewHeader(HeaderInfo oHeader, int gd,
                SpineImpl nspine) {
            return copyToNewHeader(oHeader, gd, nspine, false);
        }

        public static HeaderInfo copyToNewHeader(HeaderInfo oHeader, int gd,
                SpineImpl nspine, boolean trivial) {
            HeaderInfo hi = new HeaderInfo();
            // set to increased global depth and hence value
            hi.mGlobalDepth = gd;
            hi.mSpine = nspine;
            // hashing really only cares about certain aspects of
            // the header
            hi.mTrivial = trivial;
            hi.mPageSz = oHeader.mPageSz;
            hi.mKeyBits = oHeader.mKeyBits;
            hi.mIsVarLen = oHeader.mIsVarLen;
            hi.mFixLen = oHeader.mFixLen;
            hi.mMagic = oHeader.mMagic;
            hi.mSpinePageDepth = oHeader.mSpinePageDepth;
            assert hi.mSpinePageDepth < 64 : "depth:"
                    + hi.mSpinePageDepth;
            return hi;
        }

        public long key2Pid(long key) {
            return mSpine.key2Pid(key);
        }

        /**
         * Reads the header page; both magics must match.
         */
        public void readFromHeader(DiskHashImpl dh, PageBuffer header,
                long vMagic) {
            long magic = X.decodeLong(header.getData(), MAGIC_POS);
            // The fixed class magic and the per-table magic must both match, or the page is
            // treated as corrupt.
            if (magic != DiskHashImpl.MAGIC) {
                throw new DataCorruptionException();
            }
            magic = X.decodeLong(header.getData(), HeaderInfo.MY_MAGIC_POS);
            if (magic != vMagic) {
                throw new DataCorruptionException();
            }
            mPageSz = X.decodeInt(header.getData(), PAGE_SZ_POS);
            mSpinePageDepth = X.decodeInt(header.getData(),
                    SPINE_PAGE_DEPTH_POS);
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("spine depth read" + mSpinePageDepth);
            }
            assert mSpinePageDepth < 64 : "depth:" + mSpinePageDepth;
            mKeyBits = X.decodeInt(header.getData(), KEY_BITS_POS);
            mGlobalDepth = X.decodeInt(header.getData(), GLOBAL_DEPTH_POS);
            mFixLen = X.decodeInt(header.getData(), FIX_LEN_POS);
            // A negative fixed length means variable-length records.
            if (mFixLen < 0) {
                mIsVarLen = true;
            } else {
                mIsVarLen = false;
            }
            // init spine data
            mMagic = X.decodeLong(header.getData(), HeaderInfo.MY_MAGIC_POS);
            mSpine = new SpineImpl(dh, header, mGlobalDepth,
                    HeaderInfo.SPINE_PID_POS, mSpinePageDepth);
        }

        public HashPageBuffer getHashPageBuffer(PageBuffer pb) {
            HashPageBuffer fpb;
            if (!mIsVarLen) {
                fpb = new HashPageBufferFix(pb, mFixLen, mKeyBits);
            } else {
                fpb = new HashPageBufferVar(pb, mKeyBits);
            }
            return fpb;
        }

        /**
         * Dump to clear text. Exceptions etc may not be supressed.
         */

        protected void zDump(PrintWriter out, String msg) {
            out.println("-----------Header Info (" + msg + ")-------------");
            out.println("Global Depth" + mGlobalDepth);
            out.println("Spine View: ");
            mSpine.zDump(out);
        }
    }

    private static class SpineImpl {
        PageBuffer[] mSpinePages;

        int mGD = 0;

        private int mSpinePageDepth = 0;

        PageFile mData;

        DiskHashImpl mHt;

        /**
         * Empty spine; pages are set by the caller.
         */
        public SpineImpl(DiskHashImpl ht) {
            mData = ht.mPageFile;
            mHt = ht;
        }

        public SpineImpl(DiskHashImpl ht, PageBuffer header, int globalDepth,
                int startingPos, int spinePageDepth) {
            // checkout all the spine pages of header.
            // there may be multiple pages here
            // mSpinePages is the index for the pages
            // key directs you towards pageMap which
            // has the page.
            mData = ht.mPageFile;
            mHt = ht;
            mSpinePageDepth = spinePageDepth;
            int spineDirSz = globalDepth - mSpinePageDepth;
            if (spineDirSz < 0) {
                spineDirSz = 0;
            }
            mSpinePages = new PageBuffer[1 << spineDirSz];
            // The enclosing mHeaderInfo is being set up at this point, so the assert reads its
            // spine page depth, which is already filled.
            assert (mSpinePageDepth == ht.mHeaderInfo.mSpinePageDepth) : "depth:"
                    + mSpinePageDepth
                    + " headerDepth:"
                    + ht.mHeaderInfo.mSpinePageDepth;
            // Spine page ids follow one another in the header from SPINE_PID_POS.
            for (int i = 0; i < (1 << spineDirSz); i++) {
                long pid = X.decodeLong(header.getData(), startingPos);
                mSpinePages[i] = mData.checkOut(pid, 0);
                startingPos += LONGSZ;
            }
            mGD = globalDepth;
        }

        public long key2Pid(long key) {
            // The low mGD bits of the key pick the directory slot; each spine page holds
            // 2^mSpinePageDepth slots.
            return index2Pid((int) (key & ((1 << mGD) - 1)));
        }

        public long index2Pid(int index) {
            // get the spine page... and offset...
            int whichPage = index / (1 << mSpinePageDepth);
            index %= (1 << mSpinePageDepth);
            return X.decodeLong(mSpinePages[whichPage].getData(), index
                    * LONGSZ);
        }

        public void writePid(long key, long pid) {
            int index = (int) (key & ((1 << mGD) - 1));
            int whichPage = index / (1 << mSpinePageDepth);
            index %= (1 << mSpinePageDepth);
            X.encodeLong(mSpinePages[whichPage].getData(), index * LONGSZ, pid);
        }

        /**
         * Checks out every spine page again with the given flag.
         */
        public void checkOut(int flag) {
            for (int i = 0; i < mSpinePages.length; i++) {
                mSpinePages[i] = mData.checkOut(mSpinePages[i].getPid(), flag);
            }
        }

        public void free() {
            for (int i = 0; i < mSpinePages.length; i++) {
                mData.free(mSpinePages[i].getPid());
            }
        }

        public void copyPagesFrom(SpineImpl from) {
            assert from.mSpinePages.length == mSpinePages.length : "fromLen:"
                    + from.mSpinePages.length + " len:" + mSpinePages.length;
            for (int i = 0; i < mSpinePages.length; i++) {
                mSpinePages[i].setData(from.mSpinePages[i].getData());
            }
        }

        public void checkIn(int flag) {
            for (int i = 0; i < mSpinePages.length; i++) {
                mSpinePages[i].checkIn(flag);
            }
        }

        public SpineImpl doubleSpine() {
            SpineImpl newSpine = new SpineImpl(mHt);
            newSpine.mSpinePageDepth = this.mSpinePageDepth;
            // length remains same
            // or doubles if the spine depth == globaldepth
            int spineDirSz = (mGD - mSpinePageDepth + 1);
            newSpine.mGD = mGD + 1;
            assert (mSpinePageDepth == mHt.mHeaderInfo.mSpinePageDepth) : "depth:"
                    + mSpinePageDepth
                    + " pageDepth:"
                    + mHt.mHeaderInfo.mSpinePageDepth;
            int oSpineSz = (1 << (spineDirSz - 1));
            // With a single spine page and the global depth still below the page depth, the
            // doubled directory fits in the same page size; the old 2^gd slots are copied twice,
            // because slot i and slot i + 2^gd share their low gd bits and so their bucket until
            // the split rewrites one of them.
            if (mSpinePages.length <= 1 && mGD != mSpinePageDepth) {
                int copyL = LONGSZ * (1 << mGD);
                newSpine.mSpinePages = new PageBuffer[1];
                newSpine.mSpinePages[0] = mData
                        .alloc(1 << (mSpinePageDepth + 3 - 10));
                System.arraycopy(
                        (byte[]) mSpinePages[0].getData(),
                        0,
                        (byte[]) newSpine.mSpinePages[0].getData(),
                        0,
                        copyL);
                System
                        .arraycopy((byte[]) mSpinePages[0].getData(), 0,
                                (byte[]) newSpine.mSpinePages[0].getData(),
                                copyL, copyL);
            } else {
                assert spineDirSz > 0 : "size:" + spineDirSz;
                // there can be more than one page
                newSpine.mSpinePages = new PageBuffer[1 << spineDirSz];
                // With several spine pages the page count doubles, and new page i copies old page
                // i % oldCount, which duplicates the whole directory in its upper half.
                for (int i = 0; i < (1 << spineDirSz); i++) {
                    newSpine.mSpinePages[i] = mData
                            .alloc(1 << (mSpinePageDepth + 3 - 10));
                    System.arraycopy((byte[]) mSpinePages[i % oSpineSz]
                            .getData(), 0,
                            (byte[]) (newSpine.mSpinePages[i].getData()), 0,
                            (mSpinePages[i % oSpineSz].getData()).length);
                }
            }
            // The header is rewritten with the new global depth and spine page ids as soon as the
            // spine is cloned, before the transaction commits.
            PageBuffer header = mData.checkOut(mHt.mHeaderPid, 1);
            newSpine.updateHeader(mGD + 1, header);
            header.checkIn(1);
            // old spine is not in use..
            // normally it will be freed after commit.
            XactInfo xactInfo = (XactInfo) mHt.mXactInfo.get();
            // The new header info replaces the one the transaction was using, so later puts and
            // flush in this thread route keys through the doubled spine.
            xactInfo.mNewHeaderInfo = HeaderInfo.copyToNewHeader(
                    mHt.mHeaderInfo, mGD + 1, newSpine);
            return newSpine;

        }

        public SpineImpl dupSpine() {
            assert (mSpinePageDepth == mHt.mHeaderInfo.mSpinePageDepth) : "depth:"
                    + mSpinePageDepth
                    + " headerDepth:"
                    + mHt.mHeaderInfo.mSpinePageDepth;
            SpineImpl newSpine = new SpineImpl(mHt);
            newSpine.mSpinePageDepth = this.mSpinePageDepth;
            assert this.mSpinePageDepth < 64 : "depth:"
                    + this.mSpinePageDepth;
            int spineDirSz = (mGD - mSpinePageDepth);
            if (spineDirSz < 0) {
                spineDirSz = 0;
            }
            // same global depth, same number of spine pages
            newSpine.mGD = mGD;

            if (mSpinePages.length > 1) {
                // there can be more than one page
                assert mSpinePages.length == (1 << spineDirSz) : "len:"
                        + mSpinePages.length + " size:" + spineDirSz;
                newSpine.mSpinePages = new PageBuffer[(1 << spineDirSz)];
                for (int i = 0; i < (1 << spineDirSz); i++) {
                    newSpine.mSpinePages[i] = mData
                            .alloc(1 << (mSpinePageDepth + 3 - 10));
                    System.arraycopy((byte[]) mSpinePages[i].getData(), 0,
                            (byte[]) (newSpine.mSpinePages[i].getData()), 0,
                            mSpinePages[i].getData().length);
                }
            } else {
                int copyL = LONGSZ * (1 << mGD);
                newSpine.mSpinePages = new PageBuffer[1];
                newSpine.mSpinePages[0] = mData
                        .alloc(1 << (mSpinePageDepth + 3 - 10));
                System.arraycopy((byte[]) mSpinePages[0].getData(), 0,
                        (byte[]) newSpine.mSpinePages[0].getData(), 0, copyL);
            }
            PageBuffer header = mData.checkOut(mHt.mHeaderPid, 1);
            newSpine.updateHeader(mGD, header);
            header.checkIn(1);
            // old spine is not in use..
            // normally it will be freed after commit.
            XactInfo xactInfo = (XactInfo) mHt.mXactInfo.get();
            xactInfo.mNewHeaderInfo = HeaderInfo.copyToNewHeader(
                    mHt.mHeaderInfo, mGD, newSpine);
            return newSpine;

        }

        /**
         * Optimized version creates spine using page cache buffers rather
         * than pagefile allocations and does not update the header page. The
         * resulting header info is marked trivial.
         */

        public SpineImpl dupSpineOptimized() {
            SpineImpl newSpine = new SpineImpl(mHt);
            newSpine.mSpinePageDepth = this.mSpinePageDepth;
            int spineDirSz = (mGD - mSpinePageDepth);
            if (spineDirSz < 0) {
                spineDirSz = 0;
            }
            // same global depth, same number of spine pages
            newSpine.mGD = mGD;

            if (mSpinePages.length > 1) {
                // there can be more than one page
                newSpine.mSpinePages = new PageBuffer[(1 << spineDirSz)];
                for (int i = 0; i < (1 << spineDirSz); i++) {
                    newSpine.mSpinePages[i] = mData.getBuffer((1 << (mSpinePageDepth + 3 - 10)),
                            true); // data load true
                    System.arraycopy((byte[]) mSpinePages[i].getData(), 0,
                            (byte[]) (newSpine.mSpinePages[i].getData()), 0,
                            mSpinePages[i].getData().length);
                }
            } else {
                int copyL = LONGSZ * (1 << mGD);
                newSpine.mSpinePages = new PageBuffer[1];
                // In this branch the one spine page uses a 1 KB buffer, no matter the spine page
                // depth.
                newSpine.mSpinePages[0] = mData.getBuffer(1, true);
                System.arraycopy((byte[]) mSpinePages[0].getData(), 0,
                        (byte[]) newSpine.mSpinePages[0].getData(), 0, copyL);
            }
            // do not update the header...
            XactInfo xactInfo = (XactInfo) mHt.mXactInfo.get();
            xactInfo.mNewHeaderInfo = HeaderInfo.copyToNewHeader(
                    mHt.mHeaderInfo, mGD, newSpine, true); // trivial
                                                                // header
            return newSpine;
        }

        public void updateHeader(int gd, PageBuffer header) {
            X.encodeInt(header.getData(),
                    HeaderInfo.GLOBAL_DEPTH_POS, gd);
            assert (mSpinePageDepth == mHt.mHeaderInfo.mSpinePageDepth) : "depth:"
                    + mSpinePageDepth
                    + "headerDepth:"
                    + mHt.mHeaderInfo.mSpinePageDepth;
            int spinepos = HeaderInfo.SPINE_PID_POS;
            // Each spine page id takes 8 bytes; if they overrun the header page, the encode fails
            // and the error is logged and rethrown.
            for (int i = 0; i < mSpinePages.length; i++) {
                try {
                    X.encodeLong(header.getData(), spinepos, mSpinePages[i]
                            .getPid());
                    spinepos += LONGSZ;
                } catch (RuntimeException e) {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("Header Page Sz"
                                + header.getData().length);
                    }
                    LOGGER
                            .log(
                                    Level.SEVERE,
                                    "The number of Spine Pages are too large, You got 3 choices:  increase datapage size, increase spinepagesize (proportially), change implementation "
                                            + " GD=" + gd + ";spinepos="
                                            + spinepos
                                            + ";mSpinePages.length="
                                            + mSpinePages.length + ";"
                                            + mSpinePageDepth, e);
                    // the header cannot hold all spine page ids
                    throw e;
                }
            }
        }

        public void zCheck() {
            // every pid must appear a power-of-two number of times in the
            // spine
            HashMap uniq = new HashMap();
            int spineSz = 1 << mGD;
            for (int i = 0; i < spineSz; i++) {
                Long pid = new Long(index2Pid(i));
                Integer count = (Integer) uniq.get(pid);
                if (count != null) {
                    int c = count.intValue();
                    uniq.put(pid, new Integer(c + 1));
                } else {
                    uniq.put(pid, new Integer(1));
                }
            }
            for (Iterator it = uniq.keySet().iterator(); it.hasNext();) {
                Long pid = (Long) it.next();
                Integer count = (Integer) uniq.get(pid);
                // Checking out each referenced page confirms that the pid can be read.
                PageBuffer bf = mData.checkOut(pid.longValue(), 1);
                bf.checkIn(0);
                // Extendible hashing keeps each bucket's slot count a power of two.
                assert (count.intValue() & (count.intValue() - 1)) == 0 : "pid:"
                        + pid + " count:" + count;
            }

        }

        public void zDump(PrintWriter out) {
            for (int i = 0; i < mSpinePages.length; i++) {
                out.println("Spine " + i + "->" + mSpinePages[i].getPid());
                int gd = mGD;
                // Only the slots in use are printed when the directory is smaller than a page.
                if (mGD > mSpinePageDepth) {
                    gd = mSpinePageDepth;
                }
                for (int j = 0; j < (1 << gd); j++) {
                    out.println("Bucket " + j + "=>"
                            + X.decodeLong(mSpinePages[i].getData(), j * LONGSZ));
                }
            }
        }
    }

    private static class CompareBucket implements Comparator {

        private int mGlobalDepth = 1;

        public CompareBucket(int globalDepth) {
            mGlobalDepth = globalDepth;
        }

        public int compare(Object ob1, Object ob2) {
            int val = 0;
            long key1 = ((Long) ob1).longValue();
            long key2 = ((Long) ob2).longValue();
            // order by bucket first (last 'globaldepth' bits), then by key
            long lsb1 = LSB(key1, mGlobalDepth);
            long lsb2 = LSB(key2, mGlobalDepth);
            // Equal low bits fall through to key order, so different keys never compare as equal.
            if (lsb1 < lsb2) {
                val = -1;
            } else if (lsb1 == lsb2) {
                if (key1 < key2) {
                    val = -1;
                } else if (key1 > key2) {
                    val = 1;
                }
            } else {
                val = 1;
            }
            return val;
        }

    }

    // In memory view of the transaction service.
    // put and deletes are kept locally until flushed;
    // get is answered from local changes first.

    private static class XactInfo {
        /**
         * A shared marker compared by identity, not by content, so a deleted entry stays apart
         * from any stored value, even an empty one.
         */
        private final Text DELETED = new Text();

        private boolean mInsideXactn = false;

        private boolean mWriteThrough = false;

        private Map mLocalChanges = null;

        private SortedSet mSortedKeys = null;

        /**
         * Some updates during a transaction are cloned to spine blocks. At
         * commit time, these should be synced to the pagefile.
         */
        private HeaderInfo mNewHeaderInfo = null;

        protected String mName;

        /**
         * Creating the info begins the transaction for the current thread.
         */
        public XactInfo(String name, boolean writethrough, int gDepth) {
            mName = name;
            mInsideXactn = true;
            mWriteThrough = writethrough;
            CompareBucket cb = new CompareBucket(gDepth);
            mLocalChanges = new HashMap();
            // Keys are sorted by bucket first, so flush visits each bucket's keys together; the
            // comparator keeps the global depth from the start of the transaction.
            mSortedKeys = new TreeSet(cb);
        }

        protected void reset() {
            mInsideXactn = false;
            mWriteThrough = false;
            mLocalChanges = null;
            mNewHeaderInfo = null;
            mSortedKeys = null;
        }

        protected void refresh() {
            mLocalChanges.clear();
            mSortedKeys.clear();
            mNewHeaderInfo = null;
        }

        /**
         * Transaction helpers
         */
        protected boolean chkXactAndWriteBack(boolean xactComplain) {
            if (mInsideXactn) {
                // True means changes are held back until commit; write-through returns false.
                return !(mWriteThrough);
            } else {
                if (xactComplain) {
                    throw new IllegalStateException(
                            "Error: Hashtable put/delete can be called only inside transaction");
                }
                return false;
            }
        }

        /**
         * For get operation for a transaction
         */
        protected Text getLocal(long key) {
            if (mInsideXactn) {
                Long keyInt = new Long(key);
                Text val = (Text) mLocalChanges.get(keyInt);
                if (val != null) {
                    return val;
                }
            }
            return null;
        }

        /**
         * Check for deletion inside a transaction and return
         */
        protected boolean chkDeletionText(Text val) {
            if (val == DELETED) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * For put operation in a transaction
         */
        protected void putLocal(long key, Text value) {
            // If it has been added, remove and then add to reset the value for
            // this key
            Long keyInt = new Long(key);
            Text val = (Text) mLocalChanges.get(keyInt);
            // The deletion marker is replaced rather than kept, so a get after delete and then put
            // sees the new value.
            if (val != null && val == DELETED) { // If it is deleted
                mLocalChanges.remove(keyInt); // remmove it
            }
            mLocalChanges.put(keyInt, value);
            if (!mSortedKeys.contains(keyInt)) {
                mSortedKeys.add(keyInt);
            }
        }

        /**
         * For delete operation in a transaction
         */
        protected void deleteLocal(long key) {
            Long keyInt = new Long(key);
            if (!mSortedKeys.contains(keyInt)) {
                mSortedKeys.add(keyInt);
            }
            mLocalChanges.put(keyInt, DELETED);
        }

        /**
         * True once more than 1000 local changes are pending.
         */

        protected boolean chkFlush() {
            // More than 1000 pending changes let put and remove flush early in write-through
            // mode.
            if (mLocalChanges.size() > 1000) {
                return true;
            }
            return false;
        }

    }

}
