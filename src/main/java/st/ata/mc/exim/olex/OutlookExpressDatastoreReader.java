/*
 * Reads a mail client's datastore directory for the importer. Message folders come from a
 * Folders.dbx index, messages come from each folder's own dbx file, and contacts come from a
 * wrapper that reads the same directory. Every item is serialized through one shared
 * ISFactoryOutputStream into an Item. obtainMessageFolders builds the folder tree and adds each
 * mailbox file's size to mTotalMessageItemBytes. createMboxMessageIterator and createCardIterator
 * then return look-ahead iterators that prefetch the next Item, so hasNext is only a null check.
 * Accounts and SMTP servers are the ones given to the constructor, and close releases the shared
 * stream after the superclass cleanup.
 */
package st.ata.mc.exim.olex;

import java.io.File;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.error.FileWriteException;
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
import st.ata.util.HashtableAList;

public class OutlookExpressDatastoreReader extends FilesystemDatastoreReader
{
    /**
     * Passed to the superclass and the contacts wrapper, and used by the message iterator for its
     * per-folder message count line.
     */
    private final static Logger LOGGER =
        Logger.getLogger(OutlookExpressDatastoreReader.class.getName());

    // Converts a Windows FILETIME (100ns ticks since 1601) to Java millis.
    private static long fileTimeToJavaTime(long ftTime)
    {
        // Subtracts the epoch offset in ticks, then divides by 10000 ticks per millisecond,
        // dropping any sub-millisecond remainder; e.g. 116444736000000000 gives 0 and
        // 116444736000010000 gives 1.
        return (ftTime - 116444736000000000L) / 10000L;
    }

    /**
     * Compared against folder names in the recursive generateNLMF to restrict which children of
     * the top-level OLEX folder are imported.
     */
    private final String LOCAL_FOLDERS = "Local Folders";
    private final String OLEX = "Outlook Express";

    /**
     * Root for Folders.dbx, for each folder's mailbox file and for the contacts wrapper's
     * "olex-directory" setting.
     */
    private final File mOlexDirectory;

    /**
     * One stream reused for every contact and message: a writer fills it, then done() returns the
     * bytes as an input stream with its size, so each item is written and taken out before the
     * next one is written.
     */
    private final ISFactoryOutputStream mISF = new ISFactoryOutputStream();

    public OutlookExpressDatastoreReader(File olexDirectory, Account[] accounts,
                                         SmtpServer[] smtpServers, OpNotifier notifier)
    {
        super(notifier, LOGGER);
        mOlexDirectory = olexDirectory;
        // Accounts and SMTP servers are stored here, which is why obtainAccounts and
        // obtainSmtpServers have nothing to load.
        mAccounts = accounts;
        mSmtpServers = smtpServers;
    }

    public String getDatastoreClient() {
        return "oe";
    }

    protected void obtainAccounts() {
        return;
    }

    protected void obtainSmtpServers() {
        return;
    }

    public int getItemCount(boolean messages, boolean cards, boolean events)
    {
        return -1;
    }

    protected void obtainMessageFolders()
    {
        // Set to an empty array first, so a missing or unreadable Folders.dbx leaves an empty
        // folder list rather than null.
        mItemContainers = new NetscapeLikeMessageFolder[0];

        File foldersDbx = new File(mOlexDirectory, "Folders.dbx");
        if (!foldersDbx.exists())
        {
            mNotifier.notifyMinorProblem(
                0,
                "outlookexpress/folders",
                "Unable to locate Folders.dbx");
            return;
        }

        FolderStruct[] folders;
        try
        {
            // An IOException from either opening the index or reading its folder table is reported
            // as a major problem, and the empty folder array stays in place.
            Olex dbx = Olex.open(foldersDbx);
            folders = Olex.getFolders(dbx);
        } catch (IOException e) {
            mNotifier.notifyMajorProblem(
                1,
                "outlookexpress/folders",
                "Unable to get folder information",
                e);
            return;
        }

        // Receives every generated folder in depth-first pre-order, with each parent ahead of its
        // subfolders; mItemContainers is built from this list, and the top-level array returned by
        // generateNLMF is not used here.
        final ArrayList flattened = new ArrayList();
        generateNLMF(folders, flattened);

        mItemContainers = (NetscapeLikeMessageFolder[]) flattened.toArray(
                new NetscapeLikeMessageFolder[flattened.size()]);
    }

