package st.ata.mc.repository;

import java.io.InputStream;

/**
 * A document as the managers and rebuilders see it. Every getAsInputStream call returns a
 * fresh stream over the document's contents.
 */
public interface DocPlus {

    public long getDocid();

    public String getDoctype();

    public long getObjectid();

    public String getCollection();

    public long getCreationTime();

    public int getSize();

    public int[] getTagids();

    public String[] getMeList();

    public boolean isNew();

    public boolean isOutgoing();

    /**
     * Each call opens a new stream, which the caller must close.
     */
    public InputStream getAsInputStream();

    public void close();
}
