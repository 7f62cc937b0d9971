package st.ata.mc.calendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class that encapsulates the recurrence rule in an Event or Task.
 */
public class RepeatRule implements Cloneable {
	/** A class by which LOGGER is named. */
	private static final Logger LOGGER = Logger.getLogger(Builder.class.getName());

	/** Keep the value of rule type (indexed by RULEType). */
	private int mRuleTypeIndex;

	/** Keep the error messages collected while parsing the rule. */
	private List mErrorList = new ArrayList();

/**
 * The INTERVAL keyword value in this rule.
 * The value MUST be an INTEGER greater than 0.
 * Only one occurrence allowed.
 */
private int mInterval;

/**
 * The FREQ keyword value in this rule.
 * Only one occurrence allowed.
 */
private int mFrequencyIndex;

/**
 * The WKST keyword value in this rule.
 * Only one occurrence allowed.
 */
private int mWeekStartIndex;

/**
 * The COUNT keyword value in this rule.
 * The default (-1) means unlimited. Zero is not allowed.
 * Only one occurrence allowed.
 */
private int mCount;

/**
 * The BYMONTH keyword value in this rule.
 * The value should fall into the range 1 to 12 inclusive.
 * Only one occurrence allowed.
 */
private int[] mByMonth;

/**
 * A copy of BYMONTH keyword value suitable to be passed to a calendar = mByMonth[] -1.
 */
private int[] mByMonthForCalendar;

/**
 * The BYWEEKNO keyword value in this rule.
 * The value should fall into the range 1 to 53 inclusive.
 * Only one occurrence allowed.
 */
private int[] mByWeekNo;

/**
 * The BYYEARDAY keyword value in this rule.
 * The value should fall into the range 1 to 366 inclusive.
 * Only one occurrence allowed.
 */
private int[] mByYearDay;

/**
 * The BYMONTHDAY keyword value in this rule.
 * The value should fall into the range 1 to 31 inclusive.
 * Only one occurrence allowed.
 */
private int[] mByMonthDay;

/**
 * The day indices of BYDAY keyword in this rule.
 * Only one occurrence allowed.
 */
private int[] mByDay;

/**
 * The day values of BYDAY keyword in this rule suitable to be passed to a calendar.
 * Only one occurrence allowed.
 */
private int[] mByDayForCalendar;

/**
 * The ordinals under the days of BYDAY keyword in this rule.
 * An empty entry means no ordinal under that day.
 * Only one occurrence allowed.
 */
private int[][] mByDayOrdinals;

/**
 * The BYHOUR keyword value in this rule.
 * The value should fall into the range 0 and 23 inclusive.
 * Only one occurrence allowed.
 */
private int[] mByHour;

/**
 * The BYMINUTE keyword value in this rule.
 * The value should fall into the range 0 and 59 inclusive.
 * Only one occurrence allowed.
 */
private int[] mByMinute;

/**
 * The BYSECOND keyword value in this rule.
 * The value should fall into the range 0 and 59 inclusive.
 * Only one occurrence allowed.
 */
private int[] mBySecond;

/**
 * The BYSETPOS keyword value in this rule.
 * Only one occurrence allowed.
 */
private int[] mBySetPos;

/**
 * The keyword values that start with the prefix X- in this rule.
 */
private List mXParamNameValue = new ArrayList();

/**
 * The UNTIL keyword value in this rule.
 * Only one occurrence allowed.
 */
private Calendar mUntil = null;

/**
 * The DTSTART date/time the rule applies to.
 */
private Calendar mDtStart = null;

private static final String[] FREQString = {"YEARLY", "MONTHLY", "WEEKLY", "DAILY", "HOURLY",
					"MINUTELY", "SECONDLY"};
/**
 * Engine frequency codes, kept parallel to FREQString by index. generalCheck and
 * isATypicalTimeZoneRule compare against these codes: 0 YEARLY, 1 MONTHLY, 4 DAILY, 6 HOURLY, 7
 * MINUTELY and 8 SECONDLY. The codes 3 and 5 are never produced here.
 */
private static final int[] FREQValue = {0, 1, 2,
					4, 6,
					7, 8};

/**
 * The value of rule type.
 */
private static final String[] RULEType = {"RRULE", "EXRULE"};

private static final String[] DAYString = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
/**
 * Kept parallel to DAYString, so a day index from getDayIndex maps straight to its Calendar
 * constant. For example, index 1 "MO" gives Calendar.MONDAY.
 */
private static final int[] CALDay = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
					Calendar.WEDNESDAY, Calendar.THURSDAY,
					Calendar.FRIDAY, Calendar.SATURDAY};

