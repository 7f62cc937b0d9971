/*
 * Stores one node of a disk-backed B-tree of long keys inside a page buffer, and runs lookup,
 * range scan, insertion with splitting, removal, bulk loading and debug dumps directly on those
 * bytes. Keys are kept in strictly decreasing order, so binary search and range scans run from
 * larger keys to smaller ones. Insertion and removal recurse from the starting page through child
 * pages checked out of the page file, and each child is checked back in afterwards, with its
 * header written first if it changed. A split moves the entries from the midpoint on to a newly
 * allocated page and passes the separating key and the new page id up to the parent; at the top,
 * insert turns that into root information. A static counter shared by all instances tracks how
 * many pages are checked out.
 */
package st.ata.diskstorage.btree.pagefile;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.util.X;

/**
 * On disk implementation of btree structure
 *
 * layout:
 *  leaf page     => header, keys (with offset/length for variable length data) from the front, data from the end of the page
 *  interior page => header, child pids, then keys
 *
 */
class BTreePage
{
  private static final Logger LOGGER=Logger.getLogger(BTreePage.class.getName());

  /**
   * Shared by all instances: raised when a page is loaded or created, lowered by tracked
   * check-ins, and reset at the start of each insert.
   */
  private static int numCheckedOut =0;

  private boolean mIsLeaf;
  /**
   * Number of keys on the page; an interior page holds one more child pid than this.
   */
  private int mCount =0;
  /**
   * Prototype payload that decides fixed or variable record length and builds BTreeData views over
   * the page bytes.
   */
  private BTreeData mPayload =null;

  /* package */ PageBuffer mPage;
  private BTreeImpl mBT;
  private long mPid;
  private boolean mDirty=false;
  /**
   * Bytes in use on the page, header included; it is stored in the header only for variable-length
   * payloads and recomputed from the count otherwise.
   */
  private int mLength;

  /**
   * Header layout: count int at offset 0, length int at offset 4, leaf flag byte at offset 8;
   * getHeaderSize adds 4 bytes for variable-length payloads.
   */
  private static final int HEADER_SZ=9;

  private static final int COUNT_OFFSET=0;
  private static final int LENGTH_OFFSET=4;
  private static final int TYPE_OFFSET=8;
  /**
   * Bulk loading fills a page only up to this fraction of its bytes, minus the header.
   */
  private static final float LOAD_FACTOR=0.9f;

  boolean isDirty()
  {
    return mDirty;
  }

  /**
   * Decodes the header at once, so mPayload must be set before read runs, because the fixed-length
   * case needs it.
   */
  BTreePage(BTreeImpl btree, PageBuffer page, BTreeData data)
  {
    mBT=btree;
    mPage=page;
    mPid=page.getPid();
    mPayload =data;
    read(page.getData());
  }

  BTreePage()
  {
  }

  /**
   * Sets up an empty page whose length is just the header; bulkloadPut passes a null tree, which
   * works because bulkEncode and write never touch mBT.
   */
  void init(BTreeImpl btree, PageBuffer page, boolean isLeaf, BTreeData data)
  {
    mPage=page;
    mBT=btree;
    mIsLeaf=isLeaf;
    mPayload =data;
    mLength=this.getHeaderSize();
    mPid=page.getPid();
  }

  /**
   * Lays out a one-key interior root: pid slot 0 gets the left child, slot 1 the right, and the
   * key goes at header+16, where getKeyAt expects key 0 once mCount is 1. It assumes the count
   * starts at zero.
   */
  void encodeRootInfo(BTreeImpl.RootInfo ri)
  {
    X.encodeLong(mPage.getData(), getHeaderSize(), ri.mLeftPid);
    X.encodeLong(mPage.getData(), getHeaderSize() +8, ri.mRightPid);
    X.encodeLong(mPage.getData(), getHeaderSize()+16, ri.mKey);
    mCount++;
  }

