/*
 * Wraps a component built from a VALARM block and reads its ACTION, TRIGGER, DURATION and REPEAT
 * properties by taking the first property of each name and converting its value. Callers get an
 * enum code, a Trigger, a long or a repeat count.
 */
package st.ata.mc.calendar;

public class Alarm {
    private final Component mAlarm;

    public Alarm(Component alarm) {
    	super();
        // This check runs only when the JVM has assertions enabled; otherwise a component of any
        // name is accepted.
        assert alarm.getName().equals("VALARM");
        mAlarm = alarm;
    }

    public int getAction() {
        Property action = mAlarm.getFirstProperty(CalConstants.ACTION_PROPERTY);
        return action.getValue().enumValue();
    }
    
    public String toString(){
    	return mAlarm.toString();
    }

    public Trigger getTrigger() {
        Property trigger = mAlarm.getFirstProperty(CalConstants.TRIGGER_PROPERTY);
        Value v = trigger.getValue();
        if(v != null) return v.triggerValue();
        else return null;
    }

    public long getDuration() {
        Property duration = mAlarm.getFirstProperty(CalConstants.DURATION_PROPERTY);
        if(duration != null) {
            Value v = duration.getValue();
            if(v != null) {
                return v.durationValue().durationTypeToLong();
            }
        }
        // A missing DURATION property and one without a value both give -1.
        return -1;
    }

    public int getRepeatCount() {
        Property repeat = mAlarm.getFirstProperty(CalConstants.REPEAT_PROPERTY);
        if(repeat != null) {
            Value v = repeat.getValue();
            if(v != null) return v.intValue();
        }
        return 0;
    }
}
