/*
 * Wraps one named property of a VCard as a list of FieldValue objects, taken from the card when
 * the field is built. Adding or removing a value updates both the local list and the underlying
 * card, so changes made here reach the card that later gets saved. A ContactField built earlier
 * for the same name keeps its own list and does not see them.
 */
package st.ata.mc.contact;

import java.util.ArrayList;

import st.ata.mc.exim.vcf.VCard;
import st.ata.mc.exim.vcf.VCardProperty;

/**
 * A named contact field and its values.
 */
public class ContactField {
    private ArrayList mFields;
    private final String mName;
    private final VCard mVcard;

    ContactField(String name, VCard vcard, VCardProperty[] prop) {
        mFields = new ArrayList(prop.length);
        for (int i = 0; i < prop.length; i++) {
            mFields.add(new FieldValue(prop[i]));
        }
        mName = name;
        mVcard = vcard;
    }

    ContactField(String name, VCard vcard) {
        this(name, vcard, new VCardProperty[0]);
    }

    public String getName() {
        return mName;
    }

    public void add(FieldValue value) {
        mFields.add(value);
        VCardProperty prop = value.getVCardProperty();
        // Renaming the property to this field's name lets a FieldValue from the no-argument
        // constructor be attached under any field.
        prop.setName(mName);
        mVcard.addProperty(prop);
    }
    
    public FieldValue[] getFieldValues() {
        return (FieldValue[]) mFields.toArray(new FieldValue[mFields.size()]);
    }
    
    /**
     * 
     * @return FieldValue first available field value or null if none
     */
    public FieldValue getFieldValue() {
        FieldValue[] fv = getFieldValues();
        if (fv.length > 0) {
            return fv[0];
        } else {
            return null;
        }
    }

    public FieldValue newFieldValue() {
        return new FieldValue();
    }

    public void clear() {
        mFields.clear();
        // Removes every property of this name from the card, not only those held in this list.
        mVcard.removeProperty(mName);
    }

    public void remove(FieldValue value) {
        mFields.remove(value);
        mVcard.removeProperty(mName, value.getVCardProperty());
    }
}