  /**
   * Bulk-loads one record per call: newData is buffered in sortedMap until adding it would push
   * the size past LOAD_FACTOR of the page minus the header; then the buffered entries are encoded
   * into vpb, its header is stamped, and a fresh page of the same size is started. Passing null
   * flushes the buffer into the current page. Example: a 4096-byte page with a 9-byte header and
   * 8-byte payloads gives 16-byte records and a limit of 3677.4, so 9+16*size+16 first exceeds it
   * at 229 buffered entries.
   */
  static BTreePage bulkloadPut(PageFile pf, BTreePage vpb, BTreeData newData, SortedMap sortedMap)
  {
    boolean last = (newData == null);
    int length=0;

    if(!last)
    {
      // Leaf size adds the new record to the running length; interior size is estimated at 16
      // bytes per buffered key plus one, which covers the keys and their pids.
      if(vpb.mIsLeaf)
        length = vpb.mLength + vpb.getRecordLen(newData);
      else
        length = vpb.getHeaderSize()+(sortedMap.size()+1)*16;
    }

    // The check requires a non-empty map, so a page is never flushed empty just because one record
    // is large.
    if (last || (sortedMap.size() > 0 && length > LOAD_FACTOR*vpb.mPage.getData().length - vpb.getHeaderSize()))
    {
      boolean isLeaf = vpb.mIsLeaf;

      vpb.bulkEncode(sortedMap, last);
      vpb.write();

      // After the final flush no new page is allocated; the caller keeps the returned page, whose
      // header is already stamped.
      if (!last)
      {
        // The new page keeps the payload prototype and leaf flag of the page just filled.
        BTreeData payload= vpb.mPayload;

        // we have more values, or empty existing value, then allocate a
        //  new page for it.
        PageBuffer ipb = pf.alloc(vpb.mPage.length());
        vpb = new BTreePage();
        vpb.init(null, ipb, isLeaf, payload);
      }
      sortedMap.clear();
    }

    if(!last)
    {
      sortedMap.put(new Long(newData.getKey()), newData);
      // Interior mLength is only a placeholder here, because the interior size check uses the map
      // size instead.
      if(vpb.mIsLeaf)
        vpb.mLength += vpb.getRecordLen(newData);
      else
        vpb.mLength = vpb.getHeaderSize()+16;
    }

    return vpb;
  }

  /* package */ void bulkEncode(SortedMap sortedMap, boolean last)
  {
    // Writes the buffered entries in the map's iteration order, which has to be decreasing key
    // order for binarySearch and zCheck. On interior pages, an entry keyed Long.MIN_VALUE is not a
    // key; it supplies the rightmost child pid. Example: keys 30, 20, MIN_VALUE with pids a, b, c
    // give total 2. Pid a goes to slot 0 with key 30; slot 2 is zeroed and b goes to slot 1 with
    // key 20; then c fills slot 2.
    mLength = this.getHeaderSize();
    Iterator it= sortedMap.keySet().iterator();
    int idx=0;
    int total=sortedMap.size();
    if(total==0)
      return;

    // The MIN_VALUE sentinel, if present, is the last key and is not counted as a key.
    if( ((Long)sortedMap.lastKey()).longValue()==Long.MIN_VALUE)
      total--;

    Long key=null;
    while(it.hasNext())
    {
      key= (Long)it.next();
      if(mIsLeaf)
      {
        BTreeData data = (BTreeData)sortedMap.get(key);
        insertPage(key.longValue(), data, idx, -1);
      }
      else // interior page: store child pids and keys
      {
        long pid=((BTreeLongData)sortedMap.get(key)).getLong();
        if(key.longValue()==Long.MIN_VALUE)
        {
          assert mCount==total:"count:"+mCount+" total:"+total;
          X.encodeLong(mPage.getData(), getHeaderSize()+ mCount*8, pid);
        }
        else
        {
          // Before the last real key is placed, the trailing pid slot is zeroed, so a page without
          // a sentinel ends in pid 0, which search treats as no further child.
          if(mCount==total-1)
            X.encodeLong(mPage.getData(), getHeaderSize()+(mCount+1)*8, 0);

          X.encodeLong(mPage.getData(), getHeaderSize()+ idx*8, pid);
          X.encodeLong(mPage.getData(), getHeaderSize()+(total+1)*8 + idx*8, key.longValue());
          mCount++;
        }
      }
      idx++;
    }
  }

  /* package */ void read(byte[] data)
  {
    // Restores the count, leaf flag and used length from the page header.
    mCount = X.decodeInt(data, COUNT_OFFSET);
    if(data[TYPE_OFFSET]==1)
      mIsLeaf=true;
    else
      mIsLeaf=false;

    mLength=decodeLen(mCount);
  }

  /* package */ int decodeLen(int count)
  {
    // Variable-length pages read the stored length; fixed-length pages compute it from the count
    // and the payload length.
    if(!isFixLen())
      return X.decodeInt(mPage.getData(), LENGTH_OFFSET);
    if(mIsLeaf)
      return getHeaderSize()+(8+mPayload.getLength())*mCount;
    else
      return getHeaderSize()+(8+mPayload.getLength())*mCount+8*(mCount+1);
  }

  /* package */ void encodeLen(byte[] data)
  {
    if(!isFixLen())
      X.encodeInt(data, LENGTH_OFFSET, mLength);
  }

