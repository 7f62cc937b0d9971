/*
 * Turns a Eudora directory into import items for the filesystem reader it extends: the obtain
 * methods fill the inherited account, server, folder and byte-count fields, and the create methods
 * hand out one iterator per folder. Message folders follow the directory tree, with each .fol
 * directory made into a folder once per path and its parents made first. A mailbox is read through
 * its .toc when that file checks out, and as a plain mbox otherwise. Every message and contact is
 * written into the single shared mISF stream and taken out with done(), and close() closes that
 * stream. Most problems with one account, mailbox, message or card go to the notifier as minor
 * problems, and that entry is skipped.
 */
package st.ata.mc.exim.eu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.io.DelimitedInputStream;
import st.ata.io.FileUtils;
import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactBuilder;
import st.ata.mc.doc.MboxInputStream;
import st.ata.mc.exim.Account;
import st.ata.mc.exim.FilesystemDatastoreReader;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;
import st.ata.mc.exim.MboxFilenameGenerator;
import st.ata.mc.exim.MboxMessageIterator;
import st.ata.mc.exim.SaveContactImporter;
import st.ata.mc.exim.SmtpServer;
import st.ata.mc.exim.ns.NetscapeLikeContactFolder;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;
import st.ata.util.AList;
import st.ata.util.ClosableIterator;
import st.ata.util.EmptyIterator;
import st.ata.util.FileUtil;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

/**
 * Reads a Eudora mail directory: personas and SMTP servers from eudora.ini, the .mbx mailboxes
 * (through the .toc next to each) in the main folder and its .fol folders, and the nndbase.txt
 * address book.
 */
public class EudoraDatastoreReader extends FilesystemDatastoreReader
{
    private static final Logger LOGGER = Logger.getLogger(EudoraDatastoreReader.class.getName());

    private static final String MBX = ".mbx";
    private static final String TOC = ".toc";
    private static final String FOL = ".fol";
    private static final String ADDRESS_BOOK = "nndbase.txt";
    /**
     * Every line the iterators write themselves ends with this pair, whatever line end the mailbox
     * used.
     */
    private static final byte[] CRLF = "\r\n".getBytes();

    /** Mailbox files and folder directories. */
    private static final FilenameFilter FOLDER_FILTER = new FilenameFilter()
        {
            // The ending is matched without regard to case, so In.MBX is accepted, but a .mbx
            // entry must be a file and a .fol entry must be a directory; a directory named x.mbx
            // is left out.
            public boolean accept(File dir, String name)
            {
                String lname = name.toLowerCase();
                File f = new File(dir, name);
                return (lname.endsWith(MBX) && f.isFile()) || (lname.endsWith(FOL) && f.isDirectory());
            }
        };

    private final File mPrefsFile;
    private final File mEudoraDir;
    private final File mAttachDir;
    /**
     * Shared by every iterator of this reader: each item is written into it and handed out through
     * done(), and close() closes it.
     */
    private final ISFactoryOutputStream mISF = new ISFactoryOutputStream();
    /**
     * Null until getPrefsParser first needs it.
     */
    private EudoraPrefsParser mPrefsParser;

    public EudoraDatastoreReader(File prefsFile, File eudoraDir, OpNotifier notifier)
    {
        super(notifier, LOGGER);
        mPrefsFile = prefsFile;
        mEudoraDir = eudoraDir;
        mAttachDir = EudoraUtils.findAttachDir(eudoraDir);
        File abook = new File(eudoraDir, ADDRESS_BOOK);
        // File.length gives 0 for a file that does not exist, so a directory without an address
        // book counts 0 card bytes.
        mTotalCardItemBytes = abook.length();
    }

    public String getDatastoreClient()
    {
        return "eudora";
    }

    /**
     * -1: the number of items is not known in advance.
     */
    public int getItemCount(boolean messages, boolean cards, boolean events)
    {
        return -1;
    }

    private EudoraPrefsParser getPrefsParser()
    {
        // Parses eudora.ini on first use only, so accounts and SMTP servers come from one shared
        // parser.
        if (mPrefsParser == null)
        {
            mPrefsParser = new EudoraPrefsParser(mPrefsFile);
        }
        return mPrefsParser;
    }

