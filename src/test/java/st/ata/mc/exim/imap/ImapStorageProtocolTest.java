/*
 * Runs the IMAP client against a GreenMail server on an ephemeral loopback port and against a bare
 * socket that refuses the greeting. Download tests go through DownloadRun, which logs in and
 * fetches the messages; the server's stored message count afterwards shows whether the run
 * expunged. Greeting parsing is also checked directly by building GreetingResponse from a single
 * line.
 */
package st.ata.mc.exim.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.pop3.DownloadRun;
import st.ata.mc.exim.pop3.RecordingNotifier;
import st.ata.util.Text;

public class ImapStorageProtocolTest {

    @Test
    public void downloadsTheInboxAndExpungesWhenAsked() throws Throwable {
        // Port 0 lets GreenMail pick a free port, which is read back through getImap().getPort().
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        server.start();
        try {
            GreenMailUser user = server.setUser("joe@localhost", "joe", "secret");
            user.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nSubject: one\r\n\r\nfirst body\r\n"));
            user.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nSubject: two\r\n\r\nsecond body\r\n"));
            int port = server.getImap().getPort();

            // With the last account argument 0 the server still holds both messages afterwards;
            // the second run passes 1, fetches the same two messages again and leaves none on the
            // server.
            DownloadRun run = new DownloadRun(DownloadRun.account("imap", "Imap-", port, "joe", "secret", 0));
            assertNull(run.authFailure);
            assertEquals(2, run.messages.size());
            // Messages arrive in delivery order, with the body intact up to its final CRLF.
            assertTrue(run.messages.get(0).contains("Subject: one") && run.messages.get(0).endsWith("first body\r\n"));
            assertTrue(run.messages.get(1).contains("Subject: two"));
            assertEquals(2, server.getReceivedMessages().length);

            run = new DownloadRun(DownloadRun.account("imap", "Imap-", port, "joe", "secret", 1));
            assertEquals(2, run.messages.size());
            assertEquals(0, server.getReceivedMessages().length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void greetingAcceptsOkAndPreauthOnly() {
        // An OK greeting succeeds without preauth, PREAUTH succeeds and marks the session as
        // already logged in, and BYE counts as a failure.
        assertTrue(greeting("* OK IMAP4rev1 ready").isSuccessfull());
        assertFalse(greeting("* OK IMAP4rev1 ready").isPreAuth());
        GreetingResponse preauth = greeting("* PREAUTH IMAP4rev1 logged in as joe");
        assertTrue(preauth.isSuccessfull());
        assertTrue(preauth.isPreAuth());
        assertFalse(greeting("* BYE too busy").isSuccessfull());
    }

    private static GreetingResponse greeting(String line) {
        // GreetingResponse takes the raw response lines as a Vector of Text, so one element stands
        // for a one-line greeting.
        Vector lines = new Vector();
        lines.add(new Text(line));
        return new GreetingResponse(lines);
    }

    @Test
    public void refusedGreetingIsReportedWithItsText() throws Exception {
        // A loopback socket with a backlog of one, served by a thread that accepts exactly one
        // client, sends a BYE greeting and closes. Errors are ignored so the thread always ends.
        try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try (Socket c = ss.accept(); OutputStream o = c.getOutputStream()) {
                    o.write("* BYE too busy\r\n".getBytes());
                    o.flush();
                } catch (Exception ignore) {
                }
            });
            t.start();
            System.setProperty("ProtocolTrace", "false");
            RecordingNotifier n = new RecordingNotifier();
            // The exception is swallowed; the test checks the note the notifier recorded, which
            // must quote the refused greeting text.
            try {
                new ImapStorageProtocol(n).connect("127.0.0.1", ss.getLocalPort(), false, 5000);
            } catch (StorageProtocol.FatalProtocolException expected) {
            }
            assertEquals("[imap/connection: Invalid response: * BYE too busy]", n.notes.toString());
            // Waits at most five seconds for the server thread, which ends once its single
            // connection is closed.
            t.join(5000);
        }
    }

    /** LOGIN must send the password as one quoted string, so a space or a quote in it works */
    @Test
    public void loginWithSpaceAndQuoteInThePassword() throws Throwable {
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        server.start();
        try {
            // The password holds a space and double quotes, so this run passes only if LOGIN
            // delivers the password intact.
            GreenMailUser user = server.setUser("sue@localhost", "sue", "my \"pass\" word");
            user.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nSubject: one\r\n\r\nfirst body\r\n"));
            DownloadRun run = new DownloadRun(DownloadRun.account("imap", "Imap-", server.getImap().getPort(), "sue",
                "my \"pass\" word", 0));
            assertNull(run.authFailure);
            assertEquals(1, run.messages.size());
        } finally {
            server.stop();
        }
    }
}
