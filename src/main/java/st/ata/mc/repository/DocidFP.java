package st.ata.mc.repository;

import st.ata.util.FPGenerator;

/**
 * Spreads docids over the key space. Docids are times in ms rounded to ten minutes, so their
 * low bits say little; the key is the 64-bit fingerprint of the docid's eight bytes, which is
 * one-to-one on longs. The value is stored on disk as a hash key and must not change.
 */
public class DocidFP {

    /**
     * Keys are stored on disk, so this shared generator must never change.
     */
    private static final DocidFP sDefault = new DocidFP(FPGenerator.std64);

    private final FPGenerator mGen;

    private DocidFP(FPGenerator gen) {
        mGen = gen;
    }

    public static DocidFP getDefaultDocidFP() {
        return sDefault;
    }

    public long getFP(long docid) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Big-endian: b[0] is the docid's top byte, so 0x0102030405060708 gives b[0]=1 and
            // b[7]=8.
            b[i] = (byte) (docid >>> (56 - 8 * i));
        }
        return mGen.fp(b, 0, 8);
    }
}
