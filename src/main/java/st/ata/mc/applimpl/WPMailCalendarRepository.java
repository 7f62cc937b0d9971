/*
 * Connects calendar sync to a WPMail document repository. It turns an incoming calendar stream
 * into remote events, finds each one's local copy with UID and RID queries, and decides what has
 * changed using per-location sync tags and timestamps. It then inserts, updates or deletes local
 * documents inside a repository transaction. It also publishes the calendar's documents, or their
 * merged free/busy data, to an output stream, and keeps a last-sync date per calendar in the
 * store's config. Callers must call beginTransaction before insert, update or delete, then commit
 * or rollback. mNumPublished is reset by each upload, and migratedRecurrences collects UIDs from
 * copying updates that the remote hasChanged check reads later.
 */
package st.ata.mc.applimpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.calendar.CalendarWriter;
import st.ata.mc.calendar.Event;
import st.ata.mc.calendar.EventStream;
import st.ata.mc.calendar.FreeBusyStream;
import st.ata.mc.calendar.InvalidFormatException;
import st.ata.mc.calendar.PublishedFreeBusy;
import st.ata.mc.calendar.Time;
import st.ata.mc.exim.calendar.sync.CalendarSyncHandler;
import st.ata.mc.exim.calendar.sync.ICalendarRepository;
import st.ata.mc.exim.calendar.sync.ILocalEvent;
import st.ata.mc.exim.calendar.sync.IRemoteEvent;
import st.ata.mc.exim.calendar.sync.WPMailLocalEvent;
import st.ata.mc.exim.calendar.sync.WPMailRemoteEvent;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TransactionData;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.mc.summarymgr.SummaryRecCalEvent;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.LongVector;
import st.ata.util.X;

/**
 * Each instance is bound to one calendar name, one remote location and one time window. Every
 * query, sync tag and config entry it builds is scoped by those values.
 */
public class WPMailCalendarRepository implements ICalendarRepository {
    private final String mCalname;
    /**
     * Lower bound in epoch milliseconds. It sets the date in every "after:" query and the start of
     * the free/busy extraction window.
     */
    private final long mAfter;
    /**
     * Turned into the sync tag names by getSyncTagName and stored (trimmed) in config as the sync
     * location. Changing it makes earlier tags and last-sync entries no longer match.
     */
    private final String mLocation;
    /**
     * Upper bound in epoch milliseconds. It is used only when merging events into free/busy data.
     */
    private final long mBefore;

    private final Repository mRepository;
    private final DocumentStore mDocumentStore;
    /**
     * Set by beginTransaction and cleared by commit and rollback. It is checked only through
     * assert statements, so it is enforced only when assertions are enabled.
     */
    boolean mInTransaction = false;
    /**
     * Reset at the start of every uploadComponent call. It counts the non-deleted documents
     * handled in both calendar and free/busy modes.
     */
    private int mNumPublished = 0;
    /**
     * UIDs of recurring series that update(copy=true) moved to a new UID. Nothing in this class
     * removes entries, so they last as long as the object.
     */
    private ArrayList migratedRecurrences = new ArrayList();
    /**
     * Config name of the list that maps each calendar name to a sub-list holding SYNC_LOCATION and
     * LAST_SYNC.
     */
    private static final String WEBSYNC = "websync";
    private static final String SYNC_LOCATION = "Sync location";
    private static final String LAST_SYNC = "Last Sync";

    static final Logger LOGGER = Logger.getLogger(WPMailCalendarRepository.class
            .getName());

    static {
        // Hands this class's logger to CalendarSyncHandler once, when the class is loaded.
        CalendarSyncHandler.addLogger(LOGGER);
    }

    /**
     * A calendar repository
     * 
     * @param repository
     *            the WPMail repository where calendars are stored
     */
    public WPMailCalendarRepository(Repository repository, DocumentStore store, String calname, String location,
            long after, long before) {
        mRepository = repository;
        mCalname = calname;
        mLocation = location;
        mDocumentStore = store;
        mAfter = after;
        mBefore = before;
    }

