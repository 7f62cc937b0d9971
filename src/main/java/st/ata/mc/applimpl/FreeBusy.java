/*
 * Keeps a table of calendar busy periods and turns it into per-day minute ranges that it reports
 * to the coordinator in one call. consolidateBusyPeriods reads a published free/busy set and
 * stores it. If the set lies wholly before or after what is already stored, it is joined on
 * directly; otherwise it is appended, then sorted and merged. populateAndSendBusyInformation then
 * walks the table one day at a time from a computed midnight, splitting periods at day boundaries
 * and clipping them at mBefore. Both methods share mBP and mCounter, and the walk rewrites the
 * start and end of the stored periods.
 */
package st.ata.mc.applimpl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.calendar.PublishedFreeBusy;
import st.ata.mc.calendar.Time;
import st.ata.util.KT;

public class FreeBusy extends KillableRunnable {
    private static final Logger LOGGER = Logger.getLogger(FreeBusy.class.getName());

    /**
     * Cutoff in epoch milliseconds: the day walk stops once a day starts after it, and period ends
     * past it are clipped to it.
     */
    protected final long mBefore;
    /**
     * Midnight the day walk starts from; day indices in the report count 24-hour steps from here.
     */
    private long startTime = 0L;

    /**
     * Output slots written by cookStartEndTimeForDay and read right after each call by the day
     * walk.
     */
    private int mStartInMinute = 0;
    private int mEndInMinute = 0;
    private boolean mTentative = false;
    /**
     * Only the first mCounter entries are live; after a merge, trailing slots are null.
     */
    private PublishedFreeBusy.BusyPeriod mBP[];
    private int mCounter = 0;

    private final long mTimeGap = 24 * 60 * 60 * 1000; //24 hours gap in milliseconds

    public FreeBusy(final long before, final KillableCoordinator coordinator) {
        super(coordinator);

        // Starts with spare capacity but mCounter 0; the first insert replaces it with an exactly
        // sized array.
        mBP = new PublishedFreeBusy.BusyPeriod[10];
        mBefore = before;
    }

    @Override
    protected void doAction() throws KT.KillPendingException {
    }

    protected void consolidateBusyPeriods(final PublishedFreeBusy pfb) {
        LOGGER.info("consolidating all busy data....");

        PublishedFreeBusy.BusyPeriod bpArr[] = new PublishedFreeBusy.BusyPeriod[5];
        PublishedFreeBusy.BusyPeriod bp = null;
        Iterator it = pfb.getBusyPeriods();

        int i = 0;
        // Reading stops at the first null returned by next(), not on hasNext().
        while ((bp = (PublishedFreeBusy.BusyPeriod) it.next()) != null) {
            if (i == bpArr.length)
                bpArr = expand(bpArr);
            bpArr[i++] = bp;
        }

        boolean hasInsertedAll = false;
        // insertAll decides only from the batch's first start and last end against the stored
        // first start and last end.
        hasInsertedAll = insertAll(bpArr, i);
        if (!hasInsertedAll)
            sortAndInsert(bpArr, i);
        LOGGER.info("consolidated....");
    }

    private boolean insertAll(final PublishedFreeBusy.BusyPeriod bp[], final int length) {
        if (bp == null || length == 0)
            return true;

        // Fast path when the store is empty, or the batch ends before the store begins, or starts
        // after it ends, e.g. stored 09:00–10:00 and batch 11:00–12:00.
        if (mCounter == 0 || mBP[mCounter - 1].end < bp[0].start || bp[length - 1].end < mBP[0].start) {
            insertBeforeOrAfter(bp, length);
            return true;
        }

        return false;
    }

    private void insertBeforeOrAfter(final PublishedFreeBusy.BusyPeriod bp[], final int length) {
        PublishedFreeBusy.BusyPeriod tempBP[] = new PublishedFreeBusy.BusyPeriod[mCounter + length];

        // The batch goes in front only when it ends before the first stored start; every other
        // case appends, including the empty store.
        if ((mCounter != 0) && (bp[length - 1].end < mBP[0].start)) {
            System.arraycopy(bp, 0, tempBP, 0, length);
            System.arraycopy(mBP, 0, tempBP, length, mCounter);
        } else {
            System.arraycopy(mBP, 0, tempBP, 0, mCounter);
            System.arraycopy(bp, 0, tempBP, mCounter, length);
        }

        mBP = tempBP;
        mCounter = tempBP.length;
    }

    private void sortAndInsert(final PublishedFreeBusy.BusyPeriod bp[], final int length) {
        PublishedFreeBusy.BusyPeriod temp[] = new PublishedFreeBusy.BusyPeriod[mCounter + length];
        System.arraycopy(mBP, 0, temp, 0, mCounter);
        System.arraycopy(bp, 0, temp, mCounter, length);

        mBP = temp;
        mCounter = temp.length;
        mergeBusyPeriods();
    }

