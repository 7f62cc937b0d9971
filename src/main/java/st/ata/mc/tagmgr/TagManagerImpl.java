/*
 * Manages document tags across three stores: a name-to-id map (TagXMap), a tag log (TagXLogFile)
 * and a posting index in a page file (Tagdex). Tag adds and removes made inside a per-thread
 * transaction go only to the map and the log; prepare replays the uncommitted log entries into the
 * Tagdex and then prepares all three stores with a version id, and commit commits them in the same
 * order. While a transaction is open, queries overlay the log's pending changes on the Tagdex
 * postings. restart must run after opening and before any other use, because it creates the
 * per-thread state. Once the log reaches 50 KB it is rotated into a ".prev" file, and a background
 * task plays that file into a TagDB.
 */
package st.ata.mc.tagmgr;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.bgtasks.Task;
import st.ata.mc.bgtasks.TaskManager;
import st.ata.mc.index.AndNotPostingStream;
import st.ata.mc.index.LongVectorDocidStream;
import st.ata.mc.index.MergePostingStream;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.BackupManager;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.MigrationManager;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.SummaryManager;
import st.ata.mc.repository.TagIndex;
import st.ata.mc.repository.TagManager;
import st.ata.mc.repository.TagMap;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.util.LongVector;
import st.ata.util.TimingProxy;
import st.ata.util.X;

public class TagManagerImpl implements TagManager, TagMap, TagIndex
{
	private static Logger mLogger = Logger.getLogger( TagManagerImpl.class.getName() );
	
	/**
	 * The states are distinct Integer objects compared with ==, so only these three constants may
	 * ever be stored in mState.
	 */
	private static final Object ST_NONE     = new Integer( 0 );
	private static final Object ST_TXN      = new Integer( 1 );
	private static final Object ST_PREPARED = new Integer( 2 );
	
	static final String KEY_TAGDEX_PID = "tagmgr.Tagdex";
	
	private static final int TAG_CONSOLIDATE_PERIOD = 30 * 60 * 1000; // 30min
	
	/**
	 * Holds one state per thread. It stays null until restart and is set back to null by close, so
	 * state checks fail outside that window.
	 */
	private ThreadLocal mState;
	private TagXLogFile mTagLog;
	private Tagdex mTagdex;
	private TagXMap   mTagMap;

	private final File   mRep;
	private int mPreparedVid;
	/**
	 * Counts transactions that have begun but not yet committed, across all threads. The log is
	 * rotated only when this count is zero, so no open transaction loses its pending log entries.
	 */
	private int mTxnCount;
	private boolean mWaitingToRename;
	
	/**
	 * Opens the stores but does not restart them; restart must still be called.
	 */
	TagManagerImpl( File dir,
					PageFile pf, long pid )
	{
		X.checkargs( dir != null && dir.isDirectory() );
		
		mRep = dir;
		mTagMap = new TagXMap( dir );
		mTagLog = TagXLogFile.open( dir );
		mTagdex = Tagdex.open( pf, pid );
		mTxnCount = 0;
		mWaitingToRename = false;
	}

	/**
	 * Creates the log, map and TagDB files in dir and returns the page id of the new Tagdex, which
	 * open later takes as pid.
	 */
	public static long create( File dir, PageFile pf, int vid )
	{
		TagXLogFile.create( dir, vid );
		TagXMap.create( dir, vid );
		TagDB.create( dir );
		return Tagdex.create( pf );
	}
	
	public static TagManager open( File rep,
								   PageFile pf, long pid )
	{
		mLogger.info( "Opening TagManager" );
		
		TagManager mgr = new TagManagerImpl( rep,
											 pf, pid );
		
		// Callers receive the timing proxy, so only methods declared by TagManager are reachable
		// through the returned object.
		mgr = (TagManager)TimingProxy.newInstance( mgr,
												   "TM",
												   "tagManagerTimingOut" );
		
		return mgr;
	}

