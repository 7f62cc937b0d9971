/*
 * Keeps an in-memory address book for address completion. Entries are loaded from a UTF-8 file in
 * the repository directory, added from mail headers, contacts and addresses the user sent, and
 * written back by save(). Each entry lives once in mCanonical, keyed by lowercased addr-spec or by
 * nickname, and is also indexed under each of its tokens in mPossible, which answers
 * guessAddresses queries. The long date stored with each entry also holds flags: bit 62 marks
 * outgoing use and bit 60 marks a contact source, and CanonicalTable adds bit 61 when an outgoing
 * entry is sent again. mNeedsSave records unsaved changes, so save() writes only after something
 * changed.
 */
package st.ata.mc.addressmgr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.addr.EmailAddressTokenizer;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactImpl;
import st.ata.mc.contact.ContactUtil;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.repository.DocPlus;
import st.ata.util.FileUtil;
import st.ata.util.Text;

/**
 * The current address resolver table implementation. Currently,
 * it reads the entire table into memory.
 */
class AddressGuesserImpl implements AddressGuesser {

    /**
     * Word index used for guesses; it holds the same entry objects as mCanonical, so flag changes
     * on an entry show through both tables.
     */
    private final PossibilitiesTable mPossible = new PossibilitiesTable();
    /**
     * Fallback retention in months, used when a constructor window is zero or negative.
     */
    private final static long mNumberOfMonths = 12;
    /**
     * Maximum age in ms for entries whose date carries the outgoing bit; older ones are dropped by
     * addCanonicalAddress.
     */
    private final long mSenderInvalidate;
    /**
     * Maximum age in ms for entries without the outgoing bit.
     */
    private final long mReceiverInvalidate;
    /**
     * Key to entry table; it is the only table that save and toString walk.
     */
    private final CanonicalTable mCanonical = new CanonicalTable();
    private boolean mNeedsSave = false;
    /**
     * Points at the .tmp backup when init falls back to it; save() resets it to the main name.
     */
    private File mFile;
    private final File mRep;
    private final String mABook;
    private final EmailAddressParser mParser = new EmailAddressParser();
    /**
     * Thirty days in milliseconds, 2,592,000,000, so the 12-month default is 31,104,000,000 ms
     * (360 days).
     */
    private static final long MILLIS_PER_MONTH = 86400000L * 30;
    private static Text FROM = new Text("From");
    private static Text TO = new Text("To");
    private static Text CC = new Text("Cc");
    private static Text BCC = new Text("Bcc");
    /**
     * Logs under AddressManagerImpl's class name, so this class and the manager share one logger.
     */
    private static final Logger LOGGER = Logger.getLogger(AddressManagerImpl.class.getName());
    private EmailAddressTokenizer mToker = new EmailAddressTokenizer();

    public AddressGuesserImpl(File rep, String aBook, int senderElapseTime, int receiverElapseTime) {
        // The products are computed in long because MILLIS_PER_MONTH is long; for example 6 gives
        // 15,552,000,000 ms, while 0 falls back to 12 months.
        if (senderElapseTime > 0)
            mSenderInvalidate = senderElapseTime * MILLIS_PER_MONTH;
        else
            mSenderInvalidate = mNumberOfMonths * MILLIS_PER_MONTH;
        if (receiverElapseTime > 0)
            mReceiverInvalidate = receiverElapseTime * MILLIS_PER_MONTH;
        else
            mReceiverInvalidate = mNumberOfMonths * MILLIS_PER_MONTH;
        mABook = aBook;
        mFile = new File(rep, mABook);
        mRep = rep;
        // Loading must come last because load() goes through addCanonicalAddress, which reads both
        // age windows.
        init(rep);
    }

