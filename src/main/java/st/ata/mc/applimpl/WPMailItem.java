package st.ata.mc.applimpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.Item;
import st.ata.mc.exim.ItemContainer;

/**
 * This class goes on top of the exim item object, which already has all-rich
 * data for mc-exim to operate on.
 * 
 */
public class WPMailItem
    {
    private final String mDoctype;
    private final String mSource;
    private final String mUid;
    private final Item mItem;
    private final Map mContainerMap;

    /**
     * The container map may be null. In that case getLocalName returns null for every folder.
     */
    WPMailItem(final String doctype, final String source, final String uid, final Item item,
        final Map conatinerMap)
        {
        mDoctype = doctype;
        mSource = source;
        mUid = uid;
        mItem = item;
        mContainerMap = conatinerMap;
        }

    /**
     * Get the doctype of the item (mail, file, calendar, PIM etc. )
     * 
     * @return the doctype of this item
     */
    public String getDoctype()
        {
        return mDoctype;
        }

    /**
     * Get a string describing the source of this item.
     */
    public String getSource()
        {
        return mSource;
        }

    /**
     * Get the contents of the item as an input stream.
     * 
     * @return the contents stream
     */
    public InputStream getContents()
        {
        return mItem.getContents();
        }

    public void setContents(InputStream contents)
        {
        mItem.setContents(contents);
        }

    public int getSize()
        {
        return mItem.size;
        }

    public int getImportedSize()
        {
        return mItem.importedSize;
        }

    public String[] getCategories()
        {
        return mItem.categories;
        }

    public String[] getMarks()
        {
        return mItem.marks;
        }

    public ItemContainer[] getContainers()
        {
        return mItem.containers;
        }

    public String getLocalName(Object folder)
        {
        return (mContainerMap != null) ? (String)mContainerMap.get(folder) : null;
        }

    public Account getAccount()
        {
        return mItem.account;
        }

    public String getUid()
        {
        return mUid;
        }

    public String getCollection()
        {
        // The collection is always "default", whatever the item.
        return "default";
        }

    public void close() throws IOException
        {
        // This closes whatever stream the Item currently holds, which after setContents is the
        // replacement stream.
        mItem.getContents().close();
        }

    /**
     * Update the size of the current item.
     * 
     * @param size
     *            new size of the item.
     */
    public void updateSize(int size)
        {
        // This writes through to the shared Item, so getSize on any view of it reflects the new
        // value.
        mItem.size = size;
        }

    }
