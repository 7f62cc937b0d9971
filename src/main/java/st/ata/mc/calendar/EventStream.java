/*
 * Turns a calendar text stream into Event objects, one VEVENT at a time. nextEvent skips entities
 * until BEGIN:VEVENT, then getComponent reads the body, including nested components, into a
 * Component that Event wraps. Entities come from the Parser through getParsedEntity, which logs
 * and skips malformed lines. The field mLastParsedEntity carries a mismatched END entity back into
 * the component walk. Stream failures are logged and reported as null.
 */
package st.ata.mc.calendar;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.logging.Logger;

import st.ata.util.ParseException;
import st.ata.util.ParsedEntity;
import st.ata.util.X;

public class EventStream {
  private static Logger LOGGER = Logger.getLogger(EventStream.class.getName());
    
  private final Parser mParser;
  /**
   * Holds an END entity whose name did not match the open component, so getComponent can retry it
   * against the enclosing one.
   */
  private ParsedEntity mLastParsedEntity = null;
    
  /*
   * Null safe everything.  Null returned on error.
   */
  public static EventStream getInstance(final InputStream in) {
    if (in == null) {
      return null;
    }
    try {
      return new EventStream(in);
    } catch (IOException e) {
      LOGGER.warning(X.getFullDescription(e));
    }
    return null;
  }
  
  private EventStream(final InputStream in) throws IOException {
    mParser = new Parser(in);
  }
  /** 
   * Returns next event in the stream; null when no more events.
   */
  public Event nextEvent() {
    try {
      // Entities outside a VEVENT, such as calendar-level properties or other components, are read
      // and dropped.
      for (ParsedEntity pe = getParsedEntity(); pe != null; pe = getParsedEntity()) {
        if (pe.name.equals("BEGIN") && pe.value.equals("VEVENT")) {
          return getEvent();
        }
      }
    } catch (IOException e) {
      LOGGER.warning(X.getFullDescription(e));
    }
    return null;
  }
  private Event getEvent() throws IOException {
    final Component c = getComponent("VEVENT");
    return (c == null) ? null : new Event(c);
  }
  private Component getComponent(String name) throws IOException {
    // Enclosing components are kept on explicit stacks instead of the call stack.
    final LinkedList parents = new LinkedList();
    final LinkedList parentNames = new LinkedList();
    Component result = new Component(name);
    ParsedEntity pe = getParsedEntity();
    while (true) {
      // Null arrives at end of stream or right after a mismatched END. With no enclosing component
      // it ends the walk with null; otherwise the unfinished nested component is dropped and its
      // parent resumes.
      if (pe == null) {
        if (parents.isEmpty()) {
          return null;
        }
        // Nested component failed; continue with the pending entity, if any.
        result = (Component) parents.removeLast();
        name = (String) parentNames.removeLast();
        if (mLastParsedEntity == null) {
          pe = getParsedEntity();
          continue;
        }
        pe = mLastParsedEntity;
        mLastParsedEntity = null;
      } else if (pe.name.equals("BEGIN")) {
        parents.addLast(result);
        parentNames.addLast(name);
        result = new Component(pe.value);
        name = pe.value;
        pe = getParsedEntity();
        continue;
      }
      // A mismatched END is kept and replayed against the parent: for BEGIN:VALARM followed by
      // END:VEVENT, the alarm is dropped and the same END then closes the VEVENT.
      if (pe.name.equals("END")) {
        if (!pe.value.equals(name)) {
          LOGGER.warning("Unexpected END:" + name);
          mLastParsedEntity = pe;
          if (parents.isEmpty()) {
            return null;
          }
          pe = null;
          continue;
        }
        // Only the END of the outermost component returns; inner ones are attached to their parent
        // and the walk continues.
        if (parents.isEmpty()) {
          return result;
        }
        final Component c = result;
        result = (Component) parents.removeLast();
        name = (String) parentNames.removeLast();
        result.addComponent(c);
        pe = getParsedEntity();
        continue;
      }
      // Note property could be null when there is some kind of parse error. 
      final Property p = Property.newInstance(pe);
      if (p != null) {
        result.addProperty(p);
      }
      pe = getParsedEntity();
    }
  }
  /**
   * Loops past each ParseException so one bad line never stops the stream; returns null at end of
   * input.
   */
  private ParsedEntity getParsedEntity() throws IOException {
    while (true) {
      try {
        return mParser.nextEntity();
      } catch (ParseException e) {
        LOGGER.warning(X.getFullDescription(e));
      }
    }
  }
  
}
