/*
 * Parses and prints iCalendar durations held as a signed millisecond count. durationFromString
 * matches the upper-cased text against one pattern and sums each number times its unit length.
 * toString rebuilds a form from whole seconds, using weeks only for exact multiples of a week.
 * Equality and hashing use the count alone, so P1W equals P7D.
 */
package st.ata.mc.calendar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An iCalendar DURATION: [+|-]P[nW] or [+|-]P[nD][T[nH][nM][nS]]. Immutable.
 */
public class Duration {
    private static final Pattern PATTERN =
        Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");
    private static final long SECOND = 1000L, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR,
        WEEK = 7 * DAY;

    private final long mMillis;

    private Duration(long millis) {
        mMillis = millis;
    }

    public static Duration calDurationFromLong(long millis) {
        return new Duration(millis);
    }

    public static Duration durationFromString(String s) throws InvalidFormatException {
        if (s == null) throw new InvalidFormatException("Missing duration");
        String t = s.trim().toUpperCase();
        Matcher m = PATTERN.matcher(t);
        // The pattern also matches a bare P or a T with no time part, such as P, -P or P1DT; the
        // endsWith checks reject those.
        if (!m.matches() || t.endsWith("P") || t.endsWith("T")) {
            throw new InvalidFormatException("Invalid duration: " + s);
        }
        // For -P1DT2H: 1 × 86,400,000 + 2 × 3,600,000 = 93,600,000, negated to -93,600,000 below.
        long l = part(m.group(2), WEEK) + part(m.group(3), DAY) + part(m.group(4), HOUR)
            + part(m.group(5), MINUTE) + part(m.group(6), SECOND);
        return new Duration("-".equals(m.group(1)) ? -l : l);
    }

    private static long part(String g, long unit) {
        return g == null ? 0 : Long.parseLong(g) * unit;
    }

    /** @return the length in milliseconds */
    public long durationTypeToLong() {
        return mMillis;
    }

    public String toString() {
        // Milliseconds below a second are dropped, so 90,500 ms prints as PT1M30S.
        long l = Math.abs(mMillis) / SECOND * SECOND;
        StringBuffer sb = new StringBuffer();
        if (mMillis < 0) sb.append('-');
        sb.append('P');
        // Weeks are used only for whole weeks: 1,209,600,000 ms prints P2W, while 8 days prints
        // P8D.
        if (l != 0 && l % WEEK == 0) {
            return sb.append(l / WEEK).append('W').toString();
        }
        if (l >= DAY) {
            sb.append(l / DAY).append('D');
            l %= DAY;
        }
        // The time part is written when time is left or nothing follows P yet, so zero prints
        // PT0S. One day prints P1D, and one hour prints PT1H because seconds appear only when
        // non-zero or the whole value is zero.
        if (l != 0 || sb.charAt(sb.length() - 1) == 'P') {
            sb.append('T');
            if (l >= HOUR) sb.append(l / HOUR).append('H');
            if (l % HOUR >= MINUTE) sb.append(l % HOUR / MINUTE).append('M');
            if (l % MINUTE != 0 || l == 0) sb.append(l % MINUTE / SECOND).append('S');
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        return o instanceof Duration && ((Duration) o).mMillis == mMillis;
    }

    public int hashCode() {
        return (int) (mMillis ^ (mMillis >>> 32));
    }
}
