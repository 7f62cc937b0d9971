package st.ata.mc.repository;

import st.ata.mc.index.Index;

/**
 * A repository document with its index and tags.
 */
public interface DocPlusPlus extends DocPlus {

    /**
     * May wait for the index and can be interrupted.
     */
    public Index getIndex() throws InterruptedException;

    public String[] getTags();

    public void addTags(String[] tags);

    public void removeTags(String[] tags);
}
