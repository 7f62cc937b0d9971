/*
 * Imports small iCalendar files through ExImRun and checks the items it produces, then exports two
 * calendars and imports the output again. Each test writes its fixture text into its own temporary
 * folder and reads it back through importFile.
 */
package st.ata.mc.exim.ics;

import static org.junit.Assert.assertArrayEquals;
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

public class ICSTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds one VEVENT with CRLF line ends and fixed stamp and time fields; a null categories
     * leaves out the CATEGORIES line entirely.
     */
    private static String event(String uid, String summary, String categories) {
        return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:20240102T100000Z\r\n"
            + "DTEND:20240102T110000Z\r\nSUMMARY:" + summary + "\r\n"
            + (categories == null ? "" : "CATEGORIES:" + categories + "\r\n") + "END:VEVENT\r\n";
    }

    /**
     * Wraps VEVENT text in a VCALENDAR with version and product lines; several events are simply
     * concatenated into events.
     */
    private static String calendar(String events) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n" + events + "END:VCALENDAR\r\n";
    }

    /**
     * Runs the "ics" importer on a one-element file list with a calendar name; the returned
     * ExImRun holds the items, their texts and the byte total.
     */
    private ExImRun importFile(File ics) throws Exception {
        AList p = new HashtableAList();
        p.putStringArray("vcal-filenames", new String[] { ics.getPath() });
        p.putString("calendar-name", "Work");
        return ExImRun.run("ics", p);
    }

    @Test
    public void eachEventKeepsOnlyItsOwnCategories() throws Exception {
        File ics = tmp.newFile("cal.ics");
        Files.writeString(ics.toPath(), calendar(event("e1", "Budget", "Finance") + event("e2", "Lunch", null)));
        ExImRun run = importFile(ics);

        assertEquals(2, run.items.size());
        assertEquals("calendar", run.items.get(0).contenttype);
        assertTrue(run.texts.get(0), run.texts.get(0).contains("SUMMARY:Budget"));
        assertTrue(run.texts.get(1).contains("SUMMARY:Lunch"));
        // The category comes back with the "$category_" prefix, and an event without CATEGORIES
        // gets an empty array rather than null.
        assertArrayEquals(new String[] { "$category_Finance" }, run.items.get(0).categories);
        assertArrayEquals(new String[0], run.items.get(1).categories);
        // the events share the file size, so progress adds up to the total
        assertEquals(run.bytes, run.items.get(0).importedSize + run.items.get(1).importedSize, 1);
    }

    @Test
    public void exportedCalendarReadsBack() throws Exception {
        File out = new File(tmp.getRoot(), "out.ics");
        AList d = new HashtableAList();
        d.putString("name", "ics");
        d.putString("output-filename", out.getPath());
        ExImRun export = ExImRun.export(d, calendar(event("e1", "Budget", "Finance")),
                                        calendar(event("e2", "Lunch", null)));
        assertTrue(export.done);
        assertNull(export.failed);
        String text = Files.readString(out.toPath());
        // The exported file must carry METHOD:PUBLISH, and importing it must still give both
        // events in the order they were passed to export.
        assertTrue(text, text.contains("METHOD:PUBLISH"));

        ExImRun run = importFile(out);
        assertEquals(2, run.items.size());
        assertTrue(run.texts.get(0).contains("SUMMARY:Budget"));
        assertTrue(run.texts.get(1).contains("SUMMARY:Lunch"));
    }
}
