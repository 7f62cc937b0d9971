package st.ata.mc.calendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

/**
 * An iCal VTIMEZONE component.
 */
public class VTimeZone {
    /*********************************
     * Variables
     */
    private String mTZID;

    private Vector mStandard = new Vector();
    private Vector mDaylight = new Vector();
    private Calendar mLastModified;
    private String mTZURL;
    private Vector mXProps = new Vector();

    /** The format to use for UTC date-time values (LAST-MODIFIED) in iCal. */
    private static final DateFormat smUTCDf =
        new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    static {
        smUTCDf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * A STANDARD or DAYLIGHT subcomponent of a VTIMEZONE.
     */
    public static class Subcomponent {
        private Calendar mTzOffsetFrom;
        private DateFormat mFromOffsetFormat;
        private boolean mNegativeFromOffset;
        private Calendar mTzOffsetTo;
        private DateFormat mToOffsetFormat;
        private boolean mNegativeToOffset;
        private Calendar mDtStart;

        /** Format string for seconds-accurate positive UTC offsets */
        private static final String smPosUTCSecondOffset = "'+'HHmmss";
        /** Format string for seconds-accurate negative UTC offsets */
        private static final String smNegUTCSecondOffset = "'-'HHmmss";
        /** Format string for positive UTC offsets */
        private static final String smPosUTCOffset = "'+'HHmm";
        /** Format string for negative UTC offsets */
        private static final String smNegUTCOffset = "'-'HHmm";
        /** The format to use for DTSTART values in iCal. */
        private static final DateFormat smDateStartFormat =
            new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        private Vector mRepeatRules = new Vector();
        private Vector mRepeatDates = new Vector();
        private Vector mTzNames = new Vector();
        private Vector mComments = new Vector();
        private Vector mXProps = new Vector();

        /*********************************
         * Args:
         *   dtStartString: String of start times/dates
         *
         * Throws:
         *  java.text.ParseException: For date parsing.
         */
        public void setDateStartTime(String dtStartString)
            throws java.text.ParseException
        {
            // Parsing into the shared format leaves the result in its calendar, and the next line
            // copies it from there. The lock keeps any other parse on the same format out from
            // between these two lines.
            synchronized (smDateStartFormat) {
                smDateStartFormat.parse(dtStartString);
                // The format's calendar is shared, so keep a private copy
                mDtStart = (Calendar)smDateStartFormat.getCalendar().clone();
            }
        }

        /*********************************
         * Args:
         *   UTCOffset: String of time offset.
         *
         * Throws:
         *  java.text.ParseException: For date parsing.
         */
        public void setTZOffsetTo(String UTCOffset)
            throws java.text.ParseException
        {
            // Anything longer than five characters is read as sign, hours, minutes and seconds
            // ("+HHmmss"). Otherwise it is read as "+HHmm". An empty string throws
            // StringIndexOutOfBoundsException at charAt(0).
            if (UTCOffset.length() > 5) {
                // Seconds-accurate
                if (UTCOffset.charAt(0) == '-') {
                    // Negative
                    mToOffsetFormat =
                        new SimpleDateFormat(smNegUTCSecondOffset);
                    // The sign is kept apart from the calendar because the pattern matches '+' or
                    // '-' as a literal, so the parsed hour is always the magnitude.
                    // getJavaTimeZone reapplies the sign through this flag.
                    mNegativeToOffset = true;
                }
                else {
                    // Positive
                    mToOffsetFormat =
                        new SimpleDateFormat(smPosUTCSecondOffset);
                    mNegativeToOffset = false;
                }
                // Parsing in UTC keeps the parsed hour equal to the literal digits, with no local
                // zone shift.
                mToOffsetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                mToOffsetFormat.parse(UTCOffset);
                // The calendar is the format's own, and the format stays with this subcomponent,
                // so format() in toString renders the same offset back.
                mTzOffsetTo = mToOffsetFormat.getCalendar();
            }
            else {
                // Minute-accurate
                if (UTCOffset.charAt(0) == '-') {
                    // Negative
                    mToOffsetFormat =
                        new SimpleDateFormat(smNegUTCOffset);
                    mNegativeToOffset = true;
                }
                else {
                    // Positive
                    mToOffsetFormat =
                        new SimpleDateFormat(smPosUTCOffset);
                    mNegativeToOffset = false;
                }
                mToOffsetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                mToOffsetFormat.parse(UTCOffset);
                mTzOffsetTo = mToOffsetFormat.getCalendar();
                // Minute-accurate offsets have no seconds field, so the second is forced to zero.
                mTzOffsetTo.set(Calendar.SECOND, 0);
            }
            mTzOffsetTo.set(Calendar.MILLISECOND, 0);
            // Day, month and year are set to fixed values so that only hour, minute and second
            // carry the offset. timeOffsetMS reads only those three fields. For example, "+0530"
            // gives 5*3600000 + 30*60000 = 19800000 ms.
            mTzOffsetTo.set(Calendar.DAY_OF_MONTH, 11);
            mTzOffsetTo.set(Calendar.MONTH, 8);
            mTzOffsetTo.set(Calendar.YEAR, 2001);
        }

        /*********************************
         * Args:
         *   UTCOffset: String of time offset.
         *
         * Throws:
         *  java.text.ParseException: For date parsing.
         */
        public void setTZOffsetFrom(String UTCOffset)
            throws java.text.ParseException
        {
            // Same rules as setTZOffsetTo, applied to the "from" offset. Longer than five
            // characters means seconds-accurate, and the sign is stored in mNegativeFromOffset.
            if (UTCOffset.length() > 5) {
                // Seconds-accurate
                if (UTCOffset.charAt(0) == '-') {
                    // Negative
                    mFromOffsetFormat =
                        new SimpleDateFormat(smNegUTCSecondOffset);
                    mNegativeFromOffset = true;
                }
                else {
                    // Positive
                    mFromOffsetFormat =
                        new SimpleDateFormat(smPosUTCSecondOffset);
                    mNegativeFromOffset = false;
                }
                mFromOffsetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                mFromOffsetFormat.parse(UTCOffset);
                mTzOffsetFrom = mFromOffsetFormat.getCalendar();
            }
            else {
                // Minute-accurate
                if (UTCOffset.charAt(0) == '-') {
                    // Negative
                    mFromOffsetFormat =
                        new SimpleDateFormat(smNegUTCOffset);
                    mNegativeFromOffset = true;
                }
                else {
                    // Positive
                    mFromOffsetFormat =
                        new SimpleDateFormat(smPosUTCOffset);
                    mNegativeFromOffset = false;
                }
                mFromOffsetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                mFromOffsetFormat.parse(UTCOffset);
                mTzOffsetFrom = mFromOffsetFormat.getCalendar();
                mTzOffsetFrom.set(Calendar.SECOND, 0);
            }
            mTzOffsetFrom.set(Calendar.MILLISECOND, 0);
            // The fixed date pins every offset calendar to the same day, so only the time-of-day
            // fields differ between offsets.
            mTzOffsetFrom.set(Calendar.DAY_OF_MONTH, 11);
            mTzOffsetFrom.set(Calendar.MONTH, 8);
            mTzOffsetFrom.set(Calendar.YEAR, 2001);
        }

        /*********************************
         * Args:
         *   rr: Repeat rule object.
         */
        public void addRRule(RepeatRule rr)
        {
            mRepeatRules.add(rr);
        }

        /*********************************
         * Args:
         *   rd: Object for the repeat date.
         */
        private void addRDate(Object rd)
        {
            mRepeatDates.add(rd);
        }

        /*********************************
         * Args:
         *   name: Time Zone name.
         */
        public void addTimeZoneName(String name)
        {
            mTzNames.add(name);
        }

        /*********************************
         * Args:
         *   comment: Comment text.
         */
        public void addComment(String comment)
        {
            mComments.add(comment);
        }

        /*********************************
         * Args:
         *   name: Name of the X prop.
         *   params: List of parameters for the X prop.
         *   values: List of values for the X prop.
         */
        public void setXProp(String name, List params, List values)
        {
            // X props are stored flat as name, parameter list, value list triples. enlistXProps
            // reads them back three at a time, so all three must always be added together.
            mXProps.add(name);
            mXProps.add(params);
            mXProps.add(values);
        }

        /*********************************
         * Returns: String rendering of this Standard/Daylight subcomponent.
         */
        public String toString()
        {
            String line = "";

            // The two offsets and DTSTART must all be set before rendering. Each is written with
            // the format chosen when it was parsed, so the sign and seconds precision round-trip.
            line += "TZOFFSETFROM:" +
                        mFromOffsetFormat.format(mTzOffsetFrom.getTime()) +
                        "\r\n";
            line += "TZOFFSETTO:" +
                        mToOffsetFormat.format(mTzOffsetTo.getTime()) + "\r\n";
            synchronized (smDateStartFormat) {
                line += "DTSTART:" + smDateStartFormat.format(mDtStart.getTime()) +
                            "\r\n";
            }
            Iterator it = null;
            it = mRepeatRules.iterator();
            while (it.hasNext()) {
                final RepeatRule rr = (RepeatRule)it.next();
                line += rr + "\r\n";
            }
            it = mRepeatDates.iterator();
            while (it.hasNext()) {
                final Object rdate = it.next();
                line += rdate.toString() + "\r\n";
            }
            it = mTzNames.iterator();
            while (it.hasNext()) {
                final String tzName = (String)it.next();
                line += "TZNAME:" + tzName + "\r\n";
            }
            it = mComments.iterator();
            while (it.hasNext()) {
                final String comment = (String)it.next();
                line += "COMMENT:" + comment + "\r\n";
            }

            // Subcomponent X props are written after the TZNAME and COMMENT lines.
            line += enlistXProps(mXProps);

            return line;
        }
    }

    /*********************************
     * Args:
     *   tzid: String name of the time zone.
     */
    public void setTimeZoneID(String tzid)
    {
        mTZID = tzid;
    }

    /*********************************
     * Args:
     *   daylightComponent: TZ/DST data for this time zone.
     */
    public void addDaylightComponent(Subcomponent daylightComponent)
    {
        mDaylight.add(daylightComponent);
    }

    /*********************************
     * Args:
     *   standardComponent: TZ/standard data for this time zone.
     */
    public void addStandardComponent(Subcomponent standardComponent)
    {
        mStandard.add(standardComponent);
    }

    /*********************************
     * Args:
     *   lastModified: Date/Time of the last modification.
     *
     * Throws:
     *  java.text.ParseException: For date parsing.
     */
    public void setLastModifiedDateTime(String lastModified)
        throws java.text.ParseException
    {
        synchronized (smUTCDf) {
            smUTCDf.parse(lastModified);
            // The format's calendar is shared, so keep a private copy
            mLastModified = (Calendar)smUTCDf.getCalendar().clone();
        }
    }

    /*********************************
     * Args:
     *   url: URL of the time zone.
     */
    public void setTimeZoneURL(String url)
    {
        mTZURL = url;
    }

    /*********************************
     * Args:
     *   name: Name of the X prop.
     *   params: List of parameters for the X prop.
     *   values: List of values for the X prop.
     */
    public void addXProps(String name, List params, List values)
    {
        // Each call adds one name, parameter list, value list triple. Keeping the triples aligned
        // is what lets enlistXProps pair the items.
        mXProps.add(name);
        mXProps.add(params);
        mXProps.add(values);
    }

    /*********************************
     * Args:
     *   xProps: Vector of X prop name, parameter list and value list triples.
     *
     * Returns: String of XProps rendering.
     */
    private static String enlistXProps(Vector xProps)
    {
        String xPropString = "";

        Iterator it = xProps.iterator();
        while (it.hasNext()) {
            String line = "";

            // Get the name
            line += (String)it.next();

            // If the list ends after a name, the name is written alone rather than failing.
            if (it.hasNext()) {
                // Get the parameters (if any)
                final List params = (List)it.next();
                // A null parameter or value list is written as nothing. A name with null values
                // gets no ':' part.
                if (params != null) {
                    Iterator paramIt = params.iterator();
                    while (paramIt.hasNext()) {
                        line += ";" + (String)paramIt.next();
                    }
                }
            }

            if (it.hasNext()) {
                // Get the value(s)
                final List values = (List)it.next();
                String valuePrefix = ":";
                if (values != null) {
                    Iterator valueIt = values.iterator();
                    while (valueIt.hasNext()) {
                        line += valuePrefix + (String)valueIt.next();
                        // The first value follows ':' and later ones are joined with ';'. For
                        // example, values [a, b] give "NAME:a;b".
                        valuePrefix = ";";
                    }
                }
            }

            xPropString += line + "\r\n";
        }

        return xPropString;
    }

    /*********************************
     * Returns: String rendering of this time zone.
     */
    public String toString()
    {
        String text = "BEGIN:VTIMEZONE\r\n";
        text += "TZID:" + mTZID + "\r\n";
        if (mLastModified != null) {
            synchronized (smUTCDf) {
                text += "LAST-MODIFIED:" + smUTCDf.format(mLastModified.getTime()) + "\r\n";
            }
        }
        if (mTZURL != null) {
            text += "TZURL:" + mTZURL + "\r\n";
        }

        // Top-level X props come before the STANDARD and DAYLIGHT blocks. All STANDARD blocks are
        // written before all DAYLIGHT blocks, whatever order they were added in.
        text += enlistXProps(mXProps);

        Iterator it = null;
        it = mStandard.iterator();
        while (it.hasNext()) {
            text += "BEGIN:STANDARD\r\n";
            text += it.next();
            text += "END:STANDARD\r\n";
        }
        it = mDaylight.iterator();
        while (it.hasNext()) {
            text += "BEGIN:DAYLIGHT\r\n";
            text += it.next();
            text += "END:DAYLIGHT\r\n";
        }
        // The last line has no trailing CRLF, unlike every line before it.
        text += "END:VTIMEZONE";

        return text;
    }

    /*********************************
     * Args:
     *   offset: Calendar with the time offset.
     *   negative: boolean indicating positive or negative offset.
     *
     * Returns: int offset with milliseconds
     */
    private static int timeOffsetMS(Calendar offset, boolean negative)
    {
        // Only hour, minute and second count, so the result is the magnitude within one day, and
        // the caller supplies the sign. For example, 01:30:00 with negative set gives -5400000.
        final int offsetMS =
            (offset.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000) +
            (offset.get(Calendar.MINUTE) * 60 * 1000) +
            (offset.get(Calendar.SECOND) * 1000);
        if (negative) {
            return -offsetMS;
        }
        else {
            return offsetMS;
        }
    }

    /*********************************
     * Returns: Java TimeZone derived from this iCal VTimeZone.
     *
     * Throws:
     *  RuntimeException if there is no Java-equivalent TimeZone.
     */
    public TimeZone getJavaTimeZone()
    {
        // Only two shapes map to a SimpleTimeZone: exactly one STANDARD and one DAYLIGHT with one
        // RRULE each and no RDATEs, or exactly one STANDARD with no rules and no offset change.
        // Everything else falls through to the exception.
        if ((mStandard.size() == 1) && (mDaylight.size() == 1)) {
            final Subcomponent standard = (Subcomponent)mStandard.get(0);
            final Subcomponent daylight = (Subcomponent)mDaylight.get(0);
            if ((standard.mRepeatRules.size() == 1) &&
                (daylight.mRepeatRules.size() == 1) &&
                (standard.mRepeatDates.size() == 0) &&
                (daylight.mRepeatDates.size() == 0))
            {
                final RepeatRule standardRule =
                    (RepeatRule)standard.mRepeatRules.get(0);
                final RepeatRule daylightRule =
                    (RepeatRule)daylight.mRepeatRules.get(0);
                final int dylOffsetToMS =
                    timeOffsetMS(daylight.mTzOffsetTo, daylight.mNegativeToOffset);
                final int dylOffsetFromMS =
                    timeOffsetMS(daylight.mTzOffsetFrom, daylight.mNegativeFromOffset);
                final int stdOffsetToMS =
                    timeOffsetMS(standard.mTzOffsetTo, standard.mNegativeToOffset);
                final int stdOffsetFromMS =
                    timeOffsetMS(standard.mTzOffsetFrom, standard.mNegativeFromOffset);

                // Daylight must switch from the standard offset to the daylight offset, and
                // standard must switch back. Only the standard rule is checked for
                // isATypicalTimeZoneRule.
                if ((stdOffsetFromMS == dylOffsetToMS) &&
                    (stdOffsetToMS == dylOffsetFromMS) &&
                    standardRule.isATypicalTimeZoneRule())
                {
                    // The offsets mirror each other and the rule is typical,
                    // so we can generate a matching Java TimeZone.
                    final int[] stdByMonthForCalendar =
                        standardRule.getByMonthForCalendar();
                    final int[] dylByMonthForCalendar =
                        daylightRule.getByMonthForCalendar();
                    final int[] stdByDayForCalendar =
                        standardRule.getByDayForCalendar();
                    final int[] dylByDayForCalendar =
                        daylightRule.getByDayForCalendar();
                    final int[][] stdByDayOrdinals =
                        standardRule.getByDayOrdinals();
                    final int[][] dylByDayOrdinals =
                        daylightRule.getByDayOrdinals();
                    // DTSTART's time of day, taken as a positive duration, becomes the transition
                    // time in wall-clock mode. The date part of DTSTART is ignored.
                    final int dylOffsetMS = timeOffsetMS(daylight.mDtStart, false);
                    final int stdOffsetMS = timeOffsetMS(standard.mDtStart, false);

                    // The savings amount is the jump made when daylight starts. For example, -0500
                    // to -0400 gives 3600000 ms.
                    final int dylSavingsMS = dylOffsetToMS - dylOffsetFromMS;

                    // The name comes from the daylight subcomponent, not the standard one.
                    final String tzName = constructTZName(daylight);

                    final TimeZone javaTimeZone =
                        new SimpleTimeZone(
                            // Base zone offset
                            dylOffsetFromMS,
                            // name of the time zone
                            tzName,
                            // month daylight time starts
                            dylByMonthForCalendar[0],
                            // day-of-week-ordinal in month daylight time starts
                            dylByDayOrdinals[0][0],
                            // day of the week daylight time starts
                            dylByDayForCalendar[0],
                            // time of day (MS) daylight time starts
                            dylOffsetMS,
                            // start time mode (wall time)
                            0,
                            // month standard time starts
                            stdByMonthForCalendar[0],
                            // day-of-week-ordinal in month standard time starts
                            stdByDayOrdinals[0][0],
                            // day of the week standard time starts
                            stdByDayForCalendar[0],
                            // time of day (MS) standard time starts
                            stdOffsetMS,
                            // end time mode (wall time)
                            0,
                            // daylight time savings amount (MS)
                            dylSavingsMS);
                    return javaTimeZone;
                }
            }
        }
        else if ((mStandard.size() == 1) && (mDaylight.size() == 0)) {
            final Subcomponent standard = (Subcomponent)mStandard.get(0);
            final int stdOffsetToMS =
                timeOffsetMS(standard.mTzOffsetTo, standard.mNegativeToOffset);
            final int stdOffsetFromMS =
                timeOffsetMS(standard.mTzOffsetFrom, standard.mNegativeFromOffset);
            // A fixed zone needs no recurrence and identical from and to offsets.
            if ((standard.mRepeatRules.size() == 0) &&
                (standard.mRepeatDates.size() == 0) &&
                (stdOffsetFromMS == stdOffsetToMS))
            {
                // This defines a single-time, non-changing time zone.
                // so we can generate a matching Java TimeZone.
                final String tzName = constructTZName(standard);
                final int offsetToMS =
                    timeOffsetMS(standard.mTzOffsetTo, standard.mNegativeToOffset);
                final TimeZone javaTimeZone =
                    new SimpleTimeZone(
                        // Base zone offset
                        offsetToMS,
                        // name of the time zone
                        tzName);

                return javaTimeZone;
            }
        }

        // Reached whenever neither shape matches, including when there are no subcomponents at
        // all.
        throw new RuntimeException(
            "Can not create Java's SimpleTimeZone for this iCAL VTimeZone");
    }

    /*********************************
     * Args:
     *   subcomponent: Subcomponent that has the original time zone name.
     *
     * Returns: Time zone name with proper prefix.
     */
    private String constructTZName(Subcomponent subcomponent)
    {
        // The prefix is added unless the first TZNAME already starts with it, compared without
        // regard to case, so it is never doubled. With no TZNAME the result is the prefix alone.
        String tzName = "";
        String firstTZName = "";
        if (subcomponent.mTzNames.size() > 0) {
            firstTZName = (String)subcomponent.mTzNames.get(0);
        }
        if (firstTZName.toUpperCase().startsWith("X-WPMAIL-TZ-")) {
            tzName = firstTZName;
        }
        else {
            tzName = "X-WPMAIL-TZ-" + firstTZName;
        }

        return tzName;
    }
}
