/*
 * Reads a mail profile described by a PrefsParser. SMTP servers and accounts come from the
 * preferences. Message folders are found by scanning each account's root directory and then any
 * unscanned directory under the profile's Mail and ImapMail directories. Messages are read from
 * mbox files, with marks taken from a hex status header, and contacts come from the profile's
 * abook.mab file. obtainAccounts builds the account list and the folder list in one pass, so
 * obtainMessageFolders only has to make sure accounts are loaded. mRootDirsScanned carries the
 * already-scanned roots from the account pass to the directory sweep, and one mISF stream factory
 * is shared by the message and card iterators and closed with the reader.
 */
package st.ata.mc.exim.ns;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.MboxInputStream;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.FolderFilenameGenerator;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.MboxMessageIterator;
import st.ata.mc.exim.PrefsParser;
import st.ata.mc.exim.SmtpServer;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;
import st.ata.util.Text;

public class NetscapeDatastoreReader extends FilesystemDatastoreReader
    implements MozillaStatusBits
{
    private static final Logger LOGGER = Logger.getLogger(NetscapeDatastoreReader.class.getName());

    /**
     * Only accepts mailbox files (those with a ".msf" or ".snm" index next
     * to them) and ".sbd" directories that have no mailbox file of their own.
     * Later, the caller will test if there is a subfolder with
     * the ".sbd" extension.
     */
    static final FilenameFilter FOLDER_FILTER = new FilenameFilter()
        {
            // A mailbox is a plain file with an index file of the same name plus ".msf" or ".snm"
            // beside it.
            private boolean isMbox(File dir, String name)
            {
                return new java.io.File(dir, name).isFile() &&
                    ((new java.io.File(dir, name + ".msf").exists()) ||
                     (new java.io.File(dir, name + ".snm").exists()));
            }

            // For example, "Inbox" with "Inbox.msf" beside it is accepted. "Inbox.sbd" is rejected
            // when the "Inbox" mailbox exists, because the factory attaches that directory to the
            // Inbox folder itself. "Archive.sbd" with no "Archive" mailbox is accepted as a folder
            // of its own, and any other name is rejected.
            public boolean accept(File dir, String name)
            {
                if (isMbox(dir, name))
                {
                    return true;
                }

                String nameNoExt = chopExtensionIgnoreCase(name, ".sbd");
                // An unchanged name means there is no ".sbd" suffix, and a non-mailbox without
                // that suffix is not a folder.
                if (name.equals(nameNoExt))
                {
                    return false;
                }
                // have subfolder, but no mbox file?
                String foldername = name.substring(0, name.length() - 4);
                // The substring drops the four characters of ".sbd" in whatever case they were
                // written, giving the name of the mailbox that would own this directory.
                return new java.io.File(dir, name).isDirectory() && ! isMbox(dir, foldername);
            }
        };

    static final FolderFilenameGenerator.LocalNameTranslator FOLDER_TRANSLATOR =
        new FolderFilenameGenerator.LocalNameTranslator()
            {
                // Turns a subfolder directory name into its folder name, so "Work.sbd" gives
                // "Work".
                public String doIt(String fname)
                {
                    return chopExtensionIgnoreCase(fname, ".sbd");
                }
            };

    /**
     * Filter for subdirectories: all directories except for the ones that have
     * the .sbd suffix, since those are really sub-folders.
     */
    private static final FileFilter DIR_FILTER = new FileFilter()
        {
            // Applied only to the top-level Mail and ImapMail directories, where each remaining
            // directory is treated as a separate root.
            public boolean accept(File pathname)
            {
                if (pathname.isDirectory() && ! pathname.getName().toLowerCase().endsWith(".sbd"))
                {
                    return true;
                }
                return false;
            }
        };


    public String getDatastoreClient()
    {
         return "moz";
    }

    /**
     * The header whose hex value supplies the message marks in getMarks.
     */
    private static final Text MOZ_STATUS_HEADER_TEXT = new Text("X-Mozilla-Status");

    /**
     * A shared stream factory: CardIterator writes each contact into it, message iterators receive
     * it, and close() closes it.
     */
    private final ISFactoryOutputStream mISF = new ISFactoryOutputStream();
    /**
     * Root directories already scanned. Account roots are added first, so the Mail and ImapMail
     * sweep skips them; membership uses File.equals on the paths as built.
     */
    private final Set mRootDirsScanned;
    private final PrefsParser mPrefsParser;

    /**
     * NetscapeDatastoreReaderFactory builds one from the preferences file named in its parameters.
     */
    NetscapeDatastoreReader(PrefsParser prefsParser,
                            OpNotifier notifier)
    {
        super(notifier, LOGGER);
        mPrefsParser = prefsParser;
        mRootDirsScanned = new HashSet(29);
    }

    // // // // // // // // // SmtpServers

    protected void obtainSmtpServers()
    {
        // Each key from getSmtpServers is resolved and logged in order, and the collected servers
        // replace mSmtpServers.
        String[] smtpServerKeys = mPrefsParser.getSmtpServers();
        Vector smtpServers = new Vector();
        for (int i = 0; i < smtpServerKeys.length; i++)
        {
            SmtpServer s = mPrefsParser.getSmtpServerInfo(smtpServerKeys[i]);
            LOGGER.info("Found SMTP server; name=" + s.name + ":" + s.port + " isDefault=" + s.isDefault);
            smtpServers.addElement(s);
        }
        mSmtpServers = (SmtpServer[]) smtpServers.toArray(new SmtpServer[0]);
    }

    /**
     * Returns -1 whatever the flags are; no count is computed here.
     */
    public int getItemCount(boolean messages, boolean cards, boolean events)
    {
        return -1;
    }

    // // // // // // // // // Accounts, see also MessageFolders

    protected void obtainAccounts()
    {
        // Starts from zero because the folder factory adds each mailbox's file size to
        // mTotalMessageItemBytes while the folders below are found.
        Vector accounts = new Vector();
        Vector folders = new Vector();
        mTotalMessageItemBytes = 0;
        mAccounts = new Account[0];
        mItemContainers = new NetscapeLikeMessageFolder[0];

        String[] accountKeys = mPrefsParser.getAccounts();
        Account acct = null;
        for (int i = 0; i < accountKeys.length; i++)
        {
            acct = mPrefsParser.getAccountInfo(accountKeys[i]);

            // An account missing its type, name or hostname is reported and left out of the list.
            // acct then becomes null, but its root directory is still scanned, so those folders
            // are kept without an account.
            if ((acct.type == null) || (acct.name == null) || (acct.hostname == null))
            {
                mNotifier.notifyMinorProblem(
                    0,
                    "netscape/accounts",
                    "Malformed account info (" + accountKeys[i] + ")");
                acct = null;
            }
            else
            {
                LOGGER.info("Found account, " + acct);
                accounts.addElement(acct);
            }

            // A missing root is reported, and a root that is not a directory is only logged. Only
            // a real directory is recorded and scanned.
            String root = mPrefsParser.getRootDirectory(accountKeys[i]);
            File rootFile = null;
            // Invariant: root == root directory of folders
            if (root == null)
            {
                mNotifier.notifyMinorProblem(
                    1,
                    "netscape/folders",
                    "No folders for account (" + accountKeys[i] + ")");
            }
            else
            {
                rootFile = new File(root);
                if (! rootFile.isDirectory())
                {
                    LOGGER.info("Looking for directory, but found " + rootFile);
                }
                else
                {
                    mRootDirsScanned.add(rootFile);
                    findFoldersUnderRoot(rootFile, acct, folders);                    
                }
            }
        }
        // After all accounts are processed, directories under Mail and then ImapMail that no
        // account root covered are scanned as folders without an account.
        findFoldersWithoutAccounts("Mail", folders);
        findFoldersWithoutAccounts("ImapMail", folders);

        mAccounts = (Account[]) accounts.toArray(new Account[0]);
        mItemContainers = (NetscapeLikeMessageFolder[]) folders.toArray(new NetscapeLikeMessageFolder[0]);
    }

    private void findFoldersWithoutAccounts(String nsMailTypeDirName, Vector folders)
    {
        // Looks in the profile directory given by the preferences. A missing top-level directory
        // is skipped silently, while a failed listing, which returns null, is reported.
        File toplevel = new File(mPrefsParser.getDirectory(), nsMailTypeDirName);
        if (! toplevel.isDirectory())
        {
            return;
        }
        File[] subdirs = toplevel.listFiles(DIR_FILTER);
        if (subdirs == null)
        {
            mNotifier.notifyMinorProblem(
                1,
                "netscape/items",
                "could not list files under " + toplevel);
        }
        else
        {
            // Sorting by path gives the found folders a stable order.
            Arrays.sort(subdirs);
            for (int j = 0; j < subdirs.length; j++)
            {
                File subdir = subdirs[j];
                // A directory is scanned and recorded only if it was not already reached as an
                // account root.
                if (! mRootDirsScanned.contains(subdir))
                {
                    // directory not reached through any account
                    findFoldersUnderRoot(subdir, null, folders);
                    mRootDirsScanned.add(subdir);
                }
            }
        }
    }

    private void findFoldersUnderRoot(File root, Account acct, Vector folders)
    {
        // A nameless placeholder folder with no parent anchors the scan at root. generate, using
        // FOLDER_FILTER, adds the folders found beneath it to folders.
        NetscapeLikeMessageFolder rootFolder = new NetscapeLikeMessageFolder(null, "", acct, 0);
        rootFolder.directory = root;
        NetscapeMessageFolderFactory factory = new NetscapeMessageFolderFactory(acct);
        NetscapeLikeMessageFolder.generate(factory, FOLDER_FILTER,
                                           folders, rootFolder);
    }

    /** Message folders are found together with the accounts. */
    protected void obtainMessageFolders()
    {
        ensureAccounts();
    }

    protected void obtainContactFolders()
    {
        // One fixed folder named "contact", with common type 8, holds the address-book cards and
        // lists.
        int commontype = 8;
        NetscapeLikeContactFolder n4xContact = new NetscapeLikeContactFolder(null, "contact",
                                                                null, commontype);
        mContactItemContainers = new NetscapeLikeContactFolder[] { n4xContact };
    }

    protected ClosableIterator createEventIterator()
    {
        return new EmptyIterator();
    }

    protected ClosableIterator createCardIterator(NetscapeLikeContactFolder contact)
    {
        return new CardIterator(contact);
    }
       
    protected ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder messageFolder)
    {
        // A folder made from a bare ".sbd" directory has no mailbox, and a mailbox file may have
        // vanished since the scan; both cases yield an empty iterator.
        File mbf = messageFolder.mailbox;
        if (mbf == null || ! mbf.exists())
        {
            return ClosableIterator.EMPTY;
        }
        else
        {
            return new NetscapeMboxMessageIterator(mbf,
                                                   new ItemContainer[] {messageFolder},
                                                   mNotifier,
                                                   mISF);
        }
    }

    /**
     * Builds one folder object for each directory entry that FOLDER_FILTER accepts, attaching the
     * mailbox file, any subfolder directory and a common type derived from the name.
     */
    public class NetscapeMessageFolderFactory
        implements NetscapeLikeMessageFolder.Factory
    {			
        private Account mAccount;

        /**
         * An account whose type is null or "none" is replaced by null, so its folders carry no
         * account.
         */
        public NetscapeMessageFolderFactory(Account account)
        {
            if (account != null && (account.type == null || account.type.equals("none")))
            {
                mAccount = null;
            }
            else
            {
                mAccount = account;
            }
        }

        public NetscapeLikeMessageFolder create(NetscapeLikeMessageFolder parent, String fname)
        {
            NetscapeLikeMessageFolder specializedParent = (NetscapeLikeMessageFolder) parent;
            String localname;
            File mailbox;
            // A ".sbd" entry, in any case, is a folder without a mailbox. Any other entry is a
            // mailbox, and its file size is added to mTotalMessageItemBytes.
            if (fname.toLowerCase().endsWith(".sbd"))
            {
                localname = fname.substring(0, fname.length() - 4);
                mailbox = null;
            }
            else
            {
                localname = fname;
                mailbox = new File(specializedParent.directory, localname);
                mTotalMessageItemBytes += mailbox.length();
            }

            // common type
            int commontype = 0;
            // The name checks run in this order, ignore case, and the first match wins: "Unsent
            // Messages" gives 2, while an unlisted name such as "Notes" keeps 0.
            if (localname.equalsIgnoreCase("Sent") || localname.indexOf("Sent/") != -1)
            {
                commontype = 3;
            }
            else if (localname.equalsIgnoreCase("Inbox"))
            {
                commontype = 1;
            }
            else if (localname.equalsIgnoreCase("Drafts"))
            {
                commontype = 6;
            }
            else if (localname.equalsIgnoreCase("Outbox")
                     || localname.equalsIgnoreCase("Unsent Messages"))
            {
                commontype = 2;
            }
            else if (localname.equalsIgnoreCase("Trash"))
            {
                commontype = 4;
            }

            NetscapeLikeMessageFolder result = new NetscapeLikeMessageFolder(
                parent, localname, mAccount, commontype);

            
            // A sibling "<name>.sbd" directory becomes the folder's subfolder directory, so a
            // mailbox that has subfolders is a single folder holding both. For an entry that was
            // itself ".sbd", this is the same directory.
            File dir = new File(specializedParent.directory, localname + ".sbd");
            if (dir.isDirectory()) {
                result.directory = dir;
            }
            result.mailbox = mailbox;
            return result;
        }
    } // NetscapeMessageFolderFactory

    /**
     * A message iterator that adds marks read from each message's status header.
     */
    protected class NetscapeMboxMessageIterator
        extends MboxMessageIterator
    {
        public NetscapeMboxMessageIterator(File file,
                                           ItemContainer[] mf,
                                           OpNotifier notifier,
                                           ISFactoryOutputStream isf)
        {
            super(file,
                  mf,
                  notifier,
                  isf,
                  Logger.getLogger(NetscapeDatastoreReader.class.getName() +
                                   ".NetscapeMboxMessageIterator"));
        }

        /**
         * Parses the message headers with CompoundDoc and closes it before the bits are read. The
         * value is hex: "0005" gives 0x5, so bit 0x1 is set and no "unread" mark is added, and bit
         * 0x4 adds "flagged". A missing header, or one that fails to parse (which is reported),
         * leaves 0 and yields only "unread".
         */
        protected List getMarks(MboxInputStream in, int ithMessage)
            throws IOException
        {
            CompoundDoc cdoc = new CompoundDoc(in);

            String status = cdoc.getFirstHeader(MOZ_STATUS_HEADER_TEXT);
            int statusBits = 0;
            cdoc.close();
            if (status != null)
            {
                try
                {
                    statusBits = Integer.parseInt(status, 16);
                }
                catch (NumberFormatException nfe)
                {
                    mNotifier.notifyMinorProblem(
                        1,
                        "netscape/items/messages",
                        "problem parsing status " + status + " of message "
                        + ithMessage + " from " + mFile, nfe);
                }
            }
            ArrayList marks = new ArrayList(6);
            // read
            if ((statusBits & 0x1) == 0)
            {
                marks.add("unread");
            }
            // marked
            if ((statusBits & 0x4) != 0)
            {
                marks.add("flagged");
            }
            // queued
            if ((statusBits & 0x800) != 0)
            {
                marks.add("queued");
            }
            // replied
            if ((statusBits & 0x2) != 0)
            {
                marks.add("replied");
            }
            // expunged
            if ((statusBits & 0x8) != 0)
            {
                marks.add("expunged");
            }
            // mIsSentFolder comes from the base iterator, and every message in such a folder is
            // also marked "sent".
            if (mIsSentFolder)
            {
                marks.add("sent");
            }
            return marks;
        }
    }

    /**
     * Closes the base reader first, then the shared stream factory; an IOException from the
     * factory is ignored.
     */
    public void close()
    {
        super.close();
        try
        {
            mISF.close();
        }
        catch (IOException ioe)
        {
        }
    }

    // // // // // // // // // // // // Card iterator

    private class CardIterator implements ClosableIterator
    {
        /**
         * The folder that each produced item is attached to.
         */
        private final ItemContainer mContactFolder;

        /**
         * Holds contacts first, then mailing lists, in parser order; mCur is the index of the next
         * record to convert.
         */
        MABParser.Record[] mData; // NOTE this actually mixes contact and list records
        int mCur;
        /**
         * The prefetched next item, where null marks the end.
         */
        Item mNextResult;

        public CardIterator(ItemContainer cf)
        {
            mContactFolder = cf;
            File parent = mPrefsParser.getDirectory();

            // The address book is always abook.mab in the profile directory. If it is not a file,
            // the iterator is simply empty.
            File addressBook = new File(parent, "abook.mab");
            mData = new MABParser.Record[0];
            if (! addressBook.isFile())
            {
                LOGGER.info("address book file does not exist: " + addressBook);
            }
            else
            {
                MABParser parser;

                // If opening or parsing fails, the problem is reported and mData stays empty, so
                // internalNext ends the iteration at once.
                try
                {
                    parser = new MABParser(addressBook.getAbsolutePath());
                }
                catch (FileNotFoundException e)
                {
                    mNotifier.notifyMinorProblem(1,
                                                 "netscape/addressbook",
                                                 "Netscape reader cannot access address book: " + e);
                    mCur = 0;
                    internalNext();
                    return;
                }

                try
                {
                    parser.parse();
                }
                catch (IOException e)
                {
                    mNotifier.notifyMinorProblem(1,
                                                 "netscape/addressbook",
                                                 "Could not parse address book: " + e);
                    mCur = 0;
                    internalNext();
                    return;
                }
                MABParser.Record[] recs  = parser.getContacts();
                MABParser.Record[] lists = parser.getMailingLists();

                // Concatenated so that a single index walks the contacts and then the lists.
                mData = new MABParser.Record[recs.length + lists.length];

                System.arraycopy(recs,  0, mData, 0,           recs.length);
                System.arraycopy(lists, 0, mData, recs.length, lists.length);
            }

            mCur = 0;
            internalNext();
        }

        public boolean hasNext()
        {
            return mNextResult != null;
        }

        /**
         * Converts records until one succeeds or the data runs out. mCur is advanced before
         * writing, so mData[mCur - 1] names the record in reports. A record that fails is reported
         * and skipped, and the iteration continues.
         */
        private void internalNext()
        {
            while (true)
            {
                if (mData.length <= mCur)
                {
                    mNextResult = null;
                    break;
                }
                try
                {
                    NetscapeContactWriter.writeContact(mISF, mData[mCur++]);
                    // The stream and size from done() become the item's content, attached to the
                    // contact folder.
                    ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
                    mNextResult = new Item("contact", data.in, data.size,
                                           new ItemContainer[] {mContactFolder},
                                           new String[0], new String[0]);
                    break;
                }
                catch (FileWriteException fe) {
                    mNotifier.notifyMinorProblem(
                        1,
                        "netscape/contact",
                        "Netscape reader cannot write contact " + mData[mCur - 1],
                        fe);
                }
                catch (IOException e)
                {
                    mNotifier.notifyMinorProblem(
                        1,
                        "netscape/contact",
                        "Netscape reader cannot write contact " + mData[mCur - 1],
                        e);
                }
            }
        }

        /**
         * Returns the prefetched item and converts the following record right away, so errors for
         * record n+1 are reported during the call that returns record n.
         */
        public Object next()
        {
            if (! hasNext())
            {
                throw new NoSuchElementException();
            }
            Object result = mNextResult;
            internalNext();
            return result;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Nothing is released here; the shared mISF used for every item is closed by the reader.
         */
        public void close()
        {
        }
    } // CardIterator

} // NetscapeDatastoreReader