    // // // // // // // // // Accounts and SMTP servers

    protected void obtainAccounts()
    {
        Vector accounts = new Vector();
        String[] personas = getPrefsParser().getAccounts();
        for (int i = 0; i < personas.length; i++)
        {
            Account a = null;
            // A RuntimeException from one persona is reported as a minor problem and that persona
            // is skipped; the others are still read.
            try
            {
                a = getPrefsParser().getAccountInfo(personas[i]);
            }
            catch (RuntimeException e)
            {
                mNotifier.notifyMinorProblem(0, "eudora/accounts",
                                             "Malformed account info (" + personas[i] + ")");
            }
            if (a != null)
            {
                LOGGER.info("Found account, " + a);
                accounts.addElement(a);
            }
        }
        // An empty Vector gives an empty array, so mAccounts is never null after this runs.
        mAccounts = (Account[]) accounts.toArray(new Account[0]);
    }

    protected void obtainSmtpServers()
    {
        Vector servers = new Vector();
        String[] personas = getPrefsParser().getSmtpServers();
        for (int i = 0; i < personas.length; i++)
        {
            SmtpServer s = getPrefsParser().getSmtpServerInfo(personas[i]);
            // A server whose name is null is left out.
            if (s.name != null)
            {
                servers.addElement(s);
            }
        }
        mSmtpServers = (SmtpServer[]) servers.toArray(new SmtpServer[0]);
    }

    // // // // // // // // // Folders

    protected void obtainMessageFolders()
    {
        // Reset first so that a second call does not add the mailbox sizes twice.
        mTotalMessageItemBytes = 0;
        Vector folders = new Vector();
        Map dirFolders = new HashMap();
        // mNotifier is cast to ProtocolProgressListener here, so a notifier that does not
        // implement it makes this throw ClassCastException.
        MboxFilenameGenerator gen = new MboxFilenameGenerator(mEudoraDir, FOL, FOLDER_FILTER,
                                                              (ProtocolProgressListener) mNotifier);
        File f;
        // The generator gives entries accepted by FOLDER_FILTER until it returns null; the code
        // splits their relative paths at '/'.
        while ((f = gen.next()) != null)
        {
            String path = gen.getRelativePath();
            if (f.isDirectory())
            {
                // an empty folder, given only with -Dmboxf.eux
                getDirFolder(path, f, dirFolders, folders);
                // A directory gets only its folder; it adds no bytes and no mailbox.
                continue;
            }
            // For a path a/b/c.mbx the parent is the folder for a/b, which getDirFolder makes
            // together with the folder for a if they do not exist yet; a top-level mailbox has no
            // slash and no parent.
            int slash = path.lastIndexOf('/');
            NetscapeLikeMessageFolder parent = (slash < 0) ? null
                : getDirFolder(path.substring(0, slash), f.getParentFile(), dirFolders, folders);
            // The folder takes the file name without its .mbx ending, and its type comes from the
            // mailbox's .toc.
            NetscapeLikeMessageFolder folder = new NetscapeLikeMessageFolder(
                parent, chopExtensionIgnoreCase(f.getName(), MBX), null, getCommonType(f));
            // Only mailbox folders get a mailbox; createMboxMessageIterator checks this field to
            // tell them from directory folders.
            folder.mailbox = f;
            mTotalMessageItemBytes += f.length();
            folders.addElement(folder);
        }
        // Because getDirFolder adds parents before returning, each parent folder comes before its
        // children in this array.
        mItemContainers = (NetscapeLikeMessageFolder[]) folders.toArray(new NetscapeLikeMessageFolder[0]);
    }

