package st.ata.mc.tagmgr;

import java.io.File;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.Rebuilder;
import st.ata.mc.repository.TagStore;
import st.ata.util.X;

/**
 * Rebuilds the Tagdex from documents. Per-document tag ids come from the TagDB, which is built by
 * replaying the tag logs.
 */
public class TagRebuilder implements Rebuilder, TagStore
{
	private final File mRep;
	private final ProtocolProgressListener mPPL;

	private Tagdex mTagdex;
	private boolean mInTransaction;
	private final TagDB mTagDB;
	private static final int[] EMPTY = new int[0];
	private int mDummyTags[];
	
	public TagRebuilder( File rep, 
						 File rDir, 
						 ProtocolProgressListener ppl )
	{
		mRep = rep;
		mPPL = ppl;
		mInTransaction = false;
		
		mTagDB = new TagDB( mRep );
	}
	
	public int diskSpace() { X.noimpl(); return 0; }
	
	public int getLastKnownGoodVid()
	{
		return TagXMap.getLastKnownGoodVid( mRep );
	}
	
	public long create( PageFile pf )
	{
		return Tagdex.create( pf );
	}
	
	/*
	 * need to add tag ids from tagsmap
	 */
	public void beginTransaction( PageFile pf, long pid, int vid )
	{
		mTagdex = Tagdex.open( pf, pid );
		// The freshly opened Tagdex is restarted at version 1 before any tags are loaded.
		mTagdex.restart( 1 );
		
		String[] tags = getAllTags( vid );
		
		mTagdex.beginTransaction();
		
		/*
		 * create every known tag in the Tagdex
		 */
		for( int i = 0; i < tags.length; ++i )
		{
			// Tag ids are array positions in the map's tag list, and null entries mark ids with no
			// tag. Only live ids are created, so that addDoc can add docids to them.
			if( tags[i] != null )
			{
				mTagdex.createTag( i );
			}
		}
		
		mInTransaction = true;
	}
	
	/*
	 * plays the previous and current tag logs into the TagDB,
	 * then opens it
	 */
	public void consolidate()
	{
		mPPL.reportMajorStep( "Consolidating tag data..." );

		/*
		 * First, the ".prev" (previous) log file
		 */
		File log_prev = new File( mRep, "tag.log.prev" );
		
		// The .prev log holds older entries, so it must be played before tags.log.
		if( log_prev.exists())
		{
			mTagDB.play( mRep, "tag.log.prev" );
		}
		
		/*
		 * And then, the whichever is the latest tag log.
		 */
		File log = new File( mRep, "tags.log" );
		
		if( log.exists())
		{
			mTagDB.play( mRep, "tags.log" );
		}

		mTagDB.open();
	}

	/*
	 * the document gives us its tag ids.  We 
	 * then add the docid to each tag in the tagdex
	 */
	public void addDoc( DocPlus d ) 
	{
		int[] tagids = d.getTagids();
		long docid = d.getDocid();
		for( int i = 0; i < tagids.length; ++i )
		{
			// Every tag id a document carries must already exist in the Tagdex.
			mTagdex.addDocidToTag( tagids[i], docid );
		}
	}
	
	public void flush( int vid )
	{
		mTagdex.flush();
	}
	
	public void compress() {}
	
	/*
	 * closes the TagDB and reverts it against the current tag log
	 */
	public void abort() 
	{
		mTagDB.close();
		mTagDB.revert( mRep, "tags.log" );
	}
	
	public void prepare( int vid )
	{
		if( mInTransaction )
		{
			mTagdex.prepare( vid );
			mInTransaction = false;
			close();
		}
		
		// A new tag log is created at vid even when no transaction was open.
		TagXLogFile.create( mRep, vid );
	}

	public void commit() {}
	
	public int[] getTagids( long docid )
	{
		int[] result = mTagDB.getTagids( docid );
		// A document with no recorded tags gets a shared empty array, never null.
		return result != null ? result : EMPTY;
	}
	
	private void close()
	{
		if( mTagDB != null )
		{
			mTagDB.close();
		}
	}
	
	public int[] getDummyTags()
	{
		// This is valid only between beginTransaction and prepare.
		assert mInTransaction;
		return mDummyTags;
	}
	
	private String[] getAllTags( int vid )
	{
		TagXMap tm = new TagXMap( mRep );
		
		try
		{
			tm.restart( vid );
		}
		catch( DataCorruptionException e )
		{
			/*
			 * the tag map state does not match vid;
			 * fall back to restarting without a version.
			 */
			tm.restart( -1 );
		}
		
		int extinct = tm.getTagid( "extinct"  );
		int deleted = tm.getTagid( "$F_Deleted" );        

		// The dummy tags are whichever of "extinct" and "$F_Deleted" exist. If neither exists, the
		// array holds -1.
		if( extinct >= 0 && deleted >= 0 )
		{
			mDummyTags = new int[] { extinct, deleted };
		}
		else if( extinct >= 0 )
		{
			mDummyTags = new int[] { extinct };
		}
		else
		{
			mDummyTags = new int[] { deleted };
		}
		
		String[] result = tm.getTags();
				
		tm.close();
		
		return result;
	}
}
