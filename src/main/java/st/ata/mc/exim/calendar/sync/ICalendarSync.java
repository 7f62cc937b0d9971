/*
 * Runs one calendar synchronisation pass between a local calendar repository and a remote
 * iCalendar file reached through a storage session. sync opens and locks the session and may pull
 * the remote file: syncDown validates it with getValidICSStream, parses it and reconciles it into
 * the repository inside a transaction. It may then push local changes, with writeBack serialising
 * events or free/busy data and uploading them, and finally records the remote modification time.
 * Each caught failure ends in an OpNotifier.FatalActionException, mostly through reportError. The
 * temp file made during validation is instance state, and sync deletes it in its finally block,
 * where it also releases the lock and closes the session.
 */
package st.ata.mc.exim.calendar.sync;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.OpNotifier;
import st.ata.util.KT;

public class ICalendarSync
{

    private final ICalendarRepository mCalRepository;

    private final IStorageSession mStorageSession;

    private final OpNotifier mOpNotifier;

    /**
     * Holds the constructing thread only when it is a KT; while it is null, cancelIfRequired never
     * throws.
     */
    private final Thread mThread;

    /**
     * Set by getValidICSStream to the spooled copy of the download and deleted in sync's finally
     * block; it stays null when no download was validated.
     */
    private File mTempFile = null ;

    private static final Logger LOGGER = Logger.getLogger(ICalendarSync.class.getName()) ;

    /**
     * Must be the first non-whitespace text of a downloaded stream, compared case-insensitively;
     * whitespace inside it is skipped as well, so "BEGIN: VCALENDAR" also passes.
     */
    public static final String STARTPHRASE = "BEGIN:VCALENDAR" ;

    /**
     * Must be the last non-whitespace text of the stream, compared case-insensitively, so trailing
     * line breaks after it are accepted.
     */
    public static final String ENDPHRASE = "END:VCALENDAR" ;

    static
    {
        // Hands this class's logger to CalendarSyncHandler once, when the class is loaded.
        CalendarSyncHandler.addLogger(LOGGER);
    }

    public ICalendarSync(ICalendarRepository calRepository, IStorageSession storageSession, OpNotifier opNotifier)
    {
        super();

        mCalRepository = calRepository;
        mStorageSession = storageSession;
        mOpNotifier = opNotifier;

        // The thread is captured at construction, so whether cancellation is checked depends on
        // the thread that built this object, not on the one calling sync.
        final Thread thread = Thread.currentThread();
        if (thread instanceof KT)
        {
            mThread = (KT) thread;
        } else
        {
            mThread = null;
        }

    }

