/*
 * Wraps a parsed VEVENT component, reads and edits its iCalendar properties, and expands a
 * recurring event into concrete occurrences. All state lives in the wrapped component: each getter
 * looks a property up by name, and most setters either update the first matching property or add a
 * new one. Construction runs fixup, which raises recurrence UNTIL values to DTSTART and may move
 * DTSTART onto the first generated occurrence. getRecurrenceEngine gathers DTSTART, RRULE, EXRULE
 * and EXDATE into an engine. getSyntheticIterator wraps that engine in RecurrenceIterator, which
 * drops refinement times and occurrences outside the requested window.
 */
package st.ata.mc.calendar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.LongArrays;

public class Event
{
    /**
     * Start and end of one generated occurrence, both in UTC milliseconds; end is start plus the
     * event duration, so a zero duration gives end equal to start.
     */
    public static class SyntheticEvent
    {
        public final long start;
        public final long end;
        public SyntheticEvent(long s, long e)
        {
            start = s;
            end = e;
        }
    }
    /**
     * Created through getStatLogger during class initialisation; eventClass is still null then, so
     * the class is looked up by name.
     */
    private static Logger LOGGER = getStatLogger();
    /**
     * The wrapped component; the constructor guarantees its name is VEVENT, and every read and
     * write in this class goes through it.
     */
    private final Component mEvent;
    protected static final byte[] CRLF = "\r\n".getBytes();
    private static final String DOCTYPE = "doctype";
    private static final String EVENT = "event";
    private static final String DOCID = "docid";
    /**
     * Values returned by getClassification.
     */
    public final int CLASS_PUBLIC = 0;
    public final int CLASS_PRIVATE = 1;
    public final int CLASS_CONFIDENTIAL = 2;
    /**
     * Values returned by getStatus.
     */
    public static final int STATUS_TENTATIVE = 0;
    public static final int STATUS_CONFIRMED = 1;
    public static final int STATUS_CANCELLED = 2;
    /**
     * Prepended to each trimmed category name by getWPMailCategories.
     */
    private static final String CATEGORY_TAG_PREFIX = "$category_";
    private static final String CALENDAR_TAG_PREFIX = "$C_";
    
    /**
     * Package-private, so code outside the package obtains events through fromStream or clone.
     * Rejects any component not named VEVENT, and a null component fails on getName. It then
     * normalises recurring events with fixup, so the component may be modified during
     * construction.
     */
    Event(Component event)
    {
        if (!event.getName().equals("VEVENT")) throw new IllegalArgumentException("Not a VEVENT component");
        mEvent = event;
        fixup();
    }
    
    /**
     * Only runs for events with RRULE or RDATE. UNTIL values are adjusted before the engine is
     * built. If the first generated occurrence differs from DTSTART, DTSTART is moved onto it;
     * setStartDate also rewrites any RECURRENCE-ID and keeps the duration.
     */
    private void fixup()
    {
        if (isRecurrence())
        {
            adjustUntilFields();
            long first = getFirstOccurrence(false);
            long start = getStartDate().toUTCMillis();
            // A result of 0 means the engine produced no occurrence, so DTSTART is left as it is.
            if (first > 0 && first != start)
            {
                setStartDate(first);
            }
        }
    }
    
    private void adjustUntilFields()
    {
        adjustUntilFields("RRULE");
        adjustUntilFields("EXRULE");
    }
    
    /**
     * Checks every property of the given name whose value kind is 2003. An UNTIL earlier than
     * DTSTART is raised to DTSTART itself; later or absent UNTIL values are left untouched.
     */
    private void adjustUntilFields(String name)
    {
        Property[] pp = mEvent.getProperties(name);
        if (pp != null)
        {
            Time tstart = getStartDate();
            long lstart = tstart.toUTCMillis();
            for (int i = 0; i < pp.length; i++)
            {
                Property p = pp[i];
                if (p.getValueKind() == 2003)
                {
                    RepeatRule r = p.getValue().recurrence();
                    Time tUntil = r.getUntilDateTime();
                    if (tUntil != null && tUntil.toUTCMillis() < lstart)
                    {
                        r.setUntilDateTime(tstart);
                    }
                }
            }
        }
    }
    
    /**
     * Builds an engine from 0 to Long.MAX_VALUE, which getRecurrenceEngine treats as having no
     * end. Returns the first occurrence in UTC milliseconds, or 0 if the engine yields none.
     */
    private long getFirstOccurrence(boolean includeDtStart)
    {
        RecurrenceEngine re = getRecurrenceEngine(0, Long.MAX_VALUE, includeDtStart);
        Calendar c = re.getNextRecurrence();
        return c == null? 0 : c.getTimeInMillis();
    }
            
