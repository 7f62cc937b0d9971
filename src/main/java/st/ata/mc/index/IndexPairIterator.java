/*
 * Iterates over IndexPair values; nextIndexPair and skipUntilBlock may throw InterruptedException.
 */
package st.ata.mc.index;

public interface IndexPairIterator {

    public boolean willBlock();

    public IndexPair nextIndexPair() throws InterruptedException;

    public void skipUntilBlock() throws InterruptedException;

    public void close();
}