    /**
     * The folder of a .fol directory, made (with its parents) the first time it is asked for.
     */
    private NetscapeLikeMessageFolder getDirFolder(String path, File dir, Map dirFolders, Vector folders)
    {
        // dirFolders maps a relative path to its folder, so each directory is made once however
        // many mailboxes lie in it.
        NetscapeLikeMessageFolder folder = (NetscapeLikeMessageFolder) dirFolders.get(path);
        if (folder == null)
        {
            int slash = path.lastIndexOf('/');
            // Recursing up the path first adds the ancestors to folders, so the list stays in
            // parent-before-child order.
            NetscapeLikeMessageFolder parent = (slash < 0) ? null
                : getDirFolder(path.substring(0, slash), dir.getParentFile(), dirFolders, folders);
            // The name is the last path segment, or the whole path when it has no slash; directory
            // folders are always CN_UNDEFINED.
            folder = new NetscapeLikeMessageFolder(parent, path.substring(slash + 1), null,
                                                   ItemContainer.CN_UNDEFINED);
            folder.directory = dir;
            dirFolders.put(path, folder);
            folders.addElement(folder);
        }
        return folder;
    }

    private static File getTocFile(File mbx)
    {
        // For example, Inbox.mbx gives Inbox.toc in the same directory.
        return new File(mbx.getParentFile(), chopExtensionIgnoreCase(mbx.getName(), MBX) + TOC);
    }

    /**
     * In, Out and Trash are known by the mailbox type in their .toc.
     */
    private int getCommonType(File mbx)
    {
        File toc = getTocFile(mbx);
        // checkTocFile returns problem text, or null when the .toc is usable; a .toc with a
        // problem leaves the type undefined.
        if (TocFile.checkTocFile(toc) != null)
        {
            return ItemContainer.CN_UNDEFINED;
        }
        try
        {
            TocFile tf = new TocFile(toc);
            // The file is closed at once, and isIn, isOut and isTrash are asked only after that.
            tf.close();
            // The checks run in this order and the first match wins.
            if (tf.isIn())
                return ItemContainer.CN_INBOX;
            if (tf.isOut())
                return ItemContainer.CN_SENT;
            if (tf.isTrash())
                return ItemContainer.CN_DELETED;
        }
        catch (IOException e)
        {
            // A read failure is only logged; the folder is still imported, just without a known
            // type.
            LOGGER.info("Cannot read " + toc + ": " + e);
        }
        return ItemContainer.CN_UNDEFINED;
    }

    protected void obtainContactFolders()
    {
        // Always exactly one contact folder, even when nndbase.txt is missing; CardIterator then
        // finds no records.
        NetscapeLikeContactFolder folder = new NetscapeLikeContactFolder(null, "contact", null,
                                                                         ItemContainer.CN_ADDRESSBOOK);
        folder.directory = mEudoraDir;
        folder.contact = new File(mEudoraDir, ADDRESS_BOOK);
        mContactItemContainers = new NetscapeLikeContactFolder[] { folder };
    }

    // // // // // // // // // Iterators

    protected ClosableIterator createEventIterator()
    {
        // Eudora gives no calendar items, so events are always empty.
        return new EmptyIterator();
    }

    protected ClosableIterator createCardIterator(NetscapeLikeContactFolder folder)
    {
        return new CardIterator(folder);
    }

    protected ClosableIterator createMboxMessageIterator(NetscapeLikeMessageFolder folder)
    {
        // A directory folder has no mailbox and so yields no messages.
        if (folder.mailbox == null)
        {
            return new EmptyIterator();
        }
        String problem = TocFile.checkTocFile(getTocFile(folder.mailbox));
        if (problem != null)
        {
            // Without its .toc the mailbox is still an mbox; only the message states are lost.
            mNotifier.notifyMinorProblem(1, "eudora/items", problem);
            return new PlainMboxMessageIterator(folder);
        }
        try
        {
            // Opening the mailbox or its .toc can fail; the whole mailbox is then reported and
            // skipped.
            return new TocMessageIterator(folder);
        }
        catch (IOException e)
        {
            mNotifier.notifyMinorProblem(1, "eudora/items", "Cannot read " + folder.mailbox, e);
            return new EmptyIterator();
        }
    }

    public void close()
    {
        super.close();
        try
        {
            // A failure to close the shared stream is ignored, after the superclass has closed its
            // part.
            mISF.close();
        }
        catch (IOException ioe)
        {
        }
    }

