/*
 * Tests the POP3 protocol against a GreenMail POP3 server started fresh for each test on a free
 * local port, with two messages delivered to user joe. Three tests run a whole session through
 * DownloadRun and check the texts, the login result or the notes. The last one replaces socket
 * creation in both the POP3 and IMAP protocols to see which port connect dials when it is given
 * port 0.
 */
package st.ata.mc.exim.pop3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import st.ata.mc.exim.StorageProtocol;
import st.ata.mc.exim.imap.ImapStorageProtocol;

public class Pop3StorageProtocolTest {
    static {
        // Set here too because the port test never loads DownloadRun, whose static block sets the
        // same property.
        System.setProperty("ProtocolTrace", "false");
    }

    private GreenMail mServer;
    private int mPort;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the started server.
        mServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
        mServer.start();
        mPort = mServer.getPop3().getPort();
        GreenMailUser user = mServer.setUser("joe@localhost", "joe", "secret");
        user.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nTo: joe@localhost\r\nSubject: one\r\n\r\nfirst body\r\n"));
        // The body line that starts with a dot must come back with its dot, so the client has to
        // undo POP3 dot-stuffing.
        user.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nTo: joe@localhost\r\nSubject: two\r\n\r\nsecond\r\n.dotted line\r\n"));
    }

    @After
    public void stop() {
        mServer.stop();
    }

    @Test
    public void downloadsTwoMessagesAndDeletesThemWhenAsked() throws Throwable {
        // With delete 0 both messages stay on the server; the second run, with delete 1, leaves
        // none there.
        DownloadRun run = new DownloadRun(DownloadRun.account("pop3", "Pop3-", mPort, "joe", "secret", 0));
        assertNull(run.authFailure);
        assertEquals(2, run.messages.size());
        assertTrue(run.messages.get(0).contains("Subject: one") && run.messages.get(0).contains("first body\r\n"));
        assertTrue(run.messages.get(1).contains("Subject: two") && run.messages.get(1).contains("\r\n.dotted line\r\n"));
        // Each listed message carries its own uid, and the two uids differ.
        assertNotNull(run.list[0].uid);
        assertTrue(!run.list[0].uid.equals(run.list[1].uid));
        assertEquals(2, mServer.getReceivedMessages().length);

        run = new DownloadRun(DownloadRun.account("pop3", "Pop3-", mPort, "joe", "secret", 1));
        assertEquals(2, run.messages.size());
        assertEquals(0, mServer.getReceivedMessages().length);
    }

    @Test
    public void wrongPasswordIsAnAuthenticationFailure() throws Throwable {
        // Delete is 1, yet the login fails before listing, so list stays null and both messages
        // remain.
        DownloadRun run = new DownloadRun(DownloadRun.account("pop3", "Pop3-", mPort, "joe", "wrong", 1));
        assertNotNull(run.authFailure);
        // The text starts with the note title, since RecordingNotifier returns "title: detail" as
        // the notification.
        assertTrue(run.authFailure.toString().startsWith("pop3/authentication"));
        assertNull(run.list);
        assertEquals(2, mServer.getReceivedMessages().length);
    }

    @Test
    public void replyWithByteFFIsReadToItsEnd() throws Throwable {
        // GreenMail names the unknown user in its -ERR reply in ISO-8859-1, so \u00ff comes back as 0xFF
        Assume.assumeTrue(Charset.defaultCharset().equals(StandardCharsets.UTF_8));
        DownloadRun run = new DownloadRun(DownloadRun.account("pop3", "Pop3-", mPort, "\u00ffoe", "secret", 0));
        // fatal equals the note string because the notifier returns the note itself; notes must
        // hold that one entry only.
        assertEquals("pop3/authentication: Can't connect to \u00ffoe", run.fatal);
        assertEquals("[pop3/authentication: Can't connect to \u00ffoe]", run.notes.toString());
    }

    /** Port 0 means the default port of the transport, 995/993 with SSL; returns the port dialled. */
    @Test
    public void portZeroWithSslDialsTheSslDefault() throws Throwable {
        // Holds the port handed to the last Socket.connect call.
        int[] dialled = new int[1];
        RecordingNotifier n = new RecordingNotifier();
        StorageProtocol[] protocols = {
            new Pop3StorageProtocol(n) { protected Socket createSocket(boolean ssl) { return recorder(dialled); } },
            new ImapStorageProtocol(n) { protected Socket createSocket(boolean ssl) { return recorder(dialled); } } };
        // Row per protocol, POP3 then IMAP; the first column is for SSL, because ssl == 0 passes
        // true.
        int[][] expected = { { 995, 110 }, { 993, 143 } };
        for (int p = 0; p < 2; p++) {
            for (int ssl = 0; ssl < 2; ssl++) {
                try {
                    // The recorder refuses every connect, so a FatalProtocolException is expected
                    // and ignored; any other exception fails the test.
                    protocols[p].connect("127.0.0.1", 0, ssl == 0, 1000);
                } catch (StorageProtocol.FatalProtocolException expectedFailure) {
                }
                assertEquals(expected[p][ssl], dialled[0]);
            }
        }
    }

    /**
     * An unconnected Socket whose one-argument connect records the port and throws
     * ConnectException; the port is recorded only when the protocol dials through that form.
     */
    private static Socket recorder(int[] dialled) {
        return new Socket() {
            public void connect(SocketAddress a) throws IOException {
                dialled[0] = ((InetSocketAddress) a).getPort();
                throw new ConnectException("refused");
            }
        };
    }
}
