/*
 * Represents one iCalendar VFREEBUSY block in one of two modes. It either wraps a parsed
 * Component, where the organizer, DTSTART and DTEND are read from and written to its properties,
 * or it stands alone, where those values live in fields and the start/end range widens as busy
 * periods are added. Busy periods always go into a local list. getBusyPeriods sorts and merges a
 * copy of that list through BusyPeriodIterator, and toString renders the result as CRLF-separated
 * text that toStream and save reuse. fromStream yields instances pulled from a FreeBusyStream, and
 * the stub iterator builds fixed demo records around the current day.
 */
package st.ata.mc.calendar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import st.ata.util.ClosableIterator;

public class PublishedFreeBusy {
	/**
	 * The logger name comes from a cached Class lookup; if that lookup fails, loadClass throws
	 * NoClassDefFoundError during class initialisation.
	 */
	private static final Logger LOGGER = Logger
			.getLogger((PublishedFreeBusy.sClass == null ? (PublishedFreeBusy.sClass = loadClass("st.ata.mc.calendar.PublishedFreeBusy"))
					: PublishedFreeBusy.sClass).getName());

	/**
	 * When this is null, mOrganizer, mStart and mEnd hold the values that would otherwise come
	 * from the component.
	 */
	private Component mFreeBusy = null;
	/**
	 * Holds raw BusyPeriod entries in insertion order in both modes; sorting and merging happen
	 * only on the array copy made by getBusyPeriods.
	 */
	private final ArrayList busyList = new ArrayList();
	private Time mStart = null;
	private Time mEnd = null;
	private Organizer mOrganizer = null;

	public PublishedFreeBusy() {

	}

	/**
	 * Any component not named VFREEBUSY is rejected; a null component fails at getName with a
	 * NullPointerException.
	 */
	public PublishedFreeBusy(Component e) {
		if (!e.getName().equals("VFREEBUSY"))
			throw new IllegalArgumentException("Not a VFREEBUSY component");
		mFreeBusy = e;
	}

	public Organizer getOrganizer() {
		if (mFreeBusy == null)
			return mOrganizer;
		// Each call wraps the first ORGANIZER property in a new Organizer.
		Property org = mFreeBusy.getFirstProperty("ORGANIZER");
		if (org != null) {
			return new Organizer(org);
		}
		return null;
	}

	public void setOrganizer(Organizer organizer) {
		if (mFreeBusy == null) {
			mOrganizer = organizer;
			return;
		}
		Property org = mFreeBusy.getFirstProperty("ORGANIZER");
		if (org == null) {
			// If newInstance returns null, nothing is added and the component keeps no organizer.
			org = Property.newInstance("ORGANIZER", organizer.getParameters(),
					organizer.getEmailID());
			if (org != null)
				mFreeBusy.addProperty(org);
		} else {
			// Organiser is already present. Add new parameters and over-write
			// the mailto value
			org.addParameters(organizer.getParameters());
			Value v = new Value(2009, organizer.getEmailID());
			org.setValue(v);
		}
	}

	public Time getStartDate() {
		if (mFreeBusy == null)
			return mStart;
		Property p = mFreeBusy.getFirstProperty("DTSTART");
		return p == null ? null : p.getValue().timeValue();
	}

	public void setStartDate(Time t) {
		if (mFreeBusy == null) {
			mStart = t;
			return;
		}
		Property p = mFreeBusy.getFirstProperty("DTSTART");
		// Creates DTSTART if it is absent, otherwise overwrites its value in place; setEndDate
		// does the same for DTEND.
		Value v = new Value(2024, t);
		if (p == null) {
			mFreeBusy.addProperty(new Property("DTSTART", v));
		} else {
			p.setValue(v);
		}
	}

	public Time getEndDate() {
		if (mFreeBusy == null)
			return mEnd;
		Property p = mFreeBusy.getFirstProperty("DTEND");
		return p == null ? null : p.getValue().timeValue();
	}

	public void setEndDate(Time t) {
		if (mFreeBusy == null) {
			mEnd = t;
			return;
		}
		Property p = mFreeBusy.getFirstProperty("DTEND");
		Value v = new Value(2024, t);
		if (p == null) {
			mFreeBusy.addProperty(new Property("DTEND", v));
		} else {
			p.setValue(v);
		}
	}

	public void addBusyPeriod(long start, long end, boolean tentative) {
		BusyPeriod bp = new BusyPeriod();
		bp.start = start;
		bp.end = end;
		bp.tentative = tentative;
		if (mFreeBusy == null) {
			// In standalone mode the range widens to cover every added period. Adding 10..20 to an
			// empty object gives start 10 and end 20; then adding 5..15 moves the start to 5 and
			// leaves the end at 20.
			Time temp = Time.calTimeFromLong(start);
			Time temp1 = Time.calTimeFromLong(end);
			mStart = mStart == null ? temp : mStart;
			mEnd = mEnd == null ? temp1 : mEnd;
			if (mStart.compare(temp) == 1)
				mStart = temp;
			if (mEnd.compare(temp1) == -1)
				mEnd = temp1;
		}
		// In wrapped mode the component's DTSTART and DTEND are not touched here.
		busyList.add(bp);
	}