    /**
     * Reads the messages of one mailbox in .toc order, rebuilding each with EudoraHeaderReader and
     * turning "Attachment Converted" lines and X-Attachments back into MIME parts.
     */
    private class TocMessageIterator implements ClosableIterator
    {
        private final NetscapeLikeMessageFolder mFolder;
        private final TocFile mToc;
        private final RandomAccessFile mMbx;
        private final boolean mIsOut;
        /**
         * The item to return on the next call to next(), computed one step ahead; null means the
         * mailbox is exhausted.
         */
        private Item mNextResult;
        /**
         * Counts .toc records from 1, for problem messages only.
         */
        private int mIthMessage;

        TocMessageIterator(NetscapeLikeMessageFolder folder) throws IOException
        {
            mFolder = folder;
            mToc = new TocFile(getTocFile(folder.mailbox));
            mMbx = new RandomAccessFile(folder.mailbox, "r");
            mIsOut = mToc.isOut();
            // The first message is read here, so an empty .toc closes both files before the
            // constructor returns.
            mNextResult = internalNext();
        }

        private Item internalNext()
        {
            while (true)
            {
                TocRecord rec;
                try
                {
                    rec = mToc.next();
                }
                catch (IOException e)
                {
                    mNotifier.notifyMinorProblem(1, "eudora/items", "Cannot read " + getTocFile(mFolder.mailbox), e);
                    // A .toc read error is treated like its end: the rest of this mailbox is
                    // dropped.
                    rec = null;
                }
                if (rec == null)
                {
                    // Both files are closed as soon as the last record is passed, even if the
                    // caller never calls close.
                    close();
                    return null;
                }
                // Counted before reading, so a failing third record is reported as message 3.
                mIthMessage++;
                try
                {
                    return readMessage(rec);
                }
                catch (IOException e)
                {
                    // The bad message is skipped and the loop goes on to the next record.
                    mNotifier.notifyMinorProblem(1, "eudora/items/message",
                        "problem reading message " + mIthMessage + " from " + mFolder.mailbox, e);
                }
            }
        }

