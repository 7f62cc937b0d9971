/*
 * Runs a mail store as five resource managers (address, document, tag, summary, index) and a file
 * manager, all sharing one master page file, and commits them together in two phases. The outcome
 * of each commit is decided by a small on-disk commit record that holds the version id. Static
 * methods create, open, check, rebuild, back up and migrate a repository directory; open runs
 * recovery first. Instance methods hand reads and writes to the managers under a readers/writer
 * lock kept in fields guarded by mGuard. Each thread collects its tag and new-document changes in
 * a change map, which commit sorts and passes to registered change observers. The nested types
 * wrap indexes and posting streams so that field-0 postings hold a shared repository lock until
 * they are closed.
 */
package st.ata.mc.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.appl.SimpleProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.AList;
import st.ata.util.FPGenerator;
import st.ata.util.FileUtil;
import st.ata.util.KT;
import st.ata.util.Lock;
import st.ata.util.LongVector;
import st.ata.util.Text;
import st.ata.util.TimingProxy;
import st.ata.util.X;

public class RepositoryImpl implements Repository, RepositoryImplConst {
    private static final Logger LOGGER = Logger.getLogger(Repository.class.getName());
       
    /**
     * Operation codes for trackchange; the first three select the key prefixes "add:", "rem:" and
     * "new:" in a thread's change map.
     */
    private static final int CHANGE_ADD = 0;
    private static final int CHANGE_REM = 1;
    private static final int CHANGE_NEW = 2;
    private static final int CHANGE_ALL = 3;

    private static final String EMPTY_STRING_ARRAY[] = new String[0];
    /**
     * Used only in fine-level timing logs, indexed in the same order as mMgrs: 0 address, 1
     * document, 2 tag, 3 summary, 4 index.
     */
    private static final String MANAGER_NAMES[] = new String[] {
	"AddressManager", "DocumentManager", "TagManager", "SummaryManager", "IndexManager"
    };

    // Commit record layout: magic, vid, major version, minor version, timestamp, checksum.
    static final long[] REPOSITORY_VERSION = { 0, 1 };
    
    /**
     * CREC_MAGIC is checked in the 28- and 44-byte record layouts and written by
     * writeCommitRecord; CREC_MAGIC_OLD is accepted only in the 12-byte layout.
     */
    static final long CREC_MAGIC       = 5141349265170487135L;
    static final long CREC_MAGIC_OLD   = 5141349265170487199L;
    /**
     * Byte offsets in the commit record: an 8-byte magic at 0, a 4-byte vid at 8, 8-byte major and
     * minor versions at 12 and 20, an 8-byte timestamp at 28 and an 8-byte checksum at 36, so a
     * full record is 44 bytes.
     */
    static final int  POS_MAGIC            = 0;
    static final int  POS_VID              = 0 + 8;
    static final int  POS_MAJOR_VERSION    = 0 + 8 + 4;
    static final int  POS_MINOR_VERSION    = 0 + 8 + 4 + 8;
    static final int  POS_TIMESTAMP        = 0 + 8 + 4 + 8 + 8;
    static final int  POS_CHECKSUM         = 0 + 8 + 4 + 8 + 8 + 8;

    /**
     * Keys under which the master page file stores each manager's root page id; create writes them
     * and the constructor reads the same keys back, so the two must agree.
     */
    final static String DOCUMENTMGR_ROOTID = "documentmgr.DocumentPageFile";
    final static String TAGMGR_ROOTID = "tagmgr.Tagdex";
    final static String SUMMARYMGR_ROOTID = "summarymgr.SummaryManager.v2";
    
    /**
     * Tag that modifyTags adds next to "$F_Deleted" for accounts flagged for server deletion, and
     * removes again when "$F_Deleted" is removed.
     */
    public final static String DELETEFROMSERVER = "deleteFromServer";

    /**
     * A single 44-byte buffer reused for reading the record at open and for writing it on every
     * commit; commit is synchronized, so its writes do not overlap.
     */
    private final byte[] mCRecBuffer = new byte[ POS_CHECKSUM+8 ];
    /**
     * mail.cr is the current record, mail.ct the temporary file written first, and mail.bcr the
     * previous record kept as a backup.
     */
    private final File mCRecFile;
    private final File mCRecTmpFile;
    private final File mCRecPrevFile;

    /**
     * Observers that receive each commit's change map; every access synchronizes on this list
     * itself.
     */
    private final ArrayList mChangeObservers = new ArrayList();
    // per thread: HashMap of change key => LongVector of docids
    private final ThreadLocal mChanges = new ThreadLocal();


    private AddressManager am;
    private DocumentManager dm;
    private IndexManager im;
    private SummaryManager sm;
    private TagManager tm;
    private FileManager fm;
    /**
     * The five managers in the fixed order used for restart, prepare, commit and close; fm is kept
     * outside the array and takes no part in those rounds.
     */
    private ResourceManager[] mMgrs;
    /**
     * Directory lock held from construction until close; the constructor releases it again if
     * opening fails.
     */
    private RepositoryLock mLock;
    /**
     * Version id of the last committed state; a non-group commit raises it by one and writes it
     * into the commit record.
     */
    private int mVid;

    /* Read-write lock managed by acquireLock() and releaseLock() method.
     * "Readers" are clients that want read access to central page file.
     * "Writers" are clients that want write access to central page file.
     * "Readers" can share PF. "Writers" require exclusive access.
     * Access to this state is protected by mGuard.
     */
    private int mNonExclusiveLocked = 0;
    /**
     * Never true while mNonExclusiveLocked is above zero; releaseLock checks both fields to
     * enforce this.
     */
    private boolean mExclusiveLocked = false; 
    
    /**
     * Transaction state shared with the document and index managers, which receive it when they
     * are opened.
     */
    public final TransactionData mTD;

    // The following is built at open
    private final MasterPageFile mMasterPageFile;
    /**
     * Keys are account names, the text after "$P_" in a tag; deletedSets reads the entries to
     * decide which documents also get "deleteFromServer".
     */
    private HashMap mMeMap = new HashMap();; // String => AccountEntry  
    /**
     * When set, it receives the summary records of the current transaction at each commit, except
     * in CHANGETAGS mode.
     */
    private FixupCallback mFixupCallback;
    /**
     * Set while commit runs. If an exception leaves commit early the flag stays true, and every
     * later commit fails with MailClientException.
     */
    private volatile boolean mCommitStarted;
    /**
     * Read once, when the class loads. It is true unless the system property wpmail.noIndexLocking
     * is "true" (case ignored), and it decides whether field-0 postings take the shared lock.
     */
    private static boolean mIndexLocking = !Boolean.getBoolean("wpmail.noIndexLocking");
    /**
     * Monitor for the two lock-state fields and the object that waiting lock requests wait on.
     */
    private Object mGuard = new Object();
    
    /**
     * Per-account flag that records whether documents deleted locally should also be marked for
     * deletion on the server.
     */
    private class AccountEntry {
	boolean mDeleteOnServer;
	AccountEntry(boolean del){
	    mDeleteOnServer = del;
	}
    }
    
    /**
     * Returns the account names in HashMap iteration order, which is undefined.
     */
    public String[] getMeList(){
	return (String[]) (String[]) mMeMap.keySet().toArray(new String[mMeMap.size()]);
    }

    /**
     * Adds or replaces one entry for each name and leaves any account not in the list in place.
     * Mismatched array lengths throw before any entry changes.
     */
    public void setMeList(String[] list, boolean[] deleteOnServer)throws IllegalArgumentException{
	if(list.length != deleteOnServer.length){
	    throw new IllegalArgumentException();
	}
	for(int i = 0; i < list.length; i++){
	    mMeMap.put(list[i], new AccountEntry(deleteOnServer[i]));
	}
    }

    /**
     * Create a new repository in dataStoreDir.
     */
    public static void create(File dataStoreDir, ResourceManagerFactory rmf) {
	// The steps run in a fixed order: the page file, then each manager's root pid, then the page
	// file commit, and the commit record last. Because the record comes last, exists() reports the
	// repository only after the other parts are written.
	LOGGER.info("Creating Repository");
	MasterPageFile pf = new MasterPageFile(dataStoreDir);
	int vid=1;
	pf.beginCreate(dataStoreDir, vid);
	// Create resource managers.
	long pid;
	pid = rmf.createDocumentManager(pf, vid);
	pf.setRootPid(DOCUMENTMGR_ROOTID, pid);
	pid = rmf.createTagManager(dataStoreDir, pf, vid);
	pf.setRootPid(TAGMGR_ROOTID, pid);
	pid = rmf.createSummaryManager(pf, vid);
	pf.setRootPid(SUMMARYMGR_ROOTID, pid);
	// Unlike the other three managers, the index manager is created from the directory alone, and
	// no root pid for it is stored in the page file.
	rmf.createIndexManager(dataStoreDir, vid);

	pf.commitCreate(vid);
	pf.close();
	// The arguments are the temporary, current and backup files, in that order, matching
	// writeCommitRecord's parameters; a new repository starts at vid 1.
	writeCommitRecord(vid,
			  new byte[ POS_CHECKSUM+8 ],
			  new File(dataStoreDir, "mail.ct"),
			  new File(dataStoreDir, "mail.cr"),
			  new File(dataStoreDir, "mail.bcr"));
    }

    /**
     * Open an existing repository.
     */ 
    public static Repository open(File dir, RebuilderFactory rbf, ResourceManagerFactory rmf) throws InUseException {
	LOGGER.info("Opening Repository");
	
	// Recovery runs on the directory before the constructor takes the repository lock.
	recover(rbf,dir.getAbsolutePath());
	
	Repository repository = new RepositoryImpl(dir, rmf);
	// Callers receive the object returned by TimingProxy.newInstance, cast to Repository, rather
	// than the RepositoryImpl itself.
	repository = (Repository)
	    TimingProxy.newInstance(repository, "RP", "repositoryTimingOut");
	return repository;
    }

    /**
     * Determine if a real repository exists at the commit record
     * file at dir.
     */ 
    public static boolean exists(File dir) {
	// Either the current or the backup record is enough, so the check still succeeds after the
	// rename that moves mail.cr to mail.bcr and before the new mail.cr appears.
	return (new File(dir, "mail.cr").exists() ||
		new File(dir, "mail.bcr").exists());
    }