    /**
     * Parses the stream and accepts exactly one top-level component: a VCALENDAR is unwrapped
     * through CalendarObject.getCalEvent, and a bare VEVENT is wrapped directly. Any other name,
     * or zero or several components, logs a warning and returns null instead of throwing; only a
     * parse error throws IOException.
     */
    public static Event fromStream(InputStream iCal) throws IOException
    {
        Component[] comps = new Builder().parse(iCal); // will throw IOException on parse error
        if (comps.length == 1)
        {
            Component comp = comps[0];
            String name = comp.getName();
            if (name.equals("VCALENDAR"))
            {
                CalendarObject c = new CalendarObject(comp);
                Event e = c.getCalEvent();
                return e;
            }
            else if (name.equals("VEVENT"))
            {
                return new Event(comp);
            }
        }
        LOGGER.warning("Returning null");
        return null;
    }
    
    public int getPropertyCount() { return mEvent.getPropertyCount(); }
    
    public void removeProperty(String propertyName) { mEvent.removeProperty(propertyName); }

    /**
     * Returns SyntheticEvent occurrences that overlap the window from start to end in UTC
     * milliseconds; an end of -1 means no upper bound. When getRecurrenceEngine returns null (no
     * DTSTART, or end at or before DTSTART), an iterator with nothing in it is returned. The
     * duration comes from getDuration, or is 0 if there is none.
     */
    public Iterator getSyntheticIterator(long start, long end)
    {
        RecurrenceEngine re = getRecurrenceEngine(start, end, true);
        if (re == null)
        {
            // hasNext is always false here and next returns null.
            return new Iterator() {
                public void remove() { throw new UnsupportedOperationException(); }
                public boolean hasNext() { return false; }
                public Object next() { return null; }
            };
        }
        long[] refinements;
        // Each refinement value is converted to UTC milliseconds; RecurrenceIterator skips
        // occurrences at exactly these times.
        Property p = mEvent.getFirstProperty("X-WPMAIL-REFINEMENT");
        if (p != null)
        {
            Value[] vv = p.getValues();
            refinements = new long[vv.length];
            for (int i = 0; i < vv.length; i++)
            {
                refinements[i] = vv[i].timeValue().toUTCMillis();
            }
        }
        else
        {
            refinements = new long[0];
        }
        Duration d = getDuration();
        // Without DURATION or DTEND, each occurrence has zero length.
        return new RecurrenceIterator(re, start, end, d != null ? d.durationTypeToLong() : 0, refinements);
    }
    
    /**
     * Pulls occurrences from the engine lazily, one at a time. hasNext and next both call fill,
     * which only advances the engine when nothing is buffered, so repeated hasNext calls do not
     * skip occurrences. next clears the buffer after handing it out, and returns null once nothing
     * more is found.
     */
    private static class RecurrenceIterator implements Iterator
    {
        
        /**
         * Buffered occurrence, or null when fill must ask the engine for the next one.
         */
        SyntheticEvent mNext = null;
        private final RecurrenceEngine mEngine;
        private final long[] mRefinements;
        private final long mDuration;
        private final long mStart;
        private final long mEnd;
        
        public RecurrenceIterator(RecurrenceEngine re, long s, long e, long d, long[] r)
        {
            mEngine = re;
            mRefinements = r;
            mDuration = d;
            mStart = s;
            mEnd = e;
            // Sorted in place because fill looks times up with a binary search;
            // getSyntheticIterator passes an array it built itself.
            LongArrays.sortAscending(mRefinements, 0, mRefinements.length);
        }
        
        public void remove() { throw new UnsupportedOperationException(); }
        
        public boolean hasNext() { fill(); return mNext != null; }

        public Object next() { fill(); Object result = mNext; mNext = null; return result; }
        
