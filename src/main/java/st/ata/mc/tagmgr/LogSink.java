package st.ata.mc.tagmgr;

import st.ata.mc.repository.UnknownDocumentException;

/**
 * Receives the actions of the tag log as it is replayed.
 */
interface LogSink {

	public void newTag(int tagid, String tag);

	/**
	 * Throws if a docid names a document the sink does not know.
	 */
	public void addTag(int tagid, long[] docids) throws UnknownDocumentException;

	public void removeTag(int tagid, long[] docids) throws UnknownDocumentException;

	public void renameTag(int tagid, String newTag);

	public void deleteTag(int tagid);
}
