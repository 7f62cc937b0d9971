/*
 * Implements a page-based B-tree over long keys whose changes are buffered per thread in a
 * transaction record and written into pages only by flush. A header page holds a magic number,
 * index and data page sizes and the root page id; restartMagic reads it into a HeaderInfo that
 * caches the root page. insert and remove touch only the thread's local map, and get lays that map
 * over the pages it searches. flush replays the local entries, building a new HeaderInfo whenever
 * the root changes, and flush or commit installs it as the current header.
 */
package st.ata.diskstorage.btree.pagefile;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.error.TransactionException;
import st.ata.util.X;

class BTreeImpl implements BTree {
    private static final Logger LOGGER = Logger.getLogger(BTreeImpl.class.getName());
    protected PageFile mPageFile;
    protected HeaderInfo mHeaderInfo;
    /**
     * Per-thread transaction record, set by beginTransaction and cleared by commit; insert and
     * remove throw TransactionException unless it shows an open transaction.
     */
    private ThreadLocal mXactInfo = new ThreadLocal();
    public static final char SPECIAL_CHAR = '$';
    private long mHeaderPid;
    /**
     * Set by restartMagic to half the data page size times 1024; a data page size of 4 gives 2048.
     */
    private int mMaxDataLength;
    private BTreeData mPayload;

    /**
     * get logs a severe error when the page file is prepared but this state is not
     * STATUS_IN_PREPARE.
     */
    private int mState;
    private static final int STATUS_NOT_RESTARTED = 1;
    private static final int STATUS_READY = 2;
    private static final int STATUS_IN_PREPARE = 3;
    private static final int STATUS_CLOSED = 4;

    /**
     * Builds an empty tree: one data-size page initialised as the first tree page, then a one-unit
     * header page pointing at it; returns the header page id for the caller to store as the page
     * file root.
     */
    static long create(PageFile pageFile, BTreeData payload, int dataPageSz, int idxPageSz, long magic) {
        PageBuffer ipb = null;

        ipb = pageFile.alloc(dataPageSz);
        BTreePage vpb = new BTreePage();
        vpb.init(null, ipb, true, payload);
        vpb.write();

        PageBuffer header = pageFile.alloc(1);
        long rid = header.getPid();
        HeaderInfo.initHeader(magic, idxPageSz, dataPageSz, ipb.getPid(), header);

        ipb.checkIn(0);
        header.checkIn(1);
        return rid;
    }

    static RecordOutputStreamImpl getBulkOutputStream(PageFile pageFile, BTreeData payload, int dataPageSz, int idxPageSz) {
        return new RecordOutputStreamImpl(pageFile, payload, dataPageSz, idxPageSz, true);
    }

    /**
     * Writes only a header for pages already built, pointing the root at toppage; returns the
     * header page id.
     */
    static long createBulk(PageFile pageFile, long toppage, int dataPageSz, int idxPageSz, long magic) {
        PageBuffer header = pageFile.alloc(1);
        long rid = header.getPid();
        HeaderInfo.initHeader(magic, idxPageSz, dataPageSz, toppage, header);

        header.checkIn(1);
        return rid;
    }

    static BTreeImpl open(PageFile pageFile, BTreeData payload, long rid) {
        if (pageFile.isOpen()) {
            return new BTreeImpl(pageFile, payload, rid);
        }
        return null;
    }

    /**
     * The header is not read here, so restartMagic must run before get, flush or zCheck, which use
     * mHeaderInfo.
     */
    protected BTreeImpl(PageFile pageFile, BTreeData payload, long rid) {
        mHeaderPid = rid;
        mPageFile = pageFile;
        mPayload = payload;
        mState = STATUS_NOT_RESTARTED;
    }

    long getHeaderPid() {
        return mHeaderPid;
    }

    void setHeaderPid(long hpid) {
        mHeaderPid = hpid;
    }

