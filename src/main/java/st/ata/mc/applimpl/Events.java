package st.ata.mc.applimpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.IOUtil;
import st.ata.mc.calendar.CalendarWriter;
import st.ata.mc.calendar.Event;
import st.ata.mc.calendar.InvalidFormatException;
import st.ata.mc.calendar.Time;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.exim.SaveCalImporter;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.mc.summarymgr.SummaryRecCalEvent;
import st.ata.mc.term.CaseFolderTokenListener;
import st.ata.mc.term.FilterTokenListener;
import st.ata.util.AList;
import st.ata.util.FPGenerator;
import st.ata.util.FileUtil;
import st.ata.util.LongArrays;
import st.ata.util.Text;
import st.ata.util.X;

class Events {
    private static Logger LOGGER = Logger.getLogger(Events.class.getName());
    private static final FilterTokenListener mQueryNormalizer = new CaseFolderTokenListener(null);

    /**
     * Get the iCalendar UID for doc with given docid. If the doc isn't
     * found, then this method returns null.
     * @param docid
     * @return UID, or null
     */
    private static String getUid(Repository rep, long docid) {
        try {
            SummaryRecCalEvent s = (SummaryRecCalEvent)rep.getSummaryRec(docid);
            return s.getUID();
        }
        catch (UnknownDocumentException e) {
        }
        return null;
    }

    /**
     *  Delete specified events. Remove all $sync tags, then add the $F_Deleted
     * tag.
     *  If the docid is synthetic, then add the rid to the recurrence
     * event's exdate list. Otherwise the doc itself is tagged as deleted;
     * for a recurrence event its refinements are deleted as well.
     */
    public static void deleteEvents(Repository rep, String[] docids) {
        Map recs = new Hashtable();
        Set dirtySet = new HashSet();

        Vector toDelete = new Vector();
        for ( int i = 0; i < docids.length; ++i ) {
            String docid = docids[i];
            // Synthetic docids have the form s:rid:docid and stand for one occurrence of a
            // recurrence; deleting one adds its rid to the recurrence's exdate list instead of
            // tagging a document.
            if ( Events.isSynthetic(docid)) {
                SyntheticDocid u = new SyntheticDocid(docid);
                // The map caches each recurrence by UID, so several deleted occurrences of the
                // same series edit one Event and are saved once.
                String uid = getUid(rep, u.docid);
                Event rec = uid == null ? null : addRecurrenceEvent(rep, recs, uid);
                if ( rec != null ) {
                    rec.addExDate(u.rid);
                    dirtySet.add(rec);
                    rec.setDateStamp(System.currentTimeMillis());
                }
            } else
                toDelete.add(docid);
        }
        // This must run before the plain docids are tagged, so every recurrence with new exdates
        // is stored as a new version in one pass, only for events marked dirty.
        updateEvents(rep, recs, dirtySet);    // update installs master rec mods and exdates for deleted items
        long[] dids = new long[toDelete.size()];
        final Iterator iter = toDelete.iterator();
        int i = 0;
        while (iter.hasNext()) {
            // Non-synthetic entries are parsed as plain longs; a malformed entry throws
            // NumberFormatException before any tag is changed.
            long did = Long.parseLong((String)iter.next());
            try {
                SummaryRec sr = rep.getSummaryRec(did);
                //  We ensure that the recurrence and its refinements are
                // "deleted", thus ensuring that the recurrence itself doesn't
                // cause it to show up in search results.
                if ( "calendar".equals(sr.getDoctype())) {
                    SummaryRecCalEvent sre = (SummaryRecCalEvent)sr;
                    if ( sre.getSubtype().equals("recurrence") )
                        deleteRefinements(rep, sre.getUID(), Long.MIN_VALUE);
                }
            } catch (UnknownDocumentException e) {
                LOGGER.warning("Unknown doctype for "+did);
            }
            // The docid is tagged even when its summary is unknown, so the dids array is always
            // fully filled.
            dids[i++] = did;
        }
        // Sync tags are dropped before the deleted tag is added, so a deleted doc keeps no sync
        // state.
        rep.removeTag(dids, "$sync_*");
        rep.addTag(dids, "$F_Deleted");
    }

