package st.ata.mc.calendar;

import st.ata.util.Parameter;

/**
 * An ATTENDEE of an event: its calendar user address and parameters (ROLE, PARTSTAT, ...).
 */
public class Attendee {
    private final String mCUID;
    private final Parameter[] mParams;

    public Attendee(Property p) {
        mCUID = p.getValueString();
        mParams = Organizer.toParameters(p.mParams);
    }

    public String getCUID() {
        return mCUID;
    }

    public Parameter[] getParameters() {
        return mParams;
    }

    public String toString() {
        // Only the address. Parameters are left out.
        return mCUID;
    }
}