        private Item readMessage(TocRecord rec) throws IOException
        {
            // The record must lie wholly inside the .mbx file; the sum is taken as a long so it
            // cannot overflow. For example, offset 1000 with length 500 in a 1200-byte file gives
            // 1500 > 1200 and is rejected.
            if (rec.mOffset < 0 || rec.mLength <= 0 || (long) rec.mOffset + rec.mLength > mMbx.length())
            {
                throw new IOException("message outside the mailbox: offset " + rec.mOffset
                                      + " length " + rec.mLength);
            }
            // The whole message is held in memory, rec.mLength bytes at a time.
            byte[] msg = new byte[rec.mLength];
            mMbx.seek(rec.mOffset);
            mMbx.readFully(msg);
            DelimitedInputStream in = new DelimitedInputStream(new ByteArrayInputStream(msg));

            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            // The header reader consumes the header lines from in and writes them into headers, so
            // the loop below reads only the body.
            AList h = new EudoraHeaderReader(mIsOut, mAttachDir).writeHeader(in, headers, rec.mLength);

            // the body, without the "Attachment Converted" lines, which become parts
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            List parts = new ArrayList();
            if (h.containsKey("Subparts"))
            {
                // Parts found while reading the headers come first, before parts from attachment
                // lines in the body.
                parts.addAll(Arrays.asList(h.getAListArray("Subparts")));
            }
            Text line;
            while ((line = in.readLine()) != null)
            {
                // The text after the prefix is the attachment path, cut at the first double quote
                // if there is one; for example, a:\x.doc" becomes a:\x.doc.
                if (Text.matchPrefix(line, EudoraHeaderReader.EUDORA_ATTACH_HDR))
                {
                    String path = new Text(line.buf, line.start + EudoraHeaderReader.EUDORA_ATTACH_HDR.length(),
                                           line.end).toString();
                    int quote = path.indexOf('"');
                    if (quote >= 0)
                        path = path.substring(0, quote);
                    AList part = new HashtableAList();
                    File file = EudoraUtils.getAttachmentFile(mAttachDir, path);
                    // When the file cannot be found in the attachment directory, a part describing
                    // the missing attachment is made instead, so the message keeps a place for it.
                    if (file != null)
                        EudoraUtils.makeHeaderFromFileName(new Text(file.getPath()), part);
                    else
                        EudoraUtils.makeMissingAttachment(new Text(path), part);
                    parts.add(part);
                }
                else
                {
                    // Every other line is kept and written back ending in CRLF.
                    body.write(line.buf, line.start, line.end - line.start);
                    body.write(CRLF);
                }
            }

            // Written into the shared stream and taken out below with done().
            OutputStream out = mISF;
            out.write(headers.toByteArray());
            // The date from the .toc is used only when the headers have none.
            if (!h.containsKey("Date") && rec.mDate != null)
            {
                EudoraUtils.writeHeader(out, "Date", EudoraUtils.getDateFormat(rec.mDate));
            }
            String contentType = h.containsKey("Content-Type") ? h.getString("Content-Type") : null;
            // Without parts the message stays single-part: the original Content-Type, a blank
            // line, then the body.
            if (parts.isEmpty())
            {
                if (contentType != null)
                    EudoraUtils.writeHeader(out, "Content-Type", contentType);
                out.write(CRLF);
                body.writeTo(out);
            }
            else
            {
                writeMultipart(out, headers, contentType, body, parts);
            }
            ISFactoryOutputStream.InputStreamAndSize data = mISF.done();

            // For example, an unsent record in an Out mailbox is marked queued only, and a sent
            // one in the same mailbox is marked sent; unread is added in either case when the
            // record says so.
            ArrayList marks = new ArrayList(3);
            if (rec.mUnread)
                marks.add("unread");
            if (rec.mUnsent)
                marks.add("queued");
            else if (mIsOut)
                marks.add("sent");
            return new Item("message/rfc822", data.in, data.size,
                            new ItemContainer[] { mFolder }, new String[0],
                            (String[]) marks.toArray(new String[0]));
        }

        private void writeMultipart(OutputStream out, ByteArrayOutputStream headers, String contentType,
                                    ByteArrayOutputStream body, List parts) throws IOException
        {
            // The boundary string separates the parts and ends the message below.
            String boundary = EudoraUtils.getUniqueBoundary(1);
            // ISO-8859-1 maps each byte to one char, so the search sees the header bytes as they
            // are; MIME-Version is added only when the headers lack it.
            if (headers.toString("ISO-8859-1").toLowerCase().indexOf("mime-version:") < 0)
                EudoraUtils.writeHeader(out, "MIME-Version", "1.0");
            EudoraUtils.writeHeader(out, "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
            out.write(CRLF);

            writeBoundary(out, boundary, false);
            // The body becomes the first part, keeping its own type only when that is text;
            // anything else is labelled text/plain.
            boolean isText = contentType != null && contentType.toLowerCase().startsWith("text/");
            EudoraUtils.writeHeader(out, "Content-Type", isText ? contentType : "text/plain");
            out.write(CRLF);
            body.writeTo(out);

            for (int i = 0; i < parts.size(); i++)
            {
                AList part = (AList) parts.get(i);
                writeBoundary(out, boundary, false);
                EudoraUtils.writeHeader(out, "Content-Type", part.getString("Content-Type"));
                EudoraUtils.writeHeader(out, "Content-Disposition", part.getString("Content-Disposition"));
                EudoraUtils.writeHeader(out, "Content-Transfer-Encoding", part.getString("Content-Transfer-Encoding"));
                out.write(CRLF);
                // The part's content comes from the file named by BodyName; that file is deleted
                // in the finally block, so it goes even when copying fails.
                File encoded = new File(part.getString("BodyName"));
                InputStream in = FileUtil.createFileInputStream(encoded);
                try
                {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0)
                        out.write(buf, 0, n);
                }
                finally
                {
                    in.close();
                    FileUtils.deleteWithRetry(encoded);
                }
                out.write(CRLF);
            }
            // The closing boundary follows the last attachment.
            writeBoundary(out, boundary, true);
        }