    /**
     * Any of the passed events, that are in the recmap, are updated, others are
     * not.
     */
    static void updateEvents(Repository rep, Map recmap, Set dirtyEvents) {
        final Iterator it = recmap.keySet().iterator();
        while (it.hasNext()) {
            EventPlusDocid ed = (EventPlusDocid)recmap.get(it.next());
            Event ev = ed.event;
	    // Identity of the Event object decides dirtiness, so only events that went through
	    // addRecurrenceEvent and were changed are rewritten.
	    if ( dirtyEvents.contains(ev) )
	        updateEvent(rep, ev, ed.docid);
        }
    }

    /**
     * Returns tags with the given prefix in their original order; an empty input gives an empty
     * array.
     */
    static String[] getTagsStartingWith( String pattern, String[] tags ) {
        Vector result = new Vector();
        for ( int i = 0; i < tags.length; ++i )
            if ( tags[i].startsWith(pattern) )
                result.add(tags[i]);
        return (String[])result.toArray(new String[result.size()]);
    }

    /**
     * Update tags of existing event given by docid to match the passed event,
     * and return the updated docid.
     * Returns 0 if update fails, presumably because no document is found for
     * given docid.
     */
    public static long updateEvent(Repository rep, Event ev, long docid) {
	try {
	    String[] oldTags = rep.getTags(docid);
	    //  The new tags included in the new record are all the old tags,
	    // with the synctags removed, and with any category tags removed.
	    // :todo: what about extinct ???
	    String[] syncTags = Events.getTagsStartingWith("$sync_", oldTags);
	    // Category tags are dropped because getInitialTags rebuilds them from the event's own
	    // categories.
	    String[] catTags = Events.getTagsStartingWith(CATEGORY_TAG_PREFIX, oldTags);
	    Set newTags = new HashSet(Arrays.asList(oldTags));
	    newTags.removeAll(Arrays.asList(syncTags));
	    newTags.removeAll(Arrays.asList(catTags));
	    return updateEvent(rep, ev, docid, (String[])newTags.toArray(new String[newTags.size()]));
	} catch (UnknownDocumentException e) {
	}
	// Zero means no document exists for the docid; a real docid is positive.
	return 0;
    }

    public static long updateEvent(Repository rep, Event ev, long docid, String[] newtags) {
        try {
            // replace all tags of the new version with the event's own tags plus newtags.
            String[] initialTags = getInitialTags(ev);
            // A missing datestamp is set to now before serializing, so every stored version
            // carries one.
            if ( ev.getDateStamp() == null )
                ev.setDateStamp(System.currentTimeMillis());
            byte[] ba = getByteArray(ev);
            ByteArrayInputStream in = new ByteArrayInputStream(ba);
            DocPlusPlus dpp = rep.updateDocument(in, ba.length, docid);
            // The old docid is tagged extinct only when updateDocument stored a new version, so
            // the doc always keeps a live version.
            if ( dpp != null ) {
                rep.addTags(docid, new String[]{"extinct"});  // mark the old version as extinct
                String[] curTags = dpp.getTags();
                // Clearing first makes the new version's tags exactly the event tags plus newtags,
                // with nothing inherited.
                dpp.removeTags(curTags);
                dpp.addTags(initialTags);
                dpp.addTags(newtags);
            }
            return dpp != null ? dpp.getDocid() : 0;
        } catch (UnknownDocumentException e) {
        }
        return 0;
    }

