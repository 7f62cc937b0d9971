/*
 * Reads contacts from one CSV file as a datastore whose messages, accounts, SMTP servers and
 * events are all empty. A single contact folder wraps the CSV file. CardIterator parses it row by
 * row with CSVParser, using the import and export mappings. Each Contact is written as a document
 * through the shared ISFactoryOutputStream and yielded as an Item. The file's byte length is
 * stored as mTotalCardItemBytes, and the stream factory is closed with the reader.
 */
package st.ata.mc.exim.csv;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.contact.Contact;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.exim.ns.NetscapeLikeContactFolder;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;

public class CSVDatastoreReader extends FilesystemDatastoreReader {
  
  /**
   * One factory shared by every card iterator; each contact is written into it and taken out with
   * done() before the next is written.
   */
  private final ISFactoryOutputStream mISF;
  private final String mCSVFilePath;
  /**
   * Kept as text and parsed when each iterator starts; non-numeric text falls back to skipping no
   * rows.
   */
  private final String mSkipRows;
  private final AList mMappings;
  private final AList mWPMailMap;
  
  private static final Logger LOGGER = Logger.getLogger(CSVDatastoreReader.class.getName());
  
  public CSVDatastoreReader(AList params, OpNotifier notifier) {
    super(notifier, LOGGER);
    mMappings = params.getAList("import-format");
    mCSVFilePath = params.getString("absolute-path");
    mSkipRows = params.getString("skip-rows");
    mWPMailMap = params.getAList("export-format");
    mISF = new ISFactoryOutputStream();
    
    // File.length gives 0 for a missing file, so the total is then zero.
    mTotalCardItemBytes = getTotalCSVSize();
  }
  
  private long getTotalCSVSize() {
    File csvFile = new File(mCSVFilePath);
    return csvFile.length();
  }

  protected ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder messageFolder) {
    return new EmptyIterator();
  }

  protected void obtainMessageFolders() {
    mItemContainers = new NetscapeLikeMessageFolder[0];
  }
  
  public String getDatastoreClient() {
    return "csv";
  }

  protected void obtainAccounts() {
    mAccounts = new Account[0];
  }

  protected void obtainSmtpServers() {
    mSmtpServers = new SmtpServer[0];
  }

  public int getItemCount(boolean messages, boolean cards, boolean events) {
    // -1 is returned for every combination of flags; the contact count is not computed in advance.
    return -1;
  }

  public void close() {
    super.close();
    try {
      mISF.close();
    } catch (IOException ioe) {
    }
  }

  protected void obtainContactFolders() {
    // The child file is null and the CSV file is stored as the folder's directory; the name
    // "contact" gives it common type 8.
    NetscapeLikeContactFolder euContact = CsvNLCF.newInstance("contact", 
        null, 
        new File(mCSVFilePath));
    mContactItemContainers = new NetscapeLikeContactFolder[] { euContact } ;
  }
  
  protected ClosableIterator createCardIterator(NetscapeLikeContactFolder contact) {
    return new CardIterator(contact);
  }
  
  protected ClosableIterator createEventIterator() {
    return new EmptyIterator();
  }
  
  /**
   * Keeps one item read ahead: internalNext fills mNextResult, so hasNext is a null check and next
   * hands back the held item and then reads the following one.
   */
  private class CardIterator implements ClosableIterator {

    private final ItemContainer mContactFolder;
    private final CSVParser mParser;
    
    private Item mNextResult;
    
    public CardIterator(ItemContainer cf) {
      mContactFolder = cf;
      mParser = new CSVParser(mMappings, mWPMailMap);
      int skipRows = 0;
      try {
        skipRows = Integer.parseInt(mSkipRows);
      } catch(NumberFormatException nfe) {
        LOGGER.info("Invalid skip row. Importing from very first line of the csv file");
      }
      try {
        // A failed reset is reported as a minor problem and construction still goes on to
        // internalNext.
        mParser.reset(mCSVFilePath, skipRows);
      } catch(IOException ioe) {
        mNotifier.notifyMinorProblem(1, "csv/init", "Cannot import contact");
      }
      
      // Reading ahead here makes hasNext correct before the first call to next.
      internalNext();
    }

    public boolean hasNext() {
      return mNextResult != null;
    }

    public Object next() {
      if (! hasNext()) throw new NoSuchElementException();

      Object result = mNextResult;
      internalNext();
      return result; 
    }

    private void internalNext() {
          // Rows whose reading or writing throws IOException are each reported as a minor problem
          // and skipped, until a contact is produced or the parser has no more rows.
          while(mParser.hasMore()) {
            try {
              Contact contact = mParser.getNextContact();
              
              SaveContactImporter.writeDoc(mISF, contact);
              
              ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
              // The Item holds the serialised stream and its byte size, the one contact folder,
              // two empty string arrays and the parser's reportable size for this contact.
              mNextResult = new Item("contact", data.in, data.size, 
                  new ItemContainer[] { mContactFolder }, new String[0], new String[0], 
                  mParser.getReportableContactSize());
              return;
            } catch (IOException ioe) {
              mNotifier.notifyMinorProblem(1, "csv/contact", "Could not read contact data");
            }
          }
          // Null marks the end for hasNext.
          mNextResult = null;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
    
    public void close() {
      mParser.close();
    }
  }
  
  /**
   * The directory holds the CSV file, and the contact file is set only when a child name is given.
   */
  private static class CsvNLCF extends NetscapeLikeContactFolder {
    private CsvNLCF(String childName, File childContactFile, CsvNLCF parent, int commontype, File eudoraDirectory) {
      super(parent, childName, null, commontype);
      directory = eudoraDirectory;
      if (childName != null) {
        contact = childContactFile;
      } else {
        contact = null;
      }
    }
    
    private static CsvNLCF newInstance(String childName, File childContactFile, File eudoraDirectory) {
      return newInstance(childName, childContactFile, null, eudoraDirectory);
    }
    
    public static CsvNLCF newInstance(String childName, File childContactFile, CsvNLCF parent, File eudoraDirectory) {
      // 8 is the common type of a contact folder
      final int commontype = 
        childName.equalsIgnoreCase("contact") ? 8 :
        0;
      
      return new CsvNLCF(childName, childContactFile, parent, commontype, eudoraDirectory);
    }
  }
}
