package st.ata.util;

import java.util.BitSet;

/**
 * A bit stream and the position of the next bit in it.
 */
public class BitSetPointer {

    public BitSet mBs;

    /**
     * Index in mBs of the next bit.
     */
    public int mOffset;

    public BitSetPointer(final BitSet bs, final int offset) {
        mBs = bs;
        mOffset = offset;
    }
}
