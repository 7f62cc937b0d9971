package st.ata.mc.exim.eu;

import java.util.Date;
import java.util.Properties;

/**
 * One message entry of a Eudora .toc file: where the message lies in the .mbx, and its state.
 */
public class TocRecord {
	public final int mOffset;
	public final int mLength;
	public boolean mUnread;
	public boolean mRead;
	public boolean mUnsent;
	public Date mDate;
	public byte mPriority;

	public TocRecord(int offset, int length) {
		mOffset = offset;
		mLength = length;
	}

	/**
	 * Every field is stored in its string form, so an unset date becomes the text "null" and the
	 * priority becomes a decimal number.
	 */
	public Properties toProperties() {
		Properties p = new Properties();
		p.setProperty("offset", String.valueOf(mOffset));
		p.setProperty("length", String.valueOf(mLength));
		p.setProperty("unread", String.valueOf(mUnread));
		p.setProperty("read", String.valueOf(mRead));
		p.setProperty("unsent", String.valueOf(mUnsent));
		p.setProperty("date", String.valueOf(mDate));
		p.setProperty("priority", String.valueOf(mPriority));
		return p;
	}
}
