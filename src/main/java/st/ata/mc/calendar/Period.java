/*
 * Represents a calendar period as a start time plus either an end time or a duration, never both.
 * Parsing tries the part after the slash as an end time first and falls back to a duration.
 * getDateEnd and span derive the missing value from whichever form is held.
 */
package st.ata.mc.calendar;

public final class Period
{
	private final Time mStart;
	private final Time mEnd;
	private final Duration mDuration;
	
	private Period(final Time start, final Time end) {
		mStart = start; mEnd = end; mDuration = null;
		assert mStart != null;
		assert mEnd != null;
	}

	/**
	 * Returns a period parsed from the given string value.
	 * @param s			represent a calendar period
	 */
	public static Period calPeriodFromString(final String s) throws InvalidFormatException {
		if (s == null) throw new NullPointerException();
		final int splitPos = s.indexOf('/');
		if (splitPos == -1) throw new InvalidFormatException(
				"Invalid period format: " + s);
		final Time startTime = Time.calTimeFromString(s.substring(0, splitPos), null);

		// If this part does not parse as a time, it is parsed as a duration; a failure there
		// propagates to the caller.
		final String durationOrEndTime = s.substring(splitPos+1, s.length());
		try {
			final Time endTime = Time.calTimeFromString(durationOrEndTime, null);
			return new Period(startTime, endTime);
		} catch (InvalidFormatException e) {
			final Duration duration = Duration.durationFromString(durationOrEndTime);
			return new Period(startTime, duration);
		}
	}
	
	private Period(final Time start, final Duration duration) {
		mStart = start; mEnd = null; mDuration = duration;
		assert mStart != null;
		assert mDuration != null;
	}
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append(mStart.toString());
		sb.append('/');
		if (mEnd == null) {
			sb.append(mDuration.toString());
		} else {
			sb.append(mEnd.toString());
		}
		return sb.toString();
	}

	/**
	 * Asserts the invariant that exactly one of end and duration is set.
	 */
	public void zCheck() {
		assert mStart != null;
		assert mEnd != null || mDuration != null;
		assert mEnd == null || mDuration == null;
	}

	/**
	 * Return the span of this period.
	 */
	public long span() {
		return (mDuration != null) ? mDuration.durationTypeToLong() :
			mEnd.toUTCMillis() - mStart.toUTCMillis();
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof Period))
			return false;
		
		Period p = (Period)o;
		// Compares start and span, so a start/end period and a start/duration period with the same
		// span are equal.
		return mStart.equals(p.mStart) && span() == p.span();
	}
	
	public Time getDateStart() {
		return mStart;
	}
	
	public Time getDateEnd() {
		if (mEnd != null) 
			return mEnd;
				
		// Builds the end by adding durationTypeToLong to the start's UTC milliseconds.
		if (mDuration != null) 
			return Time.calTimeFromLong(mStart.toUTCMillis() + mDuration.durationTypeToLong());

		return null;
	}
}
