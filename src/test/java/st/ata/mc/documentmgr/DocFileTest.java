/*
 * Checks that DocFile keeps its framing when a doclet's stream holds fewer bytes than the length
 * given. A doclet given length 10 but only 3 bytes must read back with length 10. The doclet
 * written after it must still be found with its own properties.
 */
package st.ata.mc.documentmgr;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Properties docid(String id) {
        Properties p = new Properties();
        p.setProperty("docid", id);
        return p;
    }

    @Test
    public void docletCutShortStillFramesTheNextOne() throws Exception {
        File dir = tmp.getRoot();
        DocFile df = new DocFile(dir, "p202401.DC1", DocFile.READ_WRITE);
        // The length given is 10, but "cut" has only 3 bytes.
        df.newDoclet(new ByteArrayInputStream("cut".getBytes()), 10, docid("1"));
        df.newDoclet(new ByteArrayInputStream("next".getBytes()), 4, docid("2"));
        df.close();
        // A new read-only DocFile reopens the file that the closed writer left on disk.
        Doclet.DocletIterator it = new DocFile(dir, "p202401.DC1", DocFile.READ_ONLY).getDocletIterator(false);
        assertEquals(10, it.nextDoc().length());
        assertEquals("2", it.nextDoc().getProperties().getProperty("docid"));
        it.close();
    }
}
