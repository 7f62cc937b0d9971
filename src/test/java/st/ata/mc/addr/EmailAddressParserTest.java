/*
 * Checks EmailAddressParser on address lists and on its error reports, and EmailAddressTokenizer's
 * completion words. parseAddresses returns one AList per mailbox, while reset and getNext walk the
 * mailboxes of one string and return EmailAddress objects.
 */
package st.ata.mc.addr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

import st.ata.mc.error.AddressParseException;
import st.ata.util.AList;

public class EmailAddressParserTest {

    @Test
    public void parsesListWithNamesQuotingCommentsAndGroup() throws Exception {
        // The group "Friends:" gives its two members and the empty group
        // "undisclosed-recipients:;" gives none, so four mailboxes result.
        AList[] a = new EmailAddressParser().parseAddresses(
            "\"Smith, John\" <john@example.com>, Jane (work) Doe <jane@x.org>,"
            + " Friends: bob@b.com, carol (Carol C) @ c.com;, undisclosed-recipients:;");
        assertEquals(4, a.length);
        assertEquals("john@example.com", a[0].getString("Address"));
        assertEquals("Smith, John", a[0].getString("Display-Name"));
        assertEquals("Jane (work) Doe", a[1].getString("Display-Name"));
        assertEquals("bob@b.com", a[2].getString("Address"));
        assertEquals("carol@c.com", a[3].getString("Address"));

        // The normal form reparses to the same address, and the completion words come from it.
        EmailAddressParser p = new EmailAddressParser();
        p.reset("\"Smith, John\" <john.smith@example.com>");
        EmailAddress e = (EmailAddress) p.getNext().clone();
        // The display name keeps its quotes in the normal form because it contains a comma.
        assertEquals("\"Smith, John\" <john.smith@example.com>", e.getNormalForm());
        p.reset(e.getNormalForm());
        assertEquals("Smith, John", p.getNext().displayName);
        EmailAddressTokenizer t = new EmailAddressTokenizer();
        t.reset(e);
        ArrayList words = new ArrayList();
        for (String w = t.getNext(); w != null; w = t.getNext()) {
            words.add(w);
        }
        // Words come out lowercased, the display name split into "smith" and "john", followed by
        // the full address.
        assertArrayEquals(new String[] { "smith", "john", "john.smith@example.com" }, words.toArray());
    }

    @Test
    public void reportsMalformedAddresses() {
        EmailAddressParser p = new EmailAddressParser();
        try {
            p.parseAddresses("ann@a.com, bob@");
            fail();
        } catch (AddressParseException e) {
            // getAddress returns the failing entry as it stood after the comma, leading space
            // included.
            assertEquals(" bob@", e.getAddress());
            assertEquals("domain expected", e.getMessage());
        }
        // An empty <> is dropped and reported once an address follows it.
        try {
            p.parseAddresses("Joe <>, ann@a.com");
            fail();
        } catch (AddressParseException e) {
            // The report names the entry after the empty one.
            assertEquals(" ann@a.com", e.getAddress());
        }
        try {
            new EmailAddressParser().parseAddresses("\"Ann <ann@a.com>");
            fail();
        } catch (AddressParseException e) {
            // The opening quote is never closed.
            assertEquals("Unterminated quoted string", e.getMessage());
        }
    }
}
