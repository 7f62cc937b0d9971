/*
 * Maps tag names to integer ids in memory and persists the names in a tags.map file. Ids index a
 * Vector whose slot holds the name, or null once the tag is deleted, while a TreeMap gives the
 * name-to-id lookup; changes to both happen under mLock. prepare writes the vector with save,
 * which first turns the current file into the .mbk backup, and restart loads the primary file or
 * falls back to the backup, then rebuilds the map and the next id. Wildcard lookups are turned
 * into regular expressions and their results cached in soft-value caches, which every create,
 * delete and rename clears.
 */
package st.ata.mc.tagmgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.repository.TagMap;
import st.ata.util.FileUtil;
import st.ata.util.SoftValueCache;
import st.ata.util.X;

public class TagXMap implements TagMap {

    private static final Logger LOGGER =
        Logger.getLogger(TagXMap.class.getName());

    private final static String FNAME_TAGMAP = "tags.map";
    private final static String FNAME_TAGMAPBAK = "tags.mbk";
    /**
     * The file starts with a 12-byte header, this 8-byte magic followed by a 4-byte vid, then one
     * record per id: a 4-byte length and that many name bytes, or length 0 for an empty slot.
     */
    private static long MAGIC = 5228717962279253404L;

    private final Object mLock = new Object();

    /**
     * mMap holds name to Integer id, mVector holds id to name with nulls for deleted ids, and
     * mTagList is a read-only view of mVector.
     */
    private final TreeMap mMap;
    private final List mTagList;
    private final Vector mVector;

    private final File mFile;
    private final File mBakFile;

    private final Map mFindTagNamesCaseCache = new SoftValueCache();
    private final Map mFindTagNamesCaselessCache = new SoftValueCache();
    private final Map mFindTagIdsCaseCache = new SoftValueCache();
    private final Map mFindTagIdsCaselessCache = new SoftValueCache();

    /**
     * The next id to hand out; it only grows, and restart sets it to the loaded vector size
     * including null slots, so ids of deleted tags are not handed out again.
     */
    private int mNextTagid;

    public static void create(File rep, int vid) {
        save(
            vid,
            new File(rep, FNAME_TAGMAP),
            new File(rep, FNAME_TAGMAPBAK),
            new Vector());
    }

    public static void delete(File rep) {
        File f = new File(rep, FNAME_TAGMAPBAK);
        if (f.exists())
            FileUtils.checkedDelete(f);
        f = new File(rep, FNAME_TAGMAP);
        if (f.exists())
            FileUtils.checkedDelete(f);
    }

    public static boolean exists(File rep) {
        // Either file counts, because save renames the primary to the backup before writing a new
        // primary.
        return new File(rep, FNAME_TAGMAPBAK).exists() ||
            new File(rep, FNAME_TAGMAP).exists();
    }

    public static void check(File rep, int vid, ProtocolProgressListener ppl) {
        // Loads into a throwaway map only to validate; a DataCorruptionException is reported as a
        // minor problem, while other exceptions such as file read errors still propagate.
        TagXMap m = new TagXMap(rep);
        try {
            m.restart(vid);
        }
        catch (DataCorruptionException e) {
            ppl.reportMinorProblem(e.getMessage(), null);
        }
        m.close();
    }

    TagXMap(File rep) {
        mFile = new File(rep, FNAME_TAGMAP);
        mBakFile = new File(rep, FNAME_TAGMAPBAK);
        mMap = new TreeMap();
        mVector = new Vector();
        mTagList = Collections.unmodifiableList(mVector);
    }

    public String getTag(int tagid) {
        String s;
        synchronized (mLock) {
            // Ids out of range and ids of deleted tags both yield null.
            s = tagid >= 0 && tagid < mVector.size() ? (String) mVector.get(
                    tagid) : null;
        }
        return s;
    }

    public int getTagid(String tag) {
        int i;
        synchronized (mLock) {
            Integer id = (Integer) mMap.get(tag);
            i = id == null ? -1 : id.intValue();
        }
        return i;
    }

