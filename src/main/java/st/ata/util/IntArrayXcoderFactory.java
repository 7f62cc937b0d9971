package st.ata.util;

/**
 * The coder for persisted block id lists. Its output is on disk, so the choice is fixed.
 */
public class IntArrayXcoderFactory {

    /**
     * One coder shared by all callers; changing it would leave stored lists unreadable.
     */
    private static final IntArrayXcoder XCODER = new GapXcoder(GapXcoder.ELIAS_DELTA);

    public static IntArrayXcoder getXcoder() {
        return XCODER;
    }
}
