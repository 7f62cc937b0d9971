package st.ata.mc.exim.olex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A message entry of a mail .dbx file. DBXReader fills the fields by name; date is a FILETIME.
 */
public class EmailStruct
{
	public String messageid, subject, recip_address, sender_address, sender_name, recip_name,
		fetched_server, oe_account_name, oe_account_num, psubject, parent_message_ids;
	public int flag, data_offset, priority, id, num;
	/**
	 * Counts 100-nanosecond ticks, not Java milliseconds, so it must be converted before being
	 * used as a Date.
	 */
	public long date;
	public char type;
	public RandomAccessFile associatedFile;

	/**
	 * Writes the whole message, as stored, and returns its size.
	 */
	public int writeBody(OutputStream out) throws IOException {
		// Needs associatedFile to be set, which Olex.next does only with flag 1.
		return DBXReader.writeBody(associatedFile, data_offset, out);
	}

	public String toString() {
		return "EmailStruct: num=[" + num + "], messageid=[" + messageid + "], subject=[" + subject
			+ "], sender=[" + sender_address + "], flag=[" + flag + "], data_offset=[" + data_offset + "]";
	}
}
