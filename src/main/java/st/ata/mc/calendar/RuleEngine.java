package st.ata.mc.calendar;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

class RuleEngine implements RecurrenceIterator
{
    private SetPositionFilter mSetPositionFilter = null;

    private TimeWheel [] mWheel = new TimeWheel [MAX_WHEELS];

    private Calendar mFloatingDTStart = null;    
    private TimeZone mZone = null;
    private Calendar mUntilZ = null;

    private Calendar mWheelReading = null;

    private int mMaxCount = -1;
    private int mCurrentCount = 0;

    private int mFreqWheel = -1;
    private int mWeekStart = Calendar.MONDAY;

    private boolean mReachedRuleEnd = true;
    private boolean mPopFlag = false;
    private boolean mRewound = true;
    private boolean mFirstReading;
    private boolean mFirstWheelReading;

    private static final int MAX_SAFE_LIMIT = 4000; //safe upper limits
    private int mSafeMaxEmptySetLimit = MAX_SAFE_LIMIT;
    private int mSafeMaxEmptyReadingLimit = MAX_SAFE_LIMIT;
    private int mSafeMaxSetSizeLimit = MAX_SAFE_LIMIT;

    private boolean mInitialized = false;

    private boolean mUsingDefaultDay = false;
    private boolean mUsingDefaultMonthDay = false;
    private boolean mUsingDefaultMonth = false;

    //storing copies so that it can be used to recalculate other depending rules
    private int [] mByDayDescriptionSet = null;
    private int [][] mByDayOrdinalDescriptionSet = null;

    private boolean mIncludeDTSTART = true;
    

    private static final int NOWHEEL = -1;

    //wheel numbers
    private static final int
        YEAR = 0, 
        MONTH = 1, 
        WEEK = 2, 
        YEARDAY = 3, 
        MONTHDAY = 4, 
        DAY = 5, 
        HOUR = 6, 
        MINUTE = 7, 
        SECOND = 8,
        MAX_WHEELS = 9      //wheel maximum            
        ;
    
    //frequencies
    public static final int 
        YEARLY = YEAR, 
        MONTHLY = MONTH, 
        WEEKLY = WEEK, 
        DAILY = MONTHDAY, 
        HOURLY = HOUR, 
        MINUTELY = MINUTE, 
        SECONDLY = SECOND
        ;


    /**
     * Copies the date and time fields into a new calendar in calZone with ISO week rules.
     * Wall-clock fields carry across unchanged, so the result shows the same local time in a
     * different zone.
     */
    private static Calendar getNewCalendar (Calendar reference, 
        TimeZone calZone, int weekStart) {
        Calendar newCal = (Calendar) ((Calendar)reference).clone();
        newCal.clear();
        newCal.setTimeZone (calZone);
        newCal.setMinimalDaysInFirstWeek (4); //ISO 8601 week numbering
        newCal.setFirstDayOfWeek (weekStart);

        newCal.set (Calendar.YEAR, ((Calendar)reference).get (Calendar.YEAR));
        newCal.set (Calendar.MONTH, ((Calendar)reference).get (Calendar.MONTH));
        newCal.set (Calendar.DAY_OF_MONTH, ((Calendar)reference).get 
            (Calendar.DAY_OF_MONTH));

        newCal.set (Calendar.HOUR_OF_DAY, ((Calendar)reference).get 
            (Calendar.HOUR_OF_DAY));
        newCal.set (Calendar.MINUTE, ((Calendar)reference).get 
            (Calendar.MINUTE));
        newCal.set (Calendar.SECOND, ((Calendar)reference).get 
            (Calendar.SECOND));
        newCal.set (Calendar.MILLISECOND, 0); //iCalendar doesn't specify millis
        return newCal;
    }
    
    private void precheckFREQ() {
        if (mFreqWheel == NOWHEEL) //check if freqwheel is set
            throw new IllegalArgumentException ("You must first set" +
            " the FREQuency");
    }

    private void precheckDTSTART() {
        if (mFloatingDTStart == null) //check if dtstart is set
          throw new IllegalArgumentException ("You must first set DTSTART");
    }

    private void precheckDTSTARTandFREQ() {
        precheckDTSTART();
        precheckFREQ();
    }


    /**
     * Limits below MAX_SAFE_LIMIT are raised to it, so these setters can only raise the guard.
     */
    public void setMaximumEmptyReadingLimit (int limit) {
        mSafeMaxEmptyReadingLimit = (limit>MAX_SAFE_LIMIT) ? limit : MAX_SAFE_LIMIT;
        rewind();
    }

    public void setMaximumEmptySetLimit (int limit) {
        mSafeMaxEmptySetLimit = (limit>MAX_SAFE_LIMIT) ? limit : MAX_SAFE_LIMIT;
        rewind();
    }

    public void setMaximumSetSizeLimit (int limit) {
        mSafeMaxSetSizeLimit = (limit>MAX_SAFE_LIMIT) ? limit : MAX_SAFE_LIMIT;
        rewind();
    }

    public void setByMonth (int [] descriptionSet) {

        precheckDTSTARTandFREQ(); //check if dtstart & freq are set

        //if our freq is monthly, don't accept BYMONTH
        if (mFreqWheel == MONTH) 
            throw new IllegalArgumentException ("Can't have BYMONTH" +
            " when FREQ is MONTHLY");
        
        //stuff the array with bymonthly elements
        mWheel [MONTH] = new ByMonthWheel (descriptionSet, mFloatingDTStart);

        //if we have a default month wheel, remove it.
        if (mUsingDefaultMonth == true) 
            mUsingDefaultMonth = false;

        
        // Once a BYMONTH exists, ordinal weekdays that were kept for the yearly case are rebuilt
        // to count within the month.
        if (descriptionSet != null && mWheel[DAY] != null && 
            mByDayOrdinalDescriptionSet != null && mByDayDescriptionSet != null) {
            mWheel [DAY] = new ByDayWheel_InMonth (mByDayDescriptionSet, 
                mByDayOrdinalDescriptionSet, mFloatingDTStart);
        }
        rewind();
    }




    /**
     * BYWEEKNO is accepted only with a yearly frequency.
     */
    public void setByWeekNo (int [] descriptionSet) {

        precheckDTSTARTandFREQ(); //check if dtstart & freq are set

        //if our freq is not yearly, don't accept BYWEEKNO
        if (mFreqWheel != YEAR)
            throw new IllegalArgumentException ("Can't have BYWEEKNO" +
            " when FREQ is not YEARLY");

        //stuff the array with byweekly elements
        mWheel [WEEK] = new ByWeekNoWheel_InYear (descriptionSet, 
            mFloatingDTStart);

        rewind();
    }

