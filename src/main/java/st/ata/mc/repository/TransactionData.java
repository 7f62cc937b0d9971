package st.ata.mc.repository;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.MailClientException;
import st.ata.util.X;

public class TransactionData {
	private static final Logger LOGGER = Logger.getLogger(TransactionData.class.getName());

	/*
	 * Used to track which transactions are active, so that other operations
	 * which span more than one transaction can correctly and consistently
	 * sleep while these are active.
	 */

	// each MODE*FLAG should be a power of 2

	private final static int NOTRANSACTION_FLAG = 0x01;
	private final static int NEWDOC_FLAG = 0x02;
	private final static int CHANGETAGS_FLAG = 0x04;
	private final static int IMPORT_FLAG = 0x08;
	private final static int REBUILD_FLAG = 0x10;
	private final static int ADDRBKUPDATE_FLAG = 0x20;
	private final static int PURGE_FLAG = 0x40;
	private final static int PURGE_MODE_FLAG = 0x80;
	private final static int IMPORT_MODE_FLAG = 0x100;

	private static final int READY_STATE = 0;
	private static final int IN_PREPARE_STATE = 1;

	private static final int SMALLUPDATES_FLAG = 0x04;

	public static final Object NOTRANSACTION = new Integer(NOTRANSACTION_FLAG);
	public static final Object NEWDOC = new Integer(NEWDOC_FLAG);
	public static final Object CHANGETAGS = new Integer(CHANGETAGS_FLAG);
	public static final Object IMPORT = new Integer(IMPORT_FLAG);
	public static final Object SMALLUPDATES = new Integer(SMALLUPDATES_FLAG);
	public static final Object REBUILD = new Integer(REBUILD_FLAG);
	public static final Object ADDRBKUPDATE = new Integer(ADDRBKUPDATE_FLAG);
	public static final Object PURGE = new Integer(PURGE_FLAG);

	/* not-transaction modes */
	public static final Object PURGE_MODE = new Integer(PURGE_MODE_FLAG);
	public static final Object IMPORT_MODE = new Integer(IMPORT_MODE_FLAG);
	
	public static final String PAGEFILE_NAME="pagefile.";


	// mActiveImportSagaThread is the thread which began IMPORT_MODE. While
	// it is set, IMPORT and CHANGETAGS commits on that thread return it to
	// IMPORT_MODE; committing IMPORT_MODE clears it.
	private static Thread mActiveImportSagaThread = null;

	private final ThreadLocal mMode = new ThreadLocal() {
		protected Object initialValue() {
			return NOTRANSACTION;
		}
	};

	private int mModeUnion = 0;
	private int mChangeTagsCount = 0;
	private int mState = READY_STATE;

	/**
	 * Returns the calling thread's own mode; NOTRANSACTION until it begins something, since the
	 * mode is a ThreadLocal.
	 */
	public Object getTransactionMode() {
		return mMode.get();
	}

	static public final boolean modeIsTransactionGroup(final Object mode) {
		return mode == IMPORT_MODE || mode == PURGE_MODE
				|| mode == REBUILD;
	}

