/*
 * Checked exception that carries only a message string.
 */
package st.ata.util;

public class SpamFuException extends Exception {

    public SpamFuException(final String message) {
        super(message);
    }
}
