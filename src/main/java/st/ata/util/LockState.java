package st.ata.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Three-state lock (NONE, EXCLUSIVE, SHARED) guarded by mStatusLock. Waiters block on
 * mExclusiveLock and every release that returns the lock to NONE calls notifyAll on it. Callers
 * must pass the same token to get and release.
 */
public class LockState {

	//
	// --------------------------------------------------------------------
	//
	// STATUS
	//
	// The lock is assumed to be in one of a distinct set of states.
	// Based on that status and a desired new status, either the new
	// status is returned or an error status is returned.
	//
	//
	// PRE
	//
	// * a thread has a valid set of requirements (verified by the caller
	// check) to wait for a lock (exclusive or shared). For example, a thread
	// cannot wait for a shared lock while holding an exclusive lock.
	//
	// * the lock is in one of several well defined states
	//
	// POST
	//
	// after a participating thread calls wait(), get() or release() either
	//
	//  * it gets what it expects
	//
	//  * or it falls through. The status returned tells it what the state
	// really is.
	//
	// FRAMEWORK/IMPLEMENTATION
	//
	// wait(): must handle whole wait itself
	//
	// get()/release(): must return a status. Optionally throw or assert.
	// These methods have to get the lock themselves.
	//
	// --------------------------------------------------------------------
	//
	
	//
	// ----------------------------------------------APIs-----------------------------------------
	//
	
	//
	// --- EXCLUSIVE ---
	//
	
	public Status waitExclusive(Object token) throws InterruptedException, InvalidLockRequestException {
		return waitExclusive( token, WAIT_TIMEOUT);
	}
	
	/**
	 * The wait is pinned to 0..WAIT_TIMEOUT. A negative wait still makes one getExclusive attempt
	 * before returning WAIT_TIMED_OUT. Returns mStatus on success, which another thread may
	 * already have changed.
	 */
	public Status waitExclusive(Object token, long wait) throws InterruptedException, InvalidLockRequestException {
		wait = pinWait(wait);
		
		if (null == token)
			throw new IllegalArgumentException("null token");
		
		// Runs before any attempt so that an invalid request, such as one from a thread that
		// already holds a lock, fails at once instead of waiting out the full timeout.
		waitExclusiveCallerCheck( token );
		
		long endTime = System.currentTimeMillis() + wait;
		// Each pass retries the non-blocking get. A wakeup, even a spurious one, only means "try
		// again", so the deadline is recomputed on every pass.
		while (! getExclusive(token).valid) {
			long delay = endTime - System.currentTimeMillis(); 
			if (0 > delay) {
				return WAIT_TIMED_OUT;
			}
			synchronized (mExclusiveLock) {
		
				// The deadline is checked again inside the monitor because time passes while
				// acquiring it.
				delay = endTime - System.currentTimeMillis(); 
				if (0 > delay) {
					return WAIT_TIMED_OUT;
				}
				// wait(0) would block with no timeout, so a remaining delay of exactly zero is
				// turned into 1 ms.
				if (0 == delay) {
					delay= 1L;
				}
				// A release between the failed get and this wait sets NONE before its notifyAll
				// on this monitor, so the status is read here and the wait is skipped when the
				// lock is already free.
				if (mStatus == NONE) {
					continue;
				}
				mExclusiveLock.wait(delay);		
			}
		}
		return mStatus;
	}
	
	
	/**
	 * Non-blocking. It succeeds only from NONE. Otherwise it returns an invalid status naming the
	 * conflict and leaves state unchanged.
	 */
	public Status getExclusive(Object token) {
		if (null == token)
			throw new IllegalArgumentException("null token");

		synchronized (mStatusLock) {
			if (mStatus==NONE) {
				addExclusiveToken( token );
				return setStatus(EXCLUSIVE);
			} else if (mStatus==EXCLUSIVE) {
				return EXCLUSIVE_GETTING_EXCLUSIVE;
			} else if (mStatus==SHARED) {
				return SHARED_GETTING_EXCLUSIVE;
			}
		}
		// Reached only if mStatus is none of the three valid states.
		throw new IllegalStateException(mStatus.toString());
	}
	
	
	/**
	 * The token must equal the one recorded by getExclusive, or removeExclusiveToken throws and
	 * leaves the status EXCLUSIVE.
	 */
	public Status releaseExclusive(Object token) {
		synchronized (mStatusLock) {
			if (mStatus==NONE) {
				return NONE_RELEASING_EXCLUSIVE;
			} else if (mStatus==EXCLUSIVE) {
				removeExclusiveToken( token );
				setStatus(NONE);
				
				// see comments in releaseShared()
				//
				synchronized (mExclusiveLock) { 
					mExclusiveLock.notifyAll();
				}
				return mStatus;
			} else if (mStatus==SHARED) {
				return SHARED_RELEASING_EXCLUSIVE;
			}
		}
		throw new IllegalStateException(mStatus.toString());
	}
	