    synchronized public void remove(long key) throws IOException {
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        if (xactInfo != null && xactInfo.mInsideXactn) {
            xactInfo.removeLocal(key);
            // When chkXactAndWriteBack(true) is false and chkFlush is true, the removal is pushed
            // into pages and the page file flushed immediately instead of waiting for prepare.
            if (!xactInfo.chkXactAndWriteBack(true) && xactInfo.chkFlush()) {
                //write-through mode, flush it out
                flush();
                mPageFile.flush();
            }
        } else {
            throw new TransactionException(TransactionException.E_OPERATION_OUTISIDE_TRANSACTION);
        }
    }

    public BTreeLongKeyStream getKeyStream(Object lock) {
        return new BTreeLongKeyStream(this, lock);
    }

    public BTreeData get(long key) {
        Map results = new HashMap();
        get(key, results);
        if (results.size() > 0) {
            assert results.size() == 1 : "key:" + key + " size:" + results.size();
            Iterator it = results.values().iterator();
            return (BTreeData) it.next();
        }
        return null;
    }

    /**
     * Fills the array with keys in the range, bounded by its length, and returns the number of
     * filled slots; keys removed during the merge become Long.MIN_VALUE in place, so that count
     * still includes them.
     */
    protected int get(long start, long end, final long results[], boolean startFromBegining) {
        Visitor visitor = new Visitor() {
            private int count = 0;

            public void put(long key, Object value) {
                results[count++] = key;
            }

            public void remove(long key) {
                // mark collected keys as removed; they are dropped by the caller
                for (int i = 0; i < count; i++) {
                    if (results[i] == key)
                        results[i] = Long.MIN_VALUE;
                }
            }

            public int size() {
                return count;
            }
        };
        get(start, end, visitor, results.length, startFromBegining);
        return visitor.size();
    }

    /**
     * Exact lookup: start and end are both the key and max is -1.
     */
    public void get(long key, Map results) {
        get(key, key, results, -1, false);
    }

    protected void get(long start, long end, final Map results, int max, boolean startFromBegining) {
        Visitor visitor = new Visitor() {
            public void put(long key, Object value) {
                results.put(new Long(key), value);
            }

            public void remove(long key) {
                results.remove(new Long(key));
            }

            public int size() {
                return results.size();
            }
        };
        get(start, end, visitor, max, startFromBegining);
    }

    /**
     * Ranges run downward: start is the high bound and end the low one, as the assertion below
     * requires.
     */
    synchronized protected void get(long start, long end, Visitor results, int max, boolean startFromBegining) {
        if (mState != BTreeImpl.STATUS_IN_PREPARE && mPageFile.prepared()) {
            LOGGER.log(Level.SEVERE, "Invalid state, btree committed, pagefile prepared", new RuntimeException());
        }
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        assert start >= end : "start:" + start + " end:" + end;
        // A point lookup checks the thread's uncommitted entries first; if the key is there the
        // pages are skipped, and a deletion mark yields no result.
        if (start == end && !startFromBegining && xactInfo != null && xactInfo.mInsideXactn) {
            //short way out
            BTreeData data = xactInfo.getLocal(start);
            if (data != null) {
                if (!xactInfo.chkDeleted(data))
                    results.put(start, data);
                return;
            }
        }

        // Pages are searched from the current header's cached root.
        BTreePage fpb = mHeaderInfo.getRootPage(this, 0);
        fpb.search(start, end, results, max, startFromBegining);

        // For range or full scans, local entries are laid over the page results: a local add
        // replaces the page value and a local delete drops the key.
        if ((start > end || startFromBegining) && xactInfo != null && xactInfo.mInsideXactn) {
            Iterator it = xactInfo.mLocalAdds.keySet().iterator();
            if (!startFromBegining) {
                // tailMap(end) yields keys >= end and the loop stops at the first key above start;
                // with start 50, end 10 and local keys 5, 20, 60, only 20 is merged.
                it = xactInfo.mLocalAdds.tailMap(new Long(end)).keySet().iterator();
            }
            while (it.hasNext()) {
                Long l = (Long) it.next();
                if (!startFromBegining && l.longValue() > start)
                    break;
                BTreeData t = (BTreeData) xactInfo.mLocalAdds.get(l);
                if (!xactInfo.chkDeleted(t)) {
                    results.put(l, t);
                } else {
                    results.remove(l);
                }
            }
        }
    }