        private void writeBoundary(OutputStream out, String boundary, boolean last) throws IOException
        {
            // For boundary X this writes --X and, for the last one, --X--, each followed by CRLF.
            out.write(("--" + boundary + (last ? "--" : "")).getBytes());
            out.write(CRLF);
        }

        public boolean hasNext()
        {
            return mNextResult != null;
        }

        /**
         * Returns the look-ahead item and reads the following one before returning, so hasNext is
         * known at once.
         */
        public Object next()
        {
            if (!hasNext())
            {
                throw new NoSuchElementException();
            }
            Object result = mNextResult;
            mNextResult = internalNext();
            return result;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Closes the .toc before the mailbox; a failure is only logged.
         */
        public void close()
        {
            try
            {
                mToc.close();
                mMbx.close();
            }
            catch (IOException e)
            {
                LOGGER.info("Cannot close " + mFolder.mailbox + ": " + e);
            }
        }
    }

    /**
     * A mailbox whose .toc is missing or damaged, read as a plain mbox.
     */
    private class PlainMboxMessageIterator extends MboxMessageIterator
    {
        /**
         * Uses the same shared stream as the other iterators, with a logger of its own.
         */
        PlainMboxMessageIterator(NetscapeLikeMessageFolder folder)
        {
            super(folder.mailbox, new ItemContainer[] { folder }, EudoraDatastoreReader.this.mNotifier, mISF,
                  Logger.getLogger(EudoraDatastoreReader.class.getName() + ".PlainMboxMessageIterator"));
        }

        /**
         * With no .toc there is no unread or queued state; a message is only marked sent when the
         * superclass treats the folder as a sent folder.
         */
        protected List getMarks(MboxInputStream in, int ithMessage)
        {
            ArrayList marks = new ArrayList(1);
            if (mIsSentFolder)
            {
                marks.add("sent");
            }
            return marks;
        }
    }

    /**
     * The entries of the address book: one card per nickname, or a list when the nickname stands
     * for several addresses.
     */
    private class CardIterator implements ClosableIterator
    {
        private final NetscapeLikeContactFolder mFolder;
        private final List mRecords = new ArrayList();
        private int mCur;
        private Item mNextResult;

        CardIterator(NetscapeLikeContactFolder folder)
        {
            mFolder = folder;
            // A missing address book, or a path that is not a plain file, leaves the list empty.
            if (folder.contact != null && folder.contact.isFile())
            {
                try
                {
                    // The records are added only after parse succeeds, so a failed parse leaves no
                    // cards; they are then sorted by the records' own ordering.
                    mRecords.addAll(new EudoraAddressParser(folder.contact).parse().values());
                    Collections.sort(mRecords);
                }
                catch (IOException e)
                {
                    mNotifier.notifyMinorProblem(1, "eudora/contact", "Cannot import Eudora address book (" + folder.contact + ")");
                }
                catch (RuntimeException e)
                {
                    mNotifier.notifyMinorProblem(1, "eudora/contact", "Cannot import Eudora address book (" + folder.contact + ")", e);
                }
            }
            mNextResult = internalNext();
        }

        private Item internalNext()
        {
            while (mCur < mRecords.size())
            {
                // mCur moves on before the card is written, so a card that fails is skipped, not
                // tried again.
                EudoraAddressParser.Record rec = (EudoraAddressParser.Record) mRecords.get(mCur++);
                try
                {
                    // Each contact is written into the shared stream and taken out with done() as
                    // one contact item.
                    SaveContactImporter.writeDoc(mISF, buildContact(rec));
                    ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
                    return new Item("contact", data.in, data.size,
                                    new ItemContainer[] { mFolder }, new String[0], new String[0]);
                }
                catch (IOException e)
                {
                    mNotifier.notifyMinorProblem(1, "eudora/contact", "Eudora importer cannot write contact " + rec.getAlias());
                }
            }
            return null;
        }

