/*
 * Supplies localized display strings through one lazily created shared instance. setFileSource
 * must run first: it loads a resource bundle through a class loader rooted at the working
 * directory and records success in mLocaleFileSet, which both getDisplayString methods check
 * before any lookup. Plain keys and exception class names are looked up in that bundle, and a
 * missing entry falls back to the bundle's "Default message" text. For an exception, the entry is
 * a MessageFormat pattern filled with the exception's parameters, and MailClientException reaches
 * all of this through its own setFileSource and getDisplayString.
 */
package st.ata.mc.error;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class DisplayMessageSource {
    /**
     * A singleton class that supplies display strings from a locale specific
     * resource bundle.
     */

    private static DisplayMessageSource mInstance;

    private static final Logger LOGGER = Logger.getLogger(DisplayMessageSource.class.getName());

    private static final String DEFAULT_KEY = "Default message";

    private ResourceBundle mResourceBundle;

    /**
     * Package-private so MailClientException can read it right after loading to report success; it
     * is set before loading and reset when loading fails with SecurityException or
     * MalformedURLException.
     */
    boolean mLocaleFileSet = false;

    private DisplayMessageSource() {
    }

    /**
     * Synchronized so that concurrent first callers all receive the same instance.
     */
    static synchronized DisplayMessageSource getInstance() {
        if (mInstance == null) {
            mInstance = new DisplayMessageSource();
        }
        return mInstance;
    }

    /**
     * Loads the resource bundle, looked up relative to the current directory.
     * 
     * @param fileName String
     * @param locale Locale
     */
    synchronized void setFileSource(final String fileName, final Locale locale) {
        mLocaleFileSet = true;
        try {
            // The loader adds the given directory's URL so properties files are found relative to
            // the working directory, while the system class loader as parent is consulted first by
            // standard delegation.
            class MyLoader extends URLClassLoader {
                MyLoader(final File f, final ClassLoader parent) throws MalformedURLException {
                    super(new URL[0], parent);
                    addURL(f.toURL());
                }
            }
            final MyLoader ml = new MyLoader(new File("."), ClassLoader.getSystemClassLoader());
            // Lookup follows ResourceBundle fallback rules, e.g. name Messages with Locale.FRANCE
            // tries Messages_fr_FR, then Messages_fr, then Messages.
            mResourceBundle = ResourceBundle.getBundle(fileName, locale, ml);

        } catch (final SecurityException e) {
            mLocaleFileSet = false;
        } catch (final MalformedURLException e) {
            mLocaleFileSet = false;
        }

    }

    /**
     * Loads the resource bundle for the default locale.
     * 
     * @param fileName String
     */
    synchronized void setFileSource(final String fileName) {
        setFileSource(fileName, Locale.getDefault());
    }

    public final synchronized String getDisplayString(final String key) {
        if (!mLocaleFileSet) {
            return "Locale information not set correctly.";
        }

        // The assertion acts only with -ea; without it the check below returns a generic error
        // text instead.
        assert mResourceBundle != null;
        if (mResourceBundle == null) {
            LOGGER.severe("Resource bundle not initialized");

            return "Internal error, please check log file for details";
        }

        Object keyValue = null;
        try {
            keyValue = mResourceBundle.getObject(key);
        } catch (final MissingResourceException e) {
            // no need to log, because some other exception is probably
            // up in the callstack
            keyValue = null;
        }
        if ((String) keyValue == null) {
            return getDefaultMessage();
        }
        return (String) keyValue;
    }

    /**
     * Formats the message registered for the exception's class with the
     * exception's parameters.
     * 
     * @param mce MailClientException
     * @return String
     */
    final synchronized String getDisplayString(final MailClientException mce) {

        if (!mLocaleFileSet) {
            return "Locale information not set correctly.";
        }

        assert mResourceBundle != null;
        if (mResourceBundle == null) {
            LOGGER.severe("Resource bundle not initialized");

            return "Internal error, please check log file for details";
        }
        Object keyValue = null;
        try {
            // Each exception subclass has its own entry keyed by its fully qualified class name.
            keyValue = mResourceBundle.getObject(mce.getClass().getName());
        } catch (final MissingResourceException e) {
            // no need to log, because some other exception is probably
            // up in the callstack
            keyValue = null;
        }

        if (keyValue == null) {
            return getDefaultMessage();
        } else {
            String retVal;
            final String formatString = (String) keyValue;
            // A malformed pattern, or an argument that does not suit its format element, throws
            // IllegalArgumentException, which is caught below and yields the default message.
            try {
                final MessageFormat mf = new MessageFormat(formatString);

                // The array length is the highest argument index plus one, so "Error {0} in {2}"
                // gives 3 and requires three parameters even though {1} is unused.
                final Format[] formats = mf.getFormatsByArgumentIndex();
                final int formatSize = formats == null ? 0 : formats.length;
                final int argsSize = mce.getExceptionParameters() == null ? 0 : mce.getExceptionParameters().length;
                assert formatSize == argsSize : "Number of arguments in format string and argument list should be same. fmt:" + formatSize + " size:"
                        + argsSize;
                // On a count mismatch, a generic text is returned and the details are logged,
                // rather than formatting with missing or surplus arguments.
                if (formatSize != argsSize) {
                    retVal = "Internal error, please check log file for details";
                    LOGGER.severe("In " + mce.getClass().getName() + ", number of arguments are " + argsSize + " was expecting " + formatSize
                            + " arguments");
                } else {
                    retVal = mf.format(mce.getExceptionParameters());
                }
            }
            catch (final IllegalArgumentException e) {
                return getDefaultMessage();
            }
            return retVal;
        } // end of formatting the message string.
    }

    private String getDefaultMessage() {
        // Any value under this key that is not a String yields the corruption text.
        final Object retVal = mResourceBundle.getObject(DEFAULT_KEY);
        if (retVal == null || !(retVal instanceof String)) {
            return "Locale specific file is corrupted";
        }
        return (String) retVal;

    }

}
