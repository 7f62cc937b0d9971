/*
 * Checks the S-expression configuration layer: SXConfig writes an AList to a file and reads it
 * back, and SXAList with SXParser reads text into an AList whose type codes follow the stored
 * values. The round-trip test covers every value kind, and the last test shows that a rejected
 * write leaves the earlier file readable.
 */
package st.ata.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.SXAList;
import st.ata.util.SXParser;

public class SXConfigTest {

    /**
     * Each test gets a new folder that JUnit removes afterwards.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void configWrittenAndReadBackEqual() throws Exception {
        final AList inner = new HashtableAList();
        inner.putString("host", "mail.example.org");
        final AList acct = new HashtableAList();
        acct.putInt("port", 995);
        // The name mixes quotes, a backslash, an encoded-word look-alike and a character outside
        // Latin-1, so escaping and character encoding must all survive the round trip.
        acct.putString("name", "Jürgen \"J\" =?x?= \\ 100€");
        acct.putDate("since", new Date(1100000000000L));
        acct.putIntArray("ids", new int[] { 3, -1, 7 });
        acct.putStringArray("folders", new String[] { "Inbox", "Entwürfe" });
        acct.putAList("server", inner);
        // The clone gives the array its own list with the same entries as inner.
        acct.putAListArray("more", new AList[] { (AList) inner.clone() });

        final String path = new File(mTmp.getRoot(), "acct.csx").getPath();
        final SXConfig sx = new SXConfig();
        sx.setConfig(path, acct);
        final AList back = sx.getConfig(path);

        assertEquals(995, back.getInt("port"));
        assertEquals(acct.getString("name"), back.getString("name"));
        assertEquals(acct.getDate("since"), back.getDate("since"));
        assertArrayEquals(acct.getIntArray("ids"), back.getIntArray("ids"));
        assertArrayEquals(acct.getStringArray("folders"), back.getStringArray("folders"));
        assertEquals("mail.example.org", back.getAList("server").getString("host"));
        assertEquals("mail.example.org", back.getAListArray("more")[0].getString("host"));
        // Seven keys were put (port, name, since, ids, folders, server, more), so nothing is added
        // or lost on reading.
        assertEquals(7, back.getKeyArray().length);
    }

    @Test
    public void typeCodesFollowTheValues() throws Exception {
        // The text is one list of (key value) pairs; a (date ...), (intarray ...), (stringarray
        // ...) or (alistarray ...) form tags the type, and a bare nested list becomes an AList.
        final AList l = (AList) new SXAList().readAList(new StringReader(
                "((n 1) (s \"x\") (d (date \"Tue, 05 Mar 2002 14:03:00 -0800\")) (ia (intarray 1 2))"
                        + " (sa (stringarray \"a\")) (la (alistarray ((k 1)))) (sub ((k 2))))"),
                new SXParser());
        assertEquals(3, l.getType("n"));
        assertEquals(5, l.getType("s"));
        assertEquals(2, l.getType("d"));
        // Array codes are the element code plus 128: intarray is 128 + 3 = 131, stringarray 128 +
        // 5 = 133, alistarray 128 + 1 = 129.
        assertEquals(131, l.getType("ia"));
        assertEquals(133, l.getType("sa"));
        assertEquals(129, l.getType("la"));
        assertEquals(1, l.getType("sub"));
        // An absent key reports type 0 and reads as a null string.
        assertEquals(0, l.getType("none"));
        assertNull(l.getString("none"));
        // the type is that of the value, whichever put stored it
        l.putObject("o", "text");
        assertEquals(5, l.getType("o"));
        l.putObject("o", new Object());
        // A value of no known kind reports 6, even after the same key held a string.
        assertEquals(6, l.getType("o"));
    }

    @Test
    public void backslashesInStringArrayReadBackAndRejectedListKeepsFile() throws Exception {
        final AList acct = new HashtableAList();
        // As Java literals these are C:\Mail\in and a\"b, so the writer must escape both
        // backslashes and a quote after a backslash.
        acct.putStringArray("dirs", new String[] { "C:\\Mail\\in", "a\\\"b" });
        final String path = new File(mTmp.getRoot(), "dirs.csx").getPath();
        final SXConfig sx = new SXConfig();
        sx.setConfig(path, acct);
        assertArrayEquals(acct.getStringArray("dirs"), sx.getConfig(path).getStringArray("dirs"));

        final AList bad = new HashtableAList();
        // putLong is accepted by the list, but setConfig rejects it with IllegalArgumentException.
        bad.putLong("big", 1L);
        try {
            sx.setConfig(path, bad);
            fail("long values cannot be written");
        } catch (IllegalArgumentException e) {
            // expected
        }
        // The rejected write left the file as the first setConfig wrote it.
        assertArrayEquals(acct.getStringArray("dirs"), sx.getConfig(path).getStringArray("dirs"));
    }
}