	public Iterator getBusyPeriods() {
		// Copying to an array means later addBusyPeriod calls do not affect an iterator that has
		// already been returned.
		BusyPeriod[] bparr = (BusyPeriod[]) busyList
				.toArray(new BusyPeriod[busyList.size()]);
		return new BusyPeriodIterator(bparr);
	}

	public static ClosableIterator fromStream(InputStream iCal, long before) {
		// The iterator reads records in the window from the current time up to before.
		PublishedFreeBusyIterator it = new PublishedFreeBusyIterator(iCal,
				before);
		return it;
	}

	public InputStream toStream() {
		// The bytes use the platform default charset.
		return new ByteArrayInputStream(toString().getBytes());
	}

	public void save(Writer w) throws IOException {
		w.write(toString());
	}

	public String toString() {
		Iterator it = getBusyPeriods();

		// With no busy periods the result is an empty string, not an empty VFREEBUSY block.
		if (!it.hasNext()) {
			return "";
		}
		String newline = "\r\n";
		StringBuffer buf = new StringBuffer();
		buf.append("BEGIN:VFREEBUSY");
		buf.append(newline);
		Organizer org = null;
		if ((org = getOrganizer()) != null) {
			buf.append("ORGANIZER:" + org);
			buf.append(newline);
		}
		// DTSTAMP is the rendering time, so repeated calls produce different text.
		buf.append("DTSTAMP:"
				+ Time.calTimeFromLong(System.currentTimeMillis()).toUTCString());
		buf.append(newline);
		// Both dates must be non-null here; in standalone mode, adding any period sets both.
		buf.append("DTSTART:" + getStartDate().toUTCString());
		buf.append(newline);
		buf.append("DTEND:" + getEndDate().toUTCString());
		buf.append(newline);
		BusyPeriod bp = null;
		while (it.hasNext()) {
			bp = (BusyPeriod) it.next();
			// Periods with a zero start, a zero end or zero length are skipped, but the
			// surrounding block is still written.
			if (bp.start == 0 || bp.end == 0 || bp.end - bp.start == 0)
				continue;
			buf.append("FREEBUSY");
			// Periods without the flag are written with no FBTYPE parameter.
			if (bp.tentative) {
				buf.append(";FBTYPE=BUSY-TENTATIVE");
			}
			buf.append(":");
			buf.append(Time.calTimeFromLong(bp.start).toUTCString());
			buf.append("/");
			buf.append(Time.calTimeFromLong(bp.end).toUTCString());
			buf.append(newline);
		}
		buf.append("END:VFREEBUSY");
		buf.append(newline);
		return buf.toString();

	}

	public static class PublishedFreeBusyStub implements ClosableIterator {
		private final long mStartTime;
		/**
		 * Despite the name, this is one hour in milliseconds.
		 */
		private final long mSec = 60 * 60 * 1000;
		private final long mAddedMin = 5 * 60 * 1000 + 3000;
		private Object mNext = null;
		private int mCount = 0;
		private final Time mStartDemo;
		private final Time mEndDemo;
		/**
		 * Row k of hrsdur gives the busy lengths in hours for record k. Row k of hrsdiff has one
		 * more entry: first the offset of the first period from mStartTime, then the gap after
		 * each period. For record 0 the first period runs from hour 14 to hour 28, and the next
		 * one starts 16 hours later.
		 */
		private final int[][] hrsdur = { { 14, 9, 16, 18 }, { 5, 15, 35 },
				{ 35, 14 } };
		private final int[][] hrsdiff = { { 14, 16, 9, -11, 83 },
				{ 34, 12, 46, 21 }, { 3, 66, 50 } };
		private final boolean[] tentative = { false, false, false };

		public PublishedFreeBusyStub() {
			long currTime = Time.getMidNightTimeMillis(System
					.currentTimeMillis());
			// Demo records span from two days before to three days after the value returned by
			// getMidNightTimeMillis for now.
			mStartTime = currTime - 2 * 24 * 60 * 60 * 1000;
			long endTime = currTime + 3 * 24 * 60 * 60 * 1000;

			mStartDemo = Time.calTimeFromLong(mStartTime);
			mEndDemo = Time.calTimeFromLong(endTime);

			// The first record is prefetched so that hasNext can answer before any next call.
			mNext = internalNext();
		}

		@Override
		public Object next() {
			// Past the end this returns null instead of throwing.
			Object result = mNext;
			mNext = null;
			mNext = internalNext();
			return result;
		}

		@Override
		public boolean hasNext() {
			return mNext != null;
		}

