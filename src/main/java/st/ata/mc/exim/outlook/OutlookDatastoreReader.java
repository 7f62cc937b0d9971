/*
 * Reads an Outlook store through a native MAPI wrapper and turns its accounts, SMTP servers,
 * folders, messages, contacts and calendar events into the importer's common types. Settings
 * arrive in an AList, and the constructor applies the ignore list at once. The first call that
 * needs store data runs initialize, which hands the settings and chosen item kinds to the native
 * layer and caches the info it returns: the folder tree, counts and sizes. obtainMessageFolders
 * builds ItemContainers from that info. The inner iterator then pulls one native document at a
 * time, writes it through a shared ISFactoryOutputStream as mbox, contact or calendar data, and
 * wraps the bytes in an Item placed in the matching folder. close ends the native session.
 */
package st.ata.mc.exim.outlook;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.io.SXConfig;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.calendar.Event;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.BasicDatastoreReader;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.MBoxWriter;
import st.ata.mc.exim.SaveCalImporter;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.exim.ns.NetscapeLikeContactFolder;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;
import st.ata.util.HashtableAList;
import st.ata.util.X;

/**
 * Accounts and SMTP servers come straight from the input AList, while folders, counts and items
 * need the native scan done by initialize. The iterator expects obtainMessageFolders and
 * obtainContactFolders to have already filled mItemContainers and mContactItemContainers.
 */
public class OutlookDatastoreReader extends BasicDatastoreReader {
  private static final Logger LOGGER = Logger
      .getLogger(OutlookDatastoreReader.class.getName());

  /**
   * Caller-supplied settings: destination root, store path, default-store flag, folder selection,
   * ignore list and account entries.
   */
  private AList mInputList;

  /**
   * Shared output buffer. Each item is written into it and collected with done(), which hands back
   * the stream and its size, so items are produced strictly one after another.
   */
  private ISFactoryOutputStream mISF;

  private final MapiImplWrapper mMapiImpl;

  private final String mRootDestFolder;

  private final String mPathToPSTfile;

  /**
   * Cut-off in milliseconds, sent to the native layer in seconds; it stays 0 in this class.
   */
  private long mAfterTime;

  /**
   * Path of the folder the iterator last resolved from a document's folder tag; reset to empty
   * whenever an iterator is created.
   */
  private String mCurFullPath;

  /**
   * Cached result of the native scan. It is null until initialize runs and is assigned before the
   * attempt, so a failed scan is not retried by a later call.
   */
  private AList mOutlookInitInfo;

  /**
   * Import switches, all on until an import-ignore entry turns one off in loadImportTypes.
   */
  private boolean mImportMessages = true;

  private boolean mImportContacts = true;

  private boolean mImportAccounts = true;

  private boolean mImportRules = true;

  private boolean mImportFolders = true;

  private boolean mImportCalendar = true;

  /** Indices are passed to the native layer as item types */
  private final static String[] ITEM_TYPES = { "MESSAGES", "CALENDAR",
      "CONTACTS", "TASKS", "JOURNAL", "NOTES", };

  static {
    // Loaded once when the class is initialized; if the library cannot be found the JVM throws
    // UnsatisfiedLinkError and the class cannot be used.
    System.loadLibrary("mcoutlook");
  }

  /**
   * Reads the destination root and store path once, so later changes to those keys in alist are
   * not seen. The ignore list is applied before any scan, so initialize sends only the wanted item
   * kinds.
   */
  OutlookDatastoreReader(AList alist, MapiImplWrapper mapiImpl, OpNotifier notifier) {
    super(notifier, LOGGER);
    mInputList = alist;
    mISF = new ISFactoryOutputStream();
    mMapiImpl = mapiImpl;
    mRootDestFolder = mInputList.getString("Root-Folder");
    mPathToPSTfile = mInputList.getString("Mbox-Filename");
    mAfterTime = 0;
    mCurFullPath = "";

    loadImportTypes(); // handle the ignore list
  }

  public String getDatastoreClient() {
    return "ol";
  }