	public static boolean check( File repository, int vid,
								 PageFile pf, long pid,
								 ProtocolProgressListener ppl )
	throws InterruptedException
	{
		TagXMap.check( repository, vid, ppl );
		Tagdex.check( vid, pf, pid, ppl );

		return true;
	}
	
	public static Rebuilder getRebuilder( File repository,
										  File rebuildDir,
										  ProtocolProgressListener ppl )
	{
		return new TagRebuilder( repository, rebuildDir, ppl );
	}

	public static void delete( File d )
	{
		TagXMap.delete( d );
		TagXLogFile.delete( d );
		TagDB.delete( d );
	}

	public static boolean exists( File d )
	{
		return TagXMap.exists( d ) && TagXLogFile.exists( d ) && TagDB.exists( d );
	}
	
	public String[] getTags( long docid ) { X.noimpl(); return null; }
    public PostingStream getDocids( int tagid )
	{
		// Negative ids, such as the -1 that getTagid returns for an unknown name, give an empty
		// stream.
		if( tagid < 0 )
		{
			return PostingStream.EMPTY;
		}
		
		PostingStream ps = mTagdex.getTag( tagid );
		
		// Outside a transaction only committed postings are returned. For example, committed {1,5}
		// with a pending add {3} and a pending remove {5} gives merge({3}, {1,5} andnot {5}) =
		// {1,3}. Pending removes filter only the committed postings, not the pending adds.
		if( mState.get() == ST_TXN )
		{
			LongVector posVect = mTagLog.getAddedDocids( tagid );
			LongVector negVect = mTagLog.getRemovedDocids( tagid );

			if( posVect != null )
			{
				if( negVect != null )
				{
					return MergePostingStream.merge( LongVectorDocidStream.newInstance( posVect ),
													 AndNotPostingStream.andnot( ps, LongVectorDocidStream.newInstance( negVect )));
				}
				else
				{
					return MergePostingStream.merge( LongVectorDocidStream.newInstance( posVect ),
													 ps );
				}
			}
			else
			{
				if( negVect != null )
				{
					return AndNotPostingStream.andnot( ps, LongVectorDocidStream.newInstance( negVect ));
				}
			}
		}
		
		return ps;
	}

	public synchronized PostingStream getDocids( int[] tagids )
	{
		try
		{
			PostingStream[] result = new PostingStream[ tagids.length];
			
			for( int i = 0; i < tagids.length; ++i )
			{
				if( mLogger.isLoggable( Level.FINEST ))
				{
					mLogger.finer( "getting docids from " + tagids[i] );
				}
				result[i] = getDocids( tagids[i] );
			}
			
			// The per-tag streams, each with the transaction overlay already applied, are combined
			// by MergePostingStream.mergeAll.
			return MergePostingStream.mergeAll( result );
		}
		catch( RuntimeException re )
		{
			mLogger.throwing( "TagManagerImpl", "getDocids", re );
			throw re;
		}
	}
	
	public void newDocument( DocPlus d ) {}
	public synchronized int[] addTags( long[] docids, String[] tags )
	{
		// The calling thread must be inside beginTransaction.
		X.check( mState.get() == ST_TXN );
		
		int[] tagids = new int[tags.length];
		
		for( int i = 0; i < tags.length; ++i )
		{
			if( mLogger.isLoggable( Level.FINER ))
			{
				mLogger.finer( "add tag " + tags[i] );
			}
			
			// Names are trimmed, so " red " is stored as "red". A name that is empty after
			// trimming throws, but the tags before it in the array have already been logged.
			String tag = tags[i].trim();
			
			if( tag.length() <= 0 )
			{
				mLogger.severe( "Bad tag in addTags:" + tags[i] );
				throw new IllegalArgumentException( "Invalid tag: " + tag );
			}
			
			int tagid = mTagMap.getTagid( tag );
			
			// For a known tag the log entry uses code 2. An unknown name is first given a new id
			// in the map and logged with code 1. The returned ids follow the order of tags.
			if( tagid >= 0 )
			{
				// a logical "add"
				mTagLog.updateTagEntry( tagid, tag, docids, null, 2 );
			}
			else
			{
				tagid = mTagMap.createTag( tag );
				// only a "create"
				mTagLog.updateTagEntry( tagid, tag, docids, null, 1 );
			}
			
			tagids[i] = tagid;
		}
		
		return tagids;
	}
	
