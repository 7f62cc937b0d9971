package st.ata.mc.term;

import st.ata.util.FPGenerator;
import st.ata.util.Text;

/**
 * Fingerprints of field names. Terms are posted under the fingerprint of the lower-cased name of
 * the header or tag they occur in; field 0 holds the tag and folder terms.
 */
public class Field {

    private Field() {
    }

    /** The 32 bit fingerprint of a lower-cased field name; it is stored in the index. */
    public static int fp(Text lowerName) {
        FPGenerator g = FPGenerator.std32;
        // Keeps bits 32 to 63 of the long that extend returns. The value is stored in the index,
        // so a change in name or generator breaks every stored field.
        return (int) (g.extend(g.empty, lowerName.buf, lowerName.start, lowerName.length()) >> 32);
    }

    /**
     * "*" names the everywhere field. It is not in KNOWN, so isKnown is false for it.
     */
    public static final int FP_EVERYWHERE = fp(new Text("*"));
    public static final int FP_SUBJECT = fp(new Text("subject"));
    public static final int FP_FROM = fp(new Text("from"));
    public static final int FP_TO = fp(new Text("to"));
    public static final int FP_CC = fp(new Text("cc"));
    public static final int FP_BCC = fp(new Text("bcc"));
    public static final int FP_REPLY_TO = fp(new Text("reply-to"));
    public static final int FP_DOCTYPE = fp(TokenizerConstants.DOCTYPE);
    public static final int FP_OBJECTID = fp(TokenizerConstants.OBJECTID);
    public static final int FP_COLLECTION = fp(TokenizerConstants.COLLECTION);

    /**
     * Has to stay below the FP_ constants, which must already be set when it is built.
     */
    private static final int[] KNOWN = { FP_SUBJECT, FP_FROM, FP_TO, FP_CC, FP_BCC, FP_REPLY_TO,
                                         FP_DOCTYPE, FP_OBJECTID, FP_COLLECTION };

    /**
     * True for the fields a selector searches; their header terms are also posted to the
     * everywhere field.
     */
    public static boolean isKnown(int fieldFp) {
        for (int i = 0; i < KNOWN.length; i++) {
            if (KNOWN[i] == fieldFp) {
                return true;
            }
        }
        return false;
    }
}
