/*
 * Sends mail through SMTPClient to a GreenMail SMTP server that is started fresh before each test
 * and stopped after it, on an ephemeral loopback port with one user. One test sends a parsed
 * CompoundDoc and checks what the server stored. The other checks that a refused login raises
 * SMTPProtocolException and how its handler reports it.
 */
package st.ata.mc.exim.mail.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.exim.pop3.RecordingNotifier;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class SMTPClientTest {
    private GreenMail mServer;

    @Before
    public void start() {
        // Protocol tracing is switched off through a system property, which stays set for the rest
        // of the JVM.
        System.setProperty("ProtocolTrace", "false");
        mServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mServer.start();
        mServer.setUser("joe@localhost", "joe", "secret");
    }

    @After
    public void stop() {
        mServer.stop();
    }

    /** The ConnectionData Upload builds from these account keys. */
    private ConnectionData serverData(String password) {
        AList a = new HashtableAList();
        a.putString("Smtp-Server", "127.0.0.1");
        a.putInt("Smtp-Port", mServer.getSmtp().getPort());
        a.putString("User-Name", "joe");
        a.putString("Password", password);
        a.putInt("Auth-Required", 1);
        // The values are read back from the AList, so the conversion goes through the account
        // keys; Auth-Required becomes a boolean by comparing it with zero.
        return new ConnectionData(a.getString("Smtp-Server"), a.getInt("Smtp-Port"), a.getString("User-Name"),
                a.getString("Password"), 10000, a.getInt("Auth-Required") != 0, false);
    }

    @Test
    public void sendsOneMessageToTwoRecipients() throws Exception {
        ISMTPClient client = new SMTPClient(serverData("secret"));
        long[] uploaded = new long[1];
        client.start();
        // uploaded is a one-element array because the lambda can only capture effectively final
        // locals; each upload event adds its byte count.
        client.addDataUploadListener(e -> uploaded[0] += e.getUploadedBytes());
        // The body line starting with a dot tests SMTP dot-stuffing: the stored body must still
        // show the line with its single leading dot.
        String mail = "From: Joe <joe@localhost>\r\nTo: ann@localhost\r\nCc: Bob <bob@localhost>\r\n"
                + "Subject: hello\r\n\r\nline one\r\n.starts with a dot\r\n";
        CompoundDoc doc = new CompoundDoc(new ByteArrayInputStream(mail.getBytes("ISO-8859-1")));
        client.sendMail(doc);
        doc.close();
        client.stop();

        // GreenMail stores one copy per recipient, so the To and Cc addresses give two messages,
        // and the Cc keeps its display name.
        assertTrue(mServer.waitForIncomingEmail(5000, 2));
        MimeMessage[] got = mServer.getReceivedMessages();
        assertEquals(2, got.length);
        String[] to = { got[0].getRecipients(Message.RecipientType.TO)[0].toString(),
                        got[0].getRecipients(Message.RecipientType.CC)[0].toString() };
        assertEquals("[ann@localhost, Bob <bob@localhost>]", Arrays.toString(to));
        assertEquals("hello", got[1].getSubject());
        assertTrue(GreenMailUtil.getBody(got[0]).contains("line one\r\n.starts with a dot"));
        assertTrue(uploaded[0] > 0);
    }

    @Test
    public void wrongPasswordIsReportedAsRefusedAuthentication() throws Exception {
        ISMTPClient client = new SMTPClient(serverData("wrong"));
        // start logs in, so a wrong password throws before any mail is sent; the AssertionError
        // from fail() is not caught by the catch below.
        try {
            client.start();
            fail();
        } catch (SMTPProtocolException e) {
            // 535 is the SMTP reply code for rejected credentials, and the handler's report must
            // quote it along with the refusal text.
            assertEquals(535, e.getCode());
            RecordingNotifier notes = new RecordingNotifier();
            Object report = new SMTPProtocolExceptionHandler(notes).report(e);
            assertTrue(report.toString(), report.toString().contains("refused AUTH") && report.toString().contains("535"));
        }
        assertEquals(0, mServer.getReceivedMessages().length);
    }
}
