/*
 * Keeps a transactional log of tag changes, with each thread gathering its pending tag actions in
 * a thread-local map keyed by tag id. initPerThreadVariable must create that map before
 * updateTagEntry, the docid getters, scanUncommitted or getTagAction are used, or they hit a null
 * map. At prepare time, appendOnPrepareHasChanges and appendOnPrepare write the thread's non-empty
 * actions as text records and drop the map. scan reads committed records back from the log stream
 * and replays each one into a LogSink through send, and scanUncommitted replays the current
 * thread's pending actions the same way.
 */
package st.ata.mc.tagmgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import st.ata.diskstorage.TransactionalLogFile;
import st.ata.io.FileUtils;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.repository.UnknownDocumentException;
import st.ata.util.LongArrays;
import st.ata.util.LongVector;
import st.ata.util.X;

class TagXLogFile extends TransactionalLogFile {

    final static long TAG_MAGIC = -6793161651022147772L;
    final static String FNAME_TAGLOG = "tags.log";
    final static String FNAME_TAGLOG_PREV = "tag.log.prev";
    final static long THRESHOLD_LOG_SIZE = 50 * 1024;

    /**
     * Holds a Map from Integer tag id to TagAction for the current thread; it is null until
     * initPerThreadVariable and becomes null again after appendOnPrepare or after
     * appendOnPrepareHasChanges finds nothing pending.
     */
    private final ThreadLocal mLocalAI = new ThreadLocal();

    private TagXLogFile(File dir, String name, int vid) {
        super(dir, name, TAG_MAGIC, vid);
    }

    public static void create(File dir, int vid) {
        // create is the only factory that passes the caller's vid to the base constructor; both
        // open variants pass -1.
        new TagXLogFile(dir, FNAME_TAGLOG, vid).close();
    }

    public static TagXLogFile open(File dir) {
        return new TagXLogFile(dir, FNAME_TAGLOG, -1);
    }

    public static TagXLogFile open(File dir, String name) {
        return new TagXLogFile(dir, name, -1);
    }

    public static boolean exists(File d) {
        return new File(d, FNAME_TAGLOG).exists();
    }

    public static void delete(File d) {
        File f = new File(d, FNAME_TAGLOG);
        if (f.exists())
            FileUtils.checkedDelete(f);
        // Deleting the tag log also calls Tagdex.delete on the same directory.
        Tagdex.delete(d);
    }

    public synchronized void updateTagEntry(
        int tagid,
        String tag,
        long[] added,
        long[] removed,
        int type) {

        X.check(tag != null);
        // The caller's arrays are sorted descending in place, so their order changes after this
        // call.
        if (added != null)
            LongArrays.sortDescending(added, 0, added.length);
        if (removed != null)
            LongArrays.sortDescending(removed, 0, removed.length);
        LongVector a = added == null ? null : new LongVector(added);
        LongVector r = removed == null ? null : new LongVector(removed);
        TagAction act = new TagAction(type, tagid, tag, a, r);

        // locate local map
        Map updates = (Map) mLocalAI.get();
        Integer key = new Integer(act.id);

        // try get existing tag action
        Object previous = updates.get(key);
        // A second update to the same tag id in one transaction is merged into the existing action
        // with merge(act, false), so each tag yields at most one pending action per thread.
        if (previous == null) {
            // no previous state, add this action as new state
            updates.put(key, act);
        } else {
            // previous state, adjust to include this action
            ((TagAction) previous).merge(act, false);
        }
    }

    public boolean appendOnPrepareHasChanges() {
        Map updates = (Map) mLocalAI.get();
        // The size counts empty actions too, so this can return true while appendOnPrepare then
        // skips every action and writes nothing.
        boolean hasChanges = updates.size() > 0;
        if (!hasChanges) {
            // nothing pending for this thread: drop the per-thread state
            mLocalAI.set(null);
        }
        return hasChanges;
    }