    /**
     * Determine if the repository requires rebuild.
     */ 
    public static boolean requiresRebuild(File dir) {
	// A 12-byte legacy record leaves the versions at -1, so it always needs a rebuild. If neither
	// mail.cr nor mail.bcr can be read, the DataCorruptionException propagates instead of a true
	// result.
	final long[] versions = new long[2];
	readCommitRecord(new File(dir, "mail.cr"), new byte[ POS_CHECKSUM+8 ], versions);
	if (versions[0] != REPOSITORY_VERSION[0]) return true;
	if (versions[1] != REPOSITORY_VERSION[1]) return true;
	return false;
    }
    
    /**
     * Deleting both commit record files makes exists() false; the lock is removed through
     * RepositoryLock.delete.
     */
    public static void delete(File dir) {
	File crec = new File(dir, "mail.cr");
	if (crec.exists())
	    FileUtils.checkedDelete(crec);
	File bcrec = new File(dir, "mail.bcr");
	if (bcrec.exists())
	    FileUtils.checkedDelete(bcrec);
	RepositoryLock.delete(dir);
    }

    /**
     * Read a commit record file.
     * @return the vid in the commit record
     */ 
    public static int readCommitRecord(File f, byte[] buffer, long[] versions) {
	// Any DataCorruptionException, including one converted from an IOException, makes this fall
	// back to mail.bcr in the same directory, whatever file f names. If the backup fails too, the
	// first exception is thrown.
	int vid = 0;
	try {
	    vid = readCommitRecordImpl(f, buffer, versions);
	} catch (DataCorruptionException dce) {
	    LOGGER.warning("Could not open "+f.getName()+" trying backup next");
	    try {
		f =  new File(f.getParentFile(), "mail.bcr");
		vid = readCommitRecordImpl(f, buffer, versions);
		// Each commit moves the previous mail.cr to mail.bcr, so the backup normally holds the vid
		// one below the current record; for example, a backup vid of 41 gives 42.
		vid++;
		LOGGER.warning("Backup crec was used: "+f.getName()+" using vid="+vid);
	    } catch (DataCorruptionException dce2) {
		// throw original DCE at this point
		throw dce;
	    }
	}
	return vid;
    }
    
    private static int readCommitRecordImpl(File f, byte[] buffer, long[] versions) {
	// -1 serves as the unset marker; a record whose stored vid is -1 is rejected after parsing.
	int vid = -1;
	FileInputStream in = null;
	// The modification time is read before the file is opened and is used only for the logged
	// comparison with the stored timestamp.
	long lastmodtime = f.lastModified();
	try {
	    in = FileUtil.createFileInputStream(f);
	    assert buffer.length == POS_CHECKSUM+8:"len:"+buffer.length;
	    // The byte count of a single read picks the layout: 12 means legacy, 28 means no timestamp
	    // or checksum, 44 means full. Any other count is corruption, including -1 from an empty
	    // file.
	    int readlen = in.read(buffer);
	    if (readlen == 12) {
		// old record: magic and vid only
		long magicInFile = X.decodeLong(buffer, 0);
		if (magicInFile != CREC_MAGIC_OLD)
		    badMagic(CREC_MAGIC_OLD, magicInFile);
		vid = X.decodeInt(buffer, 8);
		// Legacy records carry no version numbers; -1 makes the version checks in the constructor
		// and in requiresRebuild fail.
		versions[0] = -1;
		versions[1] = -1;
	    } else if (readlen == 28) {
		// record without timestamp and checksum
		long magicInFile = X.decodeLong(buffer, 0);
		if (magicInFile != CREC_MAGIC)
		    badMagic(CREC_MAGIC, magicInFile);
		vid = X.decodeInt(buffer, 8);
		versions[0] = X.decodeLong(buffer, 12);
		versions[1] = X.decodeLong(buffer, 20);
		// delete prev file
		File crecPrevFile = new File(f.getParentFile(), "mail.bcr");
		if(crecPrevFile.exists()){
		    FileUtils.checkedDelete(crecPrevFile);
		}
	    } else if (readlen == buffer.length) {
		// full record with timestamp and checksum
		long magicInFile = X.decodeLong(buffer, 0);
		if (magicInFile != CREC_MAGIC)
		    badMagic(CREC_MAGIC, magicInFile);
		vid = X.decodeInt(buffer, 8);
		versions[0] = X.decodeLong(buffer, 12);
		versions[1] = X.decodeLong(buffer, 20);
		long timestamp = X.decodeLong(buffer, 28);
		long checksum = X.decodeLong(buffer, POS_CHECKSUM);
		// The checksum covers bytes 0 to 35 (magic through timestamp). A mismatch throws, and
		// readCommitRecord then tries the backup.
		long checksumComputed = computeChecksum(buffer, POS_CHECKSUM);
		if(checksumComputed != checksum){
		    String emsg = "Checksum mismatch " + checksum + " " + checksumComputed;
		    LOGGER.log(Level.SEVERE, emsg);
		    throw new DataCorruptionException(emsg);
		}
		// A gap of more than one second between the file time and the stored timestamp is only
		// logged; it never rejects the record.
		long deltaT = lastmodtime - timestamp;
		long deltaTAbs = Math.abs(deltaT);
		if(deltaTAbs > 1000){
		    LOGGER.info("Lastmodtime " + lastmodtime + " and timestamp " + timestamp + " differ " + " by " +
				deltaTAbs/1000.0 + "sec");
		}
	    } else {
		throw new DataCorruptionException("Invalid commit record file: readlength of " + readlen + " is invalid.");
	    }
	    if (vid == -1) {
		throw new DataCorruptionException("Invalid commit record file: negative or uninitialized vid");
	    }
	} catch (IOException e) {
	    // Converting I/O failures here lets readCommitRecord's backup fallback handle them like
	    // bad content.
	    throw new DataCorruptionException("IO exception reading commit record file:" + e.getMessage());
	} finally {
	    try {
		if (in != null) in.close();
	    } catch (IOException e) {
		LOGGER.log(Level.SEVERE, "Error closing commit record", e);
	    }
	}
	return vid;
    }
    
    /**
     * The order matters: encode the record, checksum it, write and fsync the temp file, delete the
     * old backup, rename the current record to the backup, then rename the temp file to current.
     * Afterwards mail.cr holds the new vid and mail.bcr the previous one.
     */
    public static void writeCommitRecord(int vid, byte[] CRecBuffer, File CRecTmpFile, File CRecFile, File CRecPrevFile) {
	assert CRecBuffer.length == POS_CHECKSUM+8:"len:"+CRecBuffer.length;
	X.encodeLong(CRecBuffer, 0, CREC_MAGIC);
	X.encodeInt(CRecBuffer, 8, vid);
	X.encodeLong(CRecBuffer, 12, REPOSITORY_VERSION[0]);
	X.encodeLong(CRecBuffer, 20, REPOSITORY_VERSION[1]);
	X.encodeLong(CRecBuffer, POS_TIMESTAMP, System.currentTimeMillis());
	// The checksum is computed over the first 36 bytes after the timestamp is stored, so the
	// timestamp is covered by it.
	long checksum = computeChecksum(CRecBuffer, POS_CHECKSUM);
	X.encodeLong(CRecBuffer, POS_CHECKSUM, checksum);
	try {
	    // Write to temp file, then rename.
	    FileOutputStream tmpOut = FileUtil.createFileOutputStream(CRecTmpFile);
	    tmpOut.write(CRecBuffer);
	    tmpOut.flush();
	    tmpOut.getFD().sync();
	    tmpOut.close();
	    // Keep the old commit record file as backup.
	    if(CRecPrevFile.exists()){
		FileUtils.checkedDelete(CRecPrevFile);	
	    }
	    // If the process stops after this rename and before the next, only mail.bcr holds a
	    // record, and exists() still reports true through it.
	    if (CRecFile.exists()) {
		FileUtils.checkedRenameTo(CRecFile, CRecPrevFile);
	    }
	    FileUtils.checkedRenameTo(CRecTmpFile, CRecFile);
	} catch (IOException e) {
	    // The exception names the temp file's path, whichever write or rename step failed.
	    throw new FileWriteException(0, e, CRecTmpFile.getAbsolutePath());
	}
    }

    /**
     * Refuses a directory that is in use and runs recovery, then starts the checker on its own
     * thread. The returned CancelListener lets the caller stop it; getChecker's result must also
     * be a Runnable for the cast to work.
     */
    public static CancelListener check(String dir,
				       ProtocolProgressListener listener,
				       RebuilderFactory rbf,
				       ResourceManagerFactory rmf) throws InUseException {
	try {
	    RepositoryImpl.validateNotInUse(new File(dir));
	} catch (IOException e) {
	    throw new MailClientException(0, e);
	}
	RepositoryImpl.recover(rbf,dir);
	
	final CancelListener cl = RepositoryRebuilder.getChecker(dir, listener, rmf);
	new Thread((Runnable) cl).start();
	return cl;
    }

    /**
     * Follows the same steps as check, but starts the rebuilder from the factory instead of the
     * checker.
     */
    public static CancelListener rebuild(String dir,
					 ProtocolProgressListener listener,
					 RebuilderFactory rbf) throws InUseException {
	try {
	    RepositoryImpl.validateNotInUse(new File(dir));
	} catch (IOException e) {
	    throw new MailClientException(0, e);
	}
	RepositoryImpl.recover(rbf,dir);
	
	final CancelListener cl = RepositoryRebuilder.getRebuilder(dir, listener, rbf);
	new Thread((Runnable) cl).start();
	return cl;
    }
    
    private static void recover(RebuilderFactory rbf, String dir) {
	// Recovery progress goes to a SimpleProtocolProgressListener created here, not to any caller's
	// listener.
	final ProtocolProgressListener ppl = new SimpleProtocolProgressListener();
	final RepositoryRebuilder rr = new RepositoryRebuilder(dir, ppl, rbf);
	rr.recover();
    }
    
