/*
 * Opens one mail repository directory and presents it to the application as a DocumentStore: it
 * reads and saves messages, contacts and calendar events, manages tags, rules, queries and
 * configuration files. Long-running work such as download, import, export, queries, backup, purge
 * and subscriptions is set up on the caller's thread. It is then registered as an operation in the
 * shared OperationPool under this store and run on its own thread, so close() can find and cancel
 * whatever is still pending. Synchronous changes wrap repository calls in beginTransaction/commit.
 * The static factory classes at the end bind the repository's manager slots to the concrete
 * address, document, index, summary and tag managers.
 */
package st.ata.mc.applimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

import st.ata.io.FileUtils;
import st.ata.io.SXConfig;
import st.ata.mc.addressmgr.AddressManagerImpl;
import st.ata.mc.appl.Accounts;
import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.InUseException;
import st.ata.mc.appl.Operation;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.appl.RefinedQuery;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.bgtasks.Task;
import st.ata.mc.bgtasks.TaskListener;
import st.ata.mc.bgtasks.TaskManager;
import st.ata.mc.calendar.Event;
import st.ata.mc.calendar.InvalidFormatException;
import st.ata.mc.calendar.Time;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactImpl;
import st.ata.mc.contact.ContactUtil;
import st.ata.mc.documentmgr.DocumentManagerImpl;
import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.error.FormatException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.Exporter;
import st.ata.mc.exim.SaveCalImporter;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.calendar.sync.ICalendarRepository;
import st.ata.mc.exim.vcf.VCFUtil;
import st.ata.mc.filemgr.FileManagerImpl;
import st.ata.mc.filter.Filter;
import st.ata.mc.filter.Parser;
import st.ata.mc.filter.SimpleTaggingFilter;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.indexmgr.SimpleIndexManager;
import st.ata.mc.repository.AddressManager;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.MasterPageFile;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.RebuilderFactory;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.RepositoryImpl;
import st.ata.mc.repository.ResourceManagerFactory;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.summarymgr.SummaryManagerImpl;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.mc.tagmgr.TagManagerImpl;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.DiskUtil;
import st.ata.util.FileUtil;
import st.ata.util.HashtableAList;
import st.ata.util.KT;
import st.ata.util.LongVector;
import st.ata.util.Preferences;
import st.ata.util.RegexFileFilter;
import st.ata.util.SafeMode;
import st.ata.util.SpamFuAdapter;
import st.ata.util.SpamFuException;
import st.ata.util.Text;
import st.ata.util.X;

/**
 * Each instance owns one open Repository from construction until close(). Most public methods log
 * a RuntimeException at SEVERE and rethrow the same object, so callers still see the original
 * exception type and disposition.
 */
class DocumentStoreImpl implements DocumentStore
{
    /**
     * Used as the prefix of every X.testFailure key, for example CLASSNAME +
     * ".backup.failure.runtime", and of the system properties runQuery and runExpandedQuery read
     * to force a syntax error.
     */
    private static final String CLASSNAME = DocumentStoreImpl.class.getName();

    private static final Logger LOGGER    = Logger.getLogger(CLASSNAME);
    /**
     * Preferences file inside the store directory; the constructor loads it into sPrefs and
     * delete() removes it along with the managers' files.
     */
    private static final String FNAME_SYSTEM_PREFS = "System.prefs";
    private final ApplicationImpl mApplication;
    private final DebugPluginManager mPluginManager;
    private final Repository      mRepository;
    private final UndoRedo        mUndoRedo;
    private final AddressResolver mAddressResolver;
    private final AccountsImpl    mAccounts;
    private final File            mDocStoreDirectory;
    /**
     * Shared with the application; operations are added with this store as owner, which is what
     * lets close() collect them with getAllOperations(this) and removeAll(this).
     */
    private final OperationPool   mPool;
    /**
     * Compiled rules keyed by rule id, filled by setRule and read by getFilter; an unknown id
     * yields null. Hashtable synchronizes each put and get, so setRule may run while a download
     * thread reads a filter.
     */
    private final Hashtable<String, Filter> mFilters = new Hashtable();

    /**
     * Monitor that synchronousSaveDoc waits on while the batch insert has not yet flagged every
     * item as processed.
     */
    private final Object          mDoneLock        = new Object();

    private static final String   PLUGINS_DIR = "plugins";

    /**
     * Static, so every constructor replaces it; ApplResourceManagerFactory.openAddressManager
     * reads whichever store's System.prefs was loaded last.
     */
    private static Preferences    sPrefs;

    /**
     * Return codes of exists(); IN_USE wins over the others because the in-use check runs first.
     */
    public static final int       DOES_NOT_EXIST = 0;
    public static final int       EXISTS         = 1;
    public static final int       DONT_KNOW      = 2;
    public static final int       IN_USE         = 3;

    /**
     * Tag that checkPurged looks for; any document carrying it is refused with a
     * MailClientException by the read paths that call checkPurged.
     */
    private static final String   PURGED         = "purged";

    /**
     * Single parser for the name.csx configuration files, shared by all instances and used through
     * getConfig and setConfig.
     */
    private static final SXConfig mConfigParser  = new SXConfig();

    /**
     * Case-folding normalizer shared by the query paths (runQuery, runQueryCounter, checkQuery,
     * applyRule, purge, download); the one-argument getDocids builds a fresh normalizer instead.
     */
    private static final FilterTokenListener mQueryNormalizer = new CaseFolderTokenListener(null);

    //
    // Init and shutdown
    //

    /**
     * Called to construct one of these facade objects to talk to the document
     * store and supporting data and services.
     *
     * @param app This document store facade will allow callbacks to the
     *            application through the reference. The most notable of these
     *            methods is #repositoryClosed
     *
     * @param dir The path to the mail document store for this profile
     * @param pool An application provided OperationPool to aid in coordination
     *
     * @throws InUseException In case the repository is already opened by
     * another instance.
     */
    public DocumentStoreImpl(ApplicationImpl app, File dir, OperationPool pool)
        throws InUseException
    {
        mApplication   = app;
        mDocStoreDirectory = dir;
        mPool = pool;

        LOGGER.info("document store on " + dir.getPath() + " has " +
                    DiskUtil.availableDiskSpace(dir.getPath()) + " available");

        // sPrefs is assigned before RepositoryImpl.open receives the resource factory, whose
        // openAddressManager reads the invalidation periods from sPrefs.
        File prefsFile = new File(dir, FNAME_SYSTEM_PREFS);
        sPrefs = new Preferences(prefsFile);
        // This normalizer goes into the resource factory; openIndexManager refuses to run without
        // one, so the two-argument factory constructor is needed here.
        FilterTokenListener norm = new CaseFolderTokenListener(null);
        ResourceManagerFactory rmf = new ApplResourceManagerFactory(norm);
        RebuilderFactory rbf = new ApplRebuilderFactory();
        // The repository layer's InUseException is rethrown as the application-level
        // InUseException with the same message, which is the only checked exception the
        // constructor declares.
        try {
            mRepository = RepositoryImpl.open(dir, rbf, rmf);
        } catch(st.ata.mc.repository.InUseException e) {
            throw new InUseException(e.getMessage());
        }

        // UndoRedo and the plugin manager both take mRepository, so they can only be built after
        // open succeeded.
        mUndoRedo   = new UndoRedo(mRepository);
        mPluginManager = new DebugPluginManager(new File(mDocStoreDirectory,
                                                         PLUGINS_DIR).getAbsolutePath(), mRepository);
        
        mRepository.registerFixupCallback(new RecurrenceFixup(mRepository));

        // Background tasks run unless System.prefs sets enableBackgroundTasks to false;
        // DocMgrTaskListener turns each running task into a pooled operation that close() can
        // cancel.
        if(sPrefs.getBoolean("enableBackgroundTasks", true)) {
            LOGGER.info("Starting TaskManager");
            TaskManager.start(new DocMgrTaskListener());
        }
        // AccountsImpl and AddressResolver receive this while the constructor is still running; by
        // this point every other final field, including the open repository, has been assigned.
        mAccounts = new AccountsImpl(this);
        mAddressResolver = new AddressResolver(this);
        
    }

    /**
     * Static check of a repository directory that this process has not opened; an open repository
     * raises InUseException. The operation is added to the pool without an owning store, so
     * close() on some other store does not cancel it.
     */
    public static Operation check(File rep, String context, Object clientData, OperationPool pool) throws InUseException
    {
        ProgressOperationImpl po = new ProgressOperationImpl(8, context, clientData, pool);
        try {

            // The no-argument resource factory is used here, so it carries no normalizer.
            CancelListener cl = RepositoryImpl.check(rep.getAbsolutePath(), po, new ApplRebuilderFactory(), new ApplResourceManagerFactory());
            po.setCancelListener(cl);
        } catch(st.ata.mc.repository.InUseException e) {
            throw new InUseException(e.getMessage());
        }
        pool.add(po);
        return po;

    }

    /**
     * Same shape as check(), but runs RepositoryImpl.rebuild and supplies only a rebuilder
     * factory; the returned CancelListener lets the operation stop the rebuild.
     */
    public static Operation rebuild(File rep, String context, Object clientData, OperationPool pool) throws InUseException
    {
        ProgressOperationImpl po = new ProgressOperationImpl(9, context, clientData, pool);
        try {

            CancelListener cl = RepositoryImpl.rebuild(rep.getAbsolutePath(), po, new ApplRebuilderFactory());
            po.setCancelListener(cl);
        } catch(st.ata.mc.repository.InUseException e) {
            throw new InUseException(e.getMessage());
        }
        pool.add(po);
        return po;

    }

    /**
     * Collects the backup manager of each of the five manager kinds for dir; the HashSet carries
     * no order, so Backup must not depend on one.
     */
    static Set getBackupManagers(File dir)
    {
        Set result = new HashSet();

        result.add(AddressManagerImpl.getBackupManager(dir));
        result.add(DocumentManagerImpl.getBackupManager(dir));
        result.add(SimpleIndexManager.getBackupManager(dir));
        result.add(SummaryManagerImpl.getBackupManager(dir));
        result.add(TagManagerImpl.getBackupManager(dir));

        return result;
    }

    /**
     * Copies the repository on a low-priority KT thread and reports progress through the returned
     * operation. The test-failure hook sits outside the try, so an injected failure escapes
     * unwrapped.
     */
    public static Operation backup(File rep, String context, Object clientData, OperationPool pool)
    {
        LOGGER.info("Backing up repository " + rep);
        X.testFailure(CLASSNAME + ".backup.failure.runtime"); // for unit tests

        // The backup runs under a KillableCoordinatorImpl, so cancelling the operation reaches the
        // coordinator and through it the registered peer thread.
        ProgressOperationImpl po = new ProgressOperationImpl(30, context, clientData, pool);

        try {

            KillableCoordinatorImpl coord = new KillableCoordinatorImpl(po);
            // Free space is measured on the volume that holds the repository itself and handed to
            // Backup.create.
            long freeDiskSpace = DiskUtil.availableDiskSpace(rep.getAbsolutePath());
            Backup backup = Backup.create(rep, coord, freeDiskSpace, getBackupManagers(rep));

            // The peer is registered and the cancel listener set before the operation enters the
            // pool, and the thread starts last, so a cancel issued as soon as the operation is
            // visible already has a thread to reach.
            KT backupThread = new KT(backup, "Backup");
            backupThread.setPriority(Thread.MIN_PRIORITY);
            coord.addPeer(backupThread, backup);

            po.setCancelListener(coord);
            pool.add(po);

            backupThread.start();
        } catch(MailClientException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize backup", e);
            throw e;
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize backup", e);
            throw new MailClientException(1, "Unable to initialize backup", e);
        }

        return po;
    }

    /**
     * Collects the migration manager of each of the five manager kinds for dir, the set
     * migrationNeeded and migrate pass to the repository layer.
     */
    static Set getMigrationManagers(File dir)
    {
        Set result = new HashSet();

        result.add(AddressManagerImpl.getMigrationManager(dir));
        result.add(DocumentManagerImpl.getMigrationManager(dir));
        result.add(SimpleIndexManager.getMigrationManager(dir));
        result.add(SummaryManagerImpl.getMigrationManager(dir));
        result.add(TagManagerImpl.getMigrationManager(dir));

        return result;
    }

    /**
     * Returns RepositoryImpl's int result for the five migration managers unchanged.
     */
    public static int migrationNeeded(File rep)
    {
        return RepositoryImpl.migrationNeeded(rep, getMigrationManagers(rep));
    }

    /**
     * Same structure and error handling as backup(), with Migrate as the runnable; it also runs at
     * MIN_PRIORITY on a KT thread under a killable coordinator.
     */
    public static Operation migrate(File rep, String context, Object clientData, OperationPool pool)
    {
        LOGGER.info("Migrating up repository " + rep);
        X.testFailure(CLASSNAME + ".migrate.failure.runtime"); // for unit tests

        ProgressOperationImpl po = new ProgressOperationImpl(31, context, clientData, pool);

        try {

            KillableCoordinatorImpl coord = new KillableCoordinatorImpl(po);
            long freeDiskSpace = DiskUtil.availableDiskSpace(rep.getAbsolutePath());
            Migrate migrate = Migrate.create(rep, coord, freeDiskSpace, getMigrationManagers(rep));

            KT migrateThread = new KT(migrate, "Migrate");
            migrateThread.setPriority(Thread.MIN_PRIORITY);
            coord.addPeer(migrateThread, migrate);

            po.setCancelListener(coord);
            pool.add(po);

            migrateThread.start();
        } catch(MailClientException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize migrate", e);
            throw e;
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize migrate", e);
            throw new MailClientException(1, "Unable to initialize migrate", e);
        }

        return po;
    }

    /**
     * Creates an empty repository in dataStoreDir using the no-argument resource factory, which
     * has no normalizer.
     */
    public static void create(File dataStoreDir)
    {
        ResourceManagerFactory rmf = new ApplResourceManagerFactory();
        RepositoryImpl.create(dataStoreDir, rmf);
    }

