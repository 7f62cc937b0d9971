/*
 * Declares an opened repository by joining the operations, documents and configuration interfaces
 * with its own members: document-type strings, AList configuration read, written and deleted by
 * key, address guessing and completion feedback, alias expansion, the me list, calendar streams,
 * and batch saving of events and contacts. close() ends use of the store.
 */
package st.ata.mc.appl;

import st.ata.mc.contact.Contact;
import st.ata.util.AList;

public interface DocumentStore
    extends DocumentStoreOperations, DocumentStoreDocuments, DocumentStoreConfiguration
{
    /**
     * Content-type strings naming the four document kinds; only the message kind uses a MIME type,
     * message/rfc822.
     */
    public static final String DOCTYPE_MESSAGE  = "message/rfc822";
    public static final String DOCTYPE_CONTACT  = "contact";
    public static final String DOCTYPE_CALEVENT = "calendar";
    public static final String DOCTYPE_RSS      = "rss";

    public void close();
    public String getPath();
    
    public AList getConfig(String path);
    public void setConfig(String key, AList value);
    public void deleteConfig(String path);
    public AList newAList();
    
    public void setExtendedQuerySelectors(AList[] selectors);
    
    public String[] guessAddr(String word, String[] type, int maxRes);
    public void removeAddress(String addr);
    public Contact newContact();
    
    public AList expandAlias(String alias);
    public boolean isAliasAssigned(String addr);
    public boolean isValidListMember(String alias, String addr);
    public String[] resolveToDocids(String alias);
    
    public String[] getMeList();
    public void setMeList(String[] addresses, boolean[] enabled);
    
    public void noteAddrCompletion(String typedAddr, String[] suggestions, String used);
    public void noteAddressUsed(String addr, String usedIn);
    
    public String getiCalStreamForCalendar(String docid);
    
    /**
     * Return a stream representation of the calendar with the given docid.
     *
     * @param docid the calendar docid.
     * @param range an optional range of occurrences; may be null.
     * @return the stream.
     */
    public String getCalStream(String docid, int[] range);
    public String saveEvent(String docid, String ics);
    public String[] saveEvents(String[] docids, String[] names, String[][] values);
    public String[] saveContacts(String[] docids, String[] docnames, String[][] vcards);
    
    public String[] emailToDocids(String email);

    public boolean resetSpamfu();
}
