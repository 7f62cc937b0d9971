package st.ata.mc.applimpl;

import st.ata.mc.repository.Repository;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.util.AList;

/**
 * The summary of one document as an AList, with its stored tag ids turned into tag names.
 */
class SummaryImpl {
    /**
     * One shared empty array serves every absent key.
     */
    private static final AList[] NO_ALISTS = new AList[0];

    private final AList mSummary;
    private final String[] mTags;

    SummaryImpl(SummaryRec rec, Repository repository) {
        mSummary = rec.getAList();
        // A summary without "Tags" is treated as having no tags.
        int[] tagids = mSummary.getIntArray("Tags");
        mTags = repository.getTagStrings(tagids == null ? new int[0] : tagids);
        // From here on, "Tags" in the summary holds names, not ids.
        mSummary.putStringArray("Tags", mTags);
    }

    /**
     * An absent key gives an empty array.
     */
    AList[] getAListArray(String key) {
        AList[] result = mSummary.getAListArray(key);
        return result == null ? NO_ALISTS : result;
    }

    String[] getStringArray(String key) {
        // Unlike getAListArray, an absent key is not replaced by an empty array.
        return mSummary.getStringArray(key);
    }

    String[] getTags() {
        return mTags;
    }
}
