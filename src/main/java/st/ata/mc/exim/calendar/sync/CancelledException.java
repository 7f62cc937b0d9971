/*
 * Checked exception that signals a cancelled operation, with or without a message.
 */
package st.ata.mc.exim.calendar.sync;

public class CancelledException extends Exception {
	public CancelledException() {
	}

	public CancelledException(String msg) {
		super(msg);
	}
}