	public synchronized int[] removeTags( long[] docids, String[] tags )
	{
		X.check( mState.get() == ST_TXN );
		
		int[] tagids = new int[tags.length];
		
		for( int i = 0; i < tags.length; ++i )
		{
			String tag = tags[i];			
			// Names are looked up exactly as given, without trimming. An unknown name logs nothing
			// and yields -1 in the result.
			int tagid = mTagMap.getTagid( tag );
			
			if( tagid >= 0 )
			{
				mTagLog.updateTagEntry( tagid, tag, null, docids, 2 );
				tagids[i] = tagid;
			}
			else
			{
				// unknown tag: reported as -1
				tagids[i] = -1;
			}
		}
		
		return tagids;
	}
	
	public synchronized void   addTag(       long[] docids, String tag ) { addTags( docids, new String[] { tag } ); }
	public synchronized void   addTags(      long docid, String[] tag ) { addTags(       new long[] { docid }, tag ); }
	public synchronized void   removeTags(   long docid, String[] tag ) { removeTags(    new long[] { docid }, tag ); }
	public synchronized void   removeTag(    long[] docids, String tag ) { removeTags(   docids, new String[] { tag } ); }
	public synchronized String getTagString( int tagid                 ) { return mTagMap.getTag( tagid ); }

	public synchronized int    getTagid( String tag  ){   return mTagMap.getTagid( tag ); }
	public synchronized String getTag(   int tagid   ) {   return mTagMap.getTag(   tagid ); }
	
	/**
	 * Renames and deletes are synchronized but do not check the transaction state. They change
	 * the map and the log directly.
	 */
	public synchronized int renameTag( String from, String to )
	{
		int tagid = mTagMap.renameTag( from, to );
		
		// Logs code 4 under the new name. Both log sinks below ignore renames, so the Tagdex is
		// unaffected.
		mTagLog.updateTagEntry( tagid, to, null, null, 4 );
		
		return tagid;
	}
	
	public synchronized int deleteTag( String tag )
	{
		int tagid = mTagMap.deleteTag( tag );
		
		// A negative id means the map had no such tag, so nothing is logged.
		if( tagid >= 0 )
		{
			mTagLog.updateTagEntry( tagid, tag, null, null, 3 );
		}
		
		return tagid;
	}
	
	public synchronized String[] getAllTags()         {   return mTagMap.getAllTags();                         }
	public              String[] getTags()            {   return mTagMap.getTags();                            }
	
	public              String[] findTagNames( String pattern, boolean ignoreCase ) { return mTagMap.findTagNames( pattern, ignoreCase ); }
    public              int[]    findTagIds(   String pattern, boolean ignoreCase ) { return mTagMap.findTagIds(   pattern, ignoreCase ); }

    public synchronized void rebuild( SummaryManager sm )
	{
		// Replays the whole current log into both the Tagdex and the summaries' per-document tag
		// ids.
		mTagLog.scan( new RebuildSink( mTagdex, sm ));
	}

	public synchronized void beginTransaction()
	{
		beginTransaction( false );
	}
	
	/**
	 * writethrough is not used. Because mState is per thread, a thread can hold only one
	 * transaction at a time, and only the counter update takes the lock.
	 */
	public void beginTransaction( boolean writethrough )
	{
		X.check( mState.get() == ST_NONE );
		synchronized( this ){ ++mTxnCount; }
		mTagMap.beginTransaction();
		mTagLog.beginTransaction();
		mState.set( ST_TXN );
	}

