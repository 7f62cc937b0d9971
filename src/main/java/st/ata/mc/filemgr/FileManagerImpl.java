/*
 * Stores named data as numbered version files in one directory and reads back the newest version
 * that can still be read. createAtomicFile legalizes the prefix and suffix, picks the next version
 * from the sorted listing, registers the prefix in mOpenfiles, writes a plain-text name header and
 * returns a checksumming stream. Closing that stream unregisters the prefix and deletes all but
 * the two newest versions. readAtomicFile walks the same sorted listing from newest to oldest,
 * skips the header and passes the checksummed body to a FileProcessor until one version reads
 * without an IOException. mOpenfiles is both the one-writer-per-prefix registry and the lock that
 * serializes creating, closing and reading.
 */
package st.ata.mc.filemgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.repository.DocPlus;
import st.ata.mc.repository.FileManager;
import st.ata.mc.repository.FileProcessor;
import st.ata.mc.repository.Rebuilder;
import st.ata.util.FPGenerator;
import st.ata.util.FileUtil;

/**
 * An atomic file is a versioned wrapper around a normal file. Files are
 * stored in the repository directory with the naming scheme "foo-2.txt",
 * where "foo" is the prefix, 2 is the version number and "txt" is the suffix.
 *
 * When an atomic file is opened for writing using
 * {@link #createAtomicFile(java.lang.String, java.lang.String)}, a plain text
 * header is written and the remaining data is checksummed. On close, all but
 * the two newest versions are deleted. To read an atomic file use
 * {@link #readAtomicFile(String,String,FileProcessor)}, which tries the
 * versions from newest to oldest.
 *
 * Transactional operations are not supported.
 */
public class FileManagerImpl implements FileManager {

    private static final Logger LOGGER = Logger.getLogger(FileManagerImpl.class.getName());

    /**
     * Directory holding every version file; list, create and read all resolve names against it.
     */
    private final File mRepdir;
    /**
     * Maps a legalized prefix to its unwrapped MyFileOutputStream; an entry exists from creation
     * until that stream is closed, and the map's monitor guards create, close and read.
     */
    private final HashMap mOpenfiles = new HashMap();

    /**
     * Platform line separator used in the header; skipHeader reads the same property to decide
     * whether a '\r' is followed by a '\n' it must consume.
     */
    private final String eolStr = System.getProperty("line.separator");

    /**
     * Private: instances come from create or open, which neither check nor create the directory.
     */
    private FileManagerImpl(File repdir) {
        mRepdir = repdir;
    }

    /**
     * Longest legalized name kept as it is; read once from a system property at class load,
     * default 80.
     */
    private static final int MAX_FILENAME_LENGTH = Integer.getInteger("st.ata.mc.filemgr.FileManagerImpl.MAX_FILENAME_LENGTH", 80);

    /**
     * Number of leading characters kept when a long name is abbreviated, default 48; it must not
     * exceed MAX_FILENAME_LENGTH, because a name is only known to be longer than that when it is
     * cut.
     */
    private static final int MIN_ABBREV_BEGIN = Integer.getInteger("st.ata.mc.filemgr.FileManagerImpl.MIN_ABBREV_BEGIN", 48);

