/*
 * Presents the address book to the repository through AddressManager. Each instance owns one
 * AddressGuesserImpl over mail.abk in the given directory, feeds it incoming documents and
 * addresses the user used, and returns completion guesses from it. Changes reach disk only through
 * the guesser's save, which close and prepare call; beginTransaction and commit do nothing. The
 * static helpers open a timed proxy, delete the book files, build a rebuilder, and supply backup
 * and migration hooks that report no files and no work.
 */
package st.ata.mc.addressmgr;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.appl.AddressUpdateException;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.repository.AddressManager;
import st.ata.mc.repository.BackupManager;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.DocPlusPlusImpl;
import st.ata.mc.repository.MigrationManager;
import st.ata.mc.repository.Rebuilder;
import st.ata.util.AList;
import st.ata.util.TimingProxy;
import st.ata.util.X;

public class AddressManagerImpl implements AddressManager {

    private static final Logger LOGGER = Logger.getLogger(AddressManagerImpl.class.getName());
    
    /**
     * File name of the book; save also keeps a backup under this name plus .tmp.
     */
    public static final String FNAME_ABOOK          = "mail.abk";

    private final AddressGuesser mGuesser;
    /**
     * Parser used by removeAddress, shared across calls on this instance.
     */
    EmailAddressParser mParser = new EmailAddressParser();

    public static AddressManager open(File d,int senderElapseTime, int receiverElapseTime) {
        LOGGER.info("Opening AddressManager");
        AddressManager mgr = new AddressManagerImpl(d,senderElapseTime, receiverElapseTime);
        // Callers receive the TimingProxy wrapper rather than the manager itself.
        mgr = (AddressManager)TimingProxy.newInstance(mgr,"AM","addressManagerTimingOut");
        return mgr;
    }



    public AddressManagerImpl(File d,int senderElapseTime, int receiverElapseTime) {
        mGuesser = new AddressGuesserImpl(d, FNAME_ABOOK, senderElapseTime, receiverElapseTime);
    }

    public static void delete(File d) {
        File abkFile = new File(d, FNAME_ABOOK);
        if ( abkFile.exists() ) {
            FileUtils.checkedDelete(abkFile);
        }
        // The .tmp backup is removed too, otherwise the guesser would load it as a fallback.
        File tmpFile = new File(d, FNAME_ABOOK + ".tmp" );
        if ( tmpFile.exists() ) {
            FileUtils.checkedDelete(tmpFile);
        }        
    }

    public static Rebuilder getRebuilder(File repository, File rebuildDir, ProtocolProgressListener ppl) {
        // Zero windows make the guesser use its 12-month default.
        return new AddressManagerRebuilder(new AddressManagerImpl(repository, 0, 0));
    }

    public static boolean check(File repository, int vid, ProtocolProgressListener ppl) {
        return true;
    }

    public synchronized void newDocument(DocPlus doc) {
        try {
            // Only DocPlusPlusImpl documents flagged as spam are skipped; every other document is
            // passed on.
            if ( ( !(doc instanceof DocPlusPlusImpl) ) || 
                  ( !((DocPlusPlusImpl)doc).getIsSpam() ))
                mGuesser.addAddresses(doc);
        } catch (IOException e) {
            // An IOException from reading or closing the document is rethrown as
            // FileCloseException.
            throw new FileCloseException(0, e);
        }
    }

    public void close() {
        save();
    }

    private void save() {
        mGuesser.save();
    }

    public synchronized String[] guessAddress(String prefix, String[] others, int count) {
        // Guesses use a lowercased prefix; the first count results are scanned and any found in
        // others dropped, so fewer than count may return. For example count 5 with 3 guesses scans
        // 3, and if one is in others returns 2.
        String[] r = mGuesser.guessAddresses(prefix.toLowerCase());
        if ( count > r.length ) {
            count = r.length;
        }
        List othersList = Arrays.asList(others);
        ArrayList list = new ArrayList(count);
        for (int i=0; i < count; ++i) {
            String guess = r[i].toString();
            if ( ! othersList.contains(guess) ) {
                list.add(guess);
            }
        }
        return (String[]) list.toArray(new String[list.size()]);
    }


    public AList getPersonalAddress(String key) {
        X.noimpl();
        return null;
    }

    public void updatePersonalAddress(String oldkey, AList record)
        throws AddressUpdateException {

        X.noimpl();
    }

    /**
     * The completed address gets the current time and the outgoing bit, and CanonicalTable then
     * gives its entry the new date with the outgoing tag.
     */
    public void noteAddressCompletion(String prefix, String[] o, String a) {
        // this is to provide "prefer most recently written to" functionality
        mGuesser.addAddresses(a, (new java.util.Date()).getTime(), true);
    }

    public void beginTransaction() {
    }

    public void prepare(int vid) {
        // Prepare is where the book reaches disk; commit adds nothing afterward.
        save();
    }
    public void commit() {
    }
    public void restart(int vid) {
        LOGGER.info("Restarting AddressManager with version: " + vid);
    }

    public void importAddresses( AList format, ProtocolProgressListener l ) throws InterruptedException {
        X.noimpl();
    }

    /**
     * Every address in the string is parsed and removed; a parse error stops there, keeping
     * removals already made.
     */
    public void removeAddress(String addr)
    {
      EmailAddress a;
        mParser.reset(addr);
        try {
            while ((a = mParser.getNext()) != null) {
                mGuesser.removeAddress(a);
            }
        } catch (ParseException e) {
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Error parsing " + addr.toString() + " " + e.getMessage());
            }
        }        
    }

    /**
     * The docid is passed as the date, tagged outgoing.
     */
    public void noteAddressUsed(String addr, long docid)
    { mGuesser.addAddresses(addr, docid, true); }

    public void zDump(PrintStream out) {
        out.println(mGuesser.toString());
    }

    public static BackupManager getBackupManager(File dir) {
        return new BackupManager() {
            // No files are ever reported for backup.
            public Set filesForBackup(Date lastArchive) {
                return new HashSet();
            }
        };
    }
    public static MigrationManager getMigrationManager(File dir) {
        return new MigrationManager() {
            // Reports that no migration is needed and that it needs no space or progress steps.
            public int migrationNeeded() { return 0; }
            public long migrationDiskSpaceRequired() { return 0; }
            public int migrationProgressCount() { return 0; }
            public void migrate(Progress progress) { }
        };
    }
}