	//
	// --- SHARED ---
	//

	//
	// We have a very similar set of rule sets for shared locks relative
	// to exclusive locks.
	//

	public Status waitShared(Object token) throws InterruptedException, InvalidLockRequestException {
		return waitShared(token, WAIT_TIMEOUT);
	}
	
	/**
	 * Same loop as waitExclusive, but the null-token check happens later, in getShared, after the
	 * caller check.
	 */
	public Status waitShared(Object token, long wait) throws InterruptedException, InvalidLockRequestException {
		
		wait = pinWait(wait);
		
		waitSharedCallerCheck( token );
			
		long endTime = System.currentTimeMillis() + wait;
		// Succeeds while the status is NONE or SHARED, so several tokens can hold the lock at
		// once. Only EXCLUSIVE makes this wait.
		while (! getShared(token).valid) {
			long delay = endTime - System.currentTimeMillis(); 
			if (0 > delay) {
				return WAIT_TIMED_OUT;
			}
			synchronized (mExclusiveLock) {
				delay = endTime - System.currentTimeMillis(); 
				if (0 > delay) {
					return WAIT_TIMED_OUT;
				}
				if (0 == delay) {
					delay = 1L;
				}
				// As in waitExclusive: a release before this point has already notified, so the
				// wait is skipped when the exclusive lock is no longer held.
				if (mStatus != EXCLUSIVE) {
					continue;
				}
				mExclusiveLock.wait(delay);		
			}
		}
		return mStatus;
	}
	
	/**
	 * In SHARED state the token is added to the holder list. Adding a token already present throws
	 * instead of counting it twice.
	 */
	public Status getShared(Object token) {
		if (null == token)
			throw new IllegalArgumentException("null token");

		Status status = null;
		synchronized (mStatusLock) {
			if (mStatus==NONE) {
				addSharedToken( token );
				status = setStatus(SHARED);
			} else if (mStatus==EXCLUSIVE) {
				status = EXCLUSIVE_GETTING_SHARED;
			} else if (mStatus==SHARED) {
				// Another holder joins. The status stays SHARED.
				addSharedToken( token );
				status = mStatus;
			} else throw new IllegalStateException(mStatus.toString());
		}
		return status;
	}

	/**
	 * The lock goes back to NONE and waiters are woken only when the last shared token is
	 * released. An unknown token throws IllegalArgumentException.
	 */
	public Status releaseShared(Object token) {

		synchronized (mStatusLock) {
			if (mStatus==NONE) {
				return NONE_RELEASING_SHARED;
			} else if (mStatus==EXCLUSIVE) {
				return EXCLUSIVE_RELEASING_SHARED;
			} else if (mStatus==SHARED) {
				if (removeSharedToken( token )) {
					setStatus(NONE);

					// wake up any thread waiting for the lock.
					//
					// Deadlock avoidance: both release paths get the
					// outer status lock first and the inner exclusive
					// lock second, so the lock order is fixed.
					//
					synchronized (mExclusiveLock) {
						mExclusiveLock.notifyAll();
					}
				}
			} else throw new IllegalStateException(mStatus.toString());
		}
		// Read after leaving the monitor, so it may already show another thread's change.
		return mStatus;
	
	}
	
	//
	// ------------------------- BASIC OPERATIONS--------------------------------
	//
	
	//
	// --- counting ---
	//
	
	public final int getUniqueCount() {
		// Not synchronized. Concurrent callers can receive the same value.
		return mUniqueCount++;
	}
	
	//
	// --- status ---
	//
	
	public final Status getStatus() {
		return mStatus;
	}
	
	//
	// --- caller checks ---
	//

	protected void waitExclusiveCallerCheck(Object token) throws InvalidLockRequestException {
		// The base class returns null here, so this check passes unless a subclass overrides
		// getThreadStatus.
		Status status = getThreadStatus();
		if (null == status || NONE == status) {
			// we're ok
		} else {
			throw new InvalidLockRequestException(status);
		}
	}
	