    /**
     * Down-sync is skipped when freeBusy, isForced or !syncDown holds, and upload happens only
     * when writeBack is set; for example isPublish=true, syncDown=true, isForced=false downloads,
     * may upload, and reports the downloaded count.
     */
    public void sync(final boolean isPublish, final boolean syncDown, final boolean writeBack,
                     final boolean freeBusy, final boolean isForced) throws OpNotifier.FatalActionException
    {
        try {
            // init must come before acquireLock; exceptions from either are handled by the catches
            // below.
            mStorageSession.init();
            mStorageSession.acquireLock();
            mOpNotifier
                    .notifyMajorStep("Updating events ...", 2, new String[] { "Bytes", "Messages" }, new int[] { 0, 0 },
                            new int[] { 0, 0 });

            // Read before either direction runs, so syncDown and writeBack both judge changes
            // against the previous run's time.
            final Date lastSynced = mCalRepository.getLastSynced();
            // -1 means the step was skipped or downloaded nothing; only positive counts are
            // reported below.
            int docIDsSynced = -1 ;
            // Forced and free/busy runs only push, never pull, so remote data cannot overwrite
            // local events in those modes.
            if (freeBusy || isForced || !syncDown) {
                // Skip down-sync
            } else {
                docIDsSynced = syncDown(isPublish, lastSynced);
            }
            int docIDsPublished = -1 ;
            if (writeBack) {
                docIDsPublished = writeBack(freeBusy, isForced, lastSynced);
            }

            // A publish that did not pull, or was forced, reports the uploaded count.
            if (isPublish && (!syncDown || isForced)) {
                if (docIDsPublished > 0) {
                    mOpNotifier.notifyMinorStep(new int[] { 0, docIDsPublished });
                }
            } else { // Otherwise show the number of docs replicated rather than published.
                if (docIDsSynced > 0) {
                    mOpNotifier.notifyMinorStep(new int[] { 0, docIDsSynced });
                }
            }

            // Only update the last synced time if this is not a freebusy publish
            if (!freeBusy) {
                // Stores the remote file's modification time as the new baseline; a free/busy
                // publish leaves it alone, so the next run still compares against the previous
                // full sync's time.
                mCalRepository.setLastSynced(mStorageSession.getLastModified());
            }

        } catch (InvalidICSStream e) {
            LOGGER.warning("Error processing calendar : " + e.getMessage());
            // In publish mode bad remote data gets a fixed message, otherwise reportError includes
            // the exception text; both paths throw FatalActionException.
            if (isPublish) {
                final Object note = mOpNotifier.notifyMajorProblem(0, "Error in Sync", "Invalid calendar data received");
                LOGGER.log(Level.SEVERE, "error in sync", e);
                throw new OpNotifier.FatalActionException(note);
            } else {
                reportError(e.getMessage(), e);
            }
        } catch (CancelledException e) {
            LOGGER.warning("Error processing calendar : " + e.getMessage());
            reportError(e.getMessage(), e);
        } catch (AuthenticationException e) {
            LOGGER.warning("Error processing calendar : " + e.getMessage());
            reportError(e.getMessage(), e);
        } catch (ResourceLockedException e) {
            LOGGER.warning("Error processing calendar : " + e.getMessage());
            reportError(e.getMessage(), e);
        } catch (InvalidLocationException e) {
            LOGGER.warning("Error processing calendar : " + e.getMessage());
            reportError(e.getMessage(), e);
        } catch (RuntimeException e) {
            LOGGER.warning("Error processing calendar : " + e.getMessage());
            reportError(e.getMessage(), e);
        } finally {
            // Removes the spooled download; syncDown has already closed its stream over this file
            // by this point.
            if (mTempFile != null)
                mTempFile.delete() ;
            // Lock release and close run even after a failure; errors from close are swallowed so
            // they cannot replace an exception already in flight.
            if (mStorageSession != null) {
                mStorageSession.releaseLock();
                LOGGER.finest("CalendarSync closing");
                try
                {
                    mStorageSession.close();
                } catch (Throwable ignore)
                {
                    //ignore
                }
            }
        }
    }

