/*
 * Runs one import from a mail client's datastore. create builds the DatastoreReader, stores the
 * root folder and user address book names, and clears the per-category flags listed under
 * "import-ignore". doAction then checks disk space and sends accounts, SMTP servers and item
 * containers to the coordinator as interact requests. It then queues every item as a WPMailItem
 * that carries the same folder map, which pairs each container with the name the coordinator
 * returned. getTagStrategy supplies the rules that re-tag, and then filter, each stored document.
 */
package st.ata.mc.applimpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.DatastoreReaderManager;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;
import st.ata.util.HashtableAList;
import st.ata.util.KT;
import st.ata.util.X;

public class Import extends KillableRunnable {
    private static final Logger LOGGER = Logger.getLogger(Import.class.getName());
    private final String mName;
    private final WPMailItemQueue mQueue;
    private final DatastoreReader mReader;
    /**
     * Static and written only by setRootFolder, so every create call carrying "Root-Folder"
     * changes it for all instances, and a call without the key keeps the earlier value.
     * getAbsolutePath and getFolderNameUsingCN call methods on it, so it must be non-null before
     * containers are processed.
     */
    private static String mRootFolderName;
    /**
     * Also static and set only from "User-Abook". When non-null, doAction hands it to
     * SaveContactImporter, and address book container requests are sent under this name instead of
     * their hierarchy path.
     */
    private static String mUserAbookName;
    /**
     * A negative value skips the disk space check; the four-argument create passes -1.
     */
    private final long mFreeDiskSpace;
    static final String LOW_DISK_SPACE_TITLE = "Cannot Import - Low Disk Space";

    /**
     * All categories start enabled; create switches off those named in the "import-ignore"
     * parameter.
     */
    private boolean mImportAccounts = true;
    private boolean mImportFolders  = true;
    private boolean mImportMessages = true;
    private boolean mImportContacts = true;
    private boolean mImportCalendar = true;
    private boolean mImportRules    = true;

    private Import(String name, WPMailItemQueue queue,
                   DatastoreReader reader, KillableCoordinator coordinator,
                   long freeDiskSpace) {
        super(coordinator);
        mName = name;
        mQueue = queue;
        mReader = reader;
        mFreeDiskSpace = freeDiskSpace;
    }

