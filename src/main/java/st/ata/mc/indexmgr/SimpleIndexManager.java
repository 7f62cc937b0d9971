/*
 * Manages two on-disk stores in one repository directory: an IndexSet of document indexes and a
 * TermExpandIndex stored as termexpandindex, which serves as the wildcard term expander. Static
 * methods create, check, delete and rebuild the directory as a whole. An instance opened with
 * open() sends document lookups and new documents to the IndexSet. It runs begin, prepare, commit
 * and restart on the IndexSet first and then on the term expander. The transaction mode read from
 * TransactionData decides whether a step touches the stores. Public instance methods are
 * synchronized; all but close() require the manager to still be open.
 */
package st.ata.mc.indexmgr;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.indexmgr.md.MultiDocIndex;
import st.ata.mc.indexmgr.sd.SDICollection;
import st.ata.mc.indexmgr.te.TermExpandIndex;
import st.ata.mc.repository.BackupManager;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.IndexManager;
import st.ata.mc.repository.MigrationManager;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.TagIndex;
import st.ata.mc.repository.TagMap;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.TimingProxy;
import st.ata.util.X;

public class SimpleIndexManager implements IndexManager
{
	private final static Logger LOGGER = Logger.getLogger(SimpleIndexManager.class.getName());
	
	private final IndexSet mIndexSet;
	private final TagMap mTagMap;
	private final TagIndex mTagIndex;
	private final SummaryManager mSummaryMgr;
	private final TermExpander mWildcardTree;
	private final TransactionData mTransactionData;

	public static final String FNAME_TERM_WILDCARD_TREE = "termexpandindex";
	
	/**
	 * The guard uses exists(), which is true only when both stores are present, so a directory
	 * holding just one of them still reaches createNew.
	 */
	public static void create(File dir, int vid)
	{
		X.checkstate(!exists(dir), "Directory "+dir+"already exists");
		createNew(dir, vid);
	}

	/**
	 * Returns what TimingProxy.newInstance gives back, cast to IndexManager, rather than the
	 * instance itself, so callers hold that wrapper.
	 */
	public static IndexManager open(File dir, TransactionData td, TagMap tm, TagIndex tdex, SummaryManager summaryMgr, FilterTokenListener normalizer)
	{
		LOGGER.info("Opening IndexManager");
		IndexManager mgr = new SimpleIndexManager(dir, td, tm, tdex, summaryMgr, normalizer);
		mgr = (IndexManager) TimingProxy.newInstance(mgr, "IM", "indexManagerTimingOut");
		return mgr;
	}
	
	public static boolean exists(File rep)
	{
		boolean result = IndexSet.exists(rep) && TermExpandIndex.exists(rep, FNAME_TERM_WILDCARD_TREE);
		if(LOGGER.isLoggable(Level.FINE))
		{
			LOGGER.fine(result ? "Exists" : "Does not exist");
		}
		return result;
	}

	/**
	 * The IndexSet is deleted only when it exists, while TermExpandIndex.delete is called in every
	 * case.
	 */
	public static void delete(File rep)
	{
		if(IndexSet.exists(rep))
			IndexSet.delete(rep);
		TermExpandIndex.delete(rep, FNAME_TERM_WILDCARD_TREE);
	}
	
	/**
	 * The IndexSet is created before the term expand index; an InterruptedException from it is
	 * logged and rethrown through X.toRTE, so no checked exception leaves this method.
	 */
	public static void createNew(File repository, int vid)
	{
		try
		{
			IndexSet.createNew(repository, vid);
		}
		catch (InterruptedException e)
		{
			// this should not happen -- we have 'freshly created it'
			LOGGER.severe("Should not happen!");
			throw X.toRTE(e);
		}
		TermExpandIndex.create(repository, FNAME_TERM_WILDCARD_TREE);
	}
	
	/**
	 * Checks the term expander before the IndexSet and returns false at the first store that
	 * fails. It also returns false on interruption between the two checks or on an
	 * InterruptedException. Thread.interrupted clears the interrupt flag it reads.
	 */
	public static boolean check(File repository, int vid, ProtocolProgressListener ppl)
	{
		LOGGER.info("Checking IndexManager");
		try
		{
			if(!TermExpandIndex.check(repository, FNAME_TERM_WILDCARD_TREE, vid, ppl))
				return false;
			if(Thread.interrupted())
				return false;
			if(!IndexSet.check(repository, vid, ppl))
				return false;
			return true;
		}
		catch (InterruptedException e)
		{
			return false;
		}
	}

