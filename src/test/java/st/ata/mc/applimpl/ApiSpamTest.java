/*
 * Starts a local GreenMail POP3 server for one user, saves six messages and teaches three as spam
 * and three as ham through exportDocuments, then downloads messages through downloadDocuments with
 * spam checking on and reads the spam headers of the stored copy. After resetSpamfu the learned
 * counts drop to zero, and a store reopened on the same repository still checks.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import st.ata.mc.appl.DocumentStore;
import st.ata.util.AList;

/**
 * Spam learning (export with spamfulearn) and spam checking on download (applimpl.SpamFu) through
 * util.SpamFuAdapter and the native jspamfu stand-in; resetSpamfu.
 */
public class ApiSpamTest {
    @ClassRule
    public static ApiContactsTest.Fixture f = new ApiContactsTest.Fixture();

    static GreenMail mail;
    static GreenMailUser joe;

    @BeforeClass
    public static void startPop3() {
        // Port 0 lets the system choose a free port; download reads the real one back.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
        mail.start();
        // download logs in as "joe" with this password.
        joe = mail.setUser("joe@localhost", "joe", "secret");
    }

    @AfterClass
    public static void stopPop3() {
        mail.stop();
    }

    static String save(String subject, String body) throws Exception {
        AList doc = f.part(body, "From", "x@example.org", "Subject", subject, "Content-Type", "text/plain");
        return f.store.saveDoc(doc, new String[0]);
    }

    /**
     * spamfulearn 1 sends the listed docids to learning as spam or ham; the context names the
     * operation, which must end "done".
     */
    static void learn(String spamOrHam, String... docids) throws Exception {
        AList l = f.store.newAList();
        l.putInt("spamfulearn", 1);
        l.putString("spamorham", spamOrHam);
        l.putStringArray("docids", docids);
        f.store.exportDocuments(l, "learn " + spamOrHam, null, null);
        assertEquals("done", f.await("learn " + spamOrHam));
    }

    /** Downloads one message with the spam check on and returns its headers. */
    static String download(String subject, String body) throws Exception {
        // The message is delivered to joe's mailbox before the store fetches it.
        joe.deliver(GreenMailUtil.newMimeMessage("From: a@example.net\r\nTo: joe@localhost\r\nSubject: " + subject + "\r\n\r\n" + body + "\r\n"));
        DocumentStore s = f.store;
        AList l = s.newAList();
        l.putString("name", "pop3");
        l.putString("Pop3-Server", "127.0.0.1");
        l.putInt("Pop3-Port", mail.getPop3().getPort());
        l.putString("Pop3-Id", "joe");
        l.putString("Pop3-Password", "secret");
        l.putInt("Pop3-Delete", 1);
        l.putString("profile", "joe");
        l.putString("filterid", "incoming");
        l.putInt("Use-Spam-Check", 1);
        // The download names the filter "incoming", so a rule of that name is set first.
        s.setRule("incoming", "()");
        s.downloadDocuments("joe", l, "download " + subject, null);
        assertEquals("done", f.await("download " + subject));
        // The search by subject must find exactly one document, so each download uses a new
        // subject.
        long[] ids = f.app.getDocumentStoreImpl(s).getDocids("subject:" + subject);
        assertEquals(1, ids.length);
        AList top = s.getPart(String.valueOf(ids[0]), new int[0]);
        String[] n = top.getStringArray("Header-Names"), v = top.getStringArray("Header-Values");
        StringBuilder sb = new StringBuilder();
        // Headers are joined as "Name: value" lines in order, so startsWith checks which headers
        // come first.
        for (int i = 0; i < n.length; i++)
            sb.append(n[i]).append(": ").append(v[i]).append('\n');
        return sb.toString();
    }

    @Test
    public void learnCheckAndReset() throws Exception {
        String[] spam = { save("pills", "Buy cheap pills now, viagra casino prize offer"),
            save("casino", "Casino winner: claim your prize money, cheap viagra offer"),
            save("winner", "You are a winner! Cheap viagra prize offer, casino discount") };
        String[] ham = { save("meeting", "The project meeting moves to Tuesday; agenda attached"),
            save("lunch", "Lunch on Tuesday after the project review meeting"),
            save("review", "Review notes from the project meeting and the agenda for Tuesday") };
        learn("spam", spam);
        learn("ham", ham);

        String h = download("offer", "cheap viagra pills, casino prize winner discount");
        assertTrue(h, h.startsWith("X-Spam-Flag: YES\nX-Spam-Status: Yes, score="));
        // learned=3/3 reflects the three spam and three ham messages taught above.
        assertTrue(h, h.contains("learned=3/3"));
        h = download("agenda", "project meeting agenda for Tuesday review");
        assertTrue(h, h.startsWith("X-Spam-Flag: NO\n"));

        assertTrue(f.store.resetSpamfu());
        h = download("prize", "cheap viagra pills, casino prize winner discount");
        // After the reset nothing is learned, giving learned=0/0 and a NO verdict for the same
        // spam text.
        assertTrue(h, h.startsWith("X-Spam-Flag: NO\n") && h.contains("learned=0/0"));
        // closing a store closes the engine; the next store still checks
        String rep = f.store.getPath();
        f.store.close();
        // Reopening without create uses the same repository and installs the selectors and
        // callback again.
        f.open(rep, false);
        assertTrue(download("again", "hello").startsWith("X-Spam-Flag: NO\n"));
    }
}
