/*
 * Holds the summary of one calendar event: it is built either by parsing an event out of a stored
 * compound document or by decoding bytes saved earlier. Encoding writes five fixed bytes (alarm,
 * transparency, recurrence, class, status) and then seven strings; decoding reads them back in the
 * same order, so both sides must change together. getAList and getString expose the fields to
 * callers. flatten, followed by setSyntheticStartDate, turns a recurring event into
 * single-occurrence records.
 */
package st.ata.mc.summarymgr;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.calendar.Event;
import st.ata.mc.calendar.InvalidFormatException;
import st.ata.mc.calendar.Time;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.repository.DocPlus;
import st.ata.util.AList;
import st.ata.util.Text;

public final class SummaryRecCalEvent extends AbstractSummaryRec {
	private static final Logger LOGGER = Logger.getLogger(SummaryRecCalEvent.class.getName());
	
	boolean mTransparancy = true;
	private String mUid;
	private String mRid;
	private String mSummary;
	private String mOrganizer;
	private String mDateStamp;
	private boolean mAlarm;
	private String mStartDate;
	private String mEndDate;
	private int mClass;
	private int mStatus;
	private long mDuration; // This is usefull only temporarly
	private boolean mIsRecurrence;
	
	/*
	 * Field names used in hier structure. 
	 */
	private static final String S_DOCID = "Docid";
	private static final String S_UID = "Uid";
	private static final String S_RID = "Rid";
	private static final String S_SUMMARY = "Summary";
	private static final String S_STDATE = "StartDate";
	private static final String S_ENDDATE = "EndDate";
	private static final String S_ORGANIZER = "Organizer";

	public SummaryRecCalEvent(Text t) {
		super(8, false);
		decode(t);
	}
	
