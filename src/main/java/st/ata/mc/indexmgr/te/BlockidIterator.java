package st.ata.mc.indexmgr.te;

/** Iterates over lexicon block ids in ascending order. */
public interface BlockidIterator {

	public boolean hasNext();

	/**
	 * Ids must ascend, because BlockStream only skips forward and cannot go back.
	 */
	public int next();
}