    public void beginTransaction() {
        mInTransaction = true;
        // Opens the repository transaction in NEWDOC mode. insert, update and delete assert that
        // this has happened.
        mRepository.beginTransaction(TransactionData.NEWDOC);
    }

    public void commit() {
        assert mInTransaction : "Not in a transaction";

        // Test hook keyed by this class name plus ".commit.failure.runtime". If it throws,
        // mInTransaction stays true and the repository commit is never reached.
        X.testFailure(WPMailCalendarRepository.class.getName() + ".commit.failure.runtime");
        mInTransaction = false;
        mRepository.commit();
    }

    public void rollback() {
        assert mInTransaction : "Not in a transaction";
        mInTransaction = false;
        mRepository.abort();
    }

    /**
     * Returns a lazy iterator of WPMailRemoteEvent objects. The first event is read from the
     * stream as soon as the iterator is built.
     */
    public Iterator parse(InputStream in) {
        return new EventIterator(in);
    }

    public long[] upload(OutputStream out) {
        return uploadComponent(out, null);
    }

    /**
     * Builds a fresh PublishedFreeBusy, so each free/busy upload starts from empty data.
     */
    public long[] uploadFreeBusy(OutputStream out) {
        PublishedFreeBusy publishFB = new PublishedFreeBusy();
        return uploadComponent(out, publishFB);
    }

    public void loadFreeBusy(PublishedFreeBusy publishFB) {
        // Runs the free/busy path with no output stream and discards the returned docids.
        uploadComponent(null, publishFB);
    }

    /**
     * With publishFB null, events are written to out. Every refinement is held back until all
     * other events are written, so no refinement precedes a non-refinement in the output. With
     * publishFB set, events are only merged into it and it is written once at the end.
     */
    public long[] uploadComponent(OutputStream out, PublishedFreeBusy publishFB) {
        mNumPublished = 0;

        // SimpleDateFormat without a locale uses the default locale and time zone, so the month
        // abbreviation and the day boundary depend on the JVM settings.
        String aft = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(
                mAfter));
        // For a calendar named Work this yields: doctype:calendar calendar:"Work" after:<date>.
        // Deleted and extinct documents are not excluded here, which is why the loop checks each
        // one.
        String query = new StringBuffer().append("doctype:calendar calendar:\"").append(mCalname).append("\" after:").append(aft).toString();
        long[] docIds = mRepository.getDocids(query,
                new CaseFolderTokenListener(null));

        List refinementEvents = new ArrayList(); // to write at the end
        CalendarWriter cw = null;
        try {
            // The "PUBLISH" method string is passed to CalendarWriter for every upload, free/busy
            // included.
            cw = new CalendarWriter(out, "PUBLISH");
            for (int i = 0; i < docIds.length; i++) {
                // skip documents that are deleted or extinct so they don't
                // get synced accidentally

                if (isDeleted(docIds[i]))
                    continue;

                Event event = Events.getEvent(mRepository, docIds[i]);

                if (publishFB != null) {
                    writeEvent(cw, publishFB, event);
                } else {
                    if (event.isRefinement()) {
                        refinementEvents.add(event);
                    } else {
                        writeEvent(cw, null, event);
                    }
                }
                // Counted after the write, so a document whose write throws is not counted.
                mNumPublished++;

            }
            if (publishFB != null) {
                LOGGER.fine("Publishing free/busy data for " + mNumPublished + " events...");
            } else {
                LOGGER.fine("Publishing calendar for " + mNumPublished + " events...");
            }

            if (publishFB != null) {
                writeFreeBusy(cw, publishFB);
            } else {
                // write out refinements now
                for (Iterator iter = refinementEvents.iterator(); iter
                        .hasNext();) {
                    Event refinementEvent = (Event) iter.next();
                    writeEvent(cw, null, refinementEvent);
                }
            }

        } catch (IOException e) {
            // IOExceptions are wrapped in RuntimeException. The finally block still closes the
            // writer and ignores any error from closing.
            LOGGER.log(Level.SEVERE, "IOException in upload", e);
            throw new RuntimeException("IOException in upload :"
                    + e.getMessage(), e);
        } finally {
            if (cw != null) {
                try {
                    cw.close();
                } catch (IOException ignore) {
                }
            }
        }

