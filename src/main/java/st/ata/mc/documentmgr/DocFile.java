/*
 * Stores documents in an append-only file, each as a text header (byte length plus URL-encoded
 * key=value identifiers) followed by its body, and reads them back by offset. A writable DocFile
 * appends through one stream and returns the offset of each new header; readers skip to that
 * offset, and DocletImpl.reset parses the header and wraps the body in a bounded stream. When the
 * stored offset does not hold a header with the requested identifiers, getDoclet scans a window
 * around it for a matching header and records the position found in a static map that all
 * instances share. DocIteratorImpl walks documents in order from the start of the file, reusing
 * one DocletImpl.
 */
package st.ata.mc.documentmgr;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.io.BoundedInputStream;
import st.ata.io.BoundedRandomAccessInputStream;
import st.ata.io.IOUtil;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.util.X;

/**
 * This class provides the main document access functionality.
 */
public class DocFile {

    private static final java.util.logging.Logger LOGGER =
            java.util.logging.Logger.getLogger(DocFile.class.getName());
    /**
     * Total number of attempts at opening the output stream before the FileNotFoundException is
     * rethrown.
     */
    private static final int MAX_RETRY = 10;
    /**
     * Size of the copy buffer in newDoclet and of the header parse buffer in DocletImpl.
     */
    private static final int BLOCK_SIZE = 8192;
    private static final String ENCODING_SCHEME = "UTF-8";
    /**
     * Values for the readonly argument of the constructor.
     */
    public static final boolean READ_ONLY = true;
    public static final boolean READ_WRITE = false;

    /**
     * Checks new File(d, name) directly, whereas the constructor resolves the path through
     * Constants.getDigestFile.
     */
    public static boolean exists(File d, String name) {
        return (new File(d, name)).exists();
    }

    private final OutputStream mOut; // The doclet output stream. (null for read only)
    /**
     * Next write position: the file length at open plus every byte written since; -1 for a
     * read-only instance.
     */
    private long mOffset = 0; // Current doclet output position
    final File mFile;