		private Object internalNext() {
			if (mCount == hrsdur.length)
				return null;

			PublishedFreeBusy pfb = new PublishedFreeBusy();
			pfb.setStartDate(mStartDemo);
			pfb.setEndDate(mEndDemo);
			int[] dur = hrsdur[mCount];
			int[] diff = hrsdiff[mCount];
			boolean ten = tentative[mCount];
			mCount++;
			long start = mStartTime + diff[0] * mSec;
			long end = 0;
			for (int i = 0; i < dur.length; i++) {
				end = start + dur[i] * mSec;
				pfb.addBusyPeriod(start, end, ten);
				// The last gap entry is used only to compute a start that is never added.
				start = end + (diff[i + 1] * mSec);
			}

			return pfb;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		public int size() {
			return hrsdur.length;
		}

		@Override
		public void close() {
			return;
		}
	}

	/**
	 * If FreeBusyStream.getInstance returns null, the iterator is empty from the start.
	 */
	public static class PublishedFreeBusyIterator implements ClosableIterator {
		private final FreeBusyStream mFBGenerator;
		private final InputStream mIn;
		private Object mPFB = null;

		public PublishedFreeBusyIterator(InputStream iCal, long before) {
			mFBGenerator = FreeBusyStream.getInstance(iCal);
			mIn = iCal;
			if (mFBGenerator != null) {
				long after = System.currentTimeMillis();
				// The window's lower bound is the current time, passed through a Time round trip
				// to UTC milliseconds.
				after = Time.calTimeFromLong(after).toUTCMillis();
				mFBGenerator.setTime(after, before);
				mPFB = interalNext();
			} else {
				mPFB = null;
			}
		}

		private Object interalNext() {
			if (mFBGenerator == null) {
				return null;
			}
			PublishedFreeBusy pfb = mFBGenerator.nextFreeBusy();
			if (pfb == null)
				return null;

			return pfb;

		}

		@Override
		public synchronized Object next() {
			if (!hasNext()) {
				// Unlike BusyPeriodIterator, this iterator throws when it is exhausted.
				throw new NoSuchElementException();
			}
			Object result = mPFB;
			mPFB = interalNext();
			return result;
		}

		@Override
		public boolean hasNext() {
			return mPFB != null;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			// Closing the input stream here is the only way the underlying stream is released; any
			// IOException is ignored.
			try {
				if (mIn != null)
					mIn.close();
			} catch (IOException ioe) {
			}
		}
	}

	public static class BusyPeriodIterator implements Iterator {

		private final BusyPeriod[] mBP;
		private int mBPLength = 0;
		private int mCounter = 0;

		private Object mBusyPeriod = null;

		public BusyPeriodIterator(BusyPeriod[] bparr) {
			if (bparr != null) {
				// Sort by start time and merge overlapping periods; a period
				// merged into an earlier one is set to null.
				Arrays.sort(bparr);
				// i marks the last kept period and keeps absorbing later ones while they overlap
				// or touch. For example, sorted 1-5, 3-8, 10-12 becomes 1-8, null, 10-12. A merged
				// period is tentative only if both parts are.
				for (int i = 0, j = 1; j < bparr.length;) {
					if (bparr[i].end >= (bparr[j].start)) {
						BusyPeriod merged = new BusyPeriod();
						merged.start = bparr[i].start;
						merged.end = bparr[i].end <= bparr[j].end ? bparr[j].end
								: bparr[i].end;
						merged.tentative = bparr[i].tentative && bparr[j].tentative;
						bparr[i] = merged;
						bparr[j] = null;
					} else {
						i = j;
					}
					j++;
				}
				mBP = bparr;
				mBPLength = mBP.length;

				mBusyPeriod = interalNext();
			} else {
				mBP = null;
				mBusyPeriod = null;
			}
		}

		/**
		 * Skips the null slots left behind by merging.
		 */
		private Object interalNext() {
			BusyPeriod bp = null;
			for (;;) {
				if (mBPLength == 0 || mBP == null)
					return null;

				if (mCounter >= mBPLength) {
					return null;
				}
				bp = mBP[mCounter++];
				if (bp != null) {
					return bp;
				}
			}
		}

		@Override
		public synchronized Object next() {
			// Returns null when exhausted rather than throwing.
			if (!hasNext())
				return null;
			Object result = mBusyPeriod;
			mBusyPeriod = interalNext();
			return result;
		}

		@Override
		public boolean hasNext() {
			return mBusyPeriod != null;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Start and end are millisecond values that toString passes to Time.calTimeFromLong.
	 */
	public static class BusyPeriod implements Comparable {
		public long start;
		public long end;
		public boolean tentative;

		/**
		 * Ordering uses start only, so periods with equal starts compare as 0. Null or any other
		 * type returns -1.
		 */
		public int compareTo(Object test) {
			if (null == test)
				return -1;
			if (null != test && !(test instanceof BusyPeriod))
				return -1;
			BusyPeriod bp = (BusyPeriod) test;
			return (start > bp.start ? 1 : (start < bp.start ? -1 : 0));
		}
	}

	// Cached class reference used for the logger name
	static Class sClass;

	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
