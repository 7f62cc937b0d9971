/*
 * Adapts a MessageIterator to the AListIterator interface with a one-item lookahead. hasNext pulls
 * the next message into mNextMessage. nextAList hands out that buffered message and clears the
 * buffer. count is the length of the underlying iterator's docids, computed once and cached.
 */
package st.ata.mc.applimpl;

import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.AListIterator;

public class SpamMessageIterator implements AListIterator {
  private static final Logger LOGGER =
   Logger.getLogger(SpamMessageIterator.class.getName());
  private MessageIterator mMessageIterator;
  private Repository mRepository;
  private AList mNextMessage;
  /**
   * -1 marks the count as not yet computed.
   */
  private int mCount = -1;

  public SpamMessageIterator(MessageIterator mi, Repository r) {
    mMessageIterator = mi;
    mRepository = r;
  }

  public void done() {
  }

  /**
   * Repeated calls without next do not advance the underlying iterator, because the buffered
   * message is reported first.
   */
  public boolean hasNext() {
    if (mNextMessage != null) {
      return true;
    }
    if (mMessageIterator.hasNext()) {
      AList l = (AList)(mMessageIterator.next());
      mNextMessage = l;
      return true;
    }
    return false;
  }

  /* From Iterator*/
  public Object next() {
    return nextAList();
  }

  /* From AListIterator */
  public AList nextAList() {
    // Clearing the buffer after handing it out makes the next hasNext fetch a new message.
    if (hasNext()) {
      AList ret = mNextMessage;
      mNextMessage = null;
      return ret;
    }
    throw new NoSuchElementException();
  }

  /* From AListIterator */
  public int count() {
    // The cached total comes from the docids array and does not depend on how many messages have
    // been read.
    if (mCount == -1) {
      mCount = 0;
      String[] docids = mMessageIterator.getDocids();
      mCount = docids.length;
    }
    return mCount;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