  /* package */ byte[] write()
  {
    // Stamps the count, the length (variable-length only) and the leaf flag into the header bytes
    // and returns them; it does not write to the page file itself.
    X.encodeInt(mPage.getData(), COUNT_OFFSET, mCount);
    encodeLen(mPage.getData());

    if(mIsLeaf)
      mPage.getData()[TYPE_OFFSET]=1;
    else
      mPage.getData()[TYPE_OFFSET]=0;

    return mPage.getData();
  }

  /* package */ void rangeSearch(long start, long end, final Map results)
  {
    search(start, end, results, -1, false);
  }

  void searchKey(long key, final Map results)
  {
    search(key, key, results, -1, false);
  }

  // NOTE does not call check in on initial page.
  boolean search(long start, long end, final Map results)
  {
    return search(start, end, results, -1, false);
  }

  // NOTE does not call check in on initial page.
  boolean search(long start, long end, final Map results, int max, boolean startFromBegining)
  {
    // Adapts the Map into a Visitor keyed by Long objects.
    BTreeImpl.Visitor visitor = new BTreeImpl.Visitor()
    {
      public void put(long key, Object value)
      {
        results.put(new Long(key), value);
      }
      public void remove(long key)
      {
        results.remove(new Long(key));
      }
      public int size()
      {
        return results.size();
      }
    };
    return search(start, end, visitor, max, startFromBegining);
  }

  // NOTE does not call check in on initial page.
  boolean search(long start, long end, BTreeImpl.Visitor results, int max, boolean startFromBegining)
  {
    // Collects entries with keys from start down to end, both inclusive, since keys decrease.
    // Returns true once scanning should stop, either because a key below end was seen or because
    // max results were gathered (when max is non-negative). Interior pages descend into the child
    // at the start position, then move on through the following children until one reports stop or
    // a zero pid is reached. With startFromBegining the scan starts at index 0 instead.
    assert(start>=end):"start:"+start+" end:"+end;
    int idx=0;
    if(mIsLeaf)
    {
      if(!startFromBegining)
        idx = binarySearch(start);

      for(; idx<mCount; idx++)
      {
        if(stopAt(end, idx) || max>=0 && results.size()>=max)
          return true;

        results.put(getKeyAt(idx), getDataAt(idx));
      }

      return false;
    }
    else
    {
      if(!startFromBegining)
        idx = binarySearch(start);

      boolean stop=false;
      long left = getPidAt(idx);

      // Children are checked out and checked in with flag 0, so search never writes them back.
      int dummy=0;
      if(left==0)
      {
        LOGGER.log(Level.SEVERE, "search for "+start+"nullpid left pointer for "+idx+" th inner page out of total of "+mCount);
      }
      BTreePage pg = loadDiskBTreePage(left, dummy);
      stop = pg.search(start, end, results, max, startFromBegining);
      pg.checkIn(dummy);

      // Child idx+1 lies to the right of key idx; the loop can go as far as pid slot mCount, the
      // rightmost child.
      while(!stop && idx<=(mCount-1) )
      {
        long right = getPidAt(idx+1);
        if(right==0)
          break;

        pg = loadDiskBTreePage(right, dummy);
        stop = pg.search(start, end, results, max, startFromBegining);
        pg.checkIn(dummy);
        idx++;
      }
      return stop;
    }
  }

  /**
   * Interior pid slots follow the header at 8 bytes each; slot i is left of key i and slot i+1 is
   * right of it.
   */
  private long getPidAt(int idx)
  {
    assert(!mIsLeaf);
    return X.decodeLong(mPage.getData(), getHeaderSize()+ idx *8);
  }

  /**
   * Leaf entries are 8-byte keys for fixed-length payloads or 14-byte entries (key, int offset,
   * short length) for variable ones; interior keys follow the mCount+1 pid slots.
   */
  private long getKeyAt(int idx)
  {
    if(mIsLeaf)
    {
      if(isFixLen())
      {
        long k = X.decodeLong(mPage.getData(), this.getHeaderSize()+idx*8);
        return k;
      }
      else
      {
        long k= X.decodeLong(mPage.getData(), this.getHeaderSize()+idx*14);
        return k;
      }
    }
    else
      return X.decodeLong(mPage.getData(), getHeaderSize()+((mCount+1)*8+idx*8));
  }

  /**
   * Fixed-length data is stacked downward from the page end, with record idx ending at
   * pageLen-idx*len; variable-length data is located through its entry's offset and length.
   */
  private BTreeData getDataAt(int idx)
  {
    assert(mIsLeaf);

    if(isFixLen())
    {
      return mPayload.createBTreeData(mPage.getData(), mPage.getData().length-((idx+1)*mPayload.getLength()), mPayload.getLength());
    }
    else
    {
      int offset=X.decodeInt(mPage.getData(), this.getHeaderSize()+idx*14+8);
      int length=X.decodeShort(mPage.getData(), this.getHeaderSize()+idx*14+8+4);
      return mPayload.createBTreeData(mPage.getData(), offset, length);
    }
  }

