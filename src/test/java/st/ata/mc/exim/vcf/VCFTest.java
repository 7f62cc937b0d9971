/*
 * Tests vCard import and export. Import runs ExImRun with a one-file vcf-filenames list, export
 * writes cards to a file that is then imported again, and one test drives VCFParser directly.
 * CARDS holds two version 2.1 cards with CRLF line ends; the first has a grouped EMAIL property
 * with PREF and a quoted-printable NOTE that must decode as UTF-8 to "café friend".
 */
package st.ata.mc.exim.vcf;

import static org.junit.Assert.assertEquals;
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

public class VCFTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String CARDS =
        "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\nFN:Jane Doe\r\nitem1.EMAIL;INTERNET;PREF:jane@example.com\r\n"
        + "NOTE;ENCODING=QUOTED-PRINTABLE:caf=C3=A9 friend\r\nEND:VCARD\r\n"
        + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Roe;Rick\r\nFN:Rick Roe\r\nTEL;WORK:555 1234\r\nEND:VCARD\r\n";

    /**
     * Builds the parameter list with the single path and returns the finished run.
     */
    private ExImRun importFile(File vcf) throws Exception {
        AList p = new HashtableAList();
        p.putStringArray("vcf-filenames", new String[] { vcf.getPath() });
        return ExImRun.run("vcf", p);
    }

    @Test
    public void cardsComeOutInFileOrder() throws Exception {
        File vcf = tmp.newFile("cards.vcf");
        Files.writeString(vcf.toPath(), CARDS);
        ExImRun run = importFile(vcf);

        // Items, folders and texts follow the card order in the file; the first card is Jane.
        assertEquals(2, run.items.size());
        assertEquals("contact", run.items.get(0).contenttype);
        assertEquals("contact", run.folders[0].name);
        // The text is the failure message, so a failing run shows what was imported.
        assertTrue(run.texts.get(0), run.texts.get(0).contains("Jane Doe"));
        assertTrue(run.texts.get(0).contains("jane@example.com"));
        assertTrue(run.texts.get(1).contains("Rick Roe"));
        assertTrue(run.texts.get(1).contains("555 1234"));
    }

    @Test
    public void parserDecodesValuesAndGroups() throws Exception {
        VCFParser parser = new VCFParser();
        parser.reset(new java.io.ByteArrayInputStream(CARDS.getBytes("UTF-8")));
        VCard jane = parser.getNext();
        assertEquals("caf\u00e9 friend", jane.getProperty("NOTE")[0].getValue());
        VCardProperty email = jane.getProperty("EMAIL")[0];
        assertEquals("jane@example.com", email.getValue());
        // The "item1." group prefix does not hide the property: it is found under EMAIL, and PREF
        // is among its types.
        assertTrue(email.getAllTypes().contains("PREF"));
        // Element 0 of N is its first component, the family name.
        assertEquals("Roe", parser.getNext().getProperty("N")[0].getValues()[0]);
        // getNext returns null once both cards are read.
        assertNull(parser.getNext());
        parser.close();
    }

    @Test
    public void unfinishedCardIsReported() throws Exception {
        File vcf = tmp.newFile("bad.vcf");
        // The third card has BEGIN but no END; both complete cards still import, and the problem
        // text names the file path.
        Files.writeString(vcf.toPath(), CARDS + "BEGIN:VCARD\r\nFN:Cut Off\r\n");
        ExImRun run = importFile(vcf);
        assertEquals(2, run.items.size());
        assertTrue(run.problems.toString(), run.problems.contains("Cannot import vcard ( " + vcf.getPath() + ")"));
    }

    @Test
    public void exportedCardsReadBack() throws Exception {
        File out = new File(tmp.getRoot(), "out.vcf");
        AList d = new HashtableAList();
        d.putString("name", "vcf");
        d.putString("output-filename", out.getPath());
        d.putString("format-type", "vcf");
        // The lookbehind split keeps "END:VCARD\r\n" at the end of each piece, giving one string
        // per card.
        String[] cards = CARDS.split("(?<=END:VCARD\r\n)");
        ExImRun export = ExImRun.export(d, cards);
        // done true and failed null together mean the export finished without failure.
        assertTrue(export.done);
        assertNull(export.failed);

        ExImRun run = importFile(out);
        assertEquals(2, run.items.size());
        assertTrue(run.texts.get(0).contains("Jane Doe"));
        assertTrue(run.texts.get(1).contains("Rick Roe"));
    }
}