    /**
     * The steps run in this order: lock the directory, read and version-check the commit record,
     * open the page file at the committed vid, open each manager and restart them all at that vid.
     * An InUseException from RepositoryLock passes straight out.
     */
    private RepositoryImpl(File dir, ResourceManagerFactory rmf) throws InUseException {
	MasterPageFile masterPageFile = null;
	try {
	    mLock = new RepositoryLock(dir);
	    mCRecFile = new File(dir, "mail.cr");
	    mCRecTmpFile = new File(dir, "mail.ct");
	    mCRecPrevFile = new File(dir, "mail.bcr");
	    
	    mTD = new TransactionData();
	    final long[] versions = new long[2];
	    // A record from an older layout or version fails the checks below, and the repository must
	    // then be rebuilt before it can open.
	    mVid = readCommitRecord(mCRecFile, mCRecBuffer, versions);
	    if (versions[0] != REPOSITORY_VERSION[0])
		throw new DataCorruptionException("Repository requires rebuild");
	    if (versions[1] != REPOSITORY_VERSION[1])
		throw new DataCorruptionException("Repository requires rebuild");

	    // Bridges the page file onto this object's readers/writer lock, so page-file access and
	    // repository calls share one lock.
	    Lock lock = new Lock() {
		    public void acquire(boolean exclusive) {
			acquireLock(exclusive);
		    }
		    public void release(boolean exclusive) {
			releaseLock(exclusive);
		    }
		};
	    masterPageFile = new MasterPageFile(dir, lock);
	    // The page file is restarted at the committed vid before the managers read root pids from
	    // it.
	    masterPageFile.restart(mVid);
	    
	    // Open resource managers.
	    mMgrs = new ResourceManager[5];
	    mMgrs[0] = am = rmf.openAddressManager(dir);
	    
	    mMgrs[1] = dm = 
		rmf.openDocumentManager(dir, masterPageFile, mTD,
					masterPageFile.getRootPid(DOCUMENTMGR_ROOTID));
	    mMgrs[2] = tm =
		rmf.openTagManager(dir, masterPageFile.getRootPid(TAGMGR_ROOTID), masterPageFile);
	    
	    mMgrs[3] = sm =
		rmf.openSummaryManager(masterPageFile,masterPageFile.getRootPid(SUMMARYMGR_ROOTID));
	    
	    // IndexManager requires TagMap
	    mMgrs[4] = im = rmf.openIndexManager(dir, mTD, (TagMap) tm, sm);
	    
	    fm = rmf.openFileResourceManager(dir);
	    
	    // Every manager in mMgrs is restarted with the same committed vid; fm is not.
	    for (int k = 0; k < mMgrs.length; k++) {
		mMgrs[k].restart(mVid);
	    }
	} catch (IOException e) {
	    // On failure the page file is closed, if it was opened, and the directory lock is released
	    // before the exception is rethrown, so a failed open leaves the directory unlocked.
	    if (masterPageFile != null) {
		try {
		    masterPageFile.close();
		} catch (Exception e1) {
		    LOGGER.log(Level.SEVERE, "Error closing pf", e1);
		}
	    }
	    if (mLock != null) {
		try {
		    mLock.release();
		} catch (IOException ie) {
		    LOGGER.log(Level.SEVERE, "Could not release lock", ie);
		}
	    }
	    throw X.toRTE(e);
	} catch (RuntimeException t) {
	    if (masterPageFile != null) {
		try {
		    masterPageFile.close();
		} catch (Exception e1) {
		    LOGGER.log(Level.SEVERE, "Error closing pf", e1);
		}
	    }
	    if (mLock != null) {
		try {
		    mLock.release();
		} catch (IOException ie) {
		    LOGGER.log(Level.SEVERE, "Could not release lock", ie);
		}
	    }
	    throw t;	    
	}	

	// The final field is assigned only after the try succeeds, because the catch blocks must see
	// the local variable.
	mMasterPageFile = masterPageFile;
    }

    public static void validateNotInUse(File dir) throws IOException, InUseException {
	RepositoryLock.validateNotInUse(dir);
    }

    public void beginTransaction(Object mode) {
	// A transaction-group mode only begins the TransactionData. It opens no page-file transaction,
	// sets no change map and makes no manager call; if interrupted, it commits any group already
	// current before throwing.
	if (TransactionData.modeIsTransactionGroup(mode)) {
	    try {
		mTD.begin(mode);
	    } catch (InterruptedException e) {
		Object modeCurr = mTD.getTransactionMode();
		if (TransactionData.modeIsTransactionGroup(modeCurr)) {
		    mTD.commit();
		}
		throw new TaskInterruptedException(1, e);
	    }
	} else {
	    if (LOGGER.isLoggable(Level.FINE))
		LOGGER.fine("New transaction: " + mode);

	    try {
		mTD.begin(mode);
		mMasterPageFile.beginTransaction(false);
	    } catch (InterruptedException e) {
		throw X.toRTE(e);
	    }
	
	    // A thread can hold only one non-group transaction at a time. Commit or abort must clear
	    // the map before this check passes again.
	    X.checkstate(mChanges.get() == null);
	    mChanges.set(new HashMap());
	
	    // Managers begin after the page file transaction, in mMgrs order.
	    for (int i = 0; i < mMgrs.length; i++) {
		mMgrs[i].beginTransaction();
	    }
	}
    }

    public Object getTransactionMode() {
	return mTD.getTransactionMode();
    }

    /**
     * A non-group commit raises the vid, prepares each manager and then the TransactionData and
     * page file, and writes the commit record. Under the exclusive lock it then commits the
     * managers, page file and TransactionData, and last it hands the sorted changes to observers.
     */
    public synchronized void commit() {
	if (mCommitStarted)
	    throw new MailClientException(0, "commit failed - shutting down");
	mCommitStarted = true;

	// The fixup callback sees the summary records before anything is prepared; CHANGETAGS
	// transactions skip it.
	if (mFixupCallback != null &&
	    mTD.getTransactionMode() != TransactionData.CHANGETAGS) {
	    mFixupCallback.fixup(sm.getCurrentTransactionRecs());
	}
	// Group modes end here after committing only the TransactionData, with no vid change, no
	// commit record and no observer update.
	if (TransactionData.modeIsTransactionGroup(mTD.getTransactionMode())) {
	    mTD.commit();
	    mCommitStarted = false;
	    return;
	}

	// commit failure injection: runtime exc thrown here
	X.testFailure(Repository.class.getName()+".commit.failure.runtime");
    
	// The vid is raised before any prepare, so every manager, the page file and the record see the
	// new value; for example, committed vid 7 prepares and records 8.
	mVid++;

	if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Preparing: "+mVid);
	/* prepare each resource manager */
	for (int i = 0; i < mMgrs.length; i++) {
	    long start = System.currentTimeMillis();	
	    mMgrs[i].prepare(mVid);
	    if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Prepared " +
							   MANAGER_NAMES[i] + " takes " +
							   (System.currentTimeMillis() - start));
		
	}
	// The commit record is written only after every manager, the TransactionData and the page file
	// have prepared at the new vid.
	long st1 = System.currentTimeMillis();
	try {
	    mTD.prepare();
	    mMasterPageFile.prepare(mVid);
	} catch (InterruptedException ie) {
	    throw X.toRTE(ie);
	}
	/* prepared centralpagefile and wrote new commit record to file on disk */
	writeCommitRecord(mVid);
	if (LOGGER.isLoggable(Level.FINE)){
	    LOGGER.fine("Prepared central pagefile and commit record takes " +
			(System.currentTimeMillis() - st1));
	    LOGGER.fine("Commiting");
	}
	/* commit each resource manager */
	acquireLock(true);
	// The exclusive lock taken just above waits until every shared holder is gone, including
	// field-0 posting streams still open, so an unclosed stream holds commit here.
	for (int i = 0; i < mMgrs.length; i++) {
	    long start = System.currentTimeMillis();
	    mMgrs[i].commit();
	    if (LOGGER.isLoggable(Level.FINE))LOGGER.fine("Commiting " + MANAGER_NAMES[i] + " takes " +
							  (System.currentTimeMillis() - start));
	}
	st1 = System.currentTimeMillis();

	/* commit centralpagefile */
	mMasterPageFile.commit();
	// The TransactionData commits after the page file and before the exclusive lock is released.
	mTD.commit();	
	releaseLock(true);
	if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("Commiting central pagefile and commit record takes " +
						       (System.currentTimeMillis() - st1));

	st1 = System.currentTimeMillis();
	// The map is thread-local, so commit must run on the thread that called beginTransaction.
	final HashMap changes = (HashMap) mChanges.get();

	/* sort and dedupe the docids of each change */
	for (final Iterator changeIter = changes.entrySet().iterator();
	     changeIter.hasNext();) {
	    final Map.Entry entry = (Map.Entry) changeIter.next();
	    LongVector changeVector = (LongVector) entry.getValue();
	    // Observers receive each docid vector sorted in descending order, with repeated ids
	    // removed.
	    changeVector.sortDescending();
	    changeVector.removeDuplicates();
	}

	synchronized (mChangeObservers) {
	    for (int size = mChangeObservers.size(), i = 0; i < size; i++) {
		final ChangeObserver observer = 
		    (ChangeObserver) mChangeObservers.get(i);
		// Every observer receives the same map object, after the exclusive lock is released.
		observer.update(changes);
	    }
	}

	// Clearing the map lets this thread's next beginTransaction pass its state check.
	mChanges.set(null);