    public String[] getAllTags() {
        String[] tags;
        synchronized (mLock) {
            tags = new String[mMap.size()];
            // j walks the vector skipping null slots while i fills the result; the loop stops once
            // mMap.size() names are found, so vector [a, null, b] with two map entries gives [a,
            // b].
            for (int i = 0, j = 0; i < tags.length; j++) {
                String s = (String) mVector.get(j);
                if (s != null)
                    tags[i++] = s;
            }

        }
        return tags;
    }

    public String[] getTags() {
        String[] ss;
        synchronized (mLock) {
            // Keeps null entries so each array index equals the tag id.
            ss = (String[]) (String[]) mTagList.toArray(new String[mTagList.size()]);
        }
        return ss;
    }

    /**
     * Only '*' becomes a wildcard; '$' and brackets and braces are escaped, other characters pass
     * through as written, and the whole is anchored, so "foo*" becomes "^foo.*$".
     */
    private String regify(String pattern) {
        StringBuffer result = new StringBuffer();
        result.append("^");
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*') {
                result.append(".*");
            } else if (c == '$') {
                result.append("\\");
                result.append("$");
            } else if (c == '{' || c == '}' || c == '[' || c == ']') {
                result.append("\\");
                result.append(c);
            } else {
                result.append(c);
            }
        }
        result.append("$");
        return result.toString();
    }

    public String[] findTagNames(String pattern, boolean ignoreCase) {
        synchronized (mLock) {
            String[] result;

            // check caches
            if (ignoreCase)
                result = (String[]) (String[]) mFindTagNamesCaselessCache
                    .get(pattern.toLowerCase());
            else
                result = (String[]) (String[]) mFindTagNamesCaseCache.get(pattern);
            if (result != null)
                return result;

            // getAllTags takes mLock again, which is allowed because Java monitors are reentrant.
            String[] alltags = getAllTags();
            /*
             * Transform the pattern into a regular expression.
             */
            Pattern regPattern =
                Pattern.compile(
                    regify(pattern),
                    ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
            ArrayList al = new ArrayList();
            Matcher tagMatcher;
            for (int i = 0; i < alltags.length; i++) {
                String tag = alltags[i];
                tagMatcher = regPattern.matcher(tag);
                if (tagMatcher.matches()) {
                    al.add(tag);
                }
            }
            result = (String[]) (String[]) al.toArray(new String[al.size()]);
            // store in cache
            if (ignoreCase)
                mFindTagNamesCaselessCache.put(pattern.toLowerCase(), result);
            else
                mFindTagNamesCaseCache.put(pattern, result);
            return result;
        }
    }

    public int[] findTagIds(String pattern, boolean ignoreCase) {
        synchronized (mLock) {
            int[] result;

            // check caches
            if (ignoreCase)
                result = (int[]) (int[]) mFindTagIdsCaselessCache
                    .get(pattern.toLowerCase());
            else
                result = (int[]) (int[]) mFindTagIdsCaseCache.get(pattern);
            if (result != null)
                return result;

            // getTags keeps null slots so the loop index i is the tag id; nulls are skipped before
            // matching.
            String[] alltags = getTags();
            /*
             * Transform the pattern into a regular expression.
             */
            Pattern regPattern =
                Pattern.compile(
                    regify(pattern),
                    ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
            ArrayList al = new ArrayList();
            Matcher tagMatcher;
            for (int i = 0; i < alltags.length; i++) {
                String tag = alltags[i];
                if (tag == null)
                    continue;
                tagMatcher = regPattern.matcher(tag);
                if (tagMatcher.matches()) {
                    al.add(new Integer(i));
                }
            }
            result = new int[al.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = ((Integer) al.get(i)).intValue();
            }

            // store in cache
            if (ignoreCase)
                mFindTagIdsCaselessCache.put(pattern.toLowerCase(), result);
            else
                mFindTagIdsCaseCache.put(pattern, result);
            return result;
        }
    }

    /**
     * Any name change can alter any cached result, so all four caches are cleared rather than only
     * matching entries.
     */
    private void invalidateCaches() {
        mFindTagNamesCaseCache.clear();
        mFindTagNamesCaselessCache.clear();
        mFindTagIdsCaseCache.clear();
        mFindTagIdsCaselessCache.clear();
    }

    int createTag(String newTag) {
        int id;
        synchronized (mLock) {
            id = nextTagid();
            // The vector is grown first because Vector.set throws for an index at or past its
            // size.
            if (mVector.size() <= id)
                mVector.setSize(id + 1);
            mVector.set(id, newTag);
            mMap.put(newTag, new Integer(id));
            invalidateCaches();
        }
        return id;
    }

    int deleteTag(String tag) {
        int id;
        synchronized (mLock) {
            // An unknown tag returns -1 and leaves both structures unchanged, though the caches
            // are still cleared.
            id = getTagid(tag);
            if (id >= 0) {
                mVector.set(id, null);
                mMap.remove(tag);
            }
            invalidateCaches();
        }
        return id;
    }

    int renameTag(String oldTag, String newTag) {
        int oid;
        synchronized (mLock) {
            oid = getTagid(oldTag);
            // Renaming a tag to its own name changes nothing but still returns its id; an unknown
            // old name returns -1.
            if (oid >= 0 && !oldTag.equals(newTag)) {
                mVector.set(oid, newTag);
                mMap.remove(oldTag);
                mMap.put(newTag, new Integer(oid));
            }
            invalidateCaches();
        }
        return oid;
    }

    public void beginTransaction() {
        beginTransaction(false);
    }

    public void beginTransaction(boolean writethrough) {
    }

    public void prepare(int vid) {
        synchronized (mLock) {
            // rebuild the vector from the map when it holds deleted slots
            if (mVector.size() > mMap.size()) {
                mVector.clear();
                mVector.setSize(mNextTagid);
                Iterator it = mMap.keySet().iterator();
                while (it.hasNext()) {
                    Object t = it.next();
                    int id = ((Integer) mMap.get(t)).intValue();
                    mVector.set(id, t);
                }
            }
            // Saving inside mLock keeps tags from changing while the file is written.
            save(vid, mFile, mBakFile, mVector);
        }
    }

    public void commit() {
    }

    public void restart(int vid) {
        load(vid, mFile, mBakFile, mVector);
        for (int i = 0; i < mVector.size(); i++) {
            Object o = mVector.get(i);
            if (o != null)
                mMap.put(o, new Integer(i));
        }
        mNextTagid = mVector.size();
    }

    public void close() {
    }

    // implementation

    private static void save(int vid, File tagMapFile, File bakTagMapFile, Vector v) {
        // Rotation order: drop the old backup, rename the current file to the backup, then write a
        // new current file, so a failed write leaves the previous version in the backup for load
        // to fall back on.
        if (bakTagMapFile.exists())
            FileUtils.checkedDelete(bakTagMapFile);
        if (tagMapFile.exists())
            FileUtils.checkedRenameTo(tagMapFile, bakTagMapFile);
        try {
            FileOutputStream out = FileUtil.createFileOutputStream(tagMapFile);
            byte[] buffer = new byte[12];
            X.encodeLong(buffer, 0, MAGIC);
            X.encodeInt(buffer, 8, vid);
            out.write(buffer);
            for (int i = 0; i < v.size(); i++) {
                String s = (String) v.get(i);
                if (s != null) {
                    byte[] b = s.getBytes();
                    // The header buffer is reused, with only its first 4 bytes holding the record
                    // length.
                    X.encodeInt(buffer, 0, b.length);
                    out.write(buffer, 0, 4);
                    out.write(b);
                } else {
                    X.encodeInt(buffer, 0, 0);
                    out.write(buffer, 0, 4);
                }
            }
            out.flush();
            // The file is forced to disk before it is closed.
            out.getFD().sync();
            out.close();
        }
        catch (IOException e) {
            // unrecoverable file i/o error
            throw new FileWriteException(0, e, tagMapFile.getAbsolutePath());
        }
    }

    static int getLastKnownGoodVid(File rep) {
        File file = new File(rep, FNAME_TAGMAP);
        File bakFile = new File(rep, FNAME_TAGMAPBAK);

        // The primary file wins when its header is valid; the backup is tried only when the
        // primary gives -1.
        int vid = getLastKnownGoodVidFromFile(file);
        if (vid > -1)
            return vid;
        vid = getLastKnownGoodVidFromFile(bakFile);
        return vid;
    }

    private static int getLastKnownGoodVidFromFile(File file) {
        FileInputStream in = null;
        try {
            in = FileUtil.createFileInputStream(file);
        }
        catch (FileNotFoundException e) {
            // file does not exist
            return -1; // no last good saved.
        }
        byte[] buffer = new byte[12];
        try {

            try {
                int n = in.read(buffer, 0, 12);
                if (n != 12 || X.decodeLong(buffer, 0) != MAGIC) {
                    return -1;
                }
                // The vid sits right after the 8-byte magic, at offset 8.
                return X.decodeInt(buffer, 8);
            }
            catch (Exception e) {
                return -1;
            }
        }
        finally {

            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    LOGGER.log(
                        Level.SEVERE,
                        "Unable to close tagxmap input file",
                        e);
                }
            }
        }

    }
    private static void load(int vid, File tagMapFile, File bakTagMapFile, List v) {
        // A good primary makes the backup redundant, so it is deleted. Otherwise the list is
        // cleared of any records appended by the failed read (clearRecords always returns true),
        // the backup is loaded and renamed to become the primary. If neither loads, a
        // DataCorruptionException is thrown.
        if (load(vid, tagMapFile, v)) {
            if (bakTagMapFile.exists())
                FileUtils.checkedDelete(bakTagMapFile);
        } else if (clearRecords(v) && load(vid, bakTagMapFile, v)) {
            if (tagMapFile.exists())
                FileUtils.checkedDelete(tagMapFile);
            FileUtils.checkedRenameTo(bakTagMapFile, tagMapFile);
        } else {
            throw new DataCorruptionException(
                new StringBuffer().append("Unknown vid:").append(vid).append(
                    " for Tag map.").toString());
        }
    }

    /**
     * Returns true only when reading ends cleanly at end of file on a record boundary. A bad
     * header, or a file vid above the requested one, returns false with a log message; vid -1
     * accepts any file, and asking for vid 7 rejects a file with vid 8. Records read before a
     * truncation stay in v.
     */
    private static boolean load(int vid, File f, List v) {
        boolean result = false;
        if (!f.exists())
            return result;
        FileInputStream in;
        try {
            in = FileUtil.createFileInputStream(f);
        }
        catch (FileNotFoundException e) {
            throw new FileOpenException(0, e, f.getAbsolutePath());
        }
        byte[] buffer = new byte[1024];
        try {
            int n = in.read(buffer, 0, 12);
            if (n != 12 || X.decodeLong(buffer, 0) != MAGIC) {
                if (LOGGER.isLoggable(Level.SEVERE))
                    LOGGER.severe(
                        "Invalid tag map file. (Too small or wrong magic number)");
            } else if (!(vid == -1 || X.decodeInt(buffer, 8) <= vid)) {
                if (LOGGER.isLoggable(Level.WARNING))
                    LOGGER.warning(
                        "Invalid version id in tag map file: requested "
                            + vid
                            + ", file has "
                            + X.decodeInt(buffer, 8));
            } else {
                while (true) {
                    n = in.read(buffer, 0, 4);
                    if (n == -1) {
                        result = true;
                        break; // eof
                    } else if (n != 4)
                        break;
                    n = X.decodeInt(buffer, 0);
                    if (n == 0) {
                        v.add(null);
                        continue;
                    }
                    // The buffer grows to fit names longer than 1024 bytes.
                    if (buffer.length < n)
                        buffer = new byte[n];
                    // A read that returns fewer than n bytes ends the loop with result still
                    // false.
                    if (in.read(buffer, 0, n) != n)
                        break;
                    v.add(new String(buffer, 0, n));
                }
            }
        }
        catch (IOException e) {
            throw new FileReadException(0, e, f.getAbsolutePath());
        }
        try {
            in.close();
        }
        catch (IOException e) {
            throw new FileCloseException(0, e, f.getAbsolutePath());
        }
        return result;
    }

    private static boolean clearRecords(List v) {
        v.clear();
        return true;
    }

    private synchronized int nextTagid() {
        // Synchronized on this rather than mLock; createTag calls it while already holding mLock.
        return mNextTagid++;
    }
}
