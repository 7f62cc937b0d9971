package st.ata.mc.calendar;

/**
 * An alarm TRIGGER: a duration relative to the event, or an absolute UTC date-time.
 */
public class Trigger {
    private final Duration mDuration;
    private final Time mTime;

    private Trigger(Duration d, Time t) {
        mDuration = d;
        mTime = t;
    }

    public static Trigger triggerFromString(String s) throws InvalidFormatException {
        try {
            // A duration is tried first. Anything else is parsed as a date-time in the default
            // zone, and that parse's exception propagates.
            return new Trigger(Duration.durationFromString(s), null);
        } catch (InvalidFormatException e) {
            return new Trigger(null, Time.calTimeFromString(s, null));
        }
    }

    /** @return the relative duration, or null for an absolute trigger */
    public Duration getDuration() {
        return mDuration;
    }

    public String toString() {
        return mDuration != null ? mDuration.toString() : mTime.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Trigger)) return false;
        Trigger t = (Trigger) o;
        // A duration trigger never equals an absolute one.
        return mDuration != null ? mDuration.equals(t.mDuration) : mTime.equals(t.mTime);
    }

    public int hashCode() {
        return toString().hashCode();
    }
}
