/*
 * Drives exports the way a client does. A test saves messages or a contact into the fixture's
 * store and fills an AList of export parameters. It then starts DocumentStore.exportDocuments
 * under a fresh context and blocks on the fixture until the operation reports its outcome. Last,
 * it reads back the written file or the traces the learner left. The fixture is a class rule, so
 * both tests share one store and one temporary folder.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

import st.ata.util.AList;

/**
 * Exports as a client asks for them: DocumentStore.exportDocuments with docids, the output read back.
 * The query form of the mbox, ics and vcf exports is run through Appl in ApplTest, SpamFu learning in ApiSpamTest.
 */
public class ExportJobsTest {
    @ClassRule
    public static ApiContactsTest.Fixture f = new ApiContactsTest.Fixture();

    /**
     * Saves a plain-text message whose body has a line starting with "From ", which an mbox export
     * has to quote; the returned id is what export takes as a docid.
     */
    static String mail(String subject) throws Exception {
        return f.store.saveDoc(f.part("Hello " + subject + "\r\nFrom here on\r\n", "From", "ann@example.org",
            "Subject", subject, "Content-Type", "text/plain"), new String[0]);
    }

    /** Runs the export of those docids; returns how the operation ended. */
    static String export(AList l, String... docids) throws Exception {
        l.putStringArray("docids", docids);
        // The nanoTime suffix keeps contexts apart, because the fixture files each outcome and
        // waits under its context string.
        String ctx = "export " + System.nanoTime();
        f.store.exportDocuments(l, ctx, null, null);
        return f.await(ctx);
    }

    static AList params(String name, File out) {
        AList l = f.store.newAList();
        l.putString("name", name);
        l.putString("output-filename", out.getPath());
        return l;
    }

    @Test
    public void mboxAndContacts() throws Exception {
        File out = new File(f.tmp.getRoot(), "out.mbox");
        assertEquals("done", export(params("mbox", out), mail("first"), mail("second")));
        String mbox = Files.readString(out.toPath());
        assertTrue(mbox, mbox.startsWith("From ") && mbox.contains("Subject: first") && mbox.contains("\n>From here on"));
        // Splitting at each line that starts with "From " gives one piece more than there are
        // separator lines, and the first piece is empty because the text starts with one. Two
        // messages give 3 pieces, and the quoted ">From here on" line is not counted.
        assertEquals(2, mbox.split("(?m)^From ").length - 1);

        // without an export-format the store writes and uses its export.csx
        String jane = f.store.saveContact("", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\nFN:Jane Doe\r\n"
            + "EMAIL;INTERNET;HOME:jane@example.com\r\nEND:VCARD\r\n");
        out = new File(f.tmp.getRoot(), "out.csv");
        AList l = params("vcf", out);
        l.putString("format-type", "csv");
        assertEquals("done", export(l, jane));
        assertTrue(new File(f.store.getPath(), "export.csx").exists());
        // The regex accepts either line ending; only the header row and the one contact's row may
        // be present.
        String[] rows = Files.readString(out.toPath()).split("\r?\n");
        assertEquals(2, rows.length);
        assertTrue(rows[0], rows[0].contains("First Name"));
        assertTrue(rows[1], rows[1].contains("Jane") && rows[1].contains("jane@example.com"));
    }

    @Test
    public void spamLearningRunsTheLearner() throws Exception {
        File dir = f.tmp.newFolder("sa");
        File learner = new File(dir, "sa-learn");
        // The script writes its first two arguments to args, copies the file named by its third
        // argument to seen and prints a learning line, so the test sees how it was called and what
        // it was fed.
        Files.writeString(learner.toPath(), "#!/bin/sh\necho \"$1 $2\" > \"$(dirname \"$0\")/args\"\n"
            + "cp \"$3\" \"$(dirname \"$0\")/seen\"\necho 'Learned tokens from 1 message(s)'\n");
        learner.setExecutable(true);
        AList l = f.store.newAList();
        l.putString("spamorham", "ham");
        l.putString("salearnlocation", learner.getPath());
        String id = mail("agenda");
        assertEquals("done", export(l, id));
        assertEquals("--ham --mbox", Files.readString(new File(dir, "args").toPath()).trim());
        assertTrue(Files.readString(new File(dir, "seen").toPath()).contains("Subject: agenda"));

        l.remove("salearnlocation");
        // The same docid is reused; with no salearnlocation the run fails, and the reason follows
        // "failed: " in the outcome.
        assertEquals("failed: SAProxy does not support learning", export(l, id));
    }
}
