/*
 * Replaces a document's tags with ones built from a mail item. It first strips the existing tags
 * of a non-new document, then adds the item's marks, folders and categories as one duplicate-free
 * set, and finally runs the filter on the document. mCategories carries the item's categories from
 * applyTags into addTags.
 */
package st.ata.mc.applimpl;

import java.util.HashSet;
import java.util.Set;

import st.ata.mc.filter.Filter;
import st.ata.mc.repository.DocPlusPlus;

public class CalendarTagStrategy extends TagStrategy
{
    private String[] mCategories = null;

    public void applyTags(WPMailItem item, DocPlusPlus doc, 
    			  Filter f)
    {
	mCategories = item.getCategories();
	removeTags(item, doc);
	addTags(item, doc);
	applyFilter(doc, f);
    }


    private void addTags(WPMailItem item, DocPlusPlus doc)
    {
	Set result = new HashSet();
	addMarks(result, item.getMarks());
	addFolders(result, item);
	for(int i=0; mCategories!=null && i<mCategories.length ; i++)
	    result.add(mCategories[i]);
	String[] tags = 
	    (String[])result.toArray(new String[result.size()]);
	doc.addTags(tags);
    }


    private void removeTags(WPMailItem item, DocPlusPlus doc)
    {
	// A new document has its removeTags called with an empty array, so only stored documents lose
	// their old tags.
	String[] tags = new String[0];
	if(!doc.isNew())
	    tags = doc.getTags();
	doc.removeTags(tags);
    }


    private void applyFilter(DocPlusPlus doc, Filter filter)
    {
	filter.apply(doc);
    }
    }