    // Generate Netscape-Like Mail Folder objects out of folders[].
    // Returns the top-level folders; every generated folder, including
    // subfolders, is also appended to flattened.
    private NetscapeLikeMessageFolder[] generateNLMF(FolderStruct[] folders, final ArrayList flattened)
    {
        // Index from folder id to entry; if two entries share an id, the later one wins.
        final Map foldersMap = new HashMap();

        for (int i = 0; i < folders.length; i++)
        {
            if (folders[i] != null)
            {
                foldersMap.put(new Integer(folders[i].id), folders[i]);
            }
        }

        final ArrayList result = new ArrayList();

        for (int i = 0; i < folders.length; i++)
        {
            if (folders[i] == null) continue;
            final FolderStruct folder = folders[i];
            // A folder is top-level when its parentid matches no folder or matches its own id;
            // e.g. id 0 with parentid 0 is top-level, while id 5 with parentid 0 is not when id 0
            // exists.
            final FolderStruct parentFolder = (FolderStruct) foldersMap
                    .get(new Integer(folders[i].parentid));

            if (parentFolder == null || parentFolder.id == folder.id)
            {
                OutlookExpressNLMF parent = OutlookExpressNLMF.newInstance(folder,
                        mOlexDirectory);
                // mailbox is null when the entry has no fname, so only folders that have a file
                // add to the byte total.
                if (parent.mailbox != null)
                {
                    // Total message item bytes calc
                    mTotalMessageItemBytes += parent.mailbox.length();
                }

                result.add(parent);
                flattened.add(parent);
                // For a self-parented folder, parentid equals its id, so the recursion picks up
                // the entries that list it as their parent.
                generateNLMF(parent, folder.parentid, folders, flattened);
            }
        }

        return (NetscapeLikeMessageFolder[]) result
                .toArray(new NetscapeLikeMessageFolder[result.size()]);
    }

    // Recursively adds the subfolders of parent; directly under the top-level
    // "Outlook Express" folder only "Local Folders" is taken.
    private void generateNLMF(OutlookExpressNLMF parent, int parentid,
            FolderStruct[] folders, final ArrayList flattened)
    {
        for (int i = 0; i < folders.length; i++)
        {
            if (folders[i] == null) continue;
            final FolderStruct folder = folders[i];

            // Directly under a parentless folder named OLEX, any child not named LOCAL_FOLDERS is
            // skipped; deeper levels are not filtered by name.
            if (!folder.name.equals(LOCAL_FOLDERS)
                    && parent.name.equals(OLEX) && parent.parent == null) continue;

            // Requiring parentid != folder.id keeps a self-parented folder from being added as its
            // own child and recursing without end.
            if (parentid == folder.parentid && parentid != folder.id)
            {
                OutlookExpressNLMF child = OutlookExpressNLMF.newInstance(folder,
                        parent, mOlexDirectory);
                if (child.mailbox != null)
                {
                    // Total message item bytes calc
                    mTotalMessageItemBytes += child.mailbox.length();
                }
                flattened.add(child);
                // Recurses with the child's own id, so the grandchildren are matched by their
                // parentid.
                generateNLMF(child, folder.id, folders, flattened);
            }
        }
    }

    /**
     * Folder whose mailbox is the file named by the entry's fname inside the datastore directory,
     * or null when fname is null; such folders stay in the tree, but their message iterator yields
     * nothing.
     */
    private static class OutlookExpressNLMF extends NetscapeLikeMessageFolder
    {
        private OutlookExpressNLMF(FolderStruct child, OutlookExpressNLMF parent,
                int commontype, File olexDirectory)
        {
            super(parent, child.name, null, commontype);
            directory = olexDirectory;
            if (child.fname != null)
                this.mailbox = new File(olexDirectory, child.fname);
            else
                this.mailbox = null;
        }

