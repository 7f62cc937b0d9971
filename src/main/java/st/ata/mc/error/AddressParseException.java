/*
 * Reports an address that could not be parsed, keeping its text and passing it as the message
 * argument, with ED_CONTINUE.
 */
package st.ata.mc.error;

public class AddressParseException extends MailClientException {

    private final String mAddress;

    public AddressParseException(final String address, final String message) {
        super(ED_CONTINUE, message, (Throwable) null, new Object[] { address });
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }
}
