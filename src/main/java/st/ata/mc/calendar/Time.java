package st.ata.mc.calendar;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * An iCalendar DATE, DATE-TIME or TIME value. A DATE-TIME is UTC (trailing 'Z'), bound to a time
 * zone (TZID) or floating (read in the default zone); a DATE is midnight of its day in the default
 * zone. Immutable.
 */
public class Time {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private final long mMillis;
    private final boolean mIsDate;
    private final boolean mIsUTC;
    private final TimeZone mZone;

    private Time(long millis, boolean isDate, boolean isUTC, TimeZone zone) {
        mMillis = millis;
        mIsDate = isDate;
        mIsUTC = isUTC;
        mZone = zone;
    }

    /** A UTC DATE-TIME for the given instant. */
    public static Time calTimeFromLong(long l) {
        return new Time(l, false, true, null);
    }

    /** A DATE-TIME for the given instant, bound to the zone, or UTC when the zone is null. */
    public static Time calTimeFromLong(long l, TimeZone zone) {
        return zone == null ? calTimeFromLong(l) : new Time(l, false, false, zone);
    }

    /**
     * Parses yyyyMMdd (DATE), yyyyMMdd'T'HHmmss[Z] (DATE-TIME) or HHmmss[Z] (TIME). Times without
     * 'Z' are read in the given zone, or in the default zone when it is null.
     */
    public static Time calTimeFromString(String s, TimeZone zone) throws InvalidFormatException {
        if (s == null) throw new InvalidFormatException("Missing time");
        String t = s.trim();
        // A trailing Z, in either case, marks UTC and is stripped before the split.
        boolean utc = t.endsWith("Z") || t.endsWith("z");
        if (utc) t = t.substring(0, t.length() - 1);
        int tpos = t.indexOf('T');
        // A lower-case 't' separator is accepted too.
        if (tpos < 0) tpos = t.indexOf('t');
        String date, time;
        if (tpos >= 0) {
            date = t.substring(0, tpos);
            time = t.substring(tpos + 1);
        } else if (t.length() == 8 && !utc) {
            date = t;
            time = null;
        } else {
            date = null;
            time = t;
        }
        if ((date != null && (date.length() != 8 || !digits(date)))
                || (time != null && (time.length() != 6 || !digits(time)))) {
            throw new InvalidFormatException("Invalid date/time: " + s);
        }
        // The zone is UTC for Z, else the given zone, else the default.
        Calendar c = new GregorianCalendar(utc ? UTC : zone != null ? zone : TimeZone.getDefault());
        // clear zeroes the milliseconds, so parsed values are whole seconds.
        c.clear();
        // Non-lenient, so month 13 or day 32 throws at getTimeInMillis. That is reported as
        // InvalidFormatException.
        c.setLenient(false);
        if (date != null) {
            c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
                    Integer.parseInt(date.substring(6, 8)));
        } else {
            // A bare TIME lands on the epoch day in its zone.
            c.set(1970, 0, 1);
        }
        if (time != null) {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
            c.set(Calendar.MINUTE, Integer.parseInt(time.substring(2, 4)));
            // 60 is a leap second
            c.set(Calendar.SECOND, Math.min(59, Integer.parseInt(time.substring(4, 6))));
        }
        long l;
        try {
            l = c.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw new InvalidFormatException("Invalid date/time: " + s);
        }
        // Floating times keep a null zone and are later read in the default zone. UTC times drop
        // the zone.
        return new Time(l, time == null, utc, utc ? null : zone);
    }

    private static boolean digits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /** Midnight (default zone) of the day holding the given instant. */
    public static long getMidNightTimeMillis(long l) {
        // Uses the default zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(l);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The same wall-clock time read in the given zone; UTC times and dates are kept as they are. */
    Time inZone(TimeZone zone) {
        // Keeps the wall-clock fields, so 09:00 in one zone becomes 09:00 in the other, which is a
        // different instant.
        if (zone == null || mIsUTC || mIsDate) return this;
        Calendar from = fields();
        Calendar to = new GregorianCalendar(zone);
        // clear drops the milliseconds.
        to.clear();
        to.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH),
                from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), from.get(Calendar.SECOND));
        return new Time(to.getTimeInMillis(), false, false, zone);
    }

    /** The zone of a TZID-bound time, else null. */
    TimeZone getZone() {
        return mZone;
    }

    /** The Java zone for a TZID, or null if Java does not know it. */
    static TimeZone zoneForId(String tzid) {
        if (tzid == null) return null;
        String id = tzid.trim();
        // TimeZone.getTimeZone returns GMT for unknown IDs, so the list is checked first to return
        // null instead.
        return Arrays.asList(TimeZone.getAvailableIDs()).contains(id) ? TimeZone.getTimeZone(id) : null;
    }

    private Calendar fields() {
        Calendar c = new GregorianCalendar(mIsUTC ? UTC : mZone != null ? mZone : TimeZone.getDefault());
        c.setTimeInMillis(mMillis);
        return c;
    }

    public long toUTCMillis() {
        return mMillis;
    }

    public boolean isDate() {
        return mIsDate;
    }

    /** The DATE of this time's day, as seen in its own zone (the default zone for UTC times). */
    public Time getDate() {
        if (mIsDate) return this;
        // UTC and floating times have no zone, so their day is taken in the default zone.
        TimeZone z = mZone != null ? mZone : TimeZone.getDefault();
        Calendar c = new GregorianCalendar(z);
        c.setTimeInMillis(mMillis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return new Time(c.getTimeInMillis(), true, false, mZone);
    }

    public int compare(Time t) {
        // Compares instants only. A DATE and a DATE-TIME at the same instant give 0 here but are
        // not equal.
        return mMillis < t.mMillis ? -1 : mMillis > t.mMillis ? 1 : 0;
    }

    /** True when both fall on the same day of the default zone; a null time counts as the same day. */
    public boolean isSameDay(Time t) {
        if (t == null) return true;
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        a.setTimeInMillis(mMillis);
        b.setTimeInMillis(t.mMillis);
        // The day is compared in the default zone by year and day of year.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public String toUTCString() {
        Calendar c = new GregorianCalendar(UTC);
        c.setTimeInMillis(mMillis);
        return format(c, true) + "Z";
    }

    private static String format(Calendar c, boolean withTime) {
        StringBuffer sb = new StringBuffer(16);
        // Years above 9999 print wider and are not truncated.
        pad(sb, c.get(Calendar.YEAR), 4);
        pad(sb, c.get(Calendar.MONTH) + 1, 2);
        pad(sb, c.get(Calendar.DAY_OF_MONTH), 2);
        if (withTime) {
            sb.append('T');
            pad(sb, c.get(Calendar.HOUR_OF_DAY), 2);
            pad(sb, c.get(Calendar.MINUTE), 2);
            pad(sb, c.get(Calendar.SECOND), 2);
        }
        return sb.toString();
    }

    private static void pad(StringBuffer sb, int v, int n) {
        String s = Integer.toString(v);
        for (int i = s.length(); i < n; i++) sb.append('0');
        sb.append(s);
    }

    /** iCalendar form: yyyyMMdd, yyyyMMdd'T'HHmmss'Z' or local yyyyMMdd'T'HHmmss. */
    public String toString() {
        if (mIsUTC) return toUTCString();
        return format(fields(), !mIsDate);
    }

    public boolean equals(Object o) {
        if (!(o instanceof Time)) return false;
        Time t = (Time) o;
        // The zone and the UTC flag are ignored. A UTC time and a zoned time at the same instant
        // are equal.
        return t.mMillis == mMillis && t.mIsDate == mIsDate;
    }

    public int hashCode() {
        return (int) (mMillis ^ (mMillis >>> 32));
    }
}