	/**
	 * Blocks on this monitor until the requested mode is compatible with every mode active on any
	 * thread, then marks it active for this thread. Throws MailClientException if this thread's
	 * current mode may not nest the request.
	 */
	public synchronized void begin(final Object mode) throws InterruptedException {
		assert(mode == NEWDOC || mode == CHANGETAGS || mode == IMPORT
				|| mode == IMPORT_MODE || mode == PURGE_MODE || mode == PURGE)
				: "mode:" + mode;

		if (!isAllowedState(mode)) {
			throw new MailClientException(0, "Cannot begin transaction mode "
					+ modeToShortName(mode) + " when " + toString());
		}

		// A loop rather than a single wait, because commit wakes all waiters and the union may
		// still conflict after another thread wins the race.
		while (mustWait(mode)) {
			wait();
		}
		realizeMode(mode);
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.info("after begin(" + modeToShortName(mode) + ")"
							+ toString());
		}
	}

    /**
     * Decides from mModeUnion, the OR of every active mode bit across threads, whether the request
     * must wait. For example a CHANGETAGS request with union 0x02|0x08 (NEWDOC and IMPORT)
     * proceeds, but with 0x40 (PURGE) it waits.
     */
    private boolean mustWait(final Object modeRequested) {
		/*
		 * purge can be posted while purge mode is on, unless a purge is
		 * already in flight
		 */
		if ( modeRequested == PURGE  && (mModeUnion & PURGE_MODE_FLAG) != 0 ) {
            // Only one PURGE at a time inside purge mode; a second waits for the first to commit.
            return (mModeUnion & PURGE_FLAG) != 0;
		}

		/*
		 * import can be posted while import mode is on, unless an import is
		 * already in flight
		 */
		if ( modeRequested == IMPORT  && (mModeUnion & IMPORT_MODE_FLAG) != 0 ) {
            // Only one IMPORT at a time inside import mode.
            return (mModeUnion & IMPORT_FLAG) != 0;
        }

		/*
		 * in general, incompatible transactions must wait. However, new
		 * documents and imports may proceed while only tags are being changed,
		 * and tag changes may proceed alongside new documents and imports.
		 */

		return mModeUnion != 0 &&
              !(modeRequested == NEWDOC && (mModeUnion & ~SMALLUPDATES_FLAG) == 0) &&
              !(modeRequested == IMPORT && (mModeUnion & ~SMALLUPDATES_FLAG) == 0) &&
              !(modeRequested == CHANGETAGS && (mModeUnion & ~(NEWDOC_FLAG|CHANGETAGS_FLAG|IMPORT_FLAG|IMPORT_MODE_FLAG)) == 0);
	}

	/**
	 * For testing only. Calls mustWait, but synchronized.
	 */
	protected synchronized boolean testMustWait(final Object modeRequested) {
		return mustWait(modeRequested);
	}

	private boolean isAllowedState(final Object mode) {
		final Object currentMode = mMode.get();
		// From no transaction any top-level mode may begin, but PURGE and IMPORT only nest inside
		// their saga modes, so a bare PURGE or IMPORT is refused.
		if ((currentMode == NOTRANSACTION && mode != PURGE && mode != IMPORT)
                // Purge can nest purge
				|| (currentMode == PURGE_MODE && mode == PURGE)
				// import can nest import or changeTags but not newdoc or
				// rebuild
				|| (currentMode == IMPORT_MODE && (mode == IMPORT || mode == CHANGETAGS)))
			return true;

		return false;
	}

	/**
	 * For testing only. Calls isAllowedState.
	 */
	protected boolean testIsAllowedState(final Object mode) {
		return isAllowedState(mode);
	}

	/**
	 * Caller must hold the monitor; records the mode in both the shared union and this thread's
	 * ThreadLocal.
	 */
	private void realizeMode(final Object mode) {
		if (mode == CHANGETAGS) {
			mChangeTagsCount++;
		} else if (mode == IMPORT_MODE) {
			// Remembered so commit can send this thread's nested IMPORT and CHANGETAGS back to
			// IMPORT_MODE.
			mActiveImportSagaThread = Thread.currentThread();
		}
		mModeUnion |= ((Integer) mode).intValue();
		mMode.set(mode);
	}

	protected synchronized void testRealizeMode(final Object mode) {
		/*
		 * carefully turn on bit without calling begin(mode) (so that we don't
		 * have to wait)
		 */
		if (mode != NOTRANSACTION) {
			realizeMode(mode);
		}
		return;
	}

	/**
	 * Reset all mode bits.
	 */
	protected synchronized void resetModeBits() {
		mModeUnion = 0;
		mChangeTagsCount = 0;
		mActiveImportSagaThread = null;
		mMode.set(NOTRANSACTION);
		return;
	}

	/**
	 * Admits one preparer at a time across all threads; commit resets the state and wakes waiters.
	 */
	public synchronized void prepare() throws InterruptedException {
		while (mState == IN_PREPARE_STATE) {
			wait();
		}
		mState = IN_PREPARE_STATE;
		return;
	}

	public synchronized void commit() {
		final Object mode = mMode.get();
		// Committing with no transaction is a state error.
		X.checkstate(mode != NOTRANSACTION);

		/*
		 * CHANGETAGS can be nested, so we only turn off the mModeUnion
		 * bit if the count goes to zero.
		 */
		if (mode == CHANGETAGS) {
			assert(mChangeTagsCount > 0) : "count:" + mChangeTagsCount;
			mChangeTagsCount--;
			if (mChangeTagsCount == 0) {
				// Tags were counted on begin, so the bit stays set while other CHANGETAGS remain
				// active.
				mModeUnion &= ~((Integer) mode).intValue();
			}
		} else {
			mModeUnion &= ~((Integer) mode).intValue();
		}

		// A committed PURGE returns the thread to PURGE_MODE; PURGE_MODE itself is not restored
		// here, so committing PURGE_MODE falls to NOTRANSACTION.
		if (mode == PURGE) {
			mMode.set(PURGE_MODE);
		} else if (mActiveImportSagaThread == Thread.currentThread()) {
			if (mode == IMPORT) {
				mMode.set(IMPORT_MODE);
			} else if (mode == CHANGETAGS) {
				mMode.set(IMPORT_MODE);
			} else if (mode == IMPORT_MODE) {
				mMode.set(NOTRANSACTION);
				mActiveImportSagaThread = null;
			} else {
				LOGGER.warning("Unexpected mode in mActiveImportSagaThread " + toString());
			}
		} else {
			mMode.set(NOTRANSACTION);
		}

		mState = READY_STATE;
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.info("after commit, " + toString());
		}
		// Wakes both begin and prepare waiters, since both wait on this monitor.
		notifyAll();
	}

	public static String modeToShortName(final Object mode) {
		if (mode == NEWDOC) {
			return "N";
		} else if (mode == CHANGETAGS) {
			return "C";
		} else if (mode == IMPORT) {
			return "I";
		} else if (mode == IMPORT_MODE) {
			return "IM";
		} else if (mode == REBUILD) {
			return "R";
		} else if (mode == PURGE) {
			return "P";
		} else if (mode == PURGE_MODE) {
			return "PM";
		} else if (mode == NOTRANSACTION) {
			return "NT";
		} else if (mode == SMALLUPDATES) {
			return "S";
		}

		return "?";
	}

	public synchronized String toString() {
		StringBuffer sb = new StringBuffer(100);

		sb.append("TransactionData: in Thread ");
		sb.append(Thread.currentThread().getName());

		if (mActiveImportSagaThread == Thread.currentThread()) {
			sb.append(" (is Import_mode saga thread)");
		}

		sb.append(" current txn mode is ");
		sb.append(modeToShortName(mMode.get()));
    	sb.append(" with mModeUnion=0b");
		sb.append(Long.toString(mModeUnion,2));
		sb.append(" or ");
		if ((mModeUnion & NEWDOC_FLAG) != 0)
			sb.append("N ");
		if ((mModeUnion & CHANGETAGS_FLAG) != 0)
			sb.append("C ");
		if ((mModeUnion & IMPORT_FLAG) != 0)
			sb.append("I ");
		if ((mModeUnion & IMPORT_MODE_FLAG) != 0)
			sb.append("IM ");
		if ((mModeUnion & REBUILD_FLAG) != 0)
			sb.append("R ");
		if ((mModeUnion & PURGE_FLAG) != 0)
			sb.append("P ");
		if ((mModeUnion & PURGE_MODE_FLAG) != 0)
			sb.append("PM ");
		sb.append(", mChangeTagsCount=");
		sb.append(mChangeTagsCount);
		return sb.toString();
	}

}