        // Returns every matched docid, including the ones skipped as deleted or extinct.
        return docIds;
    }

    /**
     * Determines if the document is unavailable for sync.
     * 
     * @param docID
     *            The docID of the document.
     * @return true if it is unavailable for sync.
     */
    private boolean isDeleted(long docID) {
        // A document counts as unavailable if any tag starts with "$F_Deleted" or equals "extinct"
        // exactly. A document the repository no longer knows is logged and treated as available.
        try {
            String[] tags = mRepository.getTags(docID);
            for (int i = 0; i < tags.length; i++) {
                if (tags[i].startsWith("$F_Deleted") || tags[i].equals("extinct")) {
                    return true;
                }
            }
        } catch (UnknownDocumentException ignored) {
            // shouldn't happen
            LOGGER.log(Level.WARNING, "Repository.getDocids and Repository.getTags do not agree", ignored);
            return false;
        }

        return false;
    }

    /**
     * Write out the FreeBusyComponent to the stream
     * 
     * @param cw
     *            the stream to write out to
     * @throws IOException
     */
    public void writeFreeBusy(CalendarWriter cw, PublishedFreeBusy pfb)
            throws IOException {
        // A null pfb writes nothing, so the stream ends up with only the header and trailer that
        // CalendarWriter produces.
        if (pfb != null) {
            cw.write(pfb);
        }

    }

    public void writeEvent(CalendarWriter cw, PublishedFreeBusy pfb, Event event)
            throws IOException {
        // In free/busy mode the event is not written to cw. Only its busy time between mAfter and
        // mBefore is passed to extractFreeBusyFromEvent along with pfb.
        if (pfb != null) {
            // merge the data into pfb
            pfb = FreeBusyStream.extractFreeBusyFromEvent(pfb, event, mAfter,
                    mBefore);
        } else {
            LOGGER.finest(" Uploading event : \n" + event);
            cw.write(event);
        }
    }

    /**
     * Docids are converted to decimal strings for the document store. The plain or "fb" sync tag
     * is added and no tags are removed, since the removal array is empty.
     */
    public void addPublishTag(long[] docIds, boolean isFreeBusy) {
        String[] docIdStrs = new String[docIds.length];
        for (int i = 0; i < docIdStrs.length; i++) {
            docIdStrs[i] = docIds[i] + "";
        }
        mDocumentStore.modifyTags(docIdStrs,
                new String[] { getSyncTagName(isFreeBusy) }, new String[0]);
    }

    /**
     * Finds the local version of a remote event with the given type, ignoring deleted and extinct
     * documents but not sync status. If several match, it logs an error and uses the first docid
     * returned.
     */
    private ILocalEvent getPeerOfType(IRemoteEvent e, int eventType) {
        long[] docids = getEventDocids(eventType, e.getUID(), e.getRID(), null,
                Boolean.FALSE, Boolean.FALSE); // don't check for synced status
        // as we take the latest
        // instance anyway

        if (docids.length == 0) {
            LOGGER.finest(" Found no peer of type :" + eventType);
            return null;
        }
        if (docids.length > 1) {
            LOGGER.log(Level.SEVERE, "Multiple alive event versions for remote event :" + e.getUID() + "/" + e.getRID());
        }

        LOGGER.finest(" Found a peer of type :" + eventType);
        Event event = Events.getEvent(mRepository, docids[0]);
        return new WPMailLocalEvent(event, docids[0]);
    }

    /**
     * Type 1 is queried as a recurrence and type 0 as a normal event, so an event that switched
     * between standalone and recurring still finds its local copy. Type 2 (refinement) gets no
     * fallback.
     */
    public ILocalEvent getPeer(IRemoteEvent e) {
        ILocalEvent localEvent = getPeerOfType(e, e.getEventType());
        if (localEvent != null) {
            return localEvent;
        }

        // else try the counterpart type
        if (e.getEventType() == 0) {
            return getPeerOfType(e, 1);
        }
        if (e.getEventType() == 1) {
            return getPeerOfType(e, 0);
        }

        return null;
    }

    /**
     * A local event is unchanged only while it still carries the plain sync tag for this location.
     * That tag is added by addSyncTag, and modifying the document is expected to clear it.
     */
    public boolean hasChanged(ILocalEvent e) {
        long docid = e.getDocId();
        String[] tags = mDocumentStore.getTags(String.valueOf(docid));
        for (int i = 0; i < tags.length; i++) {
            // check for presence of sync tag
            if (tags[i].equals(getSyncTagName(false))) {
                LOGGER.finer(" Hasn't changed locally");
                return false;
            }
        }
        LOGGER.finest(" Has changed locally");
        return true;
    }

    /**
     * Refinements of a series moved to a new UID by a copying update are always treated as
     * changed, so they get re-applied under the migrated series.
     */
    public boolean hasChanged(IRemoteEvent e) {
        if (e.isRefinement() && migratedRecurrences.contains(e.getUID())) {
            LOGGER.finest(" Belongs to a migrated recurrence");
            return true;
        }
        // Passing null for all three filters includes synced, deleted and extinct versions, so
        // every stored version of this UID/RID is compared.
        long[] docids = getEventDocids(e.getEventType(), e.getUID(), e.getRID(), null, null, null); // don't
        // check
        // for
        // synced
        // status
        // as
        // we
        // take
        // the
        // latest
        // instance
        // anyway

        if (docids.length == 0) {
            return true;
        }
        // The remote event is unchanged only if some local version has the same best-guess
        // timestamp and the newest local version is not both synced and deleted. For example, with
        // versions created at 100 and 200, a stamp match on version 100 and version 200 tagged
        // both sync and "$F_Deleted", the result is true.
        boolean foundTSMatch = false;
        // Starts at 0, so a version whose summary date is 0 or less never becomes the latest one.
        long latestCreationTime = 0;
        boolean isLatestVersionSyncedDeleted = false;
        Event remoteEvent = e.getEvent();
        for (int i = 0; i < docids.length; i++) {
            // Loading events stops after the first timestamp match, but the creation-time scan
            // below still runs for every docid.
            if (!foundTSMatch) {
                Event event = Events.getEvent(mRepository, docids[i]);
                Time eventCreatedTime = getBestGuessDateStamp(event);
                // If the remote event has neither LAST-MODIFIED nor DTSTAMP, each comparison uses
                // the current time, so a match is unlikely.
                if (getBestGuessDateStamp(remoteEvent).equals(eventCreatedTime)) {
                    foundTSMatch = true;
                }
            }

            try {
                // get creationtime
                SummaryRecCalEvent summary = (SummaryRecCalEvent) mRepository
                        .getSummaryRec(docids[i]);
                long creationTime = summary.getDate();

                if (creationTime > latestCreationTime) {
                    latestCreationTime = creationTime;

                    String[] tags = mRepository.getTags(docids[i]);
                    Collection tagColl = Arrays.asList(tags);
                    // Requires an exact "$F_Deleted" tag, unlike isDeleted, which accepts any tag
                    // with that prefix.
                    if (tagColl.contains(getSyncTagName(false))
                            && tagColl.contains("$F_Deleted")) {
                        isLatestVersionSyncedDeleted = true;
                    } else {
                        isLatestVersionSyncedDeleted = false;
                    }
                }
            } catch (UnknownDocumentException ignored) {
                // should never happen
                LOGGER.log(Level.WARNING, "Repository.getDocids and Repository.getSummaryRec do not agree", ignored);
            }
        }
        if (!foundTSMatch) {
            LOGGER.finest(" Found no timestamp match");
            return true;
        } else if (isLatestVersionSyncedDeleted) {
            LOGGER.finest(" last version is Synced/Deleted");
            return true;
        }
        LOGGER.finest(" Found timestamp match");
        return false;
    }

    /**
     * Prefers LAST-MODIFIED, then DTSTAMP, and falls back to the current time, so the result is
     * never null.
     */
    private static Time getBestGuessDateStamp(Event event) {

        if (event.getLastModified() != null) {
            return event.getLastModified();
        } else if (event.getDateStamp() != null) {
            return event.getDateStamp();
        } else {
            return Time.calTimeFromLong(System.currentTimeMillis());
        }
    }

    public long insert(IRemoteEvent e) {
        assert mInTransaction : "Not in a transaction";
        LOGGER.finest("Inserting the event");
        Event event = e.getEvent();
        // Stamps the event with this calendar's name before storing it, so the calendar:"..."
        // queries in this class can find it.
        event.setXWPMailCalendar(mCalname);
        return Events.insertEvent(mRepository, event);
    }

    /**
     * Without copy, the local document is overwritten with the remote content. With copy, the old
     * local version is kept as a separate event under a new UID, and the original docid then
     * receives the remote content.
     */
    public long update(ILocalEvent oldEv, IRemoteEvent newEv, boolean copy) {
        assert mInTransaction : "Not in a transaction";
        if (!copy) {
            LOGGER.finest("Updating from old to new");
            Event event = newEv.getEvent();
            long docid = oldEv.getDocId();
            event.setXWPMailCalendar(mCalname);
            return Events.updateEvent(mRepository, event, docid);
        } else {
            LOGGER.finest("Copying old and new");
            Event oldEvent = oldEv.getEvent();
            try {
                String oldUID = oldEvent.getUid();
                // For example, UID "abc" becomes "abc-<current millis>", which separates the kept
                // copy from the remote UID.
                String newUID = oldUID + "-" + System.currentTimeMillis();
                oldEvent.setUid(newUID);

                if (oldEvent.isRecurrence()) {
                    LOGGER.finest("Migrating the old series");
                    // Each refinement of the old series is re-inserted under the new UID before
                    // the originals are deleted, so the series and its refinements keep sharing
                    // one UID.
                    long[] docids = Events.getRefinementDocids(mRepository, 0,
                            oldUID);
                    for (int i = 0; i < docids.length; i++) {
                        Event refinement = Events.getEvent(mRepository,
                                docids[i]);
                        refinement.setUid(newUID);
                        Events.insertEvent(mRepository, refinement);
                    } // all refinements have the same UID as the series

                    Events.deleteRefinements(mRepository, oldUID, 0);
                    // Recorded so that later remote refinements with the old UID are reported as
                    // changed by hasChanged.
                    migratedRecurrences.add(oldUID);

                } else {
                    if (oldEvent.isRefinement()) {
                        LOGGER.finest("Convert the old refinement to standalone");
                        // Without a RECURRENCE-ID, the kept copy stands alone under its new UID
                        // instead of pointing to a series that no longer owns it.
                        oldEvent.removeProperty("RECURRENCE-ID");
                    }
                }
            } catch (InvalidFormatException e) {
                // shouldn't happen
                LOGGER.log(Level.SEVERE, "UID generated was not allowed", e);
                throw new RuntimeException("UID generated was not allowed", e);
            }
            // Insert the Old Version
            oldEvent.setXWPMailCalendar(mCalname);
            // Inserted before the update below, so both the kept copy and the new remote version
            // end up stored.
            Events.insertEvent(mRepository, oldEvent);

            // Update with the New Version
            Event newEvent = newEv.getEvent();
            newEvent.setXWPMailCalendar(mCalname);
            return Events.updateEvent(mRepository, newEvent, oldEv.getDocId());
        }
    }

    public void delete(ILocalEvent e) {
        assert mInTransaction : "Not in a transaction";
        long docid = e.getDocId();
        // The docid is passed as a decimal string to match the string-array form that
        // Events.deleteEvents takes.
        Events.deleteEvents(mRepository, new String[] { docid + "" });
        LOGGER.finest("Deleted the event");
    }

    /**
     * Is there something to upload, or is everything tagged?
     * 
     * @return true if something needs to be published
     */
    public boolean isPublishRequired(boolean isFreeBusy) {
        // Uses the same calendar and date filter as uploadComponent but excludes documents that
        // already carry the chosen sync tag. Publishing is needed when at least one document is
        // untagged, and a null result counts as none.
        String aft = new SimpleDateFormat("dd-MMM-yyyy")
                .format(new Date(mAfter));
        String query = new StringBuffer().append("doctype:calendar calendar:\"").append(mCalname).append("\" after:").append(aft).append(
                " -tag:\"").append(getSyncTagName(isFreeBusy)).append("\"").toString();
        LOGGER.finest(new StringBuffer().append("isPublishRequired query : ").append(query).toString());
        long[] docIds = mRepository.getDocids(query,
                new CaseFolderTokenListener(null));

        final boolean isPublishRequired = (docIds != null && docIds.length > 0);
        LOGGER.finest(new StringBuffer().append("isPublishRequired : ")
                .append(isPublishRequired).toString());
        return isPublishRequired;
    }

    /**
     * Collects local events that are synced for this location, are not in the Deleted folder, are
     * not extinct, and fall after mAfter. Each is loaded into memory before the iterator is
     * returned.
     */
    public Iterator unchangedEvents() {
        List localEvents = new ArrayList();

        String aft = new SimpleDateFormat("dd-MMM-yyyy").format(new Date(
                mAfter));

        // synced events that are neither in the Deleted folder nor extinct
        String query = new StringBuffer().append("doctype:calendar calendar:\"").append(mCalname).append("\" -folder:Deleted -tag:extinct after:").append(aft).append(
                " tag:\"").append(getSyncTagName(false)).append("\"").toString();
        long[] dids = mRepository.getDocids(query,
                new CaseFolderTokenListener(null));
        for (int i = 0; i < dids.length; i++) {
            Event event = Events.getEvent(mRepository, dids[i]);
            localEvents.add(new WPMailLocalEvent(event, dids[i]));
        }

        LOGGER.fine(new StringBuffer().append("Got events : ").append(
                localEvents.size()).toString());
        return localEvents.iterator();
    }

    /**
     * Returns the stored date only if the stored location equals the trimmed mLocation. It returns
     * null when the config, the calendar entry or a matching location is missing.
     */
    public Date getLastSynced() {
        AList webSynclist = mDocumentStore.getConfig(WEBSYNC);
        if (webSynclist != null && webSynclist.containsKey(getCalendarName())) {
            AList calList = webSynclist.getAList(getCalendarName());
            if (calList == null) {
                return null;
            }
            if (calList.getString(SYNC_LOCATION).equals(mLocation.trim())) {
                Date lsDate = calList.getDate(LAST_SYNC);
                LOGGER.finest(new StringBuffer().append("LastSyncedDate from config :").append(lsDate).toString());
                return lsDate;
            } else {
                webSynclist.close();
            }
        }
        return null;
    }

    public void setLastSynced(Date date) {
        // A null date is stored as epoch zero, so an entry is still written.
        if (date == null) {
            date = new Date(0);
        }

        AList webSynclist = mDocumentStore.getConfig(WEBSYNC);
        if (webSynclist == null) {
            webSynclist = new HashtableAList();
        }
        // Replaces this calendar's whole entry with the current location and date. Entries for
        // other calendars are kept, and the config list is created if it does not exist.
        AList list = new HashtableAList();
        list.putString(SYNC_LOCATION, mLocation.trim());
        list.putDate(LAST_SYNC, date);
        webSynclist.putAList(getCalendarName(), list);

        mDocumentStore.setConfig(WEBSYNC, webSynclist);
        webSynclist.close();
        LOGGER.finest(new StringBuffer().append("Set LastSyncedDate to :").append(date).toString());
    }

    public void addSyncTag(long[] docIds) {
        // Adds the plain sync tag through the repository, which is the tag that
        // hasChanged(ILocalEvent) and unchangedEvents look for.
        mRepository.addTag(docIds, getSyncTagName(false));
    }

    public int getNumPublished() {
        return mNumPublished;
    }

    /**
     * Builds "$sync_" or "$sync_fb_" followed by the URL-encoded location, so a location of "my
     * cal" gives "$sync_my+cal". Java platforms must support UTF-8, so the catch is not expected
     * to run.
     */
    private String getSyncTagName(boolean isFreeBusy) {
        try {
            if (!isFreeBusy) {
                return new StringBuffer().append("$sync_").append(URLEncoder.encode(
                        mLocation, "utf-8")).toString();
            } else {
                return new StringBuffer().append("$sync_fb_").append(URLEncoder.encode(
                        mLocation, "utf-8")).toString();
            }
        } catch (UnsupportedEncodingException e) {
            // shouldn't occur
            LOGGER.log(Level.SEVERE, "URL Encoding failed with exception", e);
            throw new RuntimeException("URL Encoding failed with exception", e);
        }
    }

    /**
     * Keeps one event of lookahead. hasNext reports whether it is present, and next returns it
     * wrapped and reads the following event. The underlying stream must stay readable until
     * iteration ends, and remove is not supported.
     */
    class EventIterator implements Iterator {
        private EventStream mIn;
        private Event mNext;

        EventIterator(InputStream in) {
            mIn = EventStream.getInstance(in);
            mNext = mIn.nextEvent();
        }

        public boolean hasNext() {
            return mNext != null;
        }

        public Object next() {
            if (mNext == null) {
                throw new NoSuchElementException();
            }
            Event result = mNext;
            mNext = mIn.nextEvent();

            return new WPMailRemoteEvent(result);
        }

        public void remove() {
            throw new UnsupportedOperationException();

        }
    }

    public Object getTransactionMode() {
        return mRepository.getTransactionMode();
    }

    /**
     * Get the name of the calendar.
     * 
     * @return name of the calendar
     */
    public String getCalendarName() {
        return mCalname;
    }

    /**
     * Get the docids that described this event
     * 
     * @param eventType
     * @param UID
     * @return
     */
    private long[] getEventDocids(int eventType, String UID, String RID,
            Boolean isSynced, Boolean isDeleted, Boolean isExtinct) {
        assert UID != null;
        int uidFP = Events.getUidFP(UID);

        String query = new StringBuffer().append("doctype:calendar calendar:\"").append(mCalname).append("\" uid:").append(uidFP).toString();

        switch (eventType) {
        case 1:
            query = new StringBuffer().append(query).append(" docsubtype:recurrence").toString();

            break;
        case 2:
            query = new StringBuffer().append(query).append(" docsubtype:refinement").toString();
            break;
        default:
            query = new StringBuffer().append(query).append(" docsubtype:normal").toString();
        }

        if (isSynced != null) {
            if (isSynced.booleanValue()) {
                query = new StringBuffer().append(query).append(" tag:").append(getSyncTagName(false)).toString();
            } else {
                query = new StringBuffer().append(query).append(" -tag:").append(getSyncTagName(false)).toString();
            }
        }

        if (isDeleted != null) {
            if (isDeleted.booleanValue()) {
                query = new StringBuffer().append(query).append(" folder:Deleted").toString();

            } else {
                query = new StringBuffer().append(query).append(" -folder:Deleted").toString();
            }
        }

        if (isExtinct != null) {
            if (isExtinct.booleanValue()) {
                query = new StringBuffer().append(query).append(" tag:extinct").toString();

            } else {
                query = new StringBuffer().append(query).append(" -tag:extinct").toString();

            }
        }

        // Unlike the other queries in this class, this one passes a null token listener.
        long[] dids = mRepository.getDocids(query, null);

        LongVector docids = new LongVector();
        SummaryRecCalEvent ev;

        for (int i = 0; i < dids.length; i++) {
            try {
                ev = (SummaryRecCalEvent) mRepository.getSummaryRec(dids[i]);
                if (UID.equals(ev.getUID())) {
                    if (eventType == 2) {
                        if (RID != null) {
                            if (RID.equals(ev.getRID())) {
                                docids.addElement(dids[i]);
                            }
                        } else {
                            docids.addElement(dids[i]);
                        }
                    } else {

                        docids.addElement(dids[i]);
                    }
                }
            } catch (UnknownDocumentException ignored) // shouldn't happen
            {
                LOGGER.log(Level.WARNING, "Repository.getDocids and Repository.getSummaryRec do not agree", ignored);
            }
        }
        long[] result = new long[docids.size()];
        docids.copyInto(result);
        return result;
    }

    /**
     * Get the location of the calendar that is being synced with the Local
     * Repository
     * 
     * @return
     */
    public String getCalendarLocation() {
        return mLocation;
    }
}
