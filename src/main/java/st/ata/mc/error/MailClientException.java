package st.ata.mc.error;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.logging.Logger;

public class MailClientException extends RuntimeException {

    private static final Logger LOGGER = Logger.getLogger(MailClientException.class.getName());

    /**
     * The disposition is one of these three codes and tells handlers to shut down, continue or
     * rebuild.
     */
    public static final int ED_SHUTDOWN = 0;

    public static final int ED_CONTINUE = 1;

    public static final int ED_REBUILD = 2;

    private int mExceptionDisposition;

    private final Object[] mExceptionParameters;

    private Object mContext;

    public MailClientException(final int disposition) {
        this(disposition, (String) null);
    }

    /**
     * This function is only for below the line strings.
     * 
     * @param disposition int
     * @param message String
     */
    public MailClientException(final int disposition, final String message) {
        // No parameters are kept, so any placeholders in the bundle pattern for this class cause a
        // count mismatch when displayed.
        super(message);
        mExceptionDisposition = disposition;
        mExceptionParameters = null;
    }

    /**
     * This function is only for below the line strings. Caters to the message
     * in English. For cases, the message in English is used in the code, it
     * should be localized using the following format
     * MessageFormat.format("Error {0}",new Object[] { "fooError" }) fooError
     * can further have localizable strings in them.
     * @param disposition int
     * @param message String
     * @param p Object[]
     */
    public MailClientException(final int disposition, final String message, final Object[] p) {
        super(message);
        mExceptionDisposition = disposition;
        mExceptionParameters = p;
    }

    public MailClientException(final int disposition, final Throwable cause) {
        this(disposition, null, cause);
    }

    public MailClientException(final int disposition, final String message, final Throwable cause) {
        super(message, cause);
        mExceptionDisposition = disposition;
        mExceptionParameters = null;
    }

    /**
     * This constructor as well as the ones below are only for use in code. The
     * text for display is presented using MessageFormats which give us the
     * ability to localize the arguments as well.
     * @param disposition int
     * @param cause Throwable
     * @param params Object[]
     */

    protected MailClientException(final int disposition, final Throwable cause, final Object[] params) {
        this(disposition, null, cause, params);
    }

    /**
     * This function gives us the ability to specify parameters which will be
     * substituted into the appropriate MessageFormat when displaying the string
     * 
     * @param disposition int
     * @param msg String
     * @param cause Throwable
     * @param params Object[]
     */
    protected MailClientException(final int disposition, final String msg, final Throwable cause, final Object[] params) {
        super(msg, cause);
        mExceptionDisposition = disposition;
        mExceptionParameters = params;

        // A null parameter is only logged; it is still passed to MessageFormat, which renders it
        // as "null".
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                if (params[i] == null) {
                    LOGGER.severe("In " + getClass().getName() + " element " + i + " is NULL");
                }
            }
        }

    }

    /**
     * No message and no cause are set, so getShortDescription returns "" unless a cause is added
     * later.
     */
    protected MailClientException(final int disposition, final Object[] params) {
        mExceptionDisposition = disposition;
        mExceptionParameters = params;

    }

    /**
     * This function returns the localized string that is associated with this
     * exception type. The resource bundle used by the DisplayMessageSource
     * singleton needs to be in place before this function is called.
     * 
     * @return String
     */
    public String getDisplayString() {
        // Uses the pattern registered under this exception's fully qualified class name, so
        // subclasses need their own bundle entries.
        return DisplayMessageSource.getInstance().getDisplayString(this);
    }

    /**
     * This function is intended to be used to set the resource bundle to be
     * used as the source of the displayable strings
     * @param fileName String
     * @return boolean
     */
    public static boolean setFileSource(final String fileName) {
        DisplayMessageSource.getInstance().setFileSource(fileName);
        // The result reports whether loading succeeded, read from the shared singleton that may
        // also be changed by other callers.
        return DisplayMessageSource.getInstance().mLocaleFileSet;
    }

    /**
     * This is an instance method but still changes the process-wide bundle.
     */
    public boolean setFileSource(final String fileName, final Locale locale) {
        DisplayMessageSource.getInstance().setFileSource(fileName, locale);
        return DisplayMessageSource.getInstance().mLocaleFileSet;
    }

    public void setDisposition(final int disposition) {
        mExceptionDisposition = disposition;
    }

    public int getDisposition() {
        return mExceptionDisposition;
    }

    public Object[] getExceptionParameters() {
        return mExceptionParameters;
    }

    public void setContext(final Object context) {
        mContext = context;
    }

    public Object getContext() {
        return mContext;
    }

    public String getContextString() {
        return mContext == null ? "" : mContext.toString();
    }

    public String getDetailsString() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        final PrintStream ps = new PrintStream(out);
        // The trace is written with the platform's default charset and read back with the same
        // one.
        printStackTrace(ps);
        ps.flush();

        return out.toString();
    }

    public String getShortDescription() {

        Throwable t = this;
        // Walks down the cause chain and returns the first non-null message, or "" when none has
        // one.
        do {
            final String s = t.getMessage();
            if (s != null) {
                return s;
            }
        } while ((t = t.getCause()) != null);
        return "";
    }
}