    /**
     * Opening for writing retries only while the file exists: ++trycount < MAX_RETRY allows nine
     * retries 30 ms apart after the first failure, so ten attempts in all. A missing file rethrows
     * at once, and an interrupt during the sleep is ignored.
     */
    public DocFile(File d, String name, boolean readonly)
            throws FileNotFoundException {
        mFile = Constants.getDigestFile(d, name);
        if (!readonly) {
            OutputStream out;
            int trycount = 0;
            while (true) {
                try {
                    out = Constants.digestOutputStream(mFile);
                } catch (FileNotFoundException fnfe) {
                    // Make multiple attempts, the error may be spurious.
                    if (++trycount < MAX_RETRY && mFile.exists()) {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException ie) {
                        }
                        continue;
                    }
                    throw fnfe;
                }
                break;
            }
            // Output stream is in append mode; so we
            // know the offset from file length.
            mOut = out;
            // Because the stream appends, the file length at open is where the next header will
            // start.
            mOffset = mFile.length();
        } else {
            // Opens and closes a stream only so that a missing or unreadable file fails here with
            // FileNotFoundException, not later.
            InputStream testAccess = new FileInputStream(mFile);
            try {
                testAccess.close();
            } catch (IOException ioe) {
                LOGGER.log(Level.SEVERE, "Exception closing " + mFile.getPath(), ioe);
            }
            mOut = null;
            mOffset = -1;
        }
    }

    /**
     * Returns the larger of the on-disk length and mOffset, so bytes already passed to mOut count
     * even if the reported file length has not caught up. For a read-only instance mOffset is -1,
     * so this is just the file length.
     */
    final long length() {
        long len = mFile.length();
        return (len < mOffset) ? mOffset : len;
    }

    final String name() {
        return mFile.getName();
    }

    /**
     * Closes the output stream, if one is open.
     */
    void close() throws IOException {
        // Read-only instances have no stream, so closing them does nothing; mOffset is left
        // unchanged.
        if (mOut != null) {
            mOut.close();
        }
    }

    /**
     * Writes an MC document to the destination file in the MC format.
     * @return offset of the document in the destination file.
     */
    long newDoclet(InputStream in, int length, Properties identifiers) {
        // Fails on a read-only instance, where mOut is null.
        X.checkstate(mOut != null, "No output stream to write");
        // The returned offset is the header's leading CR, which is exactly where DocletImpl.reset
        // expects to find "\r\n@'Doc1 ".
        long offset = mOffset;
        StringBuffer sb = new StringBuffer();
        // Header layout is "\r\n@'Doc1 <length>" then " key=value" per identifier, then CRLF. For
        // example, length 42 with id "a b" gives "\r\n@'Doc1 42 id=a+b\r\n". URL-encoding keeps
        // spaces and CRs out of values, because the parsers treat those as delimiters.
        sb.append("\r\n@'Doc1 ");
        sb.append(length);
        // propertyNames also yields keys from the Properties defaults; their order follows the
        // hashtable, not insertion.
        Enumeration e = identifiers.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            sb.append(' ');
            sb.append(key);
            sb.append('=');
            try {
                sb.append(URLEncoder.encode(identifiers.getProperty(key),
                        ENCODING_SCHEME));
            } catch (UnsupportedEncodingException x) {
                throw new MailClientException(0, x);
            }
        }
        sb.append('\r');
        sb.append('\n');
        byte[] b = new byte[BLOCK_SIZE];
        int len;
        try {
            String header = sb.toString();
            // mOffset grows by the header's char count, while the stream gets bytes in the
            // platform charset; the two agree only while the header is ASCII, which encoded values
            // are but keys need to be too.
            mOut.write(header.getBytes());
            mOffset += header.length();
            /*
             * Copy the doc to the file.
             */
            int remaining = length;
            // Each read asks for at most min(BLOCK_SIZE, remaining) bytes, so nothing past the
            // stated length is taken from in.
            while (remaining > 0) {
                try {
                    len = in.read(b, 0,
                            (remaining > b.length) ? b.length : remaining);
                    // On early EOF the header has already been written, so the rest is padded
                    // below to keep the stated length for readers that trust the header.
                    if (len == -1) {
                        LOGGER.log(Level.WARNING, "Found truncated message offset:"
                                + mOffset + " stated remaining:" + remaining);
                        break; // EOF Reached.
                    }
                } catch (IOException x) {
                    // Source read failures become FileReadException; write failures are caught
                    // below as FileWriteException.
                    throw new FileReadException(0, x);
                }
                mOut.write(b, 0, len);
                mOffset += len;
                remaining -= len;
            }
            // Pads a short body with spaces so the body takes exactly length bytes. For example,
            // length 100 with input ending after 60 bytes writes 40 spaces, and the next header
            // starts 100 bytes after this header.
            for (; remaining > 0; remaining--, mOffset++) {
                mOut.write(' ');
            }
            // Flushes before returning so the whole doclet has been handed to the underlying
            // stream when the caller gets its offset.
            mOut.flush();
        } catch (IOException x) {
            throw new FileWriteException(0, x);
        }
        return offset;
    }

    /**
     * Tries the stored offset first and accepts the doclet when every requested identifier
     * matches. On DataCorruptionException, whether from a bad offset, an unparsable header or a
     * mismatch, it next tries an offset cached under "path:offset", then scans. A successful scan
     * is reported by throwing DocletRecoveredException, which carries the doclet found. An
     * exception thrown while retrying the cached offset is not caught here.
     */
    Doclet getDoclet(long offset, Properties identifiers, boolean rewindable)
            throws FileNotFoundException, Doclet.DocletException, Doclet.DocletRecoveredException {
        try {
            Doclet doclet = findDoclet(offset, identifiers, rewindable);
            if (!verifyProperties(identifiers, doclet.getProperties())) {
                throw new DataCorruptionException("Found invalid document");
            }
            return doclet;
        } catch (DataCorruptionException dce) {
            Long altOffset = (Long) mRecoveryCache.get(new StringBuffer().append(mFile.toString()).append(":").append(offset).toString());
            if (altOffset != null) { // Try cached offset.
                Doclet doclet = findDoclet(altOffset, identifiers, rewindable);
                if (verifyProperties(identifiers, doclet.getProperties())) {
                    return doclet; // Succeeded.
                }
            }
            LOGGER.log(Level.SEVERE, "Data Corruption exception: offset=" + offset
                    + "in " + mFile.getPath(), dce);
            Doclet.DocletRecoveredException dre =
                    recoverDoclet(identifiers, rewindable, (offset > 0) ? offset : 0);
            // Records where the document really was, so the next request for the same offset
            // reaches it through the cache without scanning.
            mRecoveryCache.put(new StringBuffer().append(mFile.toString()).append(":").append(offset).toString(), new Long(dre.mOffset));
            throw dre;
        }
    }

    /**
     * Opens a fresh stream for each lookup and skips to the offset, looping because skip may skip
     * fewer bytes than asked. On success the stream belongs to the returned doclet, which closes
     * it along with its contents; on corruption it is closed here.
     */
    private Doclet findDoclet(long offset, Properties identifiers, boolean rewindable)
            throws FileNotFoundException, DataCorruptionException {
        if(offset < 0) {
            throw new DataCorruptionException("Invalid offset:" + offset);
        }
        InputStream in = Constants.digestInputStream(mFile, true);
        try {
            long skip = offset;
            try {
                while (skip > 0) {
                    skip -= in.skip(skip);
                }
            } catch (IOException ioe) {
                throw new DataCorruptionException("Unable to find document (file:"
                        + mFile + " offset:" + offset + " skip:" + skip
                        + " props:" + identifiers + ")", ioe);
            }
            // Length -1 makes DocletImpl take the length from the header.
            Doclet doclet = new DocletImpl(in, mFile.getName(), rewindable, mFile, offset, -1);
            return doclet;
        } catch (DataCorruptionException dce) {
            try { in.close(); } catch(IOException x) { LOGGER.log(Level.SEVERE, "Unable to close stream", dce); }
            throw dce;
        }
    }

    /**
     * Maps "file path:offset" strings to the Long offset where that document's header was actually
     * found; shared by every DocFile and synchronized. This class only ever adds entries.
     */
    private static final Map mRecoveryCache = Collections.synchronizedMap(new HashMap());
    
    /**
     * Both limits can be overridden by system properties. With the defaults, a request for offset
     * 5,000,000 starts scanning at 4,000,000 and gives up on headers starting after 5,100,000.
     */
    static long RECOVERY_SCAN_BACKOFF = Long.getLong(DocFile.class.getName() + ".RECOVERY_SCAN_BACKOFF",1000000); // Start scanning 1M before offset.
    static long RECOVERY_SCAN_BEYOND = Long.getLong(DocFile.class.getName() + ".RECOVERY_SCAN_BEYOND", 100000); // Stop scanning 100k beyond offest.

    /**
     * Scans forward from the start of the window, one header at a time, until a header's
     * identifiers match the request. The bytes between that header's end and the next header's
     * start (or the end of the file) become the doclet length, so the length field and any padding
     * are not relied on. Positions come from the random access stream's pointer, which every
     * wrapper in the loop shares.
     */
    private Doclet.DocletRecoveredException recoverDoclet(Properties requestedIdentifiers, boolean rewindable, long requestedOffset)
            throws FileNotFoundException, Doclet.DocletException {
        try {
            BoundedRandomAccessInputStream in = new BoundedRandomAccessInputStream(mFile, true);
            // Backs off only in files longer than RECOVERY_SCAN_BACKOFF; Math.min keeps the skip
            // non-negative, so a request for 300,000 starts at 0.
            if(mFile.length() > RECOVERY_SCAN_BACKOFF) {
                in.skip(requestedOffset - Math.min(requestedOffset,RECOVERY_SCAN_BACKOFF));
            }
            Properties identifiers = new Properties();
            while (true) {
                InputStream digestStream = Constants.digestInputStream(mFile, in, false);
                IOUtil.skipTill(digestStream, Doclet.DOCLET_START_BYTES);
                // skipTill leaves the pointer just past the start marker, so subtracting the
                // marker length gives the header's offset.
                long offset = in.getPointer()-Doclet.DOCLET_START_BYTES.length;
                if(offset > requestedOffset + RECOVERY_SCAN_BEYOND) {
                    throw new EOFException("Document not found in scan range");
                }
                // Skips the length field by reading up to the space before the first identifier.
                while(true) {
                    int ch = digestStream.read();
                    if(ch == ' ') {
                            break;
                    }
                    if(ch == -1) {
                        throw new EOFException("Unexpected end of file");
                    }
                }
                identifiers.clear();
                // Identifiers are parsed raw, without URL-decoding, before being compared with the
                // request.
                getDocletProperties(digestStream, identifiers);
                if (verifyProperties(requestedIdentifiers, identifiers)) { // The doclet is found
                    // Pointer now sits at the first body byte.
                    long contentOffset = in.getPointer();
                    try {
                        IOUtil.skipTill(digestStream, Doclet.DOCLET_START_BYTES);
                        // Steps back over the next header's marker so the pointer rests at that
                        // header's start. When no later header exists, the EOFException is
                        // swallowed and the current pointer is used as the end.
                        in.skip(-Doclet.DOCLET_START_BYTES.length);
                    } catch(EOFException eofx) { // End of Doclet, continue
                    }
                    long nextOffset = in.getPointer();
                    int docletLen = (int)(nextOffset-contentOffset);
                    // Rewinds to this header's start so DocletImpl reparses it; docletLen then
                    // overrides the stated length.
                    in.skip(-(in.getPointer()-offset)); // skip back to start of this doclet
                    Doclet d = new DocletImpl(digestStream, mFile.getName(), rewindable,mFile, offset, docletLen);
                    // Returned rather than thrown; getDoclet caches the offset and throws it.
                    return new Doclet.DocletRecoveredException(mFile, offset, d);
                } else {
                    // A non-matching header whose "offset" identifier differs from where it
                    // actually sits is recorded too. For example, a header saying offset=2048
                    // found at 4096 maps "path:2048" to 4096, so a later request for 2048 takes
                    // the cache path.
                    String altOffsetStr = identifiers.getProperty("offset");
                    if(altOffsetStr != null) {
                        try {
                            long altOffset = Long.parseLong(altOffsetStr);
                            if(altOffset != offset) {
                                mRecoveryCache.put(new StringBuffer().append(mFile.toString()).append(":").append(altOffset).toString(), new Long(offset));
                            }
                        } catch(NumberFormatException nfe) {
                        }
                        
                    }
            
                }
            }
        } catch(EOFException e) {
            // Both running past the scan window and reaching end of file end here, reported with
            // offset -1.
            throw new Doclet.DocletNotFoundException(
                    "Unable to access document", mFile, -1, e);
        } catch(IOException ioe) {
            throw new Doclet.DocletNotFoundException(
                    "Unexpected error, unable to access document", mFile, -1, ioe);
        }
    }
    

    /**
     * Returns true when every requested key is present with an equal value; extra keys in the
     * found set are ignored, and an empty request always matches. entrySet covers only the
     * directly set entries, not any defaults.
     */
    private static boolean verifyProperties(Properties requestedIdentifiers, Properties identifiers) {
        boolean verified = true;
        Iterator iter = requestedIdentifiers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            String idv = identifiers.getProperty(key);
            if ((idv == null) || !value.equals(idv)) {
                verified = false;
                break;
            }
        }
        return verified;
    }

    /*
     * Decodes Doclet properties in the input stream, and returns the number of characters read.
     */
    static int getDocletProperties(InputStream mIn, Properties properties) throws IOException {
        byte[] buf = new byte[8192];
        int i = 0;
        int c = 0;
        /*
         * Decode Properties.
         */
        String name = null;
        final int ST_NAME = 1;
        final int ST_VALUE = 2;
        final int ST_CR = 3;
        int state = ST_NAME;
        while (true) {
            int b = mIn.read();
            if (b < 0) {
                // End of stream before the closing CRLF means a truncated header.
                throw new DataCorruptionException();
            }
            c++;
            if ((b == '=') && (state == ST_NAME)) {
                name = new String(buf, 0, i);
                state = ST_VALUE;
                i = 0;
                continue;
            }
            if (((b == ' ') || (b == '\r'))
                    && (state == ST_VALUE)) {
                String v = new String(buf, 0, i);
                properties.setProperty(name, v);
                // The assignment to b only supplies ST_NAME to the expression; b is read afresh on
                // the next pass.
                state = (b == ' ') ? (b = ST_NAME) : ST_CR;
                i = 0;
                continue;
            }
            if (state == ST_CR) {
                if (b == '\n') {
                    return c;
                } else {
                    throw new DataCorruptionException();
                }
            }
            buf[i++] = (byte) b;
            continue;
        }
    }

    /**
     * This method provides access to MC Documents within the encapsulating mail file.
     */
    public Doclet.DocletIterator getDocletIterator(boolean rewindable)
            throws FileNotFoundException {
        // Every call opens its own stream from the start of the file.
        return new DocIteratorImpl(mFile, rewindable);
    }

    public String toString() {
        return mFile.toString();
    }

    /**
     * A single DocletImpl is reused for every document, so a doclet returned by nextDoc is invalid
     * after the next call. nextDoc closes it and parses the next header straight from mIn, so
     * closing the doclet must leave mIn at the end of the previous body. The next offset is mStart
     * + length; the initial empty doclet has both at 0, so the first header is read at offset 0.
     */
    private static class DocIteratorImpl implements Doclet.DocletIterator {

        /**
         * Creates a new DocIteratorImpl object.
         */
        public DocIteratorImpl(File f, boolean rewindable)
                throws FileNotFoundException {
            mFile = f;
            InputStream in = Constants.digestInputStream(mFile, true);
            // BufferedInputStream supports mark and reset, which contents() uses to rewind bodies
            // of up to 32K.
            if(rewindable) {
                in = new BufferedInputStream(in);
            }
            mIn = in;
            mName = mFile.getName();
            mDoclet = new DocletImpl(null, mName, rewindable, mFile, 0, -1);
        }

        public Doclet nextDoc() throws IOException {
            mDoclet.close();
            // cascadeClose false keeps the shared mIn open when each doclet's bounded stream is
            // closed.
            if (mDoclet.reset(mIn, false, mFile, mDoclet.mStart
                    + mDoclet.length(),-1))
                return mDoclet;
            // reset returns false only when the stream is already at EOF; the iterator then closes
            // itself and reports the end with null.
            close();
            return null;
        }

        public String name() {
            return mName;
        }
        
        public void close() throws IOException {
            mDoclet.close();
            mIn.close();
        }

        private final DocletImpl mDoclet;
        private final File mFile;
        private final InputStream mIn;
        private String mName;
    }

    /**
     * Parses one header and exposes its identifiers, the body length, and a stream bounded to the
     * body.
     */
    static class DocletImpl implements Doclet {

        /**
         * Creates a new DocletImpl object.
         */
        public DocletImpl(InputStream in, String name, boolean rewindable, File file, long offset, int docletLength) {
            mName = name;
            mRewindable = rewindable;
            // A null stream leaves an empty doclet, which DocIteratorImpl uses as its starting
            // point.
            if (in != null) {
                if (!reset(in, true, file, offset,docletLength)) {
                    throw new DataCorruptionException("Unable to find document");
                }
            }
        }

        /**
         * Closes the previous content stream, then requires the next 9 bytes to be exactly
         * "\r\n@'Doc1 ". It returns false only on immediate EOF and throws on any other mismatch.
         * mStart ends at the first body byte: offset 1000 with "\r\n@'Doc1 42\r\n" gives 1009
         * after the marker, 1011 after the digits, 1012 after CR and 1013 after LF, with length
         * 42.
         */
        public boolean reset(InputStream in, boolean cascadeClose, File file, long offset, int docletLength) {
            try {
                if (mIn != null)
                    mIn.close();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Unable to close input stream",e);
            }
            mFile = file;
            byte[] buf = new byte[BLOCK_SIZE];
            try {
                int c = in.read(buf, 0, 9);
                if (c == -1)
                    return false;
            } catch (IOException e) {
                throw new DataCorruptionException("EOF reached in input stream",
                        e);
            }
            if (((buf[0] == (byte) '\r') && (buf[1] == (byte) '\n'))
                    && ((buf[2] == (byte) '@') && (buf[3] == (byte) '\''))
                    && ((buf[4] == (byte) 'D') && (buf[5] == (byte) 'o')
                    && (buf[6] == (byte) 'c') && (buf[7] == (byte) '1'))
                    && (buf[8] == (byte) ' ')) {
                mStart = offset + 9;
                int i = 0;
                int c;
                try {
                    while (((c = in.read()) >= 1) && Character.isDigit((char) c)) {
                        mStart++;
                        buf[i++] = (byte) c;
                    }
                } catch (IOException e) {
                    throw new DataCorruptionException("Unable to read length", e);
                }
                // With no digits before the delimiter, parseInt gets an empty string and throws
                // NumberFormatException unless docletLength overrides it.
                if ((c == ' ') || (c == '\r')) {
                    mStart++;
                    // A non-negative docletLength from the recovery scan replaces the length
                    // written in the header.
                    if(docletLength < 0) {
                        mLength = Integer.parseInt(new String(buf, 0, i));
                    } else {
                        mLength = docletLength;
                    }
                    mProperties = new Properties();
                    if (c != '\r') {
                        /*
                         * Properties decoding.
                         */
                        String name = null;
                        String value;
                        final int ST_NAME = 1;
                        final int ST_VALUE = 2;
                        final int ST_CR = 3;
                        int state = ST_NAME;
                        i = 0;
                        while (true) {
                            int b;
                            try {
                                b = in.read();
                            } catch(IOException e) {
                                throw new DataCorruptionException("Unable to read message fully",e);
                            }
                            if (b < 0) {
                                throw new DataCorruptionException("Invalid EOF");
                            }
                            mStart++;
                            if ((b == '=') && (state == ST_NAME)) {
                                name = new String(buf, 0, i);
                                state = ST_VALUE;
                                i = 0;
                                continue;
                            }
                            if (((b == ' ') || (b == '\r'))
                                    && (state == ST_VALUE)) {
                                /*
                                 * Note, we must handle decoding errors, in case there is an extension
                                 * where the decoding is not clear, and invalid unicoded characters
                                 * may be sent to us.
                                 */
                                String v = new String(buf, 0, i);
                                try {
                                    value = URLDecoder.decode(v,
                                            ENCODING_SCHEME);
                                } catch (UnsupportedEncodingException x) {
                                    LOGGER.log(Level.SEVERE, "Unable to decode message", x);
                                    value = v;
                                }
                                // The "offset" identifier is replaced by the offset this header
                                // was actually read at, so a recovered doclet reports its real
                                // position.
                                if(name.equals("offset")) {
                                    mProperties.setProperty(name, Long.toString(offset));
                                } else {
                                    mProperties.setProperty(name, value);
                                }
                                state = (b == ' ') ? (b = ST_NAME) : ST_CR;
                                i = 0;
                                continue;
                            }
                            if (state == ST_CR) {
                                if (b == '\n') {
                                    break;
                                } else {
                                    throw new DataCorruptionException("CR not followed by NL");
                                }
                            }
                            buf[i++] = (byte) b;
                            continue;
                        }
                    } else {
                        try {
                            if(in.read() != '\n') {
                                throw new DataCorruptionException("Missing newline");
                            }
                            mStart++;
                        } catch(IOException e) {
                            throw new DataCorruptionException("Unable to read from stream",e);
                        }
                        
                    }
                    // The body stream stops after mLength bytes; cascadeClose decides whether
                    // closing it also closes the underlying stream.
                    mIn = new BoundedInputStream(in, mLength, cascadeClose);
                    // Only bodies up to MAX_MARK_LIMIT are marked; larger rewindable bodies are
                    // reread from the file by getAuxillaryInputStream.
                    if(mRewindable && mLength <= MAX_MARK_LIMIT ) {
                        mIn.mark(mLength);
                    }
                    mContentsSupplied = false;
                    return true;
                } else {
                    // Anything other than a space or CR after the digits is corruption.
                    throw new DataCorruptionException(
                        "Invalid char " + c + " offset:" + mStart
                        + " i:" + i + ")");
                }               
            }
                throw new DataCorruptionException(
                    "Unable to find document (file:" + file + " offset:" + offset + ")");
             
        }

        public Properties getProperties() {
            return mProperties;
        }

        public int length() {
            return mLength;
        }

        /**
         * The first call hands out the bounded stream. A later call throws if the doclet is not
         * rewindable; otherwise it resets to the mark and marks again for bodies up to 32K, or
         * opens a fresh stream from the file for larger ones.
         */
        public InputStream contents() {
            if (mContentsSupplied) {
                if (!mRewindable) {
                    throw new RuntimeException("Contents called second time");
                } else if(mLength <= MAX_MARK_LIMIT) {
                    try {
                        mIn.reset();
                    } catch(IOException x) {
                        throw new FileWriteException(0, x);
                    }
                    mIn.mark(mLength);
                } else {
                    return getAuxillaryInputStream();
                }
            } else {
                mContentsSupplied = true;
            }
            return mIn;
        }

        /**
         * Closes any previous auxiliary stream, opens the file again and skips to mStart, so it
         * needs mFile set by reset. The result closes the file stream when it is closed itself.
         */
        protected InputStream getAuxillaryInputStream() {
            try {
                if(mAuxIn != null) {
                    mAuxIn.close();
                }
            } catch(IOException x) {
                throw new FileCloseException(0, x);
            }
            try {
                mAuxIn = Constants.digestInputStream(mFile,true);    
            } catch(FileNotFoundException e) {
                throw new FileWriteException(0, e, mFile.getAbsolutePath());
            }
            long skip = mStart;
            try {
                while(skip > 0) {
                    skip -= mAuxIn.skip(skip);
                }
            } catch(IOException ioe) {
                throw new FileReadException(0, ioe);
            }
            return new BoundedInputStream(mAuxIn, mLength, true);
        }

        /**
         * Closes both the body stream and any auxiliary stream.
         */
        public void close() throws IOException {
           if(mIn != null) {
                mIn.close();
            }
           if(mAuxIn != null) {
                mAuxIn.close();
            }
            
        }

        public String name() {
            return mName;
        }

        /**
         * Set by the first contents() call and cleared by each reset.
         */
        private boolean mContentsSupplied;
        private final boolean mRewindable;
        private InputStream mIn; // The doclet contents input stream.
        private InputStream mAuxIn; // The doclet contents auxillary input stream.
        private String mName; // The identifier for this doclet.
        private Properties mProperties; // The doclet properties.
        protected int mLength; // The doclet length
        /**
         * Absolute file offset of the first body byte, also used by the iterator to find the next
         * header.
         */
        protected long mStart; // Byte offset of contents start.
        private File mFile;
        /**
         * 32,768 bytes, the largest body kept re-readable through mark.
         */
        private static final int MAX_MARK_LIMIT = 32*1024; // 32K Maximum for marks
    }

}
