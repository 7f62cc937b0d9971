/*
 * Reads free/busy time from a calendar text stream as PublishedFreeBusy objects. nextFreeBusy
 * scans for BEGIN:VFREEBUSY or BEGIN:VEVENT. A VFREEBUSY becomes one object built from its
 * FREEBUSY period values, and a VEVENT becomes an object holding busy periods taken from the
 * event. Recurring events are expanded into one period per occurrence, up to a bound set through
 * setTime. getComponent assembles nested components from Parser entities, which getParsedEntity
 * fetches while logging and skipping malformed lines.
 */
package st.ata.mc.calendar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Logger;

import st.ata.mc.error.MailClientException;
import st.ata.util.Parameter;
import st.ata.util.ParseException;
import st.ata.util.ParsedEntity;
import st.ata.util.X;

public class FreeBusyStream {
  private static Logger LOGGER = Logger.getLogger(FreeBusyStream.class.getName());
    
  private final Parser mParser;
  
  /**
   * Static, so a setTime call on any instance changes the bounds every instance uses.
   */
  private static long mBefore = 0;
  private static long mAfter = 0;
  
  public static final String BEGIN = "BEGIN";
  public static final String END = "END";
  

    
  /*
   * Null safe everything.  Null returned on error.
   */
  public static FreeBusyStream getInstance(final InputStream in) {
    if (in == null) {
      return null;
    }
    try {
      return new FreeBusyStream(in);
    } catch (IOException e) {
      LOGGER.warning(X.getFullDescription(e));
    }
    return null;
  }
  
  /**
   * getFreeBusyFromEvent reads mBefore as the upper bound of recurrence expansion; its lower bound
   * is the current time, not mAfter.
   */
  public void setTime(long after, long before) {
    mAfter = after;
    mBefore =before;
  }
  
  private FreeBusyStream(final InputStream in) throws IOException {
    mParser = new Parser(in);
  }
  /** 
   * Returns next freebusy in the stream; null when no more freebusys.
   */
  public PublishedFreeBusy nextFreeBusy() {
    try {
      for (ParsedEntity pe = getParsedEntity(); pe != null; pe = getParsedEntity()) {
        
        // Only BEGIN lines matter here; entities of any other component, such as calendar headers,
        // are read and dropped.
        if (!pe.name.equals(BEGIN)) {
          continue;
        }
        
        if (pe.value.equals("VFREEBUSY")) {
          return getFreeBusy();
        }
        
        if (pe.value.equals("VEVENT")) {
          return getFreeBusyFromEvent();
        }
       
      }
    } catch (IOException e) {
      LOGGER.warning(X.getFullDescription(e));
      // Unlike the null returned at end of stream, a read failure is raised as a
      // MailClientException with code 1.
      throw new MailClientException(1, e);
    }
    return null;
  }
  
  private PublishedFreeBusy getFreeBusyFromEvent() throws IOException {
    // getEvent returns null if the VEVENT never closes, which happens only at the end of the
    // stream, so null is returned as the end of the free/busy stream.
    Event event = getEvent();
    if (event == null) {
      return null;
    }
    long after = System.currentTimeMillis();

    return extractFreeBusyFromEvent(null, event, after, mBefore);
  }
  
  /**
   * Passing an existing pfb adds this event's periods to it; passing null starts a new one.
   */
  public final static PublishedFreeBusy extractFreeBusyFromEvent(PublishedFreeBusy pfb, Event event, long after, long before) throws IOException {
    if (!event.isRecurrence()) {
      return extractFromNonRecurringEvent(pfb, event);
    } else {
      return extractFromRecurringEvent(pfb, event, after, before);
    }
  }
  
