package st.ata.mc.documentmgr;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.hash.DiskHash;
import st.ata.diskstorage.hash.DiskHashFactory;
import st.ata.diskstorage.pagefile.PageBuffer;
import st.ata.diskstorage.pagefile.PageFile;
import st.ata.diskstorage.pagefile.PageFileFactory;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.repository.DocidFP;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.TransactionalResource;
import st.ata.util.FPGenerator;
import st.ata.util.Text;
import st.ata.util.X;

class DocumentPageFile implements TransactionalResource {
    /**
     * This class manages the storage of docids. A document id (docid) is a
     * long that uniquely identifies a document. No two documents can have the
     * same docid.
     * 
     * 
     * Two hashtables are used for accomplishing this. mDIDH stores the offset
     * and the file name of each document using the hash of the docid as the
     * key. mDH stores the docids of each document using the fingerprint of the
     * document as the key.
     * 
     * 
     * 
     * On disk, mRootPid has the following offsets: MAGIC_OFFSET holds the
     * magic number, DH_PID_OFFSET is the rootpid of mDH, DIDH_PID_OFFSET is the
     * rootpid of mDIDH.
     */
    public static final long DOC_TABLE_MAGIC = 39038160212447L;

    public static final long DOC_FILE_MAGIC = 39038160212447L;

    private final PageFile mPF;

    private final long mRootPid;

    private final TransactionData mTD;

    private DiskHash mDH;

    private DiskHash mDIDH;

    private static final int MAGIC_OFFSET = 0;

    private static final int DH_PID_OFFSET = MAGIC_OFFSET + 8;

    private static final int DIDH_PID_OFFSET = DH_PID_OFFSET + 8;

    private static final Logger LOGGER = Logger.getLogger(DocumentPageFile.class.getName());

    // We do NOT provide time zone support or leap year support!
    private static long YEAR = 365 * 24 * 60 * 60 * 1000L;

    private static long UPPER_LIMIT = System.currentTimeMillis() + (5 * YEAR);

    public static long create(final PageFile pf) {
        final PageBuffer pb = pf.alloc(1);
        X.encodeLong(pb.getData(), MAGIC_OFFSET, DOC_TABLE_MAGIC);
        // Both tables are built with the same parameters and stamped with DOC_TABLE_MAGIC, which
        // restart later checks through restartMagic.
        final long dhroot1 = DiskHashFactory.BUDDY_ALLOCATOR.create(pf, 1 << 2, 1 << 6, -1, DOC_TABLE_MAGIC, 16);
        X.encodeLong(pb.getData(), DH_PID_OFFSET, dhroot1);
        final long dhroot2 = DiskHashFactory.BUDDY_ALLOCATOR.create(pf, 1 << 2, 1 << 6, -1, DOC_TABLE_MAGIC, 16);
        X.encodeLong(pb.getData(), DIDH_PID_OFFSET, dhroot2);
        // Writes back the root page holding the magic and both table roots; the returned pid is
        // what open and restart need to find them again.
        pb.checkIn(0);
        return pb.getPid();
    }

    public static boolean exists(final File dir, final String name) {
        return PageFileFactory.BUDDY_ALLOCATOR.exists(dir, name);
    }

    public static boolean delete(final File dir, final String name) {
        return PageFileFactory.BUDDY_ALLOCATOR.delete(dir, name);
    }

    public static DocumentPageFile open(final TransactionData td, final PageFile pf, final long pid) {
        return new DocumentPageFile(td, pf, pid);
    }

    /**
     * Only stores references; mDH and mDIDH stay null until restart runs, so every table operation
     * must wait for restart.
     */
    protected DocumentPageFile(final TransactionData td, final PageFile pf, final long pid) {
        mRootPid = pid;
        mPF = pf;
        mTD = td;

    }