	public void prepare( int vid )
	{
		X.check( mState.get() == ST_TXN, mState.get().toString() );
		long start = System.currentTimeMillis();
		
		if( mLogger.isLoggable( Level.FINER ))
		{
			mLogger.finer( "Preparing: " + vid );
		}
		
		// The Tagdex transaction must be opened before the replay so that the replayed log entries
		// land inside it.
		mTagdex.beginTransaction();
		mTagLog.scanUncommitted( new LogSinkIntoTagdex( mTagdex ));
		mTagMap.prepare( vid );
		mTagLog.prepare( vid );
		mTagdex.prepare( vid );
		
		mState.set( ST_PREPARED );
		// Stored so that renameLog can stamp a new log with the last prepared version.
		mPreparedVid = vid;
		
		if( mLogger.isLoggable( Level.FINER ))
		{
			mLogger.finer( "Prepared takes " + (System.currentTimeMillis() - start) );
		}
	}

	public synchronized void commit()
	{
		X.check( mState.get() == ST_PREPARED );
		
		if( mLogger.isLoggable( Level.FINER ))
		{
			mLogger.finer( "Commiting" );
		}
		
		mTagMap.commit();
		mTagLog.commit();
		mTagdex.commit();
		
		mState.set( ST_NONE );

		--mTxnCount;
		
		// Rotation waits until no transaction on any thread remains open.
		if( needToRename() && mTxnCount == 0 )
		{
			renameLog();
		}
		
		if( mLogger.isLoggable( Level.FINER ))
		{
			mLogger.finer( "Committed" );
		}
	}

	public synchronized void restart( int vid )
	{
		// restart can succeed only once per instance, because the per-thread state is created
		// here.
		X.check( mState == null );
		
		mLogger.info( "Restarting TagManager with version: " + vid );
		
		mTagMap.restart( vid );
		mTagLog.restart( vid );
		mTagdex.restart( vid );
		
		mState = new ThreadLocal()
		{
			@Override
			protected Object initialValue() { return ST_NONE; }
		};
		
		mPreparedVid = vid;
		
		// Rotates a log that crossed the size limit before a restart.
		if( needToRename())
		{
			renameLog();
		}
		
		// The task runs every TAG_CONSOLIDATE_PERIOD ms, which is 30 × 60 × 1000 = 1,800,000 ms.
		TaskManager.addTask( new TagConsolidateTask(), TAG_CONSOLIDATE_PERIOD ); // consolidate tag log every 30 minutes
		
		mLogger.finer( "Restarted" );
	}

	public void close()
	{
		if( mLogger.isLoggable( Level.FINER ))
		{
			mLogger.finer( "Closing" );
		}
		
		mTagMap.close();
		mTagLog.close();
		mTagdex.close();
		
		// this will make accesses fail a little faster.
		mState = null;
		
		if( mLogger.isLoggable( Level.FINER ))
		{
			mLogger.finer( "Closed" );
		}
	}
	
    public synchronized void scan( LogSink sink )
	{
		mTagLog.scan( sink );
	}
	
	private boolean needToRename()
	{
		File log  = new File( mRep, "tags.log" );
		File prev = new File( mRep, "tag.log.prev" );
		// 50L × 1024 = 51,200 bytes. Rotation is also held off while an earlier ".prev" file still
		// exists, that is, until consolidation has consumed it.
		return log.length() >= 50L * 1024 && !prev.exists();
	}

	private void renameLog()
	{
		File log  = new File( mRep, "tags.log" );
		File prev = new File( mRep, "tag.log.prev" );
		
		// The log is closed before the rename. A fresh empty log stamped with mPreparedVid then
		// replaces it and is restarted at that version.
		mTagLog.close();
		
		FileUtils.checkedRenameTo( log, prev );

		TagXLogFile.create( mRep, mPreparedVid );
		mTagLog = TagXLogFile.open( mRep );
		mTagLog.restart( mPreparedVid );
	}

