/*
 * Tests the filter rule Parser: parse builds a Filter from an s-expression rule, and apply runs it
 * on a document whose fields are searched through a single-document index built here. index
 * tokenizes an RFC 822 message into a fresh index file and wraps it in Doc, a DocPlusPlus whose
 * tags live in a plain list, so tests can read what the rule added or removed. The other tests
 * check syntax errors, whitespace between forms and empty branches.
 */
package st.ata.mc.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.error.FilterSyntaxErrorException;
import st.ata.mc.index.Index;
import st.ata.mc.indexmgr.TermExpander;
import st.ata.mc.indexmgr.sd.CompactIndexerTokenListener;
import st.ata.mc.indexmgr.sd.SDICollection;
import st.ata.mc.indexmgr.sd.SingleDocIndexFileWriter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.mc.term.Tokenizer;
import st.ata.util.FPFreqTable;
import st.ata.util.Text;

public class ParserTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private static final String RULE = "(case (\"subject:budget -from:bob\" (add \"work\" \"todo\"))"
        + " (\"after:-1\" (progn (remove \"todo\") (done) (add \"never\"))))";

    @Test
    public void ruleRunsOnTheIndexedFieldsOfADocument() throws Exception {
        Filter f = new Parser().parse(RULE);
        Doc budget = index(1000L, "From: Ann <ann@example.com>\r\nSubject: Budget 2024\r\n\r\nNumbers attached.\r\n");
        // apply returns false here, and the first branch's tags appear in the order given.
        assertEquals(false, f.apply(budget));
        assertEquals("[work, todo]", budget.mTags.toString());

        // From bob: the first branch fails, and the second (docid from now) runs until (done).
        Doc recent = index(System.currentTimeMillis() / 1000 * 1000,
            "From: bob@example.com\r\nSubject: budget\r\n\r\nhi\r\n");
        recent.mTags.add("todo");
        assertEquals(true, f.apply(recent));
        assertEquals("[]", recent.mTags.toString());
    }

    @Test
    public void reportsRuleSyntaxErrors() throws Exception {
        try {
            // frob is not a known operator; the reported column, 23, counted from 1, is the ')'
            // closing (frob).
            new Parser().parse("(progn (add \"a\") (frob))");
            fail();
        } catch (FilterSyntaxErrorException e) {
            assertEquals("Invalid token", e.getMessage());
            assertEquals(23, e.getColumnNumber());
        }
    }

    private Doc index(long docid, String message) throws Exception {
        File f = mTmp.newFile();
        // The empty file is made first, then the writer is restarted at 0 and a transaction begun,
        // in that order, before any posting is written.
        SingleDocIndexFileWriter.makeEmpty(f, 0);
        SingleDocIndexFileWriter w = new SingleDocIndexFileWriter(f);
        w.restart(0);
        w.beginTransaction();
        // Finds no wildcard expansions and accepts every insert, so only exact terms in the index
        // are seen.
        TermExpander noExpansion = new TermExpander() {
            public Text[] findWildCard(Text wc) { return new Text[0]; }
            public boolean insert(Text term, int fp) { return true; }
            public void updateCache(FPFreqTable ft) { }
            public void maintenance(ProtocolProgressListener ppl) { }
            public void beginTransaction() { }
            public void prepare(int vid) { }
            public void commit() { }
            public void restart(int vid) { }
            public void close() { }
        };
        // Tokens pass through case folding into the compact indexer, which writes postings to w;
        // the docid is passed as a decimal string.
        new Tokenizer(new CaseFolderTokenListener(new CompactIndexerTokenListener(w, noExpansion)))
            .tokenize(new CompoundDoc(new ByteArrayInputStream(message.getBytes("US-ASCII"))),
                Long.toString(docid), "message/rfc822", "0", "mail");
        // The last posting and its offset are read from the writer before it is closed.
        Doc d = new Doc(docid, new SDICollection.SingleDocIndex(docid, w.getLastPosting(), w.getLastPostingOffset()));
        w.close();
        return d;
    }

    /**
     * The creation time is the docid, so a test can control the time a date rule sees by picking
     * the docid; doctype and collection are fixed and getAsInputStream returns null.
     */
    private static class Doc implements DocPlusPlus {
        final long mDocid;
        final Index mIndex;
        /**
         * getTags copies the raw list into a String array, and removeTags drops every copy of each
         * given tag.
         */
        final ArrayList mTags = new ArrayList();

        Doc(long docid, Index index) { mDocid = docid; mIndex = index; }

        public Index getIndex() { return mIndex; }
        public String[] getTags() { return (String[]) mTags.toArray(new String[0]); }
        public void addTags(String[] tags) { mTags.addAll(Arrays.asList(tags)); }
        public void removeTags(String[] tags) { mTags.removeAll(Arrays.asList(tags)); }
        public long getDocid() { return mDocid; }
        public String getDoctype() { return "message/rfc822"; }
        public long getObjectid() { return 0; }
        public String getCollection() { return "mail"; }
        public long getCreationTime() { return mDocid; }
        public int getSize() { return 0; }
        public int[] getTagids() { return new int[0]; }
        public String[] getMeList() { return new String[0]; }
        public boolean isNew() { return true; }
        public boolean isOutgoing() { return false; }
        public InputStream getAsInputStream() { return null; }
        public void close() { }
    }

    /**
     * The timeout fails the test if parse never returns on the unterminated string.
     */
    @Test(timeout = 10000)
    public void unterminatedStringIsReported() throws Exception {
        try {
            new Parser().parse("(add \"work");
            fail();
        } catch (FilterSyntaxErrorException e) {
            assertEquals("Unexpeced end of string", e.getMessage());
        }
    }

    @Test
    public void emptyBranchKeepsTheBranchesAfterIt() throws Exception {
        // The empty action list of the first branch must still print as "()", followed by the
        // second branch.
        Filter f = new Parser().parse("(case (\"subject:a\" ()) (\"subject:b\" (add \"x\")))");
        assertTrue(f.toString(), f.toString().contains(" ()) (") && f.toString().endsWith(" (add \"x\")))"));
    }

    @Test
    public void ruleMayRunOverSeveralLines() throws Exception {
        // Newlines, tabs and CRLF between forms count as whitespace, and toString prints single
        // spaces instead.
        Filter f = new Parser().parse("(progn\n\t(add \"a\")\r\n\t(remove \"b\"))");
        assertEquals("(progn (add \"a\") (remove \"b\"))", f.toString());
    }
}
