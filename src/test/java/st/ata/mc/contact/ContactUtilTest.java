/*
 * Builds a vCard 3.0 contact around a given FBURL line and checks the free/busy location and
 * credentials that ContactUtil.getFreeBusyProperty takes from it.
 */
package st.ata.mc.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ContactUtilTest {

    private static Contact card(String fburl) {
        return new ContactImpl(null, "1", new ByteArrayInputStream(("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Bob\r\n"
            + fburl + "\r\nEND:VCARD\r\n").getBytes()));
    }

    /** Credentials are optional: a public free/busy URL has none. */
    @Test
    public void freeBusyUrlWithAndWithoutCredentials() {
        ContactUtil.FreeBusyInformation fbi = ContactUtil.getFreeBusyProperty(card("FBURL:http://h.example/fb.ics"));
        assertEquals("http://h.example/fb.ics", fbi.location);
        assertNull(fbi.password);
        // The username and password come from the property's X-USERNAME and X-PASSWORD parameters.
        // The expected password differs from the parameter text, so the test also pins how the
        // method converts it.
        fbi = ContactUtil.getFreeBusyProperty(card("FBURL;X-USERNAME=bob;X-PASSWORD=frperg:http://h.example/fb.ics"));
        assertEquals("bob", fbi.username);
        assertEquals("secret", fbi.password);
    }
}