    /**
     * A year-day selects month and day by itself, so the default month, month-day and day wheels
     * would over-constrain the result. Dropping the default month makes ordinal weekdays count
     * within the year again.
     */
    public void setByYearDay (int [] descriptionSet) {

		precheckDTSTARTandFREQ(); //check if dtstart & freq are set
    	
        //stuff the array with byyearday elements
        mWheel [YEARDAY] = new ByYearDayWheel (descriptionSet, mFloatingDTStart);
        
        //get rid of default day,month,month-day wheels as they won't be valid
        if (mUsingDefaultDay == true) {
            mWheel [DAY] = null;
            mUsingDefaultDay = false;
        }
        if (mUsingDefaultMonthDay == true) {
            mWheel [MONTHDAY] = null;
            mUsingDefaultMonthDay = false;
        }
        if (mUsingDefaultMonth == true) {
            mWheel [MONTH] = null;
            mUsingDefaultMonth = false;
            // A day wheel with stored ordinals is rebuilt here to count within the year again.
            if (mWheel [DAY] != null && mByDayOrdinalDescriptionSet != null &&
                mByDayDescriptionSet != null) {
                mWheel [DAY] = new ByDayWheel_InYear (mByDayDescriptionSet, 
                    mByDayOrdinalDescriptionSet, mFloatingDTStart);
            }
        }
        rewind();
    }
    
    /**
     * Only the default day wheel is removed. An explicit BYDAY stays and both constraints apply.
     */
    public void setByMonthDay (int [] descriptionSet) {

        precheckDTSTARTandFREQ(); //check if dtstart & freq are set

        //if our freq is daily, don't accept BYMONTHDAY
        if (mFreqWheel == DAILY) 
            throw new IllegalArgumentException ("Can't have BYMONTHDAY" +
            " when FREQ is DAILY");

        //stuff the array with bymonthday elements
        mWheel [MONTHDAY] = new ByMonthDayWheel (descriptionSet, 
            mFloatingDTStart);
    
        //if we have a default day wheel, remove it.
        if (mUsingDefaultDay == true) {
            mWheel [DAY] = null;
            mUsingDefaultDay = false;
        }

        //if we have a default month-day wheel, remove it.
        if (mUsingDefaultMonthDay == true) 
            mUsingDefaultMonthDay = false;
        rewind();
    }

    public void setByDay (int [] descriptionSet) {
        setByDay (descriptionSet, null);
    }


    /**
     * Ordinals count within the year only for a yearly rule without a month wheel. That case keeps
     * deep copies so a later BYMONTH or BYYEARDAY can rebuild the wheel. Ordinals count within the
     * month for a monthly rule or a yearly rule with a month wheel. Any other frequency ignores
     * the ordinals.
     */
    public void setByDay (int [] descriptionSet, int [][] ordinalDescriptionSet) {
        precheckDTSTARTandFREQ(); //check if dtstart & freq are set

        mByDayDescriptionSet = null;
        mByDayOrdinalDescriptionSet = null;

        if (ordinalDescriptionSet != null) {
            if (mFreqWheel == YEAR) {
                if (mWheel [MONTH] == null) {
                    mWheel [DAY] = new ByDayWheel_InYear (descriptionSet, ordinalDescriptionSet, mFloatingDTStart);
                    mByDayDescriptionSet = (int []) descriptionSet.clone();
                    mByDayOrdinalDescriptionSet = (int [][]) ordinalDescriptionSet.clone();
                    for (int i = 0; i < mByDayOrdinalDescriptionSet.length; i++) {
                        mByDayOrdinalDescriptionSet [i] = (ordinalDescriptionSet [i] != null) 
                            ? (int []) ordinalDescriptionSet [i].clone() 
                            : null;
                    }
                } else {
                    mWheel [DAY] = new ByDayWheel_InMonth (descriptionSet, ordinalDescriptionSet, mFloatingDTStart);
                }
            } else if (mFreqWheel == MONTH) {
                mWheel [DAY] = new ByDayWheel_InMonth (descriptionSet, ordinalDescriptionSet, mFloatingDTStart);
            } else { // its a normal one
                mWheel [DAY] = new ByDayWheel (descriptionSet, mFloatingDTStart);
            }
        } else {
            mWheel [DAY] = new ByDayWheel (descriptionSet, mFloatingDTStart);
        }
        
        
        if (mUsingDefaultDay != false) 
            mUsingDefaultDay = false;
        
        // An explicit BYDAY replaces the month-day wheel defaulted from DTSTART, which would
        // otherwise allow only that one date.
        if (mUsingDefaultMonthDay == true) {
            mWheel [MONTHDAY] = null;
            mUsingDefaultMonthDay = false;
        }
        rewind();
    }
    

    
    public void setByHour (int [] descriptionSet) {

        precheckDTSTARTandFREQ(); //check if dtstart & freq are set

        //if our freq is hourly, don't accept BYHOUR
        if (mFreqWheel == HOURLY) 
            throw new IllegalArgumentException ("Can't have BYHOUR" +
            " when FREQ is HOURLY");

        mWheel [HOUR] = new ByHourWheel (descriptionSet,
            mFloatingDTStart);

        rewind();
    }

    public void setByMinute (int [] descriptionSet) {

        precheckDTSTARTandFREQ(); //check if dtstart & freq are set

        //if our freq is minutely, don't accept BYMINUTE
        if (mFreqWheel == MINUTELY) 
            throw new IllegalArgumentException ("Can't have BYMINUTE" +
            " when FREQ is MINUTELY");

        mWheel [MINUTE] = new ByMinuteWheel (descriptionSet,
            mFloatingDTStart);

        rewind();
    }

      public void setBySecond (int [] descriptionSet) {
        precheckDTSTARTandFREQ(); //check if dtstart & freq are set

        if (mFreqWheel == SECONDLY) 
            throw new IllegalArgumentException ("Can't have BYSECOND" +
            " when FREQ is SECONDLY");

        mWheel [SECOND] = new BySecondWheel (descriptionSet, 
            mFloatingDTStart);

        rewind();
    }

    public void setBySetPosition (int [] positionDescriptionSet) {
        //create a set-position filter
        mSetPositionFilter = new SetPositionFilter (positionDescriptionSet);
        rewind();
    }

    /**
     * Changes the week start on the stored calendars as well. Week-based wheels read
     * getFirstDayOfWeek from the reading itself.
     */
    public void setWeekStart (int weekStart) {
        mWeekStart = weekStart;
        if (mUntilZ != null) {
        	mUntilZ.setFirstDayOfWeek (mWeekStart);
        }

        if (mFloatingDTStart != null) {
            mFloatingDTStart.setFirstDayOfWeek (mWeekStart);
        }

        rewind();
    }

