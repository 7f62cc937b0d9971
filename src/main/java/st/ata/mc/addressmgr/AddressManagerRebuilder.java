package st.ata.mc.addressmgr;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;

/**
 * Rebuilds the address book by handing every document to the address manager; the book is
 * saved at prepare. It keeps nothing in the page file.
 */
class AddressManagerRebuilder implements Rebuilder {

    private final AddressManagerImpl mMgr;

    AddressManagerRebuilder(AddressManagerImpl mgr) {
        mMgr = mgr;
    }

    public int diskSpace() {
        // Nothing is kept in the page file, so there is no space, no good vid (-1) and no page
        // (-1).
        return 0;
    }

    public int getLastKnownGoodVid() {
        return -1;
    }

    public long create(PageFile pf) {
        return -1;
    }

    public void beginTransaction(PageFile pf, long pid, int vid) {
    }

    public void consolidate() {
    }

    public void addDoc(DocPlus d) {
        // Every document reaches the manager during a rebuild.
        mMgr.newDocument(d);
    }

    public void flush(int vid) {
    }

    public void compress() {
    }

    public void abort() {
    }

    public void prepare(int vid) {
        // Flush and commit do nothing, so this is the only point where the rebuilt book is saved.
        mMgr.prepare(vid);
    }

    public void commit() {
    }
}