	if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("updating Change Observer and commit record takes " +
						       (System.currentTimeMillis() - st1));
	mCommitStarted = false;
    }

    public synchronized int getCurrVid() {
	return mVid;
    }

    /**
     * Discards this thread's collected changes, unless a group mode is current, so no observer
     * sees them. It then ends the TransactionData through its commit call; the managers and the
     * page file are not called here.
     */
    public synchronized void abort() {
	if (!TransactionData.modeIsTransactionGroup(mTD.getTransactionMode())) {
	    mChanges.set(null);
	}
	mTD.commit();
	// TODO: ROLLBACK HERE!
    }

    /**
     * Reinserts the content under the doctype, objectid and collection of the existing summary
     * record, with empty src and uid and Long.MIN_VALUE as afterTime. An unknown docid throws
     * before anything is written.
     */
    public DocPlusPlus updateDocument(InputStream data,
				      int size,
				      long docid) throws UnknownDocumentException {
        SummaryRec rec = getSummaryRec(docid);
        String dtype = rec.getDoctype();
        long oid = rec.getObjectid();
        String coll = rec.getCollection(); 
	DocPlusPlus dp = insertOrUpdateDocument(data, dtype, oid, coll, size, "", "", Long.MIN_VALUE);
	return dp;
    }

    /**
     * Replaces any earlier callback; passing null turns fixup off.
     */
    public void registerFixupCallback(FixupCallback fc) {
	mFixupCallback = fc;
    }
    
    public DocPlusPlus newDocument(InputStream data,
				   String doctype,
				   String collection,
				   int size, String src, String uid, long afterTime) {
	// Long.MIN_VALUE as objectid tells the document manager that there is no existing object to
	// update.
	return insertOrUpdateDocument(data, doctype, Long.MIN_VALUE, collection, size, src, uid, afterTime);
    }

    /**
     * Carries the placeholder document written during recovery; insertOrUpdateDocument catches it
     * and returns null.
     */
    private static class RecoveryException extends Exception {
	public final DocPlusPlus mDoc;
	public RecoveryException(final String detail, final Throwable t, DocPlusPlus doc) {
	    super(detail,t);
	    mDoc = doc;
	}
    }

    /**
     * This method always throws. It throws RecoveryException after writing a placeholder summary
     * and tagging the real document "extinct" and "$F_Deleted", or it rethrows the original
     * exception if that recovery itself fails.
     */
    private void recoverDuringInsert(final String where, final RuntimeException e, DocPlusPlus dp) throws RecoveryException {
	DocPlusPlus dummyDPP = null;
	LOGGER.log(Level.SEVERE, new StringBuffer().
		   append("Attempting to recover from failed newdoc in ").append(where).toString(), e);

	try {
	    // The placeholder reports only the two recovery tags and an empty body, so the summary
	    // manager records a deleted, empty document under the same docid.
	    dummyDPP = new DummyDocPlusPlus(dp);
	    sm.newDocument(dummyDPP);
	    dp.addTags(new String[] { "extinct", "$F_Deleted" });
	    LOGGER.log(Level.WARNING, new StringBuffer().
		       append("Recovered from failed newdoc in ").append(where).toString());
	    throw new RecoveryException(new StringBuffer().
					append("Recovered from failed newdoc in ").append(where).toString(), e, dummyDPP);
	} catch (RuntimeException e2) {
	    LOGGER.log(Level.SEVERE, new StringBuffer().
		       append("Error attempting to recover from failed newdoc in ").append(where).toString(), e2);
	    LOGGER.log(Level.SEVERE, new StringBuffer().
		       append("Unable to recover from failed newdoc in ").append(where).toString(), e);
	    throw e;
	}
    }

    /**
     * Holds the shared lock for the whole insert. dm.newDocument may return null, which is
     * returned as is, or an existing document (isNew false). For a new document the managers run
     * in the order index, summary, address, tag; initial tags follow, and the document is recorded
     * in the change map.
     */
    private DocPlusPlus insertOrUpdateDocument(InputStream data,
					       String doctype,
					       long objectid,
					       String collection,
					       int size, String src, String uid, long afterTime) {
	acquireLock(false);
	DocPlusPlus dp = dm.newDocument(this, data, doctype, objectid, collection, size, src, uid, afterTime);
	if (dp != null) {
	    try {
		if (dp.isNew()) {
		    im.newDocument(dp);

		    try {
			// summaryrec injection: runtime exc thrown here
			X.testFailure(RepositoryImpl.class.getName()+".summarymgr.failure.runtime");
			sm.newDocument(dp);
		    } catch (RuntimeException e) {
			// Because recoverDuringInsert always throws, a summary failure skips the address and
			// tag managers and ends in the RecoveryException handler below.
			recoverDuringInsert("Summary Manager", e, dp);
		    }

		    try {
			am.newDocument(dp);
		    } catch (RuntimeException e) {
			recoverDuringInsert("Address Manager", e, dp);
		    }

		    try {
			tm.newDocument(dp);
		    } catch (RuntimeException e) {
			recoverDuringInsert("Tag Manager", e, dp);
		    }

		    final long docid = dp.getDocid();

		    try {
			// Initial tags come from the summary record written just above; if that record is
			// missing, the unknown-docid case is escalated through throwMCEShutdown.
			final String[] initialTags = sm.initialTags(docid);
			dp.addTags(initialTags);
		    } catch (UnknownDocumentException e) {
			// Something went badly wrong.
			e.throwMCEShutdown();
		    } catch (RuntimeException e) {
			recoverDuringInsert("Tag Initialization", e, dp);
		    }

		    // A non-group transaction must have been begun on this thread, or checkstate fails
		    // here.
		    final HashMap changes = (HashMap) mChanges.get();
		    X.checkstate(changes != null);
		    // The new docid is filed under "new:" and "all:", since the tag is empty.
		    trackchange(changes, CHANGE_NEW, docid);
		} else {
		    // For an existing document only contacts are passed on again, and only to the address
		    // manager.
		    if (dp.getDoctype().equals("contact")) {
			am.newDocument(dp);
		    }
		}
	    } catch (RecoveryException e) {
		// After a recovery the shared lock is released and null is returned instead of the
		// document.
		releaseLock(false);
		return null;
	    }
	}

	releaseLock(false);
	return dp;
    }

    public DocPlusPlus makeDocPlus(long docid, boolean isNew)
	throws UnknownDocumentException {
	// The lock is released before an unknown docid is rethrown.
	acquireLock(false);
	AList summary;
	try{
	    summary = sm.getSummary(docid);
	} catch (UnknownDocumentException e){
	    releaseLock(false);
	    throw e;
	}
	// The DocPlusPlus is built from the summary fields Doctype, Objectid (parsed from its string
	// form), Collection, Size and Date in milliseconds.
	DocPlusPlusImpl dp =  
	    new DocPlusPlusImpl(this,
				docid, summary.getString("Doctype"),
				Long.parseLong(summary.getString("Objectid")),
				summary.getString("Collection"),
				summary.getInt("Size"),
				summary.getDate("Date").getTime(),
				isNew);
	releaseLock(false);
	return dp;
    }

    public void savePartAs(long docid, int[] partid, String filename) {
	acquireLock(false);
	dm.savePartAs(docid, partid, filename);
	releaseLock(false);
    }

    public String[] getAllTags() {
	acquireLock(false);
	final String[] alltags =  ((TagMap) tm).getAllTags();
	releaseLock(false);
	return alltags;
    }

    /**
     * Tag ids come from the summary manager and names from the tag manager. Ids with no name are
     * dropped, so the result can be shorter than the stored list.
     */
    public String[] getTags(final long docid) throws UnknownDocumentException {
	final ArrayList tags = new ArrayList();

	acquireLock(false);
	final int[] tagids;
	try {
	    tagids = sm.getTags(docid);
	} catch (UnknownDocumentException e) {
	    releaseLock(false);
	    throw e;
	}
	for (int i = 0; i < tagids.length; i++) {
	    final String t = tm.getTagString(tagids[i]);
	    if (t != null) {
		tags.add(t);
	    }
	}
    
	releaseLock(false);
	return (String[]) (String[]) tags.toArray(EMPTY_STRING_ARRAY);
    }
    
    /**
     * No repository lock is taken; the call goes straight to the tag manager, as in findTagIds.
     */
    public String[] findTagNames(String pattern, boolean ignoreCase) {
	return tm.findTagNames(pattern, ignoreCase);
    }
    
    public int[] findTagIds(String pattern, boolean ignoreCase) {
	return tm.findTagIds(pattern, ignoreCase);
    }

    public String[] getTagList() {
	acquireLock(false);

	final String[] results = ((TagMap) tm).getTags();

	releaseLock(false);
	return results;
    }

    public int getTagId(String tagString) {
	return tm.getTagid(tagString);
    }

    private String getTagString(int tagid) {
	return tm.getTagString(tagid);
    }

    /**
     * No lock is taken here; ids whose name lookup returns null are left out of the result.
     */
    public String[] getTagStrings(int[] tagids) {
	final Vector tags = new Vector(tagids.length);
	for (int i = 0; i < tagids.length; i++) {
	    final String tag = getTagString(tagids[i]);
	    if (tag != null)
		tags.add(tag);
	}
	return (String[]) (String[]) tags.toArray(new String[tags.size()]);
    }

    /**
     * Each of these single-purpose helpers builds the add and remove arrays and goes through
     * modifyTags with no change info.
     */
    public void addTag(long[] docids, String tag) {
	modifyTags(docids, new String[] {tag}, EMPTY_STRING_ARRAY);
    }

    public void addTags(long docid, String[] tags) {
	modifyTags(new long[]{docid}, tags, EMPTY_STRING_ARRAY);
    }

    public void removeTag(long[] docids, String tag) {
	modifyTags(docids, EMPTY_STRING_ARRAY, new String[] {tag});
    }

    public void removeTags(long docid, String[] tags) {
	modifyTags(new long[]{docid}, EMPTY_STRING_ARRAY, tags);
    }

    public void modifyTags(long[] docids, String[] aTags, String[] rTags) {
	modifyTags(docids, aTags, rTags, null);
    }

    /**
     * Used in NEWDOC mode. The account is taken from the first "$P_" tag among the tags being
     * added, and all docids go into one set. For example, adding {"$P_work","$F_Deleted"} with
     * "work" flagged puts every docid into serverDelete.
     */
    private void deletedSets(long[] docids, String tags[], Vector serverDelete, Vector serverNonDelete){
	String accountTag = getFirstAccountTag(tags);
	AccountEntry entry = null;
	if(accountTag != null){
	    entry = (AccountEntry) mMeMap.get(accountTag);
	}
	Vector dest = null;
	// An account with no entry in mMeMap, or no "$P_" tag at all, counts as not deleting on the
	// server.
	if(entry != null && entry.mDeleteOnServer) {
	    dest = serverDelete;
	} else {
	    dest = serverNonDelete;
	}
	for(int i = 0; i < docids.length; i++){
	    dest.add(new Long(docids[i]));
	}
    }
    
    /**
     * Decides per document from its stored tags, so documents of different accounts can land in
     * different sets.
     */
    private void deletedSets(long docids[], Vector serverDelete, Vector serverNonDelete) {
	for(int i = 0; i < docids.length; i++){
	    AccountEntry entry = getAccount(docids[i]);
	    if(entry != null && entry.mDeleteOnServer){
		serverDelete.add(new Long(docids[i]));
	    } else {
		serverNonDelete.add(new Long(docids[i]));
	    }
	}
	assert serverDelete.size() + serverNonDelete.size() == docids.length:
	    serverDelete.size() + "+" +
	    serverNonDelete.size() + "==" + docids.length;
    }

    /**
     * An unknown docid is escalated through throwMCEShutdown, since the caller has already passed
     * this docid to a tag change.
     */
    private AccountEntry getAccount(long docid){
	int tags[];
	try {
	    tags = sm.getTags(docid);
	} catch(UnknownDocumentException e){
	    throw e.throwMCEShutdown();
	}
	String accountName = getFirstAccountTag(tags);
	if(accountName == null){
	    return null;
	} else {
	    return (AccountEntry) mMeMap.get(accountName);
	}	
    }

    /**
     * Returns the text after the first tag starting with "$P_", in stored tag order; for example,
     * "$P_home" gives "home". Ids with no name are skipped.
     */
    private String getFirstAccountTag(int tags[]){
	for(int j = 0; j < tags.length; j++){
	    String tagString = tm.getTagString(tags[j]);
	    if(tagString != null &&
	       tagString.indexOf("$P_") == 0){
		return tagString.substring(3);
	    }
	}
	return null;
    }

    /**
     * The same rule applied to tag strings instead of ids; null entries are skipped.
     */
    private String getFirstAccountTag(String tags[]){
	for(int j = 0; j < tags.length; j++){
	    String tagString = tags[j];
	    if(tagString != null &&
	       tagString.indexOf("$P_") == 0){
		return tagString.substring(3);
	    }
	}
	return null;
    }

    /**
     * Matches "$F_Deleted" itself and its sub-tags such as "$F_Deleted/old", but not a tag like
     * "$F_DeletedX".
     */
    private static boolean hasDeletedTag(String[] list){
	for(int i = 0; i < list.length; i ++){
	    if((list[i].equals("$F_Deleted")) || list[i].startsWith("$F_Deleted/")){
		return true;
	    }
	}
	return false;
    }

    /**
     * Only the exact pattern "$F_*" counts; other wildcard patterns do not.
     */
    private static boolean hasWildCard(String[] list){
	for(int i = 0; i < list.length; i++){
	    if(list[i].equals("$F_*")){
		return true;
	    }
	}
	return false;
    }

    /**
     * Keeps the first array in its order, duplicates included, and appends entries of the second
     * that are not yet present; for example, {a,b} and {b,c} give {a,b,c}. Two nulls give null,
     * and one null counts as empty.
     */
    private static String[] uniqueMergeStringArray(String[] first, String[] second){
	if(first == null && second == null){
	    return null;
	}
	if(first == null) {
	    first = new String[0];
	}
	if(second == null){
	    second = new String[0];
	}
	ArrayList copied = new ArrayList();
	for(int i = 0; i < first.length; i++){
	    copied.add(first[i]);
	}
	for(int i = 0; i < second.length; i++){
	    if(! copied.contains(second[i])){
		copied.add(second[i]);
	    }
	}
	return (String[]) (String[]) copied.toArray(new String[copied.size()]);
    }
    
    /** copy src to dest, note that src can be smaller than dest */
    private static void copyArray(boolean[] dest, boolean[] src){
	assert dest.length >= src.length:
	    dest.length + ">=" + src.length;
	// Entries of dest beyond src's length keep their existing values, false in a new array.
	for(int i = 0; i < src.length; i++){
	    dest[i] = src[i];
	}
    }

    /**
     * The value is expected to be present. -1 comes back only when assertions are disabled.
     */
    private static int indexOf(String[] arr, String value){
	for(int i = 0; i < arr.length; i++){
	    if(arr[i].equals(value)){
		return i;
	    }
	}
	assert false;
	return -1;
    }
	
    private static int indexOf(long[] arr, long value){
	for(int i = 0; i < arr.length; i++){
	    if(arr[i] == value){
		return i;
	    }
	}
	assert false;
	return -1;
    }


    /**
     * Places each flag at its tag's position in the merged array. For example, merged {a,b,c},
     * individual {c} and src {true} set dest[2] to true.
     */
    private static void copyArray2(boolean[] dest, boolean[] src,
				   String[] merged, String[] individual){
	assert src.length <= merged.length:
	    src.length + "<=" + merged.length;
	assert individual.length == src.length:
	    individual.length + "==" + src.length;
	for(int i = 0; i < individual.length; i++){
	    int pos = indexOf(merged, individual[i]);
	    dest[pos] = src[i];
	}
    }

    /** returns the merged array, one row per doc in original.
     * The rows of updates belong to the docs in part; their flags are
     * mapped from aTagsB and rTagsB onto aTagsMerged and rTagsMerged.
     */
    private static boolean[][][] mergeBoolArray(boolean[][][] existing,
						boolean[][][] updates,
						String[] aTagsA, String[] rTagsA,
						String[] aTagsB, String[] rTagsB,
						String[] aTagsMerged, String[] rTagsMerged,
						long[] original, long[] part){
	assert updates.length == part.length:updates.length + "==" + part.length;
	// A null side is replaced by an empty array, so only the other side's rows are copied.
	if(existing == null && updates == null){
	    return null;
	} else if(existing == null){
	    existing = new boolean[0][2][0];
	} else if(updates == null){
	    updates = new boolean[0][2][0];
	}
	// One row per docid in original. Rows filled from neither side keep null flag arrays in both
	// slots.
	boolean[][][] copied = new boolean[original.length][2][];
	// Existing rows can be copied by position because uniqueMergeStringArray keeps the earlier tag
	// arrays as the prefix of the merged ones.
	for(int i = 0; i < existing.length; i++){
	    copied[i][0] = new boolean[aTagsMerged.length];
	    copied[i][1] = new boolean[rTagsMerged.length];
	    if(existing[i][0] != null){
		copyArray(copied[i][0], existing[i][0]);
	    }
	    if(existing[i][1] != null){
		copyArray(copied[i][1], existing[i][1]);
	    }
	}
	for(int i = 0; i < updates.length; i++){
	    // Each update row is moved to its docid's position in original, since part lists only the
	    // subset that one modifyTags0 call handled.
	    int idx = indexOf(original, part[i]);
	    copied[idx][0] = new boolean[aTagsMerged.length];
	    copied[idx][1] = new boolean[rTagsMerged.length];
	    copyArray2(copied[idx][0], updates[i][0], aTagsMerged, aTagsB);
	    copyArray2(copied[idx][1], updates[i][1], rTagsMerged, rTagsB);
	}
	return copied;
    }

    /** dest is used as an "out" args that stores the merged change information,
     * src is readonly.
     */
    private void mergeChangeInfo(Object [] dest, Object [] src, long[] original, long[] part){
	// On the first merge dest is all null, so the merged tags equal src's and only the update rows
	// are filled; later merges widen the earlier rows to the grown tag lists.
	assert dest != null;
	if(src == null){
	    return;
	}
	assert dest.length == 3 && src.length == 3:"dest:" + dest.length + " src:" + src.length;
	String[] aTags = uniqueMergeStringArray((String[]) dest[0], (String[]) src[0]);
	String[] rTags = uniqueMergeStringArray((String[]) dest[1], (String[]) src[1]);
	dest[2] = mergeBoolArray((boolean [][][]) dest[2], (boolean[][][]) src[2],
				 (String[]) dest[0], (String[]) dest[1],
				 (String[]) src[0], (String[]) src[1],
				 aTags, rTags, original, part);
	dest[0] = aTags;
	dest[1] = rTags;
    }


    /**
     * Adding "$F_Deleted" also adds the "deleteFromServer" tag to the docs whose
     * account requires deletion of documents on the server. The docs are split
     * into the ones that need it and the ones that don't, each group is modified
     * separately and the change info of both is merged into changeInfo.
     * Removing "$F_Deleted" also removes "deleteFromServer" and "managed".
     */
    public void modifyTags(long[] docids, String[] aTags, String[] rTags, Object [] changeInfo) {
	// Removal counts as deleting either when a "$F_Deleted" tag is named or when "$F_*" is removed
	// without a deleted tag also being added.
	final boolean addHasDeleted = hasDeletedTag(aTags);
	final boolean removeHasDeleted = hasDeletedTag(rTags) ||
	    ((hasWildCard(rTags)) && (addHasDeleted == false));
	
	// Adding deleted without removing it splits the documents by account; adding and removing it
	// together, or touching neither, takes the plain path at the end.
	if(addHasDeleted && ! removeHasDeleted){
	    Vector needServerDelete = new Vector();
	    Vector dontServerDelete = new Vector();
	    // In NEWDOC mode the account comes from the tags being added; otherwise it comes from each
	    // document's stored tags.
	    if(mTD.getTransactionMode() == TransactionData.NEWDOC) {
		deletedSets(docids,
			    aTags,
			    needServerDelete,
			    dontServerDelete);
	    } else {
		deletedSets(docids,
			    needServerDelete,
			    dontServerDelete);
	    }

	    /**
	     * The if guards below, only invoke modifyTags if at the end of the deletedSets function
	     * if there is at least one doc we can act on.
	     */
	    if(needServerDelete.size() > 0){
		// The list is copied into a LinkedList because the list from Arrays.asList has a fixed
		// size and its add throws UnsupportedOperationException.
		List newATags = new LinkedList(Arrays.asList(aTags));
		newATags.add(DELETEFROMSERVER);
		long[] nsdDocids = new long[needServerDelete.size()];
		for(int i = 0; i < nsdDocids.length; i++){
		    nsdDocids[i] = ((Long) needServerDelete.elementAt(i)).longValue();
		}
		// Each group fills its own change info, which is then merged into the caller's array with
		// rows mapped back to the caller's docid order.
		Object[] localChangeInfo = new Object[3];
		modifyTags0(nsdDocids,
			    (String[]) (String[]) newATags.toArray(new String[newATags.size()]),
			    rTags,
			    localChangeInfo);
		if(changeInfo != null) {
		    mergeChangeInfo(changeInfo, localChangeInfo, docids, nsdDocids);
		}
	    }

	    if(dontServerDelete.size() > 0){
		long[] dsdDocids = new long[dontServerDelete.size()];
		for(int i = 0; i < dsdDocids.length; i++){
		    dsdDocids[i] = ((Long) dontServerDelete.elementAt(i)).longValue();
		}
		Object[] localChangeInfo = new Object[3];
		modifyTags0(dsdDocids,
			    aTags,
			    rTags,
			    localChangeInfo);
		if(changeInfo != null) {
		    mergeChangeInfo(changeInfo, localChangeInfo, docids, dsdDocids);
		}
	    }
	} else if((! addHasDeleted) &&
		  removeHasDeleted){
	    // Removing deleted status also strips "deleteFromServer" and "managed" from the same
	    // documents.
	    List newRTags = new LinkedList(Arrays.asList(rTags));
	    newRTags.add(DELETEFROMSERVER);
	    newRTags.add("managed");
	    modifyTags0(docids,
			aTags,
			(String[]) (String[]) newRTags.toArray(new String[newRTags.size()]),
			changeInfo);
	} else {
	    modifyTags0(docids,
			aTags,
			rTags,
			changeInfo);
	}
    }

    /**
     * changeInfo is an out parameter.   
     */
    public void modifyTags0(long[] docids, String[] aTags, String[] rTags, Object[] changeInfo) {
	// Wildcard removals are expanded first. Removals run before additions, and the summary manager
	// marks in results[i][0][j] or results[i][1][j] whether aTags[j] or rTags[j] actually changed
	// on docids[i]. Only changed pairs are recorded in the change map.
	assert changeInfo == null || changeInfo.length == 3:"len:" + changeInfo.length;
	
	acquireLock(false);

	// expand takes and releases the shared lock once per document while this call already holds
	// it; the shared count allows the nesting.
	rTags = expand(rTags, docids);

	int[] rTagids = null;
	// With an empty list, no call is made to the tag manager and a null id array is passed on to
	// the summary manager.
	if (rTags.length != 0) {
	    rTagids = tm.removeTags(docids, rTags);
	}
    
	int[] aTagids = null;
	if (aTags.length != 0) {
	    aTagids = tm.addTags(docids, aTags);
	}

	final boolean[][][] results = new boolean[docids.length][2][];

	// changeInfo gets the same results array that the summary manager fills below, so the caller
	// sees the final flags, together with the expanded removal list.
	if(changeInfo != null){
	    changeInfo[0] = aTags;
	    changeInfo[1] = rTags;
	    changeInfo[2] = results;
	}
	
	try {
	    sm.modifyTags(docids, aTagids, rTagids, results);
	} catch (UnknownDocumentException e) {
	    // Something's gone horribly wrong.
	    throw e.throwMCEShutdown();
	}

	// Requires a non-group transaction begun on this thread.
	final HashMap changes = (HashMap) mChanges.get();
	X.checkstate(changes != null);
	/* results holds booleans that indicate whether tag could be added or removed */
	for (int i = 0; i < docids.length; i++) {
	    // Removals are tracked before additions for each document, the same order the tag manager
	    // applied them in.
	    for (int j = 0; j < rTags.length; j++) {
		if (results[i][1][j]) { 
		    trackchange(changes, CHANGE_REM, rTags[j], docids[i]);
		}
	    }
	    for (int j = 0; j < aTags.length; j++) {
		if (results[i][0][j]) {
		    trackchange(changes, CHANGE_ADD, aTags[j], docids[i]);
		}
	    }
	}

	releaseLock(false);
    }

    /**
     * The empty tag gives the keys "new:" and the shared "all:".
     */
    private void trackchange(HashMap changes, int operation, long docid) {
	trackchange(changes, operation, "", docid);
    }

    /**
     * Keys are "add:<tag>", "rem:<tag>", "new:<tag>" and "all:", with tags lowercased, so "Work"
     * and "work" share a key. An opposite pending entry is cancelled instead of being recorded.
     */
    private void trackchange(HashMap changes, int operation, String tag, long docid) {
	// lowercase tag
	tag = tag.toLowerCase();
	switch (operation) {
	// Example: removing then adding "work" on doc 5 first files 5 under "rem:work" and "all:". The
	// add then removes it from "rem:work" and leaves it only in "all:".
	case CHANGE_ADD: {
	    final String addname = "add:" + tag;
	    final String remname = "rem:" + tag;
	    if (trackchangeExists(changes, remname, docid))
		trackchangeRem(changes, remname, docid);
	    else {
		trackchangeAdd(changes, addname, docid);
		trackchangeAdd(changes, "all:", docid);
	    }
	} break;

	case CHANGE_REM: {
	    final String addname = "add:" + tag;
	    final String remname = "rem:" + tag;
	    if (trackchangeExists(changes, addname, docid))
		trackchangeRem(changes, addname, docid);
	    else {
		trackchangeAdd(changes, remname, docid);
		trackchangeAdd(changes, "all:", docid);
	    }
	} break;

	case CHANGE_NEW: {
	    final String name = "new:" + tag;
	    trackchangeAdd(changes, name, docid);
	    trackchangeAdd(changes, "all:", docid);
	} break;

	// Any other code fails, including CHANGE_ALL.
	default:
	    X.fail("Invalid operation:"+operation);
	}
    }

    private boolean trackchangeExists(HashMap changes, String tag, long docid) {
	LongVector docidVector = (LongVector) changes.get(tag);
	if (docidVector != null)
	    return docidVector.contains(docid);
	return false;
    }

    /**
     * Creates the vector on first use and keeps each docid at most once per key.
     */
    private void trackchangeAdd(HashMap changes, String tag, long docid) {
	LongVector docidVector = (LongVector) changes.get(tag);
	if (docidVector == null) {
	    docidVector = new LongVector();
	    changes.put(tag, docidVector);
	}
	if (!docidVector.contains(docid))
	    docidVector.addElement(docid);
    }

    /**
     * A missing key is ignored. A cancelled entry can leave an empty vector, which commit still
     * passes to observers.
     */
    private void trackchangeRem(HashMap changes, String tag, long docid) {
	LongVector docidVector = (LongVector) changes.get(tag);
	if (docidVector != null)
	    docidVector.removeElement(docid);
    }

    /** determine which of the supplied patterns match any tag
     *  in any of the msgs identified by docids[].
     */
    private String[] expand(String[] patterns, long[] docids) {
	// Patterns without '*' are kept, with duplicates dropped, even if no document carries them.
	// Patterns with '*' become the matching tags that at least one of the docids actually has.
	if (patterns.length == 0) 
	    return patterns;

	boolean hasWildCards = false;
	ArrayList result = new ArrayList();
	for (int i = 0; i < patterns.length; i++) {
	    if (patterns[i].indexOf('*') >= 0)
		hasWildCards = true;
	    else if (!result.contains(patterns[i]))
		result.add(patterns[i]);
	}

	if (!hasWildCards)
	    return (String[]) (String[]) result.toArray(new String[result.size()]);

	// Used as a set of tag ids present on any of the documents; the values stay null.
	HashMap allTagsPresent = new HashMap();
	for (int i = 0; i < docids.length; i++) {
	    acquireLock(false);
	    int[] tagids = new int[0];
	    try {
		tagids = sm.getTags(docids[i]);
	    } catch (UnknownDocumentException e) {
		e.throwMCEContinue();
	    }
	    releaseLock(false);

	    for (int j = 0; j < tagids.length; j++) {
		if (!allTagsPresent.containsKey(new Integer(tagids[j]))) {
		    allTagsPresent.put(new Integer(tagids[j]), null);
		}
	    }
	}

	// Wildcard matches are appended after the plain patterns. For example, if findTagIds("$F_*")
	// returns the ids of $F_Inbox and $F_Sent but only $F_Inbox is on the documents,
	// {"work","$F_*"} expands to {"work","$F_Inbox"}.
	for (int i = 0; i < patterns.length; i++)
	    if (patterns[i].indexOf('*') >= 0) {
		int tagids[] = findTagIds(patterns[i], true);
		for (int j = 0; j < tagids.length; j++)
		    if (allTagsPresent.containsKey(new Integer(tagids[j]))) {
			String tag = tm.getTagString(tagids[j]);
			if (!result.contains(tag))
			    result.add(tag);
		    }
	    }

	return (String[]) (String[]) result.toArray(new String[result.size()]);
    }

    public Index getIndexFor(long docid)
	throws InterruptedException {
	// A fresh counter per call means the postings of this index take the repository lock
	// independently of any other index handed out.
	final LockCounter lock = new LockCounter();
	acquireLock2(false);
	try {
	    Index index = im.getIndexFor(docid);
	    // The shared lock covers only the lookup; lock use after that is left to the posting
	    // streams of the wrapped index.
	    releaseLock(false);
	    if (index != null) {
		index = new LockedIndex(index, lock);
	    }
	    return index;
	} catch (InterruptedException e) {
	    releaseLock(false);
	    throw e;
	}
    }

    public IndexIterator getIndexes()
	throws InterruptedException {
	// One counter is shared by every index this iterator returns. The repository lock is taken
	// when the first field-0 stream opens and released when the last one closes.
	final LockCounter lock = new LockCounter();
	acquireLock2(false);	
	try {
	    IndexIterator ii = im.getIndexes();
	    releaseLock(false);
	    ii = new LockedIndexIterator(ii, lock);
	    return ii;
	} catch (InterruptedException e) {
	    releaseLock(false);
	    throw e;
	}	
    }

    /**
     * The watcher is registered as a change observer and receives the change map of every later
     * commit until releaseIndexWatcher or close removes it.
     */
    public IndexPairIterator getIndexWatcher()
	throws InterruptedException {
	acquireLock2(false);
	try {
	    IndexWatcher watcher = new IndexWatcher(this);
	    synchronized (mChangeObservers) {
		mChangeObservers.add(watcher);
	    }
	    releaseLock(false);
	    return watcher;
	} catch (InterruptedException e) {
	    releaseLock(false);
	    throw e;
	}	
    }

    public void releaseIndexWatcher(IndexPairIterator watcher) {
	acquireLock(false);
	synchronized (mChangeObservers) {
	    // Matches by equals; an unregistered watcher is ignored.
	    int index = mChangeObservers.indexOf(watcher);
	    if (index >= 0) mChangeObservers.remove(index);
	}
	releaseLock(false);
    }
    
    public AList getPart(long docid, int[] partid) {
	return getPart(docid, partid, false);
    }

    public AList getPart(long docid, int[] partid, boolean rawBody) {
	acquireLock(false);
	AList al = dm.getPart(docid, partid, rawBody);
	// A part marked "use-parent-date" gets the document's date from its summary record, in
	// seconds; for example, 5000 ms is stored as 5. The marker is then removed.
	if (al != null && al.containsKey("use-parent-date")) {
	    try {
		final SummaryRec rec = getSummaryRec(docid);
		// getSummaryRec takes the shared lock again while this call holds it, which the shared
		// count permits.
		al.putInt("Date", (int)(rec.getDate() / 1000L));
		al.remove("use-parent-date");
	    } catch (UnknownDocumentException e) {
		e.throwMCEContinue();
	    }
	}
	releaseLock(false);
	return al;
    }
    
    public InputStream getAsInputStream(long docid) {
	acquireLock(false);
	InputStream is = dm.getAsInputStream(docid);
	releaseLock(false);
	return is;
    }

    public AList getSummary(long docid) throws UnknownDocumentException {
	acquireLock(false);
	final TagMap tmap = (TagMap) tm;
	final AList al;
	try {
	    al = sm.getSummary(docid);
	} catch (UnknownDocumentException e) {
	    releaseLock(false);
	    throw e;
	}
	// The stored "Tags" value holds int ids and is replaced in place by the names from the tag
	// map.
	final int[] tagids  = al.getIntArray("Tags");
	final String[] tags = new String[tagids.length];
	for (int i = 0; i < tags.length; i++) {
	    tags[i] = tmap.getTag(tagids[i]);
	}
	al.putStringArray("Tags", tags);
	releaseLock(false);
	return al;
    }
  
    public SummaryRec getSummaryRec(long docid)
	throws UnknownDocumentException {
	acquireLock(false);	
	try {
	    SummaryRec sr = sm.getSummaryRec(docid);
	    releaseLock(false);
	    return sr;	    
	} catch (UnknownDocumentException e) {
	    releaseLock(false);
	    throw e;
	}
    }

    public AList[] getRawSummaryFormats() {
	// no release lock needed
	return sm.getRawSummaryFormats();
    }

    /**
     * Like the short wrappers after it, this holds the shared lock only around the single manager
     * call.
     */
    public byte[] getBulkSummary(long[] docids) {
	acquireLock(false);
	byte[] result = sm.getBulkSummary(docids);
	releaseLock(false);
	return result;
    }

    public Text getRawSummary(long docid) {
	acquireLock(false);
	Text text = sm.getRawSummary(docid);
	releaseLock(false);
	return text;
    }

    public Text[] getRawSummary(long[] docids, int start, int end) {
	acquireLock(false);
	Text[] text = sm.getRawSummary(docids, start, end);
	releaseLock(false);
	return text;
    }

    public String[] guessAddress(String prefix, String[] exclude, int maxResults) {
	acquireLock(false);
	final String[] adrs =
	    am.guessAddress(prefix, exclude, maxResults);
	releaseLock(false);
	return adrs;
    }
    
    public void noteAddressCompletion(String prefix, String[] exclude, String address) {
	acquireLock(false);
	am.noteAddressCompletion(prefix, exclude, address);
	releaseLock(false);
    }

    public void noteAddressUsed(String addr, long docid) {
      acquireLock(false);
      am.noteAddressUsed(addr, docid);
      releaseLock(false);
    }

    public AList getPersonalAddress(String key) {
	acquireLock(false);
	AList al = am.getPersonalAddress(key);
	releaseLock(false);
	return al;
    }

    public void removeAddress(String addr) {
	acquireLock(false);
	am.removeAddress(addr);
	releaseLock(false);
    }
    
    public void updatePersonalAddress(String oldkey, AList record)
	throws AddressUpdateException {
	acquireLock(false);
	am.updatePersonalAddress(oldkey, record);
	releaseLock(false);    
    }

    public void renameTags(String[] from, String[] to) {
	acquireLock(false);
	X.checkargs(from != null);
	X.checkargs(to != null);
	X.checkargs(from.length == to.length);
	// Pairs are applied one at a time in array order, each through the tag manager.
	for (int i=0; i < from.length; i++) {
	    tm.renameTag(from[i], to[i]);
	}
	releaseLock(false);
    }

    public void deleteTags(String[] tags) {
	acquireLock(false);
	X.checkargs(tags != null);
	for (int i = 0; i < tags.length; i++) {
	    tm.deleteTag(tags[i]);
	}
	releaseLock(false);
    }

    public void close() {
	LOGGER.info("Closing Repository");
	// Each observer is closed from a copy of the list; the assertion expects those close calls to
	// have removed every observer from mChangeObservers.
	synchronized (mChangeObservers) {
	    final ChangeObserver[] cos = (ChangeObserver[])
		mChangeObservers.toArray(new ChangeObserver[mChangeObservers.size()]);
	    for(int i=0; i < cos.length; i++){
		cos[i].close();
	    }
	    assert mChangeObservers.size() == 0:"size:" + mChangeObservers.size();
	}
      
	// Managers close in mMgrs order, skipping null slots, before the directory lock is released.
	for (int i = 0; i < mMgrs.length; i++)
	    if(mMgrs[i] != null)
		mMgrs[i].close();	
	LOGGER.info("Repository Closed");
	try {
	    mLock.release();
	} catch (IOException e) {
	    throw X.toRTE(e);
	}
    }

    public void maintenance(ProtocolProgressListener ppl) {
	im.maintenance(ppl);
    }

    /**
     * Must run in PURGE mode. The document manager purges under the shared lock, and the finally
     * block releases it even when purge throws.
     */
    public long[] purge(long docids[], ProtocolProgressListener ppl, Object[] clientIterationState) {
	long ret[] = null;
	assert mTD.getTransactionMode() == TransactionData.PURGE;

	if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("getting non-exclusive PF lock");

	// Share PF
	acquireLock(false); // shared

	try {
	    ret = dm.purge(docids, ppl, clientIterationState);
	} finally {
	    // release non-exclusive pf lock
	    releaseLock(false);
	    if (LOGGER.isLoggable(Level.FINE)) LOGGER.fine("released non-exclusive PF lock");
	}
	return ret;
    }
    
    /**
     * No lock is taken; the document manager is called directly.
     */
    public Properties getProperties(long docid) {
	return dm.getProperties(docid);
    }
    
    /**
     * Writes this repository's record with its own buffer and its current, temporary and backup
     * files.
     */
    private void writeCommitRecord(int vid) {
	writeCommitRecord(vid,
			  mCRecBuffer,
			  mCRecTmpFile,
			  mCRecFile,
			  mCRecPrevFile);
    }

    /**
     * Turns interruption into the unchecked TaskInterruptedException, so callers need no throws
     * clause.
     */
    protected void acquireLock(boolean exclusive) {
	try {
	    acquireLock2(exclusive);
	} catch (InterruptedException e) {
	    throw new TaskInterruptedException(0, e);
	}
    }

    /**
     * A writer waits until there is neither a writer nor any reader; a reader waits only while a
     * writer holds the lock. Readers are counted, not tracked per thread, so a thread holding a
     * shared lock that asks for the exclusive one waits on its own count.
     */
    protected void acquireLock2(boolean exclusive) throws InterruptedException {
	if (exclusive) {
	    synchronized (mGuard) {
		while (mExclusiveLocked || mNonExclusiveLocked > 0) {
		    mGuard.wait();
		}
		mExclusiveLocked = true;
	    }
	} else {
	    synchronized (mGuard) {
		while (mExclusiveLocked) {
		    mGuard.wait();
		}
		mNonExclusiveLocked++;
	    }
	}

	// Only exclusive acquisitions are logged, with a stack trace, at FINEST.
	if (exclusive && LOGGER.isLoggable(Level.FINEST)) {
	    LOGGER.finest(Thread.currentThread() + ": Acquired "+(exclusive ? "" : "non-")+"exclusive lock");
	    LOGGER.finest(X.getFullDescription(new Throwable()));
	}
    }

    /**
     * Checks that the state matches the requested release. An exclusive release wakes all waiters
     * with notifyAll; the last shared release wakes a single waiting thread with notify.
     */
    protected void releaseLock(boolean exclusive) {
	if (exclusive) {
	    synchronized (mGuard) {
		X.check(mExclusiveLocked);
		X.check(mNonExclusiveLocked == 0);
		mExclusiveLocked = false;
		mGuard.notifyAll();
	    }
	} else {
	    synchronized (mGuard) {
		X.check(!mExclusiveLocked);
		X.check(mNonExclusiveLocked > 0);
		if (--mNonExclusiveLocked == 0) {
		    mGuard.notify();
		}
	    }
	}
    }

    /**
     * A 64-bit fingerprint of the first length bytes, using the standard FPGenerator; for a commit
     * record that is bytes 0 to 35.
     */
    private static long computeChecksum(byte[] buf, int length) {
	FPGenerator fpgen = FPGenerator.std64;
	return fpgen.fp(buf, 0, length);
    }

    /**
     * Always throws; both values appear in hexadecimal in the message.
     */
    private static void badMagic(long expected, long found)
	throws DataCorruptionException {
		  
	final String expectedString = Long.toString(expected, 16);
	final String foundString = Long.toString(found, 16);
	throw new DataCorruptionException("Invalid magic number in commit record file, " +
					  "found 0x" + foundString +
					  " expecting 0x" + expectedString);
    }

    /**
     * These four file methods hand straight to the file manager without taking the repository
     * lock.
     */
    public OutputStream createTransactionalFile(String prefix, String extension) throws IOException {
	return fm.createTransactionalFile(prefix, extension);
    }

    public OutputStream createAtomicFile(String prefix, String extension) throws IOException {
	return fm.createAtomicFile(prefix, extension);
    }

    public InputStream openTransactionalFile(String prefix, String extension) throws IOException {
	return fm.openTransactionalFile(prefix, extension);
    }

    public Object readAtomicFile(String prefix, String extension, FileProcessor reader) {
	return fm.readAtomicFile(prefix, extension, reader);
    }

    /**
     * Parses the query, compiles it against every index and runs it. The posting stream is closed
     * first and the iterator second, which releases any field-0 lock the query took.
     */
    public long[] getDocids(String query, FilterTokenListener normalizer) {
	final ParsedQuery q = new ParsedQuery(query, normalizer);
	/* Get the indexes */
	IndexIterator ii = null;
	try {
	    ii = getIndexes();
	    PostingStream ps = q.compile(ii);
	    try {
		return ParsedQuery.execute(ps);
	    } finally {
		ps.close();
	    }
	} catch (InterruptedException e) {
	    // An interruption returns an empty array, which looks the same to callers as a query with
	    // no matches.
	    return new long[0];
	} finally {
	    if (ii != null) {
		// An error while closing the iterator is logged and not thrown, so it cannot replace the
		// query's result or exception.
		try {
		    ii.close();
		} catch (RuntimeException e) {
		    LOGGER.log(Level.SEVERE, "Error closing index iterator", e);
		}
	    }
	}
    }
    /* -- Backup/Restore/migration support -- */
    public static void backup(File dir, 
			      File archive, 
			      long freeDiskSpace,
			      Set /*<BackupManager>*/ backupManagers,
			      OpNotifier notifier) throws BackupManager.BackupException, KT.KillPendingException {
	// Holds the directory lock for the whole backup. A failure to lock is reported to the notifier
	// and thrown as a BackupException carrying the notifier's note.
	RepositoryLock lock;
	try {
	    lock = new RepositoryLock(dir);
	} catch (IOException e) {
	    final Object note = notifier.notifyMajorProblem(0, "backup", "Unable to lock repository", e);
	    throw new BackupManager.BackupException(note);
	} catch (InUseException e) {
	    final Object note = notifier.notifyMajorProblem(0, "backup", e.toString(), e);
	    throw new BackupManager.BackupException(note);
	}
	try {
	    Backup.backup(dir, archive, freeDiskSpace, backupManagers, notifier);
	} finally {
	    // Failing to release the lock is only reported, so it does not hide an exception from the
	    // backup.
	    try {
		lock.release();
	    } catch (IOException e) {
		notifier.notifyMajorProblem(0, "migration", "Unable to close repository lock", e);
	    }
	}
    }
    
    public static int migrationNeeded(File dir, Set /*<MigrationManager>*/ migrationManagers) {
	return Migrate.migrationNeeded(dir, migrationManagers);
    }

    /**
     * Follows the same pattern as backup: lock the directory, run the migration, and report but do
     * not throw a failure to release.
     */
    public static void migrate(File dir,
			       long freeDiskSpace,
			       Set /*<MigrationManager>*/ migrationManagers,
			       OpNotifier notifier) throws MigrationManager.MigrationException, KT.KillPendingException {
	RepositoryLock lock;
	try {
	    lock = new RepositoryLock(dir);
	} catch (IOException e) {
	    final Object note = notifier.notifyMajorProblem(0, "migration", "Unable to lock repository", e);
	    throw new MigrationManager.MigrationException(note);
	} catch (InUseException e) {
	    final Object note = notifier.notifyMajorProblem(0, "migration", e.toString(), e);
	    throw new MigrationManager.MigrationException(note);
	}
	try {
	    Migrate.migrate(dir, freeDiskSpace, migrationManagers, notifier);
	} finally {
	    try {
		lock.release();
	    } catch (IOException e) {
		notifier.notifyMajorProblem(0, "migration", "Unable to close repository lock", e);
	    }
	}
    }

    /**
     * Passes every call to the wrapped index; only term postings in field 0 are wrapped so that
     * they hold the shared lock while open.
     */
    public static class LockedIndex implements Index {
	private final Index mIndex;
	private final Lock mLock;

	public LockedIndex(Index index, Lock lock) {
	    mIndex = index;
	    mLock = lock;
	}

	public long getMinDocid() {
	    return mIndex.getMinDocid();
	}
	
	public long getMaxDocid() {
	    return mIndex.getMaxDocid();
	}
	
	public int getDocCount() {
	    return mIndex.getDocCount();
	}
	
	public int getTermCount() {
	    return mIndex.getTermCount();
	}
	
	public double getDensity(Term term) {
	    return mIndex.getDensity(term);
	}
  
	public PostingStream getPostings(boolean isStrict, Term term) {
	    if (term.getField() == 0) {
		// When index locking is off, nothing is acquired here and LockedPostingStream.close
		// releases nothing, so the two stay paired.
		if (mIndexLocking) {
		    mLock.acquire(false);
		}
		PostingStream ps = mIndex.getPostings(isStrict, term);
		return new LockedPostingStream(ps, mLock);
	    }
	    return mIndex.getPostings(isStrict, term);
	}

	public PostingStream getPostings(long start, long end) {
	    return mIndex.getPostings(start, end);
	}

	/**
	 * Keeps its own copy of the inherited current value v, and treats Long.MIN_VALUE as the
	 * exhausted state.
	 */
	public static class LockedPostingStream extends PostingStream {
	    private final PostingStream mPostingStream;
	    private final Lock mLock;
	    private boolean mIsClosed = false;

	    public LockedPostingStream(PostingStream ps, Lock lock) {
		mPostingStream = ps;
		mLock = lock;
		v = mPostingStream.get();
	    }

	    /**
	     * Passes v-1 to nextWith as the target. At Long.MIN_VALUE it passes the same value,
	     * because subtracting one would wrap around to Long.MAX_VALUE.
	     */
	    public long next() {
		return nextWith(v > Long.MIN_VALUE ? v-1 : Long.MIN_VALUE);
	    }
    
	    public long nextWith(long target) {
		checkOpen();
		// An exhausted stream returns at once without asking the wrapped stream again.
		if (v == Long.MIN_VALUE)
		    return v;
		v = mPostingStream.nextWith(target);
		return v;
	    }

	    /**
	     * The mIsClosed flag makes close safe to call twice, so the lock is released exactly once,
	     * before the wrapped stream closes.
	     */
	    public void close() {
		if (mIsClosed)
		    return;

		mIsClosed = true;
		if (mIndexLocking) {
		    mLock.release(false);
		}
		mPostingStream.close();
		super.close();
	    }

	    /**
	     * Releases the lock of a stream that was never closed when the stream is
	     * garbage-collected. The cast assumes mLock is a LockCounter; any other Lock throws, and
	     * that error is logged and rethrown.
	     */
	    protected void finalize() throws Throwable {
		try {
		    if (!mIsClosed) {
			LockCounter lock = (LockCounter) mLock;
			LOGGER.severe("PostingStream gc'd w/o close. Lock count is "+lock.mCount);
			close();
		    }
		    super.finalize();
		} catch (Throwable t) {
		    LOGGER.log(Level.SEVERE, "Error during finalization", t);
		    throw t;
		}
	    }

	    public String toString() {
		return "Locked[" + mPostingStream.toString() + "]";
	    }
	}
    }
    
    /**
     * Wraps each index with the same lock. The iterator holds no lock of its own, so close only
     * closes the wrapped iterator.
     */
    public static class LockedIndexIterator implements IndexIterator {
	private final IndexIterator mII;
	private final Lock mLock;
	private boolean mIsClosed = false;

	public LockedIndexIterator(IndexIterator ii, Lock lock) {
	    mII = ii;
	    mLock = lock;
	}
    
	public boolean willBlock() {
	    return mII.willBlock();
	}
  
	public Index nextIndex() throws InterruptedException {
	    Index index = mII.nextIndex();
	    if (index != null) {
		index = new LockedIndex(index, mLock);
	    }
	    return index;
	}
  
	public void close() {
	    mIsClosed = true;
	    mII.close();
	}

	/**
	 * Only logs and closes a forgotten iterator; the cast again assumes a LockCounter.
	 */
	protected void finalize() throws Throwable {
	    try {
		if (!mIsClosed) {
		    LockCounter lock = (LockCounter) mLock;
		    LOGGER.warning("Iterator gc'd w/o close. Lock count is "+lock.mCount);
		    close();
		}
		super.finalize();
	    } catch (Throwable t) {
		LOGGER.log(Level.SEVERE, "Error during finalization", t);
		throw t;
	    }
	}
    }

    /**
     * Counts nested acquisitions, and only the step from 0 to 1 and back from 1 to 0 touches the
     * repository lock. For example, two open streams give a count of 2 but one shared hold,
     * released when the second stream closes.
     */
    public class LockCounter implements Lock {
	private int mCount = 0;
    
	public void acquire(boolean exclusive) {
	    assert mCount >= 0:"mCount == " + mCount;
	    if (mCount == 0) {
		RepositoryImpl.this.acquireLock(exclusive);
	    }
	    mCount++;
	}
    
	public void release(boolean exclusive) {
	    assert mCount > 0:"mCount == " + mCount;
	    mCount--;
	    if (mCount == 0) {
		RepositoryImpl.this.releaseLock(exclusive);
	    }
	}
    }

	/**
	 * Placeholder used when inserting a document fails. It reports the fixed tags "extinct" and
	 * "$F_Deleted", size 0, an empty body and no accounts, ignores tag changes, and takes its
	 * docid, type, collection and times from the real document.
	 */
	private class DummyDocPlusPlus implements DocPlusPlus {
	    private final DocPlusPlus mDoc;

	    DummyDocPlusPlus(DocPlusPlus doc) {
		mDoc = doc;
	    }

	    public Index getIndex() throws InterruptedException {
		return mDoc.getIndex();
	    }
  	    /**
  	     * Tag changes are ignored, so the placeholder's tags stay fixed.
  	     */
  	    public void addTags(String[] tags) {
	    }
  	    public void removeTags(String[] tags) {
	    }

	    public String[] getTags() {
		return new String[] { "extinct", "$F_Deleted" };
	    }

	    public long getDocid() {
		return mDoc.getDocid();
	    }
  
	    public String getDoctype() {
		return mDoc.getDoctype();
	    }
  
	    public long getObjectid() {
		return mDoc.getObjectid();
	    }
  
	    public String getCollection() {
		return mDoc.getCollection();
	    }
  
	    public boolean isNew() {
		return mDoc.isNew();
    }

	    public boolean isOutgoing() {
		return mDoc.isOutgoing();
	    }

	    public String[] getMeList(){
		return new String[0];
	    }

	    /**
	     * Every read reports end of stream, so the placeholder has an empty body.
	     */
	    public InputStream getAsInputStream(){
		InputStream in = new InputStream(){
			public int read() throws IOException {
			    return -1;
			}
		    };
		return in;
	    }
	    /**
	     * The tag ids are looked up in the tag manager at call time rather than stored.
	     */
	    public int[] getTagids() {
		return new int[] {
		    tm.getTagid("extinct"),
		    tm.getTagid("$F_Deleted") };
	    }
	    public int getSize(){
		return 0;
	    }
  	    public long getCreationTime(){
  		return mDoc.getCreationTime();
  	    }

	    /**
	     * Closing the placeholder closes the real document it wraps.
	     */
	    public void close() {
		mDoc.close();
	    }
	}
}