/**
 * Constructor.
 *
 */
public RepeatRule() {
	clear();
}

/**
 * A means to reuse the class if needed for another rule.
 *
 */
private void clear() {
	mRuleTypeIndex = -1;
	mErrorList.clear();
	mInterval = 1;
	mFrequencyIndex = -1;
	// Index 1 in DAYString is "MO", so WKST defaults to Monday when the rule does not give one.
	mWeekStartIndex = 1;
	// -1 marks an unlimited COUNT. toString and getRuleEngine both skip COUNT while the value is
	// negative or zero.
	mCount = -1;
	mByMonth = null;
	mByMonthForCalendar = null;
	mByWeekNo = null;
	mByYearDay = null;
	mByMonthDay = null;
	mByDay = null;
	mByDayForCalendar = null;
	mByDayOrdinals = null;
	mByHour = null;
	mByMinute = null;
	mBySecond = null;
	mBySetPos = null;
	mUntil = null;
	mXParamNameValue.clear();
}

/**
 * Set the rule parameters from given strings.
 * @param inProperty rule name such as RRULE, EXRULE.
 * @param inParameters the list of parameter type.
 * @param inValues the list of values of the given parameter type.
 */
public void setParameters(String inProperty, List inParameters, List inValues) {
	clear();
	storeRuleType(inProperty.toUpperCase());
	for (Iterator i = inValues.iterator(); i.hasNext(); ) {
		// Names and values are upper-cased and trimmed before the exact-case comparisons below. X-
		// entries are therefore stored and printed in upper case.
		String value = ((String)i.next()).toUpperCase().trim();
		// The limit of 2 splits only at the first '=', so any further '=' stays inside the value.
		String[] nameValuePair = value.split("[ ]*=[ ]*", 2);
		if (nameValuePair[0].equals("FREQ"))
			processFreq(nameValuePair[1]);
		else if (nameValuePair[0].equals("UNTIL"))
			processUntil(nameValuePair[1]);
		else if (nameValuePair[0].equals("WKST"))
			processWkSt(nameValuePair[1]);
		else if (nameValuePair[0].equals("INTERVAL"))
			processInterval(nameValuePair[1]);
		else if (nameValuePair[0].equals("COUNT"))
			processCount(nameValuePair[1]);
		else if (nameValuePair[0].equals("BYMONTH"))
			processByMonth(nameValuePair[1]);
		else if (nameValuePair[0].equals("BYWEEKNO"))
			mByWeekNo = parseCommaSeparatedIntegerList(nameValuePair[1], "BYWEEKNO", 1, 53, true);
		else if (nameValuePair[0].equals("BYYEARDAY"))
			mByYearDay = parseCommaSeparatedIntegerList(nameValuePair[1], "BYYEARDAY", 1, 366, true);
		else if (nameValuePair[0].equals("BYMONTHDAY"))
			mByMonthDay = parseCommaSeparatedIntegerList(nameValuePair[1], "BYMONTHDAY", 1, 31, true);
		else if (nameValuePair[0].equals("BYDAY"))
			processByDay(nameValuePair[1]);
		else if (nameValuePair[0].equals("BYHOUR"))
			mByHour = parseCommaSeparatedIntegerList(nameValuePair[1], "BYHOUR", 0, 23, false);
		else if (nameValuePair[0].equals("BYMINUTE"))
			mByMinute = parseCommaSeparatedIntegerList(nameValuePair[1], "BYMINUTE", 0, 59, false);
		else if (nameValuePair[0].equals("BYSECOND"))
			mBySecond = parseCommaSeparatedIntegerList(nameValuePair[1], "BYSECOND", 0, 59, false);
		else if (nameValuePair[0].equals("BYSETPOS"))
			mBySetPos = parseCommaSeparatedIntegerList(nameValuePair[1], "BYSETPOS", 1, 366, true);
		else if (nameValuePair[0].startsWith("X-"))
			mXParamNameValue.add(value);
		else
			mErrorList.add("Unknown value '" + value + "' in rule.");
	}
	// Conflict checks run only after every keyword is read, so FREQ is judged the same wherever it
	// appears in the list.
	generalCheck();
	// Errors are only logged, never thrown. Conflicting or invalid parts have already been
	// dropped, so the rule keeps whatever parsed cleanly.
	if (mErrorList.size() > 0) {
		String s = "";
		for (Iterator it = mErrorList.iterator(); it.hasNext(); ) {
			s += ((String)it.next()) + "\n";
		}
		LOGGER.log(Level.WARNING, s);
	}
}