  /**
   * Builds mAccounts from the input account entries. An entry whose imap-server is a string
   * becomes an IMAP account; otherwise one whose pop-server is a string becomes a POP3 account;
   * any other entry is skipped. With no account array the result is an empty array, never null.
   */
  public void obtainAccounts() {
    AList[] acc = mInputList.getType("accounts") == 129 ? mInputList
        .getAListArray("accounts") : null;

    mAccounts = new Account[0];
    if (acc != null) {
      ArrayList al = new ArrayList();
      for (int i = 0; i < acc.length; i++) {
        AList list = acc[i];
        Account a = new Account();

        // IMAP is tested first, so an entry holding both server keys becomes an IMAP account.
        if (list.getType("imap-server") == AList.T_STRING) {
          a.type = "imap";
          a.hostname = list.getString("imap-server");
          a.port = list.getInt("imap-port");
          a.isSecure = list.getInt("imap-ssl") != 0;
          a.username = list.getString("imap-id");
          a.displayName = list.getString("display-name");
          a.name = list.getString("name");
          a.organization = list.getString("organization");
          a.replyTo = list.getString("reply-to");
          // A zero delete setting means messages are kept on the server.
          a.leaveOnServer = list.getInt("delete") == 0;
          a.rememberPassword = list.getInt("remember-password") != 0;
          a.checkInterval = list.getInt("check-interval");
          a.checkAtStartup = list.getInt("check-at-startup") != 0;
          a.specificSmtpServerEnabled = list.getInt("specific-smtp-enabled") != 0;
          a.specificSmtpServer = list.getString("specific-smtp-server");
          al.add(a);
        } //end if
        else if (list.getType("pop-server") == AList.T_STRING) {
          a.type = "pop3";
          a.hostname = list.getString("pop-server");
          a.port = list.getInt("pop-port");
          a.isSecure = list.getInt("pop-ssl") != 0;
          a.username = list.getString("pop-id");
          a.displayName = list.getString("display-name");
          a.name = list.getString("name");
          a.organization = list.getString("organization");
          a.replyTo = list.getString("reply-to");
          a.leaveOnServer = list.getInt("delete") == 0;
          a.removeMessageFromServer = list
              .getInt("remove-message-from-server") != 0;
          a.removeMessageAfter = list.getInt("remove-message-after");
          a.deleteOnDelete = list.getInt("delete-on-delete") != 0;
          a.rememberPassword = list.getInt("remember-password") != 0;
          a.checkInterval = list.getInt("check-interval");
          a.checkAtStartup = list.getInt("check-at-startup") != 0;
          a.specificSmtpServerEnabled = list.getInt("specific-smtp-enabled") != 0;
          a.specificSmtpServer = list.getString("specific-smtp-server");
          a.directory = null;
          al.add(a);
        } //end if
      } //end for
      Account[] a = new Account[al.size()];
      al.toArray(a);
      mAccounts = a;
    } //end if
  }

  /**
   * Collects the entries of the same accounts array whose type is smtp-server, skipping the rest;
   * none is marked default.
   */
  public void obtainSmtpServers() {
    mSmtpServers = new SmtpServer[0];
    AList[] acc = mInputList.getType("accounts") == 129 ? mInputList
        .getAListArray("accounts") : null;

    if (acc != null) {
      ArrayList al = new ArrayList();
      for (int i = 0; i < acc.length; i++) {
        AList list = acc[i];
        if (list.getString("type").equals("smtp-server")) {
          SmtpServer s = new SmtpServer();
          s.name = list.getString("name");
          s.port = list.getInt("smtp-port");
          s.isDefault = false;
          s.isSecure = list.getInt("smtp-ssl") != 0;
          s.isAuthenticated = list.getInt("smtp-authentication-required") != 0;
          s.username = list.getString("smtp-user-name");
          al.add(s);
        } //end if
      } //end for
      SmtpServer[] ss = new SmtpServer[al.size()];
      al.toArray(ss);
      mSmtpServers = ss;
    } //end if

  }

  /**
   * All contacts go to one top-level folder named contact, with no backing file or directory;
   * internalNext attaches every contact Item to this array.
   */
  protected void obtainContactFolders() {
    NetscapeLikeContactFolder olContact = OutlookNLCF.newInstance("contact",
        null, null);

    mContactItemContainers = new NetscapeLikeContactFolder[] { olContact };
  }

