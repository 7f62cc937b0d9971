package st.ata.mc.calendar;

import java.util.Iterator;
import java.util.Map;

import st.ata.util.Parameter;

/**
 * The ORGANIZER of an event or free/busy block: its cal-address and parameters (CN, ...).
 */
public class Organizer {
    private final String mEmailID;
    private final Parameter[] mParams;

    public Organizer(Property p) {
        // The property's values, joined by ", ".
        mEmailID = p.getValueString();
        mParams = toParameters(p.mParams);
    }

    static Parameter[] toParameters(Map m) {
        // Keys and values must be Strings or the casts throw ClassCastException. The order follows
        // the map's iteration order.
        Parameter[] pp = new Parameter[m.size()];
        int i = 0;
        for (Iterator itr = m.keySet().iterator(); itr.hasNext(); i++) {
            String key = (String) itr.next();
            pp[i] = new Parameter(key, (String) m.get(key));
        }
        return pp;
    }

    /** @return the cal-address as written, e.g. "MAILTO:joe@example.com" */
    public String getEmailID() {
        return mEmailID;
    }

    public Parameter[] getParameters() {
        return mParams;
    }

    public String toString() {
        return mEmailID;
    }
}
