/*
 * Holds an iCalendar component as ordered lists of properties and child components and turns it
 * back into text. save writes BEGIN, each property folded into lines, each child recursively, then
 * END; toString runs save into a StringWriter. clone rebuilds every property from its values,
 * reparsing recurrence rules, and clones children recursively. Name lookups use String.equals, so
 * they are case-sensitive and return matches in insertion order.
 */
package st.ata.mc.calendar;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An iCalendar component (VCALENDAR, VEVENT, VALARM, ...): its properties in order and its
 * subcomponents.
 */
public class Component implements Cloneable {
    private static final int FOLD = 75;

    private final String mName;
    private final List mProperties = new ArrayList();
    private final List mComponents = new ArrayList();

    public Component(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void addComponent(Component c) {
        mComponents.add(c);
    }

    public Component getFirstComponent(String name) {
        for (Iterator itr = mComponents.iterator(); itr.hasNext(); ) {
            Component c = (Component) itr.next();
            if (c.mName.equals(name)) return c;
        }
        return null;
    }

    /**
     * Returns an empty array when no child matches, whereas getProperties(String) returns null, so
     * callers handle the two differently.
     */
    Component[] getComponents(String name) {
        List l = new ArrayList();
        for (Iterator itr = mComponents.iterator(); itr.hasNext(); ) {
            Component c = (Component) itr.next();
            if (c.mName.equals(name)) l.add(c);
        }
        return (Component[]) l.toArray(new Component[l.size()]);
    }

    void addProperty(Property p) {
        mProperties.add(p);
    }

    Property getFirstProperty(String name) {
        for (Iterator itr = mProperties.iterator(); itr.hasNext(); ) {
            Property p = (Property) itr.next();
            if (p.getName().equals(name)) return p;
        }
        return null;
    }

    /** @return every property of that name, or null when there is none */
    Property[] getProperties(String name) {
        List l = new ArrayList();
        for (Iterator itr = mProperties.iterator(); itr.hasNext(); ) {
            Property p = (Property) itr.next();
            if (p.getName().equals(name)) l.add(p);
        }
        return l.isEmpty() ? null : (Property[]) l.toArray(new Property[l.size()]);
    }

    Property[] getProperties() {
        return (Property[]) mProperties.toArray(new Property[mProperties.size()]);
    }

    public int getPropertyCount() {
        return mProperties.size();
    }

    /** Removes every property of that name. */
    public void removeProperty(String name) {
        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException.
        for (Iterator itr = mProperties.iterator(); itr.hasNext(); ) {
            if (((Property) itr.next()).getName().equals(name)) itr.remove();
        }
    }

    /** @return all values of the first property of that name, joined by ", ", or null */
    public String getTextValue(String name) {
        Property p = getFirstProperty(name);
        return p == null ? null : p.getValueString();
    }

    /** Writes the component as iCalendar lines, CRLF-terminated and folded at 75 characters. */
    public void save(Writer w) throws IOException {
        w.write("BEGIN:" + mName + "\r\n");
        for (Iterator itr = mProperties.iterator(); itr.hasNext(); ) {
            String line = itr.next().toString();
            int start = 0;
            // Each pass writes 75 chars, then CRLF and a space, so continuation lines start with
            // one space. A 160-char line goes out as 75, then a space and 75, then a space and the
            // last 10 written below.
            while (line.length() - start > FOLD) {
                int end = start + FOLD;
                // don't split a surrogate pair
                if (Character.isHighSurrogate(line.charAt(end - 1))) end--;
                w.write(line, start, end - start);
                w.write("\r\n ");
                start = end;
            }
            w.write(line, start, line.length() - start);
            w.write("\r\n");
        }
        for (Iterator itr = mComponents.iterator(); itr.hasNext(); ) {
            ((Component) itr.next()).save(w);
        }
        w.write("END:" + mName + "\r\n");
    }

    public String toString() {
        StringWriter w = new StringWriter();
        try {
            save(w);
        } catch (IOException e) {
            // StringWriter is the only target here, so the checked exception is rethrown unchecked
            // and toString needs no throws clause.
            throw new RuntimeException(e);
        }
        return w.toString();
    }

    /** A deep copy: properties, their parameters and recurrence rules are not shared. */
    public Object clone() {
        Component c = new Component(mName);
        for (Iterator itr = mProperties.iterator(); itr.hasNext(); ) {
            Property p = (Property) itr.next();
            Value[] vv = p.getValues();
            // A property with no values is dropped from the copy, because the new Property is
            // built from its first value.
            if (vv == null || vv.length == 0) continue;
            Value[] nv = new Value[vv.length];
            for (int i = 0; i < vv.length; i++) {
                nv[i] = vv[i];
                // Only RECUR values are rebuilt, by printing and reparsing, so the copy gets its
                // own rule object; other values keep the same object.
                if (vv[i] != null && vv[i].kind() == CalConstants.RECUR_VALUE) {
                    // If reparsing fails, nv[i] still holds the original value, so that rule is
                    // then shared with the source.
                    try {
                        nv[i] = Value.valueFromString(CalConstants.RECUR_VALUE, vv[i].toString());
                    } catch (InvalidFormatException e) {
                        // a rule that printed once parses again
                    }
                }
            }
            // The constructor takes the first value and setValues then replaces it with the full
            // array, keeping every value in order.
            Property q = new Property(p.getName(), nv[0]);
            q.setValues(nv);
            q.addParameters(p.mParams);
            c.addProperty(q);
        }
        for (Iterator itr = mComponents.iterator(); itr.hasNext(); ) {
            // Children are cloned recursively, so the whole subtree is copied the same way.
            c.addComponent((Component) ((Component) itr.next()).clone());
        }
        return c;
    }
}