/**
 * Parse a string that contains all the rule properties in a semicolon separated form.
 * The rule property must be well formatted, and conform to iCalendar format.
 * @param rrule A string that contains all the rule properties.
 */
public void parse(String rrule) throws InvalidFormatException {
	String[] s = rrule.split(";");
	List values = new ArrayList();
	for (int i = 0; i < s.length; i++) {
		values.add(s[i]);
	}
	// Every entry is treated as an RRULE. The parameter list is passed as null and never read.
	setParameters("RRULE", null, values);
}

/**
 * Do the checking for general exceptions within rule parameters.
 *
 */
private void generalCheck() {
	if (mFrequencyIndex == -1)
		mErrorList.add("The FREQ MUST be specified.");
	else {
		int freq = FREQValue[mFrequencyIndex];
		if (mByMonth != null && freq == 1) {
			mByMonth = null;
			mByMonthForCalendar = null;
			mErrorList.add("BYMONTH conflicts with MONTHLY frequency.");
		}
		if (mByWeekNo != null && freq != 0) {
			mByWeekNo = null;
			mErrorList.add("WEEKNO can be only in YEARLY frequency.");
		}
		if (mByMonthDay != null && freq == 4) {
			mByMonthDay = null;
			mErrorList.add("MONTHDAY conflicts with DAILY frequency.");
		}
		if (mByHour != null && freq == 6) {
			mByHour = null;
			mErrorList.add("BYHOUR conflicts with HOURLY frequency.");
		}
		if (mByMinute != null && freq == 7) {
			mByMinute = null;
			mErrorList.add("BYMINUTE conflicts with MINUTELY frequency.");
		}
		if (mBySecond != null && freq == 8) {
			mBySecond = null;
			mErrorList.add("BYSECOND conflicts with SECONDLY frequency.");
		}
	}
	// When both are present, COUNT wins and UNTIL is discarded.
	if (mUntil != null && mCount > 0) {
		mErrorList.add("UNTIL conflicts with COUNT.");
		mUntil = null;
	}
}

/**
 * Store the rule type (RRULE or EXRULE).
 * @param ruleName the rule name such as RRULE, EXRULE. Should be all uppercase.
 */
private void storeRuleType(String ruleName) {
	for (int i = 0; i < RULEType.length; i++) {
		if (RULEType[i].equals(ruleName)) {
			mRuleTypeIndex = i;
			return;
		}
	}
	mErrorList.add("'" + ruleName + "' not a rule.");
}

/**
 * Get the index of FREQString that matched the given freq.
 *
 * @param freq The freq value.
 * @return index of FREQString, beginning with 0. Return -1 if there is no match.
 */
private static int getFreqIndex(String freq) {
	for (int i = 0; i < FREQString.length; i++) {
		if (FREQString[i].equals(freq))
			return i;
	}
	return -1;
}

/**
 * Get the index of DAYString that matched the given day.
 *
 * @param day The day of day value. Must be all uppercase.
 * @return index of DAYString, beginning with 0. Return -1 if there is no match.
 */
private static int getDayIndex(String day) {
	for (int i = 0; i < DAYString.length; i++) {
		if (DAYString[i].equals(day))
			return i;
	}
	return -1;
}