    public void appendOnPrepare(OutputStream out) throws IOException {
        Map updates = (Map) mLocalAI.get();

        Iterator it = updates.values().iterator();
        while (it.hasNext()) {
            TagAction a = (TagAction) it.next();
            if (a.empty())
                continue;
            String str = a.toLogString();
            // getBytes uses the platform default charset, as does the InputStreamReader in scan
            // that reads these records back.
            byte[] bytes = str.getBytes();
            out.write(bytes);
        }
        mLocalAI.set(null);
    }

    public LongVector getAddedDocids(int tagid) {
        Map updates = (Map) mLocalAI.get();

        // Returns the LongVector held by the pending action itself, or null when this thread has
        // no pending action for the tag.
        TagAction ta = (TagAction) updates.get(new Integer(tagid));
        return ta != null ? ta.addedDocids : null;
    }

    public LongVector getRemovedDocids(int tagid) {
        Map updates = (Map) mLocalAI.get();

        TagAction ta = (TagAction) updates.get(new Integer(tagid));
        return ta != null ? ta.removedDocids : null;
    }

    public void initPerThreadVariable() {
        mLocalAI.set(new HashMap());
    }
    
    public void postRestart()
    {
        // nothing to do after restart
    }

    public void restart(int vid) {
        // vid 1 goes to the two-argument base restart with true; every other vid goes to the
        // one-argument form.
        if (vid == 1)
            super.restart(vid, true);
        else
            super.restart(vid);
    }

    public void updateInMemOnCommit() {
        // nothing to do here
    }

    public synchronized void scan(LogSink sink) {
        try {
            FileInputStream in = getLogStream();
            InputStreamReader reader = new InputStreamReader(in);
            PushbackReader push = new PushbackReader(reader);
            // readFromLog returns null at the end of the log, which ends the replay loop.
            TagAction a = TagAction.readFromLog(push);
            while (a != null) {
                send(a, sink);
                a = TagAction.readFromLog(push);
            }
            releaseLogStream(in);
        }
        catch (IOException e) {
            // The IOException is rethrown as a FileReadException carrying the log file's absolute
            // path.
            throw new FileReadException(0, e, mFile.getAbsolutePath());
        }
    }

    public void scanUncommitted(LogSink sink) {
        Map updates = (Map) mLocalAI.get();

        Iterator it = updates.values().iterator();
        while (it.hasNext()) {
            TagAction a = (TagAction) it.next();
            send(a, sink);
        }
    }

    public static void send(TagAction a, LogSink sink) {
        // Type 1 creates the tag and falls through to apply docids, types 2 and 4 apply added then
        // removed docids, 4 renames afterwards, and 3 deletes. For example, a type 1 record for id
        // 7 with added [9, 5] calls newTag(7, tag) then addTag(7, [9, 5]).
        switch (a.type) {
            case 1 :
                sink.newTag(a.id, a.tag);
            // falls through: docids added in the same txn in which
            // the tag was created are applied as well.
            case 2 :
            case 4 :
                try {
                    if (a.addedDocids != null && a.addedDocids.size() > 0)
                        sink.addTag(a.id, a.addedDocids.getElements());
                    if (a.removedDocids != null && a.removedDocids.size() > 0)
                        sink.removeTag(a.id, a.removedDocids.getElements());
                }
                catch (UnknownDocumentException e) {
                    e.throwMCEShutdown();
                }
                if (a.type == 4)
                    sink.renameTag(a.id, a.tag);
                break;
            case 3 :
                sink.deleteTag(a.id);
                break;
            default :
                throw new DataCorruptionException("Unrecognized tag log record type");
        }
    }

    /**
     * code from create/delete/update can call this to update the txn state in
     * tag log with existing tag action information. This method is not for final consumption
     * within the tagmgr class.
     */
    public TagAction getTagAction(TagAction act, boolean shouldReturn) {
        // shouldReturn must be true or X.check fails; only act.id is used, and the result is this
        // thread's pending action for that id or null.
        X.check(shouldReturn); // no, you don't get away without doing something with the TagAction.
        Map updates = (Map) mLocalAI.get();
        Integer key = new Integer(act.id);
        Object ta = updates.get(key);
        return (TagAction) ta;
    }
}
