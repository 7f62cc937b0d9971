/*
 * Keeps track of every index of one repository: the indexset text file lists each index as "TYPE
 * MODE name", and an in-memory map holds one Element per file. The constructor reads that file and
 * opens the READWRITE sdi as the writer. It opens a Reader for every element that is not removed,
 * deletes index files the file does not list, and registers the background tasks. Searches walk
 * mReaders under the IndexSet lock, and new documents and transaction calls go to the writer. The
 * tasks, which are inner classes sharing this state and lock, rotate the writer, turn read-only
 * sdis into mdis, merge mdis pairwise and delete removed indexes, rewriting the whole indexset
 * file after each change.
 */
package st.ata.mc.indexmgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.bgtasks.Task;
import st.ata.mc.bgtasks.TaskManager;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.indexmgr.md.MultiDocIndex;
import st.ata.mc.indexmgr.sd.SDICollection;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.TagIndex;
import st.ata.mc.repository.TagMap;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.TransactionalResource;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.DiskUtil;
import st.ata.util.FPFreqTable;
import st.ata.util.LongVector;
import st.ata.util.SafeMode;
import st.ata.util.X;

/**
 * The set of indexes of a repository: one writable sdi (short term index),
 * further read-only sdis and mdis (long term indexes), and indexes marked as
 * removed that are still waiting for deletion. The set is persisted in the
 * "indexset" file of the repository.
 */
class IndexSet implements TransactionalResource {

    private static final Logger LOGGER = Logger.getLogger(IndexSet.class.getName());

    /**
     * Directory that holds the indexset file and every sdi and mdi file; all index file names are
     * resolved against it.
     */
    private final File mRepository;

    /**
     * Handed to every SDICollection this set opens or creates.
     */
    private final FilterTokenListener mNormalizer;

    /**
     * Together with mTagIndex and mSummaryMgr, wrapped into each SimpleIndex returned by
     * getIndexFor.
     */
    private final TagMap mTagMap;
    private final TagIndex mTagIndex;
    /**
     * Passed to each SDICollection; convert also feeds it the term frequencies of an sdi before
     * that sdi becomes an mdi.
     */
    private final TermExpander mWildcardTree;
    private final SummaryManager mSummaryMgr;

    // mElements is the contents of the IndexSet file.
    private final HashMap mElements;
    /**
     * The only sdi that receives new documents and transaction calls. It is also wrapped in a
     * Reader in mReaders, so its documents are searchable. IndexCreateTask replaces it under the
     * IndexSet lock; the old object stays in mReaders as a read-only sdi.
     */
    private SDICollection mWriter;
    private File mWriterFile;       // file associated with IndexSet.Element that corresponds to mWriter
    /**
     * Reader objects for all non-removed elements, kept in sync with mElements by the constructor,
     * IndexCreateTask, convert and merge. getIndexFor and getIndexIterator visit them in list
     * order, so the first match wins.
     */
    private ArrayList mReaders;
    /**
     * Caching flag given to SDICollections opened by the constructor; the writer created by
     * IndexCreateTask is always opened with caching on.
     */
    private boolean mCaching;

    
    /**
     * mdis that could not be closed yet because they are still in use
     */
    private ArrayList mIndexCloseQueue = new ArrayList();

    /**
     * Each line written to this file is Element.toString(), read back by Element.parseElement.
     */
    public static final String FNAME_INDEXSET = "indexset";
    public static final String FNAME_SDI_PREFIX = "sdi";    // followed by the current time in ms, e.g. sdi1263674743447

    /**
     * On disk an mdi named like mdi42 has at least a file with the suffix "_postings", as
     * mdiPostingsFilter, createNew and sortMdiFiles rely on.
     */
    public static final String FNAME_MDI_PREFIX = "mdi";

