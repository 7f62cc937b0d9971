package st.ata.mc.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.IndexPairIterator;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.AList;
import st.ata.util.Text;

/**
 * Repository interface: documents, tags, summaries and addresses.
 */
public interface Repository {

  /**
   * Starts a transaction in the given mode; a later commit or abort ends it.
   */
  public void beginTransaction(Object mode);

  /**
   * Returns the mode passed to the current beginTransaction.
   */
  public Object getTransactionMode();

  public void commit();

  /**
   * Returns the current version id of the repository.
   */
  public int getCurrVid();

  public void abort();

  // Document, Part, Component

  public DocPlusPlus updateDocument(InputStream docstream, int docType,
                                    long docid)
    throws UnknownDocumentException;

  /**
   * Creates a document under the given docid. fallbackDocType is used when neither type string is
   * usable.
   */
  public DocPlusPlus newDocument(InputStream docstream, String requestedType,
                                 String docTypeStr, int fallbackDocType, String urlprefix,
                                 String orig_file_name, long docid);

  /**
   * forUpdate selects whether the returned document is meant to be modified.
   */
  public DocPlusPlus makeDocPlus(long docid, boolean forUpdate)
    throws UnknownDocumentException;

  /**
   * path is a sequence of child indexes that selects the part within the document.
   */
  public void savePartAs(long docid, int[] path, String type);

  /**
   * Returns all tag names.
   */
  public String[] getAllTags();

  /**
   * Return the list of all tags.
   */
  public String[] getTagList();

  /**
   * Return the names of tags matching the regex.
   *
   * @param ignoreCase if true, ignore case differences
   */
  public String[] findTagNames(String regex, boolean ignoreCase);

  /**
   * Return the tagids for tags matching the regex.
   *
   * @param ignoreCase if true, ignore case differences
   */
  public int[] findTagIds(String regex, boolean ignoreCase);

  /**
   * @return corresponding tag strings, in same order
   */
  public String[] getTagStrings(int[] tagids);

  /**
   * Throws when docid does not name a known document.
   */
  public String[] getTags(long docid)
    throws UnknownDocumentException;

  public int getTagId(String tag);

  public void addTag(long[] docid, String tag);

  public void addTags(long docid, String[] tags);

  public void removeTag(long[] docid, String tag);

  public void removeTags(long docid, String[] tags);

  /**
   * Removes the tags in remove and adds the tags in add, on every given document.
   */
  public void modifyTags(long[] docid, String[] remove, String[] add);

  public void modifyTags(long[] docid, String[] remove, String[] add, Object[] aux);

  /**
   * A variant of modifyTags with the same parameters; it is declared separately and takes aux as
   * well.
   */
  public void modifyTags0(long[] docid, String[] remove, String[] add, Object[] aux);

  //index management.

  /**
   * Returns the index which contains this document.
   */
  public Index getIndexFor(long docid)
    throws InterruptedException;

  public IndexIterator getIndexes()
    throws InterruptedException;

  /**
   * Each watcher obtained here should be handed back through releaseIndexWatcher.
   */
  public IndexPairIterator getIndexWatcher()
    throws InterruptedException;

  public void releaseIndexWatcher(IndexPairIterator it);

  /**
   * pathprefix selects the subtree of the document's parts to return.
   */
  public AList getPart(long docid, int[] pathprefix);

  public AList getPart(long docid, int[] pathprefix, boolean expand);

  public InputStream getAsInputStream(long docid);

  /**
   * Return the summary matching the given docid.
   */
  public AList getSummary(long docid) throws UnknownDocumentException;

  public SummaryRec getSummaryRec(long docid) throws UnknownDocumentException;

  /**
   * Return the list of formats which can be returned by getRawSummary.
   *
   * @return a list of known formats
   */
  public AList[] getRawSummaryFormats();

  public Text getRawSummary(long docid);

  /**
   * Returns one summary per docid, in the same order as docids, in the requested formats.
   */
  public Text[] getRawSummary(long[] docids, int formatType,
                              int repositoryFormat);

  public byte[] getBulkSummary(long[] docids);

  /**
   * Returns at most maxAddresses completions for prefix; guesses supplies candidate addresses.
   */
  public String[] guessAddress(String prefix, String[] guesses,
                               int maxAddresses);

  /**
   * Records which guess was chosen and which were not, to inform later guessAddress results.
   */
  public void noteAddressCompletion(String prefix,
                                    String[] unusedguesses, String usedresult);

  public void noteAddressUsed(String addr, long docid);

  public AList getPersonalAddress(String name);

  public void updatePersonalAddress(String name,
                                    AList additions) throws AddressUpdateException;

  public void removeAddress(String addr);

  //tag management

  public void renameTags(String[] oldtags, String[] newtags);

  public void deleteTags(String[] tags);

  //lifecycle

  public void close();

  //maintenance

  public void maintenance(ProtocolProgressListener progress);

  /**
   * Returns the docids that were actually purged.
   */
  public long[] purge(long[] docid,
                      ProtocolProgressListener progress, Object[] aux);

  /**
   * Retrieve the set of names which are to be counted as "me".
   *
   * @return an array of personal address strings.
   */
  public String[] getMeList();

  /**
   * to_be_removed is matched by index, which suggests it flags entries of the current list.
   */
  public void setMeList(String[] to_be_added, boolean[] to_be_removed);

  public Properties getProperties(long docid); // return all properties as Java Properties

  /**
   * The file's contents become visible as part of the repository transaction.
   */
  public OutputStream createTransactionalFile(String dirName,
                                              String fileName) throws IOException;

  public OutputStream createAtomicFile(String dirName, String fileName)
    throws IOException;

  public InputStream openTransactionalFile(String dir, String fname)
    throws IOException;

  /**
   * fixup processes the file contents when the file is read.
   */
  public Object readAtomicFile(String dir, String fname,
                               st.ata.mc.repository.FileProcessor fixup);

  public void registerFixupCallback(st.ata.mc.repository.FixupCallback fixup);

  /**
   * filter receives the tokens of the query as it is evaluated.
   */
  public long[] getDocids(String query, final FilterTokenListener filter);
}
