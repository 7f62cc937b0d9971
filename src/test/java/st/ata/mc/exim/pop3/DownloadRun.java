/*
 * Runs one storage-protocol session on its own KT thread and keeps the results in public fields
 * for tests to check. The constructor starts the thread, waits up to 30 seconds and rethrows any
 * unexpected failure, while a FatalProtocolException only sets fatal. session picks the RSS keys
 * or the prefixed POP3 or IMAP keys from the account list, connects, logs in unless the name is
 * rss, lists and sorts the messages, reads each one, deletes them when asked, and ends the session
 * in a finally block. The instance is also the notifier it passes to the protocol, so reported
 * problems land in notes.
 */
package st.ata.mc.exim.pop3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.StorageProtocolManager;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.KT;

/**
 * Runs the protocol steps of applimpl.Download on a KT thread, taking the server from the
 * account keys Download reads, and records what comes back.
 */
public class DownloadRun extends RecordingNotifier {
    /**
     * One string per listed message, in sorted list order; decoding as ISO-8859-1 maps each byte
     * to exactly one char.
     */
    public final List<String> messages = new ArrayList<>();
    public StorageProtocol.MessageListElement[] list;
    /**
     * Set to what authenticate returns when it is not null; stays null for rss and after a
     * successful login.
     */
    public Object authFailure;
    /** The notification of a FatalProtocolException, which Download hands to signalOperationAbort. */
    public Object fatal;

    static {
        // no trace files outside the temp dirs
        System.setProperty("ProtocolTrace", "false");
    }

    public DownloadRun(AList account) throws Throwable {
        // A one-slot array lets the lambda pass a throwable back, since captured locals must be
        // effectively final.
        Throwable[] error = new Throwable[1];
        KT kt = new KT(() -> {
            try {
                session(account);
            } catch (StorageProtocol.FatalProtocolException e) {
                fatal = e.notification;
            } catch (Throwable t) {
                error[0] = t;
            }
        }, "download");
        kt.start();
        // If the thread is still running after 30000 ms, the constructor returns anyway with
        // whatever fields were filled so far.
        kt.join(30000);
        if (error[0] != null)
            throw error[0];
    }

    private void session(AList a) throws Exception {
        String name = a.getString("name");
        boolean rss = name.equals("rss");
        // Only "imap" selects the Imap- keys; any other name, rss included, gets Pop3-, though rss
        // never reads a prefixed key.
        String p = name.equals("imap") ? "Imap-" : "Pop3-";
        StorageProtocol sp = StorageProtocolManager.create(name, this);
        AList extra = new HashtableAList();
        if (rss) {
            extra.putString("source", a.getString("source"));
            extra.putString("docstore", a.getString("docstore"));
        }
        sp.initializeExtraParams(extra);
        // RSS dials its url with port 0; the false flag means no SSL, as the port test elsewhere
        // shows with true giving 995.
        sp.connect(rss ? a.getString("url") : a.getString(p + "Server"),
                   rss ? 0 : a.getInt(p + "Port"), false, 10000);
        // Starts true so that an exception, or the early return after a failed login, ends the
        // session with error set.
        boolean error = true;
        try {
            if (!rss && (authFailure = sp.authenticate(a.getString(p + "Id"), a.getString(p + "Password"), null)) != null)
                return;
            list = sp.getMessageList();
            // Sorting gives a fixed order to match messages against; Arrays.sort needs the
            // elements to be Comparable.
            Arrays.sort(list);
            for (StorageProtocol.MessageListElement me : list)
                messages.add(new String(sp.getMessage(me).getContents().readAllBytes(), "ISO-8859-1"));
            if (!rss && a.getInt(p + "Delete") != 0)
                for (StorageProtocol.MessageListElement me : list)
                    sp.deleteMessage(me);
            error = false;
        } finally {
            sp.endSession(error);
        }
    }

    /**
     * A nonzero delete value makes session delete every listed message after all of them have been
     * read.
     */
    public static AList account(String name, String prefix, int port, String user, String password, int delete) {
        AList a = new HashtableAList();
        a.putString("name", name);
        a.putString(prefix + "Server", "127.0.0.1");
        a.putInt(prefix + "Port", port);
        a.putString(prefix + "Id", user);
        a.putString(prefix + "Password", password);
        a.putInt(prefix + "Delete", delete);
        return a;
    }
}
