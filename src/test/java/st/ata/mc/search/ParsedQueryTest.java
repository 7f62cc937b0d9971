package st.ata.mc.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.junit.Test;

import st.ata.mc.error.QuerySyntaxErrorException;
import st.ata.mc.index.Index;
import st.ata.mc.index.PostingStream;
import st.ata.mc.index.Term;
import st.ata.mc.search.query.Parser;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.mc.term.Field;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

public class ParsedQueryTest {

    @Test
    public void parsesWordsPhraseSelectorsDatesAndOrNot() throws Exception {
        long jan1 = new SimpleDateFormat("dd-MMM-yyyy").parse("01-Jan-2024").getTime();
        // OR binds tighter than the implicit AND, so a term put in front restricts the whole query.
        assertEquals("(and (from (word \"alice\")) (quoted \"annual report\")"
                + " (after-abs " + jan1 + ") (or (word \"budget\") (not (word \"draft\")))"
                + " (subject (expand \"plan*\")) (not (to-cc (and (word \"bob\") (word \"carol\"))))"
                + " (tag (word \"$F_Sent\")))",
            Parser.parseQuery("from:Alice \"Annual report\" after:01-Jan-2024 budget OR -draft"
                + " subject:plan* -to-cc:(bob && carol) tag:$F_Sent",
                new CaseFolderTokenListener(null)).toString());
        assertEquals(null, Parser.parseQuery("  ", null));
    }

    @Test
    public void reportsSyntaxErrorsWithPosition() throws Exception {
        assertError("budget (plan", "Missing ')'", 7, 1);
        assertError("after:31-Foo-2024", null, 6, 11);
        assertError("a OR", "Term expected at end of query", 4, 0);
        assertError("sub*ject", null, 0, 8);
        // The safety term ParsedQuery puts in front is taken out of the reported column.
        try {
            new ParsedQuery("a (b", null);
            fail();
        } catch (QuerySyntaxErrorException e) {
            assertEquals(2, e.colno);
            assertEquals("a (b", e.getQuery());
            assertEquals("Missing ')'", e.getMessage());
        }
    }

    private static void assertError(String q, String message, int col, int count) {
        try {
            Parser.parseQuery(q, null);
            fail(q);
        } catch (QuerySyntaxErrorException e) {
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
            assertEquals(col, e.colno);
            assertEquals(count, e.count);
        }
    }

    @Test
    public void compilesToTermsOfTheSelectedFields() throws Exception {
        long jan1 = new SimpleDateFormat("dd-MMM-yyyy").parse("01-Jan-2024").getTime();
        // An address with a bad domain is split into words; numbers split at '-'.
        assertEquals("[-0:purged, subject:meeting, bob, exa, mple, com, 2024, 5, " + jan1 + ".."
            + Long.MAX_VALUE + "]", asked("subject:Meeting bob@exa!mple.com 2024-05 -before:01-Jan-2024"));
    }

    @Test
    public void extendedSelectorsFindTermsAndTags() throws Exception {
        AList term = new HashtableAList();
        term.putString("type", "term");
        term.putString("name", "docsubtype*-wpmail-calendar");
        AList status = new HashtableAList();
        status.putString("name", "st*atus");
        status.putString("prefix", "$status_");
        AList unread = new HashtableAList();
        unread.putString("name", "unread");
        AList read = new HashtableAList();
        read.putString("name", "read");
        read.putString("suffix", "unread");
        read.putInt("negate", 1);
        status.putAListArray("values", new AList[] { unread, read });
        ParsedQuery.setExtendedSelectors(new AList[] { term, status });
        try {
            assertEquals("[-0:purged, docsubtype-wpmail-calendar:recurrence, -0:$status_unread, 0:$status_unread]",
                asked("docsubtype:Recurrence stat:read status:unread"));
            try {
                new ParsedQuery("status:maybe", null);
                fail();
            } catch (QuerySyntaxErrorException e) {
                assertEquals(7, e.colno);
            }
        } finally {
            ParsedQuery.setExtendedSelectors(null);
        }
    }

    /** The terms and date ranges a query asks of an index, in order. */
    private static String asked(String query) throws Exception {
        final ArrayList asked = new ArrayList();
        Index index = new Index() {
            public long getMinDocid() { return 0; }
            public long getMaxDocid() { return 0; }
            public int getDocCount() { return 0; }
            public int getTermCount() { return 0; }
            public double getDensity(Term term) { return 0; }
            public PostingStream getPostings(boolean positive, Term term) {
                int f = term.getField();
                asked.add((positive ? "" : "-") + (f == Field.FP_SUBJECT ? "subject:" : f == Field.FP_EVERYWHERE ? ""
                    : f == Field.fp(new Text("docsubtype-wpmail-calendar")) ? "docsubtype-wpmail-calendar:" : f + ":")
                    + term.getPatternString());
                return PostingStream.EMPTY;
            }
            public PostingStream getPostings(long after, long before) {
                asked.add(after + ".." + before);
                return PostingStream.EMPTY;
            }
        };
        ParsedQuery q = new ParsedQuery(query, new CaseFolderTokenListener(null));
        assertEquals(0, ParsedQuery.execute(q.compile(index)).length);
        return asked.toString();
    }
}