        private static OutlookExpressNLMF newInstance(FolderStruct child, File olexDirectory)
        {
            return newInstance(child, null, olexDirectory);
        }

        public static OutlookExpressNLMF newInstance(FolderStruct child,
                OutlookExpressNLMF parent, File olexDirectory)
        {
            // Chosen by exact, case-sensitive name: "Sent Items" gives 3, "Deleted Items" gives 4,
            // and any other name gives 0; the message iterator later checks for 3 to add the
            // "sent" mark.
            int commontype = 0;
            if (child.name.equals("Sent Items"))
                commontype = 3;
            else if (child.name.equals("Deleted Items"))
                commontype = 4;

            OutlookExpressNLMF result = new OutlookExpressNLMF(child, parent, commontype,
                    olexDirectory);
            return result;
        }
    }

    protected void obtainContactFolders()
    {
        // A single contact folder with no contact file; the name "contact" gives it commontype 8
        // in newInstance.
        NetscapeLikeContactFolder olexContact = OlexNLCF.newInstance("contact", null,
                mOlexDirectory);
        mContactItemContainers = new NetscapeLikeContactFolder[] { olexContact };
    }

    private static class OlexNLCF extends NetscapeLikeContactFolder
    {
        private OlexNLCF(String childName, File childContactFile, OlexNLCF parent,
                int commontype, File olexDirectory)
        {
            super(parent, childName, null, commontype);
            directory = olexDirectory;
            // Here the file argument is null, so contact ends up null whatever the name.
            if (childName != null)
                this.contact = childContactFile;
            else
                this.contact = null;
        }

        private static OlexNLCF newInstance(String childName, File childContactFile,
                File eudoraDirectory)
        {
            return newInstance(childName, childContactFile, null, eudoraDirectory);
        }

        public static OlexNLCF newInstance(String childName, File childContactFile,
                OlexNLCF parent, File eudoraDirectory)
        {
            int commontype = 0;
            // childName must be non-null because equalsIgnoreCase is called on it; the match
            // ignores case, and any other name gives 0.
            if (childName.equalsIgnoreCase("contact"))
                commontype = 8;

            OlexNLCF result = new OlexNLCF(childName, childContactFile, parent, commontype,
                    eudoraDirectory);
            return result;
        }
    }

    protected ClosableIterator createCardIterator(NetscapeLikeContactFolder contact)
    {
        return new CardIterator(contact);
    }

    /**
     * Look-ahead iterator over contacts. The constructor opens the wrapper and prefetches the
     * first Item, and next returns that Item and prefetches another. A contact that fails to
     * serialize is reported and skipped.
     */
    private class CardIterator implements ClosableIterator
    {
        private final ItemContainer mContactFolder;
        private final OutlookExpressContactsWrapper mOew;
        private Item mNextResult = null;

        public CardIterator(ItemContainer cf)
        {
            mContactFolder = cf;
            final HashtableAList list = new HashtableAList();
            list.putString("olex-directory", mOlexDirectory.getPath());
            // mNotifier must also be a ProtocolProgressListener, or this cast throws
            // ClassCastException.
            mOew = new OutlookExpressContactsWrapper(list,
                        (ProtocolProgressListener) mNotifier, LOGGER);
            // When the wrapper is invalid, mNextResult stays null, so hasNext is false from the
            // start.
            if (!mOew.isValid())
            {
                mNotifier.notifyMinorProblem(
                    0,
                    "outlookexpress/cards",
                    "Unable to access contacts");
                return;
            }
            internalNext();
        }

        public boolean hasNext()
        {
            return mNextResult != null;
        }