    /**
     * Wheels run on a floating UTC copy, which keeps field arithmetic free of daylight-saving
     * jumps. The original zone is kept for output. clear() drops every wheel except the frequency
     * wheel, because the by-wheels captured the old DTSTART.
     */
    public void setStartDateTime (Calendar dtstart) {

        mZone = (TimeZone) dtstart.getTimeZone();

        mFloatingDTStart = getNewCalendar (dtstart, 
            TimeZone.getTimeZone ("UTC"), mWeekStart); 
        
        clear();
    }

    /**
     * Values of zero or below become 1. Setting a count drops any UNTIL.
     */
    public void setCount (int maxCount) {
        mMaxCount = (maxCount > 0) ? maxCount : 1;
        mUntilZ = null;
        rewind();
    }

    /**
     * Needs DTSTART. An UNTIL earlier than the start is clamped to the start, and that branch
     * keeps any existing count and does not rewind. Otherwise UNTIL replaces COUNT.
     */
    public void setUntilDateTime (Calendar until) {
        precheckDTSTART();

        Calendar dtstart_parallel = getNewCalendar (
            mFloatingDTStart, 
            mZone, 
            mWeekStart
        );

        //makes no sense to set until if it is less than start!!
        if (dtstart_parallel.after (until)) {
            mUntilZ = (Calendar) dtstart_parallel.clone();
        } else {
            mUntilZ = (Calendar) until.clone();

            mUntilZ.set (Calendar.MILLISECOND, 0); //spec. doesn't specify millis

            mMaxCount = -1;

            rewind();
        }
    }

    public RuleEngine() {        
        clear();

        includeImplicitDTSTART();
    }


    public RuleEngine (Calendar dtstart) {
        this();
        setStartDateTime (dtstart);
    }

    public RuleEngine (Calendar dtstart, int unit, int interval) {
        this (dtstart);
        setFrequency (unit, interval);
    }


    public RuleEngine (Calendar dtstart, int unit) {
        this (dtstart);
        setFrequency (unit);
    }

    //issues default wheels for every level below the frequency (cases fall through)
    private void initializeOnce() {
        switch (mFreqWheel) {
            case YEAR:
                if (mWheel [MONTH] == null && mWheel [YEARDAY] == null) {
                    // The default month wheel is flagged so that a later BYYEARDAY can remove it
                    // again.
                    setByMonth (null);
                    mUsingDefaultMonth = true;
                }

            case MONTH:
                if (mWheel [YEARDAY] == null && mWheel [MONTHDAY] == null &&
                    mWheel [DAY] == null) {
                    setByMonthDay (null);
                    mUsingDefaultMonthDay = true;
                }

            case WEEK:
                if (mWheel [YEARDAY] == null && mWheel [MONTHDAY] == null &&
                    mWheel [DAY] == null) {
                    setByDay (null);
                    mUsingDefaultDay = true;
                }

            case DAILY:
                // The remaining setters run precheckDTSTARTandFREQ. initializeOnce is reached only
                // after getNextReading has run that check.
                if (mWheel [HOUR] == null) setByHour (null);

            case HOURLY:
                if (mWheel [MINUTE] == null) setByMinute (null);

            case MINUTELY:
                if (mWheel [SECOND] == null) setBySecond (null);

            case SECONDLY:
                break;
        }

        rewind();
        mInitialized = true;
    }

    /**
     * Counters and the end flag are reset only after the end has been reached. A rewind partway
     * through keeps mCurrentCount and leaves mRewound unchanged, and it restarts the wheel reading
     * from DTSTART.
     */
    public void rewind() {
        if (mReachedRuleEnd) {
            mReachedRuleEnd = false;
            mCurrentCount = 0;
            mRewound = true;
        }
        
        mPopFlag = false;

        // With BYSETPOS present, the starting reading is moved back to the start of its frequency
        // period so that positions count from the first element of that period.
        if (mFloatingDTStart != null && mFreqWheel != NOWHEEL) {
            mWheelReading = (Calendar) mFloatingDTStart.clone();
            if (mSetPositionFilter != null) {
                ((FrequencyWheel)mWheel [mFreqWheel]).doPreprocessing (mWheelReading);
                mSetPositionFilter.clear();
            }
        }
        
        for (int i=0; i<mWheel.length; i++)
            if (mWheel[i] != null) mWheel[i].cancelTurn() ;
    }



    public boolean endReached() {
        return mReachedRuleEnd;
    }

    public void includeImplicitDTSTART() {
        mIncludeDTSTART = true;
        rewind();
    }

    public void excludeImplicitDTSTART() {
        mIncludeDTSTART = false;
        rewind();
    }



    /**
     * With implicit DTSTART, the first call after a rewind returns DTSTART itself. The second call
     * drops a generated reading that equals DTSTART so it is not returned twice, and it undoes
     * that reading's count.
     */
    public Calendar getNextRecurrence() {
        if (mIncludeDTSTART) {
            if (mRewound) {
                mRewound = false;
                mFirstReading = true;

                return processDate (mFloatingDTStart);
            } else if (mFirstReading) {
                Calendar actual = null;

                mFirstReading = false;
                actual = getNextReading();
                if (actual == null) return actual;

                //if the reading is the same as the actual dtstart (which was bec of 
                //implicit addition) then ignore it.
                if (!actual.equals (getNewCalendar (mFloatingDTStart, 
                    mZone, mWeekStart))) return actual;
                else mCurrentCount--;
            }
        }

        return getNextReading();
    }




