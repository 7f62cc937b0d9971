/*
 * Signals corrupt data. Every constructor passes ED_REBUILD to MailClientException, with an
 * optional message and cause.
 */
package st.ata.mc.error;

public class DataCorruptionException extends MailClientException {

    public DataCorruptionException() {
        super(ED_REBUILD);
    }

    public DataCorruptionException(final String message) {
        super(ED_REBUILD, message);
    }

    public DataCorruptionException(final String message, final Throwable cause) {
        super(ED_REBUILD, message, cause);
    }
}
