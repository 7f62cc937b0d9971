/*
 * Reads typed information out of any Contact through its field API. Most helpers look only at the
 * first value of a field and return null when the field or value is absent. getAllEmailAddresses
 * combines every EMAIL component with the name built by getFormattedName. getFreeBusyProperty
 * reads the FBURL value and its opaque data for credentials, undoing the rotate13 transform on the
 * stored password.
 */
package st.ata.mc.contact;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.util.AList;

/**
 * Utility class to obtain info from a Contact.
 */
public class ContactUtil {
    private static final Logger LOGGER = Logger.getLogger(ContactUtil.class
            .getName());

    public static String getType(Contact contact) {
        // An empty contact-type field means a card; any first value other than CARD or LIST raises
        // an error naming the contact's docid.
        FieldValue[] conType = contact.getContactField("X-WPMAIL-CONTACTTYPE").getFieldValues();

        if (conType.length == 0) {
            return Contact.TYPE_CARD;
        }
        FieldValue value = conType[0];
        if (value.getValue().equals(Contact.TYPE_CARD)) {
            return Contact.TYPE_CARD;
        } else if (value.getValue().equals(Contact.TYPE_LIST)) {
            return Contact.TYPE_LIST;
        } else {
            throw new RuntimeException("Unknown type " + contact.getDocid());
        }

    }

    public static String getFirstFieldValue(Contact contact, String fieldName) {
        FieldValue val = null;
        // A missing field and a field with no values both give null.
        if (contact.containsField(fieldName)) {
            val = contact.getContactField(fieldName).getFieldValue();
        }
        return val == null ? null : val.getValue();
    }

    public static String[] getFirstFieldValues(Contact contact, String fieldName) {
        FieldValue val = null;
        if (contact.containsField(fieldName)) {
            val = contact.getContactField(fieldName).getFieldValue();
        }
        return val == null ? null : val.getValues();
    }

    /**
     * 
     * @return the list member names, or null if there are none
     */
    public static String[] getListMembers(Contact contact) {
        return getFirstFieldValues(contact, "X-WPMAIL-DL");
    }

    public static String getNickName(Contact contact) {
        return getFirstFieldValue(contact, "NICKNAME");
    }

    public static String[] getAllEmailAddresses(Contact contact) {
        ArrayList addr = new ArrayList();
        if (contact.containsField("EMAIL")) {
            FieldValue[] emails = contact.getContactField("EMAIL")
                    .getFieldValues();
            for (int i = 0; i < emails.length; i++) {
                // Every component of every EMAIL value becomes one entry. With formatted name "Dr.
                // John Doe" a component x gives "\"Dr. John Doe\"<x>", and without a name just
                // "<x>".
                String[] list = emails[i].getValues();
                for (int j = 0; j < list.length; j++) {
                    String fn = getFormattedName(contact);
                    if (fn != null) {
                        fn = "\"" + fn + "\"";
                        addr.add(fn + "<" + list[j] + ">");
                    } else {
                        addr.add("<" + list[j] + ">");
                    }
                }
            }
        }
        return (String[]) addr.toArray(new String[addr.size()]);
    }

    /**
     * Builds prefix, given, middle, family and suffix from the first N value, skipping blank or
     * absent parts, and only a five-part value can add a suffix. For example, {"Doe", "John", "",
     * "Dr", "Jr"} gives "Dr. " + "John " + "Doe " + "Jr." = "Dr. John Doe Jr.". Returns null when
     * there is no N value or every part is blank.
     */
    public static String getFormattedName(Contact contact) {
        // family, given, middle, prefix, suffix
        String[] nameParts = getFirstFieldValues(contact, "N");

        if (nameParts != null) {
            String fn = "";
            if (nameParts.length >= 4 && nameParts[3] != null
                    && nameParts[3].trim().length() != 0) {
                fn += nameParts[3].trim() + ". ";
            }
            if (nameParts.length >= 2 && nameParts[1] != null
                    && nameParts[1].trim().length() != 0) {
                fn += nameParts[1].trim() + " ";
            }
            if (nameParts.length >= 3 && nameParts[2] != null
                    && nameParts[2].trim().length() != 0) {
                fn += nameParts[2].trim() + " ";
            }
            if (nameParts.length >= 1 && nameParts[0] != null
                    && nameParts[0].trim().length() != 0) {
                fn += nameParts[0].trim() + " ";
            }
            if (nameParts.length == 5 && nameParts[4] != null
                    && nameParts[4].trim().length() != 0) {
                fn += nameParts[4].trim() + ".";
            }
            return fn.trim().length() > 0 ? fn.trim() : null;
        }
        return null;
    }

    /**
     * All fields stay null when no free/busy URL or no credentials are found.
     */
    public static class FreeBusyInformation {
        public String location = null;
        public String username = null;
        public String password = null;
    }

    public static final String FBURL = "FBURL";
    public static final String X_USERNAME = "X-USERNAME";
    public static final String X_PASSWORD = "X-PASSWORD";

    /**
     * Gets the free/busy location and credentials from a contact. If the
     * contact has no free/busy URL, an empty result is returned.
     * 
     * @param contact
     * @return the free/busy information
     */
    public static FreeBusyInformation getFreeBusyProperty(Contact contact) {
        FreeBusyInformation fbi = new FreeBusyInformation();
        FieldValue fburl = contact.getContactField(FBURL).getFieldValue();
        // Without an FBURL value only a log message is written, naming the first EMAIL or else FN
        // value, and the all-null result is returned.
        if (fburl == null) {
            String contactName = getFirstFieldValue(contact, "EMAIL");
            if (contactName == null) {
                contactName = getFirstFieldValue(contact, "FN");
            }
            String message = "No Free/Busy URL found for "
                    + (contactName != null ? contactName : "");
            LOGGER.info(message);
            return fbi;
        }
        fbi.location = fburl.getValue();
        AList alist = fburl.getOpaqueData();
        // If the opaque-data lookup throws NoSuchElementException, both credentials are reset to
        // null, even a username already read.
        try {
            fbi.username = alist.getString(X_USERNAME);
            String pw = alist.getString(X_PASSWORD);
            fbi.password = pw == null ? null : rotate13(pw);
        } catch (NoSuchElementException e) {
            fbi.username = null;
            fbi.password = null;
        }
        return fbi;
    }

    // a somewhat trivial encryption scheme...
    public static String rotate13(String val) {
        StringBuffer buf = new StringBuffer();
        int length = val.length();
        for (int n = 0; n < length; n++) {
            byte c = (byte) val.charAt(n);
            if (c >= 65 && c <= 90) {
                c = (byte) (((c - 65 + 13) % 26) + 65);
            } else if (c >= 97 && c <= 122) {
                c = (byte) (((c - 97 + 13) % 26) + 97);
            } else if (c >= 48 && c <= 57) {
                c = (byte) (((c - 48 + 5) % 10) + 48);
            }
            buf.append((char) c);
        }
        return buf.toString();
    }

}
