/*
 * Stores variable-length values under numeric hash keys inside one page of an extendible-hash
 * file. A table of fixed-size entries (key, then a 4-byte value length) grows upward after a
 * 12-byte header, while value bytes are packed downward from the page end in the same order. A
 * record's data offset is therefore the page length minus the lengths of that record and all
 * earlier ones. Insert, delete and spill keep the count and last-data-position fields equal to
 * their header copies in the page bytes, and spill splits a page on the next key bit.
 */
package st.ata.diskstorage.hash.pagefile;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.btree.BTreeData;
import st.ata.diskstorage.btree.pagefile.BTreeTextData;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.util.Text;
import st.ata.util.X;

class HashPageBufferVar extends HashPageBufferAbstr {
    private static final Logger LOGGER = Logger.getLogger(HashPageBufferVar.class.getName());
    /**
     * Header size: record count at offset 0, local depth at 4 and lowest value byte offset at 8.
     */
    private static final int PAGE_HD_LEN = 12;
    /**
     * |[number of records]|[local depth]|[last record pos]|
     */
    private PageBuffer mPage;

    /**
     * Page byte array taken from the page; every read and write of entries and values goes through
     * it in place.
     */
    private byte[] mData;
    private int mTotalRecNum = 0;
    private int mLocalDepth = 0;
    /**
     * Offset of the lowest value byte; equals mLength on an empty page, since values fill from the
     * end downward.
     */
    private int mLastDataPos = 0;
    private int mLength = 0;


    public HashPageBufferVar() {

    }

    /**
     * Reads the three header ints from an existing page; keyBits above 32 selects 12-byte entries,
     * otherwise 8-byte entries.
     */
    public HashPageBufferVar(PageBuffer page, int keyBits) {
        assert (keyBits <= 64 && keyBits >= 32) : "keybits:" + keyBits;
        mPage = page;
        mLength = mPage.getData().length;
        mData = page.getData();
        mTotalRecNum = X.decodeInt(mData, 0);
        mLocalDepth = X.decodeInt(mData, 4);
        mLastDataPos = X.decodeInt(mData, 8);
        mKeyBits = keyBits;
    }

    /**
     * Formats the page as empty at the given depth, with the last data position at the page
     * length. It does not set the key width.
     */
    void init(PageBuffer page, int localDepth) {
        mPage = page;
        mLength = mPage.getData().length;
        setHeader(0, localDepth, mLength);
        mData = page.getData();

    }

    private void setHeader(int total, int localDepth, int lastDataPos) {
        mTotalRecNum = total;
        mLocalDepth = localDepth;
        mLastDataPos = lastDataPos;
        X.encodeInt(mPage.getData(), 0, total);
        X.encodeInt(mPage.getData(), 4, mLocalDepth);
        X.encodeInt(mPage.getData(), 8, mLastDataPos);
    }

    /**
     * Returns a copy of the value bytes, so later shifting inside the page cannot change the
     * returned Text.
     */
    public Text search(long key) {
        DataRec found = mSearch(key);
        if (found != null) {
            byte[] keyData = new byte[found.len];
            System.arraycopy(mData, found.pos, keyData, 0, found.len);
            return new Text(keyData);
        } else {
            return null;
        }
    }

    /**
     * Entry size is the key width plus the 4-byte length, which insert writes keyInfoSz() - 4
     * bytes into the slot.
     */
    private int keyInfoSz() {
        if (mKeyBits > 32) {
            return 12;
        } else {
            return 8;
        }
    }

    /**
     * Linear scan of the entry table that moves foundPos down by each length as it goes. For
     * example, with lengths 10 and 20 on a 4096-byte page, the second record's value starts at
     * 4066. Returns null when no entry has the key.
     */
    private DataRec mSearch(long key) {
        boolean found = false;
        int foundLen = 0;
        int foundPos = mLength;
        int newPos = PAGE_HD_LEN;
        long newkey = 0;
        int i = 0;
        for (i = 0; i < mTotalRecNum; i++) {
            newkey = decodeLongOrInt(mData, newPos);
            newPos = increPos(newPos);
            foundLen = X.decodeInt(mData, newPos);
            newPos += 4;
            foundPos -= foundLen;

            if (newkey == key) {
                found = true;
                break;
            }
        }
        if (found) {
            DataRec dr = new DataRec();
            dr.pos = foundPos;
            dr.len = foundLen;
            dr.index = i;
            return dr;
        } else {
            return null;
        }
    }

