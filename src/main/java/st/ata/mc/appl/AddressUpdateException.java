package st.ata.mc.appl;

import st.ata.mc.error.MailClientException;

/**
 * An address update failed: reason 1 means the key was not found, 2 that it was not unique.
 */
public class AddressUpdateException extends MailClientException
{
    public AddressUpdateException(int reason)
    {
        // Any reason other than 1 gets the not-unique message.
        super(1, reason == 1 ? "Address key not found" : "Address key not unique");
    }
}
