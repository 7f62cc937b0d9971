/*
 * Imports a store made of folders of .eml files and checks folder paths, item order and sizes. A
 * second test checks how MBoxWriter rewrites a multipart Content-Type header when it writes a
 * document built from ALists.
 */
package st.ata.mc.exim.outlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.exim.ExImRun;
import st.ata.mc.exim.MBoxWriter;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class OutlookTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storeFoldersAndMessagesAreRead() throws Exception {
        File store = tmp.newFolder("store");
        String a = "From: a@example.com\r\nSubject: a\r\nContent-Type: text/plain\r\n\r\nbody a\r\n";
        String b = "From: b@example.com\r\nSubject: b\r\n\r\nbody b\r\n";
        String c = "From: c@example.com\r\nSubject: old\r\nDate: Mon, 1 Jan 2001 10:00:00 +0000\r\n\r\nbody c\r\n";
        new File(store, "Inbox").mkdir();
        // The nested folder checks that subfolders become slash-joined paths, while the store root
        // itself gets an empty path.
        new File(store, "Archive/2001").mkdirs();
        Files.writeString(new File(store, "Inbox/a.eml").toPath(), a);
        Files.writeString(new File(store, "Inbox/b.eml").toPath(), b);
        Files.writeString(new File(store, "Archive/2001/c.eml").toPath(), c);

        AList p = new HashtableAList();
        // Here Mbox-Filename names the store directory, not a file.
        p.putString("Mbox-Filename", store.getPath());
        p.putString("Root-Folder", "<top>");
        p.putInt("default", 1);
        ExImRun run = ExImRun.run("outlook", p);

        // The byte total is the sum of the three file lengths, which equals the string lengths
        // because the text is ASCII.
        assertEquals(a.length() + b.length() + c.length(), run.bytes);
        assertEquals(":0 Archive:0 Archive/2001:0 Inbox:1 contact:8", run.folderPaths());
        assertEquals(3, run.items.size());
        // The expected order puts Archive/2001 before Inbox, and a before b inside Inbox.
        assertEquals(c, run.texts.get(0));
        assertEquals("Archive/2001", run.itemFolder(0));
        assertEquals(a, run.texts.get(1));
        assertEquals("Inbox", run.itemFolder(1));
        assertEquals(b.length(), run.items.get(2).importedSize);
    }

    @Test
    public void multipartHeadersKeepTheirParametersWhenTheBoundaryIsReplaced() throws Exception {
        File body = tmp.newFile("part");
        Files.writeString(body.toPath(), "signed text\r\n");
        AList part = new HashtableAList();
        // A plain-text leaf part whose body is read from the file named by BodyName, with its
        // header given as parallel name and value arrays.
        part.putInt("IsMultipart", 0);
        part.putStringArray("Header-Names", new String[] { "Content-Type" });
        part.putStringArray("Header-Values", new String[] { "text/plain" });
        part.putString("BodyName", body.getPath());
        AList doc = new HashtableAList();
        doc.putInt("IsMultipart", 1);
        // The raw headers carry a protocol parameter and a boundary; the writer must keep the
        // parameter and replace the boundary with its own generated one.
        doc.putString("headers", "Subject: s\r\nContent-Type: multipart/signed; protocol=\"application/pgp-signature\"; boundary=\"old\"\r\n");
        doc.putStringArray("Header-Names", new String[0]);
        doc.putStringArray("Header-Values", new String[0]);
        doc.putAListArray("Subparts", new AList[] { part });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MBoxWriter(out).writeDoc(doc, false, 1);
        String mbox = out.toString("US-ASCII");
        assertTrue(mbox, mbox.contains("multipart/signed; protocol=\"application/pgp-signature\"; boundary=\"WPMail_boundary_"));
        // The part's header must be followed by a blank line and the body, and the old boundary
        // must not appear anywhere in the output.
        assertTrue(mbox, mbox.contains("\r\n\r\nsigned text\r\n") && !mbox.contains("old"));
    }
}