/**
 * Process the DAY-related value such as WKST.
 *
 * @param weekday The day of day value. Must be all uppercase.
 * @return index of DAYString, beginning with 0. -1 if there is no such DAY value.
 */
private int processWkSt(String weekday) {
	int dayIndex = getDayIndex(weekday);
	if (dayIndex == -1)
		mErrorList.add("No such WKST value: '" + weekday + "'.");
	else
		mWeekStartIndex = dayIndex;
	return dayIndex;
}

/**
 * Process the value for BYDAY keyword.
 *
 * @param list The list or single BYDAY value.
 */
private void	processByDay(String list) {
	final int min = 1, max = 53;
	String[] dayString = list.split("[ ]*,[ ]*");
	List[] dayOrdinals = new List[7]; // For each day are ordinal numbers.
	int listCount = 0;
	for (int i = 0; i < dayString.length; i++) {
		// The last two characters are the weekday and the rest is the ordinal. For example, "-2MO"
		// gives day "MO" and ordinal "-2", while "SU" gives an empty ordinal.
		String day = dayString[i].substring(dayString[i].length() - 2); // May raise exception.
		String ordinal = dayString[i].substring(0, dayString[i].length() - 2); // May raise exception.
		int dayIndex = getDayIndex(day);
		try {
			if (dayIndex >= 0) {
				if (ordinal.length() > 0) { // There is ordinal in front of day text.
					Integer ordinalValue = new Integer(ordinal); // May raise exception.
					// Make sure the ordinal value is within range.
					int ordinalIntValue = ordinalValue.intValue();
					// The accepted ordinals are 1..53 and -53..-1. Zero is rejected.
					if (!((min <= ordinalIntValue && ordinalIntValue <= max) ||
							  (min <= -ordinalIntValue && -ordinalIntValue <= max))) {
						mErrorList.add("BYDAY ordinal '" + ordinalIntValue + "' not in range "
										   + "[+/-]" + min + " to "
										   + "[+/-]" + max +
										   ".");
					}
					else {
						// listCount counts distinct weekdays, not entries. "1MO,-1MO,MO" shares
						// one list for Monday holding the ordinals 1 and -1.
						if (dayOrdinals[dayIndex] == null) {
							listCount++;
							dayOrdinals[dayIndex] = new ArrayList();
						}
						dayOrdinals[dayIndex].add(ordinalValue);
					}
				}
				else {
					if (dayOrdinals[dayIndex] == null) {
						listCount++;
						dayOrdinals[dayIndex] = new ArrayList();
					}
				}
			}
			else {
				mErrorList.add("No such BYDAY value: '" + day + "'.");
			}
		}
		catch (NumberFormatException e) {
			mErrorList.add("Invalid BYDAY ordinal: '" + dayString[i] + "'.");
		}
	}
	// Now consolidate.
	if (listCount > 0) {
		mByDay = new int[listCount];
		mByDayForCalendar = new int[listCount];
		mByDayOrdinals = new int[listCount][];
		int j = 0;
		// This walks the days Sunday first, so the stored days follow DAYString order rather than
		// input order. j packs them without gaps.
		for (int i = 0; i < 7; i++) {
			if (dayOrdinals[i] != null) {
				mByDay[j] = i;
				mByDayForCalendar[j] = CALDay[i];
				// Collect ordinals.
				int size = dayOrdinals[i].size();
				// A day given with no ordinal keeps a null row in mByDayOrdinals. enlistByDay and
				// isATypicalTimeZoneRule rely on that null.
				if (size > 0) {
					mByDayOrdinals[j] = new int[size];
					int k = 0;
					for (Iterator it = dayOrdinals[i].iterator(); it.hasNext(); k++) {
						mByDayOrdinals[j][k] = ((Integer)it.next()).intValue();
					}
				}
				j++;
			}
		}
	}
	else
		mErrorList.add("BYDAY list missing: '" + list + "'.");
}

/**
 * Check the given list for BYMONTH.
 *
 * @param list The list of BYMONTH or a single BYMONTH value.
 */
