/*
 * Holds the integer codes and name tables that the calendar classes use to classify iCalendar
 * data: error codes, value-kind codes, enumerated-value codes and property names. A static
 * initializer fills three Hashtables: property name to default value kind, enumerated text to
 * code, and value-kind code to its name. The package-level lookup methods query or scan these
 * tables to convert text to codes and back. When nothing matches, they fall back to TEXT_VALUE, -1
 * or null. The tables are public, non-final statics, so any change to them is seen by every caller
 * in the JVM.
 */
package st.ata.mc.calendar;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class CalConstants {
	/**
	 * Error codes in the 1000s. Builder passes the component, property and value parse codes to
	 * its error logger, which appends the number to the logged message.
	 */
	public static final int ERRORTYPE_COMPONENTPARSEERROR = 1000;
	public static final int ERRORTYPE_PROPERTYPARSEERROR = 1001;
	public static final int ERRORTYPE_PARAMETERNAMEPARSEERROR = 1002;
	public static final int ERRORTYPE_PARAMETERVALUEPARSEERROR = 1003;
	public static final int ERRORTYPE_VALUEPARSEERROR = 1004;
	public static final int ERRORTYPE_INVALIDITIP = 1005;
	public static final int ERRORTYPE_UNKNOWNVCALPROPERROR = 1006;
	public static final int ERRORTYPE_MIMEPARSEERROR = 1007;
	public static final int ERRORTYPE_NONE = 1008;
	
	/**
	 * Value-kind codes in the 2000s. They are the keys of mValueMap and the numbers stored in
	 * mPropertyToValueKind. They do not overlap the 3000-range enum codes, so a kind and an
	 * enumerated value cannot be confused by number.
	 */
	public static final int ANY_VALUE = 2000;
	public static final int BOOLEAN_VALUE = 2001;
	public static final int UTCOFFSET_VALUE = 2002;
	public static final int RECUR_VALUE = 2003;
	public static final int METHOD_VALUE = 2004;
	public static final int CALADDRESS_VALUE = 2005;
	public static final int PERIOD_VALUE = 2006;
	public static final int STATUS_VALUE = 2007;
	public static final int BINARY_VALUE = 2008;
	public static final int TEXT_VALUE = 2009;
	public static final int DATETIMEDATE_VALUE = 2010;
	public static final int DURATION_VALUE = 2011;
	public static final int DATETIMEPERIOD_VALUE = 2012;
	public static final int INTEGER_VALUE = 2013;
	public static final int TIME_VALUE = 2014;
	public static final int URI_VALUE = 2015;
	public static final int TRIGGER_VALUE = 2016;
	public static final int ATTACH_VALUE = 2017;
	public static final int CLASS_VALUE = 2018;
	public static final int FLOAT_VALUE = 2019;
	public static final int QUERY_VALUE = 2020;
	public static final int STRING_VALUE = 2021;
	public static final int TRANSP_VALUE = 2022;
	public static final int X_VALUE = 2023;
	public static final int DATETIME_VALUE = 2024;
	public static final int GEO_VALUE = 2025;
	public static final int DATE_VALUE = 2026;
	public static final int ACTION_VALUE = 2027;
	public static final int NO_VALUE = 2028;
	/**
	 * Maps an upper-case property name to its default value kind. It is initialized here rather
	 * than in the static block because static initializers run in source order: this field is
	 * created before the block below writes into it.
	 */
	public static Map mPropertyToValueKind = new Hashtable();
	
	/**
	 * Enumerated-value codes in the 3000s for TRANSP, METHOD, ACTION, CLASS and STATUS. Only codes
	 * that appear in mValueToEnum can be produced from text or turned back into text. METHOD_ADD,
	 * METHOD_CANCEL and TRANSP_NONE, for instance, have no entry, so enumToValue returns null for
	 * them and valueToEnum can never return them.
	 */
	public static final int TRANSP_X = 3000;
	public static final int TRANSP_OPAQUE = 3001;
	public static final int TRANSP_TRANSPARENT = 3002;
	public static final int TRANSP_NONE = 3003;
	public static final int METHOD_X = 3004;
	public static final int METHOD_PUBLISH = 3005;
	public static final int METHOD_REQUEST = 3006;
	public static final int METHOD_REPLY = 3007;
	public static final int METHOD_ADD = 3008;
	public static final int METHOD_CANCEL = 3009;
	public static final int METHOD_REFRESH = 3010;
	public static final int METHOD_COUNTER = 3011;
	public static final int METHOD_DECLINECOUNTER = 3012;
	public static final int METHOD_CREATE = 3013;
	public static final int METHOD_READ = 3014;
	public static final int METHOD_RESPONSE = 3015;
	public static final int METHOD_MOVE = 3016;
	public static final int METHOD_MODIFY = 3017;
	public static final int METHOD_GENERATEUID = 3018;
	public static final int METHOD_DELETE = 3019;
	public static final int METHOD_NONE = 3020;
	public static final int ACTION_AUDIO = 3021;
	public static final int ACTION_DISPLAY = 3022;
	public static final int ACTION_EMAIL = 3023;
	public static final int ACTION_PROCEDURE = 3024;
	public static final int CLASS_PUBLIC = 3025;
	public static final int CLASS_PRIVATE = 3026;
	public static final int CLASS_CONFIDENTIAL = 3027;
	public static final int STATUS_TENTATIVE = 3028;
	public static final int STATUS_CONFIRMED = 3029;
	public static final int STATUS_NEEDSACTION = 3030;
	public static final int STATUS_CANCELLED = 3031;
	public static final int STATUS_INPROCESS = 3032;
	public static final int STATUS_DRAFT = 3033;
	public static final int STATUS_FINAL = 3034;
	/**
	 * Participation-status codes reuse the STATUS numbers where the text is the same.
	 * PARTSTAT_NEEDS_ACTION, PARTSTAT_TENTATIVE and PARTSTAT_IN_PROCESS equal STATUS_NEEDSACTION,
	 * STATUS_TENTATIVE and STATUS_INPROCESS (3030, 3028 and 3032), so a single mValueToEnum entry
	 * serves both properties.
	 */
	public static final int PARTSTAT_NEEDS_ACTION = 3030;
	public static final int PARTSTAT_ACCEPTED = 3036;
	public static final int PARTSTAT_DECLINED = 3037;
	public static final int PARTSTAT_TENTATIVE = 3028;
	public static final int PARTSTAT_DELEGATED = 3039;
	public static final int PARTSTAT_COMPLETED = 3040;
	public static final int PARTSTAT_IN_PROCESS = 3032;
	/**
	 * Calendar-user type, role and RSVP codes. Each has its own key in mValueToEnum, e.g. "ROOM"
	 * gives 3043 and "TRUE" gives 3050.
	 */
	public static final int CUTYPE_INDIVIDUAL = 3042;
	public static final int CUTYPE_ROOM = 3043;
	public static final int CUTYPE_GROUP = 3044;
	public static final int CUTYPE_RESOURCE = 3045;
	public static final int ROLE_CHAIR = 3046;
	public static final int ROLE_REQ_PARTICIPANT = 3047;
	public static final int ROLE_OPT_PARTICIPANT = 3048;
	public static final int ROLE_NON_PARTICIPANT = 3049;
	public static final int RSVP_TRUE = 3050;
	public static final int RSVP_FALSE = 3051;
	public static final int METHOD_STORE = 3052;
	/**
	 * Maps enumerated text to a 3000-range code. It is filled in the static block, looked up by
	 * valueToEnum with the text trimmed and upper-cased, and scanned in reverse by enumToValue.
	 */
	public static Map mValueToEnum;
	/**
	 * Maps a value-kind code to the name of that kind. valueKindToString reads it by code and
	 * valueKindFromString by name.
	 */
	public static Map mValueMap;
	public static final int STATUS_X = 3021;
	public static final int ACTION_X = 3031;
	public static final int CLASS_X = 3041;
	
	/**
	 * These free/busy strings are kept as text. None of them is a key in mValueToEnum, so
	 * valueToEnum returns -1 for each.
	 */
	public static final String FREE_VALUE = "FREE";
	public static final String BUSY_VALUE = "BUSY";
	public static final String BUSY_TENTATIVE_VALUE = "BUSY-TENTATIVE";
	public static final String BUSY_UNAVAILABLE_VALUE = "BUSY-UNAVAILABLE";
	public static final String VALUE_PARAMETER = "VALUE";
	public static final String TZID_PARAMETER = "TZID";
	public static final String FBTYPE_PARAMETER = "FBTYPE";
	/**
	 * Property names, spelled as the keys of mPropertyToValueKind where an entry exists;
	 * getDefaultValueKind(DTSTART_PROPERTY), for example, gives 2024 (DATETIME_VALUE).
	 */
	public static final String ACTION_PROPERTY = "ACTION";
	public static final String DTSTART_PROPERTY = "DTSTART";
	public static final String DTEND_PROPERTY = "DTEND";
	public static final String DURATION_PROPERTY = "DURATION";
	public static final String ORGANIZER_PROPERTY = "ORGANIZER";
	public static final String UID_PROPERTY = "UID";
	public static final String TRANSP_PROPERTY = "TRANSP";
	public static final String DESCRIPTION_PROPERTY = "DESCRIPTION";
	public static final String SUMMARY_PROPERTY = "SUMMARY";
	public static final String RRULE_PROPERTY = "RRULE";
	public static final String SEQUENCE_PROPERTY = "SEQUENCE";
	public static final String RDATE_PROPERTY = "RDATE";
	public static final String EXDATE_PROPERTY = "EXDATE";
	public static final String RECCURENCE_PROPERTY = "RECURRENCE-ID";
	public static final String EXRULE_PROPERTY = "EXRULE";
	public static final String LOCATION_PROPERTY = "LOCATION";
	public static final String CREATED_PROPERTY = "CREATED";
	public static final String DTSTAMP_PROPERTY = "DTSTAMP";
	public static final String LAST_MODIFIED_PROPERTY = "LAST-MODIFIED";
	public static final String CATEGORIES_PROPERTY = "CATEGORIES";
	public static final String ATTENDEES_PROPERTY = "ATTENDEE";
	public static final String CALSCALE_PROPERTY = "CALSCALE";
	public static final String VERSION_PROPERTY = "VERSION";
	public static final String PRIORITY_PROPERTY = "PRIORITY";
	public static final String COMMENT_PROPERTY = "COMMENT";
	public static final String TRIGGER_PROPERTY = "TRIGGER";
	public static final String REPEAT_PROPERTY = "REPEAT";
	public static final String FREEBUSY_PROPERTY = "FREEBUSY";
	/**
	 * This name has no mPropertyToValueKind entry, so getDefaultValueKind returns TEXT_VALUE for
	 * it.
	 */
	public static final String VALUEPARSEERROR_PROPERTY = "XVALUEPARSE";
	public static final String CLASS_PROPERTY = "CLASS";
	public static final String STATUS_PROPERTY = "STATUS";
	public static final String X_WPMAIL_CALNAME = "X-WPMAIL-CALNAME";
	public static final String X_WPMAIL_REFINEMENT = "X-WPMAIL-REFINEMENT";
	/**
	 * GREATER, LESS and EQUAL use the sign convention 1, -1 and 0, and NOTEQUAL takes 2, outside
	 * that sign range.
	 */
	public static final int XLICCOMPARETYPE_GREATER = 1;
	public static final int XLICCOMPARETYPE_LESS = -1;
	public static final int XLICCOMPARETYPE_EQUAL = 0;
	public static final int XLICCOMPARETYPE_NOTEQUAL = 2;
	public static final String MISSING_CALEVENT = "Expected Calendar Event missing";

	static {
		// Default kinds are written as the numeric values of the constants above: 2027 is
		// ACTION_VALUE, 2024 is DATETIME_VALUE, 2009 is TEXT_VALUE and 2013 is INTEGER_VALUE. If a
		// constant is renumbered, the matching literals here have to change with it, or lookups
		// will return stale codes.
		mPropertyToValueKind.put("ACTION", new Integer(2027));
		mPropertyToValueKind.put("ATTACH",  new Integer( 2017));
		mPropertyToValueKind.put("ATTENDEE",  new Integer( 2005));
		mPropertyToValueKind.put("CALSCALE",  new Integer( 2009));
		mPropertyToValueKind.put("CATEGORIES",  new Integer( 2009));
		mPropertyToValueKind.put("CLASS",  new Integer( 2009));
		mPropertyToValueKind.put("COMMENT",  new Integer( 2009));
		mPropertyToValueKind.put("COMPLETED",  new Integer( 2024));
		mPropertyToValueKind.put("CONTACT",  new Integer( 2009));
		mPropertyToValueKind.put("CREATED",  new Integer( 2024));
		mPropertyToValueKind.put("DESCRIPTION",  new Integer( 2009));
		mPropertyToValueKind.put("DTEND",  new Integer( 2024));
		mPropertyToValueKind.put("DTSTAMP",  new Integer( 2024));
		mPropertyToValueKind.put("DTSTART",  new Integer( 2024));
		mPropertyToValueKind.put("DUE",  new Integer( 2024));
		mPropertyToValueKind.put("DURATION",  new Integer( 2011));
		mPropertyToValueKind.put("EXDATE",  new Integer( 2024));
		mPropertyToValueKind.put("EXRULE",  new Integer( 2003));
		mPropertyToValueKind.put("FREEBUSY",  new Integer( 2006));
		mPropertyToValueKind.put("GEO",  new Integer( 2025));
		mPropertyToValueKind.put("LAST-MODIFIED",  new Integer( 2024));
		mPropertyToValueKind.put("LOCATION",  new Integer( 2009));
		mPropertyToValueKind.put("MAXRESULTS",  new Integer( 2013));
		mPropertyToValueKind.put("MAXRESULTSSIZE",  new Integer( 2013));
		mPropertyToValueKind.put("METHOD",  new Integer( 2009));
		mPropertyToValueKind.put("ORGANIZER",  new Integer( 2009));
		mPropertyToValueKind.put("PERCENT-COMPLETE",  new Integer( 2013));
		mPropertyToValueKind.put("PRIORITY",  new Integer( 2013));
		mPropertyToValueKind.put("PRODID",  new Integer( 2009));
		mPropertyToValueKind.put("QUERY",  new Integer( 2009));
		mPropertyToValueKind.put("QUERYNAME",  new Integer( 2009));
		mPropertyToValueKind.put("RDATE",  new Integer( 2012));
		mPropertyToValueKind.put("RECURRENCE-ID",  new Integer( 2009));
		mPropertyToValueKind.put("RELATED-TO",  new Integer( 2009));
		mPropertyToValueKind.put("REPEAT",  new Integer( 2013));
		mPropertyToValueKind.put("REQUEST-STATUS",  new Integer( 2021));
		mPropertyToValueKind.put("RESOURCES",  new Integer( 2009));
		mPropertyToValueKind.put("RRULE",  new Integer( 2003));
		mPropertyToValueKind.put("SCOPE",  new Integer( 2009));
		mPropertyToValueKind.put("SEQUENCE",  new Integer( 2009));
		mPropertyToValueKind.put("STATUS",  new Integer( 2007));
		mPropertyToValueKind.put("SUMMARY",  new Integer( 2009));
		mPropertyToValueKind.put("SUMMARY",  new Integer( 2009));
		mPropertyToValueKind.put("TARGET",  new Integer( 2009));
		mPropertyToValueKind.put("TRANSP",  new Integer( 2009));
		mPropertyToValueKind.put("TRIGGER",  new Integer( 2016));
		mPropertyToValueKind.put("TZID",  new Integer( 2009));
		mPropertyToValueKind.put("TZNAME",  new Integer( 2009));
		mPropertyToValueKind.put("TZOFFSETFROM",  new Integer( 2009));
		mPropertyToValueKind.put("TZOFFSETTO",  new Integer( 2009));
		mPropertyToValueKind.put("TZURL",  new Integer( 2015));
		mPropertyToValueKind.put("VERSION",  new Integer( 2009));
		mPropertyToValueKind.put("UID",  new Integer( 2009));
		mPropertyToValueKind.put("RECURRENCE-ID",  new Integer( 2009));
		mPropertyToValueKind.put("REPEAT",  new Integer( 2013));
		mPropertyToValueKind.put("X-WPMAIL-CALNAME",  new Integer( 2009));
		mPropertyToValueKind.put("X-WPMAIL-REFINEMENT",  new Integer( 2014));
		mPropertyToValueKind.put("X",  new Integer( 2009));

	    // Text forms of enumerated values, matched after trimming and upper-casing. Each code
	    // appears under only one key, which lets enumToValue invert the map with a linear search
	    // and get a unique answer.
	    mValueToEnum = new Hashtable();
	    mValueToEnum.put("AUDIO", new Integer(3021));
	    mValueToEnum.put("DISPLAY", new Integer(3022));
	    mValueToEnum.put("EMAIL", new Integer(3023));
	    mValueToEnum.put("PROCEDURE", new Integer(3024));
	    mValueToEnum.put("PUBLIC", new Integer(3025));
	    mValueToEnum.put("PRIVATE", new Integer(3026));
	    mValueToEnum.put("CONFIDENTIAL", new Integer(3027));
	    mValueToEnum.put("PUBLISH", new Integer(3005));
	    mValueToEnum.put("REQUEST", new Integer(3006));
	    mValueToEnum.put("REPLY", new Integer(3007));
	    mValueToEnum.put("RESPONSE", new Integer(3015));
	    mValueToEnum.put("STORE", new Integer(3052));
	    mValueToEnum.put("TENTATIVE", new Integer(3028));
	    mValueToEnum.put("CONFIRMED", new Integer(3029));
	    mValueToEnum.put("NEEDS-ACTION", new Integer(3030));
	    mValueToEnum.put("CANCELLED", new Integer(3031));
	    mValueToEnum.put("IN-PROCESS", new Integer(3032));
	    mValueToEnum.put("DRAFT", new Integer(3033));
	    mValueToEnum.put("FINAL", new Integer(3034));
	    mValueToEnum.put("OPAQUE", new Integer(3001));
	    mValueToEnum.put("TRANSPARENT", new Integer(3002));
	    mValueToEnum.put("NEEDS-ACTION", new Integer(3030));
	    mValueToEnum.put("ACCEPTED", new Integer(3036));
	    mValueToEnum.put("DECLINED", new Integer(3037));
	    mValueToEnum.put("TENTATIVE", new Integer(3028));
	    mValueToEnum.put("DELEGATED", new Integer(3039));
	    mValueToEnum.put("COMPLETED", new Integer(3040));
	    mValueToEnum.put("IN-PROCESS", new Integer(3032));
	    mValueToEnum.put("INDIVIDUAL", new Integer(3042));
	    mValueToEnum.put("GROUP", new Integer(3044));
	    mValueToEnum.put("RESOURCE", new Integer(3045));
	    mValueToEnum.put("ROOM", new Integer(3043));
	    mValueToEnum.put("CHAIR", new Integer(3046));
	    mValueToEnum.put("REQ-PARTICIPANT", new Integer(3047));
	    mValueToEnum.put("OPT-PARTICIPANT", new Integer(3048));
	    mValueToEnum.put("NON-PARTICIPANT", new Integer(3049));
	    mValueToEnum.put("TRUE", new Integer(3050));
	    mValueToEnum.put("FALSE", new Integer(3051));
	    
	    // Names for value-kind codes 2001 through 2028. Each name is distinct, so a name-to-code
	    // search finds at most one match. There is no entry for 2000 (ANY_VALUE).
	    mValueMap = new Hashtable();
	    mValueMap.put(new Integer(2001), "BOOLEAN");
	    mValueMap.put(new Integer(2002), "UTC-OFFSET");
	    mValueMap.put(new Integer(2003), "RECUR");
	    mValueMap.put(new Integer(2004), "METHOD");
	    mValueMap.put(new Integer(2005), "CAL-ADDRESS");
	    mValueMap.put(new Integer(2006), "PERIOD");
	    mValueMap.put(new Integer(2007), "STATUS");
	    mValueMap.put(new Integer(2008), "BINARY");
	    mValueMap.put(new Integer(2009), "TEXT");
	    mValueMap.put(new Integer(2010), "DATE-TIME-DATE");
	    mValueMap.put(new Integer(2011), "DURATION");
	    mValueMap.put(new Integer(2012), "DATE-TIME-PERIOD");
	    mValueMap.put(new Integer(2013), "INTEGER");
	    mValueMap.put(new Integer(2014), "TIME");
	    mValueMap.put(new Integer(2015), "URI");
	    mValueMap.put(new Integer(2016), "TRIGGER");
	    mValueMap.put(new Integer(2017), "ATTACH");
	    mValueMap.put(new Integer(2018), "CLASS");
	    mValueMap.put(new Integer(2019), "FLOAT");
	    mValueMap.put(new Integer(2020), "QUERY");
	    mValueMap.put(new Integer(2021), "STRING");
	    mValueMap.put(new Integer(2022), "TRANSP");
	    mValueMap.put(new Integer(2023), "X");
	    mValueMap.put(new Integer(2024), "DATE-TIME");
	    mValueMap.put(new Integer(2025), "GEO");
	    mValueMap.put(new Integer(2026), "DATE");
	    mValueMap.put(new Integer(2027), "ACTION");
	    mValueMap.put(new Integer(2028), "");
	}
	
	 /**
	  * Returns the enum code for a piece of enumerated text. For example, " accepted " is trimmed
	  * and upper-cased to "ACCEPTED" and gives 3036. Because status and participation-status share
	  * codes, "tentative" gives 3028 whichever property it came from.
	  */
	 static int valueToEnum(int kind, String value) {
		 if (value != null) {
		        Integer i = (Integer) mValueToEnum.get(value.trim().toUpperCase());
		        if (i != null) {
		            return i.intValue();
		        }
		    }
		    // -1 lies outside every code range above, so callers can tell a null or unknown word
		    // (e.g. "BUSY") from any valid code.
		    return -1;
	 }
	  
	 
	 /**
	  * Inverts mValueToEnum by walking every key until one maps to the code, so the cost grows
	  * with the table size. For example, enumToValue(3002) returns "TRANSPARENT".
	  */
	 static String enumToValue(int i) {
	    	Iterator keys =  mValueToEnum.keySet().iterator();
	    	while(keys.hasNext()) {
	    		String s = (String)keys.next();
	    		Integer e = (Integer) mValueToEnum.get(s);
	    		if(e.intValue() == i) return s;
	    	}
	        // Codes with no text entry, such as 3003 or any 2000-range kind, end up here.
	        return null;
	  }
	 
	 
	 /**
	  * Walks mValueMap's keys until one equals kind and returns its name; e.g. 2011 gives
	  * "DURATION". Codes without an entry, including 2000 and every 3000-range code, give null.
	  */
	 static String valueKindToString(int kind) {
	    	Iterator keys = mValueMap.keySet().iterator();
	    	while(keys.hasNext()) {
	    		Integer vKind = (Integer)keys.next();
	    		if(vKind.intValue() == kind) return (String) mValueMap.get(vKind);
	    	}
	    	return null;
	  }
	 
	 /**
	  * Finds the kind whose name equals the text, ignoring case; e.g. "date-time" gives 2024.
	  * Apart from case the match is exact, so "DATETIME" without the hyphen matches nothing and
	  * falls through to the TEXT default.
	  */
	 static int valueKindFromString(String value) {
	    	Iterator keys = mValueMap.keySet().iterator();
	    	while(keys.hasNext()) {
	    		Integer i = (Integer)keys.next();
	    		String vKind = (String)mValueMap.get(i);
	    		// A null value never matches, because equalsIgnoreCase(null) is false, so it also
	    		// ends in TEXT_VALUE.
	    		if(vKind.equalsIgnoreCase(value)) return i.intValue();
	    	}
	    	// unknown value kinds fall back to TEXT
	    	return CalConstants.TEXT_VALUE;
	  }
	    
	  /**
	   * Looks the name up case-sensitively. "DTSTART" gives 2024, but "dtstart" finds no entry
	   * and, like any name absent from the table, gets TEXT_VALUE (2009). A null name makes
	   * Hashtable.get throw NullPointerException.
	   */
	  static int getDefaultValueKind(String propname) {
	    	   Integer i = (Integer)mPropertyToValueKind.get(propname);
	    	   return i != null ? i.intValue() : CalConstants.TEXT_VALUE;
	  }
}