    private Calendar getNextReading() {
        if (mReachedRuleEnd) return null; //send a null if the ends have been reached

        if (!mInitialized) {
            precheckDTSTARTandFREQ(); //check if dtstart & freq are set

            //now that dtstart is set, run all default set initializers, 
            //so that sublimiting can know which options are available
            initializeOnce();
        }

        if (mSetPositionFilter == null) {
            //no set-position!
            nextWheelReading();

            return processDate (mWheelReading);
        } else {
            // Set-position mode collects every reading of one frequency period before picking
            // positions. A reading that starts a new period ends the set and is kept as the first
            // member of the next set.
            int tmpEndLimit = mSafeMaxEmptySetLimit;

            while (true) {
                int tmpSetSizeLimit = mSafeMaxSetSizeLimit;

                while (mPopFlag == false) {
                    nextWheelReading();
                    if (mWheel [mFreqWheel].isNewReading() == false) {
                        mSetPositionFilter.add (mWheelReading);

                        tmpSetSizeLimit--;
                        if(tmpSetSizeLimit<0) {
                            throw new IllegalArgumentException ("Malformed Rule!" +
                            " Exceeded the maximum set size limit of " +
                            mSafeMaxSetSizeLimit);
                        }
                    } else {
                        mPopFlag = true;
                    }
                }

                Calendar n = mSetPositionFilter.getNextRecurrence();
                
                // When the positions of a set are used up, the set is restarted with only the
                // reading that opened the next period. mPopFlag is cleared so the following call
                // gathers the rest of that period.
                if (mSetPositionFilter.hasNext() == false) {
                    mPopFlag = false;
                    mSetPositionFilter.clear();
                    mSetPositionFilter.add (mWheelReading);
                }
                
                if (n != null) {
                    //skip readings before DTSTART
                    if (n.before(mFloatingDTStart)) continue;
                    
                    return processDate (n);
                } else {
                    // The empty-set counter is only decremented here, so sets that yield no
                    // position repeatedly end in an exception rather than an endless loop.
                    tmpEndLimit--;
                    if(tmpEndLimit<0) {
                        throw new IllegalArgumentException ("Malformed Rule!" +
                        " Exceeded maximum consecutive empty-set limit of "+
                        mSafeMaxEmptySetLimit);
                    }
                }
            }
        }
    }


/**
 * Checks a reading against every wheel above depth. If a lower wheel's addition rolled a higher
 * field, for example day 31 added into the next month, the higher wheel must reselect, so the
 * reading is rejected.
 */
private boolean isReadingValid (Calendar newReading, int depth) {
    //a reading is invalid if any higher wheel's value has changed
    for (int d = depth-1; d >= 0; d--) {
        if (mWheel [d] != null && mWheel [d].hasChanged (newReading))
            return false;
    }
    return true;
}

/**
 * Reads wheels from YEAR down to SECOND, feeding each reading to the next wheel. On a rejected
 * reading it asks the nearest non-null higher wheel to turn and resumes from that wheel. Every
 * rejection counts against mSafeMaxEmptyReadingLimit, so a rule that can never match throws
 * instead of looping forever.
 */
private void nextWheelReading() {
    boolean turnFlag = false;
    
    int i = 0;
    Calendar reading = mWheelReading;
    int tmpEmptyReadingLimit = mSafeMaxEmptyReadingLimit;

    while (i < mWheel.length) {
        if (mWheel [i] == null) {
            i++; continue;
        }

        //turn requesting wheel
        if (turnFlag) { 
            mWheel [i].turn();
            turnFlag = false;
        } 

        //acquire reading
        Calendar newReading = mWheel [i].getReading (reading);
        if (isReadingValid (newReading, i)) {
            //Reading valid, get the next one            
            reading = newReading;
            i++;
        } else {
            //reading invalid, return to get new one
            tmpEmptyReadingLimit--;
            if (tmpEmptyReadingLimit < 0) {
                throw new IllegalArgumentException ("Malformed Rule!" +
                " Exceeded maximum empty reading limit of "+
                mSafeMaxEmptyReadingLimit );
            }

            //request previous wheel to turn
            turnFlag = true;
                    
            i = getPreviousWheel (i);

            continue;
        }
    }

    // Once all wheels accept, i equals mWheel.length, so this turns the lowest non-null wheel. The
    // next call then starts one step past the reading just produced.
    mWheel [getPreviousWheel (i)].turn();

    mWheelReading = reading;
}

/**
 * Returns the nearest lower index holding a wheel, or -1 when none exists. Callers rely on at
 * least the frequency wheel being present above any index they pass in.
 */
private int getPreviousWheel (int index) {
    int i = index - 1;
    while (i >= 0) {
        if (mWheel [i] != null) return i;
        i--;
    } return i;
}

private Calendar processDate (Calendar reading2Process) {
    Calendar readingInZone = getNewCalendar (reading2Process, mZone, mWeekStart);

    //checking until
    if (mUntilZ != null && readingInZone.after (mUntilZ)) {
        mReachedRuleEnd = true;
        return null;
    } else {
        //handle count
        return processCount (readingInZone);
    }
}

private Calendar processCount (Calendar readingInZone) {

    if (mMaxCount > 0 && mReachedRuleEnd == false) {
        mCurrentCount++;
        if (mCurrentCount > mMaxCount) {
            mReachedRuleEnd = true;
            return null;
        } else
            return readingInZone;
    } else {
        return readingInZone;
    }
}


    public void clear() {
        mSetPositionFilter = null;
        for (int i=0; i<MAX_WHEELS; i++) {
            if (i != mFreqWheel) mWheel [i] = null;
        }
        //maintain freqwheel
        mInitialized = false;

        mUsingDefaultDay = false;
        mUsingDefaultMonth = false;
        mUsingDefaultMonthDay = false;

        mWheelReading = null;

        mUntilZ = null;
        mMaxCount = -1;
        
        rewind();
    }



    public void setFrequency (int unit) {
    	setFrequency (unit, 1);
    }

    /**
     * Each branch clears first, so every by-rule, UNTIL and COUNT is dropped. DAILY maps to the
     * MONTHDAY wheel slot.
     */
    public void setFrequency (int unit, int interval) {
        switch (unit) {
            case YEARLY:    
                clear(); //yearly Frequency
                mFreqWheel = YEAR;
                mWheel [mFreqWheel] = new YearlyWheel (interval);
                break;
        
            case MONTHLY:    
                clear(); //monthly Frequency
                mFreqWheel = MONTH;
                mWheel [mFreqWheel] = new MonthlyWheel (interval);
                break;

            case WEEKLY:    
                clear(); //Weekly Frequency
                mFreqWheel = WEEK;
                mWheel [mFreqWheel] = new WeeklyWheel (interval);
                break;

            case DAILY:
                clear(); //daily Frequency
                mFreqWheel = MONTHDAY;
                mWheel [mFreqWheel] = new DailyWheel (interval);
                break;

            case HOURLY:
                clear(); //hourly Frequency
                mFreqWheel = HOUR;
                mWheel [mFreqWheel] = new HourlyWheel (interval);
                break;

            case MINUTELY:
                clear(); //minutely Frequency
                mFreqWheel = MINUTE;
                mWheel [mFreqWheel] = new MinutelyWheel (interval);
                break;

            case SECONDLY:    
                clear(); //Secondly Frequency
                mFreqWheel = SECOND;
                mWheel [mFreqWheel] = new SecondlyWheel (interval);
                break;

            default:
                throw new IllegalArgumentException ("Unknown frequency unit");
        }
        rewind();        
    }

        
    ////////////////////////////////////// nested classes //////////////////////////////////////

