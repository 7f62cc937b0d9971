/*
 * Reads a Eudora table-of-contents file: a 104-byte header whose byte 40 gives the mailbox kind,
 * followed by fixed 218-byte records, one per message. The constructors read the header at once,
 * leaving the stream at the first record. Each next call consumes one record and turns its offset,
 * length, status flag, date and priority into a TocRecord, returning null when less than a full
 * record remains. checkTocFile tests the same layout by file length alone.
 */
package st.ata.mc.exim.eu;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;

import st.ata.util.FileUtil;
import st.ata.util.X;

public class TocFile {
	File mFile;
	int mCurrOffset = FIRST_OFFSET;
	InputStream mBis;
	/**
	 * Stays empty unless the header names kind 0, 1 or 2; the is-methods compare it by reference
	 * against IN, SENT and DELETED, so any other kind answers false to all three.
	 */
	String mMboxType = "";
	public static String IN = "in";
	public static String SENT = "sent";
	public static String DELETED = "deleted";
	private static int MESSAGE_TOC_LEN = 218;
	private static int FIRST_OFFSET = 104;
	
	public TocFile(File toc) throws IOException{
		mFile = toc;
		mBis = new BufferedInputStream(FileUtil.createFileInputStream(toc));
		readTocHeader();
	}
	
	public TocFile(InputStream in) throws IOException{
		mBis = in;
		readTocHeader();
	}
	
	private void readTocHeader() throws IOException{
		byte[] header = new byte[FIRST_OFFSET];
		int readlen = mBis.read(header, 0, FIRST_OFFSET);
		// The header must arrive in a single full read; a short read fails the check.
		X.check(readlen == FIRST_OFFSET);
		byte mboxtype = header[40];
		switch(mboxtype){
			case 0:
				mMboxType = IN;
				break;
			case 1:
				mMboxType = SENT;
				break;
			case 2:
				mMboxType = DELETED;
				break;
			default :
		}
	}
	
	public TocRecord next() throws IOException{
		byte[] msgHeader = new byte[MESSAGE_TOC_LEN];
		int avail;
			// Uses available() to decide whether a whole record is left, so the end of data is
			// signalled by null rather than an exception.
			if((avail = mBis.available()) >= MESSAGE_TOC_LEN){
				mBis.read(msgHeader, 0, MESSAGE_TOC_LEN);
				int msgOffset = X.decodeInt(msgHeader, 0);
				int msgLength = X.decodeInt(msgHeader, 4);
				int flag = X.decodeShort(msgHeader, 12);
				TocRecord prop = new TocRecord(msgOffset, msgLength);
				// Status codes 0 and 1 mark unread and read, and 6 and 7 mark unsent; other codes
				// leave all three flags false.
				switch ((int)flag){
					case 0:
						prop.mUnread = true;
						break;
					case 1:
						prop.mRead = true;
						break;
					case 6:
					case 7:
						prop.mUnsent = true;
						break;
					default:
				}
				// The stored seconds count local time, so the zone offset is taken off; non-positive
				// results leave the date unset.
				long sec = X.decodeInt(msgHeader, 8) & 0xffffffffL;
				sec -= TimeZone.getDefault().getOffset(sec * 1000) / 1000;
				if(sec > 0L){
					Date date = new Date(sec * 1000);
					prop.mDate = date;
				}
				prop.mPriority = msgHeader[16];
				return prop;
			}
			assert avail == 0: "avail:"+avail;
		return null;
		}
	
	public void close() throws IOException{
		mBis.close();
	}
	
	public boolean isTrash(){
		return mMboxType == DELETED;
	}
	
	public boolean isOut(){
		return mMboxType == SENT;
	}
	
	public boolean isIn(){
		return mMboxType == IN;
	}

	/**
	 * Prints the header fields and every remaining record; because it reads through next, the
	 * stream ends up past the last record.
	 */
	public void zDump() throws IOException{
		System.out.println("mbx FileName = "+ mFile.getAbsolutePath());
		System.out.println("mBoxType = "+ mMboxType);
		int count=0;
		TocRecord prop;
		while((prop = next()) != null){
			prop.toProperties().list(System.out);
			count++;
		}
		System.out.println("msg count = "+ count);

	}

	public static String checkTocFile(File tocFile){
		if(!tocFile.exists()){
			return tocFile+".toc not found";
		}else if(tocFile.length() % MESSAGE_TOC_LEN != FIRST_OFFSET) {
			return tocFile+".toc corrupted"+tocFile.length();
		}
		return null;
	}
}