	public static BackupManager getBackupManager( File dir )
	{
		// No tag files are reported for backup, whatever the date.
		return new BackupManager()
		{
			public Set<File> filesForBackup(Date lastArchive)
			{
				return new HashSet<File>();
			}
		};
	}
	
	public static MigrationManager getMigrationManager( File dir )
	{
		// Always reports that no migration is needed and no space is required.
		return new MigrationManager()
		{
			public int migrationNeeded() { return 0; }
			public long migrationDiskSpaceRequired() { return 0; }
			public int migrationProgressCount() { return 0; }
			public void migrate(MigrationManager.Progress progress) { }
		};
	}
	
	/**
	 * Applies log entries both to the Tagdex and to the summaries' per-document tag ids, throwing
	 * UnknownDocumentException for unknown documents.
	 */
	private static class RebuildSink implements LogSink
	{
		private Tagdex td;
		private SummaryManager sm;
		public RebuildSink( Tagdex td, SummaryManager sm )
		{
			this.td = td;
			this.sm = sm;
		}
		public void addTag( int tagid, long[] docids ) throws UnknownDocumentException
		{
			td.addTagDocidMapping( tagid, new LongVector( docids));
			sm.modifyTags( docids, new int[] { tagid }, null );
		}
		public void removeTag( int tagid, long[] docids ) throws UnknownDocumentException
		{
			td.removeTagDocidMapping( tagid, new LongVector( docids));
			sm.modifyTags( docids, null, new int[] { tagid } );
		}
		public void newTag( int tagid, String tag ) { td.createTag( tagid ); }
		public void renameTag( int tagid, String newTag ) {}
		public void deleteTag( int tagid )
		{
			td.deleteTag( tagid );
		}
	}
	
	/*
	 * applies tag log entries to the tagdex
	 */
	private static class LogSinkIntoTagdex implements LogSink
	{
		Tagdex td;
		public LogSinkIntoTagdex( Tagdex td ) { this.td = td; }
		public void addTag( int tagid, long[] docids ) { td.addTagDocidMapping( tagid, new LongVector( docids )); }
		public void removeTag( int tagid, long[] docids ) { td.removeTagDocidMapping( tagid, new LongVector( docids )); }
		public void newTag( int tagid, String tag ) { td.createTag( tagid ); }
		public void renameTag( int tagid, String newTag ) {} // noop
		public void deleteTag( int tagid ) { td.deleteTag( tagid ); }
	}
    
    /**
     * An inner class, so it reads mRep of the owning manager.
     */
    private class TagConsolidateTask extends Task
    {
        public TagConsolidateTask() {}
        
		@Override
		public String getTaskDescription() { return "TagConsolidateTask()"; }
		
        public boolean execute( ProtocolProgressListener ppl )
		{
			mLogger.info( "Consolidating tags in background..." );
            
			File prev = new File( mRep, "tag.log.prev" );
            
			// Does nothing unless a rotated log is waiting. Playing it into the TagDB consumes the
			// file, so the next rotation is no longer blocked.
			if( prev.exists())
			{
				/*
                 * we have a new prev.  So we play it into the TagDB,
				 * which consumes the file.
				 */
                TagDB db = new TagDB( mRep );
                
                db.play( mRep, "tag.log.prev" );
				
				assert !prev.exists();
			}

			mLogger.info( "Finished Consolidating tags ..." );

			return true;
		}
        
		@Override
		public void updateUrgency()
		{
			// Urgency is 2 while a ".prev" file waits to be consolidated and 0 otherwise;
			// intensity is always 0.
			intensity = 0;
			
			File prev = new File( mRep, "tag.log.prev" );
			
			if( prev.exists())
			{
				urgency = 2;
			}
			else
			{
				urgency = 0;
			}
		}
		
    }
}
