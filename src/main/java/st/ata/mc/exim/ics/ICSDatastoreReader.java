/*
 * Reads a list of iCalendar files as a datastore that yields only calendar events, while messages,
 * contacts, accounts and SMTP servers all come back empty. The constructor sums the files' lengths
 * as the event byte total. createEventIterator sets the calendar name on SaveCalImporter and
 * builds an EventIterator, which parses every file up front. Each event is then written again
 * through the shared ISFactoryOutputStream into an Item carrying its share of its file's size.
 * close releases that stream after the superclass cleanup.
 */
package st.ata.mc.exim.ics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.calendar.Event;
import st.ata.mc.calendar.EventStream;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.SaveCalImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.exim.ns.NetscapeLikeContactFolder;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;
import st.ata.util.FileUtil;

public class ICSDatastoreReader extends FilesystemDatastoreReader {

  private static final Logger LOGGER = Logger.getLogger(
      ICSDatastoreReader.class.getName());

  private final ISFactoryOutputStream mISF;

  private final String[] miCals;
  private final String mCalendarName;

  public ICSDatastoreReader(String[] icals, String calname,
			    OpNotifier notifier) {
    super(notifier, LOGGER);
    this.miCals = icals;
    this.mISF = new ISFactoryOutputStream();
    // miCals must be assigned first, because getTotalVCALSize reads it.
    this.mTotalEventItemBytes = getTotalVCALSize();
    mCalendarName = calname;
  }

  private long getTotalVCALSize() {
    long iCalSize = 0;
    for (int i = 0; i < miCals.length; i++) {
      // File.length gives 0 for a file that does not exist, so such a file adds nothing to the
      // total.
      iCalSize += (new File(miCals[i])).length();
    }
    return iCalSize;
  }

  protected ClosableIterator createMboxMessageIterator(
      NetscapeLikeMessageFolder messageFolder) {
    return new EmptyIterator();
  }

  protected void obtainMessageFolders() {
    this.mItemContainers = new NetscapeLikeMessageFolder[0];
  }

  public String getDatastoreClient() {
    return "ics";
  }

  protected void obtainAccounts() {
    this.mAccounts = new Account[0];
  }

  protected void obtainSmtpServers() {
    this.mSmtpServers = new SmtpServer[0];
  }

  public int getItemCount(boolean messages, boolean cards,
			  boolean events) {
    // Returns -1 for every combination of flags, without counting anything.
    return -1;
  }

  public void close() {
    super.close();
    // An IOException from closing the stream is swallowed, so close never throws it.
    try {
      mISF.close();
    }
    catch (IOException ioe) {}
  }

  protected ClosableIterator createEventIterator() {
    // The name is set through a static call before the new iterator writes any event.
    SaveCalImporter.setCalendarName(mCalendarName);
    return new EventIterator();
  }

  protected void obtainContactFolders() {
    this.mContactItemContainers = new NetscapeLikeContactFolder[0];
  }

  protected ClosableIterator createCardIterator(
      NetscapeLikeContactFolder contact) {
    return new EmptyIterator();
  }

  /**
   * Collects all events in mRecords, with a parallel list mSize holding each event's size share as
   * a string, and walks both lists in step. mNextResult holds the look-ahead item and is null once
   * the events are used up.
   */
  private class EventIterator implements ClosableIterator {

    private List mRecords;
    private List mSize;

    private Iterator mCalIterator;
    private Iterator mSizeIterator;

    private Item mNextResult;

    /**
     * Reused for every event and cleared first, so repeated categories on one event collapse to a
     * single tag.
     */
    private Set mTags = new HashSet();

    public EventIterator() {
      mRecords = new ArrayList();
      mSize = new ArrayList();

      for (int i = 0; i < miCals.length; i++) {
        // Marks where this file's events begin, so that the size loop below covers only them.
        int first = mRecords.size();
        InputStream in = null;
        try {
          Event event = null;
          in = FileUtil.createFileInputStream(miCals[i]);
          EventStream evStream = EventStream.getInstance(in);
          if (evStream != null) {
            while ((event = evStream.nextEvent()) != null) {
              mRecords.add(event);
            }
          }
        }
        catch (IOException ioe) {
          // Events added from this file before the failure stay in mRecords and still get sizes,
          // and the loop goes on to the next file.
          mNotifier.notifyMinorProblem(1,
              "text/calendar", "Cannot import event ( " +
              miCals[i] + ")");
        }
        finally {
          if (in != null) {
            try {
              in.close();
            }
            catch (IOException ioe) {}
          }
        }
        // The events of a file share its size, so the sizes add up to the progress total.
        long vcalSize = (new File(miCals[i])).length();
        // Example: a 1000-byte file with 3 events gives each the share "333". Integer division
        // drops the remainder. A file with no events skips this loop, so it never divides by zero.
        for (int j = first; j < mRecords.size(); j++)
          mSize.add(String.valueOf(vcalSize / (mRecords.size() - first)));
      }
      mCalIterator = mRecords.iterator();
      mSizeIterator = mSize.iterator();

      // Primes the look-ahead so that hasNext is correct right after construction.
      internalNext();
    }

    public boolean hasNext() {
      return this.mNextResult != null;
    }

    public Object next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      else {
        final Object result = this.mNextResult;
        internalNext();
        return result;
      }
    }

    private void internalNext() {
      while (mCalIterator.hasNext()) {
        Event event = (Event) mCalIterator.next();
        // mSize holds one entry per record, in the same order, so this call cannot run out before
        // mCalIterator does.
        String calSize = (String) mSizeIterator.next();
        try {
          event.removeXWPMailCalName();
          SaveCalImporter.writeDoc(mISF, event);
          ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
          // The serialized size is the fallback if the share cannot be parsed. The cast to int
          // cuts off values outside the int range.
          int reporatbleSize = data.size;
          try {
            reporatbleSize = (int) Long.parseLong(calSize);
          }
          catch (NumberFormatException nfe) {
            LOGGER.log(Level.WARNING, "Wrong reportable size", nfe);
          }

          String[] t = event.getWPMailCategories();

          mTags.clear();
          for (int i = 0; t != null && i < t.length; i++)
              mTags.add(t[i]);

          // Returning after building one Item means each call prepares exactly one result.
          mNextResult = new Item(
              "calendar",
              data.in, data.size,
              new ItemContainer[0],
              (String[]) mTags.toArray(
                new String[mTags.size()]),
              new String[0], reporatbleSize);
          return;
        }
        catch (IOException ioe) {
          // A write failure only reports a problem; the loop then tries the next event.
          mNotifier.notifyMinorProblem(1,
              "text/calendar",
              " ical reader cannot write event");
        }
      }
      // Reached only when no event is left, which makes hasNext false.
      mNextResult = null;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public void close() {}
  }

}
