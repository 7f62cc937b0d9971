package st.ata.mc.applimpl;

import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.mc.repository.Repository;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.HashtableAList;

/** Iterates over Email whose docIds are in given String[] */
public class MessageIterator implements AListIterator
{
  /** Given the set of docids, construct an iterator
    @param r the Repository to retrieve them from
    @param docids the Strings naming them
  */
  public MessageIterator(Repository r, String[] docids)
  {
    mRepository = r;
    mDocids = docids;
    // Iteration runs from the last docid back to the first; an empty array gives -1 and hasNext()
    // is false at once.
    mIdx = mDocids.length - 1;
  }

  /** @return the number of resulting messages */
  public int count() { return mDocids.length; }

  /** @return true if there is another */
  public boolean hasNext() { return 0 <= mIdx; }

  /** @return the next hit, or throws NoSuchElementException */
  public AList nextAList()
  {
    if (mIdx < 0)
      throw new NoSuchElementException();
    // Each docid string must parse as a long, otherwise NumberFormatException is thrown after the
    // index has already moved on.
    long docid = Long.parseLong(mDocids[mIdx--]);
    AList result = new HashtableAList();
    result.putLong("docid", docid);

    //Put the input stream from the Document
    result.putInputStream("data", mRepository.getAsInputStream(docid));

    //And always put the size too
    int size = 0;
    // A missing summary record does not stop iteration: size stays 0 and the data stream is still
    // returned.
    try
    {
      size = mRepository.getSummaryRec(docid).getAList().getInt("Size");
    }
    catch (UnknownDocumentException e)
    {
      // The docid is not logged, so this message cannot tell which document lacked a summary.
      LOGGER.info(" UnknownDocumentException caught while trying to get the size of the document. ");
    }
    result.putInt("size", size);
    return result;
  }

  /** Cleanup after use */
  public void done()
  {
  }

  /** @return the String [] docIds array */
  public String[] getDocids() { return mDocids; }

  /** iterator {@link #next}  */
  public Object next() { return nextAList(); }

  /** {@link UnsupportedOperationException}   */
  public void remove() { throw new UnsupportedOperationException(); }

  //The String docIds
  private String[] mDocids;
  //The Index used to iterate over the hits
  private int mIdx;
  //The Repository from which to get documents
  private Repository mRepository;

//Standard Util
  private static final Logger LOGGER =
    Logger.getLogger(MessageIterator.class.getName());
  
}