  private boolean isFixLen()
  {
    return mPayload.isFixLen();
  }

  /**
   * With decreasing keys, a key below endKey means everything after it is out of range.
   */
  private boolean stopAt(long endKey, int idx)
  {
    if(getKeyAt(idx) < endKey)
      return true;
    return false;
  }

  /**
   * Bytes a leaf record costs: key plus data, and 6 more for offset and length when the payload is
   * variable-length.
   */
  int getRecordLen(BTreeData data)
  {
    if(isFixLen())
      return 8+data.getLength();

    return 8+6+data.getLength();
  }

  int getHeaderSize()
  {
    if(isFixLen())
      return HEADER_SZ;
    
    return HEADER_SZ+4;
  }

  private int getPageLen()
  {
    return mPage.getData().length;
  }

  /**
   * Binary search over decreasing keys: returns the index of an equal key, or else the first index
   * holding a smaller key, which is the insertion point; returns 0 on an empty page. Example: keys
   * 50, 30, 10 and key 35: mid 1 holds 30 < 35, so high becomes 0; mid 0 holds 50 > 35, so low
   * becomes 1; the result is 1.
   */
  private int binarySearch(long key)
  {
    int low = 0;
    int high = mCount - 1;
    if (mCount == 0) return 0;
    while (low <= high)
    {
      int mid = (low + high) >> 1;
      long tid = getKeyAt(mid);

      if (tid > key)
      {
        low = mid + 1;
      }
      else if (tid < key)
      {
        high = mid - 1;
      }
      else
      {
        return mid; // key found
      }
    }
    return low;
  }

  /* package */ void delete(long key)
  {
    X.noimpl();
  }

  /* package */ void remove(long key)
  {
    // Checks this page in with write-if-dirty but leaves the shared counter untouched.
    removeRecursive(key);

    this.checkIn(1, false);
  }

  /**
   * Inserts the key and data below this page.
   *
   * @return the new root info if this page was split, otherwise null
   */
  /* package */ BTreeImpl.RootInfo insert(long key, BTreeData data)
  {
    // The counter restarts for each insertion, and this page counts as checked out.
    numCheckedOut=0;
    numCheckedOut++;
    ValuePageTriple triple=insertRecursive(key, data);
    this.checkIn(1, false);

    // When this page split, the caller needs a new root with this page on the left, the promoted
    // key, and the new page on the right.
    if(triple!=null)
      return new BTreeImpl.RootInfo(triple.mKey, mPid, triple.mPid);

    return null;
  }

  private void removeRecursive(long key)
  {
    // Descends by binary search to the leaf that could hold key; a missing key leaves every page
    // unchanged. Children use flag 1, so a changed child is written when it is checked in.
    int idx=binarySearch(key);
    if(mIsLeaf)
    {
      if(mCount==0 || idx>=mCount)
        return;

      if(getKeyAt(idx)==key)
        removePage(key, getDataAt(idx), idx);
    }
    else
    {
      BTreePage tp = loadDiskBTreePage(getPidAt(idx), 1);
      tp.removeRecursive(key);
      tp.checkIn(1);
    }
  }

  /**
   * Inserts the key and data into the subtree; an existing entry with the same key
   * is replaced unless its data is identical.
   *
   * @return the key and page to promote to the parent if this page was split, otherwise null
   */
  private ValuePageTriple insertRecursive(long key, BTreeData data)
  {
    int idx=binarySearch(key);
    if(mIsLeaf)
    {
      if(mCount != 0 && idx<mCount && getKeyAt(idx)==key)
      {
        //  already exists so remove it before inserting the new one
        BTreeData d=getDataAt(idx);
        if(d.equals(data))
        {
          if(LOGGER.isLoggable(Level.FINER))
            LOGGER.finer("insertion found identical entry.  don't do a anything.");
          return null;
        }

        removePage(key, d, idx);
      }

      // Searched again because the removal above shifted the entries.
      idx=binarySearch(key);
      int recordLength=getRecordLen(data);

      int oLength = mLength;
      // Leaf capacity here is mPage.length() times 1024 bytes; if the record does not fit, the
      // page splits and the value goes into whichever half it sorts into.
      if((oLength+recordLength)>(mPage.length()*1024))
      {
        BTreePage rightPage = createDiskBTreePage();
        return redistribute(rightPage, new ValuePageTriple(data, key, -1), idx);
      }

      insertPage(key, data, idx, -1);
    }
    else
    {
      BTreePage tp = loadDiskBTreePage(getPidAt(idx), 1);

      ValuePageTriple promote = tp.insertRecursive(key, data);
      if (promote != null)
      {
        // Each interior key costs 16 bytes, the key and its right pid; oLength adds the header and
        // the extra leftmost pid.
        int recordLength=16;
        int oLength= mCount*recordLength + getHeaderSize()+8;

        mDirty=true;

        if ((oLength+recordLength) > mPage.getData().length)
        {
          BTreePage rp = createDiskBTreePage();

          // this page redistributes in the middle and returns the middle key value
          promote = redistribute(rp, promote, idx);
          // The split child is no longer needed, so it is checked in before the promotion moves
          // up.
          tp.checkIn(1);
          return promote;
        }

        else
        {
          // The promoted key goes to position idx, and its new right page goes to pid slot idx+1.
          insertPage(promote.mKey, null, idx, promote.mPid);
        }
      }
      tp.checkIn(1);
    } // end of  not leaf branch that returns value
    return null;
  }