    /**
     * Case-insensitive match, so exactly the "_postings" file stands for each mdi found in the
     * directory.
     */
    private static FilenameFilter mdiPostingsFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            String lowerName = name.toLowerCase();
            return (lowerName.startsWith(FNAME_MDI_PREFIX)
                        && lowerName.endsWith("_postings"));
        }
    };

    /**
     * Used by the constructor to list every candidate index file. The prefix test also matches
     * component files of an mdi and ".bak" files made by deleteOrRename.
     */
    private static FilenameFilter sdiMdiFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            String lowerName = name.toLowerCase();
            return (lowerName.startsWith(FNAME_SDI_PREFIX)
                    || lowerName.startsWith(FNAME_MDI_PREFIX));
        }
    };

    /**
     * Applies the same case-insensitive prefix test as sdiMdiFilter; used by delete to find the
     * files to remove.
     */
    private static FilenameFilter indexFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            String lowerName = name.toLowerCase();
            return (lowerName.startsWith(FNAME_SDI_PREFIX)
            || lowerName.startsWith(FNAME_MDI_PREFIX));
        }
    };


    /**
     * Precondition: the repository has no indexset file yet, which X.check enforces. Makes a new
     * sdi through SDICollection.createNew with the given vid and lists it as the READWRITE writer.
     * Records every mdi already on disk as REMOVED, so IndexDeleteTask deletes them once the set
     * is opened. Open and close failures become FileOpenException and FileCloseException.
     */
    static void createNew(File repository, int vid) throws InterruptedException {
        File indexSet = new File(repository, FNAME_INDEXSET);
        X.check(!indexSet.exists());
        FileWriter fileWriter;
        try { fileWriter = new FileWriter(indexSet);
        } catch (IOException e) { throw new FileOpenException(0, e, indexSet.getAbsolutePath()); }
        PrintWriter output = new PrintWriter(fileWriter);
        // The sdi is created before its line is written, because Element.parseElement fails on a
        // listed sdi whose file does not exist.
        File sdiFile = getUniqueIndexFile(repository, Element.TYPE_SDI);
        SDICollection.createNew(sdiFile, vid);
        output.println(new StringBuffer().append("SDI READWRITE ").append(sdiFile.getName()).toString());
        // mdis already present are marked as removed; the name drops the "_postings" suffix
        File[] files = repository.listFiles(mdiPostingsFilter);
        // Precondition: repository is an existing directory, since File.listFiles returns null
        // otherwise.
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            // "_postings" has nine characters, so a file named mdi42_postings is recorded as "MDI
            // REMOVED mdi42".
            output.println(new StringBuffer().append("MDI REMOVED ").append(name.substring(0, name.length()-9)).toString());
        }
        output.close();
        try { fileWriter.close();
        } catch (IOException e) { throw new FileCloseException(0, e, indexSet.getAbsolutePath()); }
    }

    /**
     * The constructor does all the work: it reads the indexset, opens the indexes, deletes stray
     * files and registers the tasks. readIndexSet errors propagate from here.
     */
    static IndexSet open(File repository, TagMap tm, TagIndex tdex, SummaryManager summaryMgr, TermExpander wildcardTree, FilterTokenListener normalizer, boolean caching) {
        LOGGER.info("Opening IndexSet");
        return new IndexSet(repository, tm, tdex, summaryMgr, wildcardTree, normalizer, caching);
    }

    /**
     * Only tests whether the file is present; its contents are not parsed.
     */
    static boolean exists(File repository) {
        File indexSet = new File(repository, FNAME_INDEXSET);
        return indexSet.exists();
    }

    /**
     * Deletes all index files and the indexset file; index files that cannot be
     * deleted are renamed instead.
     */
    static void delete(File repository) {
        // Index files go first and the indexset file last. Names are matched case-insensitively,
        // so ".bak" files left by an earlier deleteOrRename are retried too.
        File[] files = repository.listFiles(indexFilter);
        for (int i = 0; i < files.length; i++) {
            deleteOrRename(files[i]);
        }
        File indexSet = new File(repository, FNAME_INDEXSET);
        if (indexSet.exists()) {
            FileUtils.checkedDelete(indexSet);
        }
    }

    /**
     * Missing files are ignored. If deleteWithRetry fails, the file is renamed with ".bak"
     * appended, e.g. sdi123 becomes sdi123.bak. The new name still starts with the index prefix,
     * so later scans find it again.
     */
    private static void deleteOrRename(File file) {
        if (!file.exists()) {
            return;
        }
        if (!FileUtils.deleteWithRetry(file)) {
            File bakFile = new File(file.getPath() + ".bak");
            FileUtils.checkedRenameTo(file, bakFile);
        }
    }

    /**
     * Runs the consistency check of each non-removed index, SDICollection.check for sdis and
     * MultiDocIndex.check for mdis, in HashMap order, and stops at the first that fails. Returns
     * true only when all of them pass.
     */
    public static boolean check(File repository, int vid, ProtocolProgressListener ppl) throws InterruptedException {
        HashMap elements = readIndexSet(repository);
        for (Iterator keyIter = elements.keySet().iterator(); keyIter.hasNext(); ) {
            // Thread.interrupted clears the interrupt flag, so an interrupted check just returns
            // false and the caller does not see the thread as interrupted.
            if (Thread.interrupted()) {
                return false;
            }
            Element elem = (Element) keyIter.next();
            if (elem.mMode == Element.MODE_REMOVED) {
                continue;   // removed indexes are not checked
            }
            File file = elem.getFile();
            if (elem.mType == Element.TYPE_SDI) {
                if (!SDICollection.check(repository, file, vid, ppl)) {
                    return false;
                }
            } else {
                if (!MultiDocIndex.check(repository, file, vid, ppl)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Precondition: the indexset file exists and holds a READWRITE element. The order matters: the
     * directory listing comes before the elements so unlisted files can be found. The writer is
     * opened before the element loop so the READWRITE Reader can share it. Stray files are deleted
     * only after every element has claimed its files.
     */
    IndexSet(File repository, TagMap tm, TagIndex tdex, SummaryManager summaryMgr, TermExpander wildcardTree, FilterTokenListener normalizer, boolean caching) {
        mRepository = repository;
        mTagMap = tm;
        mTagIndex = tdex;
        mSummaryMgr = summaryMgr;
        mWildcardTree = wildcardTree;
        mNormalizer = normalizer;
        mCaching = caching;

        // A snapshot of the directory; entries are set to null as elements claim them, and
        // whatever is left is deleted at the end.
        File[] allindexfiles = repository.listFiles(sdiMdiFilter);

        // get elements and filename of sdi for read-write
        mElements = readIndexSet(mRepository);
        // getElement returns a clone of the first READWRITE element; without one it returns null
        // and getFile() throws.
        File file = getElement(Element.MODE_READWRITE).getFile();

        // open a READWRITE sdi and register it as the writer
        mWriter = new SDICollection(file, mWildcardTree, mNormalizer, mCaching);
        mWriterFile = file;

        mReaders = new ArrayList();
        // HashMap iteration order, so the order of mReaders after opening is not the order of
        // lines in the file.
        for (Iterator keyIter = mElements.keySet().iterator(); keyIter.hasNext(); ) {
            Element elem = (Element) keyIter.next();
            file = elem.getFile();
            for (int i = 0; i < allindexfiles.length; i++) {
                // A file is kept when its name contains the element's name anywhere. For example,
                // element sdi5 keeps both sdi5 and sdi5.bak, and an mdi element keeps its
                // "_postings" file. Removed elements also claim their files here, so those wait
                // for IndexDeleteTask instead of being deleted now.
                if (allindexfiles[i] != null && allindexfiles[i].getName().indexOf(file.getName()) >= 0) {
                    allindexfiles[i] = null;    // this file is legitimately included in indexset
                }
            }
            // Removed indexes stay on disk but are never opened, so searches ignore them.
            if (elem.mMode == Element.MODE_REMOVED) {
                // removed indexes get no reader
            } else {
                if (elem.mType == Element.TYPE_SDI) {
                    // The writer and its Reader share one SDICollection object, so documents added
                    // through newDocument are visible to searches.
                    if (elem.mMode == Element.MODE_READWRITE) {
                        // assume == mWriterFile
                        Reader reader = new Reader(mWriterFile, mWriter);
                        mReaders.add(reader);
                    } else {
                        // Read-only sdis load their catalog immediately. The constructor declares
                        // no checked exceptions, so an interrupt is rethrown as
                        // TaskInterruptedException.
                        SDICollection sdi = new SDICollection(file, mWildcardTree, mNormalizer, mCaching);
                        try {
                            sdi.readCatalog();
                        } catch (InterruptedException e) {
                            throw new TaskInterruptedException(0, e);
                        }
                        Reader reader = new Reader(file, sdi);
                        mReaders.add(reader);
                    }
                } else {
                    // mdis are opened by name relative to the repository.
                    MultiDocIndex mdi = MultiDocIndex.open(mRepository, file.getName());
                    Reader reader = new Reader(file, mdi);
                    mReaders.add(reader);
                }
            }
        }

        // delete index files that are not part of the indexset
        for (int i = 0; i < allindexfiles.length; i++) {
            // The result of File.delete is ignored; a file that stays is found again and retried
            // on the next open.
            if (allindexfiles[i] != null) {
                LOGGER.info(new StringBuffer().append("Deleting unused temporary index file:").append(allindexfiles[i].getName()).toString());
                allindexfiles[i].delete();
            }
        }

        // register tasks
        IndexCreateTask ict = new IndexCreateTask(null);
        // Each task is registered with its own PERIOD in milliseconds and built with a null
        // manager. As inner classes they act on this IndexSet's fields and synchronize on it.
        TaskManager.addTask(ict, ict.PERIOD);
        IndexMergeTask imt = new IndexMergeTask(null);
        TaskManager.addTask(imt, imt.PERIOD);
        IndexDeleteTask idt = new IndexDeleteTask(null);
        TaskManager.addTask(idt, idt.PERIOD);
        DiskSpaceLoggerTask dsl = new DiskSpaceLoggerTask(null);
        TaskManager.addTask(dsl, dsl.PERIOD);
    }

    /**
     * Builds an element for an existing file. Element equality uses only the file, so putting this
     * element replaces whatever element that file had, which is how convert and merge mark an
     * index REMOVED.
     */
    Element createElement(File file, int mode, int type) {
        return new Element(file, mode, type);
    }
    /**
     * The name is the prefix followed by System.currentTimeMillis(), e.g. mdi1263674743447. Any
     * type other than TYPE_SDI yields an mdi name. No file is created here.
     */
    public static File getUniqueIndexFile(File repository, int type) {
        if (type == Element.TYPE_SDI) {
            return new File(repository, new StringBuffer().append(FNAME_SDI_PREFIX).append(System.currentTimeMillis()).toString());
        } else { // assume type is TYPE_MDI
            return new File(repository, new StringBuffer().append(FNAME_MDI_PREFIX).append(System.currentTimeMillis()).toString());
        }
    }
    /**
     * Only names a new file; callers create the sdi or mdi on disk before the element is put into
     * the set.
     */
    Element createElement(int mode, int type) {
        File file = getUniqueIndexFile(mRepository, type);
        return new Element(file, mode, type);
    }

    /**
     * Returns the first element with the given mode in HashMap order, or null if there is none.
     * The clone means that changing its mMode has no effect until it goes back through putIndex or
     * putIndexes.
     */
    synchronized Element getElement(int mode) {
        for (Iterator keyIter = mElements.keySet().iterator(); keyIter.hasNext(); ) {
            Element elem = (Element) keyIter.next();
            if (elem.mMode == mode) {
                return (Element) elem.clone();  // as not to confuse with references
            }
        }
        return null;
    }

    /**
     * Put given indexes into IndexSet WITHOUT SIDE-EFFECTS.  That is, no other mods to<br>
     * elements which are part of IndexSet, its physical association, or other constraints<br>
     * that might be going on.
     */
    synchronized void putIndexes(Element[] elements) {
        // Each element replaces any element for the same file; the file is rewritten once after
        // the whole batch.
        for (int i = 0; i < elements.length; i++) {
            _putIndex(elements[i]);
        }
        writeIndexSet();
    }

    /**
     * Put given index into IndexSet WITHOUT SIDE-EFFECTS.  That is, no other mods to<br>
     * elements which are part of IndexSet, its physical association, or other constraints<br>
     * that might be going on.
     */
    synchronized void putIndex(Element element) {
        // Same as putIndexes with a one-element batch, including the full rewrite of the indexset
        // file.
        _putIndex(element);
        writeIndexSet();
    }

    /**
     * The remove comes first because HashMap.put with an equal key keeps the old key object.
     * writeIndexSet and getElement read the keys, so they would otherwise still see the old mode.
     */
    private void _putIndex(Element element) {
        mElements.remove(element);
        mElements.put(element, element);
    }

    /**
     * Removes given indexes, which must be in MODE_REMOVED, WITHOUT SIDE-EFFECTS.
     */
    synchronized void removeIndexes(Element[] elements) {
        // Elements that are not in the set are skipped. A non-removed element throws before the
        // file is rewritten, while elements earlier in the array are already gone from mElements.
        for (int i = 0; i < elements.length; i++) {
            Element elem = (Element) mElements.get(elements[i]);
            if (elem != null) {
                if (elem.mMode == Element.MODE_REMOVED) {
                    mElements.remove(elements[i]);
                } else {
                    throw new RuntimeException("Attempted to remove index set element which is not currently in MODE_REMOVED");
                }
            }
        }
        writeIndexSet();
    }


    /**
     * Every line must parse; Element.parseElement fails on an unknown type or mode or a missing
     * index file. If two lines name the same file, the value is replaced but the key stays the
     * element from the first line. Read errors become FileReadException, and an absent file
     * becomes FileOpenException.
     */
    private static HashMap readIndexSet(File repository) {
        HashMap elements = new HashMap();
        File indexSet = new File(repository, FNAME_INDEXSET);
        try {
            FileReader fileReader = new FileReader(indexSet);
            LineNumberReader input = new LineNumberReader(fileReader);
            try {
                String line;
                while ((line = input.readLine()) != null) {
                    // A fresh Element parses each line and returns itself, so one object is both
                    // key and value.
                    Element elem = new Element().parseElement(repository, line);
                    elements.put(elem, elem);
                }
            } catch (IOException e) { throw new FileReadException(0, e, indexSet.getAbsolutePath());
            } finally {
                // Both readers are closed even when parsing fails; an IOException from closing
                // becomes FileCloseException.
                input.close();
                fileReader.close();
            }
        } catch (FileNotFoundException e) { throw new FileOpenException(0, e, indexSet.getAbsolutePath());
        } catch (IOException e) { throw new FileCloseException(0, e, indexSet.getAbsolutePath());
        }
        return elements;
    }

    /**
     * Truncates and rewrites the file with one line per key in HashMap order. Callers hold the
     * IndexSet lock, so the file matches mElements after each call.
     */
    private void writeIndexSet() {
        try {
            File indexSet = new File(mRepository, FNAME_INDEXSET);
            // Only rewrites an existing file; createNew is the only method that makes the file.
            X.check(indexSet.exists());
            FileWriter fileWriter = new FileWriter(indexSet);
            PrintWriter output = new PrintWriter(fileWriter);
            for (Iterator keyIter = mElements.keySet().iterator(); keyIter.hasNext(); ) {
                Element elem = (Element) keyIter.next();
                output.println(elem.toString());
            }
            output.close();
            fileWriter.close();
        } catch (IOException e) { throw new FileWriteException(0, e, FNAME_INDEXSET);
        }
    }

    /**
     * Closes every index behind mReaders, including the writer, which sits in mReaders as its own
     * Reader. On an instance from zOpen, mReaders is null and nothing is closed.
     */
    public synchronized void close() {
        LOGGER.info("Closing IndexSet");
        if (mReaders != null) {
            for (int i = 0; i < mReaders.size(); i++) {
                Reader reader = (Reader) mReaders.get(i);
                if (reader.isSDI()) {
                    ((SDICollection) reader.mIndex).close();
                } else {
                    ((MultiDocIndex) reader.mIndex).close();
                }
            }
        }
    }

    /**
     * An array of clones that tasks can iterate and change without holding the IndexSet lock or
     * altering mElements.
     */
    synchronized Element[] getIndexes() {
        Set keys =  mElements.keySet();
        Element[] result = new Element[keys.size()];
        int i = 0;
        for (Iterator keyIter = keys.iterator(); keyIter.hasNext(); ) {
            Element elem = (Element) keyIter.next();
            result[i++] = (Element) elem.clone();  // clone in case someone wants to alter
        }
        return result;
    }


    /*
     * Find an index in the current indexset that has given docid.
     */
    public synchronized Index getIndexFor(long docid) throws InterruptedException {
        // Searches mReaders in list order. An sdi answers through getIndexFor; an mdi is asked
        // containsDocid first and then supplies an Index through getSDIWrapper. The result is
        // wrapped in a new SimpleIndex flagged with whether it came from an sdi. An unknown docid
        // throws RuntimeException.
        Index index = null;
        boolean isSDI = false;
        for (int i = 0; index == null && i < mReaders.size(); i++) {
            Reader reader = (Reader) mReaders.get(i);
            if (reader.isSDI()) {
                index = ((SDICollection) reader.mIndex).getIndexFor(docid);
                if (index != null) {
                    isSDI = true;
                    break;
                }
            } else {
                MultiDocIndex mdi = (MultiDocIndex) reader.mIndex;
                if (mdi.containsDocid(docid)) {
                    index = mdi.getSDIWrapper(docid);
                    isSDI = false;
                    break;
                }
            }
        }
        if (index == null) {
            throw new RuntimeException(new StringBuffer().append("No index found for ").append(docid).toString());
        }
        return new SimpleIndex(index, mTagMap, mTagIndex, mSummaryMgr, mWildcardTree, isSDI);
    }

    /*
     * Returns an iterator over the members of *current* index set *without*
     * creating a snapshot of it.
     */
    public synchronized IndexIterator getIndexIterator(TagMap tagMap, TagIndex tagIndex, SummaryManager summaryMgr, TermExpander wildcardTree) throws InterruptedException {
        // In safe mode with index mode 1, searches see only the fixed placeholder index of
        // SafeModeIndexIterator and no real index.
        if (SafeMode.safeMode() && SafeMode.indexMode() == 1) {
            return new SafeModeIndexIterator(tagMap, tagIndex, summaryMgr, wildcardTree);
        } else {
            // Built under the IndexSet lock from the current readers; the iterator is used later
            // without the lock. addIndex raises each mdi's reference count until the iterator is
            // closed.
            CompositeIndexIterator iter = new CompositeIndexIterator(tagMap, tagIndex, summaryMgr, wildcardTree);
            try {
                for (int i = 0; i < mReaders.size(); i++) {
                    Reader reader = (Reader) mReaders.get(i);
                    if (reader.isSDI()) {
                        SDICollection sdi = (SDICollection) reader.mIndex;
                        SDICollection.SDIIterator sdii = sdi.iterator();    // may block
                        // Empty sdis are closed at once so the composite iterator only holds
                        // iterators that have at least one index to return.
                        if (sdii.hasNext()) {   // may block
                            iter.sdis.add(sdii);
                        } else {
                            sdii.close();   // as SDI is empty
                        }
                    } else {
                        iter.addIndex((MultiDocIndex) reader.mIndex);
                    }
                }
            } catch (InterruptedException e) {  // can be thrown by iter.hasNext
                // The interrupt flag is restored and the iterator closed, so the SDIIterators
                // opened so far are closed and the mdi reference counts raised so far are lowered
                // before the exception is rethrown.
                Thread.currentThread().interrupt();
                iter.close();   // need to get rid of SDIIterators before returning
                throw e;
            }
            return iter;
        }
    }

    /**
     * Adds the given document to the writable sdi.
     */
    public synchronized Index newDocument(DocPlus doc) {
        // A null document fails the argument check. The IndexSet lock keeps IndexCreateTask from
        // swapping mWriter during the call.
        X.checkargs(doc != null);
        return mWriter.newDocument(doc);
    }

    /**
     * Compares by reference against the TransactionData constants, so only those exact objects
     * count as relevant.
     */
    boolean isRelevantTransaction(Object mode) {
        return ((mode == TransactionData.NEWDOC) || (mode == TransactionData.IMPORT));
    }

    /**
     * Delegates to the one-argument form with writethrough false.
     */
    public synchronized void beginTransaction() {
        beginTransaction(false);
    }

    /**
     * @param writethrough ignored
     */
    public synchronized void beginTransaction(boolean writethrough) {
        // Transactions cover only the writer sdi. While one is open, IndexCreateTask leaves the
        // writer in place.
        mWriter.beginTransaction();
    }

    /**
     * prepare, commit and restart all go to the current writer under the IndexSet lock.
     */
    public synchronized void prepare(int vid) {
        mWriter.prepare(vid);
    }

    public synchronized void commit() {
        mWriter.commit();
    }

    public synchronized void restart(int vid) {
        mWriter.restart(vid);
    }

    /**
     * Prints each element in its file format to standard output, in HashMap order.
     */
    private synchronized void zDumpElements() {
        for (Iterator keyIter = mElements.keySet().iterator(); keyIter.hasNext(); ) {
            Element elem = (Element) keyIter.next();
            System.out.println(elem.toString());
        }
    }

    /**
     * Runs the create, merge and delete tasks directly if they are due,
     * reporting progress to the given listener.
     */
    public void maintenance(ProtocolProgressListener ppl) {
        // Runs the tasks synchronously on the calling thread: create, then merge, then delete. A
        // writer that create turns read-only is converted by merge in the same pass. Indexes that
        // merge marks REMOVED can then be deleted by the delete task. Each task runs only when its
        // urgency is non-zero.
        IndexCreateTask createTask = new IndexCreateTask(null);
        if (createTask.checkUrgency() != 0) {
            createTask.execute(ppl);
        }
        IndexMergeTask mergeTask = new IndexMergeTask(null);
        if (mergeTask.checkUrgency()[0] != 0) {
            mergeTask.execute(ppl);
            forceGCFinalization();
        }
        IndexDeleteTask deleteTask = new IndexDeleteTask(null);
        if (deleteTask.checkUrgency() != 0) {
            deleteTask.execute(ppl);
        }
    }

    /**
     * Maintenance during import: larger sdi thresholds, and sdis are converted
     * to mdis without merging the mdis.
     */
    void importmaintenance() {
        // Same sequence as maintenance, with all three writer thresholds at 4 MiB (4194304 bytes).
        // A writer must exceed that size before it is replaced; a 3 MB writer, for example, gives
        // urgency 0.
        ProtocolProgressListener ppl = new SimpleProtocolProgressListener();
        IndexCreateTask createTask = new IndexCreateTask(null);

        if (createTask.checkUrgency(4*1024*1024, 4*1024*1024, 4*1024*1024) != 0) {
            createTask.execute(ppl);
        }
        IndexMergeTask mergeTask = new IndexMergeTask(null);
        // With false, merge urgency counts only read-only sdis, and execute(false, ...) converts
        // sdis to mdis without merging any mdis.
        if (mergeTask.checkUrgency(false)[0] != 0) {
            mergeTask.execute(false, new SimpleProtocolProgressListener());
            forceGCFinalization();
        }
        IndexDeleteTask deleteTask = new IndexDeleteTask(null);
        if (deleteTask.checkUrgency() != 0) {
            deleteTask.execute(ppl);
        }
    }

    /**
     * Five rounds of System.gc and System.runFinalization after a merge, so objects of replaced
     * indexes that are no longer referenced are collected and finalized.
     */
    private void forceGCFinalization() {
        // Runs garbage collection and finalization repeatedly so that
        // resources of released indexes are freed.
        for (int i = 0; i < 5; i++) {
            System.gc();
            System.runFinalization();
        }
    }

    /**
     * mWriter and mReaders stay null and mCaching stays false. Only methods that work on
     * mElements, such as getIndexes, getElement, putIndex and removeIndexes, fit such an instance.
     */
    private IndexSet(File repository) {
        mRepository = repository;
        mTagMap      = null;
        mTagIndex     = null;
        mSummaryMgr  = null;
        mWildcardTree = null;
        mNormalizer   = null;
        // This constructor only serves zOpen: the elements are read, but no readers or tasks are
        // set up.
        mElements = readIndexSet(repository); // read the indexset
    }

    /*
     * Just open indexmanager enough to get the IndexSet.
     */
    static IndexSet zOpen(File repository) {
        return new IndexSet(repository);
    }

    /**
     * Sorts mdi files by the size of their postings file, smallest first.
     */
    static void sortMdiFiles(File dir, List files) {
        // Orders mdi base names in place by the length of their "_postings" file, smallest first;
        // a missing file has length 0 and sorts first. For sizes 5 MB, 1 MB and 3 MB the order
        // becomes 1, 3, 5 MB. Collections.sort is stable, so equal sizes keep their order.
        Collections.sort(files, new Comparator() {
            public int compare(Object obj1, Object obj2) {
                // The list holds base names such as mdi42; the size is read from mdi42_postings in
                // the given directory.
                File file1 = new File(dir, new StringBuffer().append(((File) obj1).getName()).append("_postings").toString());
                File file2 = new File(dir, new StringBuffer().append(((File) obj2).getName()).append("_postings").toString());
                if (file1.length() > file2.length()) {
                    return 1;
                }
                if (file1.length() < file2.length()) {
                    return -1;
                }
                return 0;
            }
        });
    }

    //======================================================================
    //
    // Tasks
    //
    //======================================================================

    /**
     * Starts a new writable sdi once the current one has grown large enough.
     */
    public class IndexCreateTask extends Task {

        /**
         * Ten minutes between scheduled runs; IndexClose also uses this as its lease time.
         */
        public static final int PERIOD = 10*60*1000;//ms

        /**
         * Writer size thresholds in bytes: above 2 MiB gives urgency 3, above 512 KiB gives 2,
         * above 256 KiB gives 1. For example, a 600 KB writer gives 2.
         */
        public static final long URGENCY_SDI_LENGTH_HIGH   = 2*1024*1024;
        public static final long URGENCY_SDI_LENGTH_MEDIUM   = 512*1024;
        public static final long URGENCY_SDI_LENGTH_LOW  = 256*1024;

        private final TaskManager mTaskManager;

        public IndexCreateTask(TaskManager manager) {
            mTaskManager = manager;
        }

        public String getTaskDescription() { return "IndexCreateTask()"; }

        /**
         * Reads the current writer element and then works under the IndexSet lock. It wakes
         * threads waiting on the IndexSet monitor and checks urgency again. It returns true
         * without changes when the writer is small or inside a transaction, leaving the switch to
         * a later run. Otherwise it creates a new sdi, makes it the writer and Reader, and records
         * old READONLY and new READWRITE in one write.
         */
        public boolean execute(ProtocolProgressListener ppl) {
            LOGGER.info("IndexCreateTask, Begin");
            Element oldSDI = getElement(Element.MODE_READWRITE);
            synchronized(IndexSet.this) {
                IndexSet.this.notifyAll();
                if (checkUrgency(URGENCY_SDI_LENGTH_HIGH, URGENCY_SDI_LENGTH_MEDIUM, URGENCY_SDI_LENGTH_LOW) == 0) {
                    LOGGER.info("IndexCreateTask, returning, not-urgent");
                    return true;
                }
                if (mWriter.withinTransaction()) {
                    // the writer cannot be replaced while a transaction is open
                } else {
                    Element sdiElement = createElement(Element.MODE_READWRITE, Element.TYPE_SDI);
                    File sdiFile = sdiElement.getFile();
                    try {
                        SDICollection.createNew(sdiFile, 0);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        LOGGER.info(new StringBuffer().append("IndexCreateTask, returning, e=").append(e).toString());
                        return false;
                    }
                    // The new writer is opened with caching on and restarted with vid 0 before any
                    // document can reach it.
                    mWriter = new SDICollection(sdiFile, mWildcardTree, mNormalizer, true);
                    mWriter.restart(0);
                    mWriterFile = sdiFile;
                    // The old writer keeps its Reader, so its documents stay searchable until
                    // IndexMergeTask converts it to an mdi.
                    mReaders.add(new Reader(sdiFile, mWriter));
                    // oldSDI is a clone from getElement; its new mode takes effect only when
                    // putIndexes replaces the stored element.
                    oldSDI.mMode = Element.MODE_READONLY;
                    putIndexes(new Element[]{oldSDI, sdiElement});
                }
            }
            LOGGER.info("IndexCreateTask, returning, Finished");
            return true;
        }

        /**
         * Urgency comes from the writer's file length; intensity is set to 0 whenever the task is
         * urgent.
         */
        public void updateUrgency() {
            urgency = checkUrgency();
            if (urgency != 0) {
                intensity = 0;
            }
        }

        int checkUrgency() {
            return checkUrgency(URGENCY_SDI_LENGTH_HIGH, URGENCY_SDI_LENGTH_MEDIUM, URGENCY_SDI_LENGTH_LOW);
        }
        /**
         * Comparisons are strict: a writer of exactly 524288 bytes exceeds only the low threshold
         * and gives 1.
         */
        int checkUrgency(long lengthHigh, long lengthMedium, long lengthLow) {
            Element elem = getElement(Element.MODE_READWRITE);
            long fileLength = elem.mFile.length();
            if (fileLength > lengthHigh) {
                return 3;
            }
            if (fileLength > lengthMedium) {
                return 2;
            }
            if (fileLength > lengthLow) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Deletes indexes flagged MODE_REMOVED and closes queued mdis.
     */
    public class IndexDeleteTask extends Task {

        /**
         * Runs every minute, so removed indexes and queued mdis are retried often.
         */
        public static final int PERIOD = 1000*60;//ms

        private final TaskManager mTaskManager;

        public IndexDeleteTask(TaskManager manager) {
            mTaskManager = manager;
        }

        public String getTaskDescription() { return "IndexDeleteTask()"; }

        /**
         * First tries to close the mdis queued by merge. Then it deletes each REMOVED index from a
         * snapshot, one at a time under the IndexSet lock. An element leaves the set, and the file
         * is rewritten, only when the deletion succeeded; otherwise it stays REMOVED for a later
         * run. The task stops early on interrupt or abort.
         */
        public boolean execute (ProtocolProgressListener ppl) {
            CheckAbort checkAbort = null;
            LOGGER.info("IndexDeleteTask, Begin");
            // taskManager is the field inherited from Task. With none, a CheckAbort without a task
            // is used; otherwise the abort check is tied to this task.
            if (taskManager == null) {
                checkAbort = new CheckAbort();
            } else {
                checkAbort = new CheckAbort(this);
            }

            // Only the queue is locked here, not the IndexSet, so searches are not held up while
            // mdis are closed.
            synchronized(mIndexCloseQueue) {
                for (Iterator iter = mIndexCloseQueue.iterator(); iter.hasNext(); ) {
                    IndexClose indexClose = (IndexClose) iter.next();
                    // IndexClose.close returns true once the mdi is closed, and only then is the
                    // entry dropped from the queue.
                    if (indexClose.close()) {
                        iter.remove();
                    }
                }
            }

            // A snapshot of the elements is iterated; removals go to mElements under the IndexSet
            // lock.
            for (Iterator keyIter = Arrays.asList(getIndexes()).iterator(); keyIter.hasNext(); ) {
                // Snapshot elements are clones; removal from mElements works because elements are
                // equal by file.
                Element elem = (Element) keyIter.next();
                if (elem.mMode != Element.MODE_REMOVED) {
                    continue;
                }
                if (Thread.currentThread().isInterrupted()) {
                    LOGGER.info("IndexDeleteTask, returning, isInterrupted");
                    return false;
                }
                synchronized (IndexSet.this) {
                    if (elem.mType == Element.TYPE_SDI) {
                        // An sdi is one file; if File.delete fails, the element stays in the set
                        // as REMOVED.
                        if (elem.mFile.delete()) {
                            mElements.remove(elem);
                            writeIndexSet();
                        }
                    } else {
                        try {
                            // Exceptions from deleting an mdi are logged and the element stays, so
                            // one faulty mdi does not stop the other deletions.
                            if (MultiDocIndex.delete(elem.mFile.getParentFile(), elem.mFile.getName())) {
                                mElements.remove(elem);
                                writeIndexSet();
                            }
                        } catch (Exception e) {
                            LOGGER.warning(new StringBuffer().append("IndexDeleteTask, ignoring unexpected ").append(e).toString());
                        }
                    }
                    // Wakes threads waiting on the IndexSet monitor after each deletion attempt.
                    IndexSet.this.notifyAll();
                }
                if (Thread.currentThread().isInterrupted() || checkAbort.abort()) {
                    return false;
                }
            }
            LOGGER.info("IndexDeleteTask, returning, Finished");
            return true;
        }

        public void updateUrgency() {
            urgency = checkUrgency();
            if (urgency != 0) {
                intensity = 0;
            }
        }

        /**
         * Returns 3 when any element is REMOVED or any mdi waits in the close queue, and 0
         * otherwise.
         */
        int checkUrgency() {
            if (getElement(Element.MODE_REMOVED) != null) {
                return 3;
            }
            synchronized(mIndexCloseQueue) {
                if (mIndexCloseQueue.size() > 0) {
                    return 3;
                }
                return 0;
            }
        }
    }

    /**
     * Logs the free disk space of the repository path every five minutes. updateUrgency always
     * reports urgency 3 with intensity 0.
     */
    public class DiskSpaceLoggerTask extends Task {

        public static final int PERIOD = 1000*60*5;//ms; log every five mins

        private final TaskManager mTaskManager;

        public DiskSpaceLoggerTask(TaskManager manager) {
            mTaskManager = manager;
        }

        public String getTaskDescription() { return "DiskSpaceLoggerTask()"; }

        public boolean execute (ProtocolProgressListener ppl) {
            LOGGER.info(new StringBuffer().append("document store on ").append(mRepository.getPath()).append(" has ").append(DiskUtil.availableDiskSpace(mRepository.getPath())).append(" available").toString());
            return true;
        }

        public void updateUrgency() {
            urgency = 3;
            intensity = 0;
        }
    }

    /**
     * Converts read-only sdis to mdis and merges pairs of mdis.<br>
     * New mdis are named mdi$timeinmillis and are incorporated into the indexset
     * immediately; the replaced indexes are flagged MODE_REMOVED.<br>
     * The two smallest mdis are always merged first.
     */
    public class IndexMergeTask extends Task {

        /**
         * Ten minutes between scheduled runs.
         */
        public static final int PERIOD = 1000*60*10;//ms

        private final TaskManager mTaskManager;

        public IndexMergeTask(TaskManager manager) {
            mTaskManager = manager;
        }

        public String getTaskDescription() { return "IndexMergeTask()"; }

        /**
         * Runs with a listener that is built here and passed on to
         * execute(ProtocolProgressListener).
         */
        public boolean execute() {
            return execute(new SimpleProtocolProgressListener());
        }

        /**
         * Converts sdis and merges mdis if any of that work is due.
         */
        public boolean execute(ProtocolProgressListener ppl) {
            LOGGER.info("IndexMergeTask, Begin");
            // Urgency is checked with mdis counted, so a single read-only sdi or two mdis are
            // enough to run a full convert and merge.
            if (checkUrgency()[0] != 0) {
                return execute(true, ppl);
            }
            LOGGER.info("IndexMergeTask, returning, not-urgent");
            return true;
        }

        /**
         * Converts all read-only sdis to mdis and, if convertMDIs is set,
         * merges the mdis until only one is left or the task is aborted.
         */
        boolean execute(boolean convertMDIs, ProtocolProgressListener ppl) {
            // Only READONLY elements take part; the writer and REMOVED elements are left alone.
            // For 2 sdis and 3 mdis the progress total is 2 conversions plus 4 merges, which makes
            // 6 steps. The counters are then reset and reused for the step numbers.
            CheckAbort checkAbort = null;
            if (taskManager == null) {
                checkAbort = new CheckAbort();
            } else {
                checkAbort = new CheckAbort(this);
            }
            int stepCount;

            // The list comes from a snapshot of clones, so the loops below run without the
            // IndexSet lock.
            Iterator keyIter = Arrays.asList(getIndexes()).iterator();
            ArrayList sdis = new ArrayList();
            ArrayList mdis = new ArrayList();
            int sdiCount = 0, mdiCount = 0;
            while (keyIter.hasNext()) {
                Element elem = (Element) keyIter.next();
                if (elem.mMode != Element.MODE_READONLY) {
                    continue;
                }
                if (elem.mType == Element.TYPE_SDI) {
                    sdis.add(elem.mFile);
                    sdiCount++;
                } else {
                    mdis.add(elem.mFile);
                    mdiCount++;
                }
            }
            stepCount = sdiCount;    // converting each sdi to mdi is a major step
            stepCount += (sdiCount + mdiCount -1); // # merges always = # files - 1
            sdiCount = 0;
            mdiCount = 0;
            // Each sdi is converted in turn. A null result, meaning the mdi was invalidated or not
            // created, adds nothing to the mdi list.
            for (int i = 0; i < sdis.size(); i++) {
                File mdiFile = null;
                try {
                    if (Thread.currentThread().isInterrupted()) {
                        LOGGER.info("IndexMergeTask, returningA, isInterrupted");
                        return false;
                    }
                    if (checkAbort.abort()) {
                        LOGGER.info("IndexMergeTask, returningA, mTaskManager says abort/cancel=");
                        return false;
                    }
                    sdiCount++;
                    ppl.reportMajorStep(new StringBuffer().append("Optimizing ... short term index (step ").append(sdiCount).append(" of ").append(stepCount).append(")").toString());
                    mdiFile = convert((File) sdis.get(i), checkAbort);
                } catch (IOException e) {
                    LOGGER.info(new StringBuffer().append("IndexMergeTask, throwingA, ioe=").append(e).toString());
                    // X.toRTE turns the IOException into a runtime exception for the caller.
                    throw X.toRTE(e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOGGER.info(new StringBuffer().append("IndexMergeTask, returningA, e=").append(e).toString());
                    return false;
                }
                // A new mdi becomes a merge candidate at once, so when convertMDIs is set it can
                // be merged in the same run.
                if (mdiFile != null) {
                    mdis.add(mdiFile);
                }
            }
            // Each round merges the two smallest mdis and appends the result. n mdis therefore
            // take n-1 merges, after which one mdi is left.
            while (convertMDIs && mdis.size() > 1) {
                // Sorting again every round is needed because the merged mdi is appended at the
                // end without regard to size.
                IndexSet.sortMdiFiles(mRepository, mdis);
                File mdi1 = (File) mdis.remove(0);
                File mdi2 = (File) mdis.remove(0);
                if (Thread.currentThread().isInterrupted()) {
                    LOGGER.info("IndexMergeTask, returningB, isInterrupted");
                    return false;
                }
                if (checkAbort.abort()) {
                    LOGGER.info("IndexMergeTask, returningB, mTaskManager says abort/cancel=");
                    return false;
                }
                try {
                    mdiCount++;
                    ppl.reportMajorStep(new StringBuffer().append("Optimizing ... long term index (step ").append(mdiCount+sdiCount).append(" of ").append(stepCount).append(")").toString());
                    mdis.add(merge(mdi1, mdi2, checkAbort));
                } catch (IOException ioe) {
                    LOGGER.info(new StringBuffer().append("IndexMergeTask, throwingB, ioe=").append(ioe).toString());
                    throw X.toRTE(ioe);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    LOGGER.info(new StringBuffer().append("IndexMergeTask, returning, ie=").append(ie).toString());
                    return false;
                }
            }
            return true;
        }

        /**
         * Both urgency and intensity come from checkUrgency() with mdis counted.
         */
        public void updateUrgency() {
            int[] check = checkUrgency();
            urgency = check[0];
            intensity = check[1];
        }

        /**
         * @return urgency and intensity
         */
        public int[] checkUrgency() {
            // Same as checkUrgency(true).
            return checkUrgency(true);
        }

        /**
         *
         * @param calculateMDIs true to asses urgency with consideration given to mdis,
         * false to set urgency merely on the basis of the number of sdis currently
         * extant
         */
        int[] checkUrgency(boolean calculateMDIs) {

            // Only READONLY elements are counted. With mdis counted, more than 3 of either kind
            // gives 2, and more than 1 mdi or any sdi gives 1. Example: 0 sdis and 1 mdi gives 0;
            // 2 sdis and 4 mdis gives 2.
            int sdiCount = 0;
            int mdiCount = 0;
            Iterator keyIter = Arrays.asList(getIndexes()).iterator();
            while (keyIter.hasNext()) {
                Element elem = (Element) keyIter.next();
                if (elem.mMode == Element.MODE_READONLY) {
                    if (elem.mType == Element.TYPE_SDI) {
                        sdiCount++;
                    } else {

                        mdiCount++;
                    }
                }
            }
            int urgency;
            if (calculateMDIs) {
                if (mdiCount > 3 || sdiCount > 3) {
                    urgency = 2;
                } else if (mdiCount > 1 || sdiCount > 0) {
                    urgency = 1;
                } else {
                    urgency = 0;
                }
            } else {
                if (sdiCount > 3) {
                    urgency = 2;
                } else if (sdiCount > 0) {
                    urgency = 1;
                } else {
                    urgency = 0;
                }
            }
            // Intensity is 1 whenever there is any urgency and 0 otherwise.
            return new int[]{urgency, urgency == 0 ? 0 : 1};
        }

        /**
         * Convert given sdi to mdi
         */
        private File convert(File oldSdiFile, CheckAbort checkAbort) throws IOException, InterruptedException {
            // The slow work, gathering term frequencies and building the mdi, runs without the
            // IndexSet lock; only the swap of readers and elements is locked. A negative result
            // changes nothing. A result of 0 marks the sdi REMOVED without a new mdi. A positive
            // result also opens the mdi, replaces the sdi's Reader and closes the sdi.
            File rep = mRepository;

            Element mdiElement = createElement(Element.MODE_READONLY, Element.TYPE_MDI);
            File mdiFile = mdiElement.getFile();

            SDICollection sdiCollection = null;
            Reader sdiReader = null;
            // Readers are matched by file. If several matched, the last one would win.
            for (int i = 0; i < mReaders.size(); i++) {
                if (((Reader) mReaders.get(i)).mFile.equals(oldSdiFile)) {
                    sdiReader = (Reader) mReaders.get(i);
                    sdiCollection = (SDICollection) sdiReader.mIndex;
                }
            }

            // The term frequencies of the sdi go to the wildcard tree's cache and to
            // MultiDocIndex.create.
            FPFreqTable termFreqTable = new FPFreqTable();
            sdiCollection.getTermFrequency(termFreqTable);
            mWildcardTree.updateCache(termFreqTable);
            int createResult = MultiDocIndex.create(rep, mdiFile.getName(), sdiCollection, termFreqTable, checkAbort);

            if (createResult < 0) {
                return null;   // creation of mdi was invalidated
            }
            synchronized (IndexSet.this) {
                if (createResult > 0) {
                    MultiDocIndex mdi = MultiDocIndex.open(mRepository, mdiFile.getName());
                    mReaders.add(new Reader(mdiFile, mdi));
                    mReaders.remove(sdiReader);
                    sdiCollection.close();
                }
                // Equal by file to the stored sdi element, so putIndexes replaces it and flips
                // that sdi to REMOVED.
                Element oldSdiElement = createElement(oldSdiFile, Element.MODE_REMOVED, Element.TYPE_SDI);
                Element[] elems;
                if (createResult > 0) {
                    elems = new Element[]{oldSdiElement, mdiElement};
                } else {
                    X.check(createResult == 0);
                    elems = new Element[]{oldSdiElement};
                    mdiFile = null; // no mdi was created, so the caller adds nothing to its mdi list
                }
                // One rewrite records both the removed sdi and, when created, the new read-only
                // mdi.
                putIndexes(elems);
            }
            return mdiFile;
        }

        /**
         * Merge given mdi's into new mdi
         */
        private File merge(File mdi1, File mdi2, CheckAbort checkAbort) throws IOException, InterruptedException {
            // Builds the merged mdi outside the lock. Then, under the lock, it marks both sources
            // REMOVED and adds the new mdi in one write, and swaps the Readers.
            File rep = mRepository;
            Element mdiElement = createElement(Element.MODE_READONLY, Element.TYPE_MDI);
            File mdiFile = mdiElement.getFile();

            MultiDocIndex.create(rep, mdi1.getName(), mdi2.getName(), mdiFile.getName(), checkAbort);  // return value is ignored
            // Wakes threads waiting on the IndexSet monitor before the set changes.
            synchronized(IndexSet.this) {
                IndexSet.this.notifyAll();
                Element mdi1Element = createElement(mdi1, Element.MODE_REMOVED, Element.TYPE_MDI);
                Element mdi2Element = createElement(mdi2, Element.MODE_REMOVED, Element.TYPE_MDI);
                putIndexes(new Element[]{mdi1Element, mdi2Element, mdiElement});
                Reader reader;
                // Reader.equals compares files, so remove drops the matching Reader. The i-- keeps
                // the loop on the element that shifted into this slot.
                for (int i = 0; i < mReaders.size(); i++) {
                    reader = (Reader) mReaders.get(i);
                    if (reader.mFile.equals(mdi1) || reader.mFile.equals(mdi2)) {
                        mReaders.remove(reader);
                        i--;
                        MultiDocIndex readerMdi = (MultiDocIndex) reader.mIndex;
                        // mdis still in use are closed later by IndexDeleteTask
                        if (!readerMdi.safeClose()) {
                            synchronized (mIndexCloseQueue) {
                                // The queued entry records the current time; IndexDeleteTask
                                // retries the close every run and forces it once the lease has
                                // passed.
                                mIndexCloseQueue.add(new IndexClose(readerMdi));
                            }
                        }
                    }
                }
                // The merged mdi is opened and gets a Reader only after the set lists it, all
                // within the same locked block.
                MultiDocIndex mdi = MultiDocIndex.open(mRepository, mdiFile.getName());
                reader = new Reader(mdiFile, mdi);
                mReaders.add(reader);
            }
            return mdiFile;
        }
    }


    //======================================================================
    //
    // Aux classes
    //
    //======================================================================

    // An open index together with its file and type
    private class Reader {

        /**
         * The index file; a Reader's identity, as in an Element.
         */
        File mFile;
        Object mIndex;  // SDICollection or MultiDocIndex
        /**
         * TYPE_SDI or TYPE_MDI, set by the constructor chosen, and it tells which cast of mIndex
         * is valid.
         */
        int mType;

        public Reader(File file, SDICollection index) {
            mFile = file;
            mIndex = index;
            mType = Element.TYPE_SDI;
        }

        public Reader(File file, MultiDocIndex index) {
            mFile = file;
            mIndex = index;
            mType = Element.TYPE_MDI;
        }

        public boolean isSDI() {
            return (mType == Element.TYPE_SDI);
        }

        /**
         * Equality by file only; convert and merge rely on this to find and remove a Reader.
         */
        public boolean equals(Object obj) {
            if (obj != null && obj.getClass().equals(getClass())) {
                Reader reader = (Reader) obj;
                return this.mFile.equals(reader.mFile);
            }
            return false;
        }
        public int hashCode() {
            return mFile.hashCode();
        }
    }

    // One line of the indexset file: type, mode and file name of an index.
    static class Element implements Cloneable {

        /**
         * The identity of an element: hashCode and equals use only this file.
         */
        private File mFile;
        /**
         * One of the MODE_ constants, which also index mModeString.
         */
        int mMode;
        int mType;

        /**
         * These values index mModeString; the words in that array are what the indexset file
         * stores.
         */
        static final int MODE_READONLY = 0;
        static final int MODE_READWRITE = 1;
        static final int MODE_REMOVED = 2;

        /**
         * Order must match the MODE_ values, since getModeString indexes this array by mode.
         */
        private final String[] mModeString = {"READONLY", "READWRITE", "REMOVED"};

        static final int TYPE_SDI = 0;
        static final int TYPE_MDI = 1;

        /**
         * Order must match TYPE_SDI and TYPE_MDI.
         */
        private final String[] mTypeString = {"SDI", "MDI"};

        /**
         * Used by readIndexSet, where parseElement then fills the fields, and by clone.
         */
        private Element() {
        }

        Element(File indexFile, int mode, int type) {
            mFile = indexFile;
            mMode = mode;
            mType = type;
        }

        /**
         * Reads the type word, one separator character, the mode word, one separator character,
         * and the file name. For example, "MDI READONLY mdi42" gives offset 4 after "MDI", offset
         * 13 after "READONLY", and name mdi42.
         */
        Element parseElement(File repository, String line) {
            int offset = 0;
            int type = TYPE_SDI;
            if (line.startsWith(getTypeString(TYPE_SDI), offset)) {
                type = TYPE_SDI;
                offset += getTypeString(TYPE_SDI).length() + 1;
            } else if (line.startsWith(getTypeString(TYPE_MDI), offset)) {
                type = TYPE_MDI;
                offset += getTypeString(TYPE_MDI).length() + 1;
            } else {
                X.fail(new StringBuffer().append("Bad index type in index set, line is: ").append(line).toString());
            }
            int mode = MODE_REMOVED;
            if (line.startsWith(getModeString(MODE_READONLY), offset)) {
                mode = MODE_READONLY;
                offset += getModeString(MODE_READONLY).length() + 1;
            } else if (line.startsWith(getModeString(MODE_READWRITE), offset)) {
                mode = MODE_READWRITE;
                offset += getModeString(MODE_READWRITE).length() + 1;
            } else if (line.startsWith(getModeString(MODE_REMOVED), offset)) {
                mode = MODE_REMOVED;
                offset += getModeString(MODE_REMOVED).length() + 1;
            } else {
                X.fail(new StringBuffer().append("Bad index mode in index set, line is: ").append(line).toString());
            }
            // The name is resolved against the repository, and the index must exist: an mdi
            // through MultiDocIndex.exists, an sdi as a plain file.
            File indexFile = new File(repository, line.substring(offset));
            if (type == TYPE_MDI) {
                if (!MultiDocIndex.exists(repository, indexFile.getName())) {
                    X.fail(new StringBuffer().append("Unable to find index file: ").append(indexFile.getName()).toString());
                }
            } else {
                if (!indexFile.exists()) {
                    X.fail(new StringBuffer().append("Unable to find index file: ").append(indexFile.getName()).toString());
                }
            }
            // Fills this object and returns it, so a parse is a single expression.
            mFile = indexFile;
            mMode = mode;
            mType = type;
            return this;
        }

        String getModeString(int mode) {
            return mModeString[mode];
        }
        String getTypeString(int type) {
            return mTypeString[type];
        }
        File getFile() {
            return mFile;
        }
        /**
         * Copies the three fields into a new Element; the File object is shared.
         */
        protected Object clone() {
            Element result = new Element();
            result.mFile = mFile;
            result.mMode = mMode;
            result.mType = mType;
            return result;
        }
        /**
         * Uses only the file, so the set holds at most one element per index file whatever its
         * mode or type.
         */
        public int hashCode() {
            return mFile.hashCode();
        }
        public boolean equals(Object obj) {
            if (obj == null || !obj.getClass().equals(this.getClass())) {
                return false;
            }
            Element elem = (Element) obj;
            return this.mFile.equals(elem.mFile);
        }
        /**
         * The reverse of parseElement, e.g. "SDI READWRITE sdi1263674743447"; only the file name
         * is written, not the repository path.
         */
        public String toString() {
            return new StringBuffer().append(getTypeString(mType)).append(" ").append(getModeString(mMode)).append(" ").append(mFile.getName()).toString();
        }
    }

    /**
     * Iterates over the sdis first and then over the mdis.
     */
    public static class CompositeIndexIterator implements IndexIterator {

        /**
         * SDIIterators, each with at least one index left. An iterator is removed and closed as
         * soon as it is exhausted.
         */
        ArrayList sdis = new ArrayList();
        ArrayList mdis = new ArrayList();
        /**
         * Every mdi whose reference count was raised. They stay here after nextIndex has returned
         * them, so close can lower each count exactly once.
         */
        ArrayList refTrackedMDIs = new ArrayList();
        TagMap mTagMap;
        TagIndex mTagIndex;
        SummaryManager mSummaryMgr;
        TermExpander mWildcardTree;
        /**
         * A single SimpleIndex reset on every call, so an Index returned earlier changes when
         * nextIndex is called again.
         */
        SimpleIndex mSI = new SimpleIndex();

        public CompositeIndexIterator(TagMap tagMap, TagIndex tdex, SummaryManager summaryMgr, TermExpander wildcardTree) {
            mTagMap = tagMap;
            mTagIndex = tdex;
            mSummaryMgr = summaryMgr;
            mWildcardTree = wildcardTree;
        }

        /**
         * Raises the mdi's reference count at once; close lowers it again.
         */
        public void addIndex(MultiDocIndex mdi) {
            mdis.add(mdi);
            mdi.incrementRefCount();
            refTrackedMDIs.add(mdi);
        }

        /**
         * True only when no sdi iterator and no mdi is left.
         */
        public boolean willBlock() {
            return (sdis.size() == 0 && mdis.size() == 0);
        }

        /**
         * Returns indexes from the sdis in list order, then each mdi in turn, and returns null
         * when both lists are empty. The SimpleIndex is flagged true for sdi indexes and false for
         * mdis.
         */
        public Index nextIndex() throws InterruptedException {
            if (sdis.size() > 0) {
                SDICollection.SDIIterator iter = (SDICollection.SDIIterator) sdis.get(0);
                Index index = iter.nextIndex();
                // Every iterator in the list has another index, because empty ones are never added
                // and exhausted ones are removed right after their last index.
                X.check(index != null);
                if (!iter.hasNext()) {
                    sdis.remove(0);
                    iter.close();
                }
                mSI.reset(index, mTagMap, mTagIndex, mSummaryMgr, mWildcardTree, true);
                return mSI;
            } else if (mdis.size() > 0) {
                mSI.reset((Index) mdis.remove(0), mTagMap, mTagIndex, mSummaryMgr, mWildcardTree, false);
                return mSI;
            } else {
                return null;
            }
        }

        /**
         * Closes the open sdi iterators and lowers the reference count of every mdi added,
         * including those already returned. Without this call, merged mdis wait in the close queue
         * until their lease runs out.
         */
        public void close() {
            for (int i = 0; i < sdis.size(); i++) {
                SDICollection.SDIIterator iter = (SDICollection.SDIIterator) sdis.get(i);
                iter.close();
            }
            sdis.clear();
            mdis.clear();
            for (int i = 0; i < refTrackedMDIs.size(); i++) {
                MultiDocIndex mdi = (MultiDocIndex) refTrackedMDIs.get(i);
                mdi.decrementRefCount();
            }
            refTrackedMDIs.clear();
        }
    }

    /**
     * A stand-alone iterator used in safe mode: it yields one fixed index and then null, and it
     * holds nothing to release.
     */
    public static class SafeModeIndexIterator implements IndexIterator {

        private final TagMap mTagMap;
        private final TagIndex mTagIndex;
        private final SummaryManager mSummaryMgr;
        private final TermExpander mWildcardTree;
        /**
         * True until the single index has been handed out.
         */
        private boolean mNext = true;

        public SafeModeIndexIterator(TagMap tagMap, TagIndex tdex, SummaryManager summaryMgr, TermExpander wildcardTree) {
            mTagMap = tagMap;
            mTagIndex = tdex;
            mSummaryMgr = summaryMgr;
            mWildcardTree = wildcardTree;
        }

        /**
         * True once the single index has been handed out.
         */
        public boolean willBlock() {
            return !mNext;
        }

        public Index nextIndex() throws InterruptedException {
            if (!mNext) {
                return null;
            }
            mNext = false;
            // An index of two docids, 0 and 1000, and no terms. Every postings query returns a
            // stream over those two docids, whatever term or range is asked for.
            Index index = new Index() {
                private LongVector lv = new LongVector();
                {
                    lv.addElement(0L);
                    lv.addElement(1000L);
                }
                public long getMinDocid() {
                    return 0;
                }
                public long getMaxDocid() {
                    return 1000;
                }
                public int getDocCount() {
                    return 2;
                }
                public int getTermCount() {
                    return 0;
                }
                public double getDensity(Term term) {
                    return 0.0;
                }
                public PostingStream getPostings(boolean contained, Term term) {
                    return LongVectorDocidStream.newInstance(lv);
                }
                public PostingStream getPostings(long lb, long ub) {
                    return LongVectorDocidStream.newInstance(lv);
                }
            };
            // Wrapped as a non-sdi index with the iterator's tag map, tag index, summary manager
            // and wildcard tree.
            return new SimpleIndex(index, mTagMap, mTagIndex, mSummaryMgr, mWildcardTree, false);
        }

        /**
         * Holds no resources, so there is nothing to close.
         */
        public void close() {
        }
    }



    /**
     * An mdi that merge could not close, together with the time it was queued.
     */
    private static class IndexClose {

        /**
         * Ten minutes, the same value as IndexCreateTask.PERIOD.
         */
        private static final int MAX_LEASE_TIME = IndexCreateTask.PERIOD;

        private MultiDocIndex mMDI;
        private long mTimestamp;

        public IndexClose(MultiDocIndex mdi) {
            mMDI = mdi;
            mTimestamp = System.currentTimeMillis();
        }

        /**
         * Within the lease, only safeClose is tried and its result returned. After it, close is
         * called and true returned. With IndexDeleteTask running every minute, an mdi queued at
         * minute 0 is closed by force at the first run after minute 10.
         */
        public boolean close() {
            if (System.currentTimeMillis() - mTimestamp > MAX_LEASE_TIME) {
                mMDI.close();
                return true;
            } else {
                return mMDI.safeClose();
            }
        }
    }
}
