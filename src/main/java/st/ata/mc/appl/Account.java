package st.ata.mc.appl;

/**
 * A named account of one type (1, 2 or 4).
 */
public interface Account {
    /**
     * 1, 2 or 4, fixed when the account is created.
     */
    int getType();
    void setName(String name);
}
