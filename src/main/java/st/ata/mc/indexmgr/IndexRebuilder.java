/*
 * Rebuilds the index files in a separate rebuild directory and then swaps them into the
 * repository. The calls run in this order: create makes an empty index set and term-expand index
 * in the rebuild directory, and beginTransaction opens both and starts transactions. addDoc then
 * feeds documents, flush commits a batch of the index set, and prepare commits both indexes and
 * runs their maintenance. Finally commit closes them and replaces the repository's index files
 * with the rebuilt ones, while abort closes them and deletes the rebuilt files instead. The
 * mAllIndexesFF filter decides which files count as index files in both directories.
 */
package st.ata.mc.indexmgr;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.indexmgr.te.TermExpandIndex;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.X;

class IndexRebuilder implements Rebuilder {
    private static final Logger LOGGER = Logger.getLogger(IndexRebuilder.class
            .getName());

    private File mRepository;
    
    // For progress reporting.
    private ProtocolProgressListener mPPL;

    // Must be a directory
    private File mRebuildDir;
    private TermExpander mWildcardTree;
    private IndexSet mIndexSet;

    /**
     * Accepts "indexset" in any case, or any name that starts with mdi, sdi or termexpandindex
     * after lower-casing; abort and commit delete and move only these files, so any other index
     * file kind would be left behind.
     */
    private static FilenameFilter mAllIndexesFF = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            String lowerName = name.toLowerCase();
            return lowerName.equalsIgnoreCase("indexset") || lowerName.startsWith("mdi") || lowerName.startsWith("sdi")
                    || lowerName.startsWith("termexpandindex");
        }
    };

    public IndexRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl) {
        LOGGER.log(Level.INFO, "Creating IndexRebuilder; repository:"
                + repository + " rebuildDir:" + rebuildDir);
        mRepository = repository;
        mPPL = ppl;
        mRebuildDir = rebuildDir;
    }

    /**
     * Sums the sizes of the index files in the repository in a long, and caps the tripled total
     * at the largest int.
     */
    public int diskSpace() {
        // The sum is kept in a long so large files cannot overflow it; for example, 1,073,741,824
        // bytes of index files tripled is 3,221,225,472, which is capped to 2,147,483,647.
        long totalsize = 0;
        File files[] = mRepository.listFiles(mAllIndexesFF);
        for (int i = 0; i < files.length; i++) {
            totalsize += files[i].length();
        }

        // Copy the indexes; this needs to fit on disk
        return (int) Math.min(totalsize * 3, Integer.MAX_VALUE);
    }

    public int getLastKnownGoodVid() {
        return -1;
    }

    public long create(PageFile pf) throws InterruptedException {
        // Both indexes are created under fixed names in the rebuild directory; beginTransaction
        // opens the term-expand index under the same "termexpandindex" name, so the two must
        // match.
        IndexSet.createNew(mRebuildDir, 0);
        TermExpandIndex.create(mRebuildDir, "termexpandindex");

        return -1;
    }

    public void beginTransaction(PageFile pf, long pid, int vid) {
        mWildcardTree = TermExpandIndex.open(mRebuildDir, "termexpandindex");
        CaseFolderTokenListener normalizer = new CaseFolderTokenListener(null);
        mIndexSet = IndexSet.open(mRebuildDir, null, null, null,
                mWildcardTree, normalizer, false);

        try {
            // Both indexes are restarted at 0 before their transactions begin, so the rebuild
            // starts from an empty state.
            mWildcardTree.restart(0);
            mIndexSet.restart(0);
            mWildcardTree.beginTransaction();
            mIndexSet.beginTransaction();
        } catch (IOException e) {
            throw new MailClientException(0, "Unable to begin transaction", e);
        }
    }

    public void consolidate() {
    }

    public void addDoc(DocPlus d) {
        X.checkargs(d != null);
        mIndexSet.newDocument(d);
    }

    public void flush(int vid) {
        // Commits only the index set at the given vid and runs its import maintenance, then opens
        // a new transaction so that later addDoc calls still have one; the term-expand index is
        // not committed here.
        mIndexSet.prepare(vid);
        mIndexSet.commit();
        mIndexSet.importmaintenance();
        mIndexSet.beginTransaction();
    }

    public void compress() {
    }

    public void abort() {
        // Close the index and remove all the index files
        close();
        File[] files = mRebuildDir.listFiles(mAllIndexesFF);
        for (int i = 0; i < files.length; i++) {
            FileUtils.checkedDelete(files[i]);
        }
    }

    public void prepare(int vid) {
        // Each index is prepared before it is committed, and IOExceptions from the term-expand
        // index are wrapped in FileWriteException; maintenance runs only after both commits and
        // reports progress through the listener.
        mIndexSet.prepare(vid);
        try {
            mWildcardTree.prepare(vid);
        }
        catch (IOException ie){
            throw new FileWriteException(0, ie);
        }
        mIndexSet.commit();
        try {
            mWildcardTree.commit();
        }
        catch (IOException ie){
            throw new FileWriteException(0, ie);
        }
        mIndexSet.maintenance(mPPL);
        mWildcardTree.maintenance(mPPL);
    }

    public void commit() {
        // Close the index
        close();

        // Delete the old index files, then move the rebuilt ones into place

        File oldfiles[] = mRepository.listFiles(mAllIndexesFF);
        // The old files are deleted before the rename loop, so the target names in the repository
        // are free when the rebuilt files move in.
        for (int i = 0; i < oldfiles.length; i++) {
            FileUtils.checkedDelete(oldfiles[i]);
        }
        File newfiles[] = mRebuildDir.listFiles(mAllIndexesFF);
        for (int i = 0; i < newfiles.length; i++) {
            File newfile = new File(mRepository, newfiles[i].getName());
            FileUtils.checkedRenameTo(newfiles[i], newfile);
        }
    }

    public void close() {
        // Does nothing if beginTransaction never ran; the fields are not cleared afterwards.
        if (mIndexSet == null || mWildcardTree == null)
            return;
        try {
            mIndexSet.close();
            mWildcardTree.close();
        } catch (IOException e) {
            throw new MailClientException(0, "Unable to begin transaction", e);
        }
    }
}
