package st.ata.mc.applimpl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.TaskInterruptedException;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.repository.Repository;
import st.ata.mc.search.ParsedQuery;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.HashtableAList;

/** Iterates over Email matching a post query
    @see st.ata.mc.search.ParsedQuery
*/
public class PostMessageIterator
  implements AListIterator
{
//------------------------------------------------------------------------------
//              PostMessageIterator Method(s)
//------------------------------------------------------------------------------

  /** Execute the given post query and return a list of all documents satisfying
      the query

      @param r the Repository to search
      @param q the ParsedQuery to execute
      @see ParsedQuery
      @exception TaskInterruptedException if stopped via interrupt().
  */
  public PostMessageIterator(Repository r, ParsedQuery q)
  {
    // All matching docids are fetched at construction; later iteration only opens streams.
    mR = r;

    //Get the indexes to search
    try
    {
      IndexIterator ii = mR.getIndexes();
      try
      {
        // Nested try/finally closes the posting stream before the index iterator, even if compile
        // or execute throws.
        PostingStream ps = q.compile(ii);
        try
        {
          //Store the results
          mResults = ParsedQuery.execute(ps);
        }
        finally
        {
          ps.close();
        }
      }
      finally
      {
        // A runtime failure closing the index iterator is logged, not thrown, so it cannot hide an
        // earlier exception.
        try{ii.close();} catch(RuntimeException e) { LOGGER.log(Level.SEVERE, "Error closing index iterator", e); }
      }
    }
    catch(InterruptedException e) { throw new TaskInterruptedException(0, e); }

    //Start at the last result
    mIdx = mResults.length-1;
  }

  /** @return the number of resulting messages */
  public int count() { return mResults.length; }

  /** @return true if there is another */
  public boolean hasNext() { return 0 <= mIdx; }

  /** @return the next hit, or throws NoSuchElementException */
  public AList nextAList()
  {
    if ( mIdx < 0)
    {
      throw new NoSuchElementException();
    }
    // Results are returned from last to first, like MessageIterator.
    long docid = mResults[mIdx--];
    AList result = new HashtableAList();
    result.putLong("docid", docid);
    // Each stream opens the document data when created, not when first read.
    result.putInputStream("data", new PostMessageInputStream(docid));
    return result;
  }

  /** Nothing to release */
  public void done()
  {
  }

  /** iterator {@link #next}  */
  public Object next() { return nextAList(); }

  /** {@link UnsupportedOperationException}   */
  public void remove() { throw new UnsupportedOperationException(); }

  //An InputStream for a particular doc
  private class PostMessageInputStream extends FilterInputStream
  {
    //Remember the docid in case we need to debug this
    private final long mDocid;
    public PostMessageInputStream(long docid)
    {
      //Get the data for the document
      super(mR.getAsInputStream(docid));
      mDocid = docid;
    }

    /**
     * mark, markSupported and reset go straight to the wrapped stream, so its own mark support
     * applies.
     */
    public void mark(int limit) { in.mark(limit); }
    public boolean markSupported() { return in.markSupported(); }
    public void reset() throws IOException { in.reset(); }
    public void close() throws IOException { super.close(); }
  }

  private final Repository mR;
  private final long[] mResults;
  private int mIdx;

//Standard Util
  private static final Logger LOGGER =
    Logger.getLogger(QueryRunner.class.getName());

}