  /**
   *
   * @param key
   * @param data
   * @param idx
   */
  private void insertPage(long key, BTreeData data, int idx, long pid)
  {
    // Opens a slot at idx and writes the entry there, shifting later entries. Leaves pass data
    // with pid -1; interior pages pass null data and the pid of the child right of the key.
    assert(!mIsLeaf || pid==-1):"leaf:"+mIsLeaf+" pid:"+pid;
    int idxOffset=this.getHeaderSize();
    int rawOffset;
    int multiple=8+4;
    int newTail=0;

    if(mIsLeaf)
    {
      int dOffset=getPageLen();

      // Data for records idx and later lies between pageLen-mCount*len and pageLen-idx*len;
      // sliding it down one slot frees pageLen-(idx+1)*len for the new record.
      if(data.isFixLen())
      {
        //  move the existing data to leave a hole
        System.arraycopy(mPage.getData(), dOffset-(mCount*data.getLength()),
                         mPage.getData(), dOffset-(mCount+1)*data.getLength(), (mCount-idx)*data.getLength());

        //  insert  the new data
        System.arraycopy(data.getBytes(), data.getStart(),
                         mPage.getData(), dOffset-(idx+1)*data.getLength(), getRecordLen(data)-8);
      }
      else
      {
        // find the start of the data area
        int dataTail=dOffset-(mLength-mCount*14-getHeaderSize());
        // New variable-length data goes just below the lowest used byte, found from mLength minus
        // the index and header, so existing data never moves and only the index is reordered.
        assert(dataTail > 0 && dataTail<=dOffset):""+dataTail;
        newTail=dataTail-data.getLength();
        System.arraycopy(data.getBytes(), data.getStart(), mPage.getData(), newTail, data.getLength());
      }

      mLength+=data.getLength();
    }

    // Interior example, mCount 2: pids at h, h+8, h+16 and keys at h+24, h+32. Inserting at idx 1
    // moves the last pid and both keys 8 bytes right and puts pid at h+16; the key step below then
    // moves key 1 to h+48 and writes the new key at h+40.
    if(!mIsLeaf)
    {
      //  move   pids right one
      rawOffset=this.getHeaderSize()+ (idx+1)*8;
      System.arraycopy(mPage.getData(), rawOffset, mPage.getData(), rawOffset+8, 8*(mCount-idx) + 8*(mCount));
      X.encodeLong(mPage.getData(), rawOffset, pid);
      // The key array now starts 8 bytes later because of the extra pid slot.
      idxOffset+=8;
      mLength+=8;
    }

    if(mIsLeaf)
    {
      assert(data!=null);
      if(isFixLen())
        multiple=8;
      else
        multiple=8+4+2;
      mLength+=multiple;
    }
    else
    {
      multiple=8;
      idxOffset +=8*(mCount+1);
    }

    idxOffset += idx *multiple;
    //  now move indices rightwards to leave a hole
    System.arraycopy(mPage.getData(), idxOffset,
                     mPage.getData(), idxOffset+multiple, (mCount-idx)* multiple);
    //  and put the key in this hole
    X.encodeLong(mPage.getData(), idxOffset, key);

    // The variable-length entry records where the data went and its length; the assert checks that
    // the index still ends below that data.
    if(mIsLeaf && !data.isFixLen())
    {
      assert(newTail>0):"newTail:"+newTail;
      X.encodeInt(mPage.getData(), idxOffset+8, newTail);
      X.encodeShort(mPage.getData(), idxOffset+8+4, data.getLength());
      assert((idxOffset+multiple+(mCount-idx)*multiple)<=newTail):""+(idxOffset+multiple+(mCount-idx)*multiple)+">"+newTail;
    }

    mCount++;
    mDirty=true;
  }