    /**
     * no transactions to be managed if only changing tags since there is no
     * work being done on the docid tables
     * 
     * @return boolean
     */
    private boolean interestingTxn() {
        // A null TransactionData counts as interesting, so work without a transaction still
        // reaches both tables.
        return mTD == null || mTD.getTransactionMode() != TransactionData.CHANGETAGS;
    }

    public synchronized void beginTransaction() throws IOException {
        beginTransaction(false);
    }

    /**
     * The writethrough flag is not used; both overloads behave the same.
     */
    public void beginTransaction(final boolean writethrough) throws IOException {
        // In CHANGETAGS mode the docid tables are not touched, so both tables are skipped for
        // begin, flush, prepare and commit.
        if (interestingTxn()) {
            synchronized (this) {
                // Both tables always move together, mDH first and then mDIDH, so they stay in the
                // same transaction state.
                mDH.beginTransaction();
                mDIDH.beginTransaction();
            }
        }
    }

    public void flush() {
        if (interestingTxn()) {
            synchronized (this) {
                mDH.flush();
                mDIDH.flush();
            }
        }
    }

    public void prepare(final int vid) throws IOException {
        if (interestingTxn()) {
            synchronized (this) {
                mDH.prepare(vid);
                mDIDH.prepare(vid);
            }
        }
    }

    public void commit() {
        if (interestingTxn()) {
            synchronized (this) {
                mDH.commit();
                mDIDH.commit();
            }
        }
    }

    public synchronized void restart(final int vid) {
        X.log("DocumentPageFile", Level.FINER, "Z: restarting");
        final PageBuffer pb = mPF.checkOut(mRootPid, 0);

        // A wrong magic means the root pid does not point at a document table, and the page is not
        // checked back in.
        if (X.decodeLong(pb.getData(), MAGIC_OFFSET) != DOC_TABLE_MAGIC) {
            throw new DataCorruptionException("invalid magic");
        }
        final long root1 = X.decodeLong(pb.getData(), DH_PID_OFFSET);
        mDH = DiskHashFactory.BUDDY_ALLOCATOR.open(mPF, root1);
        final long root2 = X.decodeLong(pb.getData(), DIDH_PID_OFFSET);
        mDIDH = DiskHashFactory.BUDDY_ALLOCATOR.open(mPF, root2);
        pb.checkIn(1);
        // restartMagic runs only after the root page is checked back in.
        mDH.restartMagic(DOC_TABLE_MAGIC);
        mDIDH.restartMagic(DOC_TABLE_MAGIC);
    }

    public synchronized void close() {
        mPF.close();
    }

    public long getOffset(final long docid) {
        Text ret = null;
        ret = mDIDH.get(hash(docid));
        if (ret == null) {
            throw new DataCorruptionException("No record found for " + docid);
        }
        final String str = ret.toString();

        // A stored record looks like "offset:filename", for example "4096:mbox1", which gives the
        // offset 4096.
        return extractOffset(str, docid, str.indexOf(":"));
    }

    private long extractOffset(final String str, final long docid, final int si) {
        // we are storing the filename in the same table;
        // since there must be a colon, and nothing can come before that
        // index of colon should be > 0.
        if (si < 1) {
            throw new DataCorruptionException("Incorrect record format found for " + docid);
        }
        // A non-numeric prefix makes parseLong throw NumberFormatException rather than
        // DataCorruptionException.
        return Long.parseLong(str.substring(0, si));
    }

    public synchronized String getFilename(final long docid) {
        Text ret = null;
        ret = mDIDH.get(hash(docid));
        // With assertions off, a missing record ends in a NullPointerException at toString.
        assert ret != null;
        final String str = ret.toString();
        final String filename = extractFilename(str, str.indexOf(":"));
        return filename;
    }

    private String extractFilename(final String str, final int si) {
        assert si != -1;
        final String filename = str.substring(si + 1, str.length());
        return filename;
    }

    public synchronized long isFoundFP(final int fp) {
        final Text dstr = mDH.get(fp);

        if (dstr == null) {
            // Long.MIN_VALUE means no docid is stored for this fingerprint; purgeFP depends on
            // that value.
            return Long.MIN_VALUE;
        }
        final long docid = Long.parseLong(dstr.toString());

        return docid;
    }

