/*
 * Reads vCard files given as paths and offers their contacts as import items, while message
 * folders, accounts, SMTP servers and events all come back empty. The constructor sums the file
 * sizes into mTotalCardItemBytes. obtainContactFolders builds a single contact folder.
 * createCardIterator returns a CardIterator that parses every file up front and then turns one
 * contact at a time into an Item by writing it through the shared mISF stream factory. close()
 * closes that factory after the superclass has closed.
 */
package st.ata.mc.exim.vcf;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactField;
import st.ata.mc.contact.ContactImpl;
import st.ata.mc.contact.FieldValue;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.exim.ns.NetscapeLikeContactFolder;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;

public class VCFDatastoreReader extends FilesystemDatastoreReader
{
  private static final Logger LOGGER = Logger.getLogger(VCFDatastoreReader.class.getName());

  private final ISFactoryOutputStream mISF;
  private final String[] mVcards;


  public VCFDatastoreReader(final String[] vcards, OpNotifier notifier) {
    super(notifier, LOGGER);
    mVcards = vcards;
    mISF = new ISFactoryOutputStream();
    // Sets the inherited byte total from the file lengths, so two files of 300 and 500 bytes give
    // 800; a missing file adds 0, because File.length returns 0 for it.
    mTotalCardItemBytes = getTotalVCFSize();
  }

  private long getTotalVCFSize() {
    long vcardSize = 0;
    for (int i = 0; i < mVcards.length; i++) {
      vcardSize+= (new File(mVcards[i])).length();
    }
    return vcardSize;
  }

  protected ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder messageFolder) {
    return new EmptyIterator();
  }

  protected void obtainMessageFolders() {
   // Gives an empty folder array, so no messages are ever read.
   mItemContainers = new NetscapeLikeMessageFolder[0];
  }

  public String getDatastoreClient() {
    return "vcf";
  }

  // NOT SUPPORTED
  protected void obtainAccounts() {
    mAccounts = new Account[0];
  }

  // NOT SUPPORTED
  protected void obtainSmtpServers() {
    mSmtpServers = new SmtpServer[0];
  }


  // The item count is not computed; -1 is returned.
  public int getItemCount(boolean messages, boolean cards, boolean events) {
    return -1;
  }

  public void close() {
    super.close();
    try {
      // An IOException from closing the stream factory is dropped, so close never throws.
      mISF.close();
    } catch(IOException ioe) {}
  }

  protected void obtainContactFolders() {
    // Creates the only contact folder; newInstance gives the name "contact" common type 8, and the
    // contact file and directory are left null.
    NetscapeLikeContactFolder cvcfContact = VcfNLCF.newInstance("contact", null /*contact*/, null /*directory*/);

    mContactItemContainers = new NetscapeLikeContactFolder[] { cvcfContact };
  }

  protected ClosableIterator createCardIterator(NetscapeLikeContactFolder contact) {
    return new CardIterator(contact);
  }

  // no events to export.
  protected ClosableIterator createEventIterator() {
    return new EmptyIterator();
  }

  /**
   * Parses all cards in its constructor; after that it only serializes contacts. mRecords maps
   * each contact to its file's size as a string, and being a LinkedHashMap it keeps insertion
   * order. mNextResult holds the item that next() will return, and null means the iterator is
   * exhausted.
   */
  private class CardIterator implements ClosableIterator
  {
    private final ItemContainer mContactFolder;
    private HashMap mRecords;
    private Iterator mContactIterator;
    private Item mNextResult;

    public CardIterator(ItemContainer cf) {
      mContactFolder = cf;
      mRecords = new LinkedHashMap();
      VCFParser parser = new VCFParser();
      for (int i = 0; i < mVcards.length; i++) {
        try {
          // The same parser is reset onto each file in turn. An IOException skips the rest of that
          // file and is reported as a minor problem; cards already read from it stay in mRecords.
          parser.reset(mVcards[i]);
          VCard card;
          while ((card = parser.getNext()) != null) {
            Contact contact = new ContactImpl(card);
            // Tags each contact with CARD as its X-WPMAIL-CONTACTTYPE before it is stored.
            setVal(contact, "X-WPMAIL-CONTACTTYPE" ,new String[]{"CARD"});
            // This is the size of the whole file, not of the single card.
            long vcardSize = (new File(mVcards[i])).length();
            mRecords.put(contact, String.valueOf(vcardSize));
          }
        }catch(IOException e) {
          mNotifier.notifyMinorProblem(1, "vcard/contact", "Cannot import vcard ( " + mVcards[i] +")");
        }
      }
      // Cards come out in the order of the files and of the cards in them.
      mContactIterator = mRecords.keySet().iterator();
      try{
        parser.close();
      }catch(IOException e) {
        LOGGER.log(Level.SEVERE, "Unable to close contact parser", e);
      }
      // Loads the first item so hasNext is correct before next() is first called.
      internalNext();
    }

    /**
     * Appends one FieldValue holding vals to the named field; the field comes from the contact and
     * is cast to ContactField.
     */
    private void setVal(Contact contact, String name, String[] vals) {
        ContactField fld = (ContactField)contact.getContactField(name);
        FieldValue fval = new FieldValue();
        fval.setValue(vals);
        fld.add(fval);
    }

    public boolean hasNext() {
      return (mNextResult != null);
    }

    public Object next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      Object result = mNextResult;
      internalNext();
      return result;
    }

    /**
     * Serializes the next contact with writeDoc into mISF, and done() then supplies its stream and
     * byte count. If writing fails, the problem is reported and the loop goes on to the following
     * contact. mNextResult becomes null only when no contact is left.
     */
    private void internalNext() {
      while (mContactIterator.hasNext()) {
        Contact contact = (Contact)mContactIterator.next();
        try
        {
          SaveContactImporter.writeDoc(mISF, contact);
          ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
          String cardSize = (String)mRecords.get(contact);
          // setup Item
          int reporatbleSize = data.size;

          // The serialized byte count serves as both the size and the reportable size, and the
          // item belongs to this iterator's folder only.
          mNextResult = new Item("contact",
              data.in,
              data.size,
              new ItemContainer[] {mContactFolder},
              new String[0],
              new String[0],
              reporatbleSize);
              return;
        } catch (IOException e) {
          mNotifier.notifyMinorProblem(1, "vcard/contact", " Vcard reader cannot write contact");
        }
      }
      mNextResult = null;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Nothing to release here; the parser was closed in the constructor.
     */
    public void close() {}
  }

