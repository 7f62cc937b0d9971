/*
 * Checks the csv contact importer and the vcf exporter in csv form through ExImRun, without any
 * document store. Imports read a header row plus data rows and yield one vCard item per row in a
 * folder named contact. Exported files are either re-imported or split into columns and matched
 * against their header.
 */
package st.ata.mc.exim.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.exim.ExImRun;
import st.ata.mc.exim.vcf.VCFUtil;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class CSVTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The settings the store passes for a csv import: its export.csx plus the column mapping. */
    private static AList params(File csv) {
        AList format = VCFUtil.writeExportCsxFile();
        VCFUtil.getImportFieldGroups(format);
        AList p = new HashtableAList();
        p.putString("absolute-path", csv.getPath());
        // Skipping one row drops the header line, so only data rows become contacts.
        p.putString("skip-rows", "1");
        p.putAList("import-format", CSVMap.revisedMap().getAList("import-format"));
        p.putAList("export-format", format);
        return p;
    }

    @Test
    public void rowsAfterTheHeaderBecomeContacts() throws Exception {
        File csv = tmp.newFile("contacts.csv");
        // The quoted organization keeps its comma inside one field; each row has as many fields as
        // the header.
        Files.writeString(csv.toPath(), "Prefix,First Name,Last Name,Middle Name,Suffix,Nickname,Title,Organization,Home Email\r\n"
            + ",Jane,Doe,,,jd,,\"Acme, Inc\",jane@example.com\r\n"
            + ",Rick,Roe,,,,,,rick@example.com\r\n");
        ExImRun run = ExImRun.run("csv", params(csv));

        assertEquals(2, run.items.size());
        // All rows go to a single folder named contact.
        assertEquals("contact", run.folders[0].name);
        // First and last name end up in N as "Doe;Jane", last name first.
        assertTrue(run.texts.get(0), run.texts.get(0).contains("Doe;Jane"));
        assertTrue(run.texts.get(0), run.texts.get(0).contains("Acme, Inc"));
        assertTrue(run.texts.get(0).contains("jane@example.com"));
        assertTrue(run.texts.get(1).contains("rick@example.com"));
    }

    private static ExImRun exportCsv(File out, String vcards) throws Exception {
        AList d = new HashtableAList();
        d.putString("name", "vcf");
        d.putString("output-filename", out.getPath());
        // format-type csv makes the vcf exporter write rows instead of vCards.
        d.putString("format-type", "csv");
        d.putAList("export-format", VCFUtil.writeExportCsxFile());
        return ExImRun.export(d, vcards);
    }

    @Test
    public void contactsExportedAsCsvImportAgain() throws Exception {
        File out = new File(tmp.getRoot(), "out.csv");
        ExImRun export = exportCsv(out, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\nFN:Jane Doe\r\n"
            + "EMAIL;HOME:jane@example.com\r\nEND:VCARD\r\n");
        assertTrue(export.done);

        // The exported file goes through the same import settings as a hand-written csv, header
        // row skipped.
        ExImRun run = ExImRun.run("csv", params(out));
        assertEquals(1, run.items.size());
        assertTrue(run.texts.get(0), run.texts.get(0).contains("Doe;Jane"));
        assertTrue(run.texts.get(0), run.texts.get(0).contains("jane@example.com"));
    }

    /** the last row has no line ending: its final field must still be imported */
    @Test
    public void lastRowWithoutLineEndKeepsItsLastField() throws Exception {
        File csv = tmp.newFile("noeol.csv");
        Files.writeString(csv.toPath(), "Prefix,First Name,Last Name,Middle Name,Suffix,Nickname,Title,Organization,Home Email\r\n"
            + ",Jane,Doe,,,,,,jane@example.com\r\n"
            + ",Rick,Roe,,,,,,rick@example.com");
        ExImRun run = ExImRun.run("csv", params(csv));

        assertEquals(2, run.items.size());
        assertTrue(run.texts.get(1), run.texts.get(1).contains("rick@example.com"));
    }

    @Test
    public void csvExportKeepsUntypedEmailAndSecondHomePhone() throws Exception {
        File out = new File(tmp.getRoot(), "out.csv");
        // One EMAIL has no HOME or WORK type, and two TEL lines share the HOME type.
        ExImRun export = exportCsv(out, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\n"
            + "EMAIL;INTERNET:jane@example.com\r\nTEL;HOME:111\r\nTEL;HOME:222\r\nEND:VCARD\r\n");
        assertTrue(export.done);
        String[] lines = Files.readString(out.toPath()).split("\r\n");
        java.util.List<String> head = java.util.Arrays.asList(lines[0].split(","));
        // The -1 limit keeps trailing empty fields, so row indexes line up with the header
        // columns.
        String[] row = lines[1].split(",", -1);
        assertTrue(lines[1], lines[1].contains("jane@example.com"));
        // Values are written in quotes. The first home phone fills Home Phone and leaves its
        // comment column empty; the second goes to Home Phone(1).
        assertEquals("\"111\"", row[head.indexOf("Home Phone")]);
        assertEquals("", row[head.indexOf("Home Phone Comment")]);
        assertEquals("\"222\"", row[head.indexOf("Home Phone(1)")]);
    }
}
