package st.ata.mc.error;

public class FileWriteException extends MailClientException {

    public FileWriteException(final int disposition, final Throwable cause) {
        // Without a path the display text still gets one parameter, an empty string.
        super(disposition, cause, new Object[] { "" });
    }

    /**
     * The path is the message parameter of the display text for this class.
     */
    public FileWriteException(final int disposition, final Throwable cause, final String path) {
        super(disposition, path, cause, new Object[] { path });
    }
}