    /**
     * Return the input string URL-encoded with UTF-8. Names longer than
     * MAX_FILENAME_LENGTH are abbreviated using a 64-bit fingerprint.
     * @param filename Input filename that will be legalized for the file systems.
     * @return the legalized filename, or null if UTF-8 is not supported
     */
    private static String legalizeFilename(String filename) {
        String legalFilename;
        try {
            // URLEncoder keeps letters, digits and '.', '-', '*', '_' and encodes everything else,
            // so a line break in a name becomes %0D or %0A and cannot split the header line.
            legalFilename = URLEncoder.encode(filename, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
        
        // Example with defaults: a 100-character encoded name whose fingerprint prints as 19
        // characters keeps its first 48 characters, then the fingerprint, then the last p3length =
        // 80 - 67 = 13 characters, for exactly 80 in all.
        if (legalFilename.length() > MAX_FILENAME_LENGTH) {
            // The fingerprint covers the whole encoded name, so the middle part depends on more
            // than the kept ends; a negative value starts with '-', which getVersionFromFilename
            // tolerates because it takes the last '-'.
            long fp = FPGenerator.std64.fp(legalFilename);
            String part1 = legalFilename.substring(0, MIN_ABBREV_BEGIN);
            String part2 = Long.toString(fp);

            int p1p2length = part1.length() + part2.length();
            int p3length = Math.max(0, MAX_FILENAME_LENGTH - p1p2length);
            String part3 = legalFilename.substring(legalFilename.length()-p3length);
            
            legalFilename = part1 + part2 + part3;            
        }
        return legalFilename;
    }

    /**
     * Write the header
     * @param name
     */
    private void writeHeader(OutputStream out, String name) throws IOException {
        // The name is followed by an empty line; skipHeader stops reading at that blank line.
        String header = "Name: " + name + eolStr + eolStr;
        out.write(header.getBytes());
    }

    /**
     * Both parts are legalized here, and readAtomicFile legalizes the same way, so both compute
     * the same file names.
     */
    public OutputStream createAtomicFile(String prefix, String suffix) throws IOException {
        prefix = legalizeFilename(prefix);
        suffix = legalizeFilename(suffix);
        return createAtomicFileInternal(prefix, suffix);
    }

    private OutputStream createAtomicFileInternal(String prefix, String suffix) throws IOException {
        // A '.' in the suffix would make getVersionFromFilename take the wrong '.' as the end of
        // the version; with "tar.gz" it would try to parse "3.tar".
        if (suffix.indexOf('.') > 0) {
            throw new IllegalArgumentException("suffix cannot contain a period character");
        }

        // Choosing the version and registering the prefix happen under one lock, so two callers on
        // this instance cannot pick the same version number for one prefix.
        synchronized (mOpenfiles) {
            // Only one open writer per prefix, whatever the suffix.
            if (mOpenfiles.get(prefix) != null) {
                throw new IllegalStateException("The requested file (prefix=" + prefix + ") is already open.");
            }

            int newVersion = 0;

            // list returns names sorted by numeric version, so the last entry is the newest; with
            // none the first file is version 0, e.g. foo-0.txt, and foo-9.txt is followed by
            // foo-10.txt.
            String[] candidates = list(prefix, suffix);
            if (candidates != null && candidates.length > 0) {
                String currentFilename = candidates[candidates.length - 1];
                try {
                    // If the newest version cannot be parsed, for example because its digits
                    // overflow an int, numbering restarts at 0.
                    int currentVersion = getVersionFromFilename(currentFilename);
                    newVersion = currentVersion + 1;
                } catch (IllegalArgumentException iae) {
                    // ignore
                }
            }

            final String name = prefix + "-" + newVersion + "." + suffix;
            // Final copies so the local class can close over them.
            final String mPrefix = prefix;
            final String mSuffix = suffix;

            // Writes the version file and, on close, releases the prefix and prunes old versions.
            class MyFileOutputStream extends java.io.FileOutputStream {

                public MyFileOutputStream(String name) throws IOException {
                    super(new File(mRepdir, name));
                }

                public void close() throws IOException {

                    // Close takes the same lock as create and read, so pruning never runs while
                    // another thread lists or reads through this instance.
                    synchronized (mOpenfiles) {
                        // The entry is removed before anything can fail, so a later create for
                        // this prefix is accepted even if closing or pruning throws.
                        mOpenfiles.remove(mPrefix);
                        super.close();

                        try {
                            String[] allVersionFilenames = list(mPrefix, mSuffix);
                            // list sorts oldest first, so indices length-3 down to 0 are all but
                            // the two newest; with versions 0 to 4, versions 2, 1 and 0 are
                            // deleted and 3 and 4 kept, the just-closed file being one of those
                            // counted.
                            if (allVersionFilenames != null && allVersionFilenames.length > 2) {
                                for (int i = allVersionFilenames.length - 3; i >= 0; i--) {
                                    File f = new File(mRepdir, allVersionFilenames[i]);
                                    f.delete();
                                }
                            }
                        } catch (Exception e) {
                            // failure to delete old versions is not critical
                            LOGGER.log(Level.SEVERE, "Exception while deleting old file versions.", e);
                        }
                    }
                }
            }
            // The registry holds the unwrapped stream.
            OutputStream o = new MyFileOutputStream(name);
            mOpenfiles.put(prefix, o);

            try {
                // The header is written before the checksum wrapper is added, so it is not
                // checksummed; the read side likewise skips it before wrapping.
                writeHeader(o, name);
            } catch (IOException e) {
                try {
                    // Closing runs MyFileOutputStream.close, which drops the mOpenfiles entry so
                    // the prefix is not left blocked.
                    o.close();
                } catch (IOException ce) {
                    // the header failure is the one reported
                }
                throw e;
            }

            o = new ChecksummedOutputStream(o);

            return o;
        }
    }

    /**
     * Returns what reader.process returns for the newest version that reads without an
     * IOException, or null if no version exists or every one is skipped or fails; other exceptions
     * from process propagate.
     */
    public Object readAtomicFile(String prefix, String suffix, FileProcessor reader) {
        prefix = legalizeFilename(prefix);
        suffix = legalizeFilename(suffix);

        // The lock is held through every attempt, including reader.process, so no create or close
        // on this instance runs meanwhile.
        synchronized (mOpenfiles) {
            boolean writeoccuring = false;
            if (mOpenfiles.get(prefix) != null) {
                writeoccuring = true;
            }

            String[] candidates = list(prefix, suffix);
            if (candidates == null || candidates.length == 0) {
                return null;
            }

            InputStream istream;
            for (int i = candidates.length - 1; i >= 0; i--) {
                try {
                    istream = null;
                    try {
                        File f = new File(mRepdir, candidates[i]);
                        // Zero- or one-byte files are passed over silently, without a log entry.
                        if (f.length() <= 1) {
                            // skip empty files and fall back to an older version
                            continue;
                        }

                        istream = FileUtil.createFileInputStream(f);
                        // Order matters: the header is skipped on the raw stream, then only the
                        // body is checksummed.
                        skipHeader(istream);
                        istream = new ChecksummedInputStream(istream);

                        return reader.process(istream);
                    } finally {
                        if (istream != null) {
                            // Runs on success too, after process has produced the value being
                            // returned.
                            istream.close();
                        }
                    }
                } catch (IOException ioe) {
                    // The failing version is abandoned and the loop tries the next older one.
                    LOGGER.warning("IOException while reading file. Root cause: " + ioe.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Consumes bytes up to and including the first blank line, or to end of input; with a "\r\n"
     * separator, "Name: x-0.t\r\n\r\n" sets prevCharWasEOL at the first '\r', whose '\n' is read
     * with it, and returns at the second.
     */
    private void skipHeader(InputStream istream) throws IOException {
        boolean prevCharWasEOL = false;
        for (;;) {
            int ch = istream.read();
            if (ch == 13) {

                // with a "\r\n" line separator, consume the following '\n'
                if (System.getProperty("line.separator").indexOf('\n') == 1) {
                    ch = istream.read();
                }
                if (prevCharWasEOL) {
                    return;
                } else {
                    prevCharWasEOL = true;
                }
            } else if (ch == '\n') {
                if (prevCharWasEOL) {
                    return;
                } else {
                    prevCharWasEOL = true;
                }
            } else if (ch < 0) {
                // End of input before a blank line ends the skip, leaving nothing for the body
                // reader.
                return;
            } else {
                // Any other byte means the current line is not blank.
                prevCharWasEOL = false;
            }
        }
    }

    /**
     * Assuming that the filename is of the format <prefix>-<version>.<suffix>
     * this method returns the version number. This methods performs a guarded parse
     * of the integer and throws IllegalArgumentException.
     */
    private int getVersionFromFilename(String filename) throws IllegalArgumentException {
        // Example: in foo-bar-3.txt the last '.' is at 9 and the last '-' before it at 7, so "3"
        // is parsed; taking the last '-' lets prefixes contain '-', and versionStart > 0 requires
        // a non-empty prefix.
        int versionEnd = filename.lastIndexOf('.');
        if (versionEnd > 0) {
            int versionStart = filename.lastIndexOf('-', versionEnd);
            if (versionStart > 0) {
                String versionStr = filename.substring(versionStart + 1, versionEnd);
                // parseInt's NumberFormatException is an IllegalArgumentException, so callers
                // catching that also handle bad digits and overflow.
                return Integer.parseInt(versionStr);
            }
        }
        throw new IllegalArgumentException("version not found in filename");
    }

    /**
     * Returns names of the form prefix-digits.suffix in ascending numeric version, or null when
     * File.list returns null because the directory is missing or unreadable.
     */
    String[] list(final String prefix, final String suffix) {
        FilenameFilter filter = new FilenameFilter() {

            private String mPre = prefix + "-";
            private String mSuf = "." + suffix;

            public boolean accept(File dir, String name) {
                // Matching is case sensitive and requires only a decimal version between the
                // prefix and the suffix.
                int end = name.length() - mSuf.length();
                // end <= mPre.length() rejects names with no digits, such as foo-.txt; for prefix
                // foo, foo-bar-3.txt is rejected because "bar-3" is not all digits.
                if (!name.startsWith(mPre) || !name.endsWith(mSuf) || end <= mPre.length()) {
                    return false;
                }
                for (int i = mPre.length(); i < end; i++) {
                    char ch = name.charAt(i);
                    if (ch < '0' || ch > '9') {
                        return false;
                    }
                }
                return true;
            }
        };
        // Numeric rather than string order, so version 10 sorts after 9.
        Comparator comparator = new Comparator() {

            public int compare(Object o1, Object o2) {
                String s1 = o1.toString();
                String s2 = o2.toString();

                int n1, n2;
                try {
                    n1 = getVersionFromFilename(s1);
                    n2 = getVersionFromFilename(s2);
                } catch (IllegalArgumentException iae) {
                    // An unparsable name is reported as ClassCastException, the exception
                    // Arrays.sort documents for elements that cannot be compared.
                    throw new ClassCastException(iae.getMessage());
                }

                if (n1 < n2) {
                    return -1;
                } else if (n1 > n2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };

        String result[] = mRepdir.list(filter);
        if (result != null) {
            Arrays.sort(result, comparator);
        }
        return result;
    }

    /**
     * Both factories only wrap the directory; nothing on disk is created or opened.
     */
    public static FileManager create(File repdir) {
        return open(repdir);
    }

    public static FileManager open(File repdir) {
        return new FileManagerImpl(repdir);
    }

    public static void check(File repdir, ProtocolProgressListener ppl) throws InterruptedException {
    }

    public OutputStream createTransactionalFile(String prefix, String suffix) throws IOException {
        throw new UnsupportedOperationException();
    }

    public InputStream openTransactionalFile(String prefix, String suffix) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void beginTransaction() {
        throw new UnsupportedOperationException("Transaction support has not been implemented.");
    }

    public void prepare(int versionid) {
        throw new UnsupportedOperationException("Transaction support has not been implemented.");
    }

    public void commit() {
        throw new UnsupportedOperationException("Transaction support has not been implemented.");
    }

    public void restart(int versionid) {
        throw new UnsupportedOperationException("Transaction support has not been implemented.");
    }

    public void close() {
        throw new UnsupportedOperationException("Transaction support has not been implemented.");
    }

    /**
     * Reports zero disk space and -1 from getLastKnownGoodVid and create, and does nothing for
     * every other call.
     */
    class NullRebuilder implements Rebuilder {

        public int diskSpace() {
            return 0;
        }

        public int getLastKnownGoodVid() {
            return -1;
        }

        public long create(PageFile pf) {
            return -1;
        }

        public void beginTransaction(PageFile pf, long pid, int vid) {
        }

        public void consolidate() {
        }

        public void addDoc(DocPlus d) {
        }

        public void flush(int vid) {
        }

        public void compress() {
        }

        public void abort() {
        }

        public void prepare(int vid) {
        }

        public void commit() {
        }
    }
}
