/*
 * Describes one imported item: its content type, a data stream with its size, the containers,
 * categories and marks it belongs to, and its account. size may change after construction while
 * importedSize keeps the value given at creation, which the six-argument constructor copies from
 * size. toString shows the arrays through a helper that labels each element with its index.
 */
package st.ata.mc.exim;

import java.io.InputStream;

public class Item
{
    public static final String TYPE_EMAIL = "message/rfc822";
    public static final String TYPE_VCARD = "contact";
    public static final String TYPE_VEVENT = "calendar";
    public static final String TYPE_RSS = "rss";
	public final String contenttype;
    private InputStream contents;
	public int size;
	public final int importedSize;
	/**
	 * Filled from the folders constructor argument.
	 */
	public final ItemContainer[] containers;
	public final String[] categories;
	public final String[] marks;
	public Account account;
    
    public InputStream getContents() {
        return contents;
    }
    public void setContents(InputStream contents) {
        this.contents = contents;
    }
	public Item(String contenttype, InputStream contents, int size, ItemContainer[] folders, String[] categories, String[] marks)
	{
		this.contenttype = contenttype;
		this.contents = contents;
		this.size = size;
		this.containers = folders;
		this.categories = categories;
		this.marks = marks;
		this.importedSize = size;
	}
	public Item(String contenttype, InputStream contents, int size, ItemContainer[] folders, String[] categories, String[] marks, int importedSize)
	{
		this.contenttype = contenttype;
		this.contents = contents;
		this.size = size;
		this.containers = folders;
		this.categories = categories;
		this.marks = marks;
		this.importedSize = importedSize;
	}
	
	/**
	 * Gives "null" for a null array and "empty" for a zero-length one, else entries like "[0]=a
	 * [1]=b " with a trailing space; null elements print as null.
	 */
	public static String toString(Object[] array)
	{
		if (array == null)
			return "null";
		if (array.length == 0)
			return "empty";
		int n = array.length;
		StringBuffer sb = new StringBuffer(20*n);
		for (int i = 0; i < n; i++)
		{
			sb.append("[");
			sb.append(i);
			sb.append("]=");
			Object element = array[i];
			if (element == null) 
				sb.append("null");
			else
				sb.append(element.toString());
			sb.append(" ");
		}
		return sb.toString();
	}
	
	/**
	 * Leaves out contents, size, importedSize and account.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(50);
		sb.append("Item: ");
		sb.append(new StringBuffer().append(" contenttype=").append(contenttype).toString());
		sb.append(" folders=");
		sb.append(toString(containers));
		sb.append(" marks=");
		sb.append(toString(marks));
		sb.append(" categories=");
		sb.append(toString(categories));
		return sb.toString();
	}
}
