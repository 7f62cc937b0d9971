/*
 * Takes part in repository transactions through ResourceManager and serves each document's summary
 * as an AList, a SummaryRec, raw text or a bulk byte array. Single-document reads other than
 * getRawSummary declare UnknownDocumentException for a docid with no stored document.
 */
package st.ata.mc.repository;

import st.ata.mc.summarymgr.SummaryRec;
import st.ata.util.AList;
import st.ata.util.Text;

/**
 * Per-document summaries (header fields and tags) keyed by docid.
 */
public interface SummaryManager extends ResourceManager {

    public AList getSummary(long docid) throws UnknownDocumentException;

    public SummaryRec getSummaryRec(long docid) throws UnknownDocumentException;

    /**
     * Tags come back as int ids here, unlike the String names from DocPlusPlus.getTags.
     */
    public int[] getTags(long docid) throws UnknownDocumentException;

    public String[] initialTags(long docid) throws UnknownDocumentException;

    /**
     * Either of aTags and rTags may be null.
     */
    public void modifyTags(long[] docids, int[] aTags, int[] rTags) throws UnknownDocumentException;

    public void modifyTags(long[] docids, int[] aTags, int[] rTags, boolean[][][] changeInfo)
        throws UnknownDocumentException;

    public AList[] getRawSummaryFormats();

    public Text getRawSummary(long docid);

    public Text[] getRawSummary(long[] docids, int start, int end);

    public byte[] getBulkSummary(long[] docids);

    public void newDocument(DocPlus doc);

    public SummaryRec[] getCurrentTransactionRecs();
}
