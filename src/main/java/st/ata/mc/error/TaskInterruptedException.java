/*
 * Carries an InterruptedException as the cause, with the caller's disposition.
 */
package st.ata.mc.error;

public class TaskInterruptedException extends MailClientException {

    public TaskInterruptedException(final int disposition, final InterruptedException cause) {
        super(disposition, cause);
    }
}