    private static interface TimeWheel {
        public Calendar getReading (Calendar previous);
        public boolean isNewReading();
        public boolean hasChanged (Calendar test);
        public void turn();
        public void cancelTurn();
    }


    /**
     * Advances its field by mInterval on each turn, after resetting the smaller fields to the
     * start of the period. A negative interval becomes 1, while zero is kept as given.
     */
    private static abstract class FrequencyWheel implements TimeWheel {

        private final int mInterval; //interval
        private final int mFrequencyUnit;

        private int mCurrent;
        private boolean mTurnFlag = false;
        private boolean mNewReadingFlag = false;

        public FrequencyWheel (int frequencyUnit, int interval) {
            mFrequencyUnit = frequencyUnit;
            mInterval = (interval < 0) ? 1 : interval;
        }

        public void turn() {
            mTurnFlag = true;
        }

        public void cancelTurn() {
            mTurnFlag = false;
        }

        public boolean hasChanged (Calendar test) {
            return ( mCurrent != test.get (mFrequencyUnit) );
        }

        public abstract void doPreprocessing (Calendar reading);
        
        public Calendar getReading (Calendar previousReading) {

            // mCurrent records the incoming field value so that hasChanged can spot a carry caused
            // by lower wheels.
            mCurrent = previousReading.get (mFrequencyUnit);

            Calendar reading = (Calendar) previousReading.clone();
            mNewReadingFlag = false;

            if (mTurnFlag) {

                //a turn was requested, so this is a new reading
                mNewReadingFlag = true;

                doPreprocessing (reading); //resets the lesser fields
                reading.add (mFrequencyUnit, mInterval);

                mCurrent = reading.get (mFrequencyUnit);

                //cancel turn request as it is received
                cancelTurn();
            }
            return reading;
        }

        public final boolean isNewReading() {
            boolean ret = mNewReadingFlag;
            mNewReadingFlag = false;
            return ret;
        }
    }




    private static class YearlyWheel extends FrequencyWheel {

        YearlyWheel (int interval) {
            super (Calendar.YEAR, interval);
        }

        public void doPreprocessing (Calendar reading) {
            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);
            reading.set (Calendar.MINUTE, 0);
            reading.set (Calendar.HOUR_OF_DAY, 0);
            // Uses the lowest day and month, 1 and 0, so that adding a year never overflows the
            // day field, for example from February 29.
            reading.set (Calendar.DAY_OF_MONTH, 1); //nb: 1 unlike others
            reading.set (Calendar.MONTH, 0); //this is the LEAST val of month
            
