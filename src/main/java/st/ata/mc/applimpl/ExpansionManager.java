package st.ata.mc.applimpl;

import st.ata.mc.index.Index;
import st.ata.mc.index.PostingStream;

public interface ExpansionManager {

    PostingStream compile(PostingStream docs, Index index);

    /**
     * Fetches the expanded docid as a string.
     * @param docid Expanded docid.
     * @return The string form of the docid, or null if the docid is neither
     * a plain docid nor one assigned to an expanded doc.
     */
    String docidToString(long docid);

}
