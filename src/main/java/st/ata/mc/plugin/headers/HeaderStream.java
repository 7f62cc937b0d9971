/*
 * Runs a text query over a repository's indexes and steps through the matching documents, loading
 * each one's stored summary into public fields. The constructor compiles the query into a posting
 * stream and prefetches the first docid. Each next() moves that prefetched id into docid, fetches
 * the following one, and decodes sender, date, size and tags for mail messages. Long.MIN_VALUE
 * marks the end of the matches, and the posting stream is closed at that point. Analyzer is the
 * base for a thread that produces plugin output into a PluginOutputStream.
 */
package st.ata.mc.plugin.headers;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.error.AddressParseException;
import st.ata.mc.index.IndexIterator;
import st.ata.mc.index.PostingStream;
import st.ata.mc.plugin.PluginOutputStream;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.mc.search.ParsedQuery;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.AList;

public class HeaderStream {
  private static final Logger LOGGER = Logger.getLogger(HeaderStream.class.getName());

  /**
   * Bit values OR-ed into flags by next().
   */
  public static final int FL_HAS_ATTACHMENT = 0x0001;
  public static final int FL_READ = 0x0002;
  public static final int FL_PRI_HIGH = 0x0004;
  public static final int FL_PRI_LOW = 0x0008;
    
  private EmailAddressParser mParser = new EmailAddressParser();
  private Repository mRep;
  private PostingStream mPS;

  /**
   * Always one docid ahead of docid, so the stream is advanced before the current document is
   * loaded.
   */
  private long mNextDocid;

  // current headers

  public long docid;
  public AList alist;
  public boolean message;
  public String subject;
  public String senderDisplayName;
  public String senderAddress;
  public String account;
  public String status;
  public String category;
  public Date date;
  public int size;
  public int flags;

  public HeaderStream(Repository rep, String q) throws InterruptedException {

    mRep = rep;
    IndexIterator ii = rep.getIndexes();
    ParsedQuery pq = new ParsedQuery(q, new CaseFolderTokenListener(null));

    // compile query
    mPS = pq.compile(ii);
    mNextDocid = mPS.get();
  }

  public boolean next() throws InterruptedException, UnknownDocumentException {

    // Thread.interrupted clears the interrupt status, so a cancelled analyzer thread stops at its
    // next step.
    if (Thread.interrupted()) throw new InterruptedException();

    // Cleared first so values from the previous document do not carry over to one that sets fewer
    // fields.
    alist = null;
    message = false;
    account = null;
    senderAddress = null;
    senderDisplayName = null;
    subject = null;
    category = null;
    status = null;
    size = 0;
    flags = 0;
    docid = mNextDocid;

    // advance to the next matching docid.
    mNextDocid = mPS.next();
    // Long.MIN_VALUE is the posting stream's end marker.
    if (docid == Long.MIN_VALUE) {
      mPS.close();
      return false;
    }

    // load the summary of the current document.
    alist = mRep.getSummary(docid);

    String dt = alist.getString("Doctype");
    message = dt.equals("message/rfc822");
    // A document that is not a mail message still counts as a result, but only docid and alist are
    // filled.
    if (!message) return true;

    subject = alist.getString("Subject");
    String sender = alist.getString("Sender");

    AList[] parts;
    try {
      mParser.strangeNullAddresses = 0;
      // The parse-error counter is reset before each sender is parsed.
      parts = mParser.parseAddresses(sender);
    } catch (AddressParseException addre) {
      LOGGER.log(Level.SEVERE, "Bad address", addre);
      // A bad sender makes the document be treated as a non-message, so iteration goes on instead
      // of failing.
      message = false;
      return true;
    } 

    // Only the first parsed address is used as the sender.
    senderDisplayName = parts[0].getString("Display-Name");
    senderAddress = parts[0].getString("Address");

    date = alist.getDate("Date");

    size = alist.getInt("Size");

    String[] tags = alist.getStringArray("Tags");
    // Read is the default; a tag such as "$status_unread" clears FL_READ and sets status to
    // "unread", since the prefix is 8 characters.
    status = "read";
    flags |= FL_READ;
    for (int k = 0; k < tags.length; k++) {
      if (tags[k].startsWith("$status_")) {
        flags &= ~FL_READ;
        status = tags[k].substring(8);
      }
      if (tags[k].startsWith("$priority")) {
        // Any $priority tag other than $priority_low sets the high-priority bit.
        if (tags[k].startsWith("$priority_low")) {
          flags |= FL_PRI_LOW;
        } else {
          flags |= FL_PRI_HIGH;
        }
      } else if (tags[k].equals("has-attachment")) {
        flags |= FL_HAS_ATTACHMENT;
      } else if (tags[k].startsWith("$P_")) {
        // The 3-character prefix is dropped, e.g. "$P_work" gives account "work"; the last such
        // tag wins.
        account = tags[k].substring(3);
      }
    }
    return true;
  }

  public void close() {
    mPS.close();
  }
  
  /**
   * Subclasses put their work in doIt; run logs any failure except InterruptedException, which is
   * how a cancelled analyzer ends quietly.
   */
  public static abstract class Analyzer extends Thread {
    protected PluginOutputStream mOS;
    protected Repository mRep;
    protected String mQuery;

    public Analyzer(PluginOutputStream os,
                    Repository myRep, String query)
    {
      mOS = os;
      mRep = myRep;
      mQuery = query;
    }

    public void run() {
      try {
        doIt();
      } catch (Throwable e) {
        if (!(e instanceof InterruptedException)) {
          LOGGER.log(Level.SEVERE, "Unable to run header plugin", e);
        }
      }
    }

    abstract public void doIt() throws IOException, InterruptedException;
  };
}
