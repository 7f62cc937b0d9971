/*
 * Checked exception that carries, besides its message, the location of the file involved and the
 * kind of file access that failed.
 */
package st.ata.mc.exim.calendar.sync;

public class AuthenticationException extends Exception {

	public static class Operation {

	    private String mOp;

		/**
		 * The constructor is private, so the three constants below are the only Operation values.
		 */
		private Operation(String op) {
	        this.mOp = op;
	    }

		public static final Operation READ_OPERATION = new Operation("read");
		public static final Operation WRITE_OPERATION = new Operation("write");
		public static final Operation LOCK_OPERATION = new Operation("lock");

	    /**
	     * Gives the short label, such as "read".
	     */
	    public String toString() {
	    	return mOp;
	    }
	}

	private final String mFileLocation;
	private final Operation mFileOperation;

    public AuthenticationException(String msg, String fileLocation,
	                                            Operation fileOperation) {
		super(msg);
		mFileLocation = fileLocation;
		mFileOperation = fileOperation;
	}

	public synchronized String getFileLocation() {
		return mFileLocation;
	}

	public synchronized Operation getFileOperation() {
		return mFileOperation;
	}
}