    /**
     * The order is fixed: disk check, then accounts and SMTP servers, then containers (which yield
     * the folder map), and only then items, because every queued item needs the finished folder
     * map. The reader is closed on every exit path, including the abort path.
     */
    protected void doAction() throws KT.KillPendingException {
        final KT kt = KT.currentKTThread();
        try {
            if(mUserAbookName != null)
                SaveContactImporter.setAddressBook(mUserAbookName);
            // The first step reports both counters with -1 totals, since the byte total is not
            // known until getItemBytes returns.
            mCoordinator.notifyMajorStep("Initializing Importer",
                    2, new String[] { "Bytes", "Messages" },
                    new int[] { 0, 0 }, new int[] { -1, -1 });
            // The total covers only the enabled item categories, so ignoring messages also shrinks
            // the disk requirement.
            long totalLength = mReader.getItemBytes(mImportMessages, mImportContacts, mImportCalendar);

            if (mFreeDiskSpace >= 0) {
                // a negative free disk space means the check is skipped
                int freeSpaceMultiple = Integer.getInteger("st.ata.mc.applimpl.Import.freeSpaceMultiple", 3);

                // The shortfall is the total times the multiple, minus free space; for example,
                // 100,000,000 bytes times 3 minus 250,000,000 free gives 50,000,000, which the
                // message reports as at least 50 Megabytes. The multiple comes from a system
                // property and defaults to 3.
                long freeSpaceReq = totalLength * freeSpaceMultiple - mFreeDiskSpace;

                LOGGER.info("totalLength=" + totalLength);
                LOGGER.info("diskSpace=" + mFreeDiskSpace);
                LOGGER.info("freeSpaceMultiple=" + freeSpaceMultiple);
                LOGGER.info("freeSpaceReq=" + freeSpaceReq);

                if (freeSpaceReq > 0) {
                    Object note =
                            mCoordinator.notifyMajorProblem(0, LOW_DISK_SPACE_TITLE,
                                    "There is not enough free disk space to perform import. " +
                                            "Please free at least " + (int) Math.ceil(freeSpaceReq/1e6) +
                                            " Megabytes.");
                    // The exception carries the coordinator's note to the catch block below, which
                    // signals the abort with it; nothing has been sent to the coordinator yet at
                    // this point.
                    throw new DatastoreReader.FatalReaderException(note);
                }
            }

            // The second step carries the byte total as the first counter's limit; the message
            // total stays -1.
            mCoordinator.notifyMajorStep("Importing",
                                         2, new String[] { "Bytes", "Messages" },
                                         new int[] { 0, 0 }, new int[] { (int)totalLength, -1 });

            // SMTP servers are tied to the accounts flag, so ignoring accounts skips both.
            if (mImportAccounts) {
                Account[] accounts = mReader.getAccounts();
                interactAccounts(accounts);
                KT.checkKillPending(kt);

                SmtpServer[] smtpServers = mReader.getSmtpServers();
                interactSmtpServers(smtpServers);
                KT.checkKillPending(kt);
            }

            Map folderMap = null;
            // Containers are always read, even with folders ignored, because
            // interactItemContainers filters them by type and still sends the closing
            // "folderscomplete" request.
            ItemContainer[] containers = mReader.getItemContainers();
            folderMap = interactItemContainers(containers);
            KT.checkKillPending(kt);

            ClosableIterator iter = mReader.getItems(mImportMessages, mImportContacts, mImportCalendar);
            while(iter.hasNext()) {
                KT.checkKillPending(kt);
                Item item = (Item) iter.next();
                // Every item shares the same folder map, which lets the consumer resolve an item's
                // containers to the names the coordinator assigned.
                mQueue.enqueue(new WPMailItem(item.contenttype, mName, null, item, folderMap));
            }
            // Called inside the try, so the reader is closed by finally only after this call
            // returns.
            mQueue.waitForDone();
        } catch (DatastoreReader.FatalReaderException e) {
            mCoordinator.signalOperationAbort(0, e.notification);
        } finally {
            mReader.close();
        }
    }

    /**
     * Always reports a clean finish; an abort is signalled through the coordinator instead.
     */
    protected boolean cleanFinish() {
        return true;
    }

    /**
     * Sends one "account" request per usable account. Entries missing type, name or hostname are
     * skipped, and so is any type other than "pop3" or "imap", whose request is built but never
     * sent.
     */
    private void interactAccounts(Account[] accounts) {
        for (int i = 0; i < accounts.length; ++i) {
            Account account = accounts[i];
            if ((account.type == null) || (account.name == null) || (account.hostname == null))
                continue;

            AList request = new HashtableAList();

            request.putString("type", "account");
            request.putString("name", account.name);
            request.putString("organization", account.organization != null ? account.organization : "");
            request.putString("reply-to", account.replyTo != null ? account.replyTo : "");
            request.putInt("check-interval", account.checkInterval);
            request.putInt("check-at-startup", (account.checkAtStartup ? 1:0));
            request.putString("display-name", account.displayName != null ? account.displayName : "");
            // "delete" is the inverse of leaveOnServer; "leave-on-server" is added only when it is
            // true.
            request.putInt("delete", (account.leaveOnServer) ? 0:1);

            if (account.bccTo  != null)
                request.putString("bcc-to", account.bccTo);
            if (account.deleteOnDelete)
                request.putInt("delete-on-delete", 1);
            if (account.leaveOnServer)
                request.putInt("leave-on-server", 1);

            request.putInt("remove-message-from-server", (account.removeMessageFromServer ? 1:0));
            request.putInt("remove-message-after", account.removeMessageAfter);

            if (account.type.equals("pop3")) {
                request.putString("pop-server", account.hostname);
                request.putString("pop-id", account.username);
                // A port of 0 selects the default for the protocol and SSL setting; for example, a
                // secure POP3 account with port 0 gets 995, and a plain one gets 110.
                request.putInt("pop-port", (account.port != 0 ? account.port : (account.isSecure ? POP3_SSL_PORT : POP3_PORT)));
                request.putInt("pop-ssl", (account.isSecure ? 1:0));
            } else if (account.type.equals("imap")) {
                request.putString("imap-server", account.hostname);
                request.putString("imap-id", account.username);
                // Same rule for IMAP: port 0 becomes 993 with SSL, or 143 without it.
                request.putInt("imap-port", (account.port != 0 ? account.port : (account.isSecure ? IMAP_SSL_PORT : IMAP_PORT)));
                request.putInt("imap-ssl", (account.isSecure ? 1:0));
            } else {
                continue;
            }

            LOGGER.info("Importing account; name=" + account.name + " type=" + account.type +
                " server=" + account.hostname + ":" + account.port + " id=" + account.username +
                " leaveOnServer=" + account.leaveOnServer + " displayName=" + account.displayName +
                " org=" + account.organization + " replyTo:" + account.replyTo +
                " checkInterval=" + account.checkInterval + " checkAtStartup=" + account.checkAtStartup);

            try {
                mCoordinator.interact(request);
            } catch (InterruptedException e) {
                X.fail("interrupted");
            }
        }
    }