        /**
         * Refinement times are skipped, as are occurrences that end at or before the window start.
         * The first remaining occurrence decides the outcome: it is buffered if it begins before
         * the window end (or the end is -1); otherwise fill returns with nothing buffered, which
         * ends iteration. Example: with a window from 10:00 to 12:00 and a one-hour duration, an
         * occurrence at 09:00 ends exactly at 10:00 and is skipped, while one at 09:30 is kept.
         */
        private void fill()
        {
            if (mNext == null)
            {
                Calendar c;
                while ((c = mEngine.getNextRecurrence()) != null)
                {
                    long l = c.getTimeInMillis();
                    l -= l % 1000L; // remove milliseconds (iCal has no milliseconds...)
                    // The lookup uses the truncated time so that it can equal a refinement time
                    // read from iCal text; a negative position means no match, so the occurrence
                    // is still a candidate.
                    int pos = LongArrays.binarySearchAscending(mRefinements, l, 0, mRefinements.length);
                    if (pos < 0)
                    {
                        if (mStart < (l + mDuration))
                        {
                            if (mEnd == -1L || mEnd > l)
                            {
                                mNext = new SyntheticEvent(l, l + mDuration);
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the event has no DTSTART, or when end is not -1 and is at or before
     * DTSTART. RRULEs are anchored to DTSTART, a bounded end replaces the UNTIL of every EXRULE,
     * and the values of all EXDATE properties are merged into one array.
     */
    private RecurrenceEngine getRecurrenceEngine(long start, long end, boolean includeDtStart)
    {
        Time ds = getDateStart();
        if (ds == null) return null;
        // An end of 0 or less, or Long.MAX_VALUE, counts as no bound and leaves EXRULE UNTIL
        // values as they are.
        Time tend = end <= 0 || end == Long.MAX_VALUE? null : Time.calTimeFromLong(end, null);
        long dtstart = ds.toUTCMillis();
        if (end != -1L && end <= dtstart) return null;             
        RecurrenceEngine re = new RecurrenceEngine(includeDtStart);
        RepeatRule[] rRules = getRepeatRules();
        for (int i = 0; i < rRules.length; i++)
        {
            RepeatRule rRule = rRules[i];
            Calendar c = ds.getZone() != null ? new GregorianCalendar(ds.getZone()) : new GregorianCalendar();
            // Every RRULE is anchored to DTSTART in UTC milliseconds, using a GregorianCalendar in
            // the zone of its TZID, else the default time zone.
            c.setTimeInMillis(dtstart);
            rRule.setStartDateTime(c);
            re.addRRule(rRule);
        }
        RepeatRule[] eRules = getExRules();
        for (int i = 0; i < eRules.length; i++)
        {
            RepeatRule eRule = eRules[i];
            if (tend != null) eRule.setUntilDateTime(tend);
            re.addExRule(eRule);
        }
        Property[] exdateProps = mEvent.getProperties("EXDATE");
        if (exdateProps != null && exdateProps.length > 0)
        {
            // The array grows once per EXDATE property, so values from all properties end up in
            // one array in property order. Example: properties with 2 and 3 values give arrays of
            // length 2, then 5.
            long[] l = new long[0];
            for (int j = 0; j < exdateProps.length; j++)
            {
                Value[] vv = exdateProps[j].getValues();
                long[] nl = new long[l.length + vv.length];
                System.arraycopy(l, 0, nl, 0, l.length);
                for (int i = 0; i < vv.length; i++)
                {
                    nl[l.length + i] = vv[i].timeValue().toUTCMillis();
                }
                l = nl;
            }
            re.addExDates(l, null);
        }
        return re;
    }
    
    private void fixUp(List data)
    {
        long[] refinements = getRefinements();
        if (refinements != null)
        {
            for (int i = 0; i < refinements.length; i++)
            {
                if (data.contains(new Long(refinements[i])))
                {
                    data.remove(new Long(refinements[i]));
                }
            }
        }
    }

    /**
     * Reads every value of the first X-WPMAIL-REFINEMENT property as UTC milliseconds, and returns
     * an empty array, never null, when the property is absent. Values of any further properties
     * with that name are not read.
     */
    public long[] getRefinements()
    {
        Property p = mEvent.getFirstProperty("X-WPMAIL-REFINEMENT");
        if (p == null) return new long[0];
        Value[] r = p.getValues();
        long[] lrefinements = new long[r.length];
        for (int i = 0; i < r.length; i++)
        {
            lrefinements[i] = r[i].timeValue().toUTCMillis();
        }
        return lrefinements;
    }
    
    /**
     * An empty array removes the property entirely. Otherwise each time is formatted through
     * Time.calTimeFromLong and parsed back as a value of kind 2024; the values replace those of
     * the first existing property, or a new property is created. A format error is logged, not
     * thrown.
     */
    public void setRefinements(long[] rids)
    {
        if (rids.length == 0)
        {
            mEvent.removeProperty("X-WPMAIL-REFINEMENT");
        }
        else
        {
            Value[] vv = new Value[rids.length];
            for (int i = 0; i < vv.length; i++)
            {
                try
                {
                    vv[i] = Value.valueFromString(2024, Time.calTimeFromLong(rids[i]).toString());
                }
                catch (InvalidFormatException e)
                {
                    LOGGER.severe(e.getMessage());
                }
            }
            Property p = mEvent.getFirstProperty("X-WPMAIL-REFINEMENT");
            if (p != null)
            {
                p.setValues(vv);
            }
            else
            {
                // The constructor takes one value; setValues then installs the full list.
                p = new Property("X-WPMAIL-REFINEMENT", vv[0]);
                p.setValues(vv);
                mEvent.addProperty(p);
            }
        } 
    }


    public String toString() { return mEvent.toString(); }

    public Organizer getOrganizer()
    {
        Property org = mEvent.getFirstProperty("ORGANIZER");
        return org != null ? new Organizer(org) : null;
    }

    /**
     * Updates the first DESCRIPTION in place, or adds one built by Property.newInstance. If
     * newInstance returns null, nothing is added.
     */
    public void setDescription(String desc) throws InvalidFormatException
    {
        Property p = mEvent.getFirstProperty("DESCRIPTION");
        if (p == null)
        {
            p = Property.newInstance("DESCRIPTION", desc);
            if (p != null)
            {
                mEvent.addProperty(p);
            }
        }
        else
        {
            p.setValue(desc);
        }
    }
    
    /**
     * Same update-or-add pattern as setDescription. No fixup runs here, so the new rule is not
     * reconciled with DTSTART the way it is during construction.
     */
    public void setRecurrenceRule(String rRule) throws InvalidFormatException
    {
        Property p = mEvent.getFirstProperty("RRULE");
        if (p == null)
        {
            p = Property.newInstance("RRULE", rRule);
            if (p != null)
            {
                mEvent.addProperty(p);
            }
        }
        else
        {
            p.setValue(rRule);
        }
    }

    public String getUid() { return mEvent.getTextValue("UID"); }

    public void setUid(String uid) throws InvalidFormatException
    {
        Property p = mEvent.getFirstProperty("UID");
        p.setValue(uid);
    }

    public String getXWPMailCalName()
    {
        return mEvent.getTextValue("X-WPMAIL-CALNAME");
    }

    public void removeXWPMailCalName()
    {
        mEvent.removeProperty("X-WPMAIL-CALNAME");
    }
    
    public String getTransperancy() { return mEvent.getTextValue("TRANSP"); }

    public Time getDateStart()
    {
        Property p = mEvent.getFirstProperty("DTSTART");
        return p != null ? p.getValue().timeValue() : null;
    }
    
    /**
     * DURATION takes precedence: if present, it is returned only when its kind is 2011, and DTEND
     * is then not consulted. Without DURATION, the length is DTEND minus DTSTART in UTC
     * milliseconds, and one day (86400000 ms) is added when both are equal dates. Example: DTSTART
     * 10:00 and DTEND 11:30 give 5400000 ms. Returns null if either time is missing.
     */
    public Duration getDuration()
    {
        Property p = mEvent.getFirstProperty("DURATION");
        if (p != null)
        {
            Value v = p.getValue();
            if (v.kind() == 2011)
            {
                return v.durationValue();
            }
        }
        else
        {
            Time ts = getDateStart(), te = getDateEnd();
            if (ts != null && te != null)
            {
                long diff = te.toUTCMillis() - ts.toUTCMillis();
                if (ts.isDate() && te.isDate() && ts.equals(te))
                {
                    diff = diff + 86400000L;
                }
                return Duration.calDurationFromLong(diff);
            }
        }
        return null;
    }
    
    /**
     * Returns 0 when there is no duration, which matches the zero-length occurrences in
     * getSyntheticIterator.
     */
    public long getDurationInMillis()
    {
        Duration d = getDuration();
        return d == null ? 0L : d.durationTypeToLong();
    }
    
    /**
     * DTEND is always removed, so the event keeps DURATION rather than both. A new DURATION is
     * created from the text form of d; an existing one gets a Value wrapping d.
     */
    public void setDuration(Duration d)
    {
        Property p = mEvent.getFirstProperty("DURATION");
        if (p == null)
        {
            p = Property.newInstance("DURATION", d.toString());
            if (p != null)
            {
                mEvent.addProperty(p);
            }
        }
        else
        {
            p.setValue(new Value(d));
        }
        mEvent.removeProperty("DTEND");
    }

    public String getDescription() { return mEvent.getTextValue("DESCRIPTION"); }

    public boolean hasAlarm() { return mEvent.getFirstComponent("VALARM") != null; }

    public String getSummary() { return mEvent.getTextValue("SUMMARY"); }

    public RepeatRule[] getRepeatRules() { return getRepeatRules("RRULE"); }
       
    public String getReccurenceID() { return mEvent.getTextValue("RECURRENCE-ID"); }

    /**
     * DTEND takes precedence. Otherwise the end is DTSTART plus a DURATION of kind 2011, converted
     * back with calTimeFromLong. Returns null when neither yields an end or DTSTART is missing.
     */
    public Time getDateEnd()
    {
        Property p = mEvent.getFirstProperty("DTEND");
        if (p != null) return p.getValue().timeValue();
        Property dp = mEvent.getFirstProperty("DURATION");
        if (dp != null)
        {
            Value v = dp.getValue();
            if (v.kind() == 2011)
            {
                Duration d = v.durationValue();
                if (d != null)
                {
                    Time t = getDateStart();
                    return t == null? null : Time.calTimeFromLong(t.toUTCMillis() + getDuration().durationTypeToLong());
                }
            }
        }
        return null;
    }

    public RepeatRule[] getExRules() { return getRepeatRules("EXRULE"); }

    public String getLocation() { return mEvent.getTextValue("LOCATION"); }

    public Time getDateStamp()
    {
        Property p = mEvent.getFirstProperty("DTSTAMP");
        return p == null ? null : p.getValue().timeValue();
    }
    
    public Time getCreated()
    {
        Property p = mEvent.getFirstProperty("CREATED");
        return p == null ? null : p.getValue().timeValue();
    }

    public Time getLastModified()
    {
        Property p = mEvent.getFirstProperty("LAST-MODIFIED");
        return p == null ? null : p.getValue().timeValue();
    }

    /**
     * Splits the CATEGORIES text on a comma followed by any number of spaces; "Work, Home,Travel"
     * gives three names. Returns null when the property is absent.
     */
    public String[] getCategories()
    {
        String categories = mEvent.getTextValue("CATEGORIES");
        return categories != null ? categories.split(", *") : null;
    }
    
    /**
     * Example: the category "Work " becomes "$category_Work".
     */
    public String[] getWPMailCategories()
    {
        String[] c = getCategories();
        if (c != null)
        {
            String[] categories = new String[c.length];
            for (int i = 0; i < c.length; i++)
            {
                categories[i] = CATEGORY_TAG_PREFIX + c[i].trim();
            }
            return categories;
        }
        return null;
    }

    /**
     * Returns one Attendee per ATTENDEE property, in property order, or null, not an empty array,
     * when getProperties returns null.
     */
    public Attendee[] getAttendees()
    {
        Property[] propAttendees = mEvent.getProperties("ATTENDEE");
        if (propAttendees != null)
        {
            Attendee[] attendees = new Attendee[propAttendees.length];
            for (int i = 0; i < propAttendees.length; i++)
            {
                (propAttendees[i].getValue()).stringValue();
                attendees[i] = new Attendee(propAttendees[i]);
            }
            return attendees;
        }
        return null;
    }

    /**
     * Adds one ATTENDEE property per entry, with the CUID as a value of kind 2009 plus the
     * attendee's parameters. Existing ATTENDEE properties are kept, so calling this twice repeats
     * attendees.
     */
    public void setAttendees(Attendee[] a)
    {
        Property[] propAttendee = new Property[a.length];
        for (int i = 0; i < propAttendee.length; i++)
        {
            propAttendee[i] = new Property("ATTENDEE", new Value(2009, a[i].getCUID()));
            propAttendee[i].addParameters(a[i].getParameters());
            Value v = new Value(2009, a[i].getCUID());
            propAttendee[i].setValue(v);
            mEvent.addProperty(propAttendee[i]);
        }
    }

    /**
     * A new ORGANIZER gets the parameters and email ID through Property.newInstance. An existing
     * one has the parameters added to those it already holds, and its value replaced by the email
     * ID.
     */
    public void setOrganizer(Organizer organizer)
    {
        Property org = mEvent.getFirstProperty("ORGANIZER");
        if (org == null)
        {
            org = Property.newInstance("ORGANIZER", organizer.getParameters(), organizer
                    .getEmailID());
            if (org != null)
            {
                mEvent.addProperty(org);
            }
        }
        else
        {
            org.addParameters(organizer.getParameters());
            Value v = new Value(2009, organizer.getEmailID());
            org.setValue(v);
        }
    }

    /**
     * Stores the timestamp as a value of kind 2024 from calTimeFromLong(dtstamp, null), replacing
     * the first DTSTAMP or adding one.
     */
    public void setDateStamp(long dtstamp)
    {
        Property p = mEvent.getFirstProperty("DTSTAMP");
        Time t = Time.calTimeFromLong(dtstamp, null);
        Value v = new Value(2024, t);
        if (p == null)
        {
            mEvent.addProperty(new Property("DTSTAMP", v));
        }
        else
        {
            p.setValue(v);
        }
    }

    /**
     * True only when both DTSTART and DTEND exist and both are date-only values; an event with
     * DTSTART and DURATION is never reported as all-day.
     */
    public boolean isAllDayEvent()
    {
        Property propSt = mEvent.getFirstProperty("DTSTART");
        Property propEnd = mEvent.getFirstProperty("DTEND");
        if (propSt != null && propEnd!= null)
        {
            Time tSt = (propSt.getValue()).timeValue();
            Time tEnd = (propEnd.getValue()).timeValue();
            return tSt.isDate() && tEnd.isDate();
        }
        return false;
    }
    
    public Alarm getAlarm()
    {
        Component a = mEvent.getFirstComponent("VALARM");
        return(a != null) ? new Alarm(a) : null;
    }

    /**
     * Returns the text as it was before removal, or null if there was none.
     */
    public String removeCategories()
    {
        String cat = mEvent.getTextValue("CATEGORIES");
        mEvent.removeProperty("CATEGORIES");
        return cat;
    }

    public void save(Writer w) throws IOException
    {
        mEvent.save(w);
    }

    /**
     * Removes the first value whose string form equals rid exactly, then returns rid; returns null
     * if the property or the value is absent. The comparison is textual, so rid must match how the
     * value prints.
     */
    public String removeRefinement(String rid)
    {
        Property p = mEvent.getFirstProperty("X-WPMAIL-REFINEMENT");
        if (p != null)
        {
            Value[] vv = p.getValues();
            for (int i = 0; i < vv.length; i++)
            {
                if (vv[i].toString().equals(rid))
                {
                    Value[] nvv = new Value[vv.length - 1];
                    System.arraycopy(vv, 0, nvv, 0, i);
                    // Shifts the tail after i down by one. Example: with 4 values and i = 1, nvv
                    // has length 3 and nvv.length - i = 2 elements move from indices 2..3 to 1..2.
                    System.arraycopy(vv, i + 1, nvv, i, nvv.length - i);
                    p.setValues(nvv);
                    return rid;
                }
            }
        }
        return null;
    }

    /**
     * Parses rid as a value of kind 2024 and appends it to the first X-WPMAIL-REFINEMENT property,
     * creating that property if needed. Returns false for a null rid, for a value already present
     * by equals, or for text that fails to parse (which is logged); returns true when a value was
     * added.
     */
    public boolean addRefinement(String rid)
    {
        if (rid != null)
        {
            try
            {
                Value v = Value.valueFromString(2024, rid);
                Property p = mEvent.getFirstProperty("X-WPMAIL-REFINEMENT");
                if (p != null)
                {
                    Value[] vv = p.getValues();
                    for (int i = 0; i < vv.length; i++)
                    {
                        if (vv[i].equals(v)) return false;
                    }
                    Value[] nvv = new Value[vv.length + 1];
                    System.arraycopy(vv, 0, nvv, 0, vv.length);
                    nvv[vv.length] = v;
                    p.setValues(nvv);
                    return true;
                }
                else
                {
                    p = new Property("X-WPMAIL-REFINEMENT", v);
                    mEvent.addProperty(p);
                    return true;
                }
            }
            catch (InvalidFormatException e)
            {
                LOGGER.warning("Invalid format for refinement: " + rid);
            }
        }
        return false;
    }

    /**
     * Encodes the text form as UTF-8.
     */
    public InputStream toStream() { return new ByteArrayInputStream(toString().getBytes(StandardCharsets.UTF_8)); }
    
    /**
     * Counts the characters of the text form, not the bytes toStream would produce.
     */
    public int size() { return toString().length(); }

    /**
     * Collects recurrence values of kind 2003 from every property of that name and skips other
     * kinds. Always returns an array, empty when there are none.
     */
    RepeatRule[] getRepeatRules(String property)
    {
        Property[] p = mEvent.getProperties(property);
        if (p != null && p.length > 0)
        {
            List rules = new Vector();
            for (int i = 0; i < p.length; i++)
            {
                Value c = p[i].getValue();
                if (c.kind() == 2003)
                {
                    rules.add(c.recurrence());
                }
            }
            return (RepeatRule[])rules.toArray(new RepeatRule[0]);
        }
        return new RepeatRule[0];
    }
    
    /**
     * Turns a recurring event into a single instance at its current DTSTART. The duration is read
     * before the recurrence properties are removed, and a missing one defaults to 15 minutes
     * (900000 ms). DTEND is replaced by DURATION, and setRID writes a RECURRENCE-ID equal to
     * DTSTART. Non-recurring events are left unchanged.
     */
    public void flatten()
    {
        if (isRecurrence())
        {
            Duration d = getDuration();
            mEvent.removeProperty("RDATE");
            mEvent.removeProperty("RRULE");
            mEvent.removeProperty("EXDATE");
            mEvent.removeProperty("EXRULE");
            mEvent.removeProperty("X-WPMAIL-REFINEMENT");
            mEvent.removeProperty("RECURRENCE-ID");
            if (d == null) d = Duration.calDurationFromLong(15 * 60000);
            mEvent.removeProperty("DTEND");
            setDuration(d);
            Time t = getStartDate();
            setRID(t);
        }
    }

    public Time getStartDate()
    {
        Property p = mEvent.getFirstProperty("DTSTART");
        return(p == null ? null : p.getValue().timeValue());
    }

    /**
     * The duration is captured before DTSTART changes, because getDuration may derive it from
     * DTEND and the old start. Re-applying it through setDuration replaces DTEND with DURATION, so
     * the end moves with the start. Example: 10:00–11:00 moved to 14:00 keeps a one-hour DURATION.
     * Any existing RECURRENCE-ID is set to the new start.
     */
    public void setStartDate(Time t)
    {
        Duration d = getDuration();
        Property p = mEvent.getFirstProperty("DTSTART");
        Value v = new Value(2024, t);
        if (p == null)
        {
            mEvent.addProperty(new Property("DTSTART", v));
        }
        else
        {
            p.setValue(v);
        }
        p = mEvent.getFirstProperty("RECURRENCE-ID");
        if (p != null) p.setValue(v);
        if (d != null) setDuration(d); // keep the duration the same after moving the start date
    }

    public void setStartDate(long l)
    {
        Time t = Time.calTimeFromLong(l, null);
        setStartDate(t);
    }
    
    public void setEndDate(long l)
    {
        Time t = Time.calTimeFromLong(l, null);
        setEndDate(t);
    }
    
    public void setEndDate(Time t)
    {
        Property p = mEvent.getFirstProperty("DTEND");
        Value v = new Value(2024, t);
        if (p == null)
        {
            mEvent.addProperty(new Property("DTEND", v));
        }
        else
        {
            p.setValue(v);
        }
        // when setting an end date, remove the old DURATION, if present
        mEvent.removeProperty("DURATION");
    }
    
    public void setRID(long rid)
    {
        Time t = Time.calTimeFromLong(rid, null);
        setRID(t);
    }

    /**
     * setStartDate runs first, so DTSTART and any existing RECURRENCE-ID move together; the code
     * below then creates RECURRENCE-ID if it was missing.
     */
    public void setRID(Time t)
    {
        setStartDate(t);
        Property p = mEvent.getFirstProperty("RECURRENCE-ID");
        Value v = new Value(2024, t);
        if (p == null)
        {
            p = new Property("RECURRENCE-ID", v);
            mEvent.addProperty(p);
        }
        else
        {
            p.setValue(v);
        }
    }

    /**
     * RDATE counts as well as RRULE; EXRULE or EXDATE alone do not make an event recurring.
     */
    public boolean isRecurrence()
    {
        return mEvent.getFirstProperty("RRULE") != null || mEvent.getFirstProperty("RDATE") != null;
    }

    public boolean isRefinement()
    {
        return mEvent.getFirstProperty("RECURRENCE-ID") != null;
    }

    /**
     * Appends to the first EXDATE property or creates it; getRecurrenceEngine reads the values of
     * every EXDATE property.
     */
    public void addExDate(long d)
    {
        Property p = mEvent.getFirstProperty("EXDATE");
        Time t = Time.calTimeFromLong(d, null);
        Value v = new Value(2024, t);
        if (p == null)
        {
            p = new Property("EXDATE", v);
            mEvent.addProperty(p);
        }
        else
        {
            p.addValue(v);
        }
    }

    /**
     * For series/repeating events, give up the recurrence at the specified time, leaving any
     * previous occurrences.
     * 
     * @return the number of occurrences from <code>time</code> on, or -1 if there is no count
     *         or that number exceeds it
     */
    public int terminateRecurrence(long time)
    {
        Property p = mEvent.getFirstProperty("RRULE");
        int result = -1;
        if (p != null)
        {
            Value v = p.getValue();
            if (v != null && v.kind() == 2003)
            {
                RepeatRule rr = v.recurrence();
                // The remaining count is measured while COUNT is still in the rule, and only then
                // is COUNT removed and UNTIL set to time. Example: COUNT=10 with 4 occurrences at
                // or after time returns 4.
                if (rr.getCount() >= 0) result = getCountBeyond(time, rr.getCount());
                rr.removeCount();
                rr.setUntilDateTime(Time.calTimeFromLong(time, null));
            }
        }
        return result;
    }
    
    /** @return the count of the recurrence rule, or -1 if there is no recurrence rule */
    public int getRecurrenceCount()
    {
        Property p = mEvent.getFirstProperty("RRULE");
        if (p != null)
        {
            Value v = p.getValue();
            if (v != null && v.kind() == 2003)
            {
                RepeatRule rr = v.recurrence();
                return rr.getCount();
            }
        }
        return -1;
    }
    
    /**
     * Counts occurrences at or after time, skipping earlier ones, and returns -1 as soon as the
     * count exceeds max.
     */
    private int getCountBeyond(long time, int max)
    {
        RecurrenceEngine re = getRecurrenceEngine(time, Long.MAX_VALUE, true);
        int result = 0;
        Calendar c, limit = Calendar.getInstance();
        limit.setTimeInMillis(time);
        while ((c = re.getNextRecurrence()) != null)
        {
            if (c.before(limit)) continue;
            if (++result > max) return -1;
        }
        return result;
    }
    
    /**
     * A missing TRANSP counts as transparent; any value other than TRANSPARENT returns false.
     */
    public boolean isTransparent()
    {
        String tr = getTransperancy();
        return tr == null || tr.equals("TRANSPARENT");
    }
    
    /**
     * Codes 3027 and 3026 map to confidential and private; every other code, and a missing
     * property or value, gives CLASS_PUBLIC.
     */
    public int getClassification()
    {
        Property p = mEvent.getFirstProperty("CLASS");
        if (p != null)
        {
            Value v = p.getValue();
            if (v != null)
            {
                // CLASS parses as TEXT (CalConstants), so the word is mapped here.
                int n = v.kind() == 2018 ? v.enumValue() : CalConstants.valueToEnum(2018, v.stringValue());
                return n == 3027 ? CLASS_CONFIDENTIAL
                        : n == 3026 ? CLASS_PRIVATE : CLASS_PUBLIC;
            }
        }
        return CLASS_PUBLIC;
    }

    /**
     * Only a value of kind 2007 is mapped: 3028 gives tentative, 3029 confirmed, and any other
     * code cancelled. A missing property or another kind gives STATUS_TENTATIVE.
     */
    public int getStatus()
    {
        Property p = mEvent.getFirstProperty("STATUS");
        if (p != null)
        {
            Value v = p.getValue();
            if (v.kind() == 2007)
            {
                int n = v.enumValue();
                return n == 3028 ? STATUS_TENTATIVE
                        : n == 3029 ? STATUS_CONFIRMED : STATUS_CANCELLED;
            }
        }
        return STATUS_TENTATIVE;
    }
    
    /**
     * Wraps the cloned component through the constructor, so fixup runs on the copy as well.
     */
    public Object clone()
    {
        Component c = (Component)mEvent.clone();
        Event e = new Event(c);
        return e;
    }

    /**
     * Stores the name as a value of kind 2009, replacing the first X-WPMAIL-CALNAME or adding one.
     */
    public void setXWPMailCalendar(String cal)
    {
        Property p = mEvent.getFirstProperty("X-WPMAIL-CALNAME");
        Value v = new Value(2009, cal);
        if (p == null)
        {
            mEvent.addProperty(new Property("X-WPMAIL-CALNAME", v));
        }
        else
        {
            p.setValue(v);
        }
    }
    
    /**
     * An empty array removes CATEGORIES. Otherwise each name becomes its own value of kind 2009 on
     * the first CATEGORIES property, which is created from the first name if it is missing.
     */
    public void setCategories(String[] cats)
    {
        if (cats.length == 0)
        {
            mEvent.removeProperty("CATEGORIES");
            return;
        }
        Property p = mEvent.getFirstProperty("CATEGORIES");
        Value[] vv = new Value[cats.length];
        for (int i = 0; i < vv.length; i++)
        {
            vv[i] = new Value(2009, cats[i]);
        }
        if (p == null)
        {
            p = new Property("CATEGORIES", vv[0]);
            mEvent.addProperty(p);
        }
        p.setValues(vv);
    }

    static Class eventClass;
    /**
     * Resolves the class by name and caches it in eventClass; the logger is named after
     * st.ata.mc.calendar.Event.
     */
    private static Logger getStatLogger()
    {
        return Logger.getLogger((eventClass != null ? eventClass : (eventClass = classForName("st.ata.mc.calendar.Event"))).getName());
    }

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError that keeps the original
     * exception as its cause.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
    }
}
