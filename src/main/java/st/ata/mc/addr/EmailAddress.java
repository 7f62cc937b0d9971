package st.ata.mc.addr;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

/**
 * One parsed address: display name, local part, domain and the comments before and after it.
 */
public class EmailAddress implements Cloneable {

    public String displayName;
    public String precomment;
    public String postcomment;
    public Text localPart;
    public Text domain;

    public EmailAddress() {
    }

    /** The addr-spec, local@domain, or the local part alone when there is no domain. */
    public String getAddress() {
        String local = (localPart == null) ? "" : localPart.toString();
        // An empty domain counts as none, so no trailing "@" is written.
        if (domain == null || domain.isEmpty()) {
            return local;
        }
        return local + '@' + domain.toString();
    }

    /**
     * The address as it is written back into a header: the display name, quoted where it holds
     * special characters, followed by the addr-spec in angle brackets.
     */
    public String getNormalForm() {
        // Without a display name, the bare addr-spec is written with no angle brackets.
        if (displayName == null || displayName.length() == 0) {
            return getAddress();
        }
        return quotePhrase(displayName) + " <" + getAddress() + '>';
    }

    public AList getAsAList() {
        AList result = new HashtableAList();
        result.putString("Address", getAddress());
        // Display-Name is always present, and is "" when there is no display name.
        result.putString("Display-Name", displayName == null ? "" : displayName);
        return result;
    }

    public Object clone() {
        // A shallow copy: the Text fields are shared with the clone.
        EmailAddress a = new EmailAddress();
        a.displayName = displayName;
        a.precomment = precomment;
        a.postcomment = postcomment;
        a.localPart = localPart;
        a.domain = domain;
        return a;
    }

    public String toString() {
        return getNormalForm();
    }

    /**
     * The specials of RFC 822. Because "." is one of them, a name like J. Doe is written as "J.
     * Doe" in quotes.
     */
    private static final String SPECIALS = "()<>@,;:\\\".[]";

    private static String quotePhrase(String phrase) {
        boolean quote = false;
        for (int i = 0; i < phrase.length() && !quote; i++) {
            quote = SPECIALS.indexOf(phrase.charAt(i)) >= 0;
        }
        if (!quote) {
            return phrase;
        }
        StringBuffer sb = new StringBuffer(phrase.length() + 2);
        sb.append('"');
        for (int i = 0; i < phrase.length(); i++) {
            char c = phrase.charAt(i);
            // Inside quotes, only the quote and the backslash need a backslash. For example, A
            // "B", C becomes "A \"B\", C".
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }
}
