/*
 * Declares document-level access by docid string: raw and bulk summaries, tag edits with undo and
 * redo, parts addressed by an int[] path, contacts as vCard streams, and calendar events with
 * recurrence rules. Single-docid and docid-array overloads sit side by side, as with
 * getRawSummary.
 */
package st.ata.mc.appl;

import st.ata.mc.contact.Contact;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.Text;

public interface DocumentStoreDocuments
{
    public Text getRawSummary(String docid);
    public Text[] getRawSummary(String[] docids);
    
    public byte[] getBulkSummary(String[] docids);
    
    public void modifyTags(String[] docids, String[] addtags, String[] removetags)
        throws MailClientException;
    public void modifyTags(String[] docids, String[] addtags, String[] removetags,
        String searchDescription, String undoDescription) throws MailClientException;
    
    public String undo();
    public String redo();
    
    /**
     * The int[] path locates a part inside the document; savePartAs and getContact take the same
     * form, and the three-argument overload adds a raw flag.
     */
    public AList getPart(String docid, int[] path);
    public AList getPart(String docid, int[] path, boolean raw);
    public void savePartAs(String docid, int path[], String path2);
    public String saveDoc(AList docData, String[] partDocids);
    
    public Contact getContact(String docid);
    public Contact getContact(String docid, int[] path);
    public void deleteContact(String docid);
    public String[] getTags(String docid);
    public String getvCardStreamForContact(String docid);
    public String saveContact(String docid, String vcardStream);
    
    public void deleteEvents(String[] docids);
    public String getRecurrence(String docid);
    public void saveRecurrence(String docid, String rule);
    public int terminateRecurrence(String docid, String date);
    public int updateRecurrence(String docid, String rule);
    public int getRefinementCount(String docid, long date);

    public void saveEventAs(String docid, String path, boolean includeRecurs);
}
