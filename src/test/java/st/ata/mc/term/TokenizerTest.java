package st.ata.mc.term;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import st.ata.mc.doc.CompoundDoc;

public class TokenizerTest {

    @Test
    public void emitsTheTermsOfAShortMessage() throws Exception {
        final StringBuffer sb = new StringBuffer();
        TokenListener out = new TokenListener() {
            public void accept(Token tk) {
                sb.append(tk.type == 1 ? "<" + tk.name + (tk.field2 != null ? " " + tk.field2 : "") + ">"
                    : tk.type == 2 ? "</" + tk.name + ">" : " " + tk.name + " ");
            }
            public int accept(Token[] tks, int n) {
                for (int i = 0; i < n; i++) {
                    accept(tks[i]);
                }
                return n;
            }
        };
        String msg = "From: Ann Lee <ann@example.com>\r\nSubject: Q3 Budget\r\nDate: Mon, 1 Jan 2024 10:00:00 +0000\r\n"
            + "\r\nMeet at 0900 in Room-12.\r\n";
        new Tokenizer(new CaseFolderTokenListener(out)).tokenize(
            new CompoundDoc(new ByteArrayInputStream(msg.getBytes("US-ASCII"))), "7000", "message/rfc822", "5", "mail");
        // Terms are lower-cased, leading zeros dropped, the Date header left out, and only the
        // DOCUMENT tag carries the docid.
        assertEquals("<document 7000><doctype> message/rfc822 </doctype><objectid> 5 </objectid>"
            + "<collection> mail </collection><bodypart><header>"
            + "<From> ann@example.com  ann  lee  ann  example  com  example.com </From>"
            + "<Subject> q3  budget </Subject></header>"
            + "<body> meet  at  900  in  room  12 </body></bodypart></document>", sb.toString());
    }
}