private void	processByMonth(String list) {
	mByMonth = parseCommaSeparatedIntegerList(list, "BYMONTH", 1, 12, false);
	if (mByMonth != null) {
		// The value is cloned before decrementing so mByMonth keeps the 1-based values for
		// toString. For example, BYMONTH=3 is stored as 2 here, which is Calendar.MARCH.
		mByMonthForCalendar = (int[])mByMonth.clone();
		for (int i = 0; i < mByMonthForCalendar.length; i++)
			mByMonthForCalendar[i]--;
	}
}

/**
 * Parse the given string into a calendar as the ending date/time when the rule is invoked.
 * An "ending date/time" is the date/time after which the event MUST NOT be repeated.
 * @param until The ending date/time in a string, in UTC or local date/time, or a date only.
 */
private void processUntil(String until) {
	try {
		// Try parsing the date/time as universal date/time.
		DateFormat uTCDateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		// The trailing 'Z' is a literal, so the UTC zone has to be set explicitly for the digits
		// to be read as UTC.
		uTCDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		uTCDateTimeFormat.parse(until);
		mUntil = Calendar.getInstance();
		// This copies the parsed instant into a fresh default-zone Calendar, so the point in time
		// is unchanged.
		mUntil.setTime(uTCDateTimeFormat.getCalendar().getTime());
		mUntil.set(Calendar.MILLISECOND, 0);
	}
	catch (java.text.ParseException e) {
		// Try parsing the date part.
		DateFormat dateTimeFormat = null;
		// Length decides the format: 15 characters means a local date-time and 8 means a date
		// only. Any other length is an error.
		if (until.length() == "yyyyMMddTHHmmss".length()) // Assume it's a valid date/time expressed in local time..
			dateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		else if (until.length() == "yyyyMMdd".length()) // Assume it's date only.
			dateTimeFormat = new SimpleDateFormat("yyyyMMdd");
		else { 
			mErrorList.add("Invalid UNTIL format: '" + until + "'");
			return;
		}
		// Try parsing the date/time as local date/time.
		try {
			dateTimeFormat.parse(until);
			// A local or date-only UNTIL keeps the formatter's default-zone calendar. A date only
			// becomes midnight local time.
			mUntil = dateTimeFormat.getCalendar();
			mUntil.set(Calendar.MILLISECOND, 0);
		}
		catch (java.text.ParseException pe) {
			mErrorList.add("Invalid UNTIL format: '" + until + "'.");
		}
	}
}

/**
 * Store the frequency given by the FREQ keyword.
 *
 * @param freq	The string specifying period, which must be uppercase.
 * @return		The current index of FREQ in FREQString, beginning at 0. -1 if none is set.
 */
private int	processFreq(String freq) {
	int freqIndex = getFreqIndex(freq);
	if (freqIndex == -1)
		mErrorList.add("No such FREQ: '" + freq + "'.");
	else
		mFrequencyIndex = freqIndex;
	return mFrequencyIndex;
}

/**
 * Set the value of the INTERVAL.
 *
 * @param interval	The interval frequency in number.
 * @return Interval frequency value. -1 if incorrect interval.
 */
private int processInterval(String interval) {
	int intervalIntValue = -1;
	try {
		intervalIntValue = Integer.parseInt(interval);
		if (intervalIntValue > 0) 
			mInterval = intervalIntValue;
		else {
			mErrorList.add("INTERVAL '" + interval + "' not in range: >0.");
		}
	}
	catch (NumberFormatException e) {
		// A non-numeric INTERVAL leaves -1 stored, while a number of zero or less leaves the
		// previous value in place.
		mInterval = -1;
		mErrorList.add("Invalid INTERVAL: '" + interval + "'.");
	}
	return intervalIntValue;
}

/**
 * Set the value of the COUNT.
 * @param count	The value of COUNT
 * @return The parsed value of COUNT, -1 if it is not a number.
 */
