/*
 * Fetches free/busy entries from a remote calendar location with the stored credentials and sends
 * the merged busy information. Each entry the reader iterator yields is folded in through the
 * inherited consolidateBusyPeriods, and populateAndSendBusyInformation runs only after the whole
 * iterator has been consumed. A fatal reader error becomes an operation abort sent to the
 * coordinator rather than a thrown exception.
 */
package st.ata.mc.applimpl;

import java.util.logging.Logger;

import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.calendar.PublishedFreeBusy;
import st.ata.mc.exim.DatastoreReader;
import st.ata.mc.exim.FBReaderManager;
import st.ata.util.ClosableIterator;
import st.ata.util.KT;

public class URLFreeBusy extends FreeBusy {

	private static final Logger LOGGER = Logger.getLogger(FreeBusy.class.getName());
	private final String mLocation;
	private final String mUsername;
	private final String mPassword;
	
	public static URLFreeBusy create(String location, String username, String password, long before, KillableCoordinator coordinator) {
		URLFreeBusy fb = new URLFreeBusy(location, username, password, before, coordinator);
		return fb;
	}
		
	public URLFreeBusy(String location, String username, String password, long before, KillableCoordinator coordinator) {
		super(before, coordinator);
		mLocation = location;
		mUsername = username;
		mPassword = password;
	}
	
	protected void doAction() throws KT.KillPendingException {
		ClosableIterator it = null;
		try {
			LOGGER.info("Getting free/busy data from remote calendar: "+mLocation);
			it = FBReaderManager.create(mLocation, mUsername, mPassword, mBefore, getCoordinator());
			KT kt = KT.currentKTThread();
			for (; it.hasNext(); ) {
				// Checking for a pending kill before each entry lets a long remote read stop
				// between items; the check after the loop keeps a kill from being missed before
				// sending.
				KT.checkKillPending(kt);
				consolidateBusyPeriods((PublishedFreeBusy) it.next());
			}
			KT.checkKillPending(kt);
			populateAndSendBusyInformation();
			LOGGER.info("Sent free/busy data of "+mLocation);
		} catch (DatastoreReader.FatalReaderException fre) {
			final int en = 0;
			getCoordinator().signalOperationAbort(en, fre.notification);
		} finally {
			// The iterator is closed whether the loop finishes, a kill is thrown or the reader
			// fails; it stays null when the factory itself throws.
			if (it != null) {
				it.close();
			}
		}
	}
}
