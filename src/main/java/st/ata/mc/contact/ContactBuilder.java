package st.ata.mc.contact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A builder class for constructing contacts.
 */
public class ContactBuilder {
    /**
     * Each setter adds another value through ContactField.add. A field is never cleared first, so
     * calling setName twice adds two N values.
     */
    private final ContactImpl mContact;

    public ContactBuilder() {
        mContact = new ContactImpl();
    }

    public Contact getContact() {
        return mContact;
    }

    /**
     * <P>
     * Sets the field 'N' with 5 parts: 'family', 'given', 'middle', 'prefix'
     * and 'suffix'. Nothing is added if all parts are empty.
     * </P>
     * 
     * @param family
     *            the family name of the contact (the Last name)
     * @param given
     *            the given or first name of the contact
     * @param middle
     *            the middle name of the contact
     * @param prefix
     *            the name prefix of the contact
     * @param suffix
     *            the name suffix of the contact
     */
    public void setName(String family, String given, String middle,
            String prefix, String suffix) {
        // Parts keep their positions even when blank, so the given name is always the second part.
        // Trailing blank parts are dropped later by FieldValue.setValue, so family "Smith" alone
        // is stored as just Smith.
        ArrayList v = new ArrayList();
        add(v, family);
        add(v, given);
        add(v, middle);
        add(v, prefix);
        add(v, suffix);
        // If every trimmed part is blank, no N value is added.
        if (isEmpty(v)) {
            return;
        }
        ContactField fld = mContact.getContactField("N");
        FieldValue fval = new FieldValue();
        fval.setValue((String[]) v.toArray(new String[v.size()]));
        fld.add(fval);
    }

    /**
     * <P>
     * Sets the field 'ADR' with 7 parts: post office box, extended address,
     * street, locality, region, postal code and country. Nothing is added if
     * all parts are empty.
     * </P>
     * 
     * @param types
     * @param pobox
     * @param extAddr
     * @param street
     * @param locality
     * @param region
     * @param postal
     * @param country
     */
    public void setAddress(String[] types, String pobox, String extAddr,
            String street, String locality, String region, String postal,
            String country) {

        ArrayList v = new ArrayList();
        add(v, pobox);
        add(v, extAddr);
        add(v, street);
        add(v, locality);
        add(v, region);
        add(v, postal);
        add(v, country);
        if (isEmpty(v)) {
            return;
        }
        ContactField fld = mContact.getContactField("ADR");
        FieldValue fval = new FieldValue();
        // types must not be null here, unlike knowntypes in setVal. Each type becomes a parameter
        // with an empty name.
        for (int i = 0; i < types.length; i++) {
            fval.addParam("", types[i]);
        }
        String[] vals = (String[]) v.toArray(new String[v.size()]);
        fval.setValue(vals);
        fld.add(fval);
    }

    public void setVal(String name, String[] knowntypes, Map unknowntypes,
            String[] vals) {
        // This check does not trim, so a whitespace-only entry counts as content here and is only
        // removed by the loop below.
        if (isEmpty(vals)) {
            return;
        }
        ArrayList v = new ArrayList();
        // Unlike setName, null and blank entries are removed rather than kept as empty slots, so
        // the positions of later entries shift.
        for (int i = 0; i < vals.length; i++) {
            if (vals[i] != null) {
                String val = vals[i].trim();
                if (val.length() > 0) {
                    v.add(val);
                }
            }
        }
        vals = (String[]) v.toArray(new String[v.size()]);
        ContactField fld = mContact.getContactField(name);
        FieldValue fval = new FieldValue();
        if (knowntypes != null) {
            for (int i = 0; i < knowntypes.length; i++) {
                fval.addParam("", knowntypes[i]);
            }
        }
        // Each map key becomes a parameter name and its mapped value the parameter value, in the
        // map's iteration order.
        if (unknowntypes != null) {
            Iterator itr = unknowntypes.keySet().iterator();
            while (itr.hasNext()) {
                String str = (String) itr.next();
                String val = (String) unknowntypes.get(str);
                fval.addParam(str, val);
            }
        }
        fval.setValue(vals);
        fld.add(fval);
    }

    /**
     * null becomes "" so each structured part keeps its slot.
     */
    private static void add(ArrayList v, String s) {
        if (s != null) {
            v.add(s.trim());
        } else {
            v.add("");
        }
    }

    /**
     * Elements are never null here, because add stores "" in place of null.
     */
    private static boolean isEmpty(ArrayList v) {
        Iterator iter = v.iterator();
        while (iter.hasNext()) {
            String element = (String) iter.next();
            if (element.length() != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEmpty(String[] s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length; i++) {
            if (s[i] != null && s[i].length() != 0) {
                return false;
            }
        }
        return true;
    }

    static final private Pattern pattern = Pattern.compile("\r\n");

    /**
     * Replaces every "\r\n" with "\n".
     */
    public static String normalize(String s) {
        if (s != null) {
            return pattern.matcher(s).replaceAll("\n");
        }
        return null;
    }

}
