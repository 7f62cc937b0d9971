package st.ata.mc.applimpl;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.calendar.Event;
import st.ata.mc.repository.FixupCallback;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.mc.summarymgr.SummaryRec;
import st.ata.mc.summarymgr.SummaryRecCalEvent;

/**
 * An example implementation of the FixupCallback interface.
 * This fixes up event records so that their set of recurrence
 * exceptions are accurate.  This cannot be run along with the
 * document insertion (i.e., in the doInsert() method) because it may
 * be necessary to look at the master event in order to figure out
 * what duration or time to use for an instance or ony child, and
 * the master is not always within the same log file.
 */
public class RecurrenceFixup implements FixupCallback {
    private static final String CLASSNAME = RecurrenceFixup.class.getName();
    private static final Logger LOGGER = Logger.getLogger(CLASSNAME);

    private final Repository mRepository;

    public RecurrenceFixup(Repository rep) {
	mRepository = rep;
    }

    public void fixup(SummaryRec[] recs) {
	// Only refinement records of calendar events that are not deleted update their master. Each
	// master is saved once, after all records are scanned, and only if some refinement was new.
	final Set dirtyEvents = new HashSet();
	// Hashtable rejects null keys and values.
	final Map recmap = new Hashtable();
	for (int i = 0; i < recs.length; i++) {
	    final SummaryRec r = recs[i];
	    if (r.getDoctype().equals("calendar")) {
		final SummaryRecCalEvent cr = (SummaryRecCalEvent)r;
		if (cr.getSubtype().equals("refinement") && !isDeleted(cr.getDocid())) {
		    final String uid = cr.getUID();
		    final String rid = ((SummaryRecCalEvent)r).getRID();
		    Event ev = Events.addRecurrenceEvent(mRepository, recmap, uid);
		    // A series saved in this same transaction is not yet found by a query: take it from recs.
		    for (int j = recs.length - 1; ev == null && j >= 0; j--) {
			if (recs[j].getDoctype().equals("calendar") && ((SummaryRecCalEvent)recs[j]).getSubtype().equals("recurrence")
			    && uid.equals(((SummaryRecCalEvent)recs[j]).getUID()) && !isDeleted(recs[j].getDocid())
			    && (ev = Events.getEvent(mRepository, recs[j].getDocid())) != null)
			    recmap.put(uid, new Events.EventPlusDocid(ev, recs[j].getDocid()));
		    }
		    if (ev != null) {
			boolean added = ev.addRefinement(rid);
			if (added) {
			    // Refreshes the date stamp only when the refinement was not already recorded.
			    ev.setDateStamp(System.currentTimeMillis());
			    dirtyEvents.add(ev);
			}
		    }
		}
	    }
	}
	if (dirtyEvents.size() > 0) {
	    Events.updateEvents(mRepository, recmap, dirtyEvents);
	}
    }

    /**
     * This may not always work.  In particular, if the files are
     * deleted and undeleted and renamed, as can happen with an mbox,
     * then this may still say that an event that should be deleted is
     * not, or that one that should be undeleted is not.
     * Specifically, this approach will work if the event is
     * inserted, then other messages are appended to the mbox files,
     * and then the original message is deleted.  However, if the
     * original message is appended to the end of an mbox,
     * then other messages are appended, and finally, the original
     * message is renamed as extinct, then there is no way to
     * know which range of docids in the repository correspond to the
     * re-inserted message.
     */
    private boolean isDeleted(long docID) {
	try {
	    final String[] tags = mRepository.getTags(docID);
	    for (int i = 0; i < tags.length; i++) {
		// Tags starting with "$F_Deleted" or equal to "extinct" count as deleted.
		if (tags[i].startsWith("$F_Deleted") || tags[i].equals("extinct")) {
		    return true;
		}
	    }
	} catch (UnknownDocumentException ignored) {
	    LOGGER.log(Level.WARNING, "Repository.getDocids and Repository.getTags do not agree", ignored);
	}
	return false;
    }
}
