package st.ata.mc.repository;

import st.ata.diskstorage.pagefile.PageFile;

/**
 * Rebuilds one manager's data from the documents handed to addDoc, into a new page file.
 */
public interface Rebuilder {

    public int diskSpace();

    public int getLastKnownGoodVid();

    public long create(PageFile pf) throws InterruptedException;

    public void beginTransaction(PageFile pf, long pid, int vid);

    public void consolidate();

    public void addDoc(DocPlus d);

    public void flush(int vid);

    public void compress();

    public void abort();

    public void prepare(int vid);

    public void commit();
}
