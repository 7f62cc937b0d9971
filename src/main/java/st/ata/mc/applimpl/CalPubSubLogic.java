/*
 * Runs one calendar publish, free-busy publish or subscribe against a location given as a URL or
 * path. doAction picks a storage session from the text before the first colon. It rewrites webdav
 * and webcal locations to http, and UNC or other paths to file: URLs, before getConnectionData
 * builds ConnectionData from mLocation. That is why mLocation is the only mutable field. The
 * session and repository then go to ICalendarSync.sync with the flags. Failures become operation
 * aborts on the coordinator, and cleanFinish reports whether the repository has left its
 * transaction.
 */
package st.ata.mc.applimpl;

import java.io.File;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.appl.KillableRunnable;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.calendar.sync.CalendarSyncHandler;
import st.ata.mc.exim.calendar.sync.ConnectionData;
import st.ata.mc.exim.calendar.sync.ICalendarRepository;
import st.ata.mc.exim.calendar.sync.ICalendarSync;
import st.ata.mc.exim.calendar.sync.IStorageSession;
import st.ata.mc.exim.calendar.sync.dav.FTPSession;
import st.ata.mc.exim.calendar.sync.dav.FileSession;
import st.ata.mc.exim.calendar.sync.dav.HttpSession;
import st.ata.mc.exim.calendar.sync.dav.WebdavSession;
import st.ata.mc.repository.TransactionData;
import st.ata.util.KT;


public class CalPubSubLogic extends KillableRunnable
{
    private static final String FTP = "ftp";
    private static final String FILE = "file";
    /**
     * Two separators in a row, for example a double backslash on Windows, marks a UNC path. It
     * also serves as the protocol value when the location has no colon.
     */
    private static final String UNCPRF = File.separator+File.separator;
    private static final String FILEPRF = "file:";
    private static final String WEBDAV = "webdav";
    private static final String WEBCAL = "webcal";
    private static final String HTTP = "http";
    
    private static final Logger LOGGER = 
                     Logger.getLogger(CalPubSubLogic.class.getName());
	/**
	 * Registers this class's logger with CalendarSyncHandler once, when the class is loaded.
	 */
	static
	{
	    CalendarSyncHandler.addLogger(LOGGER);
	}

    private final boolean mIsPublish;
    private final boolean mSyncdown;
    private final boolean mWriteback;
    private final boolean mFreebusy;
    private final boolean mIsForced;


    /**
     * Not final because doAction rewrites it to an http or file: form before the session is built.
     */
    private String mLocation;

    private final String mUsername;
    private final String mPassword;

    private final ICalendarRepository mCalendarRepository;

    public static CalPubSubLogic create(						
					ICalendarRepository calendarrep,
					boolean ispublish,
					boolean syncdown, boolean writeback,
					String location,
					String username, String password, 
					boolean freebusy, boolean isforced, 
					KillableCoordinatorImpl coord)
    {
	return new CalPubSubLogic(calendarrep, ispublish, 
				  syncdown, writeback,
				  location, username, password, 
				  freebusy, isforced,
				  coord);
    }

    private CalPubSubLogic(
			   ICalendarRepository calendarrep,
			   boolean ispublish,
			   boolean syncdown, 
			   boolean writeback, String location, 
			   String username, String password, 
			   boolean freebusy, boolean isforced,
			   KillableCoordinator coord)
    {
	super(coord);

	mIsPublish = ispublish;
	mSyncdown = syncdown;
	mWriteback = writeback;
	mFreebusy = freebusy;
	mIsForced = isforced;

	mLocation = location;
	mUsername = username;
	mPassword = password;

	mCalendarRepository = calendarrep;

	LOGGER.fine("CalPubSubLogic : Created ");
    }

