/*
 * Checks Event parsing, recurrence expansion, writing and time parsing. WEEKLY is a New York
 * series of five weekly events with one EXDATE, an escaped non-ASCII DESCRIPTION and
 * CLASS:PRIVATE. parse reads UTF-8 bytes through Event.fromStream, utc turns a time string into
 * UTC millis, and starts collects occurrence starts from getSyntheticIterator. The tests compare
 * occurrence lists, write and reread events through CalendarWriter and EventStream, read a zone
 * from VTIMEZONE, reject bad times and skip refinements.
 */
package st.ata.mc.calendar;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CalendarTest {
    /**
     * Occurrences fall on 1, 8, 15, 22 and 29 March 2024 at 9:00, with 15 March excluded; the
     * DESCRIPTION line is long enough that writing it must fold it.
     */
    private static final String WEEKLY =
        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:w1\r\nSUMMARY:Weekly\r\n"
        + "DESCRIPTION:Caf\u00e9 agenda: a\\, b\\; c\\nsecond line of a description long enough to be folded when written\r\n"
        + "DTSTART;TZID=America/New_York:20240301T090000\r\nDTEND;TZID=America/New_York:20240301T100000\r\n"
        + "RRULE:FREQ=WEEKLY;COUNT=5\r\nEXDATE;TZID=America/New_York:20240315T090000\r\n"
        + "CLASS:PRIVATE\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

    private static Event parse(String ics) throws Exception {
        return Event.fromStream(new ByteArrayInputStream(ics.getBytes(StandardCharsets.UTF_8)));
    }

    private static long utc(String s) throws Exception {
        return Time.calTimeFromString(s, null).toUTCMillis();
    }

    /**
     * Each occurrence must last 3600000 ms, the one hour between DTSTART and DTEND; starts are
     * listed in the iterator's order.
     */
    private static List starts(Event e, long from, long to) {
        List l = new ArrayList();
        for (Iterator it = e.getSyntheticIterator(from, to); it.hasNext(); ) {
            Event.SyntheticEvent se = (Event.SyntheticEvent) it.next();
            assertEquals(3600000L, se.end - se.start);
            l.add(Long.valueOf(se.start));
        }
        return l;
    }

    @Test
    public void weeklyRuleExpandsInItsZoneLessExdate() throws Exception {
        Event e = parse(WEEKLY);
        // 9:00 New York: EST (14:00Z) before 10 March, EDT (13:00Z) after; 15 March is excluded
        List expected = new ArrayList();
        expected.add(Long.valueOf(utc("20240308T140000Z")));
        expected.add(Long.valueOf(utc("20240322T130000Z")));
        expected.add(Long.valueOf(utc("20240329T130000Z")));
        // The window opens on 5 March, which leaves out 1 March, so three of the four kept
        // occurrences remain.
        assertEquals(expected, starts(e, utc("20240305T000000Z"), utc("20240430T000000Z")));
        assertEquals(e.CLASS_PRIVATE, e.getClassification());
    }

    @Test
    public void writtenCalendarParsesToSameEvents() throws Exception {
        Event e = parse(WEEKLY);
        Event d = parse("BEGIN:VEVENT\r\nUID:d1\r\nDTSTART:20240102T080000Z\r\nDURATION:PT1H\r\n"
            + "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nDURATION:PT5M\r\nREPEAT:2\r\nEND:VALARM\r\nEND:VEVENT\r\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer puts every written event inside one VCALENDAR, which the startsWith and
        // endsWith check confirms.
        CalendarWriter w = new CalendarWriter(out, "PUBLISH");
        w.write(e);
        w.write(d);
        w.close();
        String ics = out.toString("UTF-8");
        assertTrue(ics.startsWith("BEGIN:VCALENDAR\r\n") && ics.endsWith("END:VCALENDAR\r\n"));
        EventStream es = EventStream.getInstance(new ByteArrayInputStream(out.toByteArray()));
        // Reading back must give exactly the two written events, then null.
        Event e2 = es.nextEvent(), d2 = es.nextEvent();
        assertNull(es.nextEvent());
        assertEquals(e.toString(), e2.toString());
        assertEquals(d.toString(), d2.toString());
        // The \, \; and \n escapes must be decoded and the fold undone.
        assertEquals("Caf\u00e9 agenda: a, b; c\nsecond line of a description long enough to be folded when written",
            e2.getDescription());
        assertEquals(starts(e, 0, utc("20250101T000000Z")), starts(e2, 0, utc("20250101T000000Z")));
        // PT5M is 300000 ms; DTEND comes from DURATION, 08:00Z plus one hour giving 09:00Z.
        assertEquals(5 * 60000L, d2.getAlarm().getDuration());
        assertEquals(utc("20240102T090000Z"), d2.getDateEnd().toUTCMillis());
        // A writer with a null stream must still close without error.
        new CalendarWriter(null, "PUBLISH").close(); // the free/busy load path passes no stream
    }

    @Test
    public void tzidUnknownToJavaIsReadThroughVtimezone() throws Exception {
        // "Eastern Standard Time" is not a Java zone id, so the offset must come from the
        // VTIMEZONE rules: 10 July lies after the second Sunday of March, so -0400 applies and
        // 09:00 local is 13:00Z.
        Event e = parse("BEGIN:VCALENDAR\r\nBEGIN:VTIMEZONE\r\nTZID:Eastern Standard Time\r\n"
            + "BEGIN:STANDARD\r\nDTSTART:16011104T020000\r\nRRULE:FREQ=YEARLY;BYDAY=1SU;BYMONTH=11\r\n"
            + "TZOFFSETFROM:-0400\r\nTZOFFSETTO:-0500\r\nEND:STANDARD\r\n"
            + "BEGIN:DAYLIGHT\r\nDTSTART:16010311T020000\r\nRRULE:FREQ=YEARLY;BYDAY=2SU;BYMONTH=3\r\n"
            + "TZOFFSETFROM:-0500\r\nTZOFFSETTO:-0400\r\nEND:DAYLIGHT\r\nEND:VTIMEZONE\r\n"
            + "BEGIN:VEVENT\r\nUID:z1\r\nDTSTART;TZID=Eastern Standard Time:20240710T090000\r\n"
            + "DTEND;TZID=Eastern Standard Time:20240710T093000\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        assertEquals(utc("20240710T130000Z"), e.getDateStart().toUTCMillis());
        assertEquals(30 * 60000L, e.getDurationInMillis());
    }

    @Test
    public void malformedDtstartIsRejected() throws Exception {
        try {
            // 31 February does not exist, and the dashed form with colons is not the basic format,
            // so both must throw.
            Time.calTimeFromString("20240231T090000", null);
            fail();
        } catch (InvalidFormatException expected) {
        }
        try {
            Time.calTimeFromString("2024-03-01T09:00", null);
            fail();
        } catch (InvalidFormatException expected) {
        }
        // A bad DTSTART does not stop parsing; the start is left null and the event yields no
        // occurrences.
        Event e = parse("BEGIN:VEVENT\r\nUID:m1\r\nDTSTART:2024030T0900\r\nEND:VEVENT\r\n");
        assertNull(e.getDateStart());
        assertFalse(e.getSyntheticIterator(0, Long.MAX_VALUE).hasNext());
    }

    @Test
    public void refinementsAreSkippedAndRemovable() throws Exception {
        Event e = parse(WEEKLY);
        // The id is the 8 March occurrence; refining it drops it from expansion, four kept
        // occurrences becoming three, and removing the refinement returns its id and restores
        // four.
        String rid = Time.calTimeFromLong(utc("20240308T140000Z")).toString();
        assertTrue(e.addRefinement(rid));
        assertEquals(3, starts(e, 0, utc("20250101T000000Z")).size());
        assertEquals(rid, e.removeRefinement(rid));
        assertEquals(4, starts(e, 0, utc("20250101T000000Z")).size());
    }
}