    /**
     * Sends one "smtp-server" request per server with no filtering; null names and user names
     * become empty strings.
     */
    private void interactSmtpServers(SmtpServer[] smtpServers) {

        for (int i = 0; i < smtpServers.length; ++i) {
            SmtpServer server = smtpServers[i];

            AList request = new HashtableAList();

            request.putString("type", "smtp-server");
            request.putString("name", (server.name != null ? server.name : ""));
            request.putInt("is-default", (server.isDefault ? 1:0));
            // A port of 0 leaves "smtp-port" out of the request entirely, rather than sending 0.
            if (server.port != 0) {
                request.putInt("smtp-port", server.port);
            }
            request.putInt("smtp-ssl", (server.isSecure ? 1:0));
            request.putInt("smtp-authentication-required", (server.isAuthenticated ? 1:0));
            request.putString("smtp-user-name", (server.username != null ? server.username : ""));

            LOGGER.info("Importing SMTP account; name=" + server.name + ":" + server.port +
                " isDefault=" + server.isDefault);

            try {
                mCoordinator.interact(request);
            } catch (InterruptedException e) {
                X.fail("interrupted");
            }
        }
    }

    /**
     * Builds the folder map: each container that is sent to the coordinator is keyed by its
     * ItemContainer object and mapped to the "name" in the coordinator's reply, which may differ
     * from the name that was sent. A "Root-Folder" string key is added at the end.
     */
    private Map interactItemContainers(ItemContainer[] containers) throws KT.KillPendingException {
        final KT kt = KT.currentKTThread();
        Map conatinerMap = new HashMap();

        for (int i = 0; i < containers.length; ++i) {
            ItemContainer container = containers[i];
            String fname = getHierarchyPath(container);

            if (fname == null)
                continue;

            // 1 = folder, 2 = calendar, 3 = address book
            int type = container.type;

            // Keeps a container only if its category is enabled; types outside 1 to 3 never pass,
            // so they are dropped.
            if (!((mImportCalendar && (type == 2))
                    || (mImportFolders && (type == 1))
                    || (mImportContacts && (type == 3))))
                continue;

            AList request = new HashtableAList();

            request.putString("client-name", mName);
            request.putString("type", (type == 1 ? "folder" :
                                        (type == 2 ? "calendar" : "addressbook")));

            // Address books ignore their hierarchy path and take the user address book name, which
            // may be null when no "User-Abook" was given.
            if (mImportContacts && (type == 3)) {
                request.putString("name", mUserAbookName);
            } else {
                fname = updateFolderName(fname);

                // An empty name after client-specific trimming (for example the mail client's own
                // top folder) means the container is not sent and gets no map entry.
                if (fname.equals(""))
                    continue;

                fname = getAbsolutePath(fname);
                request.putString("name", fname);
            }

            if (type == 1) {
                int ct = container.commontype;
                // Maps the container's commontype to a display type: 0 gives "mixed", 2, 3 and 6
                // give "sent", and any other value gives "default".
                String displayType = (ct == 0 ? "mixed" :
                                      (ct == 2 ? "sent" :
                                       (ct == 3 ? "sent" :
                                        (ct == 6 ? "sent" : "default"))));
                request.putString("display-type", displayType);
            }

            request.putString("refresh", "no");

            try {
                // The reply replaces the request, so the map stores the name the coordinator
                // settled on.
                request = mCoordinator.interact(request);
            } catch (InterruptedException e) {
                X.fail("interrupted");
            }
            conatinerMap.put(container, request.getString("name"));
            KT.checkKillPending(kt);
        }
        // Sent once after the loop, even when no container passed the filter, with empty values
        // for every field except the client name and type.
        AList list = new HashtableAList();

        list.putString("client-name", mName);
        list.putString("type", "folderscomplete");
        list.putString("name", "");
        list.putString("display-type", "");
        list.putString("refresh", "");

        try {
            list = mCoordinator.interact(list);
        } catch (InterruptedException e) {
            X.fail("interrupted");
        }
        // Stored under a String key next to the ItemContainer keys, so consumers can read the root
        // name from the same map.
        conatinerMap.put("Root-Folder", mRootFolderName);
        return conatinerMap;
    }

