package st.ata.mc.repository;

import st.ata.mc.index.PostingStream;

/**
 * The docids carrying a tag, or any of several tags.
 */
public interface TagIndex {

    /**
     * Docids come back as a PostingStream, so in descending order.
     */
    public PostingStream getDocids(int tagid);

    public PostingStream getDocids(int[] tagids);
}
