/*
 * Tracks the lifecycle of one operation held in an OperationPool: the status starts at 1
 * (pending), and whichever of reportFatalError, cancelled or done runs first reports to the pool's
 * callback, removes the operation from the pool and sets mEnded so that later endings are ignored.
 * A user cancel sets a flag and forwards the request to the registered CancelListener. The ending
 * and cancel flags are read and written under the object's own monitor, so callers on other
 * threads see consistent values.
 */
package st.ata.mc.applimpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.FacadeListener;
import st.ata.mc.appl.Operation;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.X;

abstract class AbstractOperation implements Operation, FacadeListener {
	private static Logger LOGGER = Logger.getLogger(AbstractOperation.class.getName());

	private boolean mCancelled; // whether or not this operation has been cancelled
	/**
	 * Set once, under the monitor, by the first ending method; it stops a second callback or pool
	 * removal.
	 */
	protected boolean mEnded;

	private final int mType;
	private final String mContext;
	private final Object mClientData; // callback data
	private CancelListener mCancelListener;

	protected final OperationPool mPool;
	protected int mStatus;

	/**
	 * A new operation starts with status 1, which getStatusName reports as "pending".
	 */
	AbstractOperation(int type, String context, Object clientData, OperationPool pool) {
		mType = type;
		mStatus = 1;
		mContext = context;
		mClientData = clientData;
		mPool = pool;
	}

	public void setCancelListener(CancelListener cl) {
		mCancelListener = cl;
	}

	public int getType() {
		return mType;
	}
	public String getName() {
		// mType is used directly as an index into OT_TYPE_NAMES, so it must lie within that
		// array's range.
		return OT_TYPE_NAMES[mType];
	}
	public int getStatus() {
		return mStatus;
	}
	/**
	 * Status 1 maps to "pending" and 2 to "running"; any other value, including the 3 set by
	 * cancelled and done, maps to "done".
	 */
	public String getStatusName() {
		int status = getStatus();
		if (status == 1)
			return "pending";
		if (status == 2)
			return "running";
		return "done";
	}
	public AList getStatusDetails() {
		return getStatusDetails(new HashtableAList());
	}
	/**
	 * Subclasses can pass their own list and add entries; statusMessage is always empty at this
	 * level.
	 */
	protected AList getStatusDetails(AList details) {
		details.putString("name", getName());
		details.putString("status", getStatusName());
		details.putString("percentCompleted", Integer.toString(getPercentCompleted()));
		details.putString("statusMessage", "");
		return details;
	}
	public String getContext() {
		return mContext;
	}

	public Object getClientData() {
		return mClientData;
	}
	
	/**
	 * Cancel an operation
	 */
	public void cancel() {
		if (LOGGER.isLoggable(Level.INFO)) LOGGER.info("User cancelled operation " + getContext());
		// The flag is set under the lock so isCancelled sees it, while the listener is called
		// outside the lock.
		synchronized(this) {
			mCancelled = true;
		}
		mCancelListener.cancel();
	}

	// FacadeListener
	public void reportFatalError(Throwable t) {
		if (LOGGER.isLoggable(Level.SEVERE)) LOGGER.severe("Operation " + getContext() + " fatal error: " + X.getFullDescription(t));
		synchronized(this) {
			// Only the first ending reaches the callback; any other Throwable is wrapped in a
			// MailClientException with code 0. Unlike cancelled and done, this path leaves mStatus
			// as it was.
			if (!mEnded) {
				if (t instanceof MailClientException) {
					mPool.getCallback().error(this, (MailClientException) t);
				} else {
					mPool.getCallback().error(this,
						new MailClientException(
							0, t));
				}

				mPool.remove(this);
				mEnded = true;
			}
		}
	}
	public void cancelled() {
		if (LOGGER.isLoggable(Level.INFO)) LOGGER.info("Operation " + getContext() + " cancelled");
		synchronized(this){
			if (!mEnded) {
				mPool.getCallback().cancelled(this);
				mPool.remove(this);
				mEnded = true;
				mStatus = 3;
			}
		}
	}
	public void done() {
		if (LOGGER.isLoggable(Level.INFO)) LOGGER.info("Operation " + getContext()+ " done");
		synchronized(this){
			if (!mEnded) {
				mPool.getCallback().done(this);
				mPool.remove(this);
				mEnded = true;
				mStatus = 3;
			}
		}
	}
	public synchronized boolean isCancelled() {
		return mCancelled;
	}
	public synchronized boolean isEnded() {
		return mEnded;
	}
}