    private String getAbsolutePath(String fname) {
        // An empty root name leaves the path as is. The client named "mbox" maps every folder to
        // the root itself, and folders whose name starts with "Trash" go under "<top>" instead of
        // the root.
        if (mRootFolderName.length() > 0) {
            // Example with root "Imported": "Inbox/Work" becomes "Imported/Inbox/Work",
            // "Trash/Old" becomes "<top>/Trash/Old", and under "mbox" any name becomes "Imported".
            if (mName.equals("mbox"))
                fname = mRootFolderName;
            else if (fname.startsWith("Trash"))
                fname = "<top>/" + fname;
            else
                fname = mRootFolderName + "/" + fname;
        }
        return fname;
    }

    /**
     * Strips client-specific top levels from a hierarchy path; an empty result tells the caller to
     * skip the container. Names from other clients are returned unchanged.
     */
    private String updateFolderName(String fname) {
        if (mName.equals("outlookexpress")) {

            String oelf1 = "Outlook Express/Local Folders/";
            String oelf2 = "Outlook Express/Local Folders";
            // Only paths under the local folders tree are imported for this client; anything else
            // returns "" and is skipped.
            if (!fname.startsWith(oelf2)) {
                return "";
            }
            String oe = "Outlook Express";
            // For example, "Outlook Express/Local Folders/Inbox" becomes "Inbox", and the bare
            // "Outlook Express/Local Folders" becomes "". A name such as "Outlook Express/Local
            // Folders2" matches neither test and is returned unchanged.
            if (fname.startsWith(oelf1))
                fname = fname.substring(oelf1.length());
            else if (fname.equals(oelf2)) {
                fname = "";
            } else if (fname.equals(oe)) {
                fname = "";
            }
        } else if (mName.equals("outlook")) {
            String olpf1 = "Personal Folders/";
            String olpf2 = "Personal Folders";
            // "Personal Folders/Sent" becomes "Sent", the bare "Personal Folders" becomes "", and
            // any other path passes through.
            if (fname.startsWith(olpf1))
                fname = fname.substring(olpf1.length());
            else if (fname.equals(olpf2)) {
                fname = "";
            }
        }
        return fname;
    }