    /**
     * Returns a 'unique' docid based on the given time rounded down to 10
     * mins. Most of the time it will be a unique value unless we have a case
     * of duplicate messages, duplicate filenames
     * 
     * @param docid long
     * @return long
     */
    public synchronized long getUniqueDocid(long docid) {

        // sanity checks
        if (docid < 0) {
            docid = 0;
        } else if (docid > UPPER_LIMIT) {
            docid = UPPER_LIMIT;
        }

        // round down to the start of the 10 minute interval
        // docid is a long indicating the milliseconds since time 0
        docid -= (docid % (10 * 60 * 1000L));

        // keep adding 1000 until we reach a unique value
        while (mDIDH.get(hash(docid)) != null) {
            docid += 1000;
        }

        return docid;

    }

    public synchronized void insertDoc(final long docid, final long offset, final int fp, final String name, final String source, final String uid) {

        // Inserting while in CHANGETAGS mode is a state error, because the tables would be changed
        // outside any transaction.
        X.checkstate(interestingTxn());

        // Writing the same fp again replaces the docid it maps to.
        mDH.put(fp, new Text(Long.toString(docid)));

        putDocidFileOffset(docid, offset, name);

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Inserting docid = " + docid + ", fp = " + fp + ", uid = " + uid);
        }

    }

    private synchronized void putDocidFileOffset(final long docid, final long offset, final String name) {
        // The key is the hash of the docid, so two docids with the same hash share one record.
        mDIDH.put(hash(docid), new Text(Long.toString(offset) + ":" + name));
    }

    /**
     * Input is the old offset and the new offset. The stored offset is only
     * replaced if it matches the old offset.
     * 
     * @param docid long
     * @param offsetOld long
     * @param offsetNew long
     * @return boolean true if the stored offset matched and was updated
     */
    synchronized boolean fixupDocOffset(final long docid, final long offsetOld, final long offsetNew) {

        boolean ret = false;

        assert offsetNew >= 0 : "offset:" + offsetNew;

        // An unknown docid gives a null record and a NullPointerException here.
        final Text tval = mDIDH.get(hash(docid));

        final String str = tval.toString();
        final int si = str.indexOf(":");
        final long offsetInDPF = extractOffset(str, docid, si);
        final String fname = extractFilename(str, si);

        // Comparing before writing stops a stale relocation from overwriting a newer offset.
        if (offsetInDPF == offsetOld) {
            // The filename is kept; only the offset part of the record changes.
            putDocidFileOffset(docid, offsetNew, fname);
            ret = true;

        }
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("fixupDocOffset docid = " + docid + ", offsetOld = " + offsetOld + ", offsetNew = " + offsetNew + (ret ? "" : " previous offset NOT MATCHED"));
        }

        return ret;
    }

    synchronized void purgeFP(final long docid, final int fp) {

        final long docidStored = isFoundFP(fp);

        if (docidStored == Long.MIN_VALUE) {
            return;
        }

        // The fingerprint entry is removed only when it still maps to this docid, because a later
        // insert with the same fp may have taken it over.
        if (docidStored == docid) {
            mDH.remove(fp);
        } else {
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest("FP " + fp + " for " + docid + " does not match stored " + docidStored);
            }
        }
    }

    private long hash(final long docid) {
        return DocidFP.getDefaultDocidFP().getFP(docid);
    }

    private String getSUID(final String source, final String uid) {
        return source + " " + uid;
    }

    private synchronized int getFP(final String str) {
        final FPGenerator f = FPGenerator.std32;

        // A null string gives the fingerprint of the empty input, the top 32 bits of the
        // generator's empty value.
        int fp = (int) (f.empty >> 32);
        if (str != null) {
            fp = (int) (f.extend(fp, str) >> 32);
        }
        return fp;
    }

}
