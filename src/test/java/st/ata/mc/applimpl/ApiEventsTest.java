/*
 * Checks the calendar calls of DocumentStore on the store of ApiContactsTest.Fixture. ics wraps
 * VEVENT lines in a minimal VCALENDAR, and REC is a daily series of ten starting 1 Jan 2024
 * 09:00Z. events takes one series through occurrence ids, a refinement, a replace, an update and a
 * cut. The other tests cover error returns, deleting with an occurrence id of an unknown series,
 * and non-ASCII text in updateRecurrence.
 */
package st.ata.mc.applimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.error.MailClientException;

/** Calendar events, recurrences and refinements through DocumentStoreImpl. */
public class ApiEventsTest {
    /**
     * A class rule, so all tests here share one store and its saved data; each test therefore uses
     * its own UIDs (r1, o1, gone1, u8).
     */
    @ClassRule
    public static ApiContactsTest.Fixture f = new ApiContactsTest.Fixture();

    static String ics(String body) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//t//t//EN\r\nBEGIN:VEVENT\r\nDTSTAMP:20240101T000000Z\r\n" + body
            + "END:VEVENT\r\nEND:VCALENDAR\r\n";
    }

    static final String REC = ics("UID:r1@t\r\nDTSTART:20240101T090000Z\r\nDTEND:20240101T100000Z\r\nSUMMARY:Standup\r\n"
        + "RRULE:FREQ=DAILY;COUNT=10\r\n");

    @Test
    public void events() throws Exception {
        DocumentStore s = f.store;
        // An empty id saves a new event and returns its new docid.
        String rec = s.saveEvent("", REC);
        // an occurrence of the recurrence: s:<start>:<docid>
        String third = "s:" + 1704272400000L + ":" + rec;
        assertTrue(s.getiCalStreamForCalendar(third).contains("RECURRENCE-ID;VALUE=DATE-TIME:20240103T090000Z"));
        // The bulk summary comes back as bytes, read here as ISO-8859-1, and must include the
        // occurrence id.
        assertTrue(new String(s.getBulkSummary(new String[] { rec, third }), "ISO-8859-1").contains(third));
        // The first entry refines the 5 Jan occurrence of r1@t, moving it to 11:00Z; the second is
        // a new event whose X-WPMAIL-CALNAME adds $C_work next to the $C_home it is given.
        String[] ids = s.saveEvents(new String[] { "", null }, new String[] {
            ics("UID:r1@t\r\nRECURRENCE-ID:20240105T090000Z\r\nDTSTART:20240105T110000Z\r\nDTEND:20240105T120000Z\r\nSUMMARY:Moved\r\n"),
            ics("UID:o1@t\r\nDTSTART:20240201T090000Z\r\nDTEND:20240201T100000Z\r\nSUMMARY:Lunch caf\u00e9\r\n"
                + "ORGANIZER:MAILTO:joe@example.com\r\nX-WPMAIL-CALNAME:work\r\n") },
            new String[][] { {}, { "$C_home" } });
        String lunch = ids[1];
        assertEquals(Arrays.asList("$C_home", "$C_work"), Arrays.asList(s.getTags(lunch)));
        assertTrue(s.getiCalStreamForCalendar(lunch).contains("SUMMARY:Lunch"));
        assertTrue(s.getCalStream(lunch, new int[0]).contains("\r\nUID:o1@t\r\n"));
        assertTrue(s.getCalStream(lunch, new int[0]).contains("SUMMARY:Lunch caf\u00e9"));
        assertTrue(s.getRawSummary(lunch).toString().contains("MAILTO:joe@example.com"));
        File out = f.tmp.newFile("lunch.ics");
        s.saveEventAs(lunch, out.getPath(), false);
        String saved = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(saved, saved.startsWith("BEGIN:VCALENDAR") && saved.contains("SUMMARY:Lunch"));

        // the refinement is noted in its recurrence
        assertTrue(s.getRecurrence("r1@t").contains("X-WPMAIL-REFINEMENT;VALUE=DATE-TIME:20240105T090000Z"));
        // Long.MIN_VALUE as the lower bound counts every refinement of the series.
        assertEquals(1, s.getRefinementCount("r1@t", Long.MIN_VALUE));
        s.saveRecurrence("r1@t", REC.replace("Standup", "Daily"));
        assertTrue(s.getRecurrence("r1@t").contains("SUMMARY:Daily"));
        assertEquals(0, s.updateRecurrence("r1@t", REC.replace("COUNT=10", "COUNT=5")));
        assertTrue(s.getRecurrence("r1@t").contains("COUNT=5"));
        // cut before 4 Jan: 4 and 5 Jan are given up, and so is the refinement of 5 Jan
        assertEquals(2, s.terminateRecurrence("r1@t", "20240104T090000Z"));
        assertTrue(s.getRecurrence("r1@t").contains("UNTIL=20240103T235959Z"));
        assertEquals(0, s.getRefinementCount("r1@t", Long.MIN_VALUE));

        // Deleting only tags the event $F_Deleted, so getTags still answers for its docid.
        s.deleteEvents(new String[] { lunch });
        assertTrue(Arrays.asList(s.getTags(lunch)).contains("$F_Deleted"));
    }

    @Test
    public void errors() {
        DocumentStore s = f.store;
        // A contact docid holds no calendar data, so getCalStream must throw with the message
        // checked below.
        String contact = s.saveContact("", ApiContactsTest.card("cy", "Cy", "Ng", "cy@example.org"));
        try {
            s.getCalStream(contact, new int[0]);
            fail();
        } catch (MailClientException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid calendar information"));
        }
        // A calendar with no VEVENT saves nothing and gives null, and an unknown docid or UID
        // gives an empty string.
        assertNull(s.saveEvent("", "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n"));
        assertEquals("", s.getiCalStreamForCalendar("424242"));
        assertEquals("", s.getRecurrence("none@t"));
    }

    /** An occurrence id whose series no longer exists is skipped; the other docids are still deleted. */
    @Test
    public void deleteEventsSkipsOccurrenceOfUnknownSeries() {
        DocumentStore s = f.store;
        String[] ids = s.saveEvents(new String[] { "" }, new String[] {
            ics("UID:gone1@t\r\nDTSTART:20240301T090000Z\r\nDTEND:20240301T100000Z\r\nSUMMARY:Gone\r\n") },
            new String[][] { {} });
        // The first id names a series docid that this store holds no event for; the valid docid
        // after it must still be deleted.
        s.deleteEvents(new String[] { "s:1704272400000:424242", ids[0] });
        assertTrue(Arrays.asList(s.getTags(ids[0])).contains("$F_Deleted"));
    }

    /** updateRecurrence keeps characters outside ASCII. */
    @Test
    public void updateRecurrenceKeepsNonAscii() {
        DocumentStore s = f.store;
        String rec = ics("UID:u8@t\r\nDTSTART:20240101T090000Z\r\nDTEND:20240101T100000Z\r\nSUMMARY:Standup\r\n"
            + "RRULE:FREQ=DAILY;COUNT=10\r\n");
        s.saveEvent("", rec);
        // é must survive the update as well as the replace.
        assertEquals(0, s.updateRecurrence("u8@t", rec.replace("Standup", "Caf\u00e9")));
        String got = s.getRecurrence("u8@t");
        assertTrue(got, got.contains("SUMMARY:Caf\u00e9"));
    }
}
