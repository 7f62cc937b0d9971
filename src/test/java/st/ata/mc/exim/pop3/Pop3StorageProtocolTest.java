package st.ata.mc.exim.pop3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

public class Pop3StorageProtocolTest {
    private GreenMail mServer;
    private int mPort;

    @Before
    public void start() throws Exception {
        mServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
        mServer.start();
        mPort = mServer.getPop3().getPort();
        GreenMailUser user = mServer.setUser("joe@localhost", "joe", "secret");
        user.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nTo: joe@localhost\r\nSubject: one\r\n\r\nfirst body\r\n"));
        user.deliver(GreenMailUtil.newMimeMessage("From: ann@localhost\r\nTo: joe@localhost\r\nSubject: two\r\n\r\nsecond\r\n.dotted line\r\n"));
    }

    @After
    public void stop() {
        mServer.stop();
    }

    @Test
    public void downloadsTwoMessagesAndDeletesThemWhenAsked() throws Throwable {
        DownloadRun run = new DownloadRun(DownloadRun.account("pop3", "Pop3-", mPort, "joe", "secret", 0));
        assertNull(run.authFailure);
        assertEquals(2, run.messages.size());
        assertTrue(run.messages.get(0).contains("Subject: one") && run.messages.get(0).contains("first body\r\n"));
        assertTrue(run.messages.get(1).contains("Subject: two") && run.messages.get(1).contains("\r\n.dotted line\r\n"));
        assertNotNull(run.list[0].uid);
        assertTrue(!run.list[0].uid.equals(run.list[1].uid));
        assertEquals(2, mServer.getReceivedMessages().length);

        run = new DownloadRun(DownloadRun.account("pop3", "Pop3-", mPort, "joe", "secret", 1));
        assertEquals(2, run.messages.size());
        assertEquals(0, mServer.getReceivedMessages().length);
    }

    @Test
    public void wrongPasswordIsAnAuthenticationFailure() throws Throwable {
        DownloadRun run = new DownloadRun(DownloadRun.account("pop3", "Pop3-", mPort, "joe", "wrong", 1));
        assertNotNull(run.authFailure);
        assertTrue(run.authFailure.toString().startsWith("pop3/authentication"));
        assertNull(run.list);
        assertEquals(2, mServer.getReceivedMessages().length);
    }

    @Test
    public void replyWithByteFFIsReadToItsEnd() throws Throwable {
        // GreenMail names the unknown user in its -ERR reply in ISO-8859-1, so \u00ff comes back as 0xFF
        Assume.assumeTrue(Charset.defaultCharset().equals(StandardCharsets.UTF_8));
        DownloadRun run = new DownloadRun(DownloadRun.account("pop3", "Pop3-", mPort, "\u00ffoe", "secret", 0));
        assertEquals("pop3/authentication: Can't connect to \u00ffoe", run.fatal);
        assertEquals("[pop3/authentication: Can't connect to \u00ffoe]", run.notes.toString());
    }
}
