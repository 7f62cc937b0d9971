package st.ata.mc.contact;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A contact interface. Application can use this interface to access any
 * contact data.
 */
public interface Contact extends Cloneable {
    /**
     * Values of the X-WPMAIL-CONTACTTYPE field. ContactUtil.getType treats a missing field as a
     * card and throws on any other value.
     */
    public static final String TYPE_CARD = "CARD";
    public static final String TYPE_LIST = "LIST";

    /**
     * 
     * @return string that identifies the document
     */
    public String save();

    /**
     * saves contact to file in vcf format
     */
    public void save(String filename) throws IOException;

    /**
     * write contact as vcard to the given stream
     */
    public void saveAsVCF(OutputStream out, boolean writeConfidential)
            throws IOException;

    public ContactField getContactField(String fieldName);

    public boolean containsField(String fieldName);

    public String[] getAllContactFields();

    public String[] getAllIndexableHeaders();

    public String getDocid();

    public boolean isAliasAssigned(String alias);

    public boolean isValidListMember(String listName, String memberName);

    public String getType();

    public void setAddressBook(String abook);

    public String getAddressBook();

    /**
     * ContactImpl's clone copies the VCard and clears the docid.
     */
    public Object clone();
}
