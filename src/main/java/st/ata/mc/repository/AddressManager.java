/*
 * Takes part in the repository's transactions through ResourceManager. Besides the stored
 * addresses, it takes each new document, notes completions and uses, answers prefix guesses and
 * looks up or updates personal entries by key.
 */
package st.ata.mc.repository;

import st.ata.mc.appl.AddressUpdateException;
import st.ata.util.AList;

/**
 * The address book: addresses seen in documents, completion guesses and personal entries.
 */
public interface AddressManager extends ResourceManager {

    public void newDocument(DocPlus doc);

    public String[] guessAddress(String prefix, String[] others, int count);

    public void noteAddressCompletion(String prefix, String[] others, String address);

    public void noteAddressUsed(String address, long docid);

    public AList getPersonalAddress(String key);

    public void updatePersonalAddress(String oldkey, AList record) throws AddressUpdateException;

    public void removeAddress(String address);
}
