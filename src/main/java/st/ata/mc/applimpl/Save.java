/*
 * Wraps a save request into a mail item and supplies the tag rules used when that item is stored.
 * The static create method picks a document type from the parameters and builds the SaveDocument,
 * then calls the constructor. doAction takes the document's item, source, uid and collection,
 * wraps them in a SaveWPMailItem, and records it in the caller's shared map against the old
 * document id. getTagStrategy returns a strategy that, for a stored document, passes the
 * configured tags as additions and the document's current tags plus "sync" as removals to the
 * repository, then runs the filter.
 */
package st.ata.mc.applimpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.SaveDocument;
import st.ata.mc.exim.SaveDocumentManager;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;

public class Save {
  private static final Logger LOGGER =
    Logger.getLogger(Save.class.getName());

  public static class WPMailItemProcessed {
    public boolean mAllItemProcessed = false;
    public HashMap mDocID = new HashMap();
  }

  private final WPMailItemProcessed mBip;
  private final String[] mAddedTags;
  private final SaveDocument mSaveDocument;
  private final HashMap mWPMailList;
  protected final KillableCoordinator mCoordinator;
  private final String mOldDocID;
  protected final Repository mRepository;
  public static Save create(HashMap wpmailList, AList params, KillableCoordinator coordinator, Repository repository, String[] tags, WPMailItemProcessed bip, String oldDocID) {
    //
    // Default DOC Type.
    //
    final String DOCTYPE_MESSAGE = "message/rfc822";
    // The doctype parameter is used only when it is stored as a string; any other type, or no
    // entry, falls back to message/rfc822.
    String doctype = (params.getType("doctype")==AList.T_STRING) ? params.getString("doctype") : DOCTYPE_MESSAGE;
    SaveDocument saveDocument = SaveDocumentManager.create(doctype, params);
    Save saveDoc = new Save(wpmailList, coordinator, repository, tags, saveDocument, bip, oldDocID);
    return saveDoc;
  }

  public Save(HashMap wpmailList, KillableCoordinator coordinator, Repository repository, String[] tags, SaveDocument saveDocument, WPMailItemProcessed bip, String oldDocID) {
    mCoordinator = coordinator;
    mRepository=repository;
    mAddedTags = tags;
    mSaveDocument = saveDocument;
    mWPMailList = wpmailList;
    mBip=bip;
    mOldDocID=oldDocID;
  }

  protected void doAction() {
    Item item = mSaveDocument.getItems();
    String source = mSaveDocument.getSource();
    String uid = mSaveDocument.getUid();
    String collection = mSaveDocument.getCollection();
    WPMailItem wpmailItem = new SaveWPMailItem(item.contenttype, source, uid, item, collection);
    // doAction returns nothing, so the map is how the new item reaches the caller: the item is the
    // key and the old document id is the value.
    mWPMailList.put(wpmailItem, mOldDocID);
  }

  /**
    * The implementation must clean all resources
    * allocated for the item.
    * @return true if no cleanup is required
    * false otherwise
  */
  protected boolean cleanFinish() {
    //
    // No resources allocated to be cleaned up
    //
    return true;
  }

  public TagStrategy getTagStrategy() {
    TagStrategy tagStrategy = new TagStrategy() {
      public void applyTags(WPMailItem item, DocPlusPlus document, Filter filter) {
        // modifyTags takes an array of document ids, so the single document is put in a
        // one-element array and both loops below run once.
        long docids[] = new long[1];
        for(int i
          =0;i<docids.length;i++)
          docids[i] = document.getDocid();
        // modifyTags fills changeInfo: slots 0 and 1 are read as string arrays, and slot 2 as
        // boolean[docid][0 = adds, 1 = removes][flags].
        Object[] changeInfo = new Object[3];
        mRepository.modifyTags(docids, tagsForAddition(item, document), tagsForRemoval(item, document), changeInfo);
        String[][] additions = new String[docids.length][];
        String[][] removals = new String[docids.length][];
        for(int i
          =0;i<docids.length;i++){
          final boolean modified[][][] = (boolean[][][])changeInfo[2];
          boolean adds[] = modified[i][0];
          boolean rems[] = modified[i][1];
          UndoRedo.findDifference((String[])changeInfo[1], rems, (String[])changeInfo[0], adds, additions, removals, i);
        }
        // The filter runs only after the tag change has been sent to the repository.
        filter.apply(document);
      }
      public String[] tagsForAddition(WPMailItem item, DocPlusPlus doc) {
        return mAddedTags;
      }
      // Builds the removal list from every tag now on the document plus "sync". For example, tags
      // {a, b} give {a, b, sync}.
      public String[] tagsForRemoval(WPMailItem item, DocPlusPlus doc) {
        ArrayList tagList = new ArrayList();
        String[] tags = doc.getTags();
        for(int i
          =0;i<tags.length;i++)
          tagList.add(tags[i]);
        tagList.add("sync");
        return (String[])tagList.toArray(new String[tagList.size()]);
      }
    };
    return tagStrategy;
  }

  private class SaveWPMailItem extends WPMailItem {
    public final String mCollection;
    public SaveWPMailItem(String doctype, String source, String uid, Item item, String collection){
      // The base item gets a new empty map of its own; the collection is kept separately so
      // getCollection can return it.
      super(doctype, source, uid, item, new HashMap());
      mCollection=collection;
    }

    public String getCollection() {
      return mCollection;
    }
  }
}
