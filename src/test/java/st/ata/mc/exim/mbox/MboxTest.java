/*
 * Checks the mbox importer and exporter through ExImRun. A hand-written mbox file is imported,
 * exported messages are imported again, and an export to a spam learner runs an external script on
 * a temporary mbox. params supplies the mbox path as the importer's parameter, and each test works
 * inside its own temporary folder.
 */
package st.ata.mc.exim.mbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.exim.ExImRun;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class MboxTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The body line beginning with "From " must not be taken for a message separator when the mbox
     * is read back.
     */
    private static final String MSG1 = "From: a@example.com\r\nSubject: first\r\n\r\nline one\r\nFrom me, with love\r\n";
    private static final String MSG2 = "From: b@example.com\r\nSubject: second\r\n\r\nline two\r\n";

    private static AList params(File mbox) {
        AList p = new HashtableAList();
        p.putString("Mbox-Filename", mbox.getPath());
        return p;
    }

    @Test
    public void importReadsEachMessageIntoTheFileFolder() throws Exception {
        File mbox = tmp.newFile("saved.mbox");
        // Messages are written with LF-only line ends, each after a "From " separator line, with a
        // blank line between them; both come from MSG2, the second with its subject changed to
        // third.
        Files.writeString(mbox.toPath(), "From a@example.com Mon Jan  1 00:00:00 2001\n" + MSG2.replace("\r", "")
            + "\nFrom b@example.com Mon Jan  1 00:00:00 2001\n" + MSG2.replace("second", "third").replace("\r", ""));
        ExImRun run = ExImRun.run("mbox", params(mbox));
        assertEquals(2, run.items.size());
        assertTrue(run.texts.get(0).contains("Subject: second"));
        assertTrue(run.texts.get(1).contains("Subject: third"));
        // All messages land in the single folder made for the file, and the byte count equals the
        // file's length.
        assertEquals(1, run.folders.length);
        assertEquals(run.folders[0], run.items.get(0).containers[0]);
        assertEquals(mbox.length(), run.bytes);
    }

    @Test
    public void exportedMboxReadsBackWithTheSameMessages() throws Exception {
        File out = new File(tmp.getRoot(), "out.mbox");
        AList d = new HashtableAList();
        d.putString("name", "mbox");
        d.putString("output-filename", out.getPath());
        ExImRun export = ExImRun.export(d, MSG1, MSG2);
        assertTrue(export.done);
        assertNull(export.failed);

        // the body line starting with "From " must not split the first message
        ExImRun run = ExImRun.run("mbox", params(out));
        assertEquals(2, run.items.size());
        assertTrue(run.texts.get(0).contains("Subject: first"));
        assertTrue(run.texts.get(0).contains("From me, with love"));
        assertTrue(run.texts.get(1).contains("Subject: second"));
    }

    @Test
    public void spamLearningRunsTheLearnerOnATemporaryMbox() throws Exception {
        File dir = tmp.newFolder("sa learn");
        // The script records its arguments, copies its third argument (the mbox path after "--spam
        // --mbox") next to itself, and prints the line the export must report. The folder name
        // holds a space, so every path in the script is quoted.
        File learner = new File(dir, "sa-learn");
        Files.writeString(learner.toPath(), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/args\"\n"
            + "cp \"$3\" \"$(dirname \"$0\")/seen\"\necho 'Learned tokens from 2 message(s)'\n");
        learner.setExecutable(true);
        AList d = new HashtableAList();
        d.putString("name", "mbox");
        d.putString("spamorham", "spam");
        d.putString("salearnlocation", learner.getPath());
        ExImRun export = ExImRun.export(d, MSG1, MSG2);

        assertNull(export.failed);
        assertTrue(export.done);
        assertTrue(export.steps.contains("Learned tokens from 2 message(s)"));
        String args = Files.readString(new File(dir, "args").toPath()).trim();
        // What follows the option prefix is the temporary mbox path, which must be gone once
        // export returns.
        assertTrue(args, args.startsWith("--spam --mbox "));
        String seen = Files.readString(new File(dir, "seen").toPath());
        assertTrue(seen.contains("Subject: first") && seen.contains("Subject: second"));
        assertFalse("temporary mbox removed", new File(args.substring("--spam --mbox ".length())).exists());

        // Without a learner location the same export fails with this fixed message.
        d.remove("salearnlocation");
        assertEquals("SAProxy does not support learning", ExImRun.export(d, MSG1).failed);
    }

    @Test
    public void missingMboxIsReported() throws Exception {
        // A path that does not exist gives no items and at least one recorded problem instead of
        // an exception.
        ExImRun run = ExImRun.run("mbox", params(new File(tmp.getRoot(), "none.mbox")));
        assertEquals(0, run.items.size());
        assertFalse(run.problems.isEmpty());
    }
}