  /**
   * Deletes the leaf entry at idx, which must hold key and data, and closes the gaps it leaves in
   * both the index and the data area.
   */
  private void removePage(long key, BTreeData data, int idx)
  {
    assert(mIsLeaf);

    int idxOffset=this.getHeaderSize();
    int multiple=8+4;
    int offset=0;
    if(mIsLeaf)
    {
      int dOffset=getPageLen();

      // Records after idx, stored lower in the page, slide up one slot over the removed data.
      if(data.isFixLen())
      {
        //  move the remaining data over the removed record
        System.arraycopy(mPage.getData(), dOffset-(mCount*data.getLength()),
                         mPage.getData(), dOffset-(mCount-1)*data.getLength(), (mCount-idx-1)*data.getLength());
      }
      else
      {
        // find the start of the data area
        int dataTail=dOffset-(mLength-mCount*14-getHeaderSize());

        // Data stored below the removed record, from dataTail up to its offset, moves up by its
        // length, so free space stays contiguous.
        offset = X.decodeInt(mPage.getData(),  this.getHeaderSize()+idx*14+8);
        int newTail=dataTail+data.getLength();
        System.arraycopy(mPage.getData(), dataTail, mPage.getData(), newTail, offset-dataTail);
      }

      mLength-=data.getLength();
    }

    if(data != null)
    {
      assert(mIsLeaf);
      if(isFixLen())
        multiple=8;
      else
        multiple=8+4+2;

      mLength-=multiple;
    }

    idxOffset+=multiple*(idx+1);
    System.arraycopy(mPage.getData(), idxOffset, mPage.getData(), idxOffset-multiple, (mCount-idx-1)*multiple);

    mCount--;

    // Entries whose data sat below the removed bytes have moved up, so their stored offsets grow
    // by the removed length.
    if(mIsLeaf && !data.isFixLen())
    {
      // adjust offsets for removal of record
      assert(offset>0):"offset:"+offset;
      for(int i=0; i<mCount; i++)
      {
        int noff = X.decodeInt(mPage.getData(), this.getHeaderSize()+i*14+8);
        if(noff<=offset)
          X.encodeInt(mPage.getData(), this.getHeaderSize()+i*14+8, noff+data.getLength());
      }
    }

    mDirty=true;
  }

  /**
   * Split point: half the count, except on variable-length leaves, where it is the first index at
   * which the running size (data plus 14 bytes per entry) passes half of mLength.
   */
  private int findMid()
  {
    int mid=mCount/2;

    // calculate the 'size' of recs and take best mid point wrt sizeable point
    if(isFixLen() || !mIsLeaf)
      return mid;

    //  variable len
    int len=0;
    for(int i=0; i<mCount; i++)
    {
      int length=X.decodeShort(mPage.getData(), getHeaderSize()+i*(8+4+2)+8+4);
      len+=length+8+6;
      if(len>mLength/2)
        return i;
    }

    return mid;
  }