        private void internalNext()
        {
            final HashtableAList list = new HashtableAList();
            // -1 from nextDoc ends the iteration; on any other result the list has been filled
            // with the record's fields.
            if (mOew.nextDoc(list) == -1)
            {
                mNextResult = null;
                return;
            }

            try
            {
                // The contact is serialized into the shared stream, and done() takes its bytes
                // before anything else writes to it.
                SaveContactImporter.writeDoc(mISF, buildContact(list));
                ISFactoryOutputStream.InputStreamAndSize data =
                    mISF.done();
                mNextResult = new Item(
                    "contact",
                    data.in,
                    data.size,
                    new ItemContainer[] { mContactFolder },
                    new String[0],
                    new String[0]);
            } catch (FileWriteException fe) {
                mNotifier.notifyMinorProblem(
                    1,
                    "outlookexpress/cards",
                    "Error processing contact (skipped)",
                    fe);
                // Skipping recurses into internalNext, adding one stack frame for each consecutive
                // contact that fails.
                internalNext();
            } catch (IOException e) {
                mNotifier.notifyMinorProblem(
                    1,
                    "outlookexpress/cards",
                    "Error processing contact (skipped)",
                    e);
                internalNext();
            }
        }

        public Object next()
        {
            if (!hasNext()) throw new NoSuchElementException();
            final Object result = mNextResult;
            // The following contact is read before this one is returned, which keeps hasNext a
            // plain null check.
            internalNext();
            return result;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public void close()
        {
            mOew.done();
        }

        private Contact buildContact(AList list)
        {
            AListHelper ls = new AListHelper(list);

            // When no name part is present as a string, display-name becomes the given name, and
            // the helper is rebuilt over the changed list.
            if (ls.getString("surname") == null &&
                ls.getString("given-name") == null &&
                ls.getString("middle-name") == null)
            {

                String dn = ls.getString("display-name");

                if (dn != null)
                {
                    list.putString("given-name", dn);
                    ls = new AListHelper(list);
                }
            }

            ContactBuilder builder = new ContactBuilder();

            // A record whose distribution-list entry has type 0 becomes a CARD; a record with any
            // other type there becomes a LIST.
            if (list.getType("distribution-list") == 0)
            {
                builder.setVal(
                    "X-WPMAIL-CONTACTTYPE",
                    null,
                    null,
                    new String[] { "CARD" });

                // Name
                builder.setName(
                    ls.getString("surname"),
                    ls.getString("given-name"),
                    ls.getString("middle-name"),
                    ls.getString("display-name-prefix"),
                    null);

                builder.setVal(
                    "FN",
                    new String[0],
                    null,
                    new String[] { ls.getString("display-name") });

                // Addresses
                builder.setAddress(
                    new String[] { "HOME", "QUOTED-PRINTABLE" },
                    null,
                    null,
                    ContactBuilder.normalize(
                        ls.getString("home-street")),
                    ls.getString("home-city"),
                    ls.getString("home-state"),
                    ls.getString("home-zipcode"),
                    ls.getString("home-country"));

                builder.setAddress(
                    new String[] { "WORK", "QUOTED-PRINTABLE" },
                    null,
                    null,
                    ContactBuilder.normalize(
                        ls.getString("work-street")),
                    ls.getString("work-city"),
                    ls.getString("work-state"),
                    ls.getString("work-zipcode"),
                    ls.getString("work-country"));

                // Phones
                String str = ls.getString("business-telephone");

                // Each phone kind yields a TEL entry only when its string is present, with type
                // parameters matching the source key.
                if (str != null)
                    builder.setVal(
                        "TEL",
                        new String[] { "WORK" },
                        null,
                        new String[] { str });

                str = ls.getString("home-telephone");

                if (str != null)
                    builder.setVal(
                        "TEL",
                        new String[] { "HOME" },
                        null,
                        new String[] { str });

                str = ls.getString("home-fax");

                if (str != null)
                    builder.setVal(
                        "TEL",
                        new String[] { "HOME", "FAX" },
                        null,
                        new String[] { str });

                str = ls.getString("work-fax");

                if (str != null)
                    builder.setVal(
                        "TEL",
                        new String[] { "WORK", "FAX" },
                        null,
                        new String[] { str });

                str = ls.getString("mobile-number");

                if (str != null)
                    builder.setVal(
                        "TEL",
                        new String[] { "CELL" },
                        null,
                        new String[] { str });

                str = ls.getString("pager-telephone");

                if (str != null)
                    builder.setVal(
                        "TEL",
                        new String[] { "PAGER" },
                        null,
                        new String[] { str });

                // Notes
                str = ls.getString("comments");

                if (str != null)
                {
                    str = ContactBuilder.normalize(str);

                    builder.setVal(
                        "NOTE",
                        new String[] { "QUOTED-PRINTABLE" },
                        null,
                        new String[] { str });
                }

                // Title
                str = ls.getString("job-title");

                if (str != null)
                    builder.setVal(
                        "TITLE",
                        new String[0],
                        null,
                        new String[] { str });

                // Birthday
                str = ls.getString("birthday");

                if (str != null)
                {
                    // The birthday is a decimal tick count in the same form fileTimeToJavaTime
                    // takes; text that is not a valid long makes parseLong throw
                    // NumberFormatException.
                    final long bday = Long.parseLong(str);

                    final Date date = new Date(
                        fileTimeToJavaTime(bday));

                    // Formats in the JVM's default time zone; e.g. ticks 116444736000000000 give 0
                    // ms, shown as 1970-01-01 in UTC but as 1969-12-31 in zones west of UTC.
                    final SimpleDateFormat format =
                        new SimpleDateFormat("yyyy-MM-dd");

                    final StringBuffer buffer = new StringBuffer();

                    // The FieldPosition argument is required by this overload; the formatted text
                    // is appended to buffer.
                    format.format(
                        date,
                        buffer,
                        new FieldPosition(0));

                    builder.setVal(
                        "BDAY",
                        new String[0],
                        null,
                        new String[] { buffer.toString() });
                }

                // Org
                String company = ls.getString("company-name");
                // ORG is emitted even when both parts are missing: each null becomes "" and each
                // value is trimmed, giving two components.
                company = (company == null ? "" : company.trim());
                String dept = ls.getString("department-name");
                dept = (dept == null ? "" : dept.trim());

                builder.setVal(
                    "ORG",
                    new String[0],
                    null,
                    new String[] { company, dept });

                // Web pages
                String wwp = ls.getString("buisness-home-page");
                String hwp = ls.getString("personal-home-page");

                // The home page is set before the work page, so the two X-WPMAIL-WEB entries
                // appear in that order.
                if (hwp != null)
                    builder.setVal(
                        "X-WPMAIL-WEB",
                        new String[] { "HOME" },
                        null,
                        new String[] { hwp });

                if (wwp != null)
                    builder.setVal(
                        "X-WPMAIL-WEB",
                        new String[] { "WORK" },
                        null,
                        new String[] { wwp });

                // Nickname
                str = ls.getString("nickname");

                if (str != null)
                    builder.setVal(
                        "NICKNAME",
                        new String[0],
                        null,
                        new String[] { str });

                // Email
                String pemail = ls.getString("email-address");

                // The primary address is marked PREF and trimmed before it is stored.
                if (pemail != null)
                    builder.setVal(
                        "EMAIL",
                        new String[] { "PREF" },
                        null,
                        new String[] { pemail.trim() });

                String[] e = ls.getStringArray("email-addresses");

                if (e != null)
                {
                    for (int i = 0; i < e.length; i++)
                    {
                        // The untrimmed values are compared, so " a@b " in the list is added again
                        // next to a primary of "a@b", while an exact match is skipped.
                        if (!e[i].equals(pemail))
                            builder.setVal(
                                "EMAIL",
                                new String[0],
                                null,
                                new String[] { e[i].trim() });
                    }
                }
            } else {
                builder.setVal(
                    "X-WPMAIL-CONTACTTYPE",
                    null,
                    null,
                    new String[] { "LIST" });

                builder.setVal(
                    "NICKNAME",
                    null,
                    null,
                    new String[] { ls.getString("display-name") });

                AList[] members = ls.getAListArray("distribution-list");

                String[] addresses = new String[members.length];

                for (int i = 0; i < members.length; i++)
                {
                    AList member = members[i];
                    // A member without a string email-address leaves a null slot in addresses at
                    // its index.
                    if (member.getType("email-address") == AList.T_STRING)
                        addresses[i] = member.getString("email-address");
                }

                builder.setVal(
                    "X-WPMAIL-DL",
                    null,
                    null,
                    addresses);
            }

            return builder.getContact();
        }

        /**
         * Typed accessors that return null whenever the stored type differs, so a missing key and
         * a value of another type look the same to buildContact.
         */
        class AListHelper
        {
            private final AList mAList;

            public AListHelper(AList list)
            {
                mAList = list;
            }

            // Type 5: string value
            String getString(String key)
            {
                return mAList.getType(key) == AList.T_STRING ?
                    mAList.getString(key) : null;
            }

            // Type 133: string array value
            String[] getStringArray(String key)
            {
                return mAList.getType(key) == 133 ?
                    mAList.getStringArray(key) : null;
            }

            // Type 129: AList array value
            AList[] getAListArray(String key)
            {
                return mAList.getType(key) == 129 ?
                    mAList.getAListArray(key) : null;
            }
        }
    }