  /**
   * Runs the native scan if needed, then rebuilds the folder tree from its folders array. Each
   * entry names its parent by index into the same array, -1 for a top-level folder, so parents
   * must come first. For example, entries [Inbox(-1), Work(0)] make Work a child of Inbox. Without
   * a folders array the result is empty.
   */
  public void obtainMessageFolders() throws DatastoreReader.FatalReaderException {
    initialize();

    mItemContainers = new ItemContainer[0];
    if (mOutlookInitInfo.getType("folders") == 129) {
      AList[] folders = mOutlookInitInfo.getAListArray("folders");
      ArrayList mf = new ArrayList();
      for (int i = 0; i < folders.length; i++) {
        AList f = folders[i];
        int p = f.getInt("parent");
        // Guards mf.get(p): an index not earlier than i would not yet exist in mf.
        X.check(p < i);
        ItemContainer parent = p != -1 ? (ItemContainer) mf.get(p) : null;
        String outlookFolderName = f.getString("name");
        String initialLogicalName = f.getString("logical-name");
        String type = f.getString("type");
        // Maps the native name, logical name and type to the shared folder type code.
        int commontype = OutlookFolder.outlookFolderNameToCommon(
            outlookFolderName, initialLogicalName, type);
        mf.add(new OutlookFolder(parent, outlookFolderName, null, commontype));
      } //end for

      mItemContainers = new ItemContainer[mf.size()];
      mf.toArray(mItemContainers);
    } //end if
  }

  /**
   * Only messages have a count. Asking without messages returns -1, even if cards or events are
   * requested, and no scan is run.
   */
  public int getItemCount(boolean messages, boolean cards, boolean events)
      throws DatastoreReader.FatalReaderException {
    if (messages) {
      initialize();
      return mOutlookInitInfo.getInt("messages-count");
    }
    return -1;
  }

  /**
   * Any requested kind returns the single total-size value from the scan, the same whichever kinds
   * are asked for; when none is requested the result is -1 and no scan is run.
   */
  public long getItemBytes(boolean messages, boolean cards, boolean events)
      throws DatastoreReader.FatalReaderException {
    if ((messages) || (cards) || (events)) {
      initialize();
      return mOutlookInitInfo.getInt("total-size");
    }
    return -1;
  }

  /**
   * The three flags only decide between a real and an empty iterator; which kinds the real one
   * yields is set by the import switches. Creating it prefetches the first item, so the native
   * scan must already have run.
   */
  public ClosableIterator getItems(boolean messages, boolean cards,
      boolean events) {
    if ((messages) || (cards) || (events)) {
      return new OutlookMessageIterator();
    }
    return new EmptyIterator();
  }

  /**
   * Ends the native session that nextDoc reads from.
   */
  public void close() {
    mMapiImpl.done();
  }

  //cancellation is signalled by interrupting the reading thread
  private boolean isCancelled() {
    return Thread.currentThread().isInterrupted();
  }

  /**
   * Contact folder that carries a directory and a contact file; in this reader it is created with
   * both null.
   */
  private static class OutlookNLCF extends NetscapeLikeContactFolder {
    private OutlookNLCF(String childName, File childContactFile,
        OutlookNLCF parent, int commontype, File outlookDir) {
      super(parent, childName, null, commontype);
      directory = outlookDir;
      // A contact file is kept only for a named folder.
      if (childName != null)
        contact = childContactFile;
      else
        contact = null;
    }

    /**
     * Top-level shortcut that passes a null parent.
     */
    private static OutlookNLCF newInstance(String childName,
        File childContactFile, File outlookDir) {
      return newInstance(childName, childContactFile, null, outlookDir);
    }

    /**
     * A name equal to contact, ignoring case, gets common type 8; any other name gets 0.
     */
    public static OutlookNLCF newInstance(String childName,
        File childContactFile, OutlookNLCF parent, File outlookDir) {
      int commontype = 0;
      if (childName.equalsIgnoreCase("contact"))
        commontype = 8;
      return new OutlookNLCF(childName, childContactFile, parent, commontype,
          outlookDir);
    }
  }

  /**
   * Runs the native scan at most once per reader. On failure it saves the returned info to
   * test-init-failed.csx, reports a major problem and throws FatalReaderException carrying the
   * notifier's result. Every path that does not throw returns null.
   */
  private Object initialize() throws DatastoreReader.FatalReaderException {
    if (mOutlookInitInfo == null) {
      mOutlookInitInfo = new HashtableAList();
      boolean success = initialize(mOutlookInitInfo);
      if (!success) {
        String msg = "Failed to initialise Outlook module : "
            + mOutlookInitInfo.getString("message");
        new SXConfig().setConfig("test-init-failed.csx", mOutlookInitInfo);
        Object note = mNotifier.notifyMajorProblem(0, "outlook",
                msg);
        throw new DatastoreReader.FatalReaderException(note);
      } //end if
    } //end if

    return null;
  }

