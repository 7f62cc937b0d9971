package st.ata.mc.addressmgr;

import java.io.IOException;

import st.ata.mc.addr.EmailAddress;
import st.ata.mc.repository.DocPlus;

/**
 * The address table behind address completion.
 */
interface AddressGuesser {

    /**
     * Returns the stored addresses that the query completes to.
     */
    public String[] guessAddresses(String query);

    public void addAddresses(DocPlus dp) throws IOException;

    /**
     * date is the docid or time the addresses were seen; isFromSelf marks outgoing mail.
     */
    public void addAddresses(String addresses, long date, boolean isFromSelf);

    public void removeAddress(EmailAddress a);

    public void save();
}