    protected ClosableIterator createEventIterator()
    {
        // This reader produces no events.
        return new EmptyIterator();
    }

    protected ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder messageFolder)
    {
        return new OutlookExpressMessageIterator(
            messageFolder,
            mISF,
            mNotifier,
            Logger.getLogger(
                OutlookExpressDatastoreReader.class.getName() +
                ".OutlookExpressMessageIterator"));
    }

    /**
     * Look-ahead iterator over the messages in one folder's dbx file. The constructor opens the
     * file and prefetches the first Item. A missing mailbox or an unopenable file yields no items,
     * and any read error ends the folder.
     */
    private class OutlookExpressMessageIterator implements ClosableIterator {
        private final File mDbxFile;
        private final NetscapeLikeMessageFolder mMessageFolder;
        private Olex mDbx;
        private final ISFactoryOutputStream mISF;
        /**
         * Set from the constructor argument; the reader passes its own notifier.
         */
        private OpNotifier mNotifier;
        private Logger logger;
        private boolean mIsSentFolder = false;

        private Item mNextResult;

        public OutlookExpressMessageIterator(NetscapeLikeMessageFolder messageFolder,
                ISFactoryOutputStream isf, OpNotifier notifier,
                Logger logger)
        {
            mISF = isf;
            mNotifier = notifier;
            this.logger = logger;
            mMessageFolder = messageFolder;
            mDbxFile = mMessageFolder.mailbox;

            // Common type 3: sent folder
            mIsSentFolder = checkForCommonType(messageFolder, 3);

            // A folder with no mailbox file yields an empty iterator; mDbx stays null, which
            // internalNext is never reached with.
            if (mDbxFile == null)
            {
                mNextResult = null;
                mDbx = null;
                return;
            }

            try
            {
                mDbx = new Olex(mDbxFile);

                // An unopenable file is reported, and mNextResult stays null, so the iterator
                // yields nothing.
                if (mDbx.isNull())
                {
                    mNotifier.notifyMinorProblem(
                        0,
                        "outlookexpress/messages",
                        "Unable to open dbx, file = "
                                + mDbxFile.getPath());

                    mNextResult = null;
                    return;
                }
            } catch (IOException e)
            {
                mNotifier.notifyMinorProblem(
                    1,
                    "outlookexpress/messages",
                    "Unable to read dbx, file = " +
                    mDbxFile.getPath(), e);
                mNextResult = null;
                return;
            }
            // Logs through the reader's LOGGER; the logger field is not used here.
            LOGGER.info("Number of Messages in " + messageFolder.name + " is " + mDbx.itemCount());

            mNextResult = internalNext();
        }