	protected void waitSharedCallerCheck(Object token) throws InvalidLockRequestException {
		Status status = getThreadStatus();
		if (null == status) {
			// we're ok
		} else {
			if (EXCLUSIVE == status) {
				throw new InvalidLockRequestException(status);
			} else {
				// we're ok
			}
		}
	}
	
	/**
	 * Hooks run before the token collection changes. A hook that throws leaves the lock state as
	 * it was.
	 */
	protected void addingSharedToken(Object token) {
		// nothing
	}

	protected void removingSharedToken(Object token) {
		// nothing
	}
	
	protected void addingExclusiveToken(Object token) {
		// nothing
	}
	
	protected void removingExclusiveToken(Object token) {
		// nothing
	}

	//
	// --- hook for threaded subclass ---
	//
	
	protected Status getThreadStatus() {
		return null;
	}
	
	// returns whether mSharedTokens is empty afterwards
	//
	private boolean removeSharedToken(Object token) {
		// Throws rather than ignoring a release of a token that was never acquired.
		if (! mSharedTokens.contains(token)) {
			throw new IllegalArgumentException("not shared: " + token);
		}
		removingSharedToken(token);
		mSharedTokens.remove(token);
		return mSharedTokens.isEmpty();
	}
	
	private void addSharedToken(Object token) {
		if(mSharedTokens.contains(token)) {
			throw new IllegalArgumentException("duplicate shared token: " + token);
		}
		addingSharedToken(token);
		mSharedTokens.add(token);
	}
	
	private void removeExclusiveToken(Object token) {
		assert null != mExclusiveToken;
		if (! mExclusiveToken.equals(token)) {
			String s = " expected " + mExclusiveToken + " actual " + token;
			throw new IllegalArgumentException(mStatus + s);
		}
		removingExclusiveToken(token);
		mExclusiveToken = null;
	}
	
	private void addExclusiveToken(Object token) {
		assert null == mExclusiveToken;
		addingExclusiveToken(token);
		mExclusiveToken = token;
		
	}
	//
	// --- utilities ---
	//
	
	private long pinWait(long wait) {
		// Example: -5 becomes 0 and 600000 becomes 300000 (WAIT_TIMEOUT).
		if (wait < 0L) {
			wait = 0L;
		} else if (wait > WAIT_TIMEOUT) {
			wait = WAIT_TIMEOUT;
		} 
		return wait;
	}
	
	private final Status setStatus(Status status) {
		// Only the three valid states can be stored. The invalid statuses are return codes only.
		if (null==status || ! status.valid)
			throw new IllegalArgumentException("illegal status: " + status);
		synchronized (mStatusLock) {
			return mStatus = status;
		}

	}

	//
	// ---------------------------CONSTANTS---------------------------------------
	//
	
	public static final long WAIT_TIMEOUT = 5L*60L*1000L; // 5 minutes

	//
	// ---------------------------STATUS OBJECTS---------------------------------------
	//
	
	// see comments at top of this class
	//
	public static final Status NONE = new Status("NONE");
	public static final Status EXCLUSIVE = new Status("exclusive lock");
	public static final Status SHARED = new Status("some shared lock(s)");
	/**
	 * Invalid statuses report why an operation fell through. Callers test the valid field rather
	 * than comparing objects.
	 */
	public static final Status EXCLUSIVE_GETTING_SHARED = new Status("attempt to get shared lock when have exclusive", false);
	public static final Status EXCLUSIVE_GETTING_EXCLUSIVE = new Status("attempt to get exclusive lock when have exclusive", false);
	public static final Status EXCLUSIVE_RELEASING_SHARED = new Status("attempt to release shared lock when have exclusive", false);
	public static final Status SHARED_GETTING_EXCLUSIVE = new Status("getting exclusive lock when have shared", false);
	public static final Status NONE_RELEASING_SHARED = new Status("attempt to release shared lock when have none", false);
	public static final Status NONE_RELEASING_EXCLUSIVE = new Status("attempt to release exclusive lock when have none", false);
	public static final Status SHARED_RELEASING_EXCLUSIVE = new Status("attempt to release exclusive lock when have only shared", false);
	public static final Status WAIT_TIMED_OUT = new Status("wait timeout", false);
	
	public static class Status {
		public static final boolean VALID = true;
		
		public final boolean valid;
		private final String name;
		/**
		 * Private constructors limit instances to the constants above, so the == comparisons
		 * across this class are complete.
		 */
		private Status(String name) {
			this(name, VALID);
		}
		private Status(String name, boolean valid) {
			this.name = name;
			this.valid = valid;
		}
		public String toString() {return name;}
	}
	
