/*
 * getCalEvent takes the calendar's first VEVENT. Before wrapping it in an Event, it rewrites each
 * property whose TZID Java cannot resolve, building a Java zone from the calendar's VTIMEZONE with
 * that TZID. Properties whose zone cannot be built are left unchanged.
 */
package st.ata.mc.calendar;

import java.util.TimeZone;
import java.util.logging.Logger;

import st.ata.util.Parameter;

/**
 * A parsed VCALENDAR. Times whose TZID Java does not know are read in the zone its VTIMEZONE
 * defines and kept in UTC form, so the event stands on its own.
 */
class CalendarObject {
    private static final Logger LOGGER = Logger.getLogger(CalendarObject.class.getName());

    private final Component mCalendar;

    CalendarObject(Component vcalendar) {
        mCalendar = vcalendar;
    }

    /** @return the first VEVENT, or null when there is none */
    Event getCalEvent() {
        Component c = mCalendar.getFirstComponent("VEVENT");
        if (c == null) {
            LOGGER.warning(CalConstants.MISSING_CALEVENT);
            return null;
        }
        resolveTimeZones(c);
        return new Event(c);
    }

    private void resolveTimeZones(Component c) {
        Property[] pp = c.getProperties();
        for (int i = 0; i < pp.length; i++) {
            Parameter tzid = pp[i].getParameter(CalConstants.TZID_PARAMETER);
            // Properties with no TZID, or with one Java already knows, are left as they are.
            if (tzid == null || Time.zoneForId(tzid.value) != null) continue;
            TimeZone zone = getTimeZone(tzid.value);
            // With no matching or usable VTIMEZONE, the property keeps its TZID and values
            // unchanged.
            if (zone == null) continue;
            pp[i].setZone(zone);
            Value[] vv = pp[i].getValues();
            for (int j = 0; j < vv.length; j++) {
                Time t = vv[j].timeValue();
                // Date-only values stay as they are. Date-times are read in the built zone and
                // replaced by the same instant in UTC form.
                if (t != null && !t.isDate()) vv[j] = new Value(vv[j].kind(), Time.calTimeFromLong(t.toUTCMillis()));
            }
            // The values are now in UTC, so the TZID no longer applies to them.
            pp[i].mParams.remove(CalConstants.TZID_PARAMETER);
        }
    }

    private TimeZone getTimeZone(String tzid) {
        Component[] zones = mCalendar.getComponents("VTIMEZONE");
        for (int i = 0; i < zones.length; i++) {
            // Only VTIMEZONEs with exactly this TZID are tried, in order. One that fails to build
            // is logged, and the next one with the same TZID is tried.
            if (!tzid.equals(zones[i].getTextValue("TZID"))) continue;
            try {
                VTimeZone vtz = new VTimeZone();
                vtz.setTimeZoneID(tzid);
                Component[] std = zones[i].getComponents("STANDARD");
                for (int j = 0; j < std.length; j++) vtz.addStandardComponent(subcomponent(std[j]));
                Component[] dyl = zones[i].getComponents("DAYLIGHT");
                for (int j = 0; j < dyl.length; j++) vtz.addDaylightComponent(subcomponent(dyl[j]));
                return vtz.getJavaTimeZone();
            } catch (Exception e) {
                LOGGER.warning("Unusable VTIMEZONE " + tzid + ": " + e);
            }
        }
        return null;
    }

    private static VTimeZone.Subcomponent subcomponent(Component c) throws java.text.ParseException {
        VTimeZone.Subcomponent s = new VTimeZone.Subcomponent();
        s.setDateStartTime(c.getTextValue(CalConstants.DTSTART_PROPERTY));
        s.setTZOffsetFrom(c.getTextValue("TZOFFSETFROM").trim());
        s.setTZOffsetTo(c.getTextValue("TZOFFSETTO").trim());
        Property[] rr = c.getProperties(CalConstants.RRULE_PROPERTY);
        // Each RRULE becomes one transition rule of the subcomponent; no RRULE gives a single
        // onset at DTSTART.
        for (int i = 0; rr != null && i < rr.length; i++) s.addRRule(rr[i].getValue().recurrence());
        String name = c.getTextValue("TZNAME");
        if (name != null) s.addTimeZoneName(name);
        return s;
    }
}
