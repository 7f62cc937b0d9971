/*
 * Inserts a batch of mail items into the repository, where each item maps to an optional old
 * document id. Items with no old id go through the superclass's default document creation. Items
 * with an old id replace that document through updateDocument. processBatch handles every item
 * inside one transaction, then, in a finally block, opens a second CHANGETAGS transaction over
 * itemMap to tag replaced documents and apply the tag strategy. insertDoc fills itemMap,
 * itemProcessed updates each entry's status, and modifyTagsForAllDocuments reads both. insertDoc
 * depends on mOldDocID, which processBatch sets for the current item just before
 * processSingleItem.
 */
package st.ata.mc.applimpl;

import java.util.HashMap;
import java.util.Iterator;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.error.MailClientException;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.util.KT;

public class BatchInsert extends AbstractInsert
{
    private static final int DEFAULT_COMMIT_FREQUENCY = 100;
    private int mCommitFrequency = DEFAULT_COMMIT_FREQUENCY;

    private static final int DEFAULT_COMMIT_SIZE_BYTES = 1024*1000;
    private int mCommitSizeBytes = DEFAULT_COMMIT_SIZE_BYTES;

    private int mTotalDuplicates = 0;
    private static final int DUP_COUNT_MAX = Integer.getInteger("dupCountMax", 200).intValue();
    /**
     * Keys are WPMailItem objects; values are the old document id as a decimal String, or null
     * when the item is to be created fresh.
     */
    private final HashMap mItems;
    private final Save.WPMailItemProcessed mBip;

    private String mOldDocID;
    /**
     * Maps each WPMailItem to its ProcessedDocument. insertDoc adds the entries, itemProcessed
     * overwrites the status, and modifyTagsForAllDocuments walks the whole map.
     */
    private HashMap itemMap = new HashMap(); //TODO need to clear itemMap after updating tags


    public static BatchInsert create(HashMap items, Object transactionSaga,
				     Object transactionType,
				     TagStrategy ts, long dateForward,
				     Filter f, Repository rep,
				     KillableCoordinator coord, 
				     Save.WPMailItemProcessed bip)
    {
	return new BatchInsert(items, transactionSaga, transactionType, ts,
			       dateForward, f, rep, coord, bip);
    }


    public BatchInsert(HashMap items, Object transactionSaga, 
		       Object transactionType,
		       TagStrategy ts, long dateForward, Filter f, 
		       Repository rep,
		       KillableCoordinator coord, 
		       Save.WPMailItemProcessed bip)
    {
	super(transactionSaga, transactionType, ts, f, rep, dateForward, coord);

	mItems = items;
	mBip = bip;
    }

    protected void doAction() throws KT.KillPendingException
    {
	super.doAction();
    }

    /**
     * Stops at the first item whose processing reports false, but still commits the work already
     * done and returns false. A kill or a runtime exception also commits before it is rethrown, so
     * partial batches are always persisted.
     */
    protected boolean processBatch() throws KT.KillPendingException
    {
	KT kt = KT.currentKTThread();
	try
	{
	    mRepository.beginTransaction(mTransactionType);
	    Iterator it = mItems.keySet().iterator();
	    boolean status;
	    while(it.hasNext())
	    {
		WPMailItem item = (WPMailItem)it.next();
		// Must be set before processSingleItem, because insertDoc reads mOldDocID to choose
		// between creating and replacing a document.
		mOldDocID = (String)mItems.get(item);
		status = super.processSingleItem(item, kt);
		if (!status) {
		    mRepository.commit();
		    return false;
		}
	    }
	    mRepository.commit();
	    
	    
	}
	catch(KT.KillPendingException kpe)
	{
	    mRepository.commit();
	    throw kpe;
	}
	catch(RuntimeException rte)
	{
	    mRepository.commit();
	    throw rte;
	}
	finally
	{
	    // Runs on success, early return and exception alike. If it throws while another exception
	    // is propagating, its exception replaces the original one.
	    modifyTagsForAllDocuments();
	}
	return true;
    }



    /**
     * Expects insertDoc to have already recorded this item in itemMap; otherwise pd is null. The
     * reported doc id comes from mBip.mDocID, which insertDoc fills only on the replace path.
     */
    protected void itemProcessed(WPMailItem item, int status)
    {
	mCoordinator.reportSaveDocID(String.valueOf(status), 
				      (String)mBip.mDocID.get(item));//TODO error handling
	ProcessedDocument pd = (ProcessedDocument)itemMap.get(item);
	pd.mStatus = status;
    }

    protected void notifyItemsProcessed()
    {
	mBip.mAllItemProcessed = true;
    }
    

