/*
 * Combines several rule iterators into one ascending, duplicate-free stream of instances. Rules,
 * exclusion rules and excluded dates are registered first; the first getNextRecurrence call runs
 * start, which builds the rule heads. RRULEs and EXRULEs added after that call are not read. Each
 * call takes the earliest pending head, advances every rule past that second and skips the instant
 * when an EXDATE or EXRULE instance falls on it. All instants are compared truncated to whole
 * seconds.
 */
package st.ata.mc.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Merges the instances of an event's RRULEs (each expanded by its RuleEngine) in ascending order,
 * without duplicates, less the instances of its EXRULEs and its EXDATEs. DTSTART is an instance
 * only when the engine is built to include it.
 */
class RecurrenceEngine implements RecurrenceIterator {
    private static final Logger LOGGER = Logger.getLogger(RecurrenceEngine.class.getName());

    private final boolean mIncludeDtStart;
    /**
     * mHeads[i] is the next pending instance of mRules[i], or null once that rule is exhausted.
     */
    private final List mRules = new ArrayList();
    private final List mExRules = new ArrayList();
    /**
     * EXRULE definitions wait here until start, because their engines need the DTSTART taken from
     * the first RRULE.
     */
    private final List mExRuleDefs = new ArrayList();
    private final Set mExDates = new HashSet();
    private Calendar mDtStart;
    private Calendar[] mHeads;
    private Calendar[] mExHeads;

    RecurrenceEngine(boolean includeDtStart) {
        mIncludeDtStart = includeDtStart;
    }

    /** The rule's start must be set. */
    void addRRule(RepeatRule r) {
        // The first rule added fixes DTSTART; starts of later rules are never used for EXRULEs.
        if (mDtStart == null) mDtStart = r.getStartDateTime();
        RuleEngine e = r.getRuleEngine();
        if (e == null) return;
        if (!mIncludeDtStart) e.excludeImplicitDTSTART();
        mRules.add(e);
    }

    /** Starts at the DTSTART of the rules added. */
    void addExRule(RepeatRule r) {
        mExRuleDefs.add(r);
    }

    /** @param dates instants (UTC millis) to leave out */
    void addExDates(long[] dates, Object unused) {
        for (int i = 0; i < dates.length; i++) {
            mExDates.add(Long.valueOf(seconds(dates[i])));
        }
    }

    private static long seconds(long l) {
        // Truncates toward zero: 1,234,567 becomes 1,234,000, and -1,500 becomes -1,000. Every
        // comparison uses this, so both sides round alike.
        return l - l % 1000L;
    }

    private void start() {
        mHeads = new Calendar[mRules.size()];
        for (int i = 0; i < mHeads.length; i++) {
            mHeads[i] = next((RecurrenceIterator) mRules.get(i));
        }
        // Without an RRULE there is no DTSTART, so EXRULEs are never built. Otherwise each
        // RepeatRule passed to addExRule has its start overwritten here.
        if (mDtStart != null) {
            for (int i = 0; i < mExRuleDefs.size(); i++) {
                RepeatRule r = (RepeatRule) mExRuleDefs.get(i);
                r.setStartDateTime(mDtStart);
                RuleEngine e = r.getRuleEngine();
                if (e != null) {
                    e.excludeImplicitDTSTART();
                    mExRules.add(e);
                }
            }
        }
        mExHeads = new Calendar[mExRules.size()];
        for (int i = 0; i < mExHeads.length; i++) {
            mExHeads[i] = next((RecurrenceIterator) mExRules.get(i));
        }
    }

    /**
     * An IllegalArgumentException from one rule nulls only that rule's head; the other rules keep
     * going.
     */
    private static Calendar next(RecurrenceIterator ri) {
        try {
            return ri.getNextRecurrence();
        } catch (IllegalArgumentException e) {
            // a malformed rule ends its series
            LOGGER.warning(e.getMessage());
            return null;
        }
    }

    public Calendar getNextRecurrence() {
        if (mHeads == null) start();
        while (true) {
            int min = -1;
            for (int i = 0; i < mHeads.length; i++) {
                if (mHeads[i] != null && (min < 0 || mHeads[i].getTimeInMillis() < mHeads[min].getTimeInMillis())) {
                    min = i;
                }
            }
            if (min < 0) return null;
            Calendar c = mHeads[min];
            long l = seconds(c.getTimeInMillis());
            // Every head at or before this second is advanced, so two rules both yielding 10:00:00
            // give one instance, and repeats within one rule are skipped.
            for (int i = 0; i < mHeads.length; i++) {
                while (mHeads[i] != null && seconds(mHeads[i].getTimeInMillis()) <= l) {
                    mHeads[i] = next((RecurrenceIterator) mRules.get(i));
                }
            }
            // An excluded instant is not returned; the loop picks the next earliest head instead.
            if (!mExDates.contains(Long.valueOf(l)) && !excludedByRule(l)) return c;
        }
    }

    /**
     * Exclusion heads only move forward. This relies on l rising across calls, and each head stops
     * at the first instant not before l. The loop does not stop at a match, so every head is
     * brought up to l.
     */
    private boolean excludedByRule(long l) {
        boolean excluded = false;
        for (int i = 0; i < mExHeads.length; i++) {
            while (mExHeads[i] != null && seconds(mExHeads[i].getTimeInMillis()) < l) {
                mExHeads[i] = next((RecurrenceIterator) mExRules.get(i));
            }
            if (mExHeads[i] != null && seconds(mExHeads[i].getTimeInMillis()) == l) excluded = true;
        }
        return excluded;
    }
}