    /**
     * Builds a root-first path by recursing up the parent chain. It returns null when the
     * container or its name is null, and a child whose parent path is null or empty is returned on
     * its own.
     */
    private String getHierarchyPath(ItemContainer folder) {
        String fname = null;
        if ((folder == null) || (folder.name == null))
            return null;

        fname = getFolderNameUsingCN(folder);
        if (fname == null)
            fname = folder.name;
        if (folder.parent == null)
            return fname;

        // Slashes inside a child's name become dashes so they cannot create extra levels; for
        // example, child "a/b" under "Inbox" gives "Inbox/a-b". A root's name is returned before
        // this step, so its slashes are kept.
        if (fname.indexOf("/") != -1) {
            fname = fname.replaceAll("/", "-");
        }

        String pathName = getHierarchyPath(folder.parent);

        if ((pathName == null) || pathName.equals(""))
            return fname;

        fname = pathName + "/" + fname;

        return fname;
    }

    /**
     * Returns a replacement name, or null to tell getHierarchyPath to use the container's own
     * name.
     */
    private String getFolderNameUsingCN(ItemContainer folder) {
        // commontype 4 is always named "Trash", whatever the root; getAbsolutePath then places
        // names starting with "Trash" under "<top>".
        if (folder.commontype == 4) return "Trash";

        if (folder.commontype == 8) return folder.name;

        // Other standard names apply only when the root is "<top>" and commontype is nonzero.
        if (mRootFolderName.equals("<top>") && (folder.commontype != 0)) {

            if (folder.commontype == 6)
                return "Drafts";

            if (folder.commontype == 1)
                return "Inbox";

            if (folder.commontype == 2)
                return "Outbox";

            if (folder.commontype == 3)
                return "Sent Items";

            if (folder.commontype == 7)
                return folder.name;

            // A nonzero commontype not listed above trips the assertion when assertions are
            // enabled; otherwise null is returned and the container keeps its own name.
            assert(false);
            return null;
        }
        return null;
    }

    public TagStrategy getTagStrategy() {
        TagStrategy tagStrategy =
            new TagStrategy() {
                // Removal runs before addition so old folder, "$A_" and mark tags are cleared and
                // then rebuilt from this import; the filter runs last, on the final tag set.
                public void applyTags(WPMailItem item, DocPlusPlus doc, Filter filter) {
                    removeTags(item, doc);
                    addTags(item, doc);

                    applyFilter(doc, filter);
                }

                private void addTags(WPMailItem item, DocPlusPlus doc) {
                    // A set removes duplicates between marks and folder tags before they are
                    // written as one array.
                    Set result = new HashSet();

                    addMarks(result, item.getMarks());

                    addFolders(result, item);

                    String[] tags = (String[]) result.toArray(new String[result.size()]);

                    doc.addTags(tags);
                }

                private void removeTags(WPMailItem item, DocPlusPlus doc) {
                    Set result = new HashSet();

                    // New documents skip removal, so an empty array is passed to removeTags.
                    if (!doc.isNew()) {
                        /*
                            will remove
                                $F_, $A_ tags and marks
                                extinct unless the item was deleted both in the import and locally
                         */

                        // check whether the item was deleted in the import and in the document
                        boolean deletedInImport = false;
                        // An item counts as deleted in the import if it carries the "trash" mark
                        // or sits in any container with commontype 4.
                        for (String mark : item.getMarks()) {
                            if (mark.equals("trash")) {
                                deletedInImport = true;
                                break;
                            }
                        }
                        if (!deletedInImport) {
                            for (ItemContainer folder : item.getContainers()) {
                                if (folder.commontype == 4) {
                                    deletedInImport = true;
                                    break;
                                }
                            }
                        }

                        boolean deletedLocally = false;
                        String[] tags = doc.getTags();
                        // Local deletion means a "$F_Deleted" tag or any tag under "$F_Deleted/".
                        for (String tag : tags) {
                            if (tag.equals("$F_Deleted") ||
                                tag.startsWith("$F_Deleted/")) {
                                deletedLocally = true;
                                break;
                            }
                        }

                        // "extinct" is kept only when both checks hold; for example, an item
                        // trashed in the import but not deleted locally loses "extinct".
                        if (!deletedInImport || !deletedLocally) {
                            result.add("extinct");
                        }

                        Set marksSet = getRemoveMarksSet();
                        for (String tag : tags) {
                            // Every "$F_" and "$A_" tag is removed, along with any tag found in
                            // the removable marks set.
                            if (tag.startsWith("$F_") || tag.startsWith("$A_")) {
                                result.add(tag);
                            } else if (marksSet.contains(tag)) {
                                result.add(tag);
                            }
                       }
                    }

                    String[] tags = (String[]) result.toArray(new String[result.size()]);

                    doc.removeTags(tags);
                }

                private void applyFilter(DocPlusPlus doc, Filter filter) {
                    filter.apply(doc);
                }
            };
        return tagStrategy;
    }