    /**
     * Removes each manager's files, then the master page file, the prefs file and every .csx file.
     * A failure in any step throws and the steps after it do not run.
     */
    public static void delete(File rep)
    {
        LOGGER.info("Deleting repository in directory \"" + rep.getAbsolutePath()+"\"");
        try {
            X.testFailure(CLASSNAME + ".delete.failure.runtime"); // for unit tests
            SummaryManagerImpl.delete(rep);
            TagManagerImpl.delete(rep);
            DocumentManagerImpl.delete(rep);
            RepositoryImpl.delete(rep);
            SimpleIndexManager.delete(rep);
            AddressManagerImpl.delete(rep);

            // A false return from MasterPageFile.delete becomes a MailClientException with
            // disposition 0, which stops deletion before the prefs and config files.
            if(MasterPageFile.delete(rep) != true) {
                throw new MailClientException(0, "Unable to delete master pf in "
                                              + rep.getPath());
            }

            // delete prefs if it exists.
            FileUtils.checkedDelete(new File(rep, FNAME_SYSTEM_PREFS));

            // delete any csx files from the repository
            File[] csxFiles = rep.listFiles(RegexFileFilter.getNameFilter(".*\\.csx"));
            for (int i = 0; i < csxFiles.length; i++) {
                FileUtils.checkedDelete(csxFiles[i]);
            }
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error deleting repository in directory \"" + rep.getAbsolutePath()+"\"", e);
            throw e;
        }
    }

    /**
     * Verifiy that the document store exists in the following ways:
     *  1. The repository and the MasterPageFile show that they exist.
     *  2. The repository and the MasterPageFile are not currently open
     *
     * @param rep The path to the mail document store for this profile
     *
     * @return EXISTS, DOES_NOT_EXIST, DONT_KNOW or IN_USE
     */
    public static int exists(File rep)
    {
        // The in-use check comes before the existence checks, so an open repository reports IN_USE
        // even if its files are incomplete; an IOException from that check becomes a
        // RuntimeException through X.toRTE.
        if(rep.exists() && rep.isDirectory()) {
            int count = 0;

            try {
                RepositoryImpl.validateNotInUse(rep);
            } catch(st.ata.mc.repository.InUseException e) {
                return IN_USE;
            } catch(IOException e) {
                throw X.toRTE(e);	      
            }

            if(RepositoryImpl.exists(rep)) {
                count++;
            }

            if(MasterPageFile.exists(rep)) {
                count++;
            }

            // Two independent signals are counted: both present gives EXISTS, neither gives
            // DOES_NOT_EXIST, and one alone gives DONT_KNOW. For example, a repository present
            // with no master page file counts 1 and returns DONT_KNOW.
            return count == 0 ? DOES_NOT_EXIST : (count == 2 ? EXISTS : DONT_KNOW);
        }
        // A path that is missing or is a plain file is an error here, not DOES_NOT_EXIST.
        throw new RuntimeException("Invalid or non-existent folder " + rep.getAbsolutePath());
    }

    /**
     * The shutdown method of the facade layer must be called before the main
     * application exits.
     */
    public void close()
    {
        Operation[] os;

        //
        // Shut down the task manager
        //

        TaskManager.abort();

        //
        // Call abort() in the TaskManager before checking pending operations.
        //
        // Close all operations pending in our pool
        //

        os = mPool.getAllOperations(this);
        // Every operation this store still owns is logged at WARNING and cancelled before the
        // repository closes, so no worker keeps using a closed repository through this store.
        for(int i = 0; i < os.length; ++i) {
            if(LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("Operation " + os[i].getContext() + " was not completed");
            }

            os[i].cancel();
        }

        // The pool entries go first, then the repository closes, and only then is the application
        // told, so repositoryClosed sees a store with nothing pending.
        mPool.removeAll(this);

        //
        // Close the repository
        //

        mRepository.close();

        //
        // Notify the application that we are done
        //

        mApplication.repositoryClosed(this);

        // SpamFu is closed only when it was loaded; a SpamFuException is ignored so that close()
        // still returns normally after the repository is already closed.
        try{
            if(SpamFuAdapter.isLoaded()){
                SpamFuAdapter.getInstance().close();
            }	
        }catch(SpamFuException e){
            //no need to do anything here.
        }
    }

    /**
     * Get the path of the document store.
     *
     * @return the absolute path of this document store
     */
    public String getPath()
    {
        return mDocStoreDirectory.getAbsolutePath();
    }
    //
    // Various features
    //

    /**
     * The user's addresses, in comparison to other addresses in a conversation,
     * are chiefly responsible for determining the direction of a message; i.e.,
     * whether it was sent or received by the user. These properties of the
     * repository allow one to get / set the addresses that belong to the user.
     *
     * @return The user's (full) email addresses
     */
    public String[] getMeList()
    {
        // The "me" addresses are held by the repository, so they persist with this store rather
        // than with the application.
        X.testFailure(CLASSNAME + ".getmelist.failure.runtime"); // for unit tests
        return mRepository.getMeList();
    }

    /**
     * See getMeList.
     */
    public void setMeList(String[] meList, boolean[] delete)
    {
        X.testFailure(CLASSNAME + ".setmelist.failure.runtime"); // for unit tests
        mRepository.setMeList(meList, delete);
    }

    //
    // Directly reading and writing from the document store.
    //

    public Contact getContact(String docid)
    {
        // The purge check runs first: a purged document fails with MailClientException, and an
        // unknown docid is turned into a MailClientException by throwMCEContinue.
        try {

            X.testFailure(CLASSNAME + ".getcontact.failure.runtime"); // for unit tests
            try {
                checkPurged(parseDocid(docid));
            } catch(UnknownDocumentException e){
                e.throwMCEContinue();
            }

            // An empty part id selects the top-level document.
            AList list = getPart(docid, new int[0]);

            try{
                String doctype = list.getString("doctype");

                // Only a stored contact document is accepted here; the digest filename goes into
                // the error message when the list has one as a string, otherwise "<unavailable>".
                if (! doctype.equals("contact")) {
                    String digestFilename;
                    if (list.getType("_digestFilename") == AList.T_STRING) {
                        digestFilename = list.getString("_digestFilename");
                    }
                    else {
                        digestFilename =
                            "<unavailable>";
                    }
                    throw new MailClientException(1, "Invalid contact information (docid:"
                                                  + docid
                                                  + " doctype:"
                                                  + doctype
                                                  + " digestFilename:"
                                                  + digestFilename + ")");
                }

                InputStream is = list.getInputStream("Body");

                Contact result = new ContactImpl(this, docid, is);
                // The first tag starting with "$A_" names the address book; for example "$A_Work"
                // sets "Work", and any later "$A_" tags are ignored.
                String[] tags = getTags(docid);
                for(int i=0; i<tags.length; i++){
                    if(tags[i] != null && tags[i].startsWith("$A_")){
                        // only the first addressbook tag is used
                        result.setAddressBook(tags[i].substring(3));
                        break;
                    }
                }
                // The finally block closes the part list after the contact has been built from its
                // Body stream.
                return result;
            } finally { list.close(); }
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE,"Error getting contact docid = "+docid + ": ", e);
            throw e;
        }
    }

    /**
     * Builds a debug string for log messages; {1, 2} gives "[1, 2, ]" with a trailing separator,
     * and an empty array gives "[]".
     */
    private String toString(int partid[])
    {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        for(int i=0; i<partid.length; i++) {
            sb.append(partid[i]); sb.append(", ");
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Reads a contact from a document part, such as a vCard attached to a message, and returns it
     * without an address book.
     */
    public Contact getContact(String docid, int partid[])
    {
        try {
            X.testFailure(CLASSNAME + ".getcontact.failure.runtime"); // for unit tests
            try {
                checkPurged(parseDocid(docid));
            } catch(UnknownDocumentException e){
                e.throwMCEContinue();
            }
            AList list = getPart(docid, partid);

            try{
                String doctype = list.getString("doctype");
                String mtype  = "<unknown>";

                if(list.getType("Media-Type") == AList.T_STRING) {
                    mtype = list.getString("Media-Type");
                }
                String msubtype  = "<unknown>";
                if(list.getType("Media-Subtype") == AList.T_STRING) {
                    msubtype = list.getString("Media-Subtype");
                }

                // Three forms are accepted: a contact document, or a part of a message/rfc822
                // document typed application/vcf or text/x-vcard; a missing Media-Type or
                // Media-Subtype reads as "<unknown>" and fails the last two tests.
                if (!(doctype.equals("contact")) &&
                    !((doctype.equals("message/rfc822")) &&
                      mtype.equals("application") &&
                      msubtype.equals("vcf")) &&
                    !((doctype.equals("message/rfc822")) &&
                      mtype.equals("text") &&
                      msubtype.equals("x-vcard"))) {
                    String digestFilename;
                    if (list.getType("_digestFilename") == AList.T_STRING) {
                        digestFilename = list.getString("_digestFilename");
                    }
                    else {
                        digestFilename =
                            "<unavailable>";
                    }
                    throw new MailClientException(1, "Invalid contact information (docid:"
                                                  + docid
                                                  + " doctype:"
                                                  + doctype
                                                  + " digestFilename:"
                                                  + digestFilename + ")");
                }

                InputStream is = list.getInputStream("Body");
                // A null docid is passed, so the contact is not tied to any stored document even
                // though it came from one.
                return new ContactImpl(this, null, is);
            } finally { list.close(); }
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE,"Error getting contact docid = "+docid + "partid = "+toString(partid) + ": ", e);
            throw e;
        }
    }

    /**
     * Returns the iCalendar text of a calendar document or of a calendar-typed part of a message.
     */
    public String getCalStream(String docid, int partid[]) {

        try {
            X.testFailure(CLASSNAME + ".getcalstream.failure.runtime"); // for unit tests
            try {
                checkPurged(parseDocid(docid));
            }
            catch (UnknownDocumentException e) {
                e.throwMCEContinue();
            }
            AList list = getPart(docid, partid);

            try {

                String doctype = list.getString("doctype");
                String mtype  = "<unknown>";

                if(list.getType("Media-Type") == AList.T_STRING) {
                    mtype = list.getString("Media-Type");
                }

                String msubtype  = "<unknown>";
                if(list.getType("Media-Subtype") == AList.T_STRING) {
                    msubtype = list.getString("Media-Subtype");
                }

                // Accepted forms: a calendar document, or a message/rfc822 part typed
                // application/octet-stream or text/calendar; anything else raises
                // MailClientException with the digest filename.
                if (!(doctype.equals("calendar")) &&
                    !((doctype.equals("message/rfc822")) &&
                      mtype.equals("application") &&
                      msubtype.equals("octet-stream")) &&
                    !((doctype.equals("message/rfc822")) &&
                      mtype.equals("text") &&
                      msubtype.equals("calendar"))) {
                    String digestFilename;
                    if (list.getType("_digestFilename") == AList.T_STRING) {
                        digestFilename = list.getString("_digestFilename");
                    }
                    else {
                        digestFilename =
                            "<unavailable>";
                    }
                    throw new MailClientException(1, "Invalid calendar information (docid:"
                                                  + docid
                                                  + " doctype:"
                                                  + doctype
                                                  + " digestFilename:"
                                                  + digestFilename + ")");
                }

                InputStream is = list.getInputStream("Body");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int nRead = -1;
                // The Body stream is copied in 512-byte chunks into memory before decoding, so the
                // whole event is held as bytes first.
                byte[] vCal = new byte[512];

                try {
                    while((nRead = is.read(vCal)) != -1) {
                        bos.write(vCal,0,nRead);
                    }
                    bos.close();
                    // The body is decoded as UTF-8. If reading fails, "" is returned instead of
                    // an exception.
                    return bos.toString("UTF-8");
                }
                catch(IOException e) {
                    LOGGER.log(Level.WARNING, "Unable to read CalEvent data", e);
                    return "";
                }

            } finally {
                list.close();
            }
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE,"Error getting calEvent docid = "+docid + "partid = "+toString(partid) + ": ", e);
            throw e;
        }
    }

    /**
     * Deletion only adds the "extinct" tag, which purge() later acts on; the four-argument
     * modifyTags is used, so no undo entry is recorded.
     */
    public void deleteContact(String docid) {
        X.testFailure(CLASSNAME + ".deletecontact.failure.runtime"); // for unit tests
        modifyTags(new String[] { docid }, new String[] { "extinct" }, new String[0]);
    }

    /**
     * The new contact is not stored until it is saved.
     */
    public Contact newContact()
    {
        X.testFailure(CLASSNAME + ".newcontact.failure.runtime"); // for unit tests
        return new ContactImpl(this);
    }

    public boolean isAliasAssigned(String alias)
    {
        return mAddressResolver.isAliasAssigned(alias);
    }

    public AList expandAlias(String alias)
    {
        return mAddressResolver.expandAlias(alias);
    }

    public boolean isValidListMember(String listName, String memberName)
    {
        return mAddressResolver.isValidListMember(listName, memberName);
    }

    public String[] resolveToDocids(String name)
    {
        return mAddressResolver.resolveToDocids(name);
    }

    public void noteAddrCompletion(String prefix, String[] otherAddrs, String addr)
    {
        mRepository.noteAddressCompletion(prefix, otherAddrs, addr);
    }

    /**
     * The docid string must parse as a long; anything else becomes a MailClientException from
     * parseDocid.
     */
    public void noteAddressUsed(String addr, String docid)
    {
        mRepository.noteAddressUsed(addr, parseDocid(docid));
    }

    public Accounts getAccounts()
    {
        return mAccounts;
    }

    /**
     * Package-private lookup that returns null, rather than throwing, when the repository has no
     * summary for the docid; a malformed docid still throws.
     */
    SummaryImpl getSummary(String docid)
    {
        long ldocid = parseDocid(docid);

        try {

            SummaryRec rec = mRepository.getSummaryRec(ldocid);
            return new SummaryImpl(rec, mRepository);

        } catch(UnknownDocumentException e) {

            //
            // No summary is known for this document.
            //

            return null;
        }
    }

    public Text getRawSummary(String docid)
    {
        X.testFailure(CLASSNAME + ".getrawsummary.failure.runtime"); // for unit tests

        long did = parseDocid(docid);
        return mRepository.getRawSummary(did);
    }

    /**
     * All docids are parsed before the repository is called, so one malformed id fails the whole
     * call without a partial read.
     */
    public Text[] getRawSummary(String docids[])
    {
        X.testFailure(CLASSNAME + ".getrawsummary.failure.runtime"); // for unit tests

        long dids[] = new long[docids.length];
        for(int i=0; i<dids.length; i++) {
            dids[i] = parseDocid(docids[i]);
        }

        return mRepository.getRawSummary(dids, 0, dids.length);
    }


    /**
     * Fetches summaries in bulk. Summaries of regular and synthetic docids
     * are returned concatenated in one byte array.
     */

    public byte[] getBulkSummary(String[] docids)
    {
        X.testFailure(CLASSNAME + ".getbulksummary.failure.runtime"); // for unit tests

        // Synthetic docids (computed by Events) and stored docids are fetched separately, since
        // only stored ones have repository summaries.
        Vector<String> regulars = new Vector<String>();
        Vector<Events.SyntheticDocid> synths = new Vector<Events.SyntheticDocid>();

        // Separate out the real and synthetic docids.

        for(int i=0; i<docids.length; i++) {
            String docid = docids[i];

            if(Events.isSynthetic(docid)) {
                synths.add(new Events.SyntheticDocid(docid));
            } else {
                regulars.add(docid);
            }
        }

        // Now get the separate summaries

        byte[] regular = null;
        if(regulars.size() != 0) {
            long dids[] = new long[regulars.size()];
            for(int i=0; i<dids.length; i++) {
                // Regular docids are parsed with Long.parseLong directly, so a malformed one
                // surfaces as NumberFormatException rather than MailClientException.
                dids[i] = Long.parseLong(regulars.elementAt(i));
            }

            regular = mRepository.getBulkSummary(dids);
        }

        Text synth = null;
        if(synths.size() != 0) {
            synth = Events.getSyntheticSummary(mRepository, (Events.SyntheticDocid[])synths.toArray(new Events.SyntheticDocid[synths.size()]));
        }

        // Finally return the combined list
        if((synth == null) || (synth.length() == 0)) {
            return (regular == null) ? new byte[0] : regular;
        }

        if(regular == null) {
            return ((Text)synth).getBytes();
        }

        // Regular bytes come first, then synthetic ones copied from synth.buf starting at
        // synth.start. For example 40 regular bytes and a 12-byte synthetic summary give a 52-byte
        // array with the synthetic data at offsets 40 to 51.
        byte merged[] = new byte[regular.length +synth.length()];
        System.arraycopy(regular, 0, merged, 0, regular.length);
        System.arraycopy(synth.buf,synth.start,merged, regular.length, synth.length());

        return merged;
    }


    /**
     * Saves the given iCalendar data over the main recurrence of uid, if
     * that recurrence exists.
     */

     public void saveRecurrence(String uid, String data) {
        // A docid of zero or less means no main recurrence was found for uid, and the data is
        // dropped without an error.
        long docid = Events.getRecurrenceDocid(mRepository, uid);
        if (docid > 0) {
            saveEvent(String.valueOf(docid), data);
        }
     }


    /**
     *
     * This api constructs a local or URL based free/busy retriever and runs it in a different operation thread.
     *
     */
    public Operation getBusyInfo(String displayname, String emailid, String docid, long before, String context, Object clientData)
    {
        // Refused in safe mode before anything is created or added to the pool.
        if(SafeMode.safeMode()) {
                throw new MailClientException(1, "Busy retrieval not supported in safe mode");
        }          
        LOGGER.info("Getting busy information");
        
        X.testFailure(CLASSNAME + ".getbusyinfo.failure.runtime"); // for unit tests        
        ProgressOperationImpl po = new ProgressOperationImpl(29,
                                                             context, clientData,
                                                             mPool);
        try {
            KillableCoordinatorImpl coord = new KillableCoordinatorImpl(po);
            FreeBusy freebusy = null;
            // An empty docid means the busy times are computed locally from this repository for
            // emailid; otherwise they are fetched from the location and credentials in the
            // contact's free/busy property.
            if(docid.equals("")) {
                freebusy = LocalFreeBusy.create(mRepository, this, emailid, before, coord);        
            }else{
                Contact contact = getContact(docid);
                ContactUtil.FreeBusyInformation fbInfo = ContactUtil.getFreeBusyProperty(contact);
                String location   = fbInfo.location;
                String username   = fbInfo.username;
                String password   = fbInfo.password;
                freebusy = URLFreeBusy.create(location, username, password, before, coord);
            }
            KT freebusyThread            = new KT(freebusy,            "FreeBusy");
            // The priority can be set with the freebusyPriority system property and defaults to
            // MIN_PRIORITY.
            freebusyThread.setPriority(Integer.getInteger("freebusyPriority", Thread.MIN_PRIORITY));
            
            coord.addPeer(freebusyThread,            freebusy);
            
            po.setCancelListener(coord);
            mPool.add(po, this);
            
            freebusyThread.start();
        } catch(MailClientException e) {
            LOGGER.log(Level.SEVERE, "Unable to get busy info", e);
            throw e;
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unable to get busy information", e);
            throw new MailClientException(1, "Unable to get busy information",e);
        }        
        return po;
    }
    
    /**
     *
     * This api constructs a Download object and runs a thread. The filter applied on insert
     * is the one named by the account's filterid
     */
    public Operation downloadDocuments(String account, AList acnt, String context,
                                       Object clientData) {
        // Fetches mail for one account and feeds it through a queue pipeline: Download fills a
        // queue, an optional SpamFu stage moves items to a sibling queue, and Insert commits them
        // to the repository.
        if(SafeMode.safeMode()) {
            throw new MailClientException(1, "Download not supported in safe mode, go offline");
        }
        LOGGER.info("Downloading messages");
        X.testFailure(CLASSNAME + ".downloaddocuments.failure.runtime"); // for unit tests
        ProgressOperationImpl po = new ProgressOperationImpl(2,
                                                             context, clientData,
                                                             mPool);
        try {

            // Note that the filter argument is a single applyRule name
            // NOT aggregateFilter name. For example for incoming mail after the filter has been applied
            // it needs to be marked as read and put into the spam collection tag
            Filter filter =acnt.getType("filterid") == AList.T_STRING ? getFilter(acnt.getString("filterid")) : null;

            String accountName = acnt.getType("profile") == AList.T_STRING ?
                acnt.getString("profile") : "";
            // The deleted-on-server exclusion applies only when the account has a non-empty
            // profile and its name is pop3 or imap, ignoring case.
            if(accountName.equals("") || ! (acnt.getString("name").equalsIgnoreCase("pop3") ||
                acnt.getString("name").equalsIgnoreCase("imap"))) {
                // no deletion of flagged messages if
                // no account name, or
                // account name is other than pop3, or imap
            } else {
                // nothing that has been marked for delete for this account should be downloaded
                String[] uids = null;
                long[] docids = null;
                try {
                    // For profile "home" the query is "tag:$P_home tag:deleteFromServer",
                    // selecting documents of that account that are marked for deletion from the
                    // server.
                    String query = "tag:" + "$P_" +
                        accountName;
                    query +=  " tag:" + "deleteFromServer";
                    long[] docids1 = null;
                    docids1 = getDocids(query, mQueryNormalizer);

                    // exclude tagged messages
                    int uidLength = 0;
                    uidLength += (docids1 != null) ? docids1.length : 0;
                    uids = new String[uidLength];
                    docids = new long[uidLength];
                    // uids[i] and docids[i] refer to the same document, so Download receives two
                    // parallel arrays of equal length.
                    for(int i = 0; (docids1 != null) && (i < docids1.length); ++i) {
                        uids[i] = mRepository.getProperties(docids1[i]).getProperty("uid");
                        docids[i] = docids1[i];
                    }
                } catch(InterruptedException e1) {
                    LOGGER.fine("Download cancel interrupted");
                    return po; // not added to pool, not started
                }
                // The two arrays are put into acnt only when at least one marked document was
                // found; otherwise acnt is left without DeletedUids and DeletedDocids.
                if (uids == null || uids.length == 0) {
                    // get all
                } else {
                    acnt.putStringArray("DeletedUids", uids);
                    acnt.putLongArray("DeletedDocids", docids);
                }
            }
            // For an rss account the store path is added under "docstore" so the feed importer can
            // find its configuration.
            if(acnt.getString("name").equalsIgnoreCase("rss")) {
                // get the feed confog here to the acnt list and pass it to downloads feedimport to display total number
                // of messages fetched on statusbar
                acnt.putString("docstore", mDocStoreDirectory.getPath());
                LOGGER.info("equalsIgnoreCase(\"rss\"))");
            }

            KillableCoordinatorImpl coord = new KillableCoordinatorImpl(po); 
            //setup the pipeline

            //source to the spam fu
            WPMailItemQueue sourceQueue = new WPMailItemQueue();
            //spam Fu to insertQueue
            WPMailItemQueue destQueue = sourceQueue;

            boolean checkForSpam = false;
            //it is possible that some accounts may need access to this... but for now this should be ok..
            if(acnt.getType("Use-Spam-Check") == AList.T_INT && acnt.getInt("Use-Spam-Check") == 1) {
                checkForSpam = true;
            }

            // we need a property to override this for tests
            if(Boolean.getBoolean("spamfu.ignore")) { 
                checkForSpam = false;
            }

            // Size limit handed to SpamFu, 99000 unless the spamfu.maxSpamSize property overrides
            // it.
            int maxSpamSize = Integer.getInteger("spamfu.maxSpamSize", 99000);

            long freeDiskSpace = DiskUtil.availableDiskSpace(mDocStoreDirectory.getAbsolutePath());
            Download        downloader    = Download.create(acnt, sourceQueue, mRepository, coord, freeDiskSpace);
            KT downloadThread = new KT(downloader, "Downloader");
            downloadThread.setPriority(Integer.getInteger("downloadPriority", Thread.NORM_PRIORITY -2));
            TagStrategy tagStrategy = downloader.getTagStrategy();
            KT  spamfuThread = null;
            // SpamFu is added only when requested and available; its thread joins the coordinator
            // so cancelling the operation reaches it too.
            if(checkForSpam && SpamFu.isAvailable()) {
                destQueue = sourceQueue.createSibling();
                SpamFu spamfu = SpamFu.create(sourceQueue, destQueue, coord, maxSpamSize);
                spamfuThread = new KT(spamfu,"SpamFu");
                spamfuThread.setPriority(Integer.getInteger("downloadSpamFuPriority", Thread.NORM_PRIORITY -3));
                coord.addPeer(spamfuThread, spamfu);
            }            
            Insert          inserter      = Insert.create(destQueue, 
                                                          null,
                                                          TransactionData.NEWDOC, 
                                                          tagStrategy,
                                                          Long.MIN_VALUE, // an attempt to make sure that incoming mail is always inserted.
                                                          filter, mRepository, coord);
            // Commit thresholds default to 5 items and 1024000 bytes, overridable with
            // downloadBatchCountMax and downloadBatchSizeMax.
            inserter.setCommitFrequency(Integer.getInteger("downloadBatchCountMax", 5));
            inserter.setCommitSizeBytes(Integer.getInteger("downloadBatchSizeMax", 1024000));
            
            KT insertThread = new KT(inserter, "Inserter");
            insertThread.setPriority(Integer.getInteger("downloadInsertPriority", Thread.NORM_PRIORITY -1));
                        
            coord.addPeer(downloadThread,    downloader);
            coord.addPeer(insertThread,   inserter);

            po.setCancelListener(coord);
            mPool.add(po, this);
            
            // The consumers (SpamFu, then Insert) start before the downloader, so each queue has a
            // reader running when items begin to arrive.
            if(spamfuThread !=null)
                spamfuThread.start();
            
            insertThread.start();
            downloadThread.start();

        } catch(MailClientException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize importer", e);
            throw e;
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize importer", e);
            throw new MailClientException(1, "Unable to initialize importer",e);
        }
        return po;
    }

    /**
     * Starts a thread that counts matches for several named queries at once; queries maps each key
     * to a query string and the counts are reported through the returned operation.
     */
    public Operation runQueryCounter(AList queries, String context, Object clientData) throws
        QuerySyntaxErrorException {
        LOGGER.info("Creating query counter: \"" + queries + "\"");
        HashMap map = new HashMap();

        QueryCounterOperation op = new QueryCounterOperation(context, clientData, mPool);
        try {
            X.testFailure(CLASSNAME + ".runquerycounter.failure.runtime"); // for unit tests

            Iterator itr = queries.getKeys();
            StringBuffer threadName = new StringBuffer();
            while(itr.hasNext()) {
                String key = (String)itr.next();
                String q = queries.getString(key);
                threadName.append(key + "=\"" + q + "\"" + ",");
                ParsedQuery pq;
                // Bit 2 of SafeMode.queryMode() decides whether the real query is parsed;
                // otherwise SafeMode's empty query is counted in its place.
                if((SafeMode.queryMode() & 2) != 0) {
                    pq = new ParsedQuery(q, mQueryNormalizer);
                } else {
                    pq = new ParsedQuery(SafeMode.qmEmptyQuery(), mQueryNormalizer);
                }
                map.put(key, (Object)pq);
            }
            QueryCounter qct = null;
            try {
                qct = new QueryCounter(mRepository.
                                       getIndexWatcher(), map, op);
            } catch(InterruptedException e) {
                // never seen
            }

            // The thread name lists every key and query, for example key inbox with query
            // tag:inbox gives "Query Counter: inbox="tag:inbox","; the thread is a daemon so it
            // never keeps the JVM alive.
            Thread qc = new Thread(qct, "Query Counter: " + threadName);
            qc.setDaemon(true);
            qc.setPriority(Thread.MIN_PRIORITY);

            op.setCancelListener(qct);
            mPool.add(op, this);
            qc.start();

        } catch(QuerySyntaxErrorException e) {
            // A syntax error is logged at INFO and rethrown without marking the operation failed,
            // whereas any other RuntimeException is first reported to the operation as fatal.
            LOGGER.log(Level.INFO, "Unable to process query:\"" + queries +
                       "\", reason: " + e.getMessage());
            throw e;
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error running query in Facade", e);
            op.reportFatalError(e);
            throw e;
        }
        return op;
    }


    /**
     *
     * This api constructs an Upload object and runs a thread.
     */
    public Operation uploadDocuments(String smtpServer, AList acnt, String context, Object clientData, String query) {
        // Sends documents selected by query through an Upload thread; refused in safe mode.
        if(SafeMode.safeMode()) {
            throw new MailClientException(1, "Upload not supported in safe mode, go offline");
        }        
        LOGGER.info("Uploading messages");
        ProgressOperationImpl result = new ProgressOperationImpl(3, context, clientData, mPool);
        try {

            KillableCoordinatorImpl coord = new KillableCoordinatorImpl(result);
            result.setCancelListener(coord);

            // The filter comes from the account's filterid if that is a string, else from its tags
            // entry when it has type 133, else none; it is passed to Upload inside acnt under
            // "filter".
            Filter filter = acnt.getType("filterid") == AList.T_STRING ? getFilter(acnt.getString("filterid"))
                : acnt.getType("tags") == 133 ? new SimpleTaggingFilter(acnt.getStringArray("tags"), null) : null;
            // Note that the filter argument is a single applyRule name
            // NOT aggregateFilter name. For example for incoming mail after the filter has been applied
            // it needs to be marked as read and put into the spam collection tag
            acnt.putObject("filter", filter);
            // The query string is passed through unparsed; Upload gets the repository, the account
            // list and the coordinator.
            Upload uploader = new Upload(query, mRepository, acnt, coord);

            KT uploadThread = new KT(uploader, "Uploader");
            coord.addPeer(uploadThread, uploader);
            mPool.add(result, this);
            uploadThread.start();
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error uploading documents :", e);
            result.reportFatalError(e);
            throw e;
        }
        return result;
    }


    /**
     *
     * This api constructs an pub-sub logic object and runs a thread for calendar pub/subscription
     */
    public Operation publishCalendar(String calname, String location,
                                     String username, String password, long after,
                                     long before, boolean syncdown, boolean freebusy, boolean forcePublish,
                                     String context, Object clientData) {
        // Publishes the named calendar between after and before on a CalPubSubLogic thread;
        // refused in safe mode.
        if(SafeMode.safeMode()) {
            throw new MailClientException(1, "Publish calendar not supported in safe mode, go offline");
        }        
        LOGGER.info("Publishing calendar " + calname +
                    (freebusy ? "freebusy" :
                     ("events" + (syncdown ? "w/ syncdown" : "w/o syncdown")))
                    + " at " + location);
        ProgressOperationImpl result = new ProgressOperationImpl(27, context, clientData, mPool);
        try {
            KillableCoordinatorImpl coord = new KillableCoordinatorImpl(result);
            result.setCancelListener(coord);
            // The calendar view is limited to events between after and before.
            ICalendarRepository calendarRepository = createICalendarRepository(calname, location, after, before);
            CalPubSubLogic pubsub =  CalPubSubLogic.create(calendarRepository, true, syncdown, true, location, username, password, freebusy, forcePublish, coord);            
            KT pubsubThread = new KT(pubsub, "CalPubSub");
            coord.addPeer(pubsubThread, pubsub);
            mPool.add(result, this);
            pubsubThread.setPriority(Thread.NORM_PRIORITY -1);
            pubsubThread.start();
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error publishing calendar :", e);
            result.reportFatalError(e);
            throw e;
        }
        return result;
    }


    /**
     *
     * This api constructs an pub-sub logic object and runs a thread for calendar pub/subscription
     */
    public Operation subscribeCalendar(String calname, String location, String username,
                                       String password, boolean writeback, String context,
                                       Object clientData) {
        if(SafeMode.safeMode()) {
            throw new MailClientException(1, "Subcribe calendar not supported in safe mode, go offline");
        }
        LOGGER.info("Subscribing calendar " + calname + "events" +
                    (writeback ? "w/ writeback" : "w/o writeback")
                    + " from " + location);
        // Subscribing uses the full time range from 0 to Long.MAX_VALUE and the same pub/sub logic
        // with its flags set for a subscription.
        ProgressOperationImpl result = new ProgressOperationImpl(28, context, clientData, mPool);
        try {
            KillableCoordinatorImpl coord = new KillableCoordinatorImpl(result);
            result.setCancelListener(coord);
            ICalendarRepository calendarRepository = createICalendarRepository(calname, location, 0, Long.MAX_VALUE);
            CalPubSubLogic pubsub =  CalPubSubLogic.create(calendarRepository, false, true, writeback, location, username, password, false, false, coord);            
            KT pubsubThread = new KT(pubsub, "CalPubSub");
            coord.addPeer(pubsubThread, pubsub);
            mPool.add(result, this);
            pubsubThread.setPriority(Thread.NORM_PRIORITY -1);
            pubsubThread.start();
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error publishing calendar :", e);
            result.reportFatalError(e);
            throw e;
        }
        return result;
    }

    private ICalendarRepository createICalendarRepository(String calendarName,
                                                          String calendarLocation,
                                                          long   after,
                                                          long   before) {
        // Both publish and subscribe view the repository through WPMailCalendarRepository, limited
        // to the named calendar and the given time range.
        return new WPMailCalendarRepository(mRepository, this,calendarName, calendarLocation, after, before);
    }

    /**
     *
     * This api constructs an Import object and runs a thread.
     */
    public Operation importDocuments(String importerName, AList ilist, String context, Object clientData)
    {
        //Dump imports for debuging
        if(Boolean.getBoolean("import.param.debug")) {
            // With -Dimport.param.debug=true the import parameters are written to dump.csx in the
            // store directory through setConfig, so an earlier dump is moved to dump.bsx.
            setConfig("dump", ilist);
        }
        X.testFailure(CLASSNAME + ".importdocuments.failure.runtime"); // for unit tests
        ProgressOperationImpl po = new ProgressOperationImpl(4, context, clientData, mPool);
        try {
            KillableCoordinatorImpl coord = new KillableCoordinatorImpl(po);
            //source to the spam fu
            WPMailItemQueue sourceQueue = new WPMailItemQueue();
            //spam Fu to insertQueue
            WPMailItemQueue destQueue = sourceQueue;
            String name = null;
            // all importer names beginning with "mbox" use the mbox importer
            if(importerName.toLowerCase().startsWith("mbox")) {
		name = "mbox";
            } else {
		name = importerName;
            }

            //if we do not find the required configuration, we'll create a default configuration.
            setImportExportParam(ilist,name, true);

            long freeDiskSpace = DiskUtil.availableDiskSpace(mDocStoreDirectory.getAbsolutePath());
            Import importer = Import.create(name, ilist, sourceQueue, coord, freeDiskSpace);
            KT importThread = new KT(importer, "Importer");
            importThread.setPriority(Integer.getInteger("importPriority", Thread.NORM_PRIORITY -3));
            TagStrategy tagStrategy = importer.getTagStrategy();


            // need to compute the import-after-date here
            long afterTime;
            // after-date may be missing (type code 0), an int in seconds, or a date; missing or a
            // non-positive int means no lower limit, expressed as Long.MIN_VALUE.
            if(ilist.getType("after-date") == 0) {
                afterTime = Long.MIN_VALUE;
            } else {
                if(ilist.getType("after-date") == AList.T_INT) {
                    if(ilist.getInt("after-date") <= 0) {
                        afterTime = Long.MIN_VALUE;
                    } else {
                        // The 1000L makes the multiplication long; 1000000000 seconds becomes
                        // 1000000000000 ms, which would overflow as an int product.
                        afterTime = ilist.getInt("after-date") * 1000L;
                    }

                } else {
                    // Any other type of after-date fails X.checkargs before the date is read.
                    X.checkargs(ilist.getType("after-date")== AList.T_DATE);
                    afterTime = ilist.getDate("after-date").getTime();
                }
                LOGGER.info("User specified after-date of " + new Date(afterTime).toString());
            }
            // Tags apply only when "tags" has type 133; otherwise a null array goes to
            // SimpleTaggingFilter.
            String[] aTags = ilist.getType("tags") == 133 ?
                ilist.getStringArray("tags") : null;
            
            Filter filter = new SimpleTaggingFilter(aTags, null);
            boolean checkForSpam = false;
            if(ilist.getType("Use-Spam-Check") == AList.T_INT && ilist.getInt("Use-Spam-Check") == 1) {
                checkForSpam = true;
            }

            // we need a property to override this for tests
            if(Boolean.getBoolean("spamfu.ignore")) {
                checkForSpam = false;
            }
            int maxSpamSize = Integer.getInteger("spamfu.maxSpamSize", 99000);               
                      
            KT spamfuThread = null;
            
            if(checkForSpam && SpamFu.isAvailable()) {
                destQueue = sourceQueue.createSibling();
                SpamFu spamfu = SpamFu.create(sourceQueue, destQueue, coord, maxSpamSize);
                spamfuThread = new KT(spamfu,"SpamFu");
                spamfuThread.setPriority(Integer.getInteger("importSpamFuPriority", Thread.NORM_PRIORITY -3));                
                coord.addPeer(spamfuThread, spamfu);
                
            }   
            Insert          inserter      = Insert.create(destQueue,
                                                          TransactionData.IMPORT_MODE,
                                                          TransactionData.IMPORT, 
                                                          tagStrategy,
                                                          afterTime,
                                                          filter, mRepository, coord);
            // Import defaults commit by size only (4096000 bytes), since the count limit is
            // Integer.MAX_VALUE; a separate count of 200 applies to duplicates, and all three can
            // be set by system properties.
            inserter.setCommitFrequency(Integer.getInteger("importBatchCountMax", Integer.MAX_VALUE));
            inserter.setCommitSizeBytes(Integer.getInteger("importBatchSizeMax", 4096000));
            inserter.setDuplicateCommitFrequency(Integer.getInteger("importDuplicateBatchCountMax", 200));
            KT insertThread = new KT(inserter, "Inserter");
            insertThread.setPriority(Integer.getInteger("importInsertPriority", Thread.NORM_PRIORITY -1));
                        
            coord.addPeer(importThread,   importer);
            coord.addPeer(insertThread, inserter);
            po.setCancelListener(coord);
            mPool.add(po, this);
            
            // As in downloads, SpamFu and Insert start before the importer that fills the first
            // queue.
            if(spamfuThread !=null)
                spamfuThread.start();
            
            insertThread.start();
            importThread.start();

        } catch(MailClientException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize importer", e);
            throw e;
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize importer", e);
            throw new MailClientException(1, "Unable to initialize importer",e);
        }
        return po;
    }

    /**
     * Renames tags pairwise: from[i] becomes to[i]. Null arrays or arrays of different length are
     * rejected before any transaction begins.
     */
    public void renameTags(String[] from, String to[])
    {
        if(from == null) {
            throw new IllegalArgumentException("from");
        }
        if(to == null) {
              throw new IllegalArgumentException("to");
        }
        if(from.length != to.length) {
            throw new IllegalArgumentException("argument lengths differ");
        }
        try {

            X.testFailure(CLASSNAME + ".renametags.failure.runtime");

            // All renames happen in one CHANGETAGS transaction and are committed together.
            mRepository.beginTransaction(TransactionData.CHANGETAGS);
            mRepository.renameTags(from, to);
            mRepository.commit();

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "Facade crashed", e);
            throw e;
        }
    }

    /**
     * Only two cases need an export-format list: exporting as vcf (load false) and importing csv
     * (load true). A null or absent export-format is filled from export.csx.
     */
    private void setImportExportParam(AList l, String exImName, boolean load) {
        if(exImName != null &&
           ((!load && exImName.equalsIgnoreCase("vcf")) ||
            (load && exImName.equalsIgnoreCase("csv")))) {
            try {
                AList list = l.getAList("export-format");
                if(list == null) { createImportExportCSX(l, exImName); }
            }catch(NoSuchElementException ne) {
                createImportExportCSX(l, exImName);
            }
        }
    }

    /**
     * Makes sure export.csx exists in the store directory, reads it back, adds import groups for
     * csv, and puts the result into l under "export-format".
     */
    private void createImportExportCSX(AList l, String exImName) {
        //If export.csx is not there, create it in the document store directory
        String filename = "export";
        File csxFile = new File(mDocStoreDirectory, filename + ".csx");
        // export.csx is written only when missing, so a configuration already on disk is kept as
        // it is.
        if (! csxFile.exists()) {
            AList exportList = VCFUtil.writeExportCsxFile();
            if(exImName.equalsIgnoreCase("csv"))
                VCFUtil.getImportFieldGroups(exportList);            
            setConfig("export",exportList);
        }
        AList ll = getConfig("export");
        // For csv the import-group list is added to the loaded configuration when it is absent or
        // null; it is not written back to export.csx here.
        if(exImName.equalsIgnoreCase("csv")) {
            try {
                AList ii = ll.getAList("import-group");
                if(ii == null) { VCFUtil.getImportFieldGroups(ll);}
            } catch(NoSuchElementException ne) {
                VCFUtil.getImportFieldGroups(ll);
            }
        }
        l.putAList("export-format", ll);
    }
    //
    // Methods that allow managing documents
    //

    /**
     * Requests the export of a number of documents based on a query. The
     * output of the export operation (typically an mbox) is stored in a file
     * provided by the application e.g. a write-only FIFO.
     *
     * @param exportParams An AList of export parameters applicable to the export operation
     * @param context The context of the returned operation
     * @param clientData Client data attached to the returned operation
     * @param rawQuery The rawQuery that identifies the documents to export.
     */
    public Operation exportDocuments(AList exportParams, String context, Object clientData, String rawQuery)
    {
        // Export runs an Exporter thread over one of three message iterators, and sets
        // messageCount in exportParams before the thread starts.
        ProgressOperationImpl po = new ProgressOperationImpl(5, context, clientData, mPool);
        LOGGER.info("Exporting messages with query = " + rawQuery);
        try {

            X.testFailure(CLASSNAME + ".exportmessages.failure.runtime"); // for unit tests

            //get the list of message that correspond to this export step...
            AListIterator messages = null;
            // The repository itself is put into the parameter list, and the exporter name defaults
            // to "mbox" when none is given as a string.
            exportParams.putObject("repository", mRepository);
            //we need to get the export operation to call...
            if (exportParams.getType("name") != AList.T_STRING) {
                exportParams.putString("name", "mbox");
            }
            setImportExportParam(exportParams, exportParams.getString("name"),false);

            //check to see if there is a spamfu list that we should learn on.
            boolean spamLearn       = false;
            // Spam learning needs spamfulearn set to the int 1 and an explicit docids array of
            // type 133; without both, the query or the docids list is used for a plain export.
            if(exportParams.getType("spamfulearn") == AList.T_INT &&
               exportParams.getInt("spamfulearn") ==1 && exportParams.getType("docids") == 133) {
                spamLearn = true;
            }

            if(!spamLearn) {
                if(exportParams.getType("docids") != 133) {

                    ParsedQuery q = null;
                    try {
                        // A fresh normalizer is used, and a syntax error becomes FormatException
                        // because the query is expected to come from code.
                        q = new ParsedQuery(rawQuery, new CaseFolderTokenListener(null));
                    } catch(QuerySyntaxErrorException e) {
                        // this indicates a coding error rather than a user error
                        throw new FormatException(0, e);
                    }


                    // The query iterator's count is read before the exporter starts, so
                    // messageCount reflects the query result at this moment.
                    PostMessageIterator pm = new PostMessageIterator(mRepository, q);
                    exportParams.putInt("messageCount", pm.count());
                    messages = pm;

                } else {

                    MessageIterator mi = new MessageIterator(mRepository, exportParams.getStringArray("docids"));
                    exportParams.putInt("messageCount", mi.count());
                    messages = mi;
                }
            }
            else {
                // Spam learning wraps the docid iterator in SpamMessageIterator, and its count,
                // not the docid count, goes into messageCount.
                MessageIterator mi = new MessageIterator(mRepository, exportParams.getStringArray("docids"));
                SpamMessageIterator smi = new SpamMessageIterator(mi, mRepository);
                exportParams.putInt("messageCount", smi.count());
                messages = smi;

            }
            // The Exporter is its own cancel listener and runs on a plain Thread at default
            // priority.
            Exporter cl = ExIm.makeExporter(exportParams, messages, po);
            Thread thread = new Thread(cl);
            thread.setName("Exporter");
            po.setCancelListener(cl);
            mPool.add(po, this);
            thread.start();
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Facade crashed", e);
            po.reportFatalError(e);
            throw e;
        }
        return po;
    }

    /**
     * Refined queries allow one to further refine a query without having to keep
     * a list of docids in memory. This also implicitly provides provides the same
     * sort order as the base query.
     */
    public RefinedQuery newQuery(String query) {
        // The refined query keeps a reference to this store for running its queries.
        X.testFailure(CLASSNAME + ".newquery.failure.runtime"); // for unit tests
        return new RefinedQueryImpl(this,  query);
    }

    /**
     * Scans every tag of the document for "purged" and throws MailClientException with disposition
     * 1 on a match; an unknown docid surfaces as UnknownDocumentException for the caller to
     * convert.
     */
    private void checkPurged(long docid) throws UnknownDocumentException {
        String tags[]  = mRepository.getTags(docid);
        for(int i=0; i<tags.length; i++) {
            if(PURGED.equals(tags[i])) {
                throw new MailClientException(1, "Document has been purged");
            }
        }
    }

    /**
     * See DocumentStore.getPart
     */
    public AList getPart(String docid, int[] partid)
    {
        // Same as the three-argument getPart with rawBody false.
        return getPart(docid, partid, false);
    }

    /**
     * See DocumentStore.getPart
     */
    public AList getPart(String docid, int[] partid, boolean rawBody)
    {
        // Each part read checks for the purged tag first, so purged documents cannot be opened
        // through getPart; rawBody is passed to the repository untouched.
        try {

            long did = parseDocid(docid);
            try {
                checkPurged(did);
            } catch(UnknownDocumentException e){
                e.throwMCEContinue();
            }
            return mRepository.getPart(did, partid, rawBody);

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE,
                       "Error getting document docid = " + docid + "partid = "+
                       toString(partid)+ ": ", e);
            throw e;
        }
    }

    /*
     * See DocumentStore.getConfig
     */
    public synchronized AList getConfig(String name) {
        // Reads name.csx from the store directory; a null result means the parser found nothing
        // and is logged at WARNING, not thrown.
        File  f = null;
        f = new File(mDocStoreDirectory, name + ".csx");

        try {
            AList result = null;

            X.testFailure(CLASSNAME + ".getconfig.failure.runtime"); // for unit tests
            result = mConfigParser.getConfig(f.getPath());
            if(result == null && LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.warning("Could not get the configuration file, " + name);
            }
            return result;

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "f=" + f.getAbsolutePath(), e);
            throw e;
        }
    }

    /*
     *  see DocumentStore.setConfig
     */
    public synchronized void setConfig(String name, AList list) {
        // A null list deletes both name.csx and its backup name.bsx; otherwise the current file is
        // moved to the backup before the new list is written. Synchronized with getConfig on this
        // instance.
        try {

            //config parser will not take care of deleting the file
            X.testFailure(CLASSNAME + ".setconfig.failure.runtime"); // for unit tests

            if(list == null) {
                File  f = new File(mDocStoreDirectory, name + ".csx");
                File  b = new File(mDocStoreDirectory, name + ".bsx");
                if(f.exists()){
                    FileUtils.checkedDelete(f);
                }
                if(b.exists()){
                    FileUtils.checkedDelete(b);
                }
            } else {
                prepareConfig(name);
                File prefArray = new File(mDocStoreDirectory, name + ".csx");
                mConfigParser.setConfig(prefArray.getPath(), list);
            }
        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "name=" + name, e);
            throw e;
        }
    }

    /**
     * See DocumentStore.deleteConfig
     */
    public void deleteConfig(String name)
    {
        // Removes name.csx and name.bsx when present, without holding the instance lock.
        File  f = new File(mDocStoreDirectory, name + ".csx");

        if(f.exists()){
            FileUtils.checkedDelete(f);
        }

        f = new File(mDocStoreDirectory, name + ".bsx");

        if(f.exists()){
            FileUtils.checkedDelete(f);
        }
    }

    /**
     * For name "export": an existing export.bsx is deleted, then export.csx is renamed to
     * export.bsx, so after the following write the previous version stays one step back.
     */
    private void prepareConfig(String name)
    {
        try {

            File prefArrayCopy = new File(mDocStoreDirectory, name + ".csx");
            File prefArrayCopyCopy = new File(mDocStoreDirectory, name + ".bsx");

            if (prefArrayCopyCopy.exists()) {
                FileUtils.checkedDelete(prefArrayCopyCopy);
            }

            if (prefArrayCopy.exists()) {
                FileUtils.checkedRenameTo(prefArrayCopy, prefArrayCopyCopy);
            }
        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "name=" + name, e);
            throw e;
        }
    }

    /*
     *  default constructor for an AList
     */

    public AList newAList() {
        return new HashtableAList();
    }

    /**
     * Extended search needs to be built on top of Extended selectors built using minimal
     * selectors available in the core. This api makes the selector definitions available
     * for building any arbitrary search.
     *
     * @param sels for client that needs to register new selectors
     */
    public void setExtendedQuerySelectors(AList[] sels)
    {
        // The selectors are set on ParsedQuery itself through a static call, not stored in this
        // instance.
        X.testFailure(CLASSNAME + ".setextendedqueryselectors.failure.runtime"); // for unit tests
        ParsedQuery.setExtendedSelectors(sels);
    }

    /**
     * This api takes in a rulespec name, converts it to rule action, compiles
     * the rule engine data structure
     *
     * @param ruleid to apply to the content
     * @param rulespec specifying the condition -> action sequence
     *
     *
     */
    public void setRule(String ruleid, String rulespec)
        throws FilterSyntaxErrorException, QuerySyntaxErrorException
    {
        // Compiles rulespec and stores it under ruleid, replacing any earlier rule with that id; a
        // parse error leaves the earlier rule in place because put runs only after parse succeeds.
        try {

            X.testFailure(CLASSNAME + ".setrule.failure.runtime"); // for unit tests
            if(LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Adding rule: " + ruleid + " = " + rulespec);
            }

            mFilters.put(ruleid, new Parser().parse(rulespec));

        } catch(FilterSyntaxErrorException e) {

            LOGGER.log(Level.WARNING, "Rule = " + rulespec +
                       " at line = " + e.getColumnNumber() +
                       " and token = " + e.getToken(), e);
            throw e;

        } catch(QuerySyntaxErrorException e) {

            LOGGER.log(Level.WARNING, "Rule = " + rulespec, e);
            throw e;

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "Facade crashed", e);
            throw e;
        }
    }

    /**
     * Converts a docid string to its long value; a malformed string such as "12a" becomes
     * MailClientException with disposition 1.
     */
    private static long parseDocid(String docid)
    {
        try {

            return Long.parseLong(docid);

        } catch(NumberFormatException e) {

            throw new MailClientException(1, e);
        }
    }

    /**
     * The subscriptions are passed into the api as a list of filters. Client has the freedom
     * to manage multiple subscriptions and can choose to call this api any number of times.
     * The implementation needs to take care of applying the subscription in the context of incoming
     * messages
     *
     * @param list Names of Smart Groups and their filter set
     * @param context The context of the returned operation
     * @param clientData Client data attached to the returned operation
     *
     */
    public Operation manageSubscriptions(AList list, String context, Object clientData)
    {
        // Applies each smart group's aging rules to its managed documents on a background thread,
        // one transaction per subscription.
        X.testFailure(CLASSNAME + ".managesubscriptions.failure.runtime"); // for unit tests

        ProgressOperationImpl po = new ProgressOperationImpl(12, context, clientData, mPool);

        // Local class that captures list and po; its cancel flag is read and written only through
        // the synchronized cancel and isCancelled.
        class SubscriptionManager implements Runnable, CancelListener {
            private boolean mCancel = false;
            public void run() {
                try {
                    // Cancellation is checked before each subscription; po.done() is still called
                    // after an early stop.
                    AList[] sub = list.getAListArray("subscriptions");
                    for(int i=0; !isCancelled() && i<sub.length; i++) {
                        manageSubscription(sub[i]);
                    }
                    po.done();
                } catch(RuntimeException e) {
                    LOGGER.log(Level.SEVERE,"Unexpected error", e);
                    po.reportFatalError(e);
                    throw e;
                }
            }

            private void manageSubscription(AList sub) {
                // rule[i] and time[i] belong together: time[i] is the age in days after which
                // rule[i] applies.
                String rules[] = sub.getStringArray("rule");
                int time[] = sub.getIntArray("time");
                if(rules.length == 0) {
                    return; // no rules for this subscription.
                }

                long docids[];
                try {
                    // For title "News" the query is -doctype:contact tag:"$G_News" tag:managed
                    // -tag:extinct, so contacts and extinct documents are never touched.
                    String q = "-doctype:contact tag:\""+"$G_" + sub.getString("title") +"\" tag:"+"managed" + " -tag:"+"extinct";
                    docids = getDocids(q, null);
                } catch(InterruptedException e) {
                    po.reportFatalError(e);
                    throw new TaskInterruptedException(0, e);
                }

                // Every rule is parsed before any document is changed, so a syntax error in one
                // rule leaves all tags as they were and fails the operation.
                Filter filters[] = new Filter[rules.length];
                Parser parser = new Parser();
                for(int i=0; i<rules.length; i++) {
                    try {
                        filters[i] = parser.parse(rules[i]);
                    } catch(QuerySyntaxErrorException e) {
                        po.reportFatalError(e);
                        throw new MailClientException(1, e);
                    } catch(FilterSyntaxErrorException e) {
                        po.reportFatalError(e);
                        throw e;
                    }
                }
                // All documents of one subscription change inside one CHANGETAGS transaction; a
                // RuntimeException aborts it, while a cancel stops the loop and commits what was
                // applied so far.
                if(docids.length > 0) {
                    boolean exclude = sub.getInt("exclude") == 1;
                    int managed = 0;
                    mRepository.beginTransaction(TransactionData.CHANGETAGS);
                    try {
                        for(int j=0; !isCancelled() && j < docids.length; j++) {
                            boolean applied = applyRules(docids[j], filters, time, exclude);
                            if(applied) {
                                managed++;
                            }
                        }
                    } catch(RuntimeException e) {
                        mRepository.abort();
                        throw e;
                    }
                    mRepository.commit();
                    if(managed > 0) {
                        // A major step is reported only when at least one document had a rule
                        // applied.
                        po.reportMajorStep(new String("Managed Smart Group " + sub.getString("title")));
                    }
                }
            }

            /**
             * Walks the rules from the last to the first and applies only the first one whose age
             * has been reached, then returns true. With time {1, 7, 30} and a document 10 days
             * old, rule 2 is skipped and rule 1 is applied.
             */
            private boolean applyRules(long docid, Filter[] filters, int[] time, boolean exclude) {
                DocPlusPlus dpp;
                try {
                    dpp = mRepository.makeDocPlus(docid, false);
                } catch(UnknownDocumentException e){
                    throw e.throwMCEShutdown();
                }
                long creationTime = dpp.getCreationTime();
                for(int i=filters.length -1; i >=0; i--) {
                    // With exclude set, a document carrying any "$D_" tag is never changed;
                    // without it the tag is ignored.
                    if((exclude && !hasDuckTag(dpp)) || (!exclude)) {
                        if(hasExpired(creationTime,time[i])) {
                            filters[i].apply(dpp);
                            return true;
                        }
                    }
                }
                return false;
            }

            /**
             * Converts days to milliseconds: 3 days gives 259200000. If the TimeOutInMinutes
             * property is set to any value, the same number counts minutes, so 3 gives 180000.
             */
            private long getTime(int days) {
                String value = System.getProperty("TimeOutInMinutes");
                return (value == null) ? 24L * 60 * 60 * 1000 * (long)days : 60L* 1000 *(long)days;
            }

            private boolean hasExpired(long creationTime, int days) {
                long ttl = getTime(days);
                // The age must exceed ttl strictly; a document exactly ttl old has not expired.
                return (System.currentTimeMillis() - creationTime) > ttl;
            }

            private boolean hasDuckTag(DocPlusPlus dpp) {
                String tags[] = dpp.getTags();
                for(int i=0; i<tags.length; i++) {
                    if(tags[i].startsWith("$D_")) return true;
                }
                return false;
            }

            public synchronized void cancel() {
                mCancel = true;
            }

            public synchronized boolean isCancelled() {
                return mCancel;
            }
        } // end of class SubscriptionManager

        // The manager is its own cancel listener and runs at NORM_PRIORITY - 3.
        SubscriptionManager sm = new SubscriptionManager();
        Thread smTh = new Thread(sm);
        smTh.setName("Subscription Management");
        smTh.setPriority(Thread.NORM_PRIORITY -3);
        po.setCancelListener(sm);
        mPool.add(po, this);
        smTh.start();

        return po;
    }


    public String saveDoc(AList doc, String[] tags) {
        // Saves through the synchronous importer path, which returns the docid string once the
        // document and its tags are committed.
        return oldSaveDoc( doc, tags);
    }

    /**
     * Starts the batch save, then waits on mDoneLock in 30-second slices until the processed flag
     * is set, and returns the first value in wpmailList's iteration order, or null if it is empty
     * or the wait is interrupted.
     */
    private String synchronousSaveDoc(AList doc, String[] tags) {
        int DONE_LOCK_TIMEOUT_MSEC = 30000;
        HashMap wpmailList = new HashMap();
        Save.WPMailItemProcessed bip = new Save.WPMailItemProcessed();
        newsaveDoc(doc, tags, bip, wpmailList);
        try{
            synchronized (mDoneLock) {
                while (! bip.mAllItemProcessed) {
                    mDoneLock.wait(DONE_LOCK_TIMEOUT_MSEC);
                }
            }
            Iterator it = wpmailList.keySet().iterator();
            if(!(it.hasNext()))
                return null;
            else 
                return (String)wpmailList.get(it.next());
        }catch(InterruptedException ie){
            LOGGER.log(Level.SEVERE, "Unable to get docid", ie);
            return null;
        }
    }


    private Operation asynchronousSaveDoc(AList doc, String[] tags) {
        Save.WPMailItemProcessed bip = new Save.WPMailItemProcessed();
        HashMap wpmailList = new HashMap();
        // Returns the save operation without waiting for the insert thread.
        return newsaveDoc(doc, tags, bip, wpmailList);
    }

    private Operation newsaveDoc(AList doc, String[] tags, Save.WPMailItemProcessed bip, HashMap wpmailList) {

        X.testFailure(CLASSNAME + ".importdocuments.failure.runtime"); // for unit tests
        // LowerPriority as a positive int drops the caller's thread to NORM_PRIORITY - 3 for the
        // setup and Save work; the finally block restores the old priority.
        boolean lowerPriority = (doc.getType("LowerPriority") == AList.T_INT) ? (doc.getInt("LowerPriority") > 0) : false;


        ProgressOperationImpl po = new ProgressOperationImpl(4, "save", "save document", mPool);
        Thread t = Thread.currentThread();
        int priority = t.getPriority();
        if(lowerPriority) { 
            t.setPriority(Thread.NORM_PRIORITY -3);
        }
        try {

            KillableCoordinatorImpl coord = new KillableCoordinatorImpl(po);
            // A string docid in doc is handed to Save as the document being replaced.
            String oldDocID = (doc.getType("docid") == AList.T_STRING) ? doc.getString("docid") : null;
            Save saver = Save.create(wpmailList, doc, coord, mRepository, tags, bip, oldDocID);

            TagStrategy tagStrategy = saver.getTagStrategy();
            Filter filter = new SimpleTaggingFilter(tags,  null);

            // Save fills wpmailList on the caller's thread through doAction, while BatchInsert
            // drains it on its own thread and reports completion through bip.
            BatchInsert inserter = BatchInsert.create(wpmailList, 
                                                      null,
                                                      TransactionData.NEWDOC,
                                                      tagStrategy, Long.MIN_VALUE, filter, mRepository, coord, bip);
            inserter.setCommitFrequency(Integer.getInteger("importBatchCountMax", Integer.MAX_VALUE));
            inserter.setCommitSizeBytes(Integer.getInteger("importBatchSizeMax", 1024000));
            KT insertThread = new KT(inserter, "Inserter");
            coord.addPeer(insertThread, inserter);
            po.setCancelListener(coord);
            mPool.add(po, this);
            insertThread.start();
            saver.doAction();
        } catch(MailClientException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize importer", e);
            throw e;
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unable to initialize importer", e);
            throw new MailClientException(1, "Unable to initialize importer",e);
        } finally {
            if(lowerPriority) {
                t.setPriority(priority); 
            }
        }
        return po;
    }

    /**
     * Saves a message, contact or calendar synchronously on the caller's thread and returns its
     * docid string.
     */
    private String oldSaveDoc(AList doc, String[] tags) {
        Thread t = Thread.currentThread();
        boolean lowerPriority = (doc.getType("LowerPriority") == AList.T_INT) ? (doc.getInt("LowerPriority") > 0) : false;
        int priority = t.getPriority();
        if(lowerPriority) { 
            t.setPriority(Thread.NORM_PRIORITY -3);
        }        
        try {
            X.testFailure(CLASSNAME + ".savedoc.failure.runtime"); // for unit tests
            
            // A missing doctype means message/rfc822; any other doctype besides contact and
            // calendar is refused.
            String doctype = (doc.getType("doctype") == AList.T_STRING) ?
                doc.getString("doctype") : "message/rfc822";

            AListIterator it;

            if(doctype.equals("message/rfc822")) {
                it = new SaveDocImporter(doc);
            } else if(doctype.equals("contact")) {
                it = new SaveContactImporter(doc);
            } else if(doctype.equals("calendar")) {
                it = new SaveCalImporter(doc);
            } else {
                throw new RuntimeException("Unknown doctype");
            }

            // The importer turns doc into one list with data, size, source and, for inserts,
            // optional uid and collection.
            AList d = it.nextAList();

            long docid;

            // A string docid replaces that document through updateDoc; otherwise a new document is
            // inserted into collection "default" unless one is given.
            if(doc.getType("docid") == AList.T_STRING) {
                long odid = parseDocid(doc.getString("docid"));
                docid = updateDoc(d.getInputStream("data"), d.getInt("size"), odid);
            } else {
                String uid = (d.getType("uid") == AList.T_STRING) ?
                    d.getString("uid") : null;
                String collection = (d.getType("collection") == AList.T_STRING) ?
                    d.getString("collection") : "default";


                docid = insertDoc(d.getInputStream("data"), doctype, collection,
                                  d.getInt("size"), d.getString("source"), uid, null);
            }

            String[] docTags;
            try {
                // Reading the tags back after the save lets the next call remove every tag the
                // document then carries and add tags, so the caller's list replaces the tag set;
                // tags must be non-null because modifyTags rejects null.
                docTags = mRepository.getTags(docid);
            } catch(UnknownDocumentException e){
                throw e.throwMCEShutdown();
            }
            modifyTags(new String[] { String.valueOf(docid) }, tags, docTags);
            // remove any sync tags the saved document may carry
            String newtags[];
            try {
                newtags = mRepository.getTags(docid);
            } catch(UnknownDocumentException e){
                throw e.throwMCEShutdown();
            }
            // Each "$sync_" tag left after the change is removed with its own modifyTags call.
            for(int count=0; count < newtags.length; count++) {
                if(newtags[count].startsWith("$sync_")) {
                    modifyTags(new String[] { String.valueOf(docid) }, new String[0],
                               new String[] {newtags[count]});
                }
            }
            return String.valueOf(docid);

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "Facade crashed", e);
            throw e;
        } finally {
            if(lowerPriority) {
                t.setPriority(priority); 
            }
        }
    }

    long[] getDocids(String query) throws InterruptedException
    {
        // Uses a new case-folding normalizer for each call.
        return getDocids(query, new CaseFolderTokenListener(null));
    }

    /**
     * Parses, compiles against the index iterator, executes and returns the matching docids. The
     * posting stream is closed before the iterator, and an error while closing the iterator is
     * logged rather than thrown.
     */
    long[] getDocids(String query, FilterTokenListener normalizer) throws InterruptedException
    {
        ParsedQuery     q  = new ParsedQuery(query, normalizer);
        IndexIterator  ii = mRepository.getIndexes();
        try {
            PostingStream   ps = q.compile(ii);
            try {
                return ParsedQuery.execute(ps);
            } finally {ps.close();}
        } finally { try { ii.close(); } catch(RuntimeException e){LOGGER.log(Level.SEVERE,
                                                                            "Error closing index iterator",e);}}
    }

    /**
     * Replaces the content of docid in one NEWDOC transaction and returns the docid that now holds
     * it.
     */
    private long updateDoc(InputStream in, int size, long docid) {
        try {
            mRepository.beginTransaction(TransactionData.NEWDOC);

            DocPlusPlus doc;
            try {
                doc = mRepository.updateDocument(in, size, docid);
            } catch(UnknownDocumentException e){
                throw e.throwMCEShutdown();
            }
            // The updated document loses any "extinct" tag so it shows again.
            doc.removeTags(new String[] {"extinct" });

            // A document that comes back as new first gets "$F_Deleted". If its docid differs from
            // the old one, the old document is tagged "extinct" and that "$F_Deleted" is removed
            // again; a new document keeping the same docid keeps it.
            if(doc.isNew()) {
                doc.addTags(new String[] { "$F_Deleted"});
            }

            if(doc.getDocid() != docid) {
                if(LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.info("Replacing document " + docid + " with " + doc.getDocid());
                }

                mRepository.addTags(docid, new String[] { "extinct" });
                if(doc.isNew()) {
                    doc.removeTags(new String[] { "$F_Deleted" });
                }
            }
            mRepository.commit();
            return doc.getDocid();
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Crash", e);
            throw e;
        }
    }


    /**
     * Inserts one document in its own NEWDOC transaction, applies filter to it before commit when
     * one is given, and returns its new docid; Long.MIN_VALUE is passed as the repository's time
     * argument.
     */
    private long insertDoc(InputStream in, String doctype, String collection,
                           int size, String source, String uid, Filter filter) {
        try {
            if(LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Begin transaction. Inserting new document");
            }
            mRepository.beginTransaction(TransactionData.NEWDOC);
            DocPlusPlus d = mRepository.newDocument(in, doctype, collection, size, source, uid, Long.MIN_VALUE);
            assert d != null;

            if(filter != null) {
                filter.apply(d);
            }

            if(LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Commited...");
            }
            mRepository.commit();

            return d.getDocid();

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "Crash", e);
            throw e;
        }
    }

    /**
     * The document store facade is responsible for managing tags on documents. This
     * method allows one to retrieve a list of all tags.
     *
     * @return An array containing a unique list of tags for the document store
     */
    public String[] getAllTags()
    {
        // Each facade call has its own test-failure hook; failures are logged with an empty
        // message and rethrown.
        try {

            X.testFailure(CLASSNAME + ".getalltags.failure.runtime"); // for unit tests
            return mRepository.getAllTags();

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * The document store facade is responsible for managing tags on documents. This
     * method allows one to retrieve a list of all tags.
     *
     * @return An array containing the tag list of the document store
     */
    public String[] getTagList()
    {
        try {

            X.testFailure(CLASSNAME + ".gettaglist.failure.runtime");
            return mRepository.getTagList();

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    private Filter getFilter(String key) {
        // Null for a null key and for any id that setRule never stored.
        return (key == null) ? null : (Filter)mFilters.get(key);
    }

    /**
     * Only parses the query with the shared normalizer; a syntax error is logged at INFO and
     * rethrown.
     */
    void checkQuery(String query)
    {
        try {

            ParsedQuery.check(query, mQueryNormalizer);

        } catch(QuerySyntaxErrorException e) {

            LOGGER.info("Checking of query:\"" + e.getQuery() + "\" failed, reason: " + e);
            throw e;
        }
    }

    /**
     * Execute a query in the context of a thread defined by an operation.
     * Notifications from the query engine to the objects already registered on
     * the operation need to be passed through. The query string passed in is
     * assumed to be valid
     *
     * @param rawQuery The query to be executed
     * @return An operation that can be used to obtain and manage a thread that
     * executes the specified query.
     */
    Operation runQuery(String rawQuery, int max, String context, Object clientData)
    {
        // Runs one query on a daemon thread at NORM_PRIORITY - 1 and returns its operation right
        // away; results arrive through the operation.
        LOGGER.info("Running query:\"" + rawQuery + "\"");
        try {

            X.testFailure(CLASSNAME + ".runQuery.failure.runtime"); // for unit tests

            // Setting the system property named here makes the call fail with a syntax error
            // before parsing, for tests.
            if(Boolean.getBoolean(CLASSNAME+ ".runQuery.failure.querysyntaxerror")) {
                throw new QuerySyntaxErrorException(CLASSNAME+ ".runQuery.failure.querysyntaxerror", 0,0,0);
            }

            ParsedQuery pq;
            // Bit 1 of SafeMode.queryMode() allows the real query; otherwise the safe-mode empty
            // query runs in its place.
            if((SafeMode.queryMode() & 1) != 0) {
                pq = new ParsedQuery(rawQuery, mQueryNormalizer);
            } else {
                pq = new ParsedQuery(SafeMode.qmEmptyQuery(), mQueryNormalizer);
            }
            QueryOperationImpl qo = new QueryOperationImpl(context,clientData,mPool);

            QueryRunner cl;
            // A positive max is passed with the flag false; zero or a negative max is passed with
            // the flag true.
            if(max > 0) {
                cl = new QueryRunner(mRepository, pq, max, false, qo);
            } else {
                cl = new QueryRunner(mRepository, pq, max, true, qo);
            }
            Thread qr = new Thread(cl, "Query Runner: " + rawQuery);
            qr.setDaemon(true);
            qr.setPriority(Thread.NORM_PRIORITY -1);

            qo.setCancelListener(cl);

            mPool.add(qo, this);

            qr.start();
            return qo;

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "Error running query in Facade", e);
            throw e;
        }
    }

    Operation runExpandedQuery(long after, long before, String rawQuery, int max, String context, Object clientData)
    {
                            
        // Expands a calendar query into three alternatives so events outside the plain date window
        // that may still touch it are found. Dates use dd-MMM-yyyy in the default locale and time
        // zone.
        DateFormat df = new SimpleDateFormat("dd-MMM-yyyy");

        String afterStr  = df.format(new Date(after));
        // before is pushed 10 minutes later before formatting; a before time 5 minutes before
        // midnight therefore formats as the next day's date.
        String beforeStr = df.format(new Date(before + (10 * 60 * 1000)));

        // The three parts match: items of rawQuery dated between the two dates; recurrences after
        // the start date with no upper date; and multi-day spans after the start date.
        String realQuery = "((" + rawQuery + ") after:" + afterStr + " before:" + beforeStr + ")" +
                           " OR ((" + rawQuery + ") docsubtype:recurrence after:" + afterStr + ") " +
                           "OR ((" + rawQuery + ") span:multiday after:" + afterStr + ")";

        LOGGER.info("Running expanded query:\"" + realQuery + "\"");
        try {

            X.testFailure(CLASSNAME + ".runExpandedQuery.failure.runtime"); // for unit tests

            if(Boolean.getBoolean(CLASSNAME+ ".runExpandedQuery.failure.querysyntaxerror")) {
                throw new QuerySyntaxErrorException(CLASSNAME+ ".runExpandedQuery.failure.querysyntaxerror", 0,0,0);
            }

            ParsedQuery pq;
            // Bit 4 of SafeMode.queryMode() controls whether the expanded query runs; otherwise
            // the safe-mode empty query is used.
            if((SafeMode.queryMode() & 4) != 0) {
                pq = new ParsedQuery(realQuery, mQueryNormalizer);
            } else {
                pq = new ParsedQuery(SafeMode.qmEmptyQuery(), mQueryNormalizer);
            }

            QueryOperationImpl qo = new QueryOperationImpl(context,clientData,mPool);
            
            QueryRunner cl;
            // The runner also gets the exact after and before millisecond values alongside the
            // date-only query.
            cl = new QueryRunner(mRepository, pq, after, before, qo);
            
            Thread qr = new Thread(cl, "Expanded Query Runner: " + rawQuery);
            qr.setDaemon(true);
            qr.setPriority(Thread.NORM_PRIORITY -1);

            qo.setCancelListener(cl);

            mPool.add(qo, this);

            qr.start();
            return qo;

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "Error running expanded query in Facade", e);
            throw e;
        }
    }

    /**
     * Delete all extinct documents from the repository. This should result in the
     * documents being deleted from each of the repository managers
     *
     * @return An operation that may be polled to record progress information
     */
    public Operation purge(String context, Object clientData)
    {
        // Runs PurgeTask on its own thread with the shared normalizer; the task is the operation's
        // cancel listener.
        X.testFailure(CLASSNAME + ".purge.failure.runtime"); // for unit tests

        ProgressOperationImpl po = new ProgressOperationImpl(11, context, clientData, mPool);

        PurgeTask pt = new PurgeTask(mRepository, po, mQueryNormalizer);
        po.setCancelListener(pt);
        mPool.add(po, this);
        pt.start();
        return po;
    }

    /**
     * Alter tags for the specified documents
     *
     * @param docids An array of docids to modify tags on
     * @param aTags list of tags that needs to be added
     * @param rTags list of tags that needs to be removed
     */
    public void modifyTags(String docids[], String aTags[], String rTags[])
        throws MailClientException
    {
        // Null arrays are refused with MailClientException before any work, unlike renameTags and
        // deleteTags, which throw IllegalArgumentException.
        if (docids == null) {
            throw new MailClientException(1, "docids may not be null");
        }

        if (aTags == null) {
            throw new MailClientException(1, "added tags list may not be null");
        }

        if (rTags == null) {
            throw new MailClientException(1, "removed tags list may not be null");
        }

        X.testFailure(CLASSNAME + ".modifytags.failure.runtime");

        // if there are synthetics in the docids, ignore - warn
        for(int i=0; i<docids.length; i++) {
            if(Events.isSynthetic(docids[i])) {
                LOGGER.warning("Tags cannot be modified for synthetics");
                return;
            }
        }

        // This form leaves rTags as given and records no undo entry.
        modifyTags0(docids, aTags, rTags);
    }

    /**
     * Extends the removal list. For {"$status_unread"} the result is {"$sync_*",
     * "$status_unread"}; for {"a", "b"} it is {"managed", "$sync_*", "a", "b"}; an empty array
     * gives {"managed", "$sync_*"}.
     */
    private static String[] augmentRemoveTags(String rTags[]) {
        int delta =0;
        String[] result;
        // do not mark unread for new CalEvent instances
        if(rTags.length == 1 && "$status_unread".equals(rTags[0])) {
            delta = 1;
            result = new String[rTags.length + delta];
        } else {
            delta = 2;
            result = new String[rTags.length + delta];
            result[0]  = "managed";
        }
        result[delta-1] = "$sync_*";
        System.arraycopy(rTags, 0, result, delta, rTags.length);
        return result;
    }

    /**
     * Alter tags for the specified documents
     *
     * @param docids An array of docids to modify tags on
     * @param aTags list of tags that needs to be added
     * @param rTags list of tags that needs to be removed
     * @param undo what to call the undo operation
     * @param redo what to call the redo operation
     */
    public void modifyTags(String docids[], String aTags[], String rTags[], String undo, String redo)
        throws MailClientException
    {
        // Same checks as the four-argument form, but the removals are augmented and the changes
        // are recorded in mUndoRedo under the undo and redo labels.
        if (docids == null) {
            throw new MailClientException(1, "docids may not be null");
        }

        if (aTags == null) {
            throw new MailClientException(1, "added tags list may not be null");
        }

        if (rTags == null) {
            throw new MailClientException(1, "removed tags list may not be null");
        }

        // if there are synthetics in the docids, ignore - warn
        for(int i=0; i<docids.length; i++) {
            if(Events.isSynthetic(docids[i])) {
                LOGGER.warning("Tags cannot be modified for synthetics");
                return;
            }
        }

        X.testFailure(CLASSNAME + ".modifytags.failure.runtime");

        rTags = augmentRemoveTags(rTags);
        AList list = modifyTags0(docids, aTags, rTags);
        mUndoRedo.modifyTags(list, undo, redo);
    }

    /**
     * Changes tags in one CHANGETAGS transaction and returns what actually changed per document:
     * "additions" and "removals" as String[][] indexed like "docids".
     */
    AList modifyTags0(String unparsed_docids[], String aTags[], String rTags[])
    {
        try {

            X.testFailure(CLASSNAME + ".modifytags.failure.runtime"); // for unit tests

            // All docids are parsed before the transaction starts, so a malformed id fails without
            // opening one.
            long docids[] = new long[unparsed_docids.length];

            for(int i=0; i<docids.length; i++) {
                docids[i] = parseDocid(unparsed_docids[i]);
            }

            mRepository.beginTransaction(TransactionData.CHANGETAGS);

            boolean[][][] modified;
            Object[]      changeInfo = new Object[3];
            
            // The repository fills changeInfo: [0] the added tag names, [1] the removed tag names,
            // and [2] a boolean[doc][0 adds, 1 removals][tag] array marking which tags changed.
            mRepository.modifyTags(docids, aTags, rTags, changeInfo);
            String[][]  additions       = new String[docids.length][];
            String[][]  removals       = new String[docids.length][];

            for(int i=0;i<docids.length;i++){
                modified = (boolean[][][])changeInfo[2];
                boolean[] adds  = modified[i][0];
                boolean[] rems  = modified[i][1];
                // findDifference writes row i of additions and removals from the flags of document
                // i.
                UndoRedo.findDifference((String[])changeInfo[1], rems,
                                        (String[])changeInfo[0], adds,
                                        additions, removals,
                                        i);

            }
            mRepository.commit();

            AList result = new HashtableAList();
            result.putStringArrayArray("additions", additions);
            result.putStringArrayArray("removals", removals);
            result.putStringArray("docids", unparsed_docids);
            return result;

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * The address resolution methods provide default engine level services to
     * store and retrieve mail-client addresses. These methods are also used by
     * the auto-completion framework to predict user input for the address resolution
     * fields. NOTE: This API is provided only as a convenience to mail-client UIs.
     *
     * NOTE: The 'prefix' and 'otherAddrs' arguments are not required. The method
     * is allowed to behave as if the arguments are empty strings. This allows
     * the function to take advantage of things like address frequency.
     *
     * @param prefix The address prefix
     * @param otherAddrs Other full addresses. These must be case-sensitive!
     * @param count The maximum number of items in the array returned
     *
     * @return An array of strings, each of which is a guessed address
     */
    public String[] guessAddr(String prefix, String[] otherAddrs, int count)
    {
        try {

            X.testFailure(CLASSNAME + ".guessaddr.failure.runtime"); // for unit tests
            // count caps the number of guesses; prefix and otherAddrs go to the repository
            // unchanged.
            return mRepository.guessAddress(prefix, otherAddrs, count);

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * Remove an address from auto completion
     *
     * @param addr the address to be removed.
     */
    public void removeAddress(String addr) {
        X.testFailure(CLASSNAME + ".removeaddress.failure.runtime");
        try {
            // The address is dropped from completion data inside a CHANGETAGS transaction.
            mRepository.beginTransaction(TransactionData.CHANGETAGS);
            mRepository.removeAddress(addr);
            mRepository.commit();
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error in Facade", e);
            throw e;
        }
    }

    /**
     * Remove unused tags
     *
     * @param tags Delete all the tags specified in this array.
     */
    public void deleteTags(String[] tags) {
        // A null array is refused before the transaction; the named tags are deleted in one
        // commit.
        if(tags == null) {
            throw new IllegalArgumentException("tags");
        }
        try {
            X.testFailure(CLASSNAME + ".deletetags.failure.runtime");
            mRepository.beginTransaction(TransactionData.CHANGETAGS);
            mRepository.deleteTags(tags);
            mRepository.commit();
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * Applies a rule to all the message represented by requested via query
     *
     * @param ruleid to apply to the content
     * @param query to run to select the messages...
     *
     */
    public Operation applyRule(String ruleid, String query, String context, Object clientData) throws QuerySyntaxErrorException
    {
        // Applies a rule to every document matching query on an ApplyFilterTask thread, in the
        // order the query returns them.
        LOGGER.info("Applying rule (async) " + ruleid + " for " + query);
        X.testFailure(CLASSNAME + ".applyrule.failure.runtime"); // for unit tests
        ProgressOperationImpl po = new ProgressOperationImpl(26, context, clientData, mPool);
        try {

            // An unknown rule id gives a null filter, which is handed to the task as it is.
            Filter filter = getFilter(ruleid);
            long docids[];
            try {
                docids = getDocids(query, mQueryNormalizer);
            } catch(InterruptedException e) {
                // An interrupted query becomes TaskInterruptedException, and the operation is
                // never added to the pool.
                throw new TaskInterruptedException(0, e);
            }
            LongVector lv = LongVector.newInstance(docids);
            PostingStream ps = LongVectorDocidStream.newInstance(lv);
            ApplyFilterTask art = new ApplyFilterTask(mRepository, po, filter, ps);
            art.setTotalCount(docids.length);
            po.setCancelListener(art);
            mPool.add(po, this);
            art.start();
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error creating apply rule thread", e);
            throw e;
        }
        return po;

    }


    /**
     * Applies the specified to the specified documents
     *
     * @param ruleid to apply to the content
     * @param docids to apply this ruleid on
     *
     */
    public Operation applyRuleOn(String ruleid, String[] docids, String context, Object clientData)
    {
        // The docids are parsed into a LongVector, sorted in descending order and deduplicated, so
        // {"5", "9", "5"} runs as 9, 5 with a total count of 2.
        LOGGER.info("Applying rule (async) " + ruleid + " on " + docids.length + " documents");
        X.testFailure(CLASSNAME + ".applyruleon.failure.runtime"); // for unit tests
        ProgressOperationImpl po = new ProgressOperationImpl(26, context, clientData, mPool);

        try {
            // just get run this rule
            Filter filter = getFilter(ruleid);
            LongVector lv = LongVector.newInstance(docids);
            lv.sortDescending();
            lv.removeDuplicates();
            PostingStream ps = LongVectorDocidStream.newInstance(lv);
            ApplyFilterTask art = new ApplyFilterTask(mRepository, po, filter, ps);
            art.setTotalCount(lv.size());
            po.setCancelListener(art);
            mPool.add(po, this);
            art.start();
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error creating apply rule thread", e);
            throw e;
        }
        return po;

    }

    /**
     * Applies a rule to the query's matches on the caller's thread, with a
     * SimpleProtocolProgressListener in place of a pooled operation.
     */
    public void applyRule(String ruleid, String query) throws QuerySyntaxErrorException
    {
        LOGGER.info("Applying rule (sync) " + ruleid + " for " + query);
        try {
            X.testFailure(CLASSNAME + ".applyrule.failure.runtime"); // for unit tests
            ProtocolProgressListener ppl = new SimpleProtocolProgressListener();
            Filter filter = getFilter(ruleid);
            long docids[];
            try {
                docids = getDocids(query, mQueryNormalizer);
            } catch(InterruptedException e) {
                throw new TaskInterruptedException(0, e);
            }
            LongVector lv = LongVector.newInstance(docids);
            PostingStream ps = LongVectorDocidStream.newInstance(lv);
            ApplyFilterTask art = new ApplyFilterTask(mRepository, ppl, filter, ps);
            art.setTotalCount(docids.length);
            // The filter runs to completion here before the posting stream is closed.
            art.applyFilter(true);
            ps.close();

        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error applying rule", e);
            throw e;
        }
    }


    /**
     * Applies the specified to the specified documents
     *
     * @param ruleid to apply to the content
     * @param docids to apply this ruleid on
     * @param undo what to call the undo operation
     * @param redo what to call the redo operation
     *
     */
    public void applyRuleOn(String ruleid, String[] docids, String undo, String redo)
    {
        // Synchronous, undoable form of applyRuleOn: sorts and deduplicates the docids the same
        // way, runs the filter on the caller's thread and records the resulting tag changes for
        // undo.
        LOGGER.info("Applying rule (sync) " + ruleid + " on " + docids.length + " documents");

        try {
            X.testFailure(CLASSNAME + ".applyruleon.failure.runtime"); // for unit tests
            Filter filter = getFilter(ruleid);
            ProtocolProgressListener ppl = new SimpleProtocolProgressListener();
            LongVector lv = LongVector.newInstance(docids);
            lv.sortDescending();
            lv.removeDuplicates();
            PostingStream ps = LongVectorDocidStream.newInstance(lv);
            ApplyFilterTask art = new ApplyFilterTask(mRepository, ppl, filter, ps);
            art.setTotalCount(lv.size());
            AList result = art.applyUndoableFilter(true);
            ps.close();
            // Undo rows follow the sorted, deduplicated order the filter ran in.
            String[] ran = new String[lv.size()];
            for (int i = 0; i < ran.length; i++) ran[i] = Long.toString(lv.elementAt(i));
            result.putStringArray("docids", ran);
            mUndoRedo.modifyTags(result, undo, redo);
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error applying rule", e);
            throw e;
        }
    }


    /**
     * Ask the document store to initiate maintenance operations on the search engine.
     * This operation is asynchronous, and status updates are returned via an
     * operation.
     *
     * @param context The context of the returned operation
     * @param clientData Client data attached to the returned operation
     */
    public Operation maintenance(String context, Object clientData)
    {
        // Starts MaintenanceTask on its own thread and returns its operation; the task is the
        // cancel listener.
        X.testFailure(CLASSNAME + ".maintenance.failure.runtime"); // for unit tests
        ProgressOperationImpl po = new ProgressOperationImpl(13, context, clientData, mPool);

        MaintenanceTask mt = new MaintenanceTask(mRepository, po);
        po.setCancelListener(mt);
        mPool.add(po, this);
        mt.start();
        return po;
    }


    /**
     * Undoes a client operation involving document modification
     *
     * @return The undo entry that has been undone
     */
    public String undo()
    {
        X.testFailure(CLASSNAME + ".undo.failure.runtime"); // for unit tests

        try {

            // Returns the entry that mUndoRedo reports as undone.
            return mUndoRedo.undoLast();

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "Error in Facade", e);
            throw e;
        }
    }

    /**
     * Redoes a client operation involving document modification
     *
     * @return The entry that has been redone
     */
    public String redo()
    {
        X.testFailure(CLASSNAME + ".redo.failure.runtime"); // for unit tests

        try {

            return mUndoRedo.redoNext();

        } catch(RuntimeException e) {

            LOGGER.log(Level.SEVERE, "Error in Facade", e);
            throw e;
        }
    }

    /**
     * Saves a part of a document to a file.
     *
     * @param did docid of the document
     * @param partid path to the data
     * @param filename of the file to write
     */
    public void savePartAs(String did, int[] partid, String filename)
    {
        try {
            X.testFailure(CLASSNAME + ".savepartas.failure.runtime"); // for unit tests
            long docid = parseDocid(did);
            // The part is written straight to filename by the repository.
            mRepository.savePartAs(docid, partid, filename);
        } catch(MailClientException e) {
            // A MailClientException with disposition 1 is logged as a warning, and any other
            // disposition as severe; both are rethrown.
            if(e.getDisposition() == 1) {
                LOGGER.log(Level.WARNING, "", e);
            } else {
                LOGGER.log(Level.SEVERE, "", e);
            }
            throw e;
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    public AList[] getDebugPlugins() {
        return mPluginManager.getDebugPlugins();
    }

    public InputStream executeDebugPlugin(String name, String[] argv) {
        return mPluginManager.executeDebugPlugin(name, argv);
    }

    /**
     * Adds a directory listing of the store, and statistics.csx when present, to zos; I/O failures
     * are logged and that entry is skipped.
     */
    public void zipPackagedLog(ZipOutputStream zos) {

	StringWriter sWriter = new StringWriter();
	PrintWriter  dirListWriter = new PrintWriter(sWriter);

	// The header's last column names the store directory path; each following row describes one
	// direct child.
	dirListWriter.println("name, length, lastModified, isDirectory, isWriteable, isReadable, isHidden, " +
			      mDocStoreDirectory.getPath());

	File[] files = mDocStoreDirectory.listFiles();

	for(int i = 0 ; i < files.length ; i++) {
            File file = files[i];
            dirListWriter.println(file.getName() + ", " +
                                  file.length() + ", " +
                                  "\"" + (new Date(file.lastModified())) + "\", "+
                                  file.isDirectory() + ", " +
                                  file.canWrite() + ", " +
                                  file.canRead() + ", " +
                                  file.isHidden());
	}

	// The listing is encoded with the platform's default charset.
	ByteArrayInputStream dirListStream = new ByteArrayInputStream(sWriter.toString().getBytes());

	try {
            // The listing is stored as directory_listing.txt with the current time as its
            // timestamp.
            FileUtil.zipStream(dirListStream, "",
                               "directory_listing.txt",
                               (new Date()).getTime(), true, zos);
	} catch(IOException e) {
            LOGGER.log(Level.WARNING, "Skipping docstore log", e);
	}

	File statsFile = new File(mDocStoreDirectory, "statistics.csx");

	// statistics.csx is added only when it exists as a regular file.
	if(statsFile.exists() && !statsFile.isDirectory()) {
            try {
                FileUtil.zipFile("", statsFile, zos);
            } catch(InterruptedIOException e) {
                LOGGER.log(Level.WARNING, "Skipping docstore log", e);
            } catch(IOException e) {
                LOGGER.log(Level.WARNING, "Skipping docstore log", e);
            }
	}
    }

    public String[] getTags(String docid) {
        try {
            try {
                // The docid is parsed with Long.parseLong, so a malformed one surfaces as
                // NumberFormatException rather than MailClientException.
                return mRepository.getTags(Long.parseLong(docid));
            }catch(UnknownDocumentException e){
                throw e.throwMCEContinue();
            }
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error in Facade", e);
            throw e;
        }
    }

    /**
     * Returns an event's iCalendar text with its tags written in as properties; a synthetic docid
     * is resolved through Events, and a regular one must not be purged.
     */
    public String getiCalStreamForCalendar(String docid) {
        try {
            Event ev = null;
            String[] tags = new String[]{};
            
            if(Events.isSynthetic(docid)) {
                ev = Events.getSyntheticEvent(mRepository, docid);
                tags = Events.getTagsForSynthetic(mRepository, docid);
            } else {
                long did = parseDocid(docid);
                checkPurged(did);                
                ev = Events.getEvent(mRepository, did);
                tags = mRepository.getTags(did);
            }

            // A missing event and an unknown document both give an empty string rather than an
            // exception.
            if(ev == null) {
                return "";
            }

            Events.insertTagProperties(ev, tags);
            return ev.toString();
        }catch(UnknownDocumentException e) {
            return "";
        }catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error in Facade", e);
            throw e;
        }
    }

    public void deleteEvents(String[] docids) {
        try {
            // All the given events are deleted in one NEWDOC transaction.
            mRepository.beginTransaction(TransactionData.NEWDOC);
            Events.deleteEvents(mRepository, docids);
            mRepository.commit();
        }catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error in Facade", e);
            throw e;
        }
    }

    /**
     * Ends the recurrence identified by uid just before the instance rid, and removes refinements
     * after that point. Returns -1 when there is no main recurrence, no event, or when the whole
     * recurrence is deleted.
     */
    public int terminateRecurrence(String uid, String rid) {
        try {
            int result = -1;
            long docid = Events.getRecurrenceDocid(mRepository, uid);
            if(docid > 0) {
                Event ev = Events.getEvent(mRepository, docid);
                if(ev != null) {
                    try {
                        // rid is parsed as a calendar time; an InvalidFormatException from parsing
                        // or later steps is only logged.
                        Time ridTime = Time.calTimeFromString(rid, null);
                        // extract the dateStart
                        Time startTime = ev.getDateStart();
                        // convert everything to long
                        long terminateMillis = ridTime.getDate().toUTCMillis() -1 ;// terminate just before the recurrence id
                        long startMillis     = startTime.toUTCMillis();
                        mRepository.beginTransaction(TransactionData.NEWDOC);
                        // If rid is a later instance, the rule is cut off at rid - 1 ms and the
                        // event is rewritten. If rid is the first instance, rid - 1 ms falls
                        // before the start, so the whole recurrence gets "$F_Deleted" and loses
                        // its "$sync_" tags.
                        if(terminateMillis > startMillis) {
                            // update the repeat info
						    result = ev.terminateRecurrence(terminateMillis);
                            ev.setDateStamp(System.currentTimeMillis());
                            Events.updateEvent(mRepository, ev, docid);
                        } else {
                            // delete the recurrence
                            mRepository.removeTag(new long[]{docid}, "$sync_*");
                            mRepository.addTag(new long[]{docid}, "$F_Deleted");
                        }
                        // delete resolved recurrences that are greater than terminateMillis
                        Events.deleteRefinements(mRepository, uid, terminateMillis);
                        // The refinement cleanup and the change to the main recurrence are
                        // committed together.
                        mRepository.commit();
                    }catch(InvalidFormatException e) {
                        LOGGER.warning(e.getMessage());
                    }
                }
            }
            return result;
        }catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error in Facade", e);
            throw e;
        }
    }
    /*
     * updates the recurrence
     */
    public int updateRecurrence(String uid, String ical) {
        try {
            int result = 0;
            // Events.updateRecurrence runs inside one NEWDOC transaction, and its int result is
            // returned as it is.
            mRepository.beginTransaction(TransactionData.NEWDOC);
            result = Events.updateRecurrence(mRepository, uid, ical);
            mRepository.commit();
    	return result;
        }catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error in Facade", e);
            throw e;
        }
    }

    public int getRefinementCount(String uid, long after) {
        // Counts the refinements of uid that Events finds after the given time.
        return Events.getRefinementDocids(mRepository, after, uid).length;
    }

    public void saveEventAs(String docid, String filename, boolean saveRecurrence) {
        try {
            LOGGER.info("Saving event " + docid + "as " + filename);
            try {
                // A MailClientException from Events is logged at WARNING with its full description
                // and then logged again at SEVERE by the outer handler.
                Events.saveEventAs(mRepository, docid, filename, saveRecurrence);
            }catch(MailClientException e) {
                LOGGER.warning(X.getFullDescription(e));
                throw e;
            }
        }catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error in Facade", e);
            throw e;
        }
    }

    /**
     * Stores iCalendar text as an event: a non-empty docid updates that event and an empty or null
     * docid inserts a new one; the docid of the stored event is returned.
     */
    public String saveEvent(String docid, String iCalString) {
        if(iCalString == null) {
            LOGGER.warning("Null iCalendar event");
            throw new MailClientException(1, "Null iCalendar event");
        }
        if(Events.isSynthetic(docid)) {
            // A synthetic docid has no stored document to update, so it is saved as a new event.
            docid = null;           //treat all synthetics as new docids
        }

        String result = null;
        try {
            // The text is encoded as UTF-8 before parsing.
            ByteArrayInputStream bis = new ByteArrayInputStream(iCalString.getBytes(StandardCharsets.UTF_8));
            try {
                Event event = Event.fromStream(bis);
                // An unparsable event gives null: only a warning is logged, and no transaction is
                // opened.
                if(event != null) {
                    mRepository.beginTransaction(TransactionData.NEWDOC);
                    event.setDateStamp(System.currentTimeMillis());
                    if((docid != null ) && (docid.length() != 0)) {
                        // The update passes an empty tag array to Events.updateEvent.
                        result = String.valueOf(Events.updateEvent(mRepository, event, Long.parseLong(docid), new String[0]));
                    } else {
                        result = String.valueOf(Events.insertEvent(mRepository, event));
                    }
                    mRepository.commit();
                } else {
                    LOGGER.warning("Invalid iCalendar event: " + iCalString);
                }
                return result;
            }catch(IOException e) {
                // An IOException while parsing becomes MailClientException with disposition 1 that
                // names the docid and the full cause.
                throw new MailClientException(1, "Unable to parse the Calendar Stream (docid:"
                                              + docid
                                              + " doctype:"
                                              + "calendar"
                                              + " more ..:"
                                              + X.getFullDescription(e)
                                              + ")");
            }
        }catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Unable to save the calendar object ", e);
            throw e;
        }
    }

    public String getvCardStreamForContact(String docid) {
        try {
            try {
                checkPurged(parseDocid(docid));
            } catch(UnknownDocumentException e){
                e.throwMCEContinue();
            }

            AList list = getPart(docid, new int[0]);

            // Only a stored contact passes X.check; anything else fails before the body is read.
            X.check(list.getString("doctype").equals("contact"));
            InputStream is = list.getInputStream("Body");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int    nRead = -1;
            byte[] buffer = new byte[512];
            try {
                // The body is copied in 512-byte chunks; if reading fails partway, the bytes read
                // so far are returned.
                while((nRead = is.read(buffer)) != -1) {
                    bos.write(buffer,0,nRead);
                }
            }catch(IOException e) {
                LOGGER.log(Level.WARNING, "Unable to read vCard data", e);
            }
            // The bytes are decoded with the platform's default charset.
            return bos.toString();
        }catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE,"Error getting contact. docid = " + docid + ": ", e);
            throw e;
        }
    }

    /**
     * Saves a vCard string as a contact; an empty docid is turned into null, so ContactImpl treats
     * the vCard as a new contact.
     */
    public String saveContact(String docid, String svCard) {
        try {
            if(docid.length() == 0) {
                docid = null;
            }
            // The vCard is encoded with the platform's default charset.
            ByteArrayInputStream bis = new ByteArrayInputStream(svCard.getBytes());
            Contact c = new ContactImpl(this, docid,bis);
            return c.save();
        } catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error saving contact docid = "+docid + ": ", e);
            throw e;
        }
    }

    public String getRecurrence(String uid) {
        try {
            return Events.getRecurrence(mRepository, uid);
        }catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error in Facade", e);
            throw e;
        }
    }

    public boolean resetSpamfu() {
        try{
            SpamFuAdapter adapter = SpamFuAdapter.getInstance();
            // False when SpamFu is not loaded or reports a SpamFuException; otherwise the
            // adapter's own result is returned.
            if(!SpamFuAdapter.isLoaded())
                return false;

            return adapter.resetSpamfu();

        }catch(SpamFuException e){
            return false;
       }catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error in Facade", e);
            throw e;
        }
         
    }

    public String[] emailToDocids(String email) {
        return mAddressResolver.emailToDocids(email);
    }

    /**
     * This api will take an array of docids, iCalendar strings, and tags and do a bulk update in a single transaction.
     * If the docid of a particular event is empty or null then that is assumed to be a new event & an insert
     * is done.
     * @param docids of the events & null for new events
     * @param iCalStrings array of the iCalStrings
     * @param tags array for segregated tags
     * @return array of newly generated or the same docids
     */

    public String[] saveEvents(String[] docids, String[] iCalStrings, String[][] tags) {
        // Saves many events in one NEWDOC transaction and returns one docid string per input
        // position.
        LOGGER.info("Saving " + docids.length + " events");
        String[] newdocids = new String[docids.length];
        if(docids.length == 0) {
            return newdocids;
        }

        try {
            mRepository.beginTransaction(TransactionData.NEWDOC);
            // Only the first min(docids, iCalStrings, tags) entries are processed; with 3 docids
            // and 2 strings, position 2 stays null in the result.
            for(int i=0; (i < docids.length) && (i<iCalStrings.length) && (i<tags.length); i++) {
                boolean newDoc = false;
                // A null or empty docid means insert; anything else must parse as a long and is
                // updated with that entry's tags.
                if(docids[i] == null) {
                    newDoc = true;
                }else if(docids[i].length() == 0) {
                    newDoc = true;
                }

                ByteArrayInputStream bis = new ByteArrayInputStream(iCalStrings[i].getBytes(StandardCharsets.UTF_8));
                Event event = Event.fromStream(bis);
                if(event != null) {
                    event.setDateStamp(System.currentTimeMillis());
                    if(!newDoc) {
                        long olddocid = Long.parseLong(docids[i]);
                        newdocids[i]  = String.valueOf(Events.updateEvent(mRepository, event, olddocid, tags[i]));
                    } else {
                    String[] tgs = tags[i];
                        newdocids[i]  = String.valueOf(Events.insertEvent(mRepository, event, tgs));
                    }
                } else {
                    LOGGER.warning("Invalid event stream: " + iCalStrings[i]);
                    // An entry that does not parse as an event gets "" in the result, keeping
                    // positions aligned with the input.
                    newdocids[i] = "";
                }
            }
            mRepository.commit();
        }catch(RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Error in saving multiple events: ", e);
            throw e;
        } catch(IOException e) {
            // On an IOException the events saved so far are committed, and the failure is
            // reported to the caller.
            LOGGER.log(Level.WARNING, "IOException in parsing the event data, aborting saving events: ", e);
            mRepository.commit();
            throw new MailClientException(1, "Unable to parse the Calendar Stream", e);
        }
        return newdocids;
    }


    /**
     * This api will take an array of docids, vcards, and tags and do a bulk update in a single transaction.
     * If the docid of a particular contact is empty or null then that is assumed to be a new contact & an insert
     * is done.
     * @param docids of the contacts & null for new contacts
     * @param vcards array of the vCards
     * @param tags array for segregated tags
     * @return array of newly generated or the same docids
     */

    public String[] saveContacts(String[] docids, String[] vcards, String[][] tags) {
        // Saves many contacts in one NEWDOC transaction and returns one docid string per input
        // position, null where nothing was saved.
        LOGGER.info("Saving " + docids.length + " contacts");
        String[] newdocids = new String[docids.length];
        for(int i=0; i<newdocids.length; i++)
            newdocids[i] = null;
        
        if(docids.length == 0) {
            return newdocids;
        }

        mRepository.beginTransaction(TransactionData.NEWDOC);
        // Only the first min(docids, vcards, tags) entries are processed.
        for(int i=0; (i < docids.length) && (i<vcards.length) && (i<tags.length); i++) {
            try {
                boolean newDoc = false;
                if(docids[i] == null) {
                    newDoc = true;
                }else if(docids[i].length() == 0) {
                    newDoc = true;
                }

                long newdocid = 0;
                if(! newDoc) {
                    long olddocid = Long.parseLong(docids[i]);
                    ByteArrayInputStream bis = new ByteArrayInputStream(vcards[i].getBytes());
                    Contact c = new ContactImpl(this, docids[i], bis);
                    newdocid  = Contacts.updateContact(mRepository, c, olddocid, tags[i]);
                } else {
                    // A new contact whose tags entry is null ends the loop; it and every later
                    // position stay null, while earlier saves are still committed below.
                    if(tags[i] == null)
                        break;
                    ByteArrayInputStream bis = new ByteArrayInputStream(vcards[i].getBytes());
                    Contact c = new ContactImpl(this, "", bis);
                    newdocid = Contacts.insertContact(mRepository, c, tags[i]);
                }
                // The result holds the docid Contacts returned, which for an update may differ
                // from the one passed in.
                newdocids[i] = new Long(newdocid).toString();

            }catch(RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Error in saving multiple contacts: ", e);
                throw e;
            }
        }

        mRepository.commit();
        return newdocids;
    }
    /**
     * Gives each background task a progress operation, with the task as its cancel listener,
     * registered under this store so close() cancels it.
     */
    public class DocMgrTaskListener implements TaskListener {
        public ProtocolProgressListener runningTask(Task task) {
            ProgressOperationImpl po = new ProgressOperationImpl(1, null, null, mPool);
            po.setCancelListener(task);
            mPool.add(po, DocumentStoreImpl.this);
            return po;
        }
    }
    /**
     * Supplies the rebuilder of each manager kind by delegating to that manager class's static
     * getRebuilder; check and rebuild pass it to the repository layer.
     */
    public static class ApplRebuilderFactory implements RebuilderFactory {
        public Rebuilder getAddressManagerRebuilder(File repository, File rebuildDir,
                                                    ProtocolProgressListener ppl) {
            return AddressManagerImpl.getRebuilder(repository, rebuildDir, ppl);
        }

        public Rebuilder getDocumentManagerRebuilder(File repository, File rebuildDir,
                                                     st.ata.mc.repository.TagStore tm, ProtocolProgressListener ppl) {
            return DocumentManagerImpl.getRebuilder(repository, rebuildDir, tm, ppl);
        }

        public Rebuilder getIndexManagerRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl) {
            return SimpleIndexManager.getRebuilder(repository, rebuildDir, ppl);
        }

        public Rebuilder getSummaryManagerRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl) {
            return SummaryManagerImpl.getRebuilder(repository, rebuildDir, ppl);
        }

        public Rebuilder getTagManagerRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl) {
            return TagManagerImpl.getRebuilder(repository, rebuildDir, ppl);
        }
    }
    /**
     * Binds the repository's manager slots to the concrete manager classes for create, open and
     * check. The normalizer is needed only by openIndexManager.
     */
    public static class ApplResourceManagerFactory implements ResourceManagerFactory {
        public final FilterTokenListener mNormalizer;

        public ApplResourceManagerFactory() {
            mNormalizer = null;
        }

        public ApplResourceManagerFactory(FilterTokenListener normalizer) {
            mNormalizer = normalizer;
        }

        public long createAddressManager(File dir)
        {
            // Returns -1 without creating anything for the address manager.
            return -1;
        }

        public long createDocumentManager(st.ata.mc.repository.MasterPageFile pf, int vid)
        {
            // Document, summary and tag managers live in the master page file's page file; the int
            // vid and long ids are passed through unchanged.
            return DocumentManagerImpl.create(pf.mPageFile, vid);
        }

        public void createIndexManager(File dir, int vid)
        {
            SimpleIndexManager.create(dir, vid);
        }

        public long createSummaryManager(st.ata.mc.repository.MasterPageFile pf, int vid)
        {
            return SummaryManagerImpl.create(pf.mPageFile, vid);
        }

        public long createTagManager(File dir, st.ata.mc.repository.MasterPageFile pf, int vid)
        {
            return TagManagerImpl.create(dir, pf.mPageFile, vid);
        }

        public st.ata.mc.repository.AddressManager openAddressManager(File dir)
        {
            // Both invalidation periods come from sPrefs as month counts, defaulting to "0";
            // sPrefs must already be set by a constructor, and a non-numeric value throws
            // NumberFormatException.
            int senderElapseTime = Integer.parseInt(sPrefs.get("senderAddressInvalidateTimeLapseInMonths", "0"));
            int receiverElapseTime = Integer.parseInt(sPrefs.get("receiverAddressInvalidateTimeLapseInMonths", "0"));
            AddressManager mgr = AddressManagerImpl.open(dir, senderElapseTime,receiverElapseTime);
            return mgr;
            
        }

        public st.ata.mc.repository.DocumentManager openDocumentManager(File dir,
                                                                        st.ata.mc.repository.MasterPageFile pf,
                                                                        st.ata.mc.repository.TransactionData td,
                                                                        long pid)
        {
            st.ata.mc.repository.DocumentManager mgr = DocumentManagerImpl.open(dir, pf.mPageFile, td, pid);
            return mgr;
        }

        public st.ata.mc.repository.IndexManager openIndexManager(File dir, st.ata.mc.repository.TransactionData td,
                                                                  st.ata.mc.repository.TagMap tm,
                                                                  st.ata.mc.repository.SummaryManager sm)
        {
            // A factory built with the no-argument constructor fails this state check, so only the
            // constructor's factory can open the index manager.
            X.checkstate(null != mNormalizer);
            // The same TagMap is passed twice, once as a TagMap and once cast to TagIndex, so the
            // object given must implement both.
            st.ata.mc.repository.IndexManager mgr = SimpleIndexManager.open(dir, td, tm,
                                                                            (st.ata.mc.repository.TagIndex)tm, sm, mNormalizer);
            return mgr;
        }

        public st.ata.mc.repository.SummaryManager openSummaryManager(st.ata.mc.repository.MasterPageFile pf, long pid)
        {
            st.ata.mc.repository.SummaryManager mgr = SummaryManagerImpl.open(pf.mPageFile, pid);
            return mgr;
        }

        public st.ata.mc.repository.TagManager openTagManager(File dir, long pid,
                                                              st.ata.mc.repository.MasterPageFile pf)
        {
            st.ata.mc.repository.TagManager mgr = TagManagerImpl.open(dir, pf.mPageFile, pid);
            return mgr;
        }

        public st.ata.mc.repository.FileManager openFileResourceManager(File dir)
        {
            st.ata.mc.repository.FileManager mgr = FileManagerImpl.open(dir);
            return mgr;
        }

        public void checkAddressManager(File dir, int vid, ProtocolProgressListener l)
        {
            AddressManagerImpl.check(dir, vid, l);
        }

        public void checkDocumentManager(File dir, long pid, st.ata.mc.repository.MasterPageFile pf,
                                         ProtocolProgressListener l)
        {
            DocumentManagerImpl.check(dir, pf.mPageFile, pid, l);
        }

        public void checkIndexManager(File dir, int vid, ProtocolProgressListener l)
        {
            SimpleIndexManager.check(dir, vid, l);
        }

        public void checkSummaryManager(File dir, long pid, st.ata.mc.repository.MasterPageFile pf, ProtocolProgressListener l)
        {
            SummaryManagerImpl.check(dir, pf.mPageFile, pid, l);
        }

        public void checkTagManager(File dir, long pid, int vid, st.ata.mc.repository.MasterPageFile pf, ProtocolProgressListener l) throws InterruptedException {
            // The arguments go to TagManagerImpl.check in the order dir, vid, page file, pid,
            // listener, which differs from this method's own parameter order.
            TagManagerImpl.check(dir, vid, pf.mPageFile, pid, l);
        }
    }
}