	/**
	 * This is where the actual work is done that the Thread will do.
	 */
	protected void doAction() throws KT.KillPendingException
    {
	try
	{
	    long startTime = System.currentTimeMillis();

	    LOGGER.info("CalPubSubLogic : doAction for Calendar " + 
			 "\"" + mCalendarRepository.getCalendarName() + 
			 "\"" + ", Server at : " + mLocation + ", operation : " 
			 + (mIsPublish ? (mFreebusy ? "FreeBusy": 
					  (mIsForced ? "ForcePublish" : "Publish")) : 
			    "Subscribe") + ", Syncdown/Writeback : "
			 + mSyncdown + "/" + mWriteback);
	    
	    IStorageSession s = null;
	    int index = mLocation.indexOf(':');
	    // A location with no colon that is not a UNC path makes reportError throw, so nothing
	    // below runs and the catch for FatalActionException aborts the operation.
	    if(index == -1 && !mLocation.startsWith(UNCPRF))
	    {
		String error = "The URL is malformed (" + mLocation + ")";//TODO should we use a localized message resource
		reportError(error, new MalformedURLException(error));
	    }
	    String protocol = null;
	    if(index != -1)
		protocol = mLocation.substring(0,index).toLowerCase();
	    else
		protocol = UNCPRF;

	    // Uses startsWith, so "https" also selects HttpSession. The branch order matters because
	    // each check only tests a prefix.
	    if(protocol.startsWith(HTTP))
	    {
		s = new HttpSession(getConnectionData(), mCoordinator);
	    }
	    else if(protocol.startsWith(WEBDAV))
	    {
		mLocation = HTTP + mLocation.substring(WEBDAV.length());
		s = new WebdavSession(getConnectionData(), mCoordinator);
	    }
	    else if(protocol.startsWith(WEBCAL))
	    {
		mLocation = HTTP + mLocation.substring(WEBCAL.length());
		s = new HttpSession(getConnectionData(), mCoordinator);
 	    }
	    else if(protocol.startsWith(FILE))
	    {
		s = new FileSession(getConnectionData());
	    }
	    else if(protocol.startsWith(FTP))
	    {
		s = new FTPSession(getConnectionData());
	    }
	    else if(protocol.equals(UNCPRF))
	    { //TODO check whether the location is available
		//TODO need a better solution for this   
		mLocation = FILEPRF + mLocation;
		s = new FileSession(getConnectionData());
 	    }
	    else
	    {
		// Covers schemes with no branch of their own, such as a drive letter like "c", by
		// prefixing "file:" and two separators to the whole location.
		mLocation = FILEPRF + File.separator+File.separator + 
		    mLocation;
		s = new FileSession(getConnectionData());
	    }
	    // The message shows the location after any rewrite.
	    mCoordinator.notifyMajorStep("Connecting to "+ mLocation);

		ICalendarSync calSync = new ICalendarSync(mCalendarRepository, s, 
						mCoordinator);
		calSync.sync(mIsPublish, mSyncdown, mWriteback, mFreebusy, mIsForced);
		LOGGER.info("CalPubSubLogic completed: Time: " + 
			    (System.currentTimeMillis() - startTime) + " ms");

		mCoordinator.notifyMajorStep("Syncronization completed.");
	}
	catch(OpNotifier.FatalActionException fae)
	{
	    // Reached through reportError, which has already notified the coordinator; the
	    // notification object it returned is passed on to the abort.
	    LOGGER.log(Level.SEVERE, 
		       "Error in CalPubSub ", fae);
	    mCoordinator.signalOperationAbort(0, fae.notification);
	}
	catch(RuntimeException rte)
	{
	    LOGGER.log(Level.SEVERE, "Error in CalPubSub ", rte);
	    mCoordinator.signalOperationAbort("Error in CalPubSub ", 
					      rte.getMessage(), rte);
	}

    }

	/**
	 * The various Logic subclass's are required to perform clean-up.
	 */
	protected boolean cleanFinish()
    {
	LOGGER.fine("CalPubSub finishing up");
	// Returns true only when the calendar repository is no longer in a transaction.
	return 
	    mCalendarRepository.getTransactionMode() == TransactionData.NOTRANSACTION;
    }


    private void reportError(String errorMsg, Throwable e)
	throws OpNotifier.FatalActionException
    {
	    // Always throws after notifying and logging, so callers never continue past a call to this
	    // method.
	    Object note = mCoordinator.notifyMajorProblem(0, "Calendar Sync", 
							  "Error occurred: " + 
							  errorMsg, e);
	LOGGER.log(Level.SEVERE, "CalPubSub error in sync", e);
	throw new OpNotifier.FatalActionException(note);
    }
    
    private ConnectionData getConnectionData() 
	throws OpNotifier.FatalActionException
    {
	ConnectionData ret = null;
	try
	{
	    // If the URL is malformed, reportError throws, so the AssertionError after it is reached
	    // only if reportError were to return.
	    ret = new ConnectionData(mLocation, mUsername, 
				     mPassword);
	}
	catch(MalformedURLException me)
	{
	    reportError("The URL is malformed (" + 
			mLocation + ")", me);
	    
	    throw new AssertionError("Unreachable code reached");
	}
	return ret;
    }
}