    /**
     * Sorts using BusyPeriod's own ordering, then folds each period into the last kept one when
     * they overlap or touch (end >= start). The kept period's end is widened in place, and it
     * stays tentative only when both periods are tentative.
     */
    private void mergeBusyPeriods() {
        //sort & merge the arr
        Arrays.sort(mBP);

        // i is the last kept period, j the next candidate, and length the index of the last kept
        // slot in temp.
        int i = 0, j = 1;
        int length = 0;
        PublishedFreeBusy.BusyPeriod temp[] = new PublishedFreeBusy.BusyPeriod[mCounter];
        while (j < mCounter) {
            temp[length] = mBP[i];
            temp[length + 1] = mBP[j];
            length++;

            // Overlap or touch: widen i and drop j. Trace A 0–10, B 5–20, C 30–40: A absorbs B and
            // becomes 0–20, then C is kept, giving mCounter 2 and temp [A, C, null].
            if (mBP[i].end >= mBP[j].start) {
                mBP[i].end = ((mBP[i].end <= mBP[j].end) ? mBP[j].end : mBP[i].end);
                mBP[i].tentative = mBP[i].tentative && mBP[j].tentative;
                mBP[j] = null;
                temp[length - 1] = mBP[i];
                temp[length] = mBP[j];
                length--;
            } else
                i = j;
            j++;
        }

        mBP = temp;
        mCounter = length + 1;
    }

    protected void populateAndSendBusyInformation() throws KT.KillPendingException {
        KT kt = KT.currentKTThread();

        startTime = Time.getMidNightTimeMillis(System.currentTimeMillis());

        int[] days = new int[10];
        for (int i = 0; i < days.length; i++)
            days[i] = -1;
        int[] start = new int[10];
        int[] end = new int[10];
        boolean[] tentative = new boolean[10];

        long stime = 0, etime = 0;
        int i = 0, j = 0, k = 0;

        // The window [stime, etime) covers one day; i counts days, j periods and k report entries.
        stime = startTime; etime = startTime + mTimeGap;

        while (true) {
            KT.checkKillPending(kt);

            // Grows all four arrays together so they keep one length; new int slots hold -1.
            if (k == start.length) {
                days = expand(days);
                start = expand(start);
                end = expand(end);
                tentative = expand(tentative);
            }

            if ((j == mCounter) || (stime > mBefore)) {
                sendBusyInformation(days, start, end, tentative);
                break;
            }

            // Skips slots nulled by the merge and periods that ended before the current day.
            if ((mBP[j] == null) || (stime > mBP[j].end)) {
                j++;
                continue;
            }

            // The period starts on a later day, so the window moves forward one day and the same
            // period is tried again.
            if (mBP[j].start >= etime) {
                i++;
                stime = stime + mTimeGap;
                etime = etime + mTimeGap;

                continue;
            }

            cookStartEndTimeForDay(stime, mBP[j]);

            days[k] = i;
            start[k] = mStartInMinute;
            end[k] = mEndInMinute;
            tentative[k] = mTentative;
            k++;

            // A period that ran past midnight had its start moved to etime, so j stays and the
            // next pass advances the day; otherwise the period is done.
            if (mBP[j].start < etime)  j++;
        }
    }

    /**
     * Converts the part of bp inside the day beginning at day into minutes from that midnight.
     * Example: 22:00 to 02:00 next day gives 1320–1440 and moves bp.start to the next midnight;
     * the following call gives 0–120.
     */
    private void cookStartEndTimeForDay(final long day, final PublishedFreeBusy.BusyPeriod bp) {
        mTentative = bp.tentative;
        final int minDiv = 60000;

        if (bp.start < day)
            mStartInMinute = 0;
        else
            mStartInMinute = (int) (bp.start - day) / minDiv;

        // mTimeGap / 60000 is 1440, the end of the day in minutes.
        if (bp.end > day + mTimeGap) {
            mEndInMinute = (int) (mTimeGap / minDiv);
            bp.start = day + mTimeGap;
        } else {
            // Clipping to mBefore changes the stored period itself.
            if (bp.end > mBefore)
                bp.end = mBefore;
            mEndInMinute = (int) (bp.end - day) / minDiv;
        }
    }

    /**
     * Passes the parallel arrays whole, unused trailing slots included; unused entries in days
     * stay -1.
     */
    private void sendBusyInformation(final int[] days, final int[] start, final int[] end, final boolean[] tentative) {
        mCoordinator.reportBusyInfo(startTime, days, start, end, tentative);
    }

    @Override
    protected boolean cleanFinish() {
        return true;
    }

    /**
     * Doubles the capacity, filling all new slots with -1 before copying the old values over.
     */
    private int[] expand(final int arr[]) {
        int newarr[] = new int[2 * arr.length];
        Arrays.fill(newarr, -1);
        System.arraycopy(arr, 0, newarr, 0, arr.length);
        return newarr;
    }

    private boolean[] expand(final boolean arr[]) {
        boolean newarr[] = new boolean[2 * arr.length];
        System.arraycopy(arr, 0, newarr, 0, arr.length);
        return newarr;
    }

    /**
     * Doubles the capacity; the new slots are null.
     */
    private PublishedFreeBusy.BusyPeriod[] expand(final PublishedFreeBusy.BusyPeriod arr[]) {
        PublishedFreeBusy.BusyPeriod newarr[] = new PublishedFreeBusy.BusyPeriod[2 * arr.length];
        System.arraycopy(arr, 0, newarr, 0, arr.length);
        return newarr;
    }

    protected KillableCoordinator getCoordinator() {
        return mCoordinator;
    }
}