  private static PublishedFreeBusy extractFromNonRecurringEvent(PublishedFreeBusy pfb, Event event) throws IOException {
    boolean tentative = false;
    long startTime = event.getDateStart().toUTCMillis();
    long endTime   = event.getDateEnd().toUTCMillis();
    int  status    = event.getStatus();
        
    // 0 = tentative, 2 = cancelled.
    if (status == 0) {
      tentative = true;
    } else if (status == 2) {
      // A cancelled event still adds a period, with start and end both 0.
      startTime = 0;
      endTime   = 0;
    }
    
    if (pfb == null) {
      pfb = new PublishedFreeBusy();
    }
    
    pfb.addBusyPeriod(startTime, endTime, tentative);
    // Each call overwrites the organizer, so after several events the last one's organizer
    // remains.
    pfb.setOrganizer(event.getOrganizer());

    return pfb;
  }
  
  private static PublishedFreeBusy extractFromRecurringEvent(PublishedFreeBusy pfb, Event event, long after, long before) throws IOException {
    // Work on a flattened copy of the event so the original is not modified.
    Event template = (Event)event.clone();
    template.flatten();
    
    // The iterator runs over the original event's occurrences between after and before. For each
    // one, the template's RID is set to the occurrence start and the template goes through the
    // non-recurring path, adding one period per occurrence to the same pfb.
    Iterator it = event.getSyntheticIterator(after, before);
    while (it.hasNext()) {
      Event.SyntheticEvent se = (Event.SyntheticEvent)it.next();
      template.setRID(se.start);
      
      pfb = extractFromNonRecurringEvent(pfb, template);
    }
    
    return pfb;
  }
  
  private Event getEvent() throws IOException {
    final Component c = getComponent("VEVENT");
    return (c == null) ? null : new Event(c);
  }
  
  private PublishedFreeBusy getFreeBusy() throws IOException {
    final Component c = getComponent("VFREEBUSY");
    if (c == null) {
      return null;
    }
    
    PublishedFreeBusy pfb = new PublishedFreeBusy(c);

    Property[] props = c.getProperties("FREEBUSY");
    boolean tentative = false;
    // A VFREEBUSY without FREEBUSY properties still yields an object, just with no busy periods.
    if (props == null) {
      return pfb;
    }
    
    for (int i = 0; i < props.length; i++) {
      // The flag is reset for each property because FBTYPE applies only to the values on its own
      // line; FBTYPE=BUSY-TENTATIVE with two periods adds two tentative periods.
      tentative = false;
      Parameter param = props[i].getParameter("FBTYPE");
      if (param != null) {
        String paramValue = param.value;
        
        if (paramValue.equals("BUSY-TENTATIVE")) {
          tentative = true;
        }
      }
      
      Value[] v = props[i].getValues();
      for (int j = 0; j < v.length; j++) {
        // 2006 is the period value kind.
        if (v[j].kind() == 2006) {
          pfb.addBusyPeriod(v[j].periodValue().getDateStart().toUTCMillis(), v[j].periodValue().getDateEnd().toUTCMillis(), tentative);
        }
      }
    }
    
    return pfb;
  }   
  /**
   * Unlike the EventStream version, an END whose name does not match the open component falls
   * through to the property branch and is stored as a property named END. Returns null if the
   * stream ends before the outermost END.
   */
  private Component getComponent(String name) throws IOException {
    // Enclosing components are kept on explicit stacks instead of the call stack.
    final LinkedList parents = new LinkedList();
    final LinkedList parentNames = new LinkedList();
    Component result = new Component(name);
    for (ParsedEntity pe = getParsedEntity(); pe != null; pe = getParsedEntity()) {
      
      if (pe.name.equals(END) && pe.value.equals(name)) {
        if (parents.isEmpty()) {
          return result;
        }
        final Component c = result;
        result = (Component) parents.removeLast();
        name = (String) parentNames.removeLast();
        result.addComponent(c);
        continue;
      }
      
      if (pe.name.equals(BEGIN)) {
        parents.addLast(result);
        parentNames.addLast(name);
        result = new Component(pe.value);
        name = pe.value;
          
      } else {
        // Note property could be null when there is some kind of parse error. 
        final Property p = Property.newInstance(pe);
        if (p != null) {
          result.addProperty(p);
        }
      }
    }
    return null;
  }
  /**
   * Repeats after each ParseException, logging it, so only an I/O failure or end of input (null)
   * ends the loop.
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
