/*
 * Holds one calendar value tagged with an integer kind code, where each constructor fills the
 * single payload field its kind uses and leaves the rest null, zero or -1. valueFromString picks a
 * parser from the kind code and wraps the result through the matching constructor. toString and
 * equals switch on the same kind codes, so each kind must be routed consistently in all three
 * switches: a kind placed in only one of them can render as null or compare by the wrong field.
 */
package st.ata.mc.calendar;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/** 
* A "Value" holds one typed value of a calendar property or parameter.
*/

class Value {
    private static Logger LOGGER = Logger.getLogger(Value.class.getName());
    
    /**
     * Decides which payload field is meaningful; the accessors below return their field regardless
     * of kind, so callers must check kind() first.
     */
    private final int mKind;
    private final String mStringValue;
    private final float mFloatValue;
    private final int mIntValue;
    private final Duration mDurationValue;
    private final Period mPeriodValue;
    private final Time mTimeValue; // Covers the date and date-time kinds
    private final RepeatRule mRecurrence;
    private final Trigger mTrigger;
    /**
     * Stays -1 for every constructor except the two-int one, so -1 marks a value that is not an
     * enum kind.
     */
    private final int mEnumValue;
    private final Object mData;

    /**
     * The kind comes from the caller; valueFromString uses this for kinds 2005, 2009, 2015 and
     * 2021, and for unknown kinds, which it retags as 2009.
     */
    Value(int kind, String value) 
    {
        mKind = kind;
        mStringValue = value;
        mFloatValue = 0;
        mIntValue = 0;
        mDurationValue = null;
        mPeriodValue = null;
        mTimeValue = null;
        mRecurrence = null;
        mTrigger = null;
        mEnumValue = -1;
        mData = null;
    }

    /**
     * A single int argument selects this constructor and fixes the kind to 2013, the code that
     * valueFromString, toString and equals all treat as an integer.
     */
    Value(int value) 
    {
        mKind = 2013;
        mStringValue = null;
        mFloatValue = 0;
        mIntValue = value;
        mDurationValue = null;
        mPeriodValue = null;
        mTimeValue = null;
        mRecurrence = null;
        mTrigger = null;
        mEnumValue = -1;
        mData = null;
    }

    Value(float value) 
    {
        mKind = 2019;
        mStringValue = null;
        mFloatValue = value;
        mIntValue = 0;
        mDurationValue = null;
        mPeriodValue = null;
        mTimeValue = null;
        mRecurrence = null;
        mTrigger = null;
        mEnumValue = -1;
        mData = null;
    }

    Value(Duration value) 
    {
        mKind = 2011;
        mStringValue = null;
        mFloatValue = 0;
        mIntValue = 0;
        mDurationValue = value;
        mPeriodValue = null;
        mTimeValue = null;
        mRecurrence = null;
        mTrigger = null;
        mEnumValue = -1;
        mData = null;
    }

    Value(int kind, Period value) 
    {
        mKind = kind;
        mStringValue = null;
        mFloatValue = 0;
        mIntValue = 0;
        mDurationValue = null;
        mPeriodValue = value;
        mTimeValue = null;
        mRecurrence = null;
        mTrigger = null;
        mEnumValue = -1;
        mData = null;
    }

    Value(int kind, Time value) 
    {
        mKind = kind;
        mStringValue = null;
        mFloatValue = 0;
        mIntValue = 0;
        mDurationValue = null;
        mPeriodValue = null;
        mTimeValue = value;
        mRecurrence = null;
        mTrigger = null;
        mEnumValue = -1;
        mData = null;
    }

    Value(RepeatRule recurrence) 
    {
        mKind = 2003;
        mStringValue = null;
        mFloatValue = 0;
        mIntValue = 0;
        mDurationValue = null;
        mPeriodValue = null;
        mTimeValue = null;
        mRecurrence = recurrence;
        mTrigger = null;
        mEnumValue = -1;
        mData = null;
    }

    Value(Trigger trigger) 
    {
        mKind = 2016;
        mStringValue = null;
        mFloatValue = 0;
        mIntValue = 0;
        mDurationValue = null;
        mPeriodValue = null;
        mTimeValue = null;
        mRecurrence = null;
        mTrigger = trigger;
        mEnumValue = -1;
        mData = null;
    }

    /**
     * Two int arguments select this constructor instead of Value(int); for example, Value(2004, 3)
     * stores the enum 3, whereas Value(3) stores the integer 3 with kind 2013.
     */
    Value(int kind, int enumValue) 
    {
        mKind = kind;
        mStringValue = null;
        mFloatValue = 0;
        mIntValue = 0;
        mDurationValue = null;
        mPeriodValue = null;
        mTimeValue =null;
        mRecurrence = null;
        mTrigger = null;
        mEnumValue = enumValue;
        mData = null;
    }

    int kind() { return mKind; }
    String stringValue() { return mStringValue; }
    int intValue() { return mIntValue; }
    float floatValue() { return mFloatValue; }
    Duration durationValue() { return mDurationValue; }
    Period periodValue() { return mPeriodValue; }
    Time timeValue() { return mTimeValue; }
    RepeatRule recurrence() { return mRecurrence; }
    Trigger triggerValue() { return mTrigger; }
    int enumValue() { return mEnumValue; }
    
