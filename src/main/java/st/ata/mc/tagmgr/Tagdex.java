/*
 * Keeps, for each integer tag id, a disk B-tree of document ids inside a shared page file, with a
 * disk hash mapping each tag id to the page id of its B-tree. restart rebuilds the shared tag map
 * from that hash. beginTransaction then gives the calling thread its own copy of the map, and the
 * create, add and remove calls work on that copy, creating B-trees lazily. prepare and commit run
 * on the hash and on every tree in the thread's copy, and commit publishes newly created trees
 * into the shared map and clears the copy. getTag reads the thread's copy inside a transaction and
 * the shared map outside one.
 */
package st.ata.mc.tagmgr;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import st.ata.diskstorage.btree.BTree;
import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.BTreeFactory;
import st.ata.diskstorage.btree.pagefile.BTreeNullData;
import st.ata.diskstorage.hash.DiskHash;
import st.ata.diskstorage.hash.DiskHashFactory;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.TransactionalResource;
import st.ata.util.LongVector;
import st.ata.util.Text;

class Tagdex
  implements TransactionalResource
{

  private static final boolean WRITE_THROUGH = false;
  private static final int BTREE_INDEX_PAGE_SZ = 1;
  private static final int BTREE_LEAF_PAGE_SZ = 1;

  /**
   * Magic values given when the tag hash and each tag B-tree are created, and passed back to
   * restartMagic when they are reopened.
   */
  private static final long TAG_TABLE_MAGIC  = 2558404869834754988L;
  private static final long TAG_BTREE_MAGIC  = 624635383204780L;

  private static final BTreeNullData NULL_BTREE_DATA = BTreeNullData.newInstance();

  private final PageFile  mPF;
  private final DiskHash  mHash;
  /**
   * Committed map from Integer tag id to open BTree, filled by restart and extended by commit;
   * each transaction starts from a copy of it.
   */
  private final HashMap   mTagBTree;
  /**
   * Holds the calling thread's working copy of mTagBTree between beginTransaction and commit, and
   * is null outside a transaction.
   */
  private final ThreadLocal mLocal = new ThreadLocal();

  public Tagdex( PageFile pf, long pid ) {
    mPF = pf;
    mTagBTree = new HashMap();
    mHash = DiskHashFactory.BUDDY_ALLOCATOR.open( mPF, pid );
  }

  /**
   * Allocates a new empty tag hash in the page file and returns its page id, which is the pid
   * later given to open.
   */
  public static long create( PageFile pf )
  {
    return DiskHashFactory.BUDDY_ALLOCATOR.create( pf, 
                                                   4, 
                                                   32, 
                                                   -1,
                                                   TAG_TABLE_MAGIC );
  }


  public static Tagdex open( PageFile pf, long pid )
  {
    return new Tagdex( pf, pid );
  }

  public static boolean exists( File dir )
  {
    return true;
  }

  public static void delete( File dir )
  {
  }

  public static void check( int vid, PageFile pf, long pid, 
                            ProtocolProgressListener ppl)
    throws InterruptedException
  {
    // A freshly opened instance has an empty tag map, so restart must load every tag tree before
    // the order check can see them.
    Tagdex x = open( pf, pid );
    x.restart( vid );
    ppl.reportMajorStep("Checking tag index...");
    x.check( ppl );
    x.close();
  }   
  
  public void createTag( int tagid )
  {
    createTagInternal( tagid );
  }

  /**
   * Returns the tree already in the thread's copy if there is one. Otherwise it creates and opens
   * a new B-tree and begins its transaction so it joins the current prepare and commit. It records
   * the tree only in the thread's copy, so other threads see it only after commit. Requires an
   * active transaction on this thread.
   */
  private BTree createTagInternal( int tagid )
  {
    HashMap tagbtree = (HashMap)mLocal.get();

    BTree comp = (BTree)tagbtree.get( new Integer( tagid ) );

    if ( comp != null ) {
      return comp;
    }

    BTreeData payload = (BTreeData)BTreeNullData.newInstance();

    long bid = BTreeFactory.BUDDY_ALLOCATOR.create( mPF,
                                                    (BTreeData)payload,
                                                    BTREE_INDEX_PAGE_SZ,
                                                    BTREE_LEAF_PAGE_SZ,
                                                    Tagdex.TAG_BTREE_MAGIC );
    
    
    comp = BTreeFactory.BUDDY_ALLOCATOR.open( mPF, payload, bid );
    comp.restartMagic( TAG_BTREE_MAGIC );

    try {
      comp.beginTransaction(true);
    } catch (IOException e) {
      throw new MailClientException(0, "Unable to begin transaction", e);
    }

    tagbtree.put( new Integer( tagid ), comp);

    Text newRec = new Text( String.valueOf( bid ) );

    // The page id is recorded as text, which restart parses back with Long.parseLong.
    mHash.put( tagid, newRec );

    return comp;   
  }

  /**
   * Reads the thread's copy, so it must be called inside a transaction; it flushes the hash first,
   * then each tree in the copy.
   */
  public void flush() {
    mHash.flush();
    HashMap tagbtree = (HashMap)mLocal.get();
    for (Iterator it = tagbtree.values().iterator(); it.hasNext(); ) {
        BTree comp = (BTree)it.next();
        comp.flush();
    }
  }

  /**
   * Only the hash entry is removed and the loaded trees stay in both maps, so the tag disappears
   * only when a later restart rebuilds the map from the hash.
   */
  public void deleteTag( int tagid ) {
    mHash.remove( tagid );
  }

  /**
   * Must run inside a transaction on this thread; the first document added to an unknown tag
   * creates that tag's tree.
   */
  public void addDocidToTag( int tagid, long docid ) 
  {
    HashMap tagbtree = (HashMap)mLocal.get();
    BTree comp = (BTree)tagbtree.get( new Integer( tagid ) );

    if ( comp == null ) {
      comp = createTagInternal( tagid );
    }
    
    comp.insert( docid, NULL_BTREE_DATA );
  }

  /**
   * A null or empty list and an unknown tag are both no-ops. An IOException stops the loop and is
   * rethrown as FileReadException, and docids removed before the failure are not restored here.
   */
  public void removeTagDocidMapping( int tagid, LongVector removedDocids )
  {
    if ( removedDocids == null || removedDocids.size() == 0 ) {
      return;
    }
    HashMap tagbtree = (HashMap)mLocal.get();
    BTree comp = (BTree)tagbtree.get( new Integer( tagid ) );

    if ( comp == null ) {
      return;
    }
    try {
      for (int i=0; i<removedDocids.size(); i++) {
        comp.remove( removedDocids.elementAt(i) );
      }
    } catch (IOException e) {
      throw new FileReadException(0, e, "Disk btree");
    }
  }

  /**
   * Unlike removal, an unknown tag gets a new tree here, but only when the list is non-empty.
   */
  public void addTagDocidMapping( int tagid, LongVector addedDocids ) 
  {
    if ( addedDocids == null || addedDocids.size() == 0 ) {
      return;
    }
    HashMap tagbtree = (HashMap)mLocal.get();
    BTree comp = (BTree)tagbtree.get( new Integer( tagid ) );

    if ( comp == null ) {
      comp = createTagInternal( tagid );
    }
    
    for (int i=0; i<addedDocids.size(); i++) {
      comp.insert( addedDocids.elementAt(i), NULL_BTREE_DATA );
    }
  }

  public PostingStream getTag( int tagid ) {
    HashMap tagbtree = (HashMap)mLocal.get();
    // outside a transaction, read the committed tags
    if ( tagbtree == null ) {
        tagbtree = mTagBTree;
    }
    BTree comp = (BTree)tagbtree.get( new Integer(tagid) );

    // An unknown tag yields PostingStream.EMPTY rather than null.
    return (comp == null) ? PostingStream.EMPTY : comp.getKeyStream(mPF);
  }


  /**
   * Walks every committed tag's stream, which must be strictly decreasing up to the Long.MIN_VALUE
   * end marker. docid starts at Long.MAX_VALUE, so the first value is compared with that. For a
   * stream of 9, 7, 7 the third value is reported as "7 after 7". Interruption is checked once per
   * tag.
   */
  private void check( ProtocolProgressListener ppl )
    throws InterruptedException
  {
      for (Iterator it = mTagBTree.keySet().iterator(); it.hasNext(); ) {
          if (Thread.interrupted()) {
              throw new InterruptedException();
          }
          Integer tagid = (Integer)it.next();
          BTree comp = (BTree)mTagBTree.get(tagid);
          PostingStream ps = comp.getKeyStream(mPF);
          long docid = Long.MAX_VALUE;
          long d;
          while (((d = ps.next()) != Long.MIN_VALUE)) {
              if (d >= docid) {
                  ppl.reportMinorProblem("Error in posting stream for tag "+tagid+"("+d+" after "+docid+")",null);
              }
              docid = d;
          }
      }
  }

  public void close() {
  }

  public synchronized void beginTransaction()
  {
      beginTransaction(false);
  }

  /**
   * Begins the hash transaction and one on each committed tree, then stores a shallow HashMap
   * clone of the shared map for this thread. Committed trees are therefore shared objects, while
   * trees created later go only into the copy. An IOException becomes MailClientException.
   */
  public void beginTransaction(boolean writethrough)
  {
    try {
        mHash.beginTransaction();
        for (Iterator it = mTagBTree.values().iterator(); it.hasNext(); ) {
            BTree comp = (BTree)it.next();
            comp.beginTransaction(true);
        }
    } catch (IOException e) {
      throw new MailClientException(0, "Unable to begin transaction", e);
    }

    mLocal.set( mTagBTree.clone() );
  }

  /**
   * Prepares the hash first, then each tree in the thread's copy, including trees created in this
   * transaction. The first IOException stops the loop and is rethrown as FileWriteException naming
   * the hash or the btree.
   */
  public void prepare(int vid)
  {
    try {
      mHash.prepare(vid);
    } catch (IOException e) {
      throw new FileWriteException(0, e, "Hash");
    }

    HashMap tagbtree = (HashMap)mLocal.get();

    for (Iterator it = tagbtree.values().iterator(); it.hasNext(); ) {
      BTree comp = (BTree)it.next();
      try {
          comp.prepare(vid);
      } catch (IOException e) {
          throw new FileWriteException(0, e, "Btree");
      }
    }

  }

  /**
   * Commits the hash, then every tree in the thread's copy, adding new trees to the shared map.
   * Clearing the thread-local ends the transaction, so getTag falls back to the shared map.
   */
  public void commit()
  {
    mHash.commit();

    HashMap tagbtree = (HashMap)mLocal.get();

    for (Iterator it = tagbtree.keySet().iterator(); it.hasNext(); ) {
      Integer key = (Integer)it.next();
      BTree comp = (BTree)tagbtree.get(key);
      if (mTagBTree.get(key) == null) {
          // avoid applying put comp-btree twice
          mTagBTree.put(key, comp);
      }
      comp.commit();
    }
    mLocal.set( null );
  }

  /**
   * For each hash entry, the Long key is narrowed to an int tag id and the Text value is parsed as
   * the page id of its B-tree. That tree is opened and stored under an Integer key, replacing any
   * tree already held for the same id.
   */
  public void restart(int vid) {
    mHash.restartMagic( TAG_TABLE_MAGIC );
    HashMap hash = new HashMap();
    mHash.toMap( hash );

    for (Iterator it = hash.keySet().iterator(); it.hasNext(); ) {
      int tagid = (int)((Long)it.next()).longValue();
      String pidStr = ((Text)hash.get( new Long( tagid ) )).toString();
      long pid = Long.parseLong( pidStr );
      BTree comp = BTreeFactory.BUDDY_ALLOCATOR.open( mPF, 
                                                      NULL_BTREE_DATA, 
                                                     pid );
      comp.restartMagic( TAG_BTREE_MAGIC );
      mTagBTree.put( new Integer(tagid), comp );
    }
  }
}