  /**
   * Splits at findMid: entries from mid on move to rightpg, this page keeps the first mid, and
   * nVal is inserted into the half it sorts into. The last key kept here is returned for promotion
   * with rightpg's pid. rightpg is checked in here, while this page stays with the caller.
   */
  ValuePageTriple redistribute(BTreePage rightpg, ValuePageTriple nVal, int idx)
  {
    int mid= findMid();

    int multiple=8;
    if(mIsLeaf && !nVal.mData.isFixLen())
      multiple=8+4+2;

    int offset;
    int keyOff=this.getHeaderSize();

    // Pids mid..mCount go to the right page; the key array then slides down to where a page with
    // mid keys expects it, and keys mid..mCount-1 are copied from there into the right page's key
    // area.
    if(!mIsLeaf)
    {
      assert(!rightpg.mIsLeaf);
      // move right pids to root of their index pages
      System.arraycopy(mPage.getData(), this.getHeaderSize()+ mid *8,
                       rightpg.mPage.getData(), this.getHeaderSize(), (mCount-mid+1)*8);

      // set the first pid to 0 since it is always returned
      X.encodeLong(mPage.getData(), this.getHeaderSize()+mid*8, 0);
      keyOff+=(mCount+1)*8;

      // move key rightwards to make room for new key
      System.arraycopy(mPage.getData(), keyOff, mPage.getData(), this.getHeaderSize()+ (mid +1)*8, mCount*8);
      multiple=8;
      System.arraycopy(mPage.getData(), this.getHeaderSize()+ (mid +1)*8+ mid *multiple,
                       rightpg.mPage.getData(), this.getHeaderSize()+ (mCount-mid+1)*8, (mCount-mid)* multiple);
      // Interior length is 16 bytes per key plus the header and one extra pid.
      mLength=getHeaderSize()+ mid *16+8;
      rightpg.mLength=this.getHeaderSize()+ (mCount-mid)*16+8;
    }

    // Leaf index entries from mid onward become the right page's first entries.
    if(mIsLeaf)
    {
      System.arraycopy(mPage.getData(), this.getHeaderSize()+ mid *multiple,
                       rightpg.mPage.getData(), this.getHeaderSize(), (mCount-mid)* multiple);
      mLength =this.getHeaderSize()+ mid *multiple;
      rightpg.mLength=this.getHeaderSize()+ (mCount-mid)*multiple;
    }

    if(mIsLeaf)
    {
      assert(nVal.mData!=null);
      // Fixed-length data for records mid..mCount-1 is the lowest part of the data area and lands
      // at the bottom of the right page in the same order.
      if(nVal.mData.isFixLen())
      {
        multiple=nVal.mData.getLength();
        System.arraycopy(mPage.getData(), mPage.getData().length-(mCount*multiple),
                         rightpg.mPage.getData(), mPage.getData().length-((mCount-mid)*multiple), (mCount-mid)*multiple);
        mLength+=+multiple*mid;
        rightpg.mLength+=+multiple*(mCount-mid);
      }
      else
      {
        // Variable-length data is repacked from a copy of the page: each half's data is rewritten
        // downward from its own page end with updated offsets, so both pages end up contiguous.
        int noff=mPage.getData().length;
        assert(rightpg.mPage.length()==mPage.length()):"rpl:"+rightpg.mPage.length()+" pl:"+mPage.length();
        PageBuffer temp=rightpg.mBT.mPageFile.getBuffer(rightpg.mPage.length(), true);

        System.arraycopy(mPage.getData(), 0, temp.getData(), 0, mPage.getData().length);

        int i;
        int start=0;
        PageBuffer cpg=mPage;
        for(i=0; i<mid; i++)
        {
          offset=X.decodeInt(temp.getData(), this.getHeaderSize()+i*14+8);
          int length=X.decodeShort(temp.getData(), this.getHeaderSize()+i*14+8+4);
          noff-=length;
          System.arraycopy(temp.getData(), offset, cpg.getData(), noff, length);
          X.encodeInt(cpg.getData(), this.getHeaderSize()+(i-start)*14+8, noff);
          X.encodeShort(cpg.getData(), this.getHeaderSize()+(i-start)*14+8+4, length);
        }

        mLength+=rightpg.mPage.getData().length-noff;
        start=mid;
        cpg=rightpg.mPage;
        noff=rightpg.mPage.getData().length;

        for(; i<mCount; i++)
        {
          offset=X.decodeInt(temp.getData(), this.getHeaderSize()+i*14+8);
          int length=X.decodeShort(temp.getData(), this.getHeaderSize()+i*14+8+4);
          noff-=length;
          System.arraycopy(temp.getData(), offset, cpg.getData(), noff, length);
          X.encodeInt(cpg.getData(), this.getHeaderSize()+(i-start)*14+8, noff);
          X.encodeShort(cpg.getData(), this.getHeaderSize()+(i-start)*14+8+4, length);
        }

        rightpg.mLength+=rightpg.mPage.getData().length-noff;

        temp.freeBuffer();
      }
    }

    rightpg.mCount=mCount-mid;
    rightpg.mDirty=true;

    mCount= mid;
    mDirty=true;

    // now insert new value
    long key=nVal.mKey;
    // Keys greater than the last key kept on this page go here; all others go to the right page.
    long midKey = getKeyAt(mCount-1);
    if(key>midKey)
    {
      int eidx=binarySearch(key);
      insertPage(key, nVal.mData, eidx, nVal.mPid);
    }
    else
    {
      int ridx=rightpg.binarySearch(key);
      rightpg.insertPage(key, nVal.mData, ridx, nVal.mPid);
    }

    // Asserts the decreasing key order on both halves.
    rightpg.zCheck(false);
    rightpg.checkIn(1);
    zCheck(false);

    // now promote middle key
    ValuePageTriple prom=new ValuePageTriple(null, midKey, rightpg.mPid);
    return prom;
  }

  /**
   * Allocates a page of the same size and payload, copies this page's leaf flag, and counts it as
   * checked out.
   */
  protected BTreePage createDiskBTreePage()
  {
    int szInK=mPage.length();
    PageBuffer pageBuf=mBT.mPageFile.alloc(szInK);

    BTreePage node=new BTreePage(mBT, pageBuf, mPayload);
    node.mIsLeaf=mIsLeaf;

    numCheckedOut++;
    return node;
  }