    /** Parse the string and create a Value object of the correct type
     */
    static Value valueFromString(int kind, String str) 
        throws InvalidFormatException
    {
        // Rejects null up front, so every kind fails the same way instead of depending on which
        // parser receives it.
        if (str == null) {
            throw new NullPointerException();
        }

        Value value = null;
        Property prop = null;
        List params = new ArrayList();

        switch (kind) {
            case 2003:
                RepeatRule rrule = 
                    new RepeatRule();
                rrule.parse(str);
                value = new Value(rrule);
                break;

            case 2004:
            case 2007:
            case 2018:
            case 2022:
            case 2027:
                // CalConstants.valueToEnum turns the text into an enum number for the given kind,
                // and toString turns it back with enumToValue.
                value = new Value(kind, CalConstants.valueToEnum(kind, str));
                break;

            case 2005:
            case 2009:
            case 2015:
            case 2021:
                value = new Value(kind, str);
                break;

            case 2006:
                value = new Value(2006, Period.calPeriodFromString(str));
                break;

            case 2010:
            case 2014:
            case 2024:
            case 2026:
                value = new Value(kind, Time.calTimeFromString(str, null));
                break;

            case 2011:
                Duration dur = Duration.durationFromString(str);
                value = new Value(dur);
                break; 

            // The order matters: Period is tried first, and only an InvalidFormatException from it
            // falls back to Time. If the Time parse also fails, its exception reaches the caller.
            case 2012:
                // Either a period or a single time
                try {
                    value = new Value(kind, Period.calPeriodFromString(str));
                }
                catch (InvalidFormatException ife) {
                    value = new Value(kind, Time.calTimeFromString(str, null));
                }
                break;

            case 2013:
                // A non-numeric string such as "abc" throws NumberFormatException, which is
                // unchecked and not the declared InvalidFormatException; the float case at 2019
                // behaves the same way.
                value = new Value(Integer.parseInt(str));
                break;

            case 2016:
                value = new Value(Trigger.triggerFromString(str));
                break;

            case 2019:
                value = new Value(Float.parseFloat(str));
                break;

            // Any kind code not listed is kept as plain text under kind 2009, so a call with kind
            // 9999 and text "x" returns a Value whose kind() is 2009, not 9999.
            default:
                value = new Value(2009, str);
                break;
        }

        if (value != null) {
            return value;
        }

        throw new InvalidFormatException("Unsupported value type " + kind);
    }

    /** 
     * @return A String representing the value in ICAL format.
     */
    public String toString() 
    {
        // The case groups match those in valueFromString, so a parsed value renders through the
        // same field it was stored in.
        switch (mKind) {
            case 2003:
                return mRecurrence.toString();

            case 2004:
            case 2007:
            case 2018:
            case 2022:
            case 2027:
                return CalConstants.enumToValue(mEnumValue);

            case 2005:
            case 2009:
            case 2015:
            case 2021:
                return mStringValue;

            case 2006:
                return mPeriodValue.toString();

            case 2010:
            case 2014:
            case 2024:
            case 2026:
                return mTimeValue.toString();

            case 2011:
                return mDurationValue.toString();

            case 2012:
                // A value built from a Time has a null period, and one built from a Period has a
                // null time, so checking the time first selects whichever was filled.
                if (mTimeValue != null) {
                    return mTimeValue.toString();
                }
                else {
                    return mPeriodValue.toString();
                }

            case 2013:
                return Integer.toString(mIntValue);

            case 2016:
                return mTrigger.toString();

            case 2019:
                return String.valueOf(mFloatValue);

            // A value built directly with a kind outside these cases renders as null, and the
            // assertion fails only when assertions are enabled.
            default:
                assert(false);
                return null;
        }
    }

    public boolean equals(Object object) 
    {
        if (object == null || ! (object instanceof Value)) {
            return false;
        }

        Value value = (Value) object;
        if (value.mKind != mKind) {
            return false;
        }

        // Only kinds 2004 and 2007 compare enum numbers directly; the other enum kinds (2018,
        // 2022, 2027), as well as 2021 and the time and period kinds, reach the default and are
        // compared by their rendered text.
        switch (value.mKind) {
            case 2004:
            case 2007:
                return (value.mEnumValue == mEnumValue);

            case 2005:
            case 2009:
            case 2015:
                // Case-sensitive match
                return (value.mStringValue.equals(mStringValue));

            case 2011:
                return (value.mDurationValue.equals(mDurationValue));

            case 2013:
                return (value.mIntValue == mIntValue);

            case 2016:
                return (value.mTrigger.equals(mTrigger));

            case 2019:
                return (value.mFloatValue == mFloatValue);

            // Two values are equal here when their iCal renderings match, even if the underlying
            // objects differ.
            default:
                // Compare the string renderings
                return value.toString().equals(this.toString());
        }
    }
}