    private void init(File d) {
        FileInputStream in;
        try {
            // A missing main file falls back to the .tmp backup that save() leaves, so a save that
            // stopped after its rename still loads the previous book.
            if (!mFile.exists()) {
                mFile = new File(d, mABook + ".tmp");
            }
            // With neither file present the book simply starts empty and no error is raised.
            if (mFile.exists()) {
                if (mFile.length() == 0) {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("starting up with null addressbook!!!");
                    }
                }
                in = FileUtil.createFileInputStream(mFile);
                try {
                    load(in);
                } catch (IOException e) {
                    throw new FileReadException(0, e, mFile.getAbsolutePath());
                }
                try {
                    in.close();
                } catch (IOException e) {
                    throw new FileCloseException(0, e, mFile.getAbsolutePath());
                }
            }
        } catch (FileNotFoundException e) {
            throw new FileOpenException(0, e, mFile.getAbsolutePath());
        }
    }

    /*
    trivial implementation reads from whole file
     */
    private void load(InputStream in) throws IOException {
        // Each line is a date, a space, then an entry; an entry starting with @ is a nickname, and
        // anything else is parsed as an address of which only the first is kept. For example "1234
        // @bob" adds nickname bob dated 1234.
        String s;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        EmailAddressParser ap = new EmailAddressParser();
        long date;
        int lineNo = 0;
        EmailAddress a;
        boolean isAddress;
        while ((s = reader.readLine()) != null) {
            lineNo++;
            int i = s.indexOf(' ');
            // Lines without a space are skipped silently.
            if (i < 0) continue;
            try {
                // A non-numeric date is logged and that line skipped, so one bad line does not
                // stop the load.
                date = (new Long(s.substring(0, i))).longValue();
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING, "bad date entry: " + s.substring(0, i), e);
                continue;
            }
            ++i;
            String rest = s.substring(i);
            isAddress = !rest.startsWith("@");
            if (isAddress) {
                ap.reset(rest);
                try {
                    a = ap.getNext();
                    if (a == null) continue;
                    // Reloaded addresses pass the age check again, so entries older than their
                    // window disappear at startup.
                    addCanonicalAddress(a, date);
                } catch (ParseException e) {
                    LOGGER.warning("bad email address: " + rest + " " + e.getMessage());
                }
            } else {
                addNickName(rest.substring(1), date);
            }
        }
        // The add methods set mNeedsSave while loading; clearing it keeps an unchanged book from
        // being rewritten.
        mNeedsSave = false;
    }

    public String[] guessAddresses(String query) {
        return mPossible.guessAddresses(query);
    }

    /**
     * Only message/rfc822 and contact documents contribute; other document types are ignored.
     */
    public void addAddresses(DocPlus dp) throws IOException {
        if (dp.getDoctype().equals("message/rfc822")) {
            CompoundDoc doc = null;
            InputStream in = null;
            try {
                in = dp.getAsInputStream();
                doc = new CompoundDoc(in);
                addAddresses(dp, doc, dp.getDocid());
            } finally {
                if (doc != null) doc.close();
                if (in != null) in.close();
            }
        } else if (dp.getDoctype().equals("contact")) {
            long docid = dp.getDocid();
            // Bit 60 tags contact-derived dates; such a value is at least 2^60, far above any
            // current time in ms, so addCanonicalAddress gets a negative age and never expires it.
            docid |= (1L << 60);
            Contact contact = new ContactImpl(null, String.valueOf(docid), dp.getAsInputStream());
            String[] addresses;
            // A LIST contact contributes its members' addresses, any other contact its own
            // addresses.
            if (ContactUtil.getType(contact).equals("LIST")) {
                addresses = ContactUtil.getListMembers(contact);
            } else {
                addresses = ContactUtil.getAllEmailAddresses(contact);
            }
            if ((addresses != null) && (addresses.length > 0)) {
                for (int i = 0; i < addresses.length; i++) {
                    addAddresses(addresses[i], docid, false);
                }
                String nickName = ContactUtil.getNickName(contact);
                if ((nickName != null) && (nickName.trim().length() > 0)) {
                    addNickName(nickName, docid);
                }
            } else {
                // A contact with no addresses left has its nickname entry removed, so a nickname
                // stays only while its contact has addresses.
                String nickName = ContactUtil.getNickName(contact);
                if ((nickName != null) && (nickName.trim().length() > 0)) {
                    removeNickName(nickName);
                }
            }
        }
    }

    private void addAddresses(DocPlus dp, CompoundDoc d, long docid) throws IOException {
        // Outgoing messages add nothing here, so every call below passes false and uses the docid
        // as the date.
        boolean fromSelf = dp != null && dp.isOutgoing();
        if (!fromSelf) {
            addAddresses(d.getFirstHeader(FROM), docid, fromSelf);
            addAddresses(d.getAddressHeaders(TO), docid, fromSelf);
            addAddresses(d.getAddressHeaders(CC), docid, fromSelf);
            addAddresses(d.getFirstHeader(BCC), docid, fromSelf);
        }
    }

    /**
     * @param isFromSelf - outgoing message? if so, the date is tagged with the outgoing bit.
     */
    public synchronized void addAddresses(String addresses, long date, boolean isFromSelf) {
        // Bit 62 marks outgoing use; addCanonicalAddress later strips it to measure age against
        // mSenderInvalidate.
        if (isFromSelf)
            date |= (1L << 62);
        EmailAddress a;
        if (addresses != null) {
            mParser.reset(addresses);
            try {
                while ((a = mParser.getNext()) != null) {
                    // A bare name with no domain becomes a nickname only when outgoing; otherwise
                    // addCanonicalAddress discards it.
                    if ((a.domain == null || a.domain.isEmpty()) && isFromSelf) {
                        addNickName(a.localPart.toString(), date);
                    } else {
                        addCanonicalAddress(a, date);
                    }
                }
            } catch (ParseException e) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("Error parsing " + addresses.toString() + " " + e.getMessage());
                }
            }
        }
    }

    private void addCanonicalAddress(EmailAddress a, long date) {
        if (a.domain == null || a.domain.isEmpty()) {
            return;
        }

        long invalidate = mReceiverInvalidate;
        long timeLag = System.currentTimeMillis() - date;
        // Dates above 2^62 carry the outgoing bit, which is subtracted before taking the age; for
        // example 2^62 + T is aged as now minus T against the sender window. Contact-tagged dates
        // give a negative lag and always pass.
        if (date > (1L << 62)) {
            timeLag = System.currentTimeMillis() - (date - (1L << 62));
            invalidate = mSenderInvalidate;
        }
        if (timeLag > invalidate) {
            return;
        }

        // The key is the lowercased addr-spec, so case variants share one entry while the stored
        // text is the normal form; CanonicalTable decides whether an existing entry's text is
        // replaced and how flag bits merge.
        CanonicalAddressEntry c = mCanonical.lookupOrAdd(getAddressSpec(a), a.getNormalForm(), true, date);
        mNeedsSave = true;
        mToker.reset(a);
        String t;
        // Each non-empty token indexes the entry, so a query matching any token can find it.
        while ((t = mToker.getNext()) != null) {
            if (t.length() == 0) continue;
            mPossible.addWord(t, c);
        }
    }

    private void addNickName(String name, long date) {
        if (name.trim().length() > 0) {
            // Nicknames are keyed exactly as given but indexed lowercased, matching the lowercased
            // prefixes AddressManagerImpl queries with.
            CanonicalAddressEntry c = mCanonical.lookupOrAdd(name, name, false, date);
            mNeedsSave = true;
            mPossible.addWord(name.toLowerCase(), c);
        }
    }

    public void removeAddress(EmailAddress a) {
        // Only mCanonical drops the entry; mPossible still holds the object, so isRemoved is set
        // on that shared object.
        CanonicalAddressEntry c = mCanonical.removeEntry(getAddressSpec(a));
        if (c != null) {
            c.isRemoved = true;
            mNeedsSave = true;
        }
    }

    private void removeNickName(String nickName) {
        CanonicalAddressEntry c = mCanonical.removeEntry(nickName);
        if (c != null) {
            c.isRemoved = true;
            mNeedsSave = true;
        }
    }

    public void save() {
        // Nothing is written when no change happened since the last load or save.
        if (!mNeedsSave) return;
        FileOutputStream out;
        try {
            File bak = new File(mRep, mABook + ".tmp");
            // The current file is moved to the .tmp name, replacing an older backup, unless mFile
            // already is that backup after a fallback load; then the backup stays and a fresh main
            // file is written.
            if (mFile.exists() && !mFile.equals(bak)) {
                if (bak.exists()) {
                    FileUtils.checkedDelete(bak);
                }
                FileUtils.checkedRenameTo(mFile, bak);
            }
            mFile = new File(mRep, mABook);
            out = FileUtil.createFileOutputStream(mFile);
            save(out);
            out.close();
            if (mFile.length() == 0) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("closing with null addressbook!!!");
                }
            }
        } catch (IOException e) {
            // Any I/O failure, including the close, becomes a FileWriteException naming mFile.
            throw new FileWriteException(0, e, mFile.getAbsolutePath());
        }
    }

    private void save(OutputStream out) throws IOException {
        PrintStream p = new PrintStream(out, false, "UTF-8");
        // Entries are written in hash-table order, each formatting its own line.
        Enumeration en = mCanonical.keys();
        CanonicalAddressEntry e;
        while (en.hasMoreElements()) {
            e = (CanonicalAddressEntry) mCanonical.get(en.nextElement());
            e.save(p);
        }
        p.flush();
        // PrintStream does not throw on write errors, so checkError is the only way to see a
        // failed write; mNeedsSave then stays true.
        if (p.checkError()) {
            throw new IOException("error writing address book");
        }
        mNeedsSave = false;
    }

    private static String getAddressSpec(EmailAddress a) {
        String addrSpec = ((a.localPart != null) ? a.localPart.toString() : "") +
                                  ((a.domain == null || a.domain.isEmpty()) ? "": ("@" + a.domain.toString()));
        return addrSpec.toLowerCase();
    }

    public String toString() {
        // Entries are listed sorted by stored date with flag bits included, so flagged entries
        // sort after plain ones; bytes are decoded with the default charset.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(baos);
        mCanonical.zDump(out);
        return new String(baos.toByteArray());
    }
}