private int processCount(String count) {
	int countIntValue = -1;
	try {
		countIntValue = Integer.parseInt(count);
		if (countIntValue > 0) {
			mCount = countIntValue;
		} else {
			mErrorList.add("COUNT '" + count + "' not in range: >0.");
		}
	}
	catch (NumberFormatException e) {
		mErrorList.add("Invalid COUNT: '" + count + "'.");
	}
	return countIntValue;
}
/**
 * Parse a list of comma separated integers.
 *
 * @param list The list.
 * @param name The name that will be included in the error message in case of an error.
 * @param min The minimum integer value allowed.
 * @param max The maximum integer value allowed.
 * @param negative Whether to allow negative integer values.
 * @return An array of integers that are within range.
 */
private int[] parseCommaSeparatedIntegerList(String list, String name, int min, int max, boolean negative) {
	String[] integerString = list.split("[ ]*,[ ]*");
	List integerList = new ArrayList();
	for (int i = 0; i < integerString.length; i++) {
		try {
			Integer integer = new Integer(integerString[i]);
			// Make sure the ordinal number is within range.
			int intValue = integer.intValue();
			// When negatives are allowed, both min..max and -max..-min pass. With min = 1, zero
			// always fails. For BYHOUR, the range 0..23 has no negative side.
			if (!((negative && (min <= -intValue && -intValue <= max)) || (min <= intValue && intValue <= max))) {
				mErrorList.add(name + " ordinal '" + integer + "' not in range " + "[+" + (negative ? "/-]" : "]") + min + " to " + "[+" + (negative ? "/-]" : "]") + max + " in list '" + list + "'.");
			}
			else
				integerList.add(integer);
		}
		catch (NumberFormatException e) {
			mErrorList.add("Invalid " + name + " ordinal: '" + integerString[i] + "'.");
		}
	}
	// Consolidate the list into an array.
	int[] intList = new int[integerList.size()];
	int i = 0;
	for (Iterator it = integerList.iterator(); it.hasNext(); i++) {
		intList[i] = ((Integer)it.next()).intValue();
	}
	// If every entry was rejected, null is returned and the keyword is treated as absent, not as
	// an empty list.
	if (i > 0)
		return intList;
	else {
		mErrorList.add(name + " list missing: '" + list + "'.");
		return null;
	}
}

/**
 * Consolidate the BYDAY value into a single string for output purpose.
 *
 */
private String enlistByDay() {
	String s = "";
	if (mByDay != null && mByDay.length > 0) { // There are days to repeat the rule on.
		s += "BYDAY=";
		int i;
		// Every day except the last gets a trailing comma. For example, days {0,1} with ordinals
		// {{-1}, null} give "BYDAY=-1SU,MO;".
		for (i = 0; i < mByDay.length - 1; i++) {
			if (mByDayOrdinals[i] != null) {
				for (int j = 0; j < mByDayOrdinals[i].length; j++) {
					s += mByDayOrdinals[i][j] + DAYString[mByDay[i]] + ",";
				}
			}
			else
				s += DAYString[mByDay[i]] + ",";
		}
		// For last day.
		if (mByDayOrdinals[i] != null) {
			int j;
			for (j = 0; j < mByDayOrdinals[i].length - 1; j++) {
				s += mByDayOrdinals[i][j] + DAYString[mByDay[i]] + ",";
			}
			s += mByDayOrdinals[i][j] + DAYString[mByDay[i]];
		}
		else
			s += DAYString[mByDay[i]];
		s += ";";
	}
	return s;
}

/**
 * Return a clone of this rule.
 * @return A clone of this rule.
 */
public Object clone() {
	try {
		RepeatRule copy = (RepeatRule)super.clone();
		copy.mErrorList = new ArrayList(mErrorList);
		copy.mXParamNameValue = new ArrayList(mXParamNameValue);
		if (mUntil != null)
			copy.mUntil = (Calendar)mUntil.clone();
		return copy;
	} catch (CloneNotSupportedException e) {
		return null;
	}
}

/**
 * Return a consolidated string format of a given rule keyword and corresponding values.
 *
 * @param name The name of the rule keyword such as BYMONTH that takes integer values.
 * @param integerList The list of values of the rule keyword.
 * @return A consolidated string format of a given rule keyword and corresponding values.
 */