    /**
     * Pulls the remote file and reconciles it into the repository, returning the number of
     * documents touched, or -1 when there was nothing to download.
     */
    private int syncDown(final boolean isPublish, final Date lastSynced) throws OpNotifier.FatalActionException,
            InvalidICSStream, AuthenticationException, InvalidLocationException
    {

        InputStream in = null;
        int docIDsSynced = -1;
        try {
            // Passing the last sync time lets the session return null from getDownloadStream when
            // the remote file has not changed since then.
            mStorageSession.setLastModified(lastSynced);
            // getDownload, Reconcile stream with message list
            long startTime = System.currentTimeMillis();
            LOGGER.fine("Calendar downloading started");
            try {
                final InputStream inStream = mStorageSession.getDownloadStream();
                in = getValidICSStream(inStream);

            } catch (FileNotFoundException e1) {
                // A missing remote file is tolerated when publishing, leaving in null so the run
                // goes on to upload; otherwise reportError throws.
                if (isPublish) {
                    LOGGER.fine("File not found during publish. First time?");
                } else {
                    reportError("The requested file " + mCalRepository.getCalendarLocation() + " was not found.", e1);
                }
            }
            LOGGER.fine("Calendar downloading completed : " + (System.currentTimeMillis() - startTime) + " ms");
            // Null covers both an unchanged remote file and a tolerated missing one.
            if (in == null)
            {
                LOGGER.fine("No server modifications since last update.");
                mOpNotifier.notifyMajorStep("No server modifications since last update.");
            } else {
                mOpNotifier.notifyMajorStep("Parsing calendar data...");
                // Checked before parsing and before the transaction opens, so a cancel here leaves
                // the repository untouched.
                cancelIfRequired();
                final Iterator remoteCal = mCalRepository.parse(in);
                startTime = System.currentTimeMillis();
                LOGGER.fine("Calendar reconcile started");
                // Reconcile, sync tagging and commit form one transaction; a RuntimeException from
                // any of them rolls everything back and is rethrown to sync.
                mCalRepository.beginTransaction();
                try
                {
                    final long[] docIds = reconcile(remoteCal);
                    mCalRepository.addSyncTag(docIds);
                    mCalRepository.commit();
                    docIDsSynced = docIds.length;
                } catch (RuntimeException re)
                {
                    mCalRepository.rollback();
                    throw re;
                }
                LOGGER.fine("Calendar reconcile complete : " + (System.currentTimeMillis() - startTime) + " ms");
            }
        } catch (CancelledException e)
        {
            // reportError always throws, so a cancel never reaches the return below.
            reportError("Operation cancelled", null);
        } finally
        {
            // Closing here releases the handle on the temp file before sync deletes it.
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (Throwable ignore){
                    //ignore
                }
                LOGGER.finest("Calendar download stream closed");
            }
        }
        return docIDsSynced;

    }

    /**
     * Serialises local events or free/busy data and uploads them, returning the repository's
     * published count, or -1 when no upload was needed.
     */
    private int writeBack(final boolean freeBusy, final boolean isForced, final Date lastSynced)
            throws OpNotifier.FatalActionException, AuthenticationException, InvalidLocationException, ResourceLockedException
    {

        ByteArrayOutputStream out = null;
        int docIDsPublished = -1;
        // Formatting iCal file for upload if any modifications were made since last publish
        try {

            // Forced runs that are not free/busy always publish; otherwise the repository decides
            // first, and only after that is a missing lastSynced considered.
            boolean isPublishRequired = false;

            if (isForced && !freeBusy) {
                isPublishRequired = true;
            } else if (mCalRepository.isPublishRequired(freeBusy)) {
                isPublishRequired = true;
            } else {
                // A full publish is required if the calendar was never synced.
                if (!freeBusy && lastSynced == null) {
                    isPublishRequired = true;
                }
            }

            if (!isPublishRequired) {
                LOGGER.fine("No local modifications since last publish.");
                mOpNotifier.notifyMajorStep("No local modifications since last publish.");
            } else {
                LOGGER.fine("Calendar formatting iCal file for upload");
                out = new ByteArrayOutputStream();
                // The repository writes the iCalendar data into out and returns the ids of the
                // documents written, which are tagged after the upload.
                final long[] docIds = freeBusy ? mCalRepository.uploadFreeBusy(out) : mCalRepository.upload(out);
                docIDsPublished = mCalRepository.getNumPublished();
                // Checked after formatting but before any network write, so a cancel here uploads
                // nothing.
                cancelIfRequired();
                // getUpload, publish without fetching
                final byte[] bytes = out.toByteArray();
                long startTime = System.currentTimeMillis();
                LOGGER.fine("Calendar writeback started");
                // Uses integer division: 1535 bytes shows as "1 KB", while 1023 bytes shows as
                // "1023 bytes".
                mOpNotifier.notifyMajorStep("Uploading "
                        + (bytes.length >= 1024 ? bytes.length / 1024 + " KB" : bytes.length + " bytes"));
                mStorageSession.put(new ByteArrayInputStream(bytes));
                LOGGER.fine("Calendar writeback completed " + (System.currentTimeMillis() - startTime) + " ms");
                startTime = System.currentTimeMillis();
                LOGGER.fine("Calendar publish tagging started");
                // Tags are added only after put returns, so a failed upload leaves the documents
                // untagged.
                mCalRepository.addPublishTag(docIds, freeBusy);
                LOGGER.fine("Calendar publish tags updated " + (System.currentTimeMillis() - startTime) + " ms");
            }
        } catch (CancelledException e)
        {
            reportError("Operation cancelled", null);
        } finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                } catch (IOException ignore)
                {
                    //ignore
                }
            }
        }
        return docIDsPublished;
    }

    /**
     * Reconciles the events in the local calendar with those in the remote events.
     *
     * @param remote iterator over the remote events
     * @return docids of events that were processed
     */
    long[] reconcile(final Iterator remote)
    {

        // Collects each document id inserted, updated, duplicated or deleted, in processing order.
        final ArrayList docsProcessed = new ArrayList();
        // Ids of all remote events seen, changed or not, so the delete pass below removes only
        // local events absent from the remote file.
        final Set remoteEvents = new HashSet();

        // Per-type counters indexed by getEventType (0 normal, 1 recurrence, 2 refinement); any
        // other type throws ArrayIndexOutOfBoundsException, which syncDown answers with a
        // rollback.
        final int[] numEventsDeleted = { 0, 0, 0 } ;
        final int[] numEventsUpdated = { 0, 0, 0 } ;
        final int[] numEventsAdded = { 0, 0, 0 } ;
        final int[] numEventsDuplicated = { 0, 0, 0 } ;

        LOGGER.fine("================= Reconciling... =================");

        while (remote.hasNext())
        {
            final IRemoteEvent remoteEvent = (IRemoteEvent) remote.next();
            remoteEvents.add(remoteEvent.getId()) ;

            LOGGER.finest("Processing remote event : \n" + remoteEvent);
            LOGGER.finer("Remote Event ID : " + remoteEvent.getId()) ;

            // A null peer means the event is either new remotely or deleted locally, and both are
            // handled as an add when the remote side changed.
            final ILocalEvent localEvent = mCalRepository.getPeer(remoteEvent);
            if (localEvent != null)
            {
                LOGGER.finest("Got local peer : \n" + localEvent);
                final boolean remoteChanged = mCalRepository.hasChanged(remoteEvent);
                final boolean localChanged = mCalRepository.hasChanged(localEvent);

                // R(U) - Ignore the event
                if (!remoteChanged)
                    continue;

                // L(C)/R(C) - Create a copy of the event
                else if (remoteChanged && localChanged)
                {
                    LOGGER.finer("L(C)/R(C): Creating a copy of the event");
                    // The third argument separates the conflict copy (true) from the plain
                    // overwrite (false) used in the next branch.
                    final long docid = mCalRepository.update(localEvent, remoteEvent, true);
                    docsProcessed.add(new Long(docid));

                    numEventsDuplicated[remoteEvent.getEventType()]++ ;
                }

                // L(U)/R(C) - Update the local event with the remoteEvent
                else if (remoteChanged && !localChanged)
                {
                    LOGGER.finer("L(U)/R(C): Updating the local event");
                    final long docid = mCalRepository.update(localEvent, remoteEvent, false);
                    docsProcessed.add(new Long(docid));

                    numEventsUpdated[remoteEvent.getEventType()]++ ;
                }
            } else
            {
                // Change is still checked here, so an unchanged remote event with no local peer is
                // not re-added.
                final boolean remoteChanged = mCalRepository.hasChanged(remoteEvent);

                // L(-)/R(A) or L(D)/R(C) - Add the event
                if (remoteChanged)
                {
                    LOGGER.finer("L(-)/R(A) or L(D)/R(C) : Adding the event");
                    final long docid = mCalRepository.insert(remoteEvent);
                    docsProcessed.add(new Long(docid));

                    numEventsAdded[remoteEvent.getEventType()]++ ;
                }
                // otherwise: do nothing
            }
        }

        // Delete the events that are unchanged locally.
        final Iterator toDelete = mCalRepository.unchangedEvents();
        // Only events the repository reports as locally unchanged are candidates, so locally
        // changed events missing remotely survive.
        while(toDelete.hasNext())
        {
            final ILocalEvent localEvent = (ILocalEvent) toDelete.next();
            LOGGER.finest("Processing unchanged local event : \n" + localEvent);
            LOGGER.finer("Unchanged Local Event ID : " + localEvent.getId());

            //Event is unchanged locally - so it cannot be R(A),R(C) or R(U)
            //since it is not present in the remote events, it has to be deleted
            if (!remoteEvents.contains(localEvent.getId()))
            {
                LOGGER.finer("L(U)/R(D) : Removing the event");
                mCalRepository.delete(localEvent);
                // Deleted documents are included in the returned ids, so addSyncTag receives them
                // too.
                docsProcessed.add(new Long(localEvent.getDocId()));
                numEventsDeleted[localEvent.getEventType()]++ ;
            }
        }

        // Unboxes the list into the primitive array that addSyncTag takes.
        final long[] docids = new long[docsProcessed.size()] ;
        for (int i=0; i<docids.length; i++)
            docids[i] = ((Long)docsProcessed.get(i)).longValue() ;

        LOGGER.info("============== Reconciling Summary ==============");
        LOGGER.info("         Added  Updat  Dup'ed  Delet") ;
        // Columns follow the header: added, updated, duplicated, deleted.
        LOGGER.info(" SA         " + numEventsAdded[IEvent.EVENT_TYPE_NORMAL] + "     " + numEventsUpdated[IEvent.EVENT_TYPE_NORMAL] + "     " + numEventsDuplicated[IEvent.EVENT_TYPE_NORMAL] + "     " + numEventsDeleted[IEvent.EVENT_TYPE_NORMAL]) ;
        LOGGER.info("Recur       " + numEventsAdded[IEvent.EVENT_TYPE_RECURRENCE] + "     " + numEventsUpdated[IEvent.EVENT_TYPE_RECURRENCE] + "     " + numEventsDuplicated[IEvent.EVENT_TYPE_RECURRENCE] + "     " + numEventsDeleted[IEvent.EVENT_TYPE_RECURRENCE]) ;
        LOGGER.info("Refin       " + numEventsAdded[IEvent.EVENT_TYPE_REFINEMENT] + "     " + numEventsUpdated[IEvent.EVENT_TYPE_REFINEMENT] + "     " + numEventsDuplicated[IEvent.EVENT_TYPE_REFINEMENT] + "     " + numEventsDeleted[IEvent.EVENT_TYPE_REFINEMENT]) ;
        LOGGER.info("============== Reconciling Summary ==============");

        return docids;
    }

    /**
     * Notifies the user, logs at SEVERE and always throws, so callers never continue past it; e
     * may be null, as it is for cancellations.
     */
    private void reportError(final String errorMsg, final Throwable e) throws OpNotifier.FatalActionException
    {
        final Object note = mOpNotifier.notifyMajorProblem(0, "iCalendar Sync", "Error occurred syncing calendar '"
                + mCalRepository.getCalendarName() + "' : " + errorMsg, e);
        LOGGER.log(Level.SEVERE, "error in sync", e);

        throw new OpNotifier.FatalActionException(note);
    }

    /**
     * Throws CancelledException when killPending is true, but only on instances built on a KT
     * thread.
     */
    private void cancelIfRequired() throws CancelledException
    {
        if (mThread != null)
        {
            if (KT.killPending())
            {
                throw new CancelledException();
            }
        }
    }

    /**
     * Validates an input stream and returns a new stream starting with BEGIN:VCALENDAR . If the input stream is invalid
     * then an exception is thrown. If the input stream was null then a null input stream is returned.
     *
     * @param in
     *            the original input stream
     * @return an input stream that is a copy of the original but guaranteed to start with
     *         <code>BEGIN:VCALENDAR</code> and end with <code>END:VCALENDAR</code>
     * @throws InvalidICSStream
     *             if the stream does not start with <code>BEGIN:VCALENDAR</code> or does not end with
     *             <code>END:VCALENDAR</code>
     */
    public InputStream getValidICSStream(final InputStream in) throws InvalidICSStream
    {

        // A null stream passes through as null, which syncDown treats as no remote changes.
        if (in == null)
            return null;

        InputStream retStream = null;
        int readChar;
        boolean foundBegin = false;
        final StringBuffer startPhrase = new StringBuffer() ; //< accumulate characters in the beginning of the stream
        final StringBuffer endPhrase = new StringBuffer() ; //< accumulate characters at the end of the stream
        boolean streamOK = false ;

        try
        {

            // The whole stream is spooled to disk so it can be checked to its end and then read
            // again; the file is kept in mTempFile for sync to delete.
            mTempFile = File.createTempFile("wpmail", null);
            mTempFile.deleteOnExit();
            final FileOutputStream fileOutput = new FileOutputStream(mTempFile);

            try
            {
                while ((readChar = in.read()) != -1)
                {
                    // Each byte, whitespace included, is copied before the checks, so the returned
                    // stream reproduces the input byte for byte.
                    fileOutput.write(readChar);

                    // Whitespace is ignored only for phrase matching.
                    if (Character.isWhitespace((char) readChar))
                        continue ;

                    // The first 15 non-whitespace characters decide the start; a mismatch throws
                    // at once and leaves the rest of the input unread.
                    if (startPhrase.length() < ICalendarSync.STARTPHRASE.length())
                    {
                        startPhrase.append((char)readChar);
                        if (startPhrase.length() == ICalendarSync.STARTPHRASE.length())
                        {
                            if (ICalendarSync.STARTPHRASE.equalsIgnoreCase(startPhrase.toString()))
                            {
                                foundBegin = true ;
                                continue ;
                            }
                            else
                                throw new InvalidICSStream("Data does not begin with " + ICalendarSync.STARTPHRASE) ;
                        }
                    }

                    // Sliding window of at most 13 characters, so after the loop it holds the
                    // stream's tail with whitespace removed.
                    endPhrase.append((char)readChar);
                    if (endPhrase.length() > ICalendarSync.ENDPHRASE.length())
                        endPhrase.deleteCharAt(0);
                }

                // Catches streams shorter than the start phrase, including empty ones.
                if (!foundBegin)
                    throw new InvalidICSStream("Data does not begin with " + ICalendarSync.STARTPHRASE) ; 
                if (!ICalendarSync.ENDPHRASE.equalsIgnoreCase(endPhrase.toString()))
                    throw new InvalidICSStream("Data does not end with " + ICalendarSync.ENDPHRASE) ;

                // Reads back from the temp file; the caller must close it before sync deletes the
                // file.
                retStream = new BufferedInputStream(new FileInputStream(mTempFile));

                // Success is marked last, so any exit before this point dumps the spooled data to
                // the log.
                streamOK = true ;

            } finally
            {
                if (fileOutput != null)
                    try
                    {
                        fileOutput.close() ;
                    }
                    catch (IOException ignore)
                    {
                        //ignore
                    }
            }
        } catch (IOException e)
        {
            // I/O errors while spooling or reopening are reported as invalid data, which sync
            // turns into a fatal error.
            throw new InvalidICSStream(e.getMessage());
        } finally
        {
            // Dump stream to logger if there was an error
            if (!streamOK)
            {
                LOGGER.severe("Dumping invalid stream to the log file :") ;
                LOGGER.severe("[The stream may not have been completely read]");
                // Logs the spooled content so far, line by line.
                try (final BufferedReader stream = new BufferedReader(new FileReader(mTempFile)))
                {
                    for (String line = stream.readLine() ; line != null ; line = stream.readLine())
                        LOGGER.severe(line);
                }
                catch (IOException ignore)
                {
                    LOGGER.log(Level.SEVERE, "Exception in trying to dump  the stream to the log :", ignore) ;
                }
                LOGGER.severe("-----------------------------------------");
            }

            // The original stream is always closed here, so callers read only the returned copy.
            if (in != null)
            {
                try
                {
                    in.close() ;
                } catch (IOException ignore) {
                    //ignore
                }
            }
        }

        return retStream;
    }

}
