/*
 * Wraps a cause with the given disposition; adds no message parameters.
 */
package st.ata.mc.error;

public class FormatException extends MailClientException {

    public FormatException(final int disposition, final Throwable cause) {
        super(disposition, cause);
    }
}
