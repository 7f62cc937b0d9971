package st.ata.mc.calendar;

import java.util.Calendar;

/**
 * Source of recurrence instances in ascending order.
 */
interface RecurrenceIterator {
    /**
     * @return the next instance, or null when there are no more
     */
    Calendar getNextRecurrence();
}
