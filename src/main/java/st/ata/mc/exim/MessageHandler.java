package st.ata.mc.exim;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.OpNotifier;
import st.ata.util.X;

/**
 * MessageHandler Class Is responsible for displaying the Exception based
 * Messages to the appropriate channels.
 */

public class MessageHandler {

	private static final String ERROR_BUNDLE_NAME = "st.ata.mc.exim.message";

	private static final String GENERIC_ERROR_MESSAGE = "Unhandled Exception/ Error occurred";

	/**
	 * A ResourceBundle instance to maintain relations between Exceptions and
	 * messages to be displayed.
	 */
	private ResourceBundle mErrorBundle = null;

	private OpNotifier mNotifier;

	public MessageHandler(OpNotifier notifier) {
		this(ERROR_BUNDLE_NAME, notifier);
	}

	public MessageHandler(String errorBundleName, OpNotifier notifier) {
		mNotifier = notifier;
		mErrorBundle = ResourceBundle.getBundle(errorBundleName);
	}

	/**
	 * Returns the bundle message for the class of the throwable or its
	 * nearest superclass, or the full description if none is found.
	 */
	public String getMessage(Throwable t) {

		Class klass = t.getClass();
		while (true) {
			// Look for the class name in the bundle's keys
			Enumeration keys = mErrorBundle.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				if (key.equalsIgnoreCase(getClassName(klass))) {
					return mErrorBundle.getString(key);
				}
			}
			// find superclass of current klass
			klass = klass.getSuperclass();
			// The search walks up the superclasses and stops before Object, so Object itself is
			// never looked up.
			if (klass.equals(Object.class))
				break;
		}

		// If we reach this point, the superclass was Object, which means
		// no key in the bundle corresponds to any superclass of the exception
		// we are trying to handle.
		return X.getFullDescription(t);
	}

	protected String getClassName(Class c) {
		String fullName = c.getName();
		return fullName.substring(fullName.lastIndexOf(".") + 1);
	}

	public Object reportProblem(Throwable t) {
		return reportProblem(t, null, null);
	}

	public Object reportProblem(Throwable t, String title) {
		return reportProblem(t, title, null);
	}

	/**
	 * Notifies errors and exceptions thrown.
	 * 
	 * @param t
	 *            the problem to report
	 * @param title
	 *            of the message.
	 * @param toBeAdded
	 *            to add at the end of the default message.
	 * @return the object representing the problem, as the OpNotifier returned,
	 *         or the error details if there is no notifier.
	 */
	public Object reportProblem(Throwable t, String title, String toBeAdded) {

		// A null title or suffix becomes an empty string, so the message never contains the text
		// "null".
		title = (title == null) ? "" : title;
		toBeAdded = (toBeAdded == null) ? "" : toBeAdded;
		String errorDetails = getMessage(t) + toBeAdded;

		if (mNotifier != null) {
			int tc = 0;
			Object note = mNotifier.notifyMinorProblem(tc, title, errorDetails);
			return note;
		} else {
			return errorDetails;
		}
	}

	/**
	 * Logs the given argument at INFO level
	 *
	 * @param logger java.util.logging.Logger
	 */
	public void log(Logger logger, Throwable t) {
		logger.info(X.getFullDescription(t));
	}

	/**
	 * Logs the given argument to the specified level
	 *
	 * @param logger java.util.logging.Logger
	 * @param level  java.util.logging.Level
	 */
	public void log(Logger logger, Level level, Throwable t) {
		logger.log(level, X.getFullDescription(t), t);
	}
}
