package st.ata.mc.term;

import st.ata.util.Text;

/**
 * One token from the Tokenizer: type 1 opens a tag, 2 closes it and 3 is a term. Tokens are
 * reused, so a listener copies what it keeps.
 */
public class Token {

    public Text name;

    public int type;

    /** field2 holds the docid on the DOCUMENT start tag. */
    public String field1;

    public String field2;

    /**
     * Type code and name, for example "3:foo" for a term.
     */
    public String toString() {
        return type + ":" + name;
    }
}