        private Contact buildContact(EudoraAddressParser.Record rec)
        {
            ContactBuilder builder = new ContactBuilder();
            List addrs = (rec.emailAddressList == null) ? new ArrayList() : rec.emailAddressList;
            // A nickname with more than one address becomes a list: its alias and name as
            // nicknames, the note, and every address as a member. For example, three addresses
            // give three X-WPMAIL-DL values and no EMAIL.
            if (addrs.size() > 1)
            {
                builder.setVal("X-WPMAIL-CONTACTTYPE", null, null, new String[] { "LIST" });
                builder.setVal("NICKNAME", null, null, new String[] { rec.getAlias(), rec.name });
                builder.setVal("NOTE", new String[] {}, null, new String[] { rec.getNote() });
                builder.setVal("X-WPMAIL-DL", null, null, (String[]) addrs.toArray(new String[addrs.size()]));
                return builder.getContact();
            }
            builder.setVal("X-WPMAIL-CONTACTTYPE", null, null, new String[] { "CARD" });
            builder.setName(rec.last, rec.first, null, null, null);
            builder.setVal("FN", new String[] {}, null, new String[] { rec.name });
            builder.setVal("NICKNAME", new String[] {}, null, new String[] { rec.getAlias() });
            // A single address is the preferred EMAIL; a record with no address gets none.
            if (addrs.size() == 1)
                builder.setVal("EMAIL", new String[] { "PREF" }, null, new String[] { (String) addrs.get(0) });
            String[] others = EudoraAddressParser.tokenize(rec.otheremail);
            // tokenize may return null, which the loop treats as no other addresses.
            for (int i = 0; others != null && i < others.length; i++)
                builder.setVal("EMAIL", new String[] {}, null, new String[] { others[i] });
            // Home and work addresses are normalized and tagged QUOTED-PRINTABLE, as is the note
            // below; the list branch above writes its note as it is.
            builder.setAddress(new String[] { "HOME", "QUOTED-PRINTABLE" }, null, null,
                               ContactBuilder.normalize(rec.address), rec.city, rec.state, rec.zip, rec.country);
            builder.setAddress(new String[] { "WORK", "QUOTED-PRINTABLE" }, null, null,
                               ContactBuilder.normalize(rec.address2), rec.city2, rec.state2, rec.zip2, rec.country2);
            builder.setVal("TEL", new String[] { "HOME" }, null, new String[] { rec.phone });
            builder.setVal("TEL", new String[] { "HOME", "CELL" }, null, new String[] { rec.mobile });
            builder.setVal("TEL", new String[] { "HOME", "FAX" }, null, new String[] { rec.fax });
            builder.setVal("TEL", new String[] { "WORK" }, null, new String[] { rec.phone2 });
            builder.setVal("TEL", new String[] { "WORK", "CELL" }, null, new String[] { rec.mobile2 });
            builder.setVal("TEL", new String[] { "WORK", "FAX" }, null, new String[] { rec.fax2 });
            builder.setVal("TEL", new String[] {}, null, EudoraAddressParser.tokenize(rec.otherphone));
            builder.setVal("X-WPMAIL-WEB", new String[] {}, null, new String[] { rec.web });
            builder.setVal("X-WPMAIL-WEB", new String[] { "WORK" }, null, new String[] { rec.web2 });
            builder.setVal("TITLE", new String[] {}, null, new String[] { rec.title });
            builder.setVal("ORG", new String[] {}, null, new String[] { rec.company });
            builder.setVal("NOTE", new String[] { "QUOTED-PRINTABLE" }, null,
                           new String[] { ContactBuilder.normalize(rec.getNote()) });
            return builder.getContact();
        }

        public boolean hasNext()
        {
            return mNextResult != null;
        }

        public Object next()
        {
            if (!hasNext())
            {
                throw new NoSuchElementException();
            }
            Object result = mNextResult;
            mNextResult = internalNext();
            return result;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Nothing to release: the records are held in memory and no file stays open.
         */
        public void close()
        {
        }
    }
}