	//
	// ---------------------------COMPOUND MUTEX STATE---------------------------------------
	//
	
	private final Object mStatusLock = new Object();
	private final Object mExclusiveLock = new Object();
	
	private Status mStatus = NONE;
	private Object mExclusiveToken;
	/**
	 * Raw list of shared holders. Guarded by mStatusLock and checked for duplicates on add.
	 */
	private final LinkedList mSharedTokens = new LinkedList();
	private int mUniqueCount = 0;


	/**
	 * Tracks per thread, through ThreadLocals, which tokens the calling thread holds. This lets
	 * the caller checks reject a wait that would block on the caller's own lock.
	 */
	public static class ThreadedLockState extends LockState {
		
		//
		// implementation services
		//
		
		final ExclusiveToken mThreadExclusiveToken;
		final SharedTokens mThreadSharedTokens;
		
		public ThreadedLockState() {
			mThreadExclusiveToken = new ExclusiveToken();
			mThreadSharedTokens = new SharedTokens();
		}

		// setup/teardown
		
		protected void addingSharedToken(Object token) {
			mThreadSharedTokens.add(token);
		}

		protected void removingSharedToken(Object token) {
			boolean ok = mThreadSharedTokens.remove(token);
			assert ok;
		}

		protected void addingExclusiveToken(Object token) {
			assert null == mThreadExclusiveToken.getToken();
			mThreadExclusiveToken.setToken(token);
		}

		protected void removingExclusiveToken(Object token) {
			Object cur = mThreadExclusiveToken.getToken();
			assert null != cur && cur.equals(token);
			mThreadExclusiveToken.setToken(null);
		}

		// error states for lock requests
		//
		protected final void waitExclusiveCallerCheck(Object token) throws InvalidLockRequestException {
			// A thread that holds any token may not wait for the exclusive lock, since the wait
			// could never end.
			if (null != mThreadExclusiveToken.getToken() || (! mThreadSharedTokens.isEmpty())) {
				// invalid: don't know what call will do
				//
				String m = "requesting wait for exclusive " + token + " but have " + safeRender();
				throw new InvalidLockRequestException(m);
			}
		}
		
		protected final void waitSharedCallerCheck(Object token) throws InvalidLockRequestException {
			// Waiting for shared while already holding shared is allowed. Only an exclusive holder
			// is refused.
			if (null != mThreadExclusiveToken.getToken()) {
				// invalid: don't know what call will do
				//
				String m = "requesting wait for shared " + token + " but have " + safeRender();
				throw new InvalidLockRequestException(m);
			}
		}

		
		/**
		 * Describes only the calling thread's tokens. Shared tokens are appended with no
		 * separator.
		 */
		public final String safeRender() {
			StringBuffer sb = new StringBuffer();
			Object exclusive = mThreadExclusiveToken.getToken();
			if (null != exclusive) {
				sb.append("exclusive token(");
				sb.append(exclusive.toString());
				sb.append(")");
			}
			List shared = mThreadSharedTokens.getList();
			if (! shared.isEmpty()) {
				sb.append("shared tokens(");
				Iterator iter = shared.iterator();
				while (iter.hasNext()) {
					sb.append(iter.next().toString());
				}
				sb.append(")");
			}
			return sb.toString();
		}

		//
		// ---- threaded subclass-helpers ---
		//
		
		public static class SharedTokens extends ThreadLocal {
			protected Object initialValue() {
				return new LinkedList();
			}
			/**
			 * Returns a copy, so callers cannot change the thread's list.
			 */
			public List listTokens() {
				ArrayList result = new ArrayList();
				List list = getList();
				result.addAll(list);
				return result;
			}
			public boolean isEmpty() {
				return getList().isEmpty();
			}
			public boolean add(Object token) {
				return getList().add(token);
			}
			public boolean remove(Object token) {
				return getList().remove(token);
			}
			
			private List getList() {
				return (List) get();
			}
		}
		
		public static class ExclusiveToken extends ThreadLocal {
			protected Object initialValue() {
				return null;
			}
			public Object getToken() {
				return get();
			}
			public void setToken(Object token) {
				set(token);
			}
		}

	}	

	public static class InvalidLockRequestException extends Exception {
		public InvalidLockRequestException(String message) {
			super(message);
		}
	
		public InvalidLockRequestException(Status status) {
			this(status.toString());
		}
	}
}