        public boolean hasNext()
        {
            return mNextResult != null;
        }

        private Item internalNext()
        {
            Item result = null;
            String message = null;

            try
            {
                // message is updated before each stage, so the IOException report names the last
                // stage that was reached.
                message = "Problem with " + mDbxFile.getPath() + " file.\r\n";
                EmailStruct email = (EmailStruct) mDbx.next(1);
                if (email == null)
                {
                    return null;
                }

                // A null return here ends iteration for the whole folder, so later entries in the
                // file are not read.
                if (email.associatedFile == null)
                {
                    return null;
                }

                // Converted in place from ticks to milliseconds before the body is written.
                email.date = fileTimeToJavaTime(email.date);

                List marks = determineMarks(email);
                message = "Error reading message, possible corruption " + mDbxFile.getPath()
                        + " file.\r\n";
                email.writeBody(mISF);
                message = "Error buffering message from file " + mDbxFile.getPath() + " file.\r\n";
                ISFactoryOutputStream.InputStreamAndSize data = 
                    mISF.done();
                result = new Item(
                    "message/rfc822",
                    data.in,
                    data.size,
                    new ItemContainer[] { mMessageFolder },
                    new String[0],
                    (String[]) marks.toArray(new String[0]));
            } catch (IOException e)
            {
                // Any IOException is reported and ends the folder, because a null result makes
                // hasNext false.
                mNotifier.notifyMinorProblem(
                    1,
                    "outlookexpress/messages",
                    message + e + " - skipping the rest of " +
                    "the outlook express message.", e);
                return null;
            }
            assert result != null;
            return result;
        }

