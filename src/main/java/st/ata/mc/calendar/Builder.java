/*
 * Turns an iCalendar input stream into its top-level components. parse pulls entities from a
 * Parser one at a time: BEGIN pushes a new Component on a stack, ordinary properties attach to the
 * component on top, and a matching END pops it and nests it in its parent or, when the stack
 * empties, adds it to the result list. Parse exceptions are logged and parsing moves on to the
 * next entity. The stack and result list are instance fields and are not reset between parse
 * calls.
 */
package st.ata.mc.calendar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.ParseException;
import st.ata.util.ParsedEntity;
import st.ata.util.X;

class Builder {
	Stack mComponents = new Stack();
	private int mState = -1;
	private static final Logger LOGGER = Logger.getLogger(Builder.class.getName());

	public static final int ICALPARSER_BEGIN_COMP = 0;
	public static final int ICALPARSER_SUCCESS = 1;
	public static final int ICALPARSER_END_COMP = 2;
	public static final int ICALPARSER_ERROR = 3;
	public static final int ICALPARSER_IN_PROGRESS = 4;

	private Vector mParsed = new Vector();

	public Builder() {
	}

	public Component[] parse(InputStream iCal) throws IOException {
		Parser p = new Parser(iCal);
		do {
			try {
				ParsedEntity pe = p.nextEntity();
				if (pe == null)
					break;
				handleProperty(pe);
			} catch (ParseException e) {
				LOGGER.warning(e.getMessage());
			}
		} while (true);
		// A null entity ends the loop. The array holds only components whose END emptied the
		// stack, in the order they completed.
		return (Component[]) (Component[]) mParsed.toArray(new Component[mParsed.size()]);
	}

	public void handleProperty(ParsedEntity pe) {
		if (pe.name.equals("BEGIN"))
			handleBegin(pe.value);
		else if (pe.name.equals("END"))
			handleEnd(pe.value);
		else
			handleTrueProperty(pe);
	}

	private void handleBegin(String value) {
		mComponents.push(new Component(value));
		mState = ICALPARSER_BEGIN_COMP;
	}

	private void handleEnd(String value) {
		if (mComponents.size() == 0) {
			error(null, "END without a valid begin", CalConstants.ERRORTYPE_COMPONENTPARSEERROR);
			return;
		}
		// Pops until a component with the END's name is found. Each mismatched component popped on
		// the way is logged and dropped, so BEGIN:A BEGIN:B END:A discards B and completes A. If
		// no name matches, the stack ends up empty.
		do {
			if (mComponents.size() <= 0)
				break;
			Component current = (Component) mComponents.pop();
			if (current.getName().equals(value)) {
				if (mComponents.size() > 0) {
					Component tail = (Component) mComponents.peek();
					tail.addComponent(current);
				} else {
					mParsed.add(current);
					mState = ICALPARSER_SUCCESS;
				}
				break;
			}
			LOGGER.warning((new StringBuffer()).append("BEGIN with no corresponding END ").append(current.getName())
					.toString());
		} while (true);
	}

	private void handleTrueProperty(ParsedEntity pe) {
		if (mComponents.size() == 0) {
			error(null, (new StringBuffer()).append("No current component for ").append(pe.name).toString(),
					CalConstants.ERRORTYPE_PROPERTYPARSEERROR);
			mState = ICALPARSER_ERROR;
		} else {
			// Property.newInstance may return null, in which case the entity is skipped with no
			// log entry.
			Property prop = Property.newInstance(pe);
			if (prop != null) {
				Component c = (Component) mComponents.peek();
				c.addProperty(prop);
			}
		}
	}

	private Value getValue(String property, int valueKind, Component c, String text) {
		try {
			return Value.valueFromString(valueKind, text);
		} catch (InvalidFormatException e) {
			error(c, (new StringBuffer()).append("Value parse error: ").append(property).append("Value type = ")
							.append(valueKind).append(X.getFullDescription(e)).toString() , CalConstants.ERRORTYPE_VALUEPARSEERROR);
		}
		return null;
	}

	private void error(Component c, String msg, int err) {
		LOGGER.warning((new StringBuffer()).append("Error parsing component: ")
				.append(c != null ? c.getName() : "<NULL>").append(" error :").append(msg).append(" error no")
				.append(err).toString());
	}
}
