package st.ata.mc.term;

import st.ata.util.FPGenerator;
import st.ata.util.Text;

public class TermUtil {

    private TermUtil() {
    }

    /** The posting key that lists every document of an index. */
    public static final int ALLDOCS_TERM = 1;

    /** The 32 bit fingerprint of a term in a field; it is stored in the index. */
    public static int fp(int fieldFp, Text term) {
        // The field fingerprint fills the top 32 bits as the start state, and the result is the
        // top half of the extended value.
        return (int) (FPGenerator.std32.extend(((long) fieldFp) << 32, term.buf, term.start, term.length()) >> 32);
    }
}