    /**
     * Uses -1 for free disk space, so this import skips the disk check.
     */
    public static Import create(String name, AList params,
                                WPMailItemQueue queue, KillableCoordinator coordinator) {
        return create(name, params, queue, coordinator, -1L);
    }

    public static Import create(String name, AList params,
                                WPMailItemQueue queue, KillableCoordinator coordinator,
                                long freeDiskSpace) {
        // The static names are set before the reader is created, so they are in place when
        // doAction runs.
        setRootFolder(name, params);

        if (params.containsKey("User-Abook")) {
            mUserAbookName = params.getString("User-Abook");
        }

        DatastoreReader reader;
        try {
            reader = DatastoreReaderManager.create(name, params, coordinator);
        } catch (DatastoreReader.FatalReaderException e) {
            // A reader failure at creation becomes a MailClientException with code 1, instead of
            // the abort that doAction signals.
            throw new MailClientException(1,
                                          "Unable to initalize importer " + e,
                                          e);
        }
        Import importer =
            new Import(name, queue, reader, coordinator, freeDiskSpace);

        // When the type code is 133, the value is read as a string array of category names; any
        // other code must be 0.
        int type = params.getType("import-ignore");
        if (type == 133) {
            String[] importIgnore = params.getStringArray("import-ignore");
            for (int i = 0; i < importIgnore.length; i++) {
                X.check(importIgnore[i] != null);
                if (importIgnore[i].equals("accounts")) {
                    LOGGER.info("User specified no account import");
                    importer.importAccounts(false);
                } else if (importIgnore[i].equals("folders")) {
                    LOGGER.info("User specified no folder import");
                    importer.importFolders(false);
                } else if (importIgnore[i].equals("messages")) {
                    LOGGER.info("User specified no message import");
                    importer.importMessages(false);
                } else if (importIgnore[i].equals("contacts")) {
                    LOGGER.info("User specified no contacts to import");
                    importer.importContacts(false);
                 } else if (importIgnore[i].equals("calendar")) {
                    LOGGER.info("User specified no calendar to import");
                    importer.importCalendar(false);
                } else {
                    // Any name not matched above is logged as a rule exclusion before the check
                    // that it really is "rules".
                    LOGGER.info("User specified no rule import");
                    X.check(importIgnore[i].equals("rules"));
                    importer.importRules(false);
                }
            }
        } else {
          X.check(type == 0, type + "");
        }
        return importer;
    }

    private static void setRootFolder(String name, AList params) {
       if (params.containsKey("Root-Folder")) {
           mRootFolderName = params.getString("Root-Folder");
       }
    }

    private void importRules(boolean b) {
        mImportRules = b;
    }

    private void importCalendar(boolean b) {
        mImportCalendar = b;
    }

    private void importContacts(boolean b) {
        mImportContacts = b;
    }

    private void importMessages(boolean b) {
        mImportMessages = b;
    }

    private void importFolders(boolean b) {
        mImportFolders = b;
    }

    private void importAccounts(boolean b) {
        mImportAccounts = b;
    }

    /**
     * Defaults used when an imported account's port is 0.
     */
    private static final int IMAP_PORT = 143;
    private static final int POP3_PORT = 110;

    private static final int IMAP_SSL_PORT = 993;
    private static final int POP3_SSL_PORT = 995;
}
