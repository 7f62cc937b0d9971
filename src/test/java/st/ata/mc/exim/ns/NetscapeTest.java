/*
 * Checks the Netscape importers through ExImRun.run: "netscape4x" reads an LDIF address book, and
 * "netscape" reads a profile found from prefs.js. profile builds that profile in a temporary
 * folder, with a POP account and SMTP server in prefs.js, a three-message Inbox, a nested
 * Projects/Alpha folder with .msf files, and an address book. Later tests overwrite abook.mab to
 * test a mailing list with a missing member and an update row. Assertions read accounts, SMTP
 * servers, folder paths, item marks and item texts from the run.
 */
package st.ata.mc.exim.ns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.exim.ExImRun;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class NetscapeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes the parent directories first, so nested paths such as Projects.sbd/Alpha can be
     * written.
     */
    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), s);
    }

    @Test
    public void ldifAddressBookGivesCardsAndLists() throws Exception {
        File ldif = tmp.newFile("abook.ldif");
        // The description is given base64-encoded ("::") from UTF-8, so non-ASCII text must
        // survive decoding; "jane@exam" continues on a line that opens with a space, which must
        // join it to "ple.com".
        String note = Base64.getEncoder().encodeToString("caf\u00e9 \u00e0 Paris".getBytes("UTF-8"));
        write(ldif, "dn: cn=Jane Doe,mail=jane@example.com\nobjectclass: person\ncn: Jane Doe\n"
            + "givenname: Jane\nsn: Doe\nmail: jane@exam\n ple.com\ndescription:: " + note + "\n\n"
            + "dn: cn=Team\nobjectclass: groupOfNames\ncn: Team\n"
            + "member: cn=Jane Doe,mail=jane@example.com\n\n");
        AList p = new HashtableAList();
        p.putString("file-name", ldif.getPath());
        ExImRun run = ExImRun.run("netscape4x", p);

        // Two items come out: the person and the group whose member points at her dn.
        assertEquals(2, run.items.size());
        String all = String.join("\n", run.texts);
        assertTrue(all, all.contains("jane@example.com"));
        assertTrue(all, all.contains("Jane Doe"));
        assertTrue(all, all.contains("LIST"));
        assertTrue(all, all.contains("Paris"));
    }

    /** A profile: one POP account with Inbox and Projects/Alpha, an SMTP server and an address book; returns prefs.js. */
    public static File profile(File profile) throws Exception {
        File mail = new File(profile, "Mail/pop.example.com");
        write(new File(profile, "prefs.js"),
            "user_pref(\"mail.accountmanager.accounts\", \"account1\");\n"
            + "user_pref(\"mail.account.account1.server\", \"server1\");\n"
            + "user_pref(\"mail.server.server1.type\", \"pop3\");\n"
            + "user_pref(\"mail.server.server1.hostname\", \"pop.example.com\");\n"
            + "user_pref(\"mail.server.server1.name\", \"jane@example.com\");\n"
            + "user_pref(\"mail.server.server1.userName\", \"jane\");\n"
            + "user_pref(\"mail.server.server1.directory\", \"" + mail.getPath() + "\");\n"
            + "user_pref(\"mail.smtpservers\", \"smtp1\");\n"
            + "user_pref(\"mail.smtpserver.smtp1.hostname\", \"smtp.example.com\");\n"
            + "user_pref(\"mail.smtp.defaultserver\", \"smtp1\");\n");
        // Three messages: per the assertions below, status 0001 leaves no marks, 0004 gives unread
        // and flagged, and 0009 is not imported, since only two Inbox items appear.
        write(new File(mail, "Inbox"), "From - Mon Jan  1 00:00:00 2001\nX-Mozilla-Status: 0001\nSubject: read one\n\nbody\n"
            + "\nFrom - Mon Jan  1 00:00:00 2001\nX-Mozilla-Status: 0004\nSubject: flagged one\n\nbody\n"
            + "\nFrom - Mon Jan  1 00:00:00 2001\nX-Mozilla-Status: 0009\nSubject: expunged one\n\nbody\n");
        write(new File(mail, "Inbox.msf"), "");
        // Projects exists only as the .sbd directory holding Alpha, and still shows up as a folder
        // of its own in folderPaths.
        write(new File(mail, "Projects.sbd/Alpha"), "From - Mon Jan  1 00:00:00 2001\nSubject: alpha\n\nbody\n");
        write(new File(mail, "Projects.sbd/Alpha.msf"), "");
        // The first group maps column ids 83 to 86 to field names, the second maps value ids 90 to
        // 93 to values, and row 1 of the table points its columns at those values.
        write(new File(profile, "abook.mab"), "< <(a=c)> (80=ns:addrbk:db:row:scope:card:all)"
            + "(83=FirstName)(84=LastName)(85=DisplayName)(86=PrimaryEmail)>\n"
            + "<(90=Rick)(91=Roe)(92=Rick Roe)(93=rick@example.com)>\n"
            + "{1:^80 {(k^C1:c)(s=9)}\n  [1:^80(^83^90)(^84^91)(^85^92)(^86^93)]}\n");
        return new File(profile, "prefs.js");
    }

    @Test
    public void profileGivesAccountsFoldersMessagesAndAddressBook() throws Exception {
        AList p = new HashtableAList();
        p.putString("Prefs-Filename", profile(tmp.newFolder("profile")).getPath());
        ExImRun run = ExImRun.run("netscape", p);

        assertEquals("pop.example.com", run.accounts[0].hostname);
        assertEquals("smtp.example.com", run.smtpServers[0].name);
        assertTrue(run.smtpServers[0].isDefault);
        assertEquals("Inbox:1 Projects:0 Projects/Alpha:0 contact:8", run.folderPaths());
        // Items come in order: the two Inbox messages, alpha, then the contact.
        assertEquals(4, run.items.size());
        assertTrue(run.texts.get(0).contains("read one"));
        assertEquals(0, run.items.get(0).marks.length);
        assertArrayEquals(new String[] { "unread", "flagged" }, run.items.get(1).marks);
        assertEquals("Projects/Alpha", run.itemFolder(2));
        // Alpha's message has no X-Mozilla-Status, and it still comes out marked unread.
        assertArrayEquals(new String[] { "unread" }, run.items.get(2).marks);
        assertTrue(run.texts.get(3), run.texts.get(3).contains("rick@example.com"));
    }

    @Test
    public void mailingListWithAMissingMemberCardIsStillImported() throws Exception {
        File prefs = profile(tmp.newFolder("profile"));
        // Row 2 is a list whose second address points at row 5, which is never defined; the import
        // must still produce the list and Rick's card.
        write(new File(prefs.getParentFile(), "abook.mab"), "< <(a=c)> (80=ns:addrbk:db:row:scope:card:all)"
            + "(83=FirstName)(86=PrimaryEmail)(87=ListName)(88=ListTotalAddresses)(89=Address1)(8A=Address2)>\n"
            + "{1:^80 {(k^C1:c)(s=9)}\n  [1:^80(^83=Rick)(^86=rick@example.com)]\n"
            + "  [2:^81(^87=Team)(^88=2)(^89=1)(^8A=5)]}\n");
        AList p = new HashtableAList();
        p.putString("Prefs-Filename", prefs.getPath());
        ExImRun run = ExImRun.run("netscape", p);

        String all = String.join("\n", run.texts);
        assertTrue(all, all.contains("LIST"));
        assertTrue(all, all.contains("rick@example.com"));
    }

    @Test
    public void updateRowWithoutTypeKeepsTheStoredCard() throws Exception {
        File prefs = profile(tmp.newFolder("profile"));
        // The part between @$${2{@ and @$$}2}@ updates row 1 with only FirstName and no table
        // scope; the result must show the new name while keeping the stored email.
        write(new File(prefs.getParentFile(), "abook.mab"), "< <(a=c)> (80=ns:addrbk:db:row:scope:card:all)"
            + "(83=FirstName)(86=PrimaryEmail)>\n{1:^80 {(k^C1:c)(s=9)}\n  [1:^80(^83=Rick)(^86=rick@example.com)]}\n"
            + "@$${2{@\n[1(^83=Ricky)]\n@$$}2}@\n");
        AList p = new HashtableAList();
        p.putString("Prefs-Filename", prefs.getPath());
        String all = String.join("\n", ExImRun.run("netscape", p).texts);
        assertTrue(all, all.contains("Ricky") && all.contains("rick@example.com"));
    }
}
