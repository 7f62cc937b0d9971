package st.ata.mc.repository;

/**
 * Maps tag names to tag ids and back.
 */
public interface TagMap {

    public String getTag(int tagid);

    public int getTagid(String tag);

    public String[] getAllTags();

    public String[] getTags();

    public String[] findTagNames(String pattern, boolean ignoreCase);

    public int[] findTagIds(String pattern, boolean ignoreCase);
}