            //no need to set year! this one will be increased
        }
    }



    private static class MonthlyWheel extends FrequencyWheel {

        MonthlyWheel (int interval) {
            super (Calendar.MONTH, interval);
        }

        public void doPreprocessing (Calendar reading) {
            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);
            reading.set (Calendar.MINUTE, 0);
            reading.set (Calendar.HOUR_OF_DAY, 0);
            reading.set (Calendar.DAY_OF_MONTH, 1); //nb: 1 unlike others

            //no need to set month or year! these will be decided by addition by adding
        }
    }


    private static class WeeklyWheel extends FrequencyWheel {

        WeeklyWheel (int interval) {
            super (Calendar.WEEK_OF_YEAR, interval);
        }

        public void doPreprocessing (Calendar reading) {
            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);
            reading.set (Calendar.MINUTE, 0);
            reading.set (Calendar.HOUR_OF_DAY, 0);

            //decrease date until current day of week equals week start

            int cw = reading.get (Calendar.DAY_OF_WEEK);
            int wkSt = reading.getFirstDayOfWeek();
            // Steps back to the week start. With Sunday = 1, Monday as the week start and
            // Wednesday = 4, this gives (7 + 4 - 2) % 7 = 2 days back.
            int modulo = (reading.getMaximum (Calendar.DAY_OF_WEEK) -
                reading.getMinimum (Calendar.DAY_OF_WEEK)) + 1;
            reading.add (Calendar.DAY_OF_MONTH, -((modulo + cw - wkSt)%modulo));
        }
    }
        

    
    private static class DailyWheel extends FrequencyWheel {

        DailyWheel (int interval) {
            super (Calendar.DAY_OF_MONTH, interval);
        }

        public void doPreprocessing (Calendar reading) {

            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);
            reading.set (Calendar.MINUTE, 0);
            reading.set (Calendar.HOUR_OF_DAY, 0);

            //no need to increase day! this will be done by addition
            //no need to set month or year! these will be decided by addition by adding
        }
    }

    private static class HourlyWheel extends FrequencyWheel {

        HourlyWheel (int interval) {
            super (Calendar.HOUR_OF_DAY, interval);
        }

        public void doPreprocessing (Calendar reading) {

            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);
            reading.set (Calendar.MINUTE, 0);

            //no need to increase hour! this will be done by addition
            //no need to set day, month or year! these will be decided by addition by adding
        }
    }
    
    

    private static class MinutelyWheel extends FrequencyWheel {

        MinutelyWheel (int interval) {
            super (Calendar.MINUTE, interval);
        }

        public void doPreprocessing (Calendar reading) {
            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);

            //no need to increase minute! this will be done by addition
            //no need to set hour, day, month or year! these will be decided by addition by adding
        }
    }

    private static class SecondlyWheel extends FrequencyWheel {

        SecondlyWheel (int interval) {
            super (Calendar.SECOND, interval);
        }

        public void doPreprocessing (Calendar reading) {
            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);

            //no need to increase second! this will be done by addition
            //no need to set minute, hour, day, month or year! these will be decided by addition by adding
        }
    }


    private static abstract class BySetWheel implements TimeWheel {

        private int [] mDescriptionSet = null;
        protected boolean [] mFlags = null;
        private int mCurrentSetPos = 0;

        protected final int mElementUnit;
        private int mMaxNoOfElementsForCurrentDate = -1;

        protected final int MAX_SET_ELEMENT, MIN_SET_ELEMENT;

        private boolean mTurnFlag = false;
        private boolean mNewReadingFlag = false;

        protected BySetWheel (int elementUnit, int [] descriptionSet, Calendar dtstart) {

            mElementUnit = elementUnit;

            if (descriptionSet != null && descriptionSet.length > 0) {
                mDescriptionSet = (int []) descriptionSet.clone();
            } else {
                //if no set is explicitly given, use dts value
                mDescriptionSet = new int [] {dtstart.get(mElementUnit)};
            }

            //memorize minimun and maximum set elements
            MAX_SET_ELEMENT = dtstart.getMaximum (mElementUnit);
            MIN_SET_ELEMENT = dtstart.getMinimum (mElementUnit);

            mFlags = new boolean [MAX_SET_ELEMENT + 1 - MIN_SET_ELEMENT];
        }

        private void initialize (Calendar initial) {

            // Number of valid slots for the period this date falls in. For DAY_OF_MONTH in
            // February of a leap year, actual maximum 29 minus minimum 1 plus 1 gives 29. The
            // flags are rebuilt only when this count changes, which is how negative elements
            // follow the month length.
            int maxNoOfElementsForCurrentDate = initial.getActualMaximum (mElementUnit) + 
                    ( - MIN_SET_ELEMENT) + 1;

            if (mMaxNoOfElementsForCurrentDate != maxNoOfElementsForCurrentDate) {
                mMaxNoOfElementsForCurrentDate = maxNoOfElementsForCurrentDate;
                                
                for (int i = 0; i < mFlags.length; i++)
                    mFlags [i] = false;

                for (int i = 0; i < mDescriptionSet.length ; i++) {
                    if (mDescriptionSet [i] < 0) {
                        // Negative elements count back from the end of the period. In a 31-day
                        // month, -1 gives 31 + 1 - 1 - 1 = 30, the slot for day 31.
                        int displacement = (mMaxNoOfElementsForCurrentDate + 1 + 
                            mDescriptionSet [i] ) - MIN_SET_ELEMENT;
                        // A displacement of 0 or less is dropped. So an element whose magnitude
                        // exceeds the period length selects nothing.
                        if (displacement > 0) mFlags [displacement] = true;
                    } else {
                        if (mDescriptionSet [i] >= MIN_SET_ELEMENT)
                            if (mDescriptionSet [i] <= mMaxNoOfElementsForCurrentDate)
                                //adjust displacement
                                mFlags [mDescriptionSet [i] - MIN_SET_ELEMENT] = true;
                    }
                }
            }
        }

        public final void turn() {
            mTurnFlag = true;
        }

        public final void cancelTurn() {
            mTurnFlag = false;
        }

        public boolean hasChanged (Calendar test) {
            // Reports a change when the field in the tested reading no longer equals the slot this
            // wheel last matched. This is how a lower wheel's carry into this field is detected.
            return ( mCurrentSetPos + MIN_SET_ELEMENT != test.get (mElementUnit) );
        }

        public Calendar getReading (Calendar previous) {
            Calendar reading = (Calendar) previous.clone();
            int displacement = 0;

            initialize (reading);
            
            this.mNewReadingFlag = false;
            
            //set current set-position to the matched pos.
            mCurrentSetPos = reading.get (mElementUnit) - MIN_SET_ELEMENT;

            // Walks forward through mFlags until a flagged slot is found with no pending turn; a
            // pending turn forces at least one step even when the current slot is flagged.
            // cancelTurn at the loop end clears it after the first step.
            for (int newSetPos = mCurrentSetPos; 
                !(mTurnFlag == false && mFlags [newSetPos] == true); ) {

                displacement ++;
                newSetPos++; 
                // Slot numbers at or past mMaxNoOfElementsForCurrentDate are outside this period.
                // The wheel advances the unit by the distance walked, which moves the date into
                // the next period, and then scanning restarts from slot 0.
                if (newSetPos >= mMaxNoOfElementsForCurrentDate) {
                    //overshot the current period, roll over into the next one

                    this.mNewReadingFlag = true;             
                    
                    doPreprocessing (reading);
                    reading.add (mElementUnit, displacement);
                    
                    displacement = 0;
                    
                    //re-initialize
                    initialize (reading);
                    //reset values
                    mCurrentSetPos = 0;
                    newSetPos = 0;
                }
                
                cancelTurn();
            }

            if (displacement > 0) {
                this.mNewReadingFlag = true;
                
                doPreprocessing (reading);
                
                reading.add (mElementUnit, displacement);
                mCurrentSetPos = reading.get (mElementUnit) - MIN_SET_ELEMENT;
            }
            
            return reading;
        }

        public final boolean isNewReading() {
            boolean ret = mNewReadingFlag;
            mNewReadingFlag = false;
            return ret;
        }

        protected abstract void doPreprocessing (Calendar reading);
    }
    
    private static class ByMonthWheel extends BySetWheel {

        ByMonthWheel (int [] descriptionSet, Calendar dtstart) {
            super (Calendar.MONTH, descriptionSet, dtstart);
        }

        protected void doPreprocessing (Calendar reading) {
            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);
            reading.set (Calendar.MINUTE, 0);
            reading.set (Calendar.HOUR_OF_DAY, 0);
            reading.set (Calendar.DAY_OF_MONTH, 1); //nb: 1 unlike others

            //no need to set month or year! these will be decided by addition by adding
        }
    }


    private static class ByWeekNoWheel_InYear extends BySetWheel {

        ByWeekNoWheel_InYear (int [] descriptionSet, Calendar dtstart) {
            super (Calendar.WEEK_OF_YEAR, descriptionSet, dtstart);
        }

        protected void doPreprocessing (Calendar reading) {
            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);
            reading.set (Calendar.MINUTE, 0);
            reading.set (Calendar.HOUR_OF_DAY, 0);

            //decrease date until current day of week equals week start
            int cw = reading.get (Calendar.DAY_OF_WEEK);
            int wkSt = reading.getFirstDayOfWeek();
            int modulo = (reading.getMaximum (Calendar.DAY_OF_WEEK) -
                reading.getMinimum (Calendar.DAY_OF_WEEK)) + 1;
            // Uses the same week-start alignment as WeeklyWheel. The example with Monday as week
            // start and Wednesday gives 2 days back.
            reading.add (Calendar.DAY_OF_MONTH, -((modulo + cw - wkSt)%modulo));
        }
    }


    private static class ByYearDayWheel extends BySetWheel {

        ByYearDayWheel (int [] descriptionSet,  Calendar dtstart) {
            super (Calendar.DAY_OF_YEAR, descriptionSet, dtstart);
        }

        protected void doPreprocessing (Calendar reading) {

            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);
            reading.set (Calendar.MINUTE, 0);
            reading.set (Calendar.HOUR_OF_DAY, 0);


            //no need to increase day! this will be done by addition
            //no need to set month or year! these will be decided by addition by adding
        }
    }




    private static class ByMonthDayWheel extends BySetWheel {

        ByMonthDayWheel (int [] descriptionSet, Calendar dtstart) {
            super (Calendar.DAY_OF_MONTH, descriptionSet, dtstart);
        }

        protected void doPreprocessing (Calendar reading) {

            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);
            reading.set (Calendar.MINUTE, 0);
            reading.set (Calendar.HOUR_OF_DAY, 0);

            //no need to increase day! this will be done by addition
            //no need to set month or year! these will be decided by addition by adding
        }
    }

    private static class ByHourWheel extends BySetWheel {

        ByHourWheel (int [] descriptionSet, Calendar dtstart) {
            super (Calendar.HOUR_OF_DAY, descriptionSet, dtstart);
        }

        protected void doPreprocessing (Calendar reading) {
            
            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);
            reading.set (Calendar.MINUTE, 0);


            //no need to increase hour! this will be done by addition
            //no need to set day, month or year! these will be decided by addition by adding
        }
    }


    private static class ByDayWheel extends BySetWheel {

        public ByDayWheel (int [] descriptionSet, Calendar dtstart) {
            super (Calendar.DAY_OF_WEEK, descriptionSet, dtstart);
        }

        protected void doPreprocessing (Calendar reading) {
            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);
            reading.set (Calendar.MINUTE, 0);
            reading.set (Calendar.HOUR_OF_DAY, 0);

            //no need to increase day! this will be done by addition
            //no need to set month or year! these will be decided by addition by adding
        }
    }

    private static class ByDayWheel_InYear extends ByDayWheel {

        private int [][] mOrdinalDescriptionSet = null;
        private int [] mOrdinalMaximas = null;
        private int mOldYear, mCurrentOrdinal;
        

        public ByDayWheel_InYear (int [] descriptionSet, int [][] yearlyOrdinals, Calendar dtstart) {
            super (descriptionSet, dtstart);
            
            int i;

            mOrdinalDescriptionSet = new int [MAX_SET_ELEMENT + 1 - MIN_SET_ELEMENT] [];

            if (yearlyOrdinals != null) {
                for (i = 0; i < yearlyOrdinals.length && i < descriptionSet.length; i++) {
                    int index = descriptionSet [i] - MIN_SET_ELEMENT;

                    if (index >= 0 && index < mOrdinalDescriptionSet.length &&
                        yearlyOrdinals [i] != null) {
                        mOrdinalDescriptionSet [index] = (int []) yearlyOrdinals [i].clone();
                    }
                }
            }
        }



        /**
         * A weekday that falls on the last day, or on day 365, of the year occurs 53 times. Every
         * other weekday occurs 52 times. The counts are recalculated only when the year changes.
         */
        private void calculateWeekDayMaximas (Calendar reading) {
            if (mOrdinalMaximas == null || mOldYear != reading.get (Calendar.YEAR)) {
                Calendar test = (Calendar) reading.clone();

                if (mOrdinalMaximas == null) { // always done once only
                    mOrdinalMaximas = new int [MAX_SET_ELEMENT + 1 - MIN_SET_ELEMENT];
                }

                final int leastMaxWeekOfYear = 52;
                
                // weekdays that occur 53 times in the year
                final int maxWeekOfYear = 53;
                
                // assume no weekday occurs 53 times.
                for (int i = 0; i < mOrdinalMaximas.length; i++) {
                    mOrdinalMaximas [i] = leastMaxWeekOfYear;
                }

                // for the first time, or if year has changed
                mOldYear = test.get (Calendar.YEAR);

                // set to last day of this year
                test.set (Calendar.DAY_OF_YEAR, test.getActualMaximum (Calendar.DAY_OF_YEAR));

                //mark this weekday as having 53 weeks
                mOrdinalMaximas [test.get (Calendar.DAY_OF_WEEK) - MIN_SET_ELEMENT]
                    = maxWeekOfYear;
                
                // set to the 365th day of this year
                test.set (Calendar.DAY_OF_YEAR, test.getLeastMaximum (Calendar.DAY_OF_YEAR));

                mOrdinalMaximas [test.get (Calendar.DAY_OF_WEEK) - MIN_SET_ELEMENT] 
                    = maxWeekOfYear;
            }
        }

        /**
         * Gives the nth occurrence of a weekday in the year. Days 1 to 7 give MIN_SET_ELEMENT, and
         * day 8 gives the next value.
         */
        private int getDayOfWeekInYear (Calendar test) {
            return ((test.get (Calendar.DAY_OF_YEAR) - 1) / 7) + MIN_SET_ELEMENT;
        }

        private boolean ordinalMatches (Calendar reading) {
            // get index to ordinal description index
            int ordinalSetIndex = reading.get (mElementUnit) - MIN_SET_ELEMENT;
            int readingOrdinal = getDayOfWeekInYear (reading);

            // if empty, accept all ordinals
            if (mOrdinalDescriptionSet [ordinalSetIndex] != null) {
                for (int i = 0; i < mOrdinalDescriptionSet [ordinalSetIndex].length; i++) {

                    int ordinal = mOrdinalDescriptionSet [ordinalSetIndex][i];
                    if (ordinal > 0) {
                        if (ordinal == readingOrdinal) return true;
                    } else if (ordinal == 0) {

                        // 0 means all ordinals
                        return true;
                    } else { // negative ordinals
                        calculateWeekDayMaximas (reading);

                        // Negative ordinals count from the year's last occurrence. For a weekday
                        // with 53 occurrences, -1 gives 53 + 1 - 1 = 53.
                        if (mOrdinalMaximas [ordinalSetIndex] + 1 + ordinal == readingOrdinal) {
                                // check negative offsets
                            return true;
                        }

                    } //end of <0 else
                } //iterate all ordinals

                // failed all the ordinals
                return false;
            } else {
                return true; //no ordinal restriction
            }
        }


        /**
         * Keeps turning the base weekday wheel until an occurrence with an allowed ordinal is
         * reached.
         */
        public Calendar getReading (Calendar c) {
            Calendar reading = c;

            while (true) {

                reading = super.getReading (reading);

                if (ordinalMatches (reading)) {
                    mCurrentOrdinal = getDayOfWeekInYear (reading);
                    break;
                }

                //super. call to turn is important as it changes reading readiness status
                super.turn();
            }
            return reading;
        }

        public boolean hasChanged (Calendar test) {
            if (super.hasChanged (test)) return true;

            if (mCurrentOrdinal != getDayOfWeekInYear (test)) return true;

            return false;
        }
    }






    private static class ByDayWheel_InMonth extends ByDayWheel {

        private int [][] mOrdinalDescriptionSet = null;
        private int [] mOrdinalMaximas = null;
        private int mOldMonth;
        private int mOldYear;
        private int mCurrentOrdinal;

        public ByDayWheel_InMonth (int [] descriptionSet, int [][] monthlyOrdinals, Calendar dtstart) {
            super (descriptionSet, dtstart);

            int i;

            mOrdinalDescriptionSet = new int [MAX_SET_ELEMENT + 1 - MIN_SET_ELEMENT] [];

            mOldMonth = dtstart.getMinimum (Calendar.MONTH) - 1;
            mOldYear = dtstart.getMinimum (Calendar.YEAR) - 1;

            if (monthlyOrdinals != null) {
                for (i = 0; i < monthlyOrdinals.length && i < descriptionSet.length; i++) {
                    int index = descriptionSet [i] - MIN_SET_ELEMENT;

                    if (index >= 0 && index < mOrdinalDescriptionSet.length &&
                        monthlyOrdinals [i] != null) {
                        mOrdinalDescriptionSet [index] = (int [])monthlyOrdinals [i].clone();
                    }
                }
            }
        }

        
        void calculateWeekDayMaximas (Calendar reading) {
            if (mOrdinalMaximas == null || mOldMonth != 
                reading.get (Calendar.MONTH) ||
                mOldYear != reading.get (Calendar.YEAR)) {


                Calendar test = (Calendar) reading.clone();


                if (mOrdinalMaximas == null) {
                    mOrdinalMaximas = new int [MAX_SET_ELEMENT + 1 - MIN_SET_ELEMENT];
                }

                mOldMonth = test.get (Calendar.MONTH);
                mOldYear = test.get (Calendar.YEAR);

                //set day to a middle + 7 day
                test.set (Calendar.DAY_OF_MONTH, 20);

                for (int i = MIN_SET_ELEMENT; i <= MAX_SET_ELEMENT; i++) {
                    test.set (Calendar.DAY_OF_WEEK, i);
                    mOrdinalMaximas [i - MIN_SET_ELEMENT] = test.getActualMaximum (Calendar.DAY_OF_WEEK_IN_MONTH);
                }
            }
        }



        private boolean ordinalMatches (Calendar reading) {
            // get index to ordinal description index
            int ordinalSetIndex = reading.get (mElementUnit) - MIN_SET_ELEMENT;
            int readingOrdinal = reading.get (Calendar.DAY_OF_WEEK_IN_MONTH);
            
            // if empty, accept all ordinals
            if (mOrdinalDescriptionSet [ordinalSetIndex] != null) {
                for (int i = 0; i < mOrdinalDescriptionSet [ordinalSetIndex].length; i++) {

                    int ordinal = mOrdinalDescriptionSet [ordinalSetIndex][i];
                    if (ordinal > 0) {
                        if (ordinal == readingOrdinal) return true;
                        // negative ordinal or all ordinals
                    } else {

                        // 0 means all ordinals
                        if (ordinal == 0) return true;

                        calculateWeekDayMaximas (reading);

                        // For a weekday with 5 occurrences in the month, -2 gives 5 + 1 - 2 = 4,
                        // the fourth occurrence.
                        if(mOrdinalMaximas[ordinalSetIndex] +1+ordinal ==readingOrdinal) {
                            // check negative offsets
                            return true;
                        }
                    }
                } //iterate all ordinals

                // failed all the ordinals
                return false;
            } else {
                return true; //no ordinal restriction
            }
        }


        public Calendar getReading (Calendar c) {
            Calendar reading = c;

            while (true) {

                reading = super.getReading (reading);

                if (ordinalMatches (reading)) {
                    mCurrentOrdinal = reading.get (Calendar.DAY_OF_WEEK_IN_MONTH);
                    break;
                }

                //super. call to turn is important as it changes reading readiness status
                super.turn();
            }
            return reading;
        }

        public boolean hasChanged (Calendar test) {
            if (super.hasChanged (test)) return true;

            if (mCurrentOrdinal != test.get (Calendar.DAY_OF_WEEK_IN_MONTH)) return true;

            return false;
        }
    }


    

    private static class ByMinuteWheel extends BySetWheel {

        ByMinuteWheel (int [] descriptionSet, Calendar dtstart) {
            super (Calendar.MINUTE, descriptionSet, dtstart);
        }

        protected void doPreprocessing (Calendar reading) {

            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);
            reading.set (Calendar.SECOND, 0);

            //no need to increase minute! this will be done by addition
            //no need to set hour, day, month or year! these will be decided by addition by adding
        }
    }

    private static class BySecondWheel extends BySetWheel {

        BySecondWheel (int [] descriptionSet, Calendar dtstart) {
            super (Calendar.SECOND, descriptionSet, dtstart);
        }

        protected void doPreprocessing (Calendar reading) {

            //reset lesser 
            reading.set (Calendar.MILLISECOND, 0);

            //no need to increase second! this will be done by addition
            //no need to set minute, hour, day, month or year! these will be decided by addition by adding
        }
    }


    /**
     * Holds one period's readings in arrival order and yields them at the chosen positions, sorted
     * and without duplicates. Positions are rebuilt whenever the set size changes.
     */
    private static class SetPositionFilter {
        
        private int [] mPositionDescriptionSet = null;
        /**
         * Positions are counted from one.
         */
        private final int MIN_POSITION = +1;
        private TreeSet mPositions = new TreeSet();
        Iterator mPositionIterator = null;
        private Vector mReadings = new Vector();
        private int mCurrentSetSize;

        public SetPositionFilter (int [] positionDescriptionSet) {
            mPositionDescriptionSet = (int [])positionDescriptionSet.clone();
            clear();
        }
        
        public void add (Calendar reading) {
            mReadings.add (reading);
            mPositionIterator = null;
        }

        public void clear() {
            mReadings.clear();
            mPositions.clear();
            mPositionIterator = null;
            mCurrentSetSize = -1;
        }
        
        private void initialize () {
            if(mReadings.size()!= mCurrentSetSize) {
                mCurrentSetSize = mReadings.size();

                mPositions.clear();
                for (int i = 0; i < mPositionDescriptionSet.length; i++) {
                    if (mPositionDescriptionSet [i] < 0) {
                        // zero-based index
                        int pos =(mCurrentSetSize +1+mPositionDescriptionSet [i])
                            -MIN_POSITION;
                        
                        if (pos >= 0)
                            mPositions.add (new Integer (pos));
                    } else if (mPositionDescriptionSet [i] > 0 &&
                        mPositionDescriptionSet [i] <= mCurrentSetSize) {
                        // zero-based index
                        int pos = ( mPositionDescriptionSet [i] - MIN_POSITION);

                        mPositions.add (new Integer (pos));
                    }
                }
                mPositionIterator = mPositions.iterator();                
            }
        }
        
        public boolean hasNext () {
            if (mPositionIterator == null)
                initialize();
            
            return mPositionIterator.hasNext();
        }

        public Calendar getNextRecurrence () {
            if (mPositionIterator == null) initialize();

            if (mPositionIterator.hasNext()) {
                Integer integer = (Integer) mPositionIterator.next();
                return (Calendar) mReadings.get (integer);
            }
            
            return null;
        }
    }
}