private static String enlistIntegers(String name, int[] integerList) {
	String s = "";
	if (integerList != null && integerList.length > 0) {
		s += name + "=";
		int i = 0;
		for (i = 0; i < integerList.length - 1; i++) {
			s += integerList[i] + ",";
		}
		s += integerList[i] + ";";
	}
	return s;
}

/**
 * Return a string representation of this recurrence rule in RFC 2445 format.
 *
 * @return A string representation of this recurrence rule in RFC 2445 format.
 */
public String toString() {
	// UNTIL is always written in UTC form, even when it was parsed as a local time or a date only.
	DateFormat uTCDateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
	uTCDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	String s = "";
	// This requires a parsed FREQ. With the index still -1, the array lookup fails.
	s += "FREQ=" + FREQString[mFrequencyIndex] + ";";
	s += enlistIntegers("BYMONTH", mByMonth);
	s += enlistIntegers("BYWEEKNO", mByWeekNo);
	s += enlistIntegers("BYYEARDAY", mByYearDay);
	s += enlistIntegers("BYMONTHDAY", mByMonthDay);
	s += enlistByDay();
	s += enlistIntegers("BYHOUR", mByHour);
	s += enlistIntegers("BYMINUTE", mByMinute);
	s += enlistIntegers("BYSECOND", mBySecond);
	s += enlistIntegers("BYSETPOS", mBySetPos);
	s += mCount < 0 ? "" : ("COUNT=" + mCount + ";");
	s += mUntil == null ? "" : ("UNTIL=" + uTCDateTimeFormat.format(mUntil.getTime()) + ";");
	for (Iterator i = mXParamNameValue.iterator(); i.hasNext(); ) {
		s += i.next() + ";";
	}
	// INTERVAL and WKST are always written, even when they hold their defaults of 1 and MO.
	s += "INTERVAL=" + mInterval;
	s += ";WKST=" + DAYString[mWeekStartIndex];
	return s;
}


/**
 * Generate the Rule Engine object to be used to generate the actual dates and times.
 *
 * @return rule enginer object.
 */
public RuleEngine getRuleEngine() {
	RuleEngine engine = new RuleEngine();
	// setStartDateTime must be called first. A rule whose start is already past UNTIL yields no
	// engine, and the caller gets null.
	if (mUntil != null && mDtStart.after(mUntil))
		return null;
	engine.setStartDateTime(mDtStart);
	engine.setFrequency(FREQValue[mFrequencyIndex], mInterval);
	engine.setWeekStart(CALDay[mWeekStartIndex]);
	if (mByMonthForCalendar != null)
		engine.setByMonth(mByMonthForCalendar);
	if (mByWeekNo != null)
		engine.setByWeekNo(mByWeekNo);
	if (mByYearDay != null)
		engine.setByYearDay(mByYearDay);
	if (mByMonthDay != null)
		engine.setByMonthDay(mByMonthDay);
	if (mByDay != null)
		engine.setByDay(mByDayForCalendar, mByDayOrdinals);
	if (mByHour != null)
		engine.setByHour(mByHour);
	if (mByMinute != null)
		engine.setByMinute(mByMinute);
	if (mBySecond != null)
		engine.setBySecond(mBySecond);
	if (mBySetPos != null)
		engine.setBySetPosition(mBySetPos);
	if (mCount > 0)
		engine.setCount(mCount);
	if (mUntil != null)
		engine.setUntilDateTime(mUntil);
	// Index 1 in RULEType is EXRULE, which must not produce DTSTART as an implicit occurrence.
	if (mRuleTypeIndex == 1)
		engine.excludeImplicitDTSTART();
	return engine;
}

/**
 * Check whether this rule conforms to BYMONTH and BYDAY requirements for containing to a timezone.
 * <br>FREQ must be YEARLY.
 * <br>COUNT and UNTIL must not be specified.
 * <br>INTERVAL must not be specified.
 * <br>BYMONTH must only exist.
 * <br>BYDAY must only exist.
 * <br>BYWEEKNO, BYYEARDAY, BYMONTHDAY, BYSETPOS must not exist.
 *
 * @return <code>true</code> if this might be a timezone rule. <code>false</code> otherwise.
 */