    synchronized public void insert(long key, BTreeData data) {
        assert data != null;
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        if (xactInfo != null && xactInfo.mInsideXactn) {
            // Data must be shorter than mMaxDataLength, half a data page in bytes.
            assert data.getLength() < mMaxDataLength : "dataLen:" + data.getLength() + " maxLen:" + mMaxDataLength;
            xactInfo.putLocal(key, data);
            if (!xactInfo.chkXactAndWriteBack(true) && xactInfo.chkFlush()) {
                //write-through mode, flush it out
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer(new StringBuffer().append("Btree ").append(mHeaderInfo.mRootPid).append(" is write-through").toString());
                }
                flush();
                mPageFile.flush();
            }
        } else {
            throw new TransactionException(TransactionException.E_OPERATION_OUTISIDE_TRANSACTION);
        }

    }

    /**
     * Applies one entry starting at the root of hdInfo, which is either the current header or one
     * built by an earlier entry in the same flush.
     */
    private void insert(long key, BTreeData data, HeaderInfo hdInfo) {
        long pid = hdInfo.mRootPid;
        BTreePage fpb = hdInfo.getRootPage(this, 1);

        // A non-null RootInfo means the root split: a new index-size root is written from it and
        // the header page is rewritten to point at it.
        RootInfo ri = fpb.insert(key, data);
        if (ri != null) {
            //root page splits, introduces new root
            PageBuffer root = mPageFile.alloc(mHeaderInfo.mIdxPageSz);
            BTreePage newRoot = new BTreePage();
            newRoot.init(this, root, false, data);
            newRoot.encodeRootInfo(ri);
            newRoot.write();

            BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
            // The new header copies the page sizes and records the new root pid; it stays in the
            // transaction record until flush or commit installs it.
            xactInfo.mNewHeaderInfo = HeaderInfo.copyToNewHeader(mHeaderInfo, root.getPid());
            PageBuffer header = mPageFile.checkOut(mHeaderPid, 1);
            ((HeaderInfo) xactInfo.mNewHeaderInfo).updateHeader(header);
            root.checkIn(0);
            header.checkIn(1);
            ((HeaderInfo) xactInfo.mNewHeaderInfo).setRootPage(this, root.getPid());
            // Only a header built earlier in this flush has its root checked in here; the current
            // header's cached root is left alone.
            if (hdInfo != mHeaderInfo) hdInfo.mRoot.checkIn(0, false);
        } else {
            // Without a split, a dirtied root still gets a new header with the same root pid, so
            // its cached root page is loaded again from the page file.
            if (fpb.isDirty()) {
                BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
                xactInfo.mNewHeaderInfo = HeaderInfo.copyToNewHeader(mHeaderInfo, pid);
                ((HeaderInfo) xactInfo.mNewHeaderInfo).setRootPage(this, pid);
                if (hdInfo != mHeaderInfo) hdInfo.mRoot.checkIn(0, false);
            }
        }
    }

    private void remove(long key, HeaderInfo hdInfo) {
        long pid = hdInfo.mRootPid;
        BTreePage fpb = hdInfo.getRootPage(this, 1);
        fpb.remove(key);
        if (fpb.isDirty()) {
            BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
            xactInfo.mNewHeaderInfo = HeaderInfo.copyToNewHeader(mHeaderInfo, pid);
            ((HeaderInfo) xactInfo.mNewHeaderInfo).setRootPage(this, pid);
            if (hdInfo != mHeaderInfo) hdInfo.mRoot.checkIn(0, false);
        }
    }

    public void beginTransaction() {
        beginTransaction(false);
    }

    synchronized public void beginTransaction(boolean writethrough) {
        // The argument is overwritten: the mode always comes from the page file, whose transaction
        // must already be started.
        writethrough = mPageFile.isInWriteThrough();

        BTreeXactInfo xactI = new BTreeXactInfo(Thread.currentThread().getName(), writethrough);
        mXactInfo.set(xactI);
    }

    synchronized public void prepare(int vid) {
        mState = STATUS_IN_PREPARE;
        //flush the local adds etc
        flush();
    }

    /**
     * Replays each buffered entry in the map's iteration order against the newest header,
     * inserting live data and removing entries marked deleted.
     */
    public void flush() {
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        assert xactInfo != null;
        assert xactInfo.mLocalAdds != null;
        Iterator it = xactInfo.mLocalAdds.keySet().iterator();
        while (it.hasNext()) {
            Long key = (Long) it.next();
            BTreeData data = (BTreeData) xactInfo.mLocalAdds.get(key);
            HeaderInfo hi = mHeaderInfo;
            if (xactInfo.mNewHeaderInfo != null) {
                hi = (HeaderInfo) xactInfo.mNewHeaderInfo;
            }

            if (!xactInfo.chkDeleted(data)) {
                insert(key.longValue(), data, hi);
            } else {
                remove(key.longValue(), hi);
            }
        }
        
        // When chkXactAndWriteBack(true) is false, as on the write-through path, the new header is
        // installed now and the record refreshed; otherwise installation waits for commit.
        if (!xactInfo.chkXactAndWriteBack(true)) {
            if (xactInfo.mNewHeaderInfo != null) {
                mHeaderInfo = (HeaderInfo) xactInfo.mNewHeaderInfo;
                mHeaderInfo.setRootPage(this, mHeaderInfo.mRootPid);
            }
            xactInfo.refresh();
        }
    }

    /**
     * Installs the header flush built, if any, then clears the thread's record and returns to
     * STATUS_READY; a trivial header trips the assertion instead.
     */
    synchronized public void commit() {
        BTreeXactInfo xactInfo = (BTreeXactInfo) mXactInfo.get();
        if (xactInfo.chkXactAndWriteBack(true) && xactInfo.mNewHeaderInfo != null) {
            if (!((HeaderInfo) xactInfo.mNewHeaderInfo).mTrivial) {
                mHeaderInfo = (HeaderInfo) xactInfo.mNewHeaderInfo;
                mHeaderInfo.setRootPage(this, mHeaderInfo.mRootPid);
                xactInfo.reset();
            } else {
                assert false;
            }
        }
        mXactInfo.set(null);
        mState = STATUS_READY;
    }

    public void restart(int vid) {
        //dummy
    }

    /**
     * Reads the header page, checks its magic against vMagic, loads page sizes and root, derives
     * mMaxDataLength and marks the tree ready.
     */
    synchronized public void restartMagic(long vMagic) {
        restart(0);
        PageBuffer header = mPageFile.checkOut(mHeaderPid, 0);
        mHeaderInfo = new HeaderInfo(mPayload);
        mHeaderInfo.readFromHeader(this, header, vMagic);
        mMaxDataLength = mHeaderInfo.mDataPageSz * 1024 / 2;
        header.checkIn(1);
        mState = STATUS_READY;
    }

    synchronized public void close() {
        mState = STATUS_CLOSED;
    }

    public void zCheck() {
        BTreePage root = mHeaderInfo.getRootPage(this, 0);
        root.zCheck(true);
    }

    public void zDump(PrintWriter out) {
        BTreePage rootBTreePage = mHeaderInfo.getRootPage(this, 0);
        out.println("rootBTreePage");
        rootBTreePage.zDump(out, "root");
    }

    /**
     * Split result passed up to build a new root: the separating key and the two child page ids.
     */
    static class RootInfo {
        long mKey;
        long mLeftPid;
        long mRightPid;

        public RootInfo(long key, long leftPid, long rightPid) {
            mKey = key;
            mLeftPid = leftPid;
            mRightPid = rightPid;
        }
    }

    protected static class HeaderInfo {
        /**
         * Header layout: 8-byte magic at 0, index page size at 8, data page size at 12, root page
         * id at 16.
         */
        private static final int MAGIC_POS = 0;
        private static final int IDX_PAGE_SZ_POS = 8;
        private static final int DATA_PAGE_SZ_POS = 12;
        private static final int INDEX_PID_POS = 16;

        protected int mIdxPageSz;
        protected int mDataPageSz;
        protected BTreePage mRoot;
        protected long mRootPid;
        protected boolean mTrivial = false;
        BTreeData mPayload;

        public static void initHeader(long magic, int idxPageSz, int dataPageSz, long spbPid, PageBuffer header) {
            // Both sizes must be powers of two from 1 to 256; n & (n - 1) is 0 for 64 but not for
            // 96.
            assert idxPageSz > 0 && idxPageSz <= 256 && (idxPageSz & (idxPageSz - 1)) == 0;
            assert dataPageSz > 0 && dataPageSz <= 256 && (dataPageSz & (dataPageSz - 1)) == 0;

            X.encodeLong(header.getData(), MAGIC_POS, magic);
            X.encodeInt(header.getData(), IDX_PAGE_SZ_POS, idxPageSz);
            X.encodeInt(header.getData(), DATA_PAGE_SZ_POS, dataPageSz);
            X.encodeLong(header.getData(), INDEX_PID_POS, spbPid);
        }

        public HeaderInfo(BTreeData payload) {
            mPayload = payload;
        }

        /**
         * Only the root pid is rewritten; the magic and page sizes stay as initHeader wrote them.
         */
        public void updateHeader(PageBuffer header) {
            X.encodeLong(header.getData(), INDEX_PID_POS, mRootPid);
        }

        public static HeaderInfo copyToNewHeader(HeaderInfo oHeader, long nindex) {
            return copyToNewHeader(oHeader, nindex, false);
        }

        public static HeaderInfo copyToNewHeader(HeaderInfo oHeader, long nindex, boolean trivial) {
            HeaderInfo hi = new HeaderInfo(oHeader.mPayload);
            assert !trivial;
            hi.mRootPid = nindex;
            hi.mTrivial = trivial;
            hi.mIdxPageSz = oHeader.mIdxPageSz;
            hi.mDataPageSz = oHeader.mDataPageSz;
            return hi;
        }

        public void readFromHeader(BTreeImpl dh, PageBuffer header, long vMagic) {
            long magic = X.decodeLong(header.getData(), MAGIC_POS);
            assert magic == vMagic : "Magic number mismatch:" + magic;
            mIdxPageSz = X.decodeInt(header.getData(), IDX_PAGE_SZ_POS);
            mDataPageSz = X.decodeInt(header.getData(), DATA_PAGE_SZ_POS);
            mRootPid = X.decodeLong(header.getData(), INDEX_PID_POS);
            setRootPage(dh, mRootPid);
        }

        /**
         * Flag 0 returns the cached root; any other flag checks the root page out again with that
         * flag and wraps a new BTreePage, as insert and remove do with flag 1.
         */
        public BTreePage getRootPage(BTreeImpl bt, int flag) {
            if (flag == 0)
                return mRoot;

            long pid = mRootPid;
            assert pid > 0 : "pid:" + pid;
            PageBuffer pb = bt.mPageFile.checkOut(pid, flag);
            BTreePage fpb = new BTreePage(bt, pb, mPayload);
            return fpb;
        }

        public void setRootPage(BTreeImpl bt, long rootPid) {
            long pid = rootPid;
            assert pid > 0 : "pid:" + pid;
            PageBuffer pb = bt.mPageFile.checkOut(pid, 0);
            mRoot = new BTreePage(bt, pb, mPayload);
        }
    }

    /**
     * Sink for page search results, letting one search fill either a Map or a long array.
     */
    interface Visitor {
        void put(long key, Object value);

        void remove(long key);

        int size();
    }
}