        public synchronized Object next()
        {
            if (!hasNext()) throw new NoSuchElementException();
            final Object result = mNextResult;
            // Cleared first so that hasNext turns false if internalNext throws an unchecked
            // exception.
            mNextResult = null;
            mNextResult = internalNext();
            return result;
        }

        public void remove() { throw new UnsupportedOperationException(); }

        /**
         * Nothing is released here; the shared stream is closed by the reader's close.
         */
        public void close(){}

        private List determineMarks(EmailStruct email)
        {
            ArrayList marks = new ArrayList();

            // Marks come from single flag bits: 0x20 set gives flagged, 0x80 clear gives unread,
            // 0x80000 gives replied, 0x100000 gives forwarded and 8 gives draft; e.g. flag 0x80020
            // yields flagged, unread and replied.
            if ((email.flag & 0x20) != 0)
            {
                marks.add("flagged");
            }
            if ((email.flag & 0x80) == 0)
            {
                marks.add("unread");
            }
            if ((email.flag & 0x80000) != 0)
            {
                marks.add("replied");
            }
            if ((email.flag & 0x100000) != 0)
            {
                marks.add("forwarded");
            }
            if ((email.flag & 8) != 0)
            {
                marks.add("draft");
            }
            // "sent" is added to every message of a sent folder or its subfolders, whatever the
            // flags.
            if (mIsSentFolder)
            {
                marks.add("sent");
            }
            return marks;
        }

        private boolean checkForCommonType(ItemContainer folder, int cnType)
        {
            // Walks up the ancestors until one has cnType, or until the walk reaches a folder with
            // a null or empty name or no parent; e.g. a subfolder of a commontype 3 folder returns
            // true for 3.
            if (folder == null)
                return false;

            if (folder.commontype == cnType)
                return true;

            if (folder.name == null || folder.name.equals(""))
                // == root
                return false;

            if (folder.parent == null)
                // == root
                return false;

            return checkForCommonType(folder.parent, cnType);
        }

    }

    public void close()
    {
        // The superclass cleanup runs first, then the shared stream is closed, and an IOException
        // from closing it is ignored.
        super.close();
        try
        {
            mISF.close();
        } catch (IOException ioe) { }
    }

}