    public boolean insert(long key, Text kData) {
        return insert(key, kData, true);
    }

    /**
     * Returns true when the value does not fit, leaving the page unchanged, and false once it is
     * stored. Passing dosearch false skips the lookup, so the caller must already know the key is
     * absent, or a duplicate entry results.
     */
    public boolean insert(long key, Text kData, boolean dosearch) {
        assert (mTotalRecNum >= 0) : "Illegal State totalRecNum negative:" + mTotalRecNum;
        assert (kData != null);
        DataRec found = null;
        if (dosearch) {
            found = mSearch(key);
        }
        if (found == null) {
            // Used space after the insert: entries plus header plus the new value plus existing
            // values. For example, on an empty 4096-byte page with 12-byte entries, a 100-byte
            // value needs 12 + 12 + 100 = 124 bytes, so it fits.
            if ((((mTotalRecNum + 1) * keyInfoSz()) + PAGE_HD_LEN + kData.length() + mLength - mLastDataPos) > mLength) {
                return true;
            } else {
                mTotalRecNum++;
            }
        } else {
            // On replacement the old value's bytes count as freed and the entry count stays the
            // same.
            if (((mTotalRecNum * keyInfoSz()) + PAGE_HD_LEN - found.len + kData.length() + mLength - mLastDataPos) > mLength) {
                return true;
            }
            // first shift fixlen data
            try {
                // Removes the old record by sliding later entries down one slot and moving the
                // values stored below it up by its length. The key is then rewritten as the last
                // entry, so a replaced record moves to the end of the order.
                System.arraycopy(mData, PAGE_HD_LEN + (found.index + 1) * keyInfoSz(), mData, PAGE_HD_LEN + (found.index) * keyInfoSz(), keyInfoSz() * (mTotalRecNum - found.index - 1));
                // then shift var len data
                System.arraycopy(mData, mLastDataPos, mData, mLastDataPos + found.len, -mLastDataPos + found.pos);
            } catch (RuntimeException e) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter out = new PrintWriter(sw);
                    out.println("Error deleting variable length record");
                    found.zDump(out);
                    out.println("Other Details: mLastDataPos=" + mLastDataPos + "; Key=" + key);
                    LOGGER.log(Level.SEVERE, sw.getBuffer().toString(), e);
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "unable to dump", t);
                }
                throw e;
            }
            mLastDataPos += found.len;
        }
        try {
            // The new entry goes in slot count-1 and its value just below mLastDataPos, which
            // keeps value order matching entry order.
            encodeLongOrInt(mData, (mTotalRecNum - 1) * keyInfoSz() + PAGE_HD_LEN, key);
            X.encodeInt(mData, (mTotalRecNum - 1) * keyInfoSz() + keyInfoSz() - 4 + PAGE_HD_LEN, kData.length());
            System.arraycopy(kData.buf, kData.start, mData, (mLastDataPos - kData.length()), kData.length());
        } catch (ArrayIndexOutOfBoundsException e) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter out = new PrintWriter(sw);
                out.println("kData=" + kData + ";mLastDataPos=" + mLastDataPos + ";totalRecNum=" + mTotalRecNum);
                LOGGER.log(Level.SEVERE, sw.getBuffer().toString(), e);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "unable to dump", t);
            }
            throw e;
        }
        X.encodeInt(mData, 0, mTotalRecNum);
        mLastDataPos -= kData.length();
        // PAGE_HD_LEN - 4 is the last-data-position field at offset 8.
        X.encodeInt(mData, PAGE_HD_LEN - 4, mLastDataPos);
        return false;
    }

    /**
     * Returns true only when a record with the key was found and removed.
     */
    public boolean delete(long key) {
        DataRec found = mSearch(key);
        if (found != null) {
            // The last record's value is the lowest block at mLastDataPos, so removing it needs
            // only the header updates below.
            if (found.index != mTotalRecNum - 1) {
                // first shift fixlen data
                System.arraycopy(mData, PAGE_HD_LEN + (found.index + 1) * keyInfoSz(), mData, PAGE_HD_LEN + (found.index) * keyInfoSz(), keyInfoSz() * (mTotalRecNum - found.index - 1));
                // then shift var len data
                System.arraycopy(mData, mLastDataPos, mData, mLastDataPos + found.len, -mLastDataPos + found.pos);
            }
            mTotalRecNum--;
            X.encodeInt(mData, 0, mTotalRecNum);
            mLastDataPos += found.len;
            X.encodeInt(mData, PAGE_HD_LEN - 4, mLastDataPos);
            return true;
        }
        return false;
    }

    /**
     * Raises the local depth by one and routes each record by key bit depth-1. Records with the
     * bit set are appended to newPage, and the others are compacted to the front of this page.
     * Returns the kept page's used bytes minus the moved page's.
     */
    public int spill(HashPageBuffer newPage) {
        int newLocalDepth = mLocalDepth + 1;
        ((HashPageBufferVar) newPage).setHeader(0, newLocalDepth, mLength);
        assert (X.decodeInt(mData, 0) == mTotalRecNum) : "data:" + X.decodeInt(mData, 0) + " totalRecNum:" + mTotalRecNum;
        int lastWriteX = 0;
        int lastWriteY = 0;
        long newKey = 0;
        Text newData = null;
        int pos = PAGE_HD_LEN;
        int lastPosX = mLength;
        int newDataLen = 0;
        int lastWritePosX = mLength;
        int lastWritePosY = mLength;
        for (int i = 0; i < mTotalRecNum; i++) {
            newKey = decodeLongOrInt(mData, pos);
            pos = increPos(pos);
            newDataLen = X.decodeInt(mData, pos);
            pos += 4;

            lastPosX -= newDataLen;
            assert (lastPosX >= 0) : "last pos X=" + lastPosX + "new datalen =" + newDataLen + "; new Key=" + newKey + ";" + pos + ";" + i;
            if ((newKey & (1 << (newLocalDepth - 1))) != 0) {
                lastWriteY++;
                lastWritePosY -= newDataLen;
                newData = new Text(mData, lastPosX, lastPosX + newDataLen);
                // Keys within one page are distinct, so the lookup is skipped.
                newPage.insert(newKey, newData, false);
            } else {
                lastWritePosX -= newDataLen;
                // Until a record has moved out, kept records already sit in their final place.
                // After that, slot lastWriteX is below i and the destination bytes lie at or above
                // lastPosX, so only already-read records are overwritten.
                if (lastWriteY != 0) {
                    assert (lastWriteX < i) : lastWriteX + "<" + i;
                    // first shift fixlen data
                    encodeLongOrInt(mData, lastWriteX * keyInfoSz() + PAGE_HD_LEN, newKey);
                    X.encodeInt(mData, lastWriteX * keyInfoSz() + (keyInfoSz() - 4) + PAGE_HD_LEN, newDataLen);

                    // then shift var len data
                    System.arraycopy(mData, lastPosX, mData, lastWritePosX, newDataLen);
                }
                lastWriteX++;
            }
        }
        setHeader(lastWriteX, newLocalDepth, lastWritePosX);
        // With two kept records of 50 bytes in total, one moved record of 30 bytes and 12-byte
        // entries: (4096 - 30) - (4096 - 50) + 12 × (2 - 1) = 32.
        return (lastWritePosY - lastWritePosX) + (keyInfoSz() * (lastWriteX - lastWriteY));
    }

    public int getLocalDepth() {
        return mLocalDepth;
    }

    /**
     * Reports every record in entry order as a BTreeTextData carrying its key, using the count
     * stored in the page header.
     */
    void scan(DataScanListener scanListener) {
        long newkey = 0;
        int newPos = PAGE_HD_LEN;
        int foundLen = 0;
        int foundPos = mData.length;
        int numRec = X.decodeInt(mData, 0);
        for (int i = 0; i < numRec; i++) {
            newkey = decodeLongOrInt(mData, newPos);
            newPos = increPos(newPos);
            foundLen = X.decodeInt(mData, newPos);
            foundPos -= foundLen;
            newPos += 4;
            byte[] keyData = new byte[foundLen];
            System.arraycopy(mData, foundPos, keyData, 0, foundLen);
            BTreeData data = new BTreeTextData(new Text(keyData));
            data.setKey(newkey);
            scanListener.reportNextData(data);
        }
    }

    /**
     * Puts every record into dest as a Long key mapped to a copy of its value bytes.
     */
    public void toMap(Map dest) {
        long newkey = 0;
        int newPos = PAGE_HD_LEN;
        int foundLen = 0;
        int foundPos = mData.length;
        int numRec = X.decodeInt(mData, 0);
        for (int i = 0; i < numRec; i++) {
            newkey = decodeLongOrInt(mData, newPos);
            newPos = increPos(newPos);
            foundLen = X.decodeInt(mData, newPos);
            foundPos -= foundLen;
            newPos += 4;
            byte[] keyData = new byte[foundLen];
            System.arraycopy(mData, foundPos, keyData, 0, foundLen);
            dest.put(new Long(newkey), new Text(keyData));
        }
    }

    public void zCheck() {

    }

    /**
     * Assertion check that no value overlaps the entry table and that each key's XOR with the
     * given key is zero or at least 2 to the local depth. It then checks that the summed lengths
     * end exactly at the stored last data position.
     */
    public void zCheck(long key) {
        int newPos = PAGE_HD_LEN;
        int foundPos = mData.length;
        int numRec = X.decodeInt(mData, 0);
        for (int i = 0; i < numRec; i++) {
            long newkey = decodeLongOrInt(mData, newPos);
            newPos = increPos(newPos);
            int foundLen = X.decodeInt(mData, newPos);
            foundPos -= foundLen;
            newPos += 4;
            assert (foundPos >= keyInfoSz() * numRec + PAGE_HD_LEN) : "found:" + foundPos + " size:" + keyInfoSz() + " nr:" + numRec;
            long diff = newkey ^ key;
            assert (diff == 0 || Math.abs(diff) >= 1 << X.decodeInt(mData, 4)) : "Keys classified in wrong bucket" + diff + ";" + Math.abs(diff);
        }
        assert foundPos == X.decodeInt(mData, 8) : foundPos + "==" + X.decodeInt(mData, 8);

    }

    /**
     * Prints the page id, the header fields and every key with its value, reading the count from
     * the page header.
     */
    public void zDump(PrintWriter out) {

        out.println("------------Page Info (" + mPage.getPid() + ")-----");
        out.println("Total number of records:" + X.decodeInt(mData, 0));
        out.println("Local Depth:" + X.decodeInt(mData, 4));
        out.println("Last Data Pos:" + X.decodeInt(mData, 8));
        long newkey = 0;
        int newPos = PAGE_HD_LEN;
        int foundLen = 0;
        int foundPos = mLength;
        for (int i = 0; i < X.decodeInt(mData, 0); i++) {
            newkey = decodeLongOrInt(mData, newPos);
            newPos = increPos(newPos);
            foundLen = X.decodeInt(mData, newPos);
            foundPos -= foundLen;
            newPos += 4;
            out.println(newkey + "=>" + new Text(mData, foundPos, foundPos + foundLen));
        }


    }

    /**
     * Result of a lookup: index is the entry slot, pos the value's start offset and len its byte
     * length.
     */
    private static class DataRec {

        int index = 0;
        int pos = 0;
        int len = 0;

        public void zDump(PrintWriter out) {
            out.println("index:" + index + ";pos:" + pos + ";len:" + len);
        }
    }
}