/**
 * {@code NetscapeLikeContactFolder} extended to include the
 * Eudora directory.
 *
 * @see         NetscapeLikeContactFolder
 */
private static class VcfNLCF extends NetscapeLikeContactFolder
{
  /**
   * Make a new {@code VcfNLCF}.
   *
   * @param      name          the name of the folder.
   * @param      contact       the contact file.
   * @param      parent        the parent,
   * @param      commontype    the common type.
   * @param      eudoraDirectory the Eudora directory.
   */
  private VcfNLCF(String name, File contact, VcfNLCF parent, int commontype, File eudoraDirectory )
  {
    super(parent, name, null, commontype);

    // The directory field comes from the superclass.
    directory = eudoraDirectory;

    if (name  != null)
    {
      this.contact = contact;
    }
    else
    {
      this.contact = null;
    }
  }

  /**
   * Returns a new {@code VcfNLCF}.
   *
   * @param      name        the name.
   * @param      contact     the contact file.
   * @param      directory   the Eudora directory.
   * @return     a new {@code VcfNLCF}.
   */
  private static VcfNLCF newInstance(String name, File contact, File directory)
  {
    return newInstance(name, contact, null, directory);
  }

  /**
   * Returns a new {@code VcfNLCF}.
   *
   * @param      name        the name.
   * @param      contact     the contact file.
   * @param      parent      the parent
   * @param      directory   the Eudora directory.
   * @return     a new {@code VcfNLCF}.
   */
  public static VcfNLCF newInstance(String name, File contact, VcfNLCF parent,
        File directory)
  {
      int commontype = 0;

      // Only a name equal to "contact", ignoring case, gets common type 8; every other name gets
      // 0.
      if (name.equalsIgnoreCase("contact"))
      {
            commontype = 8;
      }

      return new VcfNLCF (name, contact, parent, commontype, directory);
  }
}

}