  /* package */ BTreePage loadDiskBTreePage(long pid, int flag)
  {
    // Pages checked out with flag 1 are written back on check-in if they changed.
    PageBuffer pb = mBT.mPageFile.checkOut(pid, flag);
    numCheckedOut++;
    return new BTreePage(mBT, pb, mPayload);
  }

  private void checkIn(int checkOutFlag)
  {
    checkIn(checkOutFlag, true);
  }

  /**
   * Writes the header only for flag 1 on a dirty page, then releases the buffer; track decides
   * whether the shared counter is lowered.
   */
  void checkIn(int checkOutFlag, boolean track)
  {
    if(checkOutFlag==1 && mDirty)
      write();
    mPage.checkIn(0);

    if(track)
      numCheckedOut--;
  }

  /**
   * Asserts that keys strictly decrease; with recurse it also checks every child of an interior
   * page, loaded with flag 0, and that each leaf entry yields data.
   */
  void zCheck(boolean recurse)
  {
    for (int i = 0; i < mCount-1; i++)
    {
      assert (getKeyAt(i) > getKeyAt(i+1)):""+getKeyAt(i)+"<="+getKeyAt(i+1);
    }

    if(!recurse)
      return;

    for(int i=0; i<mCount; i++)
    {
      if(!mIsLeaf)
      {
        long lpid = getPidAt(i);
        long rpid = getPidAt(i+1);
        BTreePage left = loadDiskBTreePage(lpid, 0);
        left.zCheck(recurse);
        left.checkIn(0);

        // The rightmost pid is visited once, after the last key, and only if it is non-zero.
        if(i == mCount -1 && rpid!=0)
        {
          BTreePage right = loadDiskBTreePage(rpid, 0);
          right.zCheck(recurse);
          right.checkIn(0);
        }
      }
      else
      {
        BTreeData data=getDataAt(i);
        assert(data!=null);
      }
    }
  }

  /* package */ void zDump(PrintWriter out, String tab)
  {
    // Prints the tree and summary counts; stats holds interior pages, leaf pages and a level
    // counter.
    out.println(tab+"=> Root page: ");
    int[] stats=zDumpRecursive(out, "", new int[] {0, 0, 1});

    out.println("Total number of index pages "+stats[0]);
    out.println("Total number of leaf pages "+stats[1]);
    out.println("number of tree levels "+(-stats[2]));
  }

  /**
   * The level counter grows each time a first child is entered while it is positive, and is
   * negated, freezing it, when that path reaches a leaf. Example: a root, one interior level, then
   * leaves: 1 becomes 2, then 3, then -3, printed as 3 levels.
   */
  protected int[] zDumpRecursive(PrintWriter out, String tab, int[] stats)
  {
    out.println(tab+"Pid ="+mPid+" containing "+mCount+" records"+", is leaf ="+mIsLeaf);

    if(mIsLeaf)
      stats[1]++;
    else
      stats[0]++;

    for(int i=0; i<mCount; i++)
    {
      out.print(tab+getKeyAt(i)+" ");

      if(!mIsLeaf)
      {
        long lpid = getPidAt(i);
        long rpid = getPidAt(i+1);
        out.print("("+lpid+","+rpid+")");
        out.println();
        try
        {
          BTreePage left = loadDiskBTreePage(lpid, 0);

          if(i==0 && stats[2]>0)
            stats[2]++;

          left.zDumpRecursive(out, tab+"    ", stats);
          if(left.mIsLeaf && stats[2]>0)
            stats[2]=-stats[2];
          left.checkIn(0);

          if(i == mCount -1 && rpid!=0)
          {
            BTreePage right = loadDiskBTreePage(rpid, 0);
            right.zDumpRecursive(out, tab+"    ", stats);
            right.checkIn(0);
          }
        }
        catch(Exception e)
        {
          // A child that cannot be loaded is reported, and the dump continues.
          out.println("zDump childpage not loadable");
        }
      }
      else
      {
        out.print("%%%%%%");
      }
    }
    out.println();

    return(stats);
  }




  /**
   * Carries a value up the recursion: a leaf key with its data, or a promoted key with the pid of
   * the new right page.
   */
  static class ValuePageTriple
  {
    final BTreeData mData;
    final long mKey;
    final long mPid;  // pid of the new right page, or -1 for a leaf value

    public ValuePageTriple(BTreeData data, long did, long pid)
    {
      mData=data;
      mKey=did;
      mPid=pid;
    }
  }
}
