/*
 * Turns exceptions raised while sending mail into user-facing messages and reports them.
 * getMessage logs the full description, then uses an SMTPException's own message or looks up the
 * simple class name of the exception, or of a superclass, among the keys of a resource bundle.
 * report logs the chosen message and passes it to the optional OpNotifier as a major problem.
 */
package st.ata.mc.exim.mail.smtp;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;

import st.ata.mc.appl.OpNotifier;
import st.ata.util.X;

public class ExceptionHandler
{
    protected static final String BUNDLE_NAME =
        "st.ata.mc.exim.mail.smtp.messages";
    protected static final String ERROR =
        "Unhandled Exception/ Error occurred of type ";
    protected ResourceBundle mBundle = null;

    private OpNotifier mNotifier;

    public ExceptionHandler(OpNotifier notifier)
    {
        this(BUNDLE_NAME, notifier);
    }

    public ExceptionHandler(String bundleName, OpNotifier notifier)
    {
        mNotifier = notifier;
        mBundle = ResourceBundle.getBundle(bundleName);
    }

    /**
     * Keys match ignoring case, walking up from the thrown class and checking Throwable last: a
     * java.net.ConnectException tries ConnectException, SocketException, IOException, Exception
     * and Throwable before falling back to ERROR plus the full class name.
     */
    protected String getMessage(Throwable t)
    {

        String s = X.getFullDescription(t);

        SMTPUtil.log(Level.WARNING, s);

        Class klass = t.getClass();
        if (t instanceof SMTPException)
            return t.getMessage();
        else
            do
            {
                Enumeration keys = mBundle.getKeys();
                while (keys.hasMoreElements())
                {
                    String key = (String) keys.nextElement();
                    if (key.equalsIgnoreCase(getClassName(klass)))
                        return mBundle.getString(key);
                }
                klass = klass.getSuperclass();
            }
            while (!klass.equals(Object.class));

        return ERROR + t.getClass().getName();
    }

    public void handle(Throwable t)
    {
        handle(t, false);
    }

    /**
     * The message is reported before rethrowing, and the original throwable becomes the cause of
     * the RuntimeException.
     */
    public void handle(Throwable t, boolean rethrow)
    {
        report(getMessage(t));
        if (rethrow)
            throw new RuntimeException(t);
    }

    protected String getClassName(Class c)
    {
        String fullName = c.getName();
        return fullName.substring(fullName.lastIndexOf('.') + 1);
    }

    public Object report(Throwable t)
    {
        return report(getMessage(t));
    }

    protected Object report(String message)
    {
        SMTPUtil.log(Level.WARNING, message);
        return reportProblem(message);
    }

    /**
     * Returns whatever the notifier returns, or null when no notifier was given.
     */
    private Object reportProblem(String message)
    {
        Object status = null;
        if (mNotifier != null)
            status = mNotifier.notifyMajorProblem(
                    0, "Mail sending error...", message);

        return status;        
    }

    public void log(Throwable t)
    {
        report(getMessage(t));
    }
}