	public static Rebuilder getRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl)
	{
		return new IndexRebuilder(repository, rebuildDir, ppl);
	}
	
	/**
	 * Set to false by close(); checkOpen makes later calls fail once it is false.
	 */
	public boolean mOpen = true;
	private void checkOpen() { X.check(mOpen); }
	
	/**
	 * The term expander must be opened first because IndexSet.open takes it as an argument; a
	 * RuntimeException from either open is rethrown as DataCorruptionException with the full
	 * description.
	 */
	public SimpleIndexManager(File repository, TransactionData transactionData, TagMap tm, TagIndex tdex, SummaryManager summaryMgr, FilterTokenListener normalizer)
	{
		mTransactionData = transactionData;
		try
		{
			mWildcardTree = TermExpandIndex.open(repository, FNAME_TERM_WILDCARD_TREE);
			mIndexSet = IndexSet.open(repository, tm, tdex, summaryMgr, mWildcardTree, normalizer, true);
		}
		catch(RuntimeException e)
		{
			throw new DataCorruptionException(X.getFullDescription(e));
		}
		mTagMap = tm;
		mTagIndex = tdex;
		mSummaryMgr = summaryMgr;
	}
	
	public synchronized Index getIndexFor(long docid)
		throws InterruptedException
	{
		checkOpen();
		return mIndexSet.getIndexFor(docid);
	}

	public synchronized IndexIterator getIndexes()
		throws InterruptedException
	{
		checkOpen();
		return mIndexSet.getIndexIterator(mTagMap, mTagIndex, mSummaryMgr, mWildcardTree);
	}

	public synchronized Index newDocument(DocPlus doc)
	{
		X.checkargs(doc!=null);
		checkOpen();
		Index result = mIndexSet.newDocument(doc);
		return result;
	}
	
	/**
	 * Requires an active transaction mode. Only NEWDOC, IMPORT and CHANGETAGS, and only when the
	 * IndexSet deems the mode relevant, begin transactions on both stores. Any other mode leaves
	 * them untouched.
	 */
	public synchronized void beginTransaction()
	{
		checkOpen();
		Object mode = mTransactionData.getTransactionMode();
		X.check(mode != TransactionData.NOTRANSACTION);
		if((mode == TransactionData.NEWDOC || mode == TransactionData.IMPORT || mode == TransactionData.CHANGETAGS) && mIndexSet.isRelevantTransaction(mode))
		{
			try
			{
				mIndexSet.beginTransaction();
				mWildcardTree.beginTransaction();
			}
			catch (IOException e)
			{
				throw new MailClientException(0, "Unable to begin transaction", e);
			}
		}
	}
	
	/**
	 * Gated only by isRelevantTransaction, not by the three modes listed in beginTransaction. If
	 * the term expander fails with an IOException, the IndexSet has already been prepared when the
	 * FileWriteException is thrown.
	 */
	public synchronized void prepare(int vid)
	{
		checkOpen();
		Object mode = mTransactionData.getTransactionMode();
		if(mIndexSet.isRelevantTransaction(mode))
		{
			mIndexSet.prepare(vid);
			try
			{
				mWildcardTree.prepare(vid);
			}
			catch (IOException ie)
			{
				throw new FileWriteException(0, ie, "Term expander");
			}
		}
	}
	
	/**
	 * In IMPORT mode, importmaintenance runs after the commit step even when the IndexSet did not
	 * deem the mode relevant.
	 */
	public synchronized void commit()
	{
		checkOpen();
		Object mode = mTransactionData.getTransactionMode();
		if(mIndexSet.isRelevantTransaction(mode))
		{
			mIndexSet.commit();
			try
			{
				mWildcardTree.commit();
			}
			catch (IOException ie)
			{
				throw new FileWriteException(0, ie);
			}
		}
		if(mode == TransactionData.IMPORT)
			importmaintenance();
	}
	
	/**
	 * Unlike the other transaction steps, restart ignores the transaction mode and always restarts
	 * both stores at the given version.
	 */
	public synchronized void restart(int vid)
	{
		LOGGER.info("Restarting IndexManager with version: "+vid);
		checkOpen();
		try
		{
			mIndexSet.restart(vid);
			mWildcardTree.restart(vid);
		}
		catch(IOException e)
		{
			throw new MailClientException(0, "Unable to begin transaction", e);
		}
	}
	
	/**
	 * Skips checkOpen and closes the term expander before the IndexSet; mOpen becomes false only
	 * if both closes succeed.
	 */
	public synchronized void close()
	{
		LOGGER.info("Closing IndexManager");
		try
		{
			mWildcardTree.close();
			mIndexSet.close();
		}
		catch (IOException e)
		{
			throw new MailClientException(0, "Unable to begin transaction", e);
		}
		mOpen = false;
	}
	
	/**
	 * Allowed only while no transaction is in progress; runs maintenance on the IndexSet, then on
	 * the term expander.
	 */
	public synchronized void maintenance(ProtocolProgressListener ppl)
	{
		checkOpen();
		Object mode = mTransactionData.getTransactionMode();
		X.check(mode == TransactionData.NOTRANSACTION, "Unable to run maintenance while another transaction is in progress");
		mIndexSet.maintenance(ppl);
		mWildcardTree.maintenance(ppl);
	}
	
	private synchronized void importmaintenance()
	{
		mIndexSet.importmaintenance();
	}
	
	/**
	 * Collects backup files from three managers for the same directory into one set, so a file
	 * reported by more than one is listed once.
	 */
	public static BackupManager getBackupManager(final File dir)
	{
		return new BackupManager()
		{
			private BackupManager sdiBM = SDICollection.getBackupManager(dir);
			private BackupManager mdiBM = MultiDocIndex.getBackupManager(dir);
			private BackupManager teiBM = TermExpandIndex.getBackupManager(dir);

			public Set<File> filesForBackup(Date lastArchive)
			{
				Set<File> result = new HashSet<File>();
				result.addAll(sdiBM.filesForBackup(lastArchive));
				result.addAll(mdiBM.filesForBackup(lastArchive));
				result.addAll(teiBM.filesForBackup(lastArchive));
				return result;
			}
		};
	}
	
	/**
	 * Reports that no migration is needed, with zero disk space and zero progress count; migrate
	 * does nothing.
	 */
	public static MigrationManager getMigrationManager(final File dir)
	{
		return new MigrationManager()
		{
			public int migrationNeeded() { return 0; }
			
			public long migrationDiskSpaceRequired() { return 0; }
			
			public int migrationProgressCount() { return 0; }
			public void migrate(Progress progress) {}
		};
	}
}