	/**
	 * The compound document is closed before the stream, and failures to close are only logged, so
	 * an exception from init is the one that reaches the caller.
	 */
	public SummaryRecCalEvent(DocPlus doc) throws IOException {
		super(8, doc);
		InputStream in = doc.getAsInputStream();
		try {
			CompoundDoc cd = new CompoundDoc(in);
			try {
				init(cd);
			} finally {
				try {
					cd.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Unable to close compound document", e);
				}
			}
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Unable to close document stream", e);
			}
		}
	}
	
	/**
	 * Times become their string form, or "" when absent; the organizer becomes "" when it is null.
	 */
	public void init(CompoundDoc cd) throws IOException {
		Event event = Event.fromStream(cd.getRawBody());
		if (event != null) {
			mTransparancy = event.isTransparent();
			mUid = safeString(event.getUid());
			mRid = safeString(event.getReccurenceID());
			mSummary = safeString(event.getSummary());
			mOrganizer = event.getOrganizer() == null ? "" : event.getOrganizer().toString();
			mStartDate = safeString(event.getStartDate());
			mEndDate = safeString(event.getDateEnd());
			
			mClass =event.getClassification();
			mStatus = event.getStatus();
			mAlarm = event.hasAlarm();
			Time t = event.getDateStamp();
			mDateStamp = t == null ? (String) "" : (String) t.toString();
			mIsRecurrence = event.isRecurrence();
		} else {
			mUid = "";
			mDateStamp = "";
			mOrganizer = "";
			mDateStamp = "";
		}
	}
	
	private String safeString(Time time) {
		return time == null ? "" : time.toString();
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(" uid:" + mUid);
		buf.append(" rid:" + mRid);
		buf.append(" summary:" + mSummary);
		buf.append(" organizer:" + mOrganizer);
		buf.append(" stdate:" + mStartDate);
		return buf.toString();
	}
	
	// Override getAList
	public AList getAList() {
		AList result = super.getAList();
		result.putString(S_UID, mUid);
		result.putString(S_RID, mRid);
		result.putString(S_SUMMARY, mSummary);
		result.putString(S_ORGANIZER, mOrganizer);
		result.putString(S_STDATE, getDateString(mStartDate));
		result.putString(S_ENDDATE, getDateString(mEndDate));
		result.putInt("Transperancy", mTransparancy ? 1 : 0);
		result.putString("DateStamp", getDateString(mDateStamp));
		result.putInt("Alarm", mAlarm ? 1 : 0);
		return result;
	}

	protected int encManFixlen(byte[] buffer, int pos) {
		// booleans are encoded as 1 for true and 0 for false
		buffer[pos++] = mAlarm ? (byte) 1 : (byte) 0;
		// Class and status keep only their low byte, so they round-trip just for values from -128
		// to 127.
		buffer[pos++] = mTransparancy ? (byte) 1 : (byte) 0;
		buffer[pos++] = mIsRecurrence ? (byte) 1 : (byte) 0;
		buffer[pos++] = (byte) mClass;
		buffer[pos++] = (byte) mStatus;
		return pos;
	}

	/**
	 * Advances t.start by exactly the five bytes that encManFixlen wrote.
	 */
	protected void decManFixlen(Text t) {
		byte[] b = t.buf;
		int pos = t.start;
		mAlarm = b[pos++] != 0 ? true : false;
        mTransparancy = b[pos++] != 0 ? true : false;
        mIsRecurrence = b[pos++] != 0 ? true : false;
		mClass = b[pos++];
		mStatus = b[pos++];
		t.start = pos;
	}

	protected int encSize() {
		// The 5 is the fixed-length part; the seven strings must match those written by
		// encManVarlen.
		int length = 5 + getEncodedLength(new String[] { mUid, mRid, mSummary, mOrganizer, mStartDate, mEndDate, mDateStamp });
		return length + super.encSize();
	}

	/**
	 * The order here is the wire format that decManVarlen reads.
	 */
	protected int encManVarlen(byte[] buf, int pos) {
		pos = encodeString(mUid, buf, pos);
		pos = encodeString(mRid, buf, pos);
		pos = encodeString(mSummary, buf, pos);
		pos = encodeString(mOrganizer, buf, pos);
		pos = encodeString(mStartDate, buf, pos);
		pos = encodeString(mEndDate, buf, pos);
		pos = encodeString(mDateStamp, buf, pos);
		return pos;
	}

	protected void decOptionalFields(Text t, int end) {
		// We do not have optional fields
	}

	protected void decManVarlen(Text t) {
		mUid = decodeString(t);
		mRid = decodeString(t);
		mSummary = decodeString(t);
		mOrganizer = decodeString(t);
		mStartDate = decodeString(t);
		mEndDate = decodeString(t);
		mDateStamp = decodeString(t);
	}

	protected int encOptionalFields(byte[] buf, int pos) {
		// We do not have optional fields
		return pos;
	}

	protected void truncate(int num) {
		// Nothing to truncate
	}
	
	private String getDateString(String date) {
		return (String) date;
	}

	/**
	 * Keys it does not recognize return "".
	 */
	public String getString(String key) {
		String result = "";
		if (key.equals(S_DOCID)) {
			result = String.valueOf(mDocid);
		} else  if (key.equals(S_UID)) {
			result = mUid;
		} else  if (key.equals(S_RID)) {
			result = mRid;
		} else  if (key.equals(S_SUMMARY)) {
			result = mSummary;
		} else  if (key.equals(S_ORGANIZER)) {
			result = mOrganizer;
		} else  if (key.equals(S_STDATE)) {
			result = mStartDate;
		} else  if (key.equals(S_ENDDATE)) {
			result = mEndDate;
		}
		
		return result;
	}

	/**
	 * Only "Size" is known; any other key gives -1.
	 */
	public int getInt(String key) {
		if (key.equals("Size")) {
			return mSize;
		} else {
			return -1;
		}
	}

	public AList[] getAListArray(String key) {
		return new AList[0];
	}
	
	/**
	 * A non-empty recurrence id takes precedence, so a synthetic record made by
	 * setSyntheticStartDate reports "refinement".
	 */
	public String getSubtype() {
            return (mRid != null && mRid.length() > 0) ? (String) "refinement" : mIsRecurrence ? (String) "recurrence" : (String) "normal";
	}
	
	public String getUID() { 
		return mUid;
	}
	
	public String getRID() {
		return mRid;
	}
	
	/**
	 * Make this recurrent-event summary record look like a regular event.
	 */
	public void flatten() {
		assert (mIsRecurrence);
		mRid = "";
		mIsRecurrence = false;
		try {
			// The duration is in milliseconds, and an unparsable date makes it 0, so end then
			// equals start.
			mDuration = Time.calTimeFromString(mEndDate, null).toUTCMillis() - Time.calTimeFromString(mStartDate, null).toUTCMillis();
		} catch (InvalidFormatException e) {
			mDuration = 0;
		}
	}
	
	/**
	 * To be used with flatten! To create synthetic event records.
	 */
	public void setSyntheticStartDate(long t) {
		// Call flatten first so that mDuration is set. The time t becomes the start date, the
		// recurrence id and the docid; the end is t + mDuration, so a duration of 3600000 puts the
		// end one hour later.
		mStartDate = Time.calTimeFromLong(t, null).toString();
		mRid = (String) mStartDate;
		mDocid = t;
		mEndDate = Time.calTimeFromLong(t + mDuration, null).toString();
	}
}