    private static byte[] getByteArray(Event ev) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            SaveCalImporter.writeDoc(out, ev);
            byte[] ba = out.toByteArray();
            return ba;
        } catch (IOException e) {
            // Writing to memory is not expected to fail; with assertions off an empty array is
            // returned.
            assert false;   // writing to memory should not fail
        }
        return new byte[0];
    }

    static class SyntheticDocid  {
        public final long docid;
        public final long rid;
        public final String synthdocid;

        public SyntheticDocid(String d) {
            synthdocid = d;
            // The search starts at index 2 to skip the "s:" prefix; "s:123:456" gives rid 123 and
            // docid 456.
            final int s2 = synthdocid.indexOf(':',2);
            //  Without a second colon this is not a synthetic docid of the
            // form s:rid:docid, so both parts stay 0.
            if ( s2 > 0 ) {
                // A non-numeric part throws NumberFormatException.
                rid = Long.parseLong(synthdocid.substring(2, s2));
                docid = Long.parseLong(synthdocid.substring(s2+1));
            }
            else {
                this.docid = 0;
                this.rid = 0;
            }
        }
    }

    /**
     * Creates an Event instance based on the uid, adds it to the map and
     * returns it. If the event doesn't exist, returns null.
     */
    //  The map caches the recurrences of the events being deleted, since
    // the returned Event may be modified.
    public static Event addRecurrenceEvent(Repository rep, Map m, String uid) {
        EventPlusDocid ed = (EventPlusDocid)m.get(uid);
        if (ed ==  null ) {
            // Only docid values above zero count as found; zero from getRecurrenceDocid means no
            // match.
            long d = getRecurrenceDocid(rep, uid);
            if ( d > 0 ) {
                Event ev = getEvent(rep, d);
                if ( ev != null )
                    m.put(uid, new EventPlusDocid(ev, d));
                return ev;
            }
            return null;
        }
        return ed.event;
    }

    /**
     * Gets the recurrence Event instance identified by the UID.
     * @param rep
     * @param uid
     * @return The event instance, or null if not found.
     */
    private static Event getRecurrenceEvent(Repository rep, String uid) {
        long docid = getRecurrenceDocid(rep, uid);
        return docid <= 0 ? null : getEvent(rep, docid);
    }

    /**
     * Gets the docid of the recurrence event having the given UID, or 0 if no
     * such event is found.
     * @param rep
     * @param uid
     * @return The docid, or 0
     */
    static long getRecurrenceDocid(Repository rep, String uid) {
        SummaryRecCalEvent s = getRecurrenceSummary(rep, uid);
        return s != null ? s.getDocid() : 0;
    }

    /**
     * Returns a summary record for the given docid
     * @param rep
     * @param docid
     * @return The summary object, or null if not found.
     */
    private static SummaryRecCalEvent getRecurrenceSummary(Repository rep, long docid) {
        try {
            return (SummaryRecCalEvent)rep.getSummaryRec(docid);
        } catch (UnknownDocumentException e) {
            return null;
        }
    }
    /**
     * Returns a summary record for the recurrence event having the given UID,
     * or null if none such is found.
     * @param rep
     * @param uid
     * @return The summary object, or null.
     */
    private static SummaryRecCalEvent getRecurrenceSummary(Repository rep, String uid) {
        // The fingerprint narrows the query, but different UIDs can share it, so each hit is
        // checked against the full UID below.
        int fp = getUidFP(uid);
        String q = "doctype:calendar docsubtype:recurrence uid:"+fp+
            " -tag:extinct";
        long[] dids = rep.getDocids(q, null);
        SummaryRecCalEvent deletedVersion = null;  // used only if no non-deleted version is found
        for ( int i = 0; i < dids.length; ++i ) {
            SummaryRecCalEvent ev = getRecurrenceSummary(rep, dids[i]);
            if ( ev != null && uid.equals(ev.getUID())) {
                Collection tags = getTags(rep, dids[i]);
                // A live version is preferred; a deleted one is returned only when no live version
                // matches.
                if ( ! tags.contains("$F_Deleted") )
                    return ev;
                deletedVersion = ev;
            }
        }
        return deletedVersion;
    }

    /**
     * Get the tags of the doc having given docid, or empty collection if docid
     * doesn't exist.
     * @param rep
     * @param docid
     */
    private static Collection getTags(Repository rep, long docid) {
        try {
            return Arrays.asList(rep.getTags(docid));
        } catch (UnknownDocumentException e) {
            return new HashSet();
        }
    }

    /**
     * Return appropriate Text object for the given synthetic event docids.
     *
     * @see st.ata.mc.applimpl.Events#getSyntheticEvent
     * @param uu synthetic event docids
     */
    static Text getSyntheticSummary(Repository rep, Events.SyntheticDocid[] uu) {
        // Caches one flattened summary per recurrence docid, since many synthetic docids can share
        // a recurrence.
        Map map = new Hashtable();
        Text result = new Text();
        for ( int i = 0; i < uu.length; ++i ) {
            SyntheticDocid u = uu[i];
            SummaryRecCalEvent rec = (SummaryRecCalEvent)map.get(new Long(u.docid));
            if ( rec == null ) {
                rec = getRecurrenceSummary(rep, u.docid);
                if ( rec != null ) {
                    rec.flatten();
                    map.put(new Long(u.docid), rec);
                }
            }
            if ( rec != null) {
                // The cached record is reused with a new start date for each occurrence, so it
                // must be appended before the next loop pass changes it.
                rec.setSyntheticStartDate(u.rid);
                rec.appendTo(result, u.synthdocid);
            }
        }
        return result;
    }

    /**
     * Returns the appropriate Event for the synthetic docid.
     * @param docid Should be of the form s:rid:docid.
     * @return the event, or null
     * @see st.ata.mc.applimpl.Events#getSyntheticSummary
     */
    static Event getSyntheticEvent(Repository rep, String docid) {
        final SyntheticDocid u = new SyntheticDocid(docid);
        Event e = getEvent(rep, u.docid);
        if ( e != null ) {
            e.flatten();
            e.setStartDate(u.rid);
        }
        return e;
    }

    /**
     * Gets the recurrence event identified uid.
     * @return the event in .ics format, or "".
     */
    static String getRecurrence(Repository rep, String uid) {
        Event e = getRecurrenceEvent(rep, uid);
        return e != null ? e.toString() : "";
    }


    /**
     * Gets a calendar Event from a doc with given docid.
     *
     * @param docid
     * @return an Event, or null
     */
    static Event getEvent(Repository rep, long docid) {
        try {
            AList list = rep.getPart(docid, new int[0]);
            try {
                // X.check guards that only calendar documents are parsed as events.
                X.check(list.getString("doctype").equals("calendar"));
                InputStream is = list.getInputStream("Body");
                final Event ev = Event.fromStream(is);
                // On a parse failure the body is read again from a fresh part so the raw data can
                // be logged; null is still returned.
                if (ev == null) {
                    // debug: log the doc
                    list = rep.getPart(docid, new int[0]);
                    is = list.getInputStream("Body");
                    final ByteArrayOutputStream b = new ByteArrayOutputStream();
                    IOUtil.copy(is, b);
                    LOGGER.log(Level.SEVERE, "Invalid iCalendar data docid = " + docid + ": "+b.toString("US-ASCII"));
                    is.close();
                    b.close();
                }
                return ev;
            } finally {
                // The part is closed on every path, including parse failure and a failed doctype
                // check.
                list.close();
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error getting calendar for docid = " + docid + ": ", e);
            return null;
        }
    }

    static class EventPlusDocid {
        public Event event;
        public  long docid;

        public EventPlusDocid(Event ev, long d) {
            event = ev;
            docid = d;
        }
    }

    static boolean isSynthetic(String docid) {
        // A null docid is never synthetic.
        return docid != null && docid.startsWith("s:");
    }

    /**
     * Gives an always-positive int value that fingerprints given uid.
     * @param uid
     * @return An always-positive int value that fingerprints given uid.
     */
    static int getUidFP(String uid) {
        // Takes the high 32 bits of the fingerprint. Negating Integer.MIN_VALUE leaves it
        // negative, so that one value stays below zero.
        int fp = (int)(FPGenerator.std32.fp(uid)>>32);
        if ( fp < 0 )
            fp = -fp;
        return fp;
    }

    /**
     * Inserts a new event without extra tags.
     * @param ev
     */
    static long insertEvent(Repository rep, Event ev) {
        return insertEvent(rep, ev, new String[0]);
    }

    /**
     * Inserts a new event as a calendar document.
     * @param ev
     * @param newtags tags added besides the event's own tags
     * @return The new docid, or 0
     */
    static long insertEvent(Repository rep, Event ev, String[] newtags) {
        String[] tags = getInitialTags(ev);
        if ( ev.getDateStamp() == null )
            ev.setDateStamp(System.currentTimeMillis());
        byte[] ba = getByteArray(ev);
        final ByteArrayInputStream in = new ByteArrayInputStream(ba);
        final DocPlusPlus dpp = rep.newDocument(in, "calendar", "default", ba
            .length, "", "", Long.MIN_VALUE);
        if ( dpp != null ) {
            // Newly created documents may carry default tags; they are cleared so only the event's
            // tags and newtags remain.
            dpp.removeTags(dpp.getTags()); // remove all
            dpp.addTags(newtags);
            dpp.addTags(tags);
            return dpp.getDocid();
        }
        return 0;
    }

    public static void saveEventAs( Repository rep,
                                    String docid,
                                    String filename,
                                    boolean saveRecurrence) {
        // For a plain docid the parsed parts stay 0 and are not used.
        final SyntheticDocid u = new SyntheticDocid(docid);
        Event ev = isSynthetic(docid)
            ? saveRecurrence ? Events.getEvent(rep, u.docid) : Events.getSyntheticEvent(rep, docid)
            : getEvent(rep, Long.parseLong(docid));
        if ( ev != null ) {
            CalendarWriter cw = null;
            try {
                cw = new CalendarWriter(FileUtil.createFileOutputStream(filename), "PUBLISH");
                cw.write(ev);
            }
            catch (FileNotFoundException e) {
                throw new FileOpenException(1, e, "Failed to open event file: "+filename);
            }
            catch (IOException e) {
                throw new FileWriteException(1, e, "Failed to write event to: "+filename);
            }
            finally {
                // The writer is closed on every path; a close failure replaces any exception
                // thrown while writing.
                if ( cw != null ) {
                    try {
                        cw.close();
                    }
                    catch (IOException e1) {
                        throw new FileCloseException(1, e1, "Failed to close event file: "+filename);
                    }
                }
            }
        }
    }

    /**
     * Updates a recurrence series, identified by UID, from the VCALENDAR data in
     * ical.
     *
     * If the UID has changed, all refinements of the old UID are deleted;
     * otherwise the refinements of the old recurrence are kept.
     * @param uid
     * @param ical
     * @return # refinements that are deleted (because of a UID change.)
     */
    public static int updateRecurrence(Repository rep, String uid, String ical) {
        int result = 0;
        try {
            // The text is read as UTF-8, so characters outside ASCII in ical are kept intact.
            final ByteArrayInputStream ics = new ByteArrayInputStream(ical.getBytes("UTF-8"));
            final Event newev = Event.fromStream(ics);
            if ( newev == null || !newev.isRecurrence() ) {
                LOGGER.warning("Input is not a recurrence event.");
                return 0;
            }
            newev.setDateStamp(System.currentTimeMillis());
            final long oldid = getRecurrenceDocid(rep, uid);
            if ( oldid > 0 ) {
                final Event oldev = getEvent(rep, oldid);
                if ( oldev != null && oldev.isRecurrence()) {
                    // A changed UID orphans the old refinements, so they are deleted; with the
                    // same UID they are carried over to the new event.
                    if ( ! newev.getUid().equals(uid) )
                        result = deleteRefinements(rep, uid, Long.MIN_VALUE);
                    else
                        newev.setRefinements(oldev.getRefinements());
                    updateEvent(rep, newev, oldid, new String[0]);
                } else
                    LOGGER.warning("No such recurrence event: "+uid);

            } else
                LOGGER.warning("No document for UID: "+uid);
        } catch (UnsupportedEncodingException e) {
            LOGGER.severe(e.getMessage());
        } catch (IOException e) {
            // this never happens, since we're reading from a string.
            LOGGER.severe(e.getMessage());
        }
        return result;
    }

    /**
     * Deletes the refinements for a recurrence event, as well as tags them deleted.
     * This does NOT remove refinements from a corresponding recurrence.
     *
     * @param uid
     * @param after Ignores any rids not greater than this value.
     * @return The number of refinement events that were affected.
     */
    static int deleteRefinements(Repository rep, String uid, long after) {
        final long[] refinements = Events.getRefinementDocids(rep, after, uid);
        // Only refinements are tagged; the recurrence's own refinement list stays as it was.
        rep.removeTag(refinements, "$sync_*");
        rep.addTag(refinements, "$F_Deleted");
        return refinements.length;
    }

    /**
     * Gets the refinement docids whose rid is greater than after, sorted in
     * descending order.
     * Descending order means that when we subsequently delete the rids, we
     * don't lose any on the way.
     * @param after only return docids whose rid is > this value
     * @param uid recurrence uid whose refinements you're selecting
     * @return Docid array
     */
    static long[] getRefinementDocids(Repository rep, long after, String uid) {
        final int fp = Events.getUidFP(uid);
        final String q = "doctype:calendar docsubtype:refinement" +
            " -tag:extinct -folder:Deleted uid:"+fp;
        // Get the refinements, and then check to see that the uid is actually
        // the exact uid. (i.e., eliminates fp overlap UIDs).
        long[] result = getDocidsForQuery(rep, q, uid);
        // Sorting before filtering keeps the descending order in the compacted array.
        LongArrays.sortDescending(result, 0, result.length);
        int j = 0;
        for ( int i = 0; i < result.length; ++i ) {
            try {
                SummaryRecCalEvent s = (SummaryRecCalEvent)rep.getSummaryRec(result[i]);
                final st.ata.mc.calendar.Time rid = Time.calTimeFromString(s.getRID(),null);
                // The rid is compared in UTC milliseconds, strictly greater than after; docids
                // with unknown summaries or bad rids are dropped.
                if ( rid.toUTCMillis() > after )
                    result[j++] = result[i];
            }
            catch (UnknownDocumentException e) {
                //  log, but ignore
                LOGGER.warning(e.getMessage());
            }
            catch (InvalidFormatException e) {
                LOGGER.warning(e.getMessage());
            }
        }
        // Compaction happens in place: j never passes i, so kept entries overwrite only
        // already-checked slots.
        if ( j != result.length ) {
            //  If j < result.length, we need to move the docids that have
            // passed the test into a shorter sized array.
            long[] t = new long[j];
            System.arraycopy(result, 0, t, 0, j);
            result = t;
        }
        return result;
    }

    /**
     * Returns the docids matching query.
     * Only those docids whose uid matches the passed uid are returned.
     * @param rep
     * @param query
     * @param uid
     * @return An array of docids.
     */
    private static long[] getDocidsForQuery(Repository rep, String query, String uid) {
        long[] dids = rep.getDocids(query, mQueryNormalizer);
        //  Invalidate any docids that aren't consistent with the passed uid,
        // then shrink down the array as appropriate.
        int filtered = 0;
        for ( int i = 0; i < dids.length; ++i ) {
            try {
                SummaryRecCalEvent ev = (SummaryRecCalEvent)rep.getSummaryRec(dids[i]);
                if ( ! uid.equals(ev.getUID()) ) {
                    // Zero marks a filtered entry; this relies on real docids never being zero.
                    dids[i] = 0;
                    ++filtered;
                }
            }
            catch (UnknownDocumentException e) {
                //quietly continue
            }
        }
        if ( filtered != 0 ) {
            final long[] temp = new long[dids.length - filtered];
            int i = 0;
            int j = 0;
            // Stops once temp is full, so trailing zero entries are never read.
            while ( i < temp.length ) {
                if ( dids[j] != 0 )
                    temp[i++] = dids[j];
                ++j;
            }
            dids = temp;
        }
        return dids;
    }

    private static final String CATEGORY_TAG_PREFIX = "$category_";
    private static final String CALENDAR_TAG_PREFIX = "$C_";

    static String[] getInitialTags(Event ev) {
        String cal = ev.getXWPMailCalName();
        String[] cats = ev.getCategories();
        // Tag count is categories plus one for the calendar name; with neither, the result is
        // empty.
        int tagcount = (cal == null ? 0 : 1) + (cats == null ? 0 : cats.length);
        String[] result = new String[tagcount];
        if ( cats != null )
            for ( int i = 0; i < cats.length; ++i )
                result[i] = CATEGORY_TAG_PREFIX+cats[i];
        if ( cal != null )
            result[result.length-1] = CALENDAR_TAG_PREFIX+cal;
        return result;
    }

    public static String[] getTagsForSynthetic(Repository rep, String docid) {
        final SyntheticDocid u = new SyntheticDocid(docid);
        try {
            return rep.getTags(u.docid);
        }
        catch (UnknownDocumentException e) {
            return new String[0];
        }
    }

    /**
     * Reverse of getInitialTags: calendar and category tags are turned back into event properties;
     * other tags are ignored.
     */
    public static void insertTagProperties(Event ev, String[] tags) {
        ArrayList cats = new ArrayList();
        for ( int i = 0; i < tags.length; ++i ) {
            if ( tags[i].startsWith(CALENDAR_TAG_PREFIX) )
                ev.setXWPMailCalendar(tags[i].substring(CALENDAR_TAG_PREFIX.length()));
            else if ( tags[i].startsWith(CATEGORY_TAG_PREFIX) )
                cats.add(tags[i].substring(CATEGORY_TAG_PREFIX.length()));
        }
        // Categories are set only when present, so an event without category tags keeps its
        // current categories.
        if ( cats.size() > 0 )
            ev.setCategories((String[])cats.toArray(new String[cats.size()]));
    }
}
