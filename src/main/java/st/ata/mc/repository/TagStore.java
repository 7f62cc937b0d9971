package st.ata.mc.repository;

/**
 * Tags known for documents during a rebuild.
 */
public interface TagStore {

    public int[] getTagids(long docid);

    public int[] getDummyTags();
}
