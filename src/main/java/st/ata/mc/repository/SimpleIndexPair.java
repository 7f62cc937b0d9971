/*
 * Holds two indexes fixed at construction and returns them unchanged. EMPTY pairs the empty index
 * with itself, for callers that need a pair with no documents on either side.
 */
package st.ata.mc.repository;

import st.ata.mc.index.EmptyIndex;
import st.ata.mc.index.Index;
import st.ata.mc.index.IndexPair;

/**
 * An index before and after a change.
 */
public class SimpleIndexPair implements IndexPair {

    public static final SimpleIndexPair EMPTY = new SimpleIndexPair(EmptyIndex.EMPTY, EmptyIndex.EMPTY);

    private final Index mOld;
    private final Index mNew;

    public SimpleIndexPair(Index oldIndex, Index newIndex) {
        mOld = oldIndex;
        mNew = newIndex;
    }

    public Index getOldIndex() {
        return mOld;
    }

    public Index getNewIndex() {
        return mNew;
    }
}
