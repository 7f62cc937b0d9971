/*
 * Wraps a buddy-allocated page file holding one B-tree keyed by long, giving synchronized lookup,
 * insert, remove and the transaction lifecycle. create builds the tree inside its own page-file
 * transaction, closes the file and reopens it through open, whose constructor finds the tree
 * header through the page file's stored root. beginTransaction starts the page file before the
 * tree, while prepare and commit go to the tree first so its buffered changes reach the pages
 * before the page file finishes. restart loads the tree header, which lookups need before they can
 * run.
 */
package st.ata.diskstorage.btree.pagefile;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.repository.TransactionalResource;
import st.ata.util.X;

class BTreeFile implements TransactionalResource {
    /**
     * Stamped into the tree header at creation and checked again by restart; the two must match.
     */
    private static final long SINGLE_TABLE_MAGIC = 595870380;
    private PageFile mPageFile;
    private BTreeImpl mBTree;

    public static BTreeFile create(java.io.File dir, String name, BTreeData payload, int vid, int dataPageSz, int idxPageSz) throws IOException {
        PageFileFactory pfFactory = PageFileFactory.BUDDY_ALLOCATOR;
        // Creation runs at version vid - 2 and is prepared as vid; the reopened handle is then
        // restarted at vid.
        PageFile pageFile = pfFactory.create(dir, name, vid - 2);
        assert pfFactory.exists(dir, name) : new StringBuffer().append("dir:").append(dir).append(" name:").append(name).toString();
        pageFile.restart(vid - 2);
        pageFile.beginTransaction(false);
        long cid = BTreeImpl.create(pageFile, payload, dataPageSz, idxPageSz, SINGLE_TABLE_MAGIC);
        // The header page id returned by BTreeImpl.create becomes the page file root, which the
        // constructor reads back to locate the header.
        pageFile.setRoot(cid);
        pageFile.prepare(vid);
        pageFile.commit();
        pageFile.close();
        BTreeFile dh = BTreeFile.open(dir, name, payload);
        dh.restart(vid);
        return dh;
    }

    public static boolean exists(java.io.File dir, String name) {
        return PageFileFactory.BUDDY_ALLOCATOR.exists(dir, name);
    }

    public static boolean delete(java.io.File dir, String name) {
        return PageFileFactory.BUDDY_ALLOCATOR.delete(dir, name);
    }

    public static BTreeFile open(java.io.File dir, String name, BTreeData payload) {
        if (PageFileFactory.BUDDY_ALLOCATOR.exists(dir, name)) {
            return new BTreeFile(dir, name, payload);
        }
        X.fail("DiskBTree doesn't exist");
        return null;
    }

    protected BTreeFile(java.io.File dir, String basename, BTreeData payload) {
        mPageFile = PageFileFactory.BUDDY_ALLOCATOR.open(dir, basename);
        mBTree = BTreeImpl.open(mPageFile, payload, mPageFile.getRoot());
    }

    /**
     * Looks the key up through a result map and returns its first value, or null when nothing
     * matched.
     */
    synchronized public BTreeData get(long key) {
        HashMap t = new HashMap();
        mBTree.get(key, t);
        if (t.size() > 0) {
            Iterator it = t.values().iterator();
            return (BTreeData) it.next();
        }
        return null;
    }

    synchronized public void insert(long key, BTreeData value) {
        mBTree.insert(key, value);
    }

    synchronized public void remove(long key) throws IOException {
        mBTree.remove(key);
    }

    public void beginTransaction() throws IOException {
        beginTransaction(false);
    }

    /**
     * The page file starts first because the tree takes its write-through mode from the page file
     * when it begins.
     */
    synchronized public void beginTransaction(boolean writethrough) throws IOException {
        mPageFile.beginTransaction(writethrough);
        mBTree.beginTransaction(writethrough);
    }

    synchronized public void prepare(int vid) throws IOException {
        // The tree replays its buffered changes into pages before the page file prepares them.
        mBTree.prepare(vid);
        mPageFile.prepare(vid);
    }

    synchronized public void commit() throws IOException {
        mBTree.commit();
        mPageFile.commit();
    }


    synchronized public void restart(int versionid) throws IOException {
        mPageFile.restart(versionid);
        mBTree.restartMagic(SINGLE_TABLE_MAGIC);
    }

    synchronized public void close() throws IOException {
        mPageFile.close();
    }

    public void zCheck() {
        mBTree.zCheck();
        mPageFile.zCheck();
    }

    public void zDump(PrintWriter out) {
        mBTree.zDump(out);
        mPageFile.zDump(out);
    }
}
