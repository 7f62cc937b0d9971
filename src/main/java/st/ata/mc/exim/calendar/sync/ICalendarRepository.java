/*
 * Contract for the local calendar store that a sync run reconciles against remote data. It parses
 * remote input, pairs remote events with local peers, and applies inserts, updates and deletes
 * inside transactions. It also uploads local events or free/busy data.
 */
package st.ata.mc.exim.calendar.sync;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

public interface ICalendarRepository {

	Date getLastSynced();

	void setLastSynced(Date date);

	Iterator parse(InputStream inputStream);

	/**
	 * The id arrays returned here have the same type as the id parameters of addPublishTag and
	 * addSyncTag.
	 */
	long[] upload(OutputStream outputStream);

	long[] uploadFreeBusy(OutputStream outputStream);

	boolean isPublishRequired(boolean free_busy);

	void addPublishTag(long[] ids, boolean free_busy);

	ILocalEvent getPeer(IRemoteEvent rEvt);

	boolean hasChanged(ILocalEvent localEvent);

	boolean hasChanged(IRemoteEvent rEvt);

	long insert(IRemoteEvent rEvt);

	long update(ILocalEvent localEvent, IRemoteEvent rEvt, boolean force);

	void delete(ILocalEvent localEvent);

	Iterator unchangedEvents();

	void beginTransaction();

	void commit();

	void rollback();

	void addSyncTag(long[] ids);
	
	int getNumPublished();

	Object getTransactionMode();

	String getCalendarName();

	String getCalendarLocation();

}