public boolean isATypicalTimeZoneRule() {
	// This matches the shape of a yearly daylight-saving switch. For example,
	// FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU has one month and one weekday with exactly one ordinal. An
	// INTERVAL of 1 is indistinguishable from an omitted one.
	if (mRuleTypeIndex == 0 && /*We are just interested RRULE*/
			mFrequencyIndex >= 0 && FREQValue[mFrequencyIndex] == 0 && /*frequency is YEARLY*/
			mInterval == 1 && mUntil == null && mCount == -1 && /*interval not specified and no UNTIL and COUNT*/
			mByMonthForCalendar != null && mByMonthForCalendar.length == 1 && /*Month is specified and only single month*/
			mByWeekNo == null && mByYearDay == null && mByMonthDay == null && /*The rest of loose criteria are not specified*/
			mByDayForCalendar != null && mByDayForCalendar.length == 1 && /*Day of week is specified*/
			mByDayOrdinals != null && mByDayOrdinals.length == 1 && /*The ordinals is also generated array..*/
			mByDayOrdinals[0] != null && mByDayOrdinals[0].length == 1 && /*And the ordinal of the week is specified*/
			mByHour == null && mByMinute == null &&
			mBySecond == null &&
			mBySetPos == null)
		return true;
	return false;
}

/**
 * Get a copy of BYMONTH that is suitable to be used by a calendar object.
 * Basically the array value is calendar month = BYMONTH - 1.
 * @return An array of month suitable for Calendar object, or null if BYMONTH is not defined.
 */
public int[] getByMonthForCalendar() {
	if (mByMonthForCalendar != null)
		return (int[])mByMonthForCalendar.clone();
	return null;
}

/**
 * Get a copy of BYDAY that is suitable to be used by a calendar object.
 * Basically the array value is calendar day of week = Sunday, Monday, ... Saturday.
 * @return An array of day of week suitable for Calendar object, or null if BYDAY is not defined.
 */
public int[] getByDayForCalendar() {
	if (mByDayForCalendar != null)
		return (int[])mByDayForCalendar.clone();
	return null;
}

/**
 * Get a copy of BYDAY ordinals.
 * @return The BYDAY ordinals in the following form: <br>int[0][2] = {12, -3}
 * 				where value 0 is SU (Sunday) and 12 is 12 Sundays and -3 is the 3rd to last Sunday.
 */
public int[][] getByDayOrdinals() {
	if (mByDayOrdinals != null) {
		// The outer array and each row are copied, so callers cannot change this rule's ordinals.
		// Null rows stay null.
		int[][] ordinals = (int[][])mByDayOrdinals.clone();
		for (int i = 0; i < ordinals.length; i++)
			ordinals[i] = mByDayOrdinals[i] == null ? null : (int[])mByDayOrdinals[i].clone();
		return ordinals;
	}
	return null;
}

/**
 * Get the COUNT value.
 * @return The COUNT value. -1 unlimited. Zero is not allowed.
 */
public int getCount() {
	return mCount;
}

/**
 * Remove the COUNT property.
 *
 */
public void removeCount() {
	mCount = -1;
}

/**
 * Get the end date/time value.
 * @return The end date/time value. null if doesn't exist.
 */
public Time getUntilDateTime() {
	if (mUntil != null) {
		long l = mUntil.getTimeInMillis();
		return Time.calTimeFromLong(l, null);
	}
	else
		return null;
}

/**
 * Set the start date/time value.
 * @param dtstart the calendar date and time of the DTSTART property.
 */
public void setStartDateTime(Calendar dtstart) {
	mDtStart = dtstart;
}

Calendar getStartDateTime() {
	return mDtStart;
}

/**
 * Set the end date/time value.
 * @param until The end date/time value. null to remove.
 */
public void setUntilDateTime(Time until) {
	if (until == null)
		mUntil = null;
	else {
		// An existing Calendar is reused and only its instant is replaced.
		if (mUntil == null)
			mUntil = Calendar.getInstance();
		mUntil.setTimeInMillis(until.toUTCMillis()); 
	}
}
}
