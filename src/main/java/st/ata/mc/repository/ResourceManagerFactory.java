/*
 * Groups the managers' methods by create, open and check. Create returns a long for every manager
 * except the index manager, whose create returns nothing. Open takes the directory, page file,
 * transaction data or page id that each manager needs. Check takes a progress listener. The index
 * manager is opened with a TagMap and a SummaryManager, so both must exist before it.
 */
package st.ata.mc.repository;

import java.io.File;

import st.ata.mc.appl.ProtocolProgressListener;

/**
 * Creates, opens and checks the repository's managers.
 */
public interface ResourceManagerFactory {

    public long createAddressManager(File dir);

    public long createDocumentManager(MasterPageFile pf, int vid);

    public void createIndexManager(File dir, int vid);

    public long createSummaryManager(MasterPageFile pf, int vid);

    public long createTagManager(File dir, MasterPageFile pf, int vid);

    public AddressManager openAddressManager(File dir);

    public DocumentManager openDocumentManager(File dir, MasterPageFile pf, TransactionData td, long pid);

    public IndexManager openIndexManager(File dir, TransactionData td, TagMap tm, SummaryManager sm);

    public SummaryManager openSummaryManager(MasterPageFile pf, long pid);

    public TagManager openTagManager(File dir, long pid, MasterPageFile pf);

    public FileManager openFileResourceManager(File dir);

    public void checkAddressManager(File dir, int vid, ProtocolProgressListener l);

    public void checkDocumentManager(File dir, long pid, MasterPageFile pf, ProtocolProgressListener l);

    public void checkIndexManager(File dir, int vid, ProtocolProgressListener l);

    public void checkSummaryManager(File dir, long pid, MasterPageFile pf, ProtocolProgressListener l);

    /**
     * The tag check is the only one that declares InterruptedException.
     */
    public void checkTagManager(File dir, long pid, int vid, MasterPageFile pf, ProtocolProgressListener l)
        throws InterruptedException;
}