  private boolean importMessages() {
    return mImportMessages;
  }

  private boolean importContacts() {
    return mImportContacts;
  }

  private boolean importCalendar () {
    return mImportCalendar;
  }

  /**
   * Linear lookup of a kind's index in ITEM_TYPES; for example CALENDAR gives 1 and an unknown
   * name gives -1.
   */
  private static int getItemType(String type) {
    for (int i = 0; i < ITEM_TYPES.length; i++) {
      if (ITEM_TYPES[i].equals(type)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Fills initInfo with the request and calls the native init. The same list is read afterwards
   * for folders, messages-count and total-size, so init must add those results to it.
   */
  private boolean initialize(AList initInfo) {
    LOGGER.info("Initializing Outlook module...");
    initInfo.putString("Root-Folder", mRootDestFolder);
    initInfo.putString("Mbox-Filename", mPathToPSTfile);
    // Milliseconds to whole seconds; for example 1,500,000 ms gives 1500. With mAfterTime at 0 the
    // value sent is 0.
    initInfo.putInt("after-date", (int) (mAfterTime / 1000));
    // A default value of 1 selects the default store. Otherwise a root-folder list is sent if
    // present, and failing that the entryid and storeid pair.
    boolean isDefault = mInputList.getInt("default") == 1;
    initInfo.putInt("default", mInputList.getInt("default"));
    if (!isDefault) {
      if (mInputList.getType("root-folder") != 0) {
        initInfo
            .putStringArray("root-folder", mInputList.getStringArray("root-folder"));
      } else {
        initInfo.putString("entryid", mInputList.getString("entryid"));
        initInfo.putString("storeid", mInputList.getString("storeid"));
      } //end else
    } //end if

    // Kinds are sent in a fixed order: contacts, messages, calendar. With all three on the array
    // is [2, 0, 1]; with contacts ignored it is [0, 1].
    ArrayList types = new ArrayList();
    if (importContacts()) {
      types.add(new Integer(getItemType("CONTACTS")));
    }
    if (importMessages()) {
      types.add(new Integer(getItemType("MESSAGES")));
    }
    if (importCalendar()) {
      types.add(new Integer(getItemType("CALENDAR")));
    }    

    int[] importTypes = new int[types.size()];
    for (int i = 0; i < importTypes.length; i++) {
      importTypes[i] = ((Integer) types.get(i)).intValue();
    }
    initInfo.putIntArray("ImportTypes", importTypes);
    initInfo.putInt("NewVersion", 1);
    mNotifier.notifyMajorStep("Scanning outlook store....");
    // The notifier is cast to a progress listener, so it must implement ProtocolProgressListener
    // or a ClassCastException is thrown. An init result of -1 means failure.
    if (mMapiImpl.init(initInfo, (ProtocolProgressListener) mNotifier,
        LOGGER) == -1) {
      return false;
    }
    return true;
  }

  /**
   * When getType reports 133, the entries are read with getStringArray and each one turns off a
   * switch: accounts, folders, messages, contacts or calendar by name. Any other entry counts as
   * rules, which X.check then requires it to be. Duplicate entries just clear the same switch
   * again. For any other type code, X.check requires it to be 0 and uses the code as its message.
   */
  void loadImportTypes() {
    int type = mInputList.getType("import-ignore");
    if (type == 133) {
      String[] importIgnore = mInputList.getStringArray("import-ignore");
      for (int i = 0; i < importIgnore.length; i++) {
        X.check((importIgnore[i] != null));
        if (importIgnore[i].equals("accounts")) {
          LOGGER.info("User specified no account import");
          mImportAccounts = false;
        } else if (importIgnore[i].equals("folders")) {
          LOGGER.info("User specified no folder import");
          mImportFolders = false;
        } else if (importIgnore[i].equals("messages")) {
          LOGGER.info("User specified no message import");
          mImportMessages = false;
        } else if (importIgnore[i].equals("contacts")) {
          LOGGER.info("User specified no contacts to import");
          mImportContacts = false;
        } else if (importIgnore[i].equals("calendar")) {
          LOGGER.info("User specified no calendar to import");
          mImportCalendar = false;
        }
        else {
          LOGGER.info("User specified no rule import");
          X.check(importIgnore[i].equals("rules"));
          mImportRules = false;
        } //end else if
      } //end for
    } //end if
    else {
      X.check(type == 0, type + "");
    }

  }

  /**
   * Hook run when next sees cancellation; it does nothing.
   */
  private void cancelled() {
    return;
  }

  /**
   * Iterator that stays one item ahead: mNextResult holds the next Item. A null there means the
   * stream has ended, whether because documents ran out, an I/O error occurred or the thread was
   * cancelled.
   */
  private class OutlookMessageIterator implements ClosableIterator {
    private Object mNextResult;

    /**
     * Folder that message and calendar Items are placed in. It is null until a folder tag
     * resolves, and becomes null again when a tag matches no container.
     */
    private ItemContainer mCurFolder = null;

    /**
     * Resetting mCurFullPath makes the first tagged document resolve its folder afresh.
     */
    public OutlookMessageIterator() {
      mCurFullPath = "";
      mNextResult = internalNext();
    }

    /**
     * Returns null when nextDoc reports -1 or when an IOException is caught; a document no branch
     * builds an Item for is skipped.
     */
    private Object internalNext() {
      Object result = null;
      // Documents of a kind that is not imported (tasks, journal, notes, or a kind left out) are
      // passed over.
      for (AList list = new HashtableAList(); mMapiImpl.nextDoc(list) != -1; list = new HashtableAList()) {
        try {
          // Categories default to an empty array, so every Item gets a non-null list.
          String[] categories = new String[0];
          if (list.getObject("Categories") != null) {
            categories = list.getStringArray("Categories");
          } //end if
          // Only the first folder tag is used. The folder is looked up again only when the tag
          // differs from mCurFullPath, and the returned path is stored back into the field.
          if ((importMessages() || importCalendar()) && list.getType("ftags") != 0) {
            String[] folderName = list.getStringArray("ftags");
            if (!mCurFullPath.equals(folderName[0]))
              mCurFullPath = setCurFolder(folderName[0], mCurFullPath);

          }
          // ItemType indexes ITEM_TYPES, so the native layer must report a value from 0 to 5.
          if (importContacts()
              && ITEM_TYPES[list.getInt("ItemType")].equals("CONTACTS")) {
            Contact contact = buildContact(list);
            // Each branch writes into mISF and then calls done() to take that Item's bytes and
            // size before the next document is written.
            SaveContactImporter.writeDoc(mISF, contact);
            ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
            result = new Item("contact", data.in, data.size, mContactItemContainers,
                categories, new String[0]);
          } else if (importMessages()
              && ITEM_TYPES[list.getInt("ItemType")].equals("MESSAGES")) {
            MBoxWriter writer = new MBoxWriter(mISF);
            // The size reported by the native layer is passed on alongside the written byte count
            // data.size.
            int reportSize = list.getInt("size");
            writer.writeDoc(list, false, 1);
            String[] tags = list.getStringArray("tags");
            ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
            // A message goes into the folder resolved from its tags, which may be null when no tag
            // matched.
            result = new Item("message/rfc822", data.in, data.size, new ItemContainer[] { mCurFolder }, categories, tags, reportSize);
          } else if (importCalendar()
              && ITEM_TYPES[list.getInt("ItemType")].equals("CALENDAR")) {
            // Tags are kept in a set, so a category present both on the document and in the event
            // appears once.
            Set tags = new HashSet();
            Event ev = getCalEvent(list);
            for (int i = 0;i < categories.length; i++) {
              tags.add(categories[i]);
            }
            // When parsing fails no event data is written, but an Item is still built from
            // whatever done() returns.
            if (ev != null) {
              SaveCalImporter.writeDoc(mISF, ev);
              String[] t = ev.getWPMailCategories();
              for (int i = 0; t != null && i < t.length; i++) 
                tags.add(t[i]);
            } //end if
            ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
            // For calendar Items the merged set goes in the categories slot, and the tag slot is
            // empty.
            result = new Item("calendar", data.in, data.size, new ItemContainer[] { mCurFolder }, (String[]) tags.toArray(new String[tags.size()]), new String[0]);
          } //end else if
        } catch (IOException e) {
          // An I/O error ends iteration: returning null leaves mNextResult null, so hasNext then
          // returns false.
          mNotifier.notifyMinorProblem(1, "outlook/messages", "Error processing message", e);
          return null;
        }
        if (result != null) {
          return result;
        } //end if
      } //end for
      return null;
    }

    /**
     * Finds the container for a folder tag by matching path suffixes. A candidate's name must end
     * the slash-prefixed tag. Its ancestors' names are then prepended one by one while the joined
     * path still ends the tag, and it is chosen only when the joined path equals the tag exactly.
     * For tag A/B the search text is /A/B: B under A under a top folder with an empty name joins
     * to /A/B and matches, while B under C stops at C/B. The parameter hides the field, and the
     * caller stores the returned path.
     */
    private String setCurFolder(String name, String mCurFullPath) {
      assert mItemContainers != null;
      if (mCurFolder == null || !name.equals(mCurFullPath)) {
        // Clearing first means a failed search leaves no folder, not the previous one, and the
        // passed path is returned unchanged.
        mCurFolder = null;
        name = "/" + name; //add /
        for (int i = 0; mCurFolder == null && i < mItemContainers.length; i++) {
          if (name.endsWith("/" + mItemContainers[i].name)
              || name.equals(mItemContainers[i].name)) { // possible
            String fullName = mItemContainers[i].name;
            ItemContainer parentFolder = mItemContainers[i].parent;
            do {
              if (parentFolder != null) {
                fullName = parentFolder.name + "/" + fullName;
                if (name.endsWith("/" + fullName) || name.equals(fullName)) { // yup, descend
                  parentFolder = parentFolder.parent;
                } //end if
                else {
                  break;
                } //end else
              } //end if
              else if (fullName.equals(name)) { //finished 
                mCurFolder = mItemContainers[i];
                mCurFullPath = fullName;
              } //end else if
              else { //false positive
                break;
              } //end else
            } while (mCurFolder == null);
          } //end if 
        } //end for
      } //end if
      return mCurFullPath;
    }

    /**
     * Nothing to release here; the native session is ended by the reader's close.
     */
    public void close() {
    }

    public boolean hasNext() {
      return mNextResult != null;
    }

    /**
     * Returns the prefetched Item and fetches the one after it, so a native read happens inside
     * this call; synchronized keeps two callers from taking the same item.
     */
    public synchronized Object next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      } //end if
      // isInterrupted() does not clear the flag. A cancelled call returns null and clears
      // mNextResult, so hasNext() then returns false.
      if (!isCancelled()) {
        Object result = mNextResult;
        mNextResult = null;
        mNextResult = internalNext();

        return result;
      } //end if
      else {
        cancelled();
        mNextResult = null;
        return null;
      } //end else
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Turns one native contact document into a Contact. IPM.Contact gives a card with names,
     * addresses, phones, organization, birthday, emails, web pages and note. IPM.DistList gives a
     * list with its member addresses. Any other message class gives a Contact built with nothing
     * set.
     */
    private Contact buildContact(AList list) {
      ContactBuilder builder = new ContactBuilder();

      if (list.getString("MessageClass").equals("IPM.Contact")) {
        builder.setVal("X-WPMAIL-CONTACTTYPE", null, null,
            new String[] { "CARD" });

        // Empty name parts are passed as null, in the order last, first, middle, title, suffix.
        builder.setName(list.getString("LastName").equals("") ? null : list
            .getString("LastName"), list.getString("FirstName").equals("") ? null
            : list.getString("FirstName"),
            list.getString("MiddleName").equals("") ? null : list
                .getString("MiddleName"),
            list.getString("Title").equals("") ? null :
            list.getString("Title"), 
            list.getString("Suffix").equals("") ? null :
            list.getString("Suffix"));

        builder.setVal("FN", new String[0], null, new String[] { list
            .getString("FullName") });

        builder.setVal("NICKNAME", null, null,
            new String[] { list.getString("NickName") });

        String streetAddress = list.getString("HomeAddressStreet").equals("") ? null
            : list.getString("HomeAddressStreet");

        // Post office box, street, city, state, postal code and country follow the same
        // empty-to-null rule; the street also goes through ContactBuilder.normalize, as the note
        // does.
        builder.setAddress(new String[] { "HOME", "QUOTED-PRINTABLE" }, list
            .getString("HomeAddressPostOfficeBox").equals("") ? null : list
            .getString("HomeAddressPostOfficeBox"),
            null, ContactBuilder.normalize(streetAddress),
            list.getString("HomeAddressCity").equals("") ? null : list
                .getString("HomeAddressCity"),
            list.getString("HomeAddressState").equals("") ? null : list
                .getString("HomeAddressState"),
            list.getString("HomeAddressPostalCode").equals("") ? null : list
                .getString("HomeAddressPostalCode"),
            list.getString("HomeAddressCountry").equals("") ? null : list
                .getString("HomeAddressCountry"));

        streetAddress = list.getString("BusinessAddressStreet").equals("") ? null
            : list.getString("BusinessAddressStreet");
        builder.setAddress(new String[] { "WORK", "QUOTED-PRINTABLE" }, list
            .getString("BusinessAddressPostOfficeBox").equals("") ? null : list
            .getString("BusinessAddressPostOfficeBox"),
            null, ContactBuilder.normalize(streetAddress),
            list.getString("BusinessAddressCity").equals("") ? null : list
                .getString("BusinessAddressCity"),
            list.getString("BusinessAddressState").equals("") ? null : list
                .getString("BusinessAddressState"),
            list.getString("BusinessAddressPostalCode").equals("") ? null : list
                .getString("BusinessAddressPostalCode"),
            list.getString("BusinessAddressCountry").equals("") ? null : list
                .getString("BusinessAddressCountry"));

        // Phone values are passed as given, empty ones included, with one setVal per type; work
        // and home take two numbers each.
        builder.setVal(
            "TEL",
            new String[] { "WORK" },
            null,
            new String[] { list.getString("BusinessTelephoneNumber"),
                list.getString("Business2TelephoneNumber") });

        builder.setVal(
            "TEL",
            new String[] { "HOME" },
            null,
            new String[] { list.getString("HomeTelephoneNumber"),
              list.getString("Home2TelephoneNumber") });

        builder.setVal("TEL", new String[] { "WORK", "FAX" }, null,
            new String[] { list.getString("BusinessFaxNumber") });

        builder.setVal("TEL", new String[] { "HOME", "FAX" }, null,
            new String[] { list.getString("HomeFaxNumber") });
        
        builder.setVal("TEL", new String[] { "PAGER" }, null,
                new String[] { list.getString("PagerNumber") });

        builder.setVal("TEL", new String[] { "CELL" }, null,
            new String[] { list.getString("MobileTelephoneNumber") });

        // One map serves every other-type number. Only its comment key is replaced before each
        // call, so each call carries its own number's label at that moment.
        Map map = new HashMap();
        map.put("TYPE", "X-WPMAIL-OTHER");
        map.put("X-WPMAIL-COMMENT", "Car Telephone Number");
        builder.setVal("TEL", null, map,
            new String[] { list.getString("CarTelephoneNumber") });

        map.put("X-WPMAIL-COMMENT", "Other Telephone Number");
        builder.setVal("TEL", null, map,
            new String[] { list.getString("OtherTelephoneNumber") });

        map.put("X-WPMAIL-COMMENT", "Radio Telephone Number");
        builder.setVal("TEL", null, map,
            new String[] { list.getString("RadioTelephoneNumber") });

        map.put("X-WPMAIL-COMMENT", "TTY/TDD Telephone Number");
        builder.setVal("TEL", null, map,
            new String[] { list.getString("TTYTDDTelephoneNumber") });

        map.put("X-WPMAIL-COMMENT", "Assistant Telephone Number");
        builder.setVal("TEL", null, map,
            new String[] { list.getString("AssistantTelephoneNumber") });

        map.put("X-WPMAIL-COMMENT", "Callback Telephone Number");
        builder.setVal("TEL", null, map,
            new String[] { list.getString("CallbackTelephoneNumber") });

        map.put("X-WPMAIL-COMMENT", "Company main Telephone Number");
        builder.setVal("TEL", null, map,
            new String[] { list.getString("CompanyMainTelephoneNumber") });

        map.put("X-WPMAIL-COMMENT", "Primary Telephone Number");
        builder.setVal("TEL", null, map,
            new String[] { list.getString("PrimaryTelephoneNumber") });

        map.put("X-WPMAIL-COMMENT", "Telex Number");
        builder.setVal("TEL", null, map,
            new String[] { list.getString("TelexNumber") });

        map.put("X-WPMAIL-COMMENT", "ISDN Number");
        builder.setVal("TEL", null, map,
            new String[] { list.getString("ISDNNumber") });

        map.put("X-WPMAIL-COMMENT", "Other Fax Number");
        builder.setVal("TEL", null, map,
            new String[] { list.getString("OtherFaxNumber") });

        builder.setVal("TITLE", new String[] {}, null, new String[] { list
            .getString("JobTitle") });

        String company = list.getString("CompanyName").trim();
        company = company == null ? "" : company;
        String dept = list.getString("Department").trim();
        dept = dept == null ? "" : dept;
        builder.setVal("ORG", new String[0], null, new String[] { company, dept });

        // Birthday is split on spaces. The first token is skipped, and the second, if any, is read
        // as month/day/year and rewritten as year-month-day, so a/b/c becomes c-a-b. The one value
        // compared below produces no BDAY.
        StringTokenizer st1 = new StringTokenizer(list.getString("Birthday"),
            " ");
        if (st1.hasMoreTokens()) {
          String bDayDate = st1.hasMoreTokens() ? st1.nextToken() : "";
          bDayDate = st1.hasMoreTokens() ? st1.nextToken() : "";
          if (!bDayDate.equals("01/01/4501")) {
            st1 = new StringTokenizer(bDayDate, "/");
            String month = st1.hasMoreTokens() ? st1.nextToken() : "";
            String date = st1.hasMoreTokens() ? st1.nextToken() : "";
            String year = st1.hasMoreTokens() ? st1.nextToken() : "";
            String bday = year + "-" + month + "-" + date;
            builder.setVal("BDAY", new String[0], null,
                new String[] { bday.trim() });
          }
        }

        // If the first email is empty, the second moves up and its slot is emptied; if the second
        // is also empty, the third moves up instead. With only the third set, it becomes PREF and
        // the other two stay empty.
        String pemail = list.getString("Email1Address").trim();
        String semail = list.getString("Email2Address").trim();
        String temail = list.getString("Email3Address").trim();
        if (pemail.equals("")) {
          if (!semail.equals("")) {
            pemail = semail;
            semail = "";
          } else {
            pemail = temail;
            temail = "";
          }
        }

        builder.setVal("EMAIL", new String[] { "PREF" }, null,
            new String[] { pemail });
        builder.setVal("EMAIL", new String[0], null, new String[] { semail });
        builder.setVal("EMAIL", new String[0], null, new String[] { temail });

        // Both web pages go in one X-WPMAIL-WEB value, personal page first.
        String url1 = list.getString("PersonalHomePage");
        String url2 = list.getString("WebPage");
        builder.setVal("X-WPMAIL-WEB", new String[0], null, new String[] {
            url1, url2 });

        builder.setVal("X-WPMAIL-NICKNAME", new String[0], null,
            new String[] { list.getString("NickName") });
        builder.setVal("NOTE", new String[] { "QUOTED-PRINTABLE" }, null,
            new String[] { ContactBuilder.normalize(list
                .getString("Note")) });

      }

      else if (list.getString("MessageClass").equals("IPM.DistList")) {

        // A distribution list keeps only its name as nickname, its description as note, and the
        // member addresses as the native layer supplies them.
        builder.setVal("X-WPMAIL-CONTACTTYPE", null, null,
            new String[] { "LIST" });
        builder.setVal("NICKNAME", null, null,
            new String[] { list.getString("ListName") });
        builder.setVal("NOTE", new String[] { "QUOTED-PRINTABLE" }, null,
            new String[] { ContactBuilder.normalize(list
                .getString("ListDescription")) });
        builder.setVal("X-WPMAIL-DL", null, null, list.getStringArray("MemberEmailAddresses"));

        
      }

      return builder.getContact();

    }

    private Event getCalEvent(AList list) {
      String iCalString = list.getString("iCalString");
      // The text is encoded as UTF-8, the charset Event.fromStream reads. Any parse exception is
      // reported as a major problem and yields null rather than being thrown.
      ByteArrayInputStream bis = new ByteArrayInputStream(iCalString.getBytes(StandardCharsets.UTF_8));
      try {
        return Event.fromStream(bis);
      }
      catch (Exception e) {
        mNotifier.notifyMajorProblem(1, "outlook/calendar", "Unable to parse the Calendar stream", e);
      }
      return null;
    }
  }
}
