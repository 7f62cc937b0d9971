/*
 * Buffers terms in memory, each preceded by a newline, on top of a transactional log. On prepare,
 * the bytes added since the last prepare are appended to the log; on commit they join the prepared
 * range; on restart the log is reloaded into the buffer. When the buffer nears its size, insert
 * sorts the buffered terms, writes the distinct ones to a new, uniquely named file and clears the
 * buffer, returning that file to the caller.
 */
package st.ata.mc.indexmgr.te;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import st.ata.diskstorage.TransactionalLogFile;
import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.MailClientException;
import st.ata.util.CompareText;
import st.ata.util.FileUtil;
import st.ata.util.Text;

class TermBuffer extends TransactionalLogFile {

    /**
     * Buffer size in bytes, set in the static block from the system property, else 64 KiB.
     */
    private static final int MAX_BUF_SZ;
    public static final String OB_SUFFIX = ".of";

    /**
     * Maximal possible term size in bytes.
     */
    private static final int MAX_TERM_SZ = 123;

    byte[] mBuf = new byte[MAX_BUF_SZ];

    /**
     * mLastPrepOffset is the end of the data already prepared,
     * mCurrOffset the end of all data written to mBuf.
     */
    int mLastPrepOffset = 0;
    int mCurrOffset = 0;

    protected File mDir;
    protected String mPrefix;


    private static final long TEI_MAGIC = 552554287182970880L;

    static {
        String maxStr = System.getProperty("st.ata.mc.indexmgr.te.debug");
        MAX_BUF_SZ = (maxStr != null) ? Integer.parseInt(maxStr) : (64 * 1024);
    }


    public static void create(final File dir, final String name)
    {
        TermBuffer tb = new TermBuffer(dir, name, TEI_MAGIC);
        tb.close();
    }

    public static TermBuffer open(final File dir, final String name)
    {
        return new TermBuffer(dir, name, TEI_MAGIC);
    }

    public static void delete(final File dir, final String name)
    {
        final File file = new File(dir, name);
        if (file.exists()) {
            FileUtils.checkedDelete(file);
        }
    }

    public static void rename(final File dir,
                              final String name,
                              final File n_dir,
                              final String n_name)
    {
        FileUtils.checkedRenameTo(new File(dir, name), new File(n_dir, n_name));
    }

    public static boolean exists(final File dir, final String name)
    {
        return new File(dir, name).exists();
    }

    /**
     * Returns false if the log does not exist; otherwise restarts it with the given id, which
     * reloads the terms, and closes it.
     */
    public static boolean check(File rep, String name,
                               int vid, ProtocolProgressListener ppl) {
        if (!exists(rep, name)) return false;
        TermBuffer tb = open(rep, name);
        tb.restart(vid);
        tb.close();
        return true;
    }

    public TermBuffer(File d, String logName, long magic) {
       super(d, logName, magic, 0);
       mDir = d;
       mPrefix = logName;
    }

    public boolean appendOnPrepareHasChanges(){
        return ! (mCurrOffset - mLastPrepOffset <= 0);
    }

    /**
     * Writes exactly the unprepared tail of the buffer; on a runtime error it prints the buffer
     * length and both offsets before rethrowing.
     */
    public void appendOnPrepare(OutputStream out) throws IOException {
        try {
            out.write(mBuf, mLastPrepOffset, mCurrOffset - mLastPrepOffset);
        } catch (RuntimeException re) {
            System.out.println(
                  mBuf.length + ";"
                + mLastPrepOffset + ";" + mCurrOffset);
            throw re;
        }
    }

    public void initPerThreadVariable() {
    }


    /**
     * Committed bytes become the prepared base, so the next prepare appends only later inserts.
     */
    public void updateInMemOnCommit() {
        mLastPrepOffset=mCurrOffset;
    }

    public void postRestart() {
        loadTerms();
    }

    public synchronized File insert(Text term, int fp) throws IOException {
       // a '\n' is added to separate this "word" from the previous one
       mBuf[mCurrOffset] = '\n';
       mCurrOffset++;
       System.arraycopy(
             term.buf, term.start,
             mBuf, mCurrOffset,
             term.length());
       mCurrOffset += term.length();
       // The threshold keeps MAX_TERM_SZ bytes spare, so the next insert fits when its term is at
       // most 123 bytes; e.g. with 64 KiB a flush happens once the offset reaches 65413.
       if (mCurrOffset >= MAX_BUF_SZ - MAX_TERM_SZ) {
           // After a flush the buffer and both offsets are reset and the new file is returned; a
           // null return means the term stayed in memory.
           File newFile = sortInMemoryWriteout();
           Arrays.fill(mBuf, (byte)0);
           mCurrOffset=0;
           mLastPrepOffset=0;
           return newFile;
       }
       return null;
    }

    /**
     * Exposes only prepared bytes, not inserts made since the last prepare.
     */
    public ByteArrayInputStream toStream() {
       return new ByteArrayInputStream(mBuf, 0, mLastPrepOffset);
    }

    /**
     * One read fills the buffer from the log; a -1 from an empty log is clamped to 0, and both
     * offsets are set to the loaded length, so all of it counts as prepared.
     */
    private void loadTerms() {
       try {
          FileInputStream in = getLogStream();
          int offset = in.read(mBuf, 0, mBuf.length);
          mLastPrepOffset = Math.max(0, offset);
          mCurrOffset = Math.max(0, offset);
          releaseLogStream(in);
       }
       catch (Exception ie) {
           throw new MailClientException(
              0, ie);
       }
    }

    /**
     * Sorts the buffered terms and writes them, without duplicates,
     * to a new file.
     */
    protected File sortInMemoryWriteout() throws IOException {
        ArrayList texts = new ArrayList();
        int offset = 0;
        int lastoffset = 0;
        // Each newline, or the buffer end, closes a term; empty spans such as the one before the
        // leading newline are skipped.
        while (offset <= mCurrOffset) {
           if (offset == mCurrOffset || mBuf[offset] == '\n') {
              if (lastoffset < offset) {
                 texts.add(new Text(mBuf, lastoffset, offset));
              }
              lastoffset = offset + 1;
           }
           offset++;
        }

        Collections.sort(texts, new CompareText());
        offset = 0;
        // sLastTime only increases, so two writeouts within the same millisecond still get
        // different file names.
        long t = System.currentTimeMillis();
        if (t <= sLastTime){
          t = sLastTime + 1;
        }

        sLastTime = t;

        File newFile =
                new File(mDir, mPrefix + "." + sLastTime + OB_SUFFIX);
        FileOutputStream out = FileUtil.createFileOutputStream(newFile);
        BufferedOutputStream bo = new BufferedOutputStream(out, 4096);
        Text last = null;
        int count = 0;
        for (int i = 0; i < texts.size(); i++) {
           Text next = (Text) texts.get(i);
           // After sorting, equal terms are adjacent, so comparing each with the previous one
           // drops every duplicate.
           if (last == null || !last.equals(next)) {
              bo.write(next.buf, next.start-1, next.length()+1); // -1/+1 copies the '\n' as well!
              count++;
           }
           last = next;
        }
        bo.flush();
        bo.close();
        return newFile;
    }

    /**
     * Last timestamp used in a file name, shared by all instances.
     */
    static long sLastTime = System.currentTimeMillis();
}
