package st.ata.mc.error;

public class FileCloseException extends MailClientException {

    public FileCloseException(final int disposition, final Throwable cause) {
        // Without a path the display text still gets one parameter, an empty string.
        super(disposition, cause, new Object[] { "" });
    }

    /**
     * The path is the message parameter of the display text for this class.
     */
    public FileCloseException(final int disposition, final Throwable cause, final String path) {
        super(disposition, path, cause, new Object[] { path });
    }
}
