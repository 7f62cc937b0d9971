package st.ata.mc.repository;

/**
 * Tags of the repository's documents. The implementation is also the TagMap and TagIndex.
 */
public interface TagManager extends ResourceManager {

    public void newDocument(DocPlus d);

    public int[] addTags(long[] docids, String[] tags);

    public int[] removeTags(long[] docids, String[] tags);

    public int renameTag(String from, String to);

    public int deleteTag(String tag);

    /**
     * getTagString and getTagid convert between ids and names, as in TagMap.
     */
    public String getTagString(int tagid);

    public int getTagid(String tag);

    public String[] findTagNames(String pattern, boolean ignoreCase);

    public int[] findTagIds(String pattern, boolean ignoreCase);
}