    /**
     * Returns the superclass status for a new document, 2 when updateDocument yields null, and 0
     * after a successful replace. For example, mOldDocID "42" with a returned document 57 stores
     * "57" in mBip.mDocID and returns 0. Status 2 later stops modifyTags for that item.
     */
    protected int insertDoc(WPMailItem item)
    {
	if(mOldDocID == null) //It means use the default impl
	{
	    DocPlusPlus document = super.createNewDoc(item);
	    int status = super.getStatus(item, document);
	    itemMap.put(item, new ProcessedDocument(document, -1, status));
	    return status;
	}
	
	long odid = parseDocid(mOldDocID);

	DocPlusPlus document;
	try
	{
	    document = mRepository
		.updateDocument(item.getContents(), item.getSize(), odid);
	}
	catch(UnknownDocumentException ude)
	{
	    // An unknown old id is turned into whatever throwMCEShutdown returns, and that is thrown,
	    // so the batch does not continue past this item.
	    throw ude.throwMCEShutdown();
	}
	
	// Recorded before the null check, so a failed update still appears in itemMap. Its null doc
	// and status 2 make the tag pass skip both of its branches.
	itemMap.put(item, new ProcessedDocument(document, odid, 2));

	if(document == null)
	    return 2; //TODO hack, need to change this
	
	updateNewDocTags(document);
	mBip.mDocID.put(item, String.valueOf(document.getDocid()));

	return 0;
	
    }

    /**
     * Removes "extinct" from the replacement document. A brand-new replacement also gets
     * "$F_Deleted", which updateOldDocTags removes again in the tag pass once the old document is
     * marked extinct.
     */
    private void updateNewDocTags(DocPlusPlus doc)
    {
	
	//TODO what if they are in the same transaction?
	//There may be some tags which was marked to delete in that txn
	

	doc.removeTags(new String[] {"extinct"});
	

	if(doc.isNew())
	    doc.addTags(new String[] {"$F_Deleted"});
    }

    protected void updateDocuments(WPMailItem item, DocPlusPlus document)
    {
	
    }

    /**
     * All tag changes run in one CHANGETAGS transaction. A pending kill ends the loop early, but
     * what was done is still committed, and a runtime exception commits before rethrowing.
     */
    protected void modifyTagsForAllDocuments()
    {
	try
	{
	    mRepository.beginTransaction(TransactionData.CHANGETAGS);
            Iterator it = itemMap.keySet().iterator();
            while(it.hasNext())
	    {
		WPMailItem item = (WPMailItem)it.next();
		ProcessedDocument pd = (ProcessedDocument)itemMap.get(item);
		if(pd.mOldDocID != -1 && pd.mDoc != null)
		    updateOldDocTags(pd.mDoc, pd.mOldDocID);	
		if(pd.mStatus != 2)
		    modifyTags(item, pd.mDoc); 
		if(KT.killPending())
		    break;
	    }
	    mRepository.commit();
	}
	catch(RuntimeException rte)
	{
	    mRepository.commit();
	    throw rte;
	}
    }
	
    /**
     * Acts only when the repository gave the replacement a different id. For example, old 42 and
     * new 57 tags 42 "extinct" and clears "$F_Deleted" on 57; if the id stayed 42, nothing
     * changes.
     */
    private void updateOldDocTags(DocPlusPlus doc, long odid)
    {		
	if(doc.getDocid() != odid)
	{
	    mRepository.addTags(odid, new String[] {"extinct"});
	    if(doc.isNew())
		doc.removeTags(new String[] { "$F_Deleted" });
	}
    }

    /**
     * Closes the document after tagging, so this must be the last use of that DocPlusPlus.
     */
    protected void modifyTags(WPMailItem item, DocPlusPlus document)
    {
	mTagStrategy.applyTags(item, document, mFilter);
	
	document.close();
    }
    

    /**
     * A non-numeric id such as "abc" becomes a MailClientException with code 0 that wraps the
     * NumberFormatException.
     */
    private long parseDocid(String docid)
    {
	long result;
	try
	{
	    result = Long.parseLong(docid);
	}
	catch(NumberFormatException e)
	{
	    throw new MailClientException(0, e);
	}
	return result;
    }

    
    /**
     * An mOldDocID of -1 marks an item that was inserted fresh rather than replacing a document.
     */
    private static class ProcessedDocument
    {
	public int mStatus;
	public DocPlusPlus mDoc;
	public long mOldDocID = -1;

	public ProcessedDocument(DocPlusPlus doc, long oldDocID, int status)
	{
	    mDoc = doc;
	    mStatus = status;
	    mOldDocID = oldDocID;
	}
    }

}
