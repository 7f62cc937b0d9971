/*
 * Lays out a mail-client folder on disk and checks what the reader named eudora returns through
 * ExImRun. The folder holds a settings ini, .mbx mailboxes with binary .toc indexes, a subfolder
 * and a nickname file. The checks cover accounts, the SMTP server, the folder tree, messages with
 * rebuilt attachments, status marks and contacts. mailbox is shared with ImportJobsTest, which
 * builds its mailboxes the same way.
 */
package st.ata.mc.exim.eu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.exim.ExImRun;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;

public class EudoraTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Attachment Converted line names a file the reader has to fetch and turn into a MIME
     * part; the declared boundary is replaced.
     */
    private static final String REPORT = "From ???@??? Mon Jan 01 00:00:00 2001\r\nFrom: rick@example.com\r\n"
        + "Subject: report\r\nDate: Mon, 1 Jan 2001 10:00:00 +0000\r\nContent-Type: multipart/mixed; boundary=\"xyz\"\r\n\r\n"
        + "See attached.\r\nAttachment Converted: \"C:\\Eudora\\attach\\report.txt\"\r\n\r\n";
    private static final String HELLO = "From ???@??? Sat Feb 03 04:05:06 2001\r\nFrom: ann@example.com\r\n"
        + "Subject: hello\r\n\r\nHi there\r\n\r\n";
    /**
     * A draft with a recipient but no sender, stored in the Out mailbox.
     */
    private static final String DRAFT = "From ???@??? Sat Feb 03 04:05:06 2001\r\nTo: bob@example.com\r\n"
        + "Subject: draft\r\n\r\nnot sent yet\r\n\r\n";

    /** A mailbox and its .toc: type 0 In, 1 Out; each message gets {status, priority}. */
    public static void mailbox(File dir, String name, int type, String[] msgs, int[][] states, long seconds)
        throws Exception {
        StringBuilder mbx = new StringBuilder();
        ByteArrayOutputStream toc = new ByteArrayOutputStream();
        // A 104-byte header whose byte 40 holds the mailbox type.
        byte[] header = new byte[104];
        header[40] = (byte) type;
        toc.write(header);
        for (int i = 0; i < msgs.length; i++) {
            // 218-byte records: the message's offset in the .mbx, its length, the seconds, a
            // two-byte status at 12 and the priority byte at 16.
            byte[] rec = new byte[218];
            X.encodeInt(rec, 0, mbx.length());
            X.encodeInt(rec, 4, msgs[i].length());
            // The seconds are truncated to int, as the record field is four bytes.
            X.encodeInt(rec, 8, (int) seconds);
            X.encodeShort(rec, 12, states[i][0]);
            rec[16] = (byte) states[i][1];
            toc.write(rec);
            mbx.append(msgs[i]);
        }
        // Written as ISO-8859-1, so the char offsets and lengths in the records equal byte offsets
        // in the file.
        Files.writeString(new File(dir, name + ".mbx").toPath(), mbx, StandardCharsets.ISO_8859_1);
        Files.write(new File(dir, name + ".toc").toPath(), toc.toByteArray());
    }

    @Test
    public void eudoraFolderGivesAccountsMailboxesAndNicknames() throws Exception {
        File dir = tmp.newFolder("Eudora");
        File ini = new File(dir, "eudora.ini");
        Files.writeString(ini.toPath(), "[Settings]\r\nPopServer=pop.example.com\r\nLoginName=jane\r\n"
            + "ReturnAddress=jane@example.com\r\nSMTPServer=smtp.example.com\r\n"
            + "[Persona-Work]\r\nPopServer=imap.work.com:993\r\nUsesPOP=0\r\nUsesIMAP=1\r\nLoginName=jd\r\n");
        // seconds on the local clock, as Eudora stores them
        LocalDateTime time = LocalDateTime.of(2001, 2, 3, 4, 5, 6);
        // Taking the epoch seconds at UTC of a local wall time gives the local-clock count the toc
        // stores.
        long local = time.toEpochSecond(ZoneOffset.UTC);
        // The Date header the reader should add is formatted from the same wall time in the system
        // zone.
        String date = "Date: " + EudoraUtils.getDateFormat(Date.from(time.atZone(ZoneId.systemDefault()).toInstant()));
        // priority 0 on the first record must not end the mailbox; status 1 (read) sits right after
        // the 4-byte date
        mailbox(dir, "In", 0, new String[] { REPORT, HELLO }, new int[][] { { 1, 0 }, { 0, 3 } }, local);
        // Status 6 in an Out mailbox must come back as the queued mark.
        mailbox(dir, "Out", 1, new String[] { DRAFT }, new int[][] { { 6, 3 } }, local);
        new File(dir, "attach").mkdir();
        // The reader finds the converted file under the main folder's attach directory by its file
        // name.
        Files.writeString(new File(dir, "attach/report.txt").toPath(), "quarterly numbers");
        File work = new File(dir, "Work.fol");
        work.mkdir();
        // A mailbox in a .fol subfolder with no .toc: it is still read, and the missing index is
        // reported as a problem.
        Files.writeString(new File(work, "Reports.mbx").toPath(), HELLO.replace("hello", "no toc"));
        // Two alias lines, one a list with two addresses, plus a note adding name, phone and free
        // text to the jane alias.
        Files.writeString(new File(dir, "nndbase.txt").toPath(), "alias jane jane@example.com\r\n"
            + "note jane <name:Jane Doe><first:Jane><last:Doe><phone:555 1234>met at the fair\r\n"
            + "alias team jane@example.com, rick@example.com\r\n");

        AList p = new HashtableAList();
        p.putString("Prefs-Filename", ini.getPath());
        p.putString("MainFolder-Path", dir.getPath());
        ExImRun run = ExImRun.run("eudora", p);

        assertEquals(2, run.accounts.length);
        // The [Settings] account uses POP with the default port; the persona's host:port and IMAP
        // flags give an imap account on 993.
        assertEquals("pop3 pop.example.com 110", run.accounts[0].type + " " + run.accounts[0].hostname + " " + run.accounts[0].port);
        assertEquals("imap imap.work.com 993", run.accounts[1].type + " " + run.accounts[1].hostname + " " + run.accounts[1].port);
        assertEquals("smtp.example.com", run.smtpServers[0].name);
        assertEquals("In:1 Out:3 Work:0 Work/Reports:0 contact:8", run.folderPaths());
        // Six items: two In messages, the Out draft, the subfolder message and two contacts, with
        // contacts after all mail.
        assertEquals(6, run.items.size());

        String report = run.texts.get(0);
        assertTrue(report, report.contains("Subject: report"));
        assertTrue(report, report.contains("Content-Type: multipart/mixed;"));
        // The boundary is rewritten to the importer's own, and the closing delimiter is emitted.
        assertTrue(report, report.contains("boundary=\"WPMail_eudora_importer_boundary_Part_1\""));
        assertTrue(report, report.contains("--WPMail_eudora_importer_boundary_Part_1--"));
        assertTrue(report, report.contains("See attached."));
        assertTrue(report, report.contains("filename=report.txt"));
        assertTrue(report, report.contains(Base64.getEncoder().encodeToString("quarterly numbers".getBytes())));
        assertFalse(report, report.contains("Attachment Converted"));
        // Status 1 yields no marks, while status 0 on the next message yields unread.
        assertArrayEquals(new String[0], run.items.get(0).marks);

        String hello = run.texts.get(1);
        assertTrue(hello, hello.contains("Hi there"));
        // HELLO has no Date header, so this one was built from the toc seconds.
        assertTrue(hello, hello.contains(date));
        assertArrayEquals(new String[] { "unread" }, run.items.get(1).marks);

        assertEquals("Out", run.itemFolder(2));
        assertArrayEquals(new String[] { "queued" }, run.items.get(2).marks);
        // status 6 right after the date must not leak into it
        assertTrue(run.texts.get(2), run.texts.get(2).contains(date));

        assertEquals("Work/Reports", run.itemFolder(3));
        assertTrue(run.texts.get(3).contains("no toc"));
        assertTrue(run.problems.toString(), run.problems.stream().anyMatch(s -> s.contains("Reports.toc")));

        assertTrue(run.texts.get(4), run.texts.get(4).contains("Jane Doe"));
        assertTrue(run.texts.get(4).contains("555 1234"));
        // The two-address alias becomes a list card containing both members.
        assertTrue(run.texts.get(5), run.texts.get(5).contains("LIST"));
        assertTrue(run.texts.get(5).contains("rick@example.com"));
    }

    /** a note line whose nickname has no alias line must not lose the rest of the address book */
    @Test
    public void noteWithoutAliasDoesNotLoseTheAddressBook() throws Exception {
        File dir = tmp.newFolder("Eudora");
        File ini = new File(dir, "eudora.ini");
        Files.writeString(ini.toPath(), "[Settings]\r\nPopServer=pop.example.com\r\n");
        // The note names a nickname with no alias line and comes before the only alias.
        Files.writeString(new File(dir, "nndbase.txt").toPath(), "note ghost <name:Nobody>\r\n"
            + "alias jane jane@example.com\r\n");

        AList p = new HashtableAList();
        p.putString("Prefs-Filename", ini.getPath());
        p.putString("MainFolder-Path", dir.getPath());
        ExImRun run = ExImRun.run("eudora", p);

        // The one item is the jane card; no mailboxes exist, so there are no messages.
        assertEquals(1, run.items.size());
        assertTrue(run.texts.get(0), run.texts.get(0).contains("jane@example.com"));
    }
}
