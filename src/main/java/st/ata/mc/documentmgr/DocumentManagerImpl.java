/*
 * Stores mail documents as doclets appended to digest files in a repository directory, with a
 * DocumentPageFile mapping each docid to its digest name, offset and fingerprint. New-document
 * transactions append to a per-day digest and log each file's prior length so restart can truncate
 * it back. Purge transactions copy a digest's surviving doclets into a temporary file that prepare
 * and commit swap in by renames. Reads resolve a docid to its doclet and parse it as a CompoundDoc
 * into ALists of headers, addresses and body. Calls run beginTransaction, newDocument or purge,
 * prepare(vid), then commit; restart rolls files forward or back to a vid.
 */
package st.ata.mc.documentmgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.FileUtils;
import st.ata.io.IOUtil;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.doc.DocAttachment;
import st.ata.mc.doc.DocStream;
import st.ata.mc.doc.Header;
import st.ata.mc.doc.HeaderIterator;
import st.ata.mc.doc.SimpleDoc;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.error.TransactionException;
import st.ata.mc.repository.BackupManager;
import st.ata.mc.repository.DocPlusPlus;
import st.ata.mc.repository.DocPlusPlusImpl;
import st.ata.mc.repository.DocumentManager;
import st.ata.mc.repository.DocumentManagerRebuilder;
import st.ata.mc.repository.MigrationManager;
import st.ata.mc.repository.Repository;
import st.ata.mc.repository.TagStore;
import st.ata.mc.repository.TransactionData;
import st.ata.util.AList;
import st.ata.util.DiskUtil;
import st.ata.util.FileUtil;
import st.ata.util.HashtableAList;
import st.ata.util.LongArrays;
import st.ata.util.Text;
import st.ata.util.TimingProxy;
import st.ata.util.X;

/**
 * Extends Constants for the digest filename filters, daily name formats and preferredEncoding used
 * below. The purge trail, log writer and open-digest map are per-instance fields that
 * beginTransaction resets for each transaction.
 */
public class DocumentManagerImpl extends Constants
implements DocumentManager {
	
	private static final Logger LOGGER = Logger.getLogger(DocumentManagerImpl.class.getName());
	
	/**
	 * Header names passed to CompoundDoc.getAddresses when the To, Cc, From and Reply-To entries
	 * of a part are built.
	 */
	private static Text FROM = new Text("From");
    private static Text TO = new Text("To");
    private static Text CC = new Text("Cc");
    private static Text REPLY_TO = new Text("Reply-To");
    /**
     * Media subtype that getPart treats as a wrapper whose second body part holds the message
     * itself.
     */
    public static final Text APPLEDOUBLE = new Text("appledouble");

    /**
     * Read once at class load. Any non-empty value turns on test mode, in which commit and restart
     * keep replaced digests under SPU names instead of deleting them. A value containing diskspace
     * makes purgeDigest fail right after copying a doclet.
     */
    private static final String mTestControl =
    			System.getProperty("st.ata.mc.documentmgr.DocumentManagerImpl.test", "");

    /**
     * Repository directory holding the digests, the transaction log and the purge temporaries;
     * every file name in this class resolves against it.
     */
    private final File mRep;
    
    /**
     * Source of the current transaction mode, which decides whether begin, prepare and commit do
     * the log work, the purge work or neither.
     */
    private final TransactionData mTD;
    
    /**
     * Open only from beginTransaction to prepare of a new-document or import transaction; prepare
     * closes it and sets it back to null.
     */
    private LogWriter mLogWriter;
    
    // variables to support "purge" transactions
    //   temp names are vid-based
    //   mPurge*  values are used during the purge transaction to leave a trail of breadcrumbs
    //      for possible undo work at startup time
    //   only one digest at a time is purged, so the current status is captured in 
    //   mPurgeTargetPrev and mPurgePreparedNext
    private String mPurgePreparedNext = null;   // name of the temp digest that replaces the target
    private String mPurgeTargetPrev = null;     // name of digest that is to be replaced or deleted
    /**
     * The vid passed to prepare in a purge transaction; commit reuses it for the test-mode SPU
     * name and resets it to 0.
     */
    private int    mPurgeVid = 0;

    /**
     * Name of the transaction log inside the repository. Its lines are A name length, R old new
     * and P vid, each ended by CR LF.
     */
    public static final String FNAME_LOG = "maildm.log";
    /**
     * Property keys written into each doclet header by newDocument and read back by the lookups,
     * by check and by purge.
     */
    public static final String DOCID = "docid";
    public static final String DOCTYPE = "doctype";
    public static final String OBJECTID = "objectid";
    public static final String COLLECTION = "collection";
    public static final String OFFSET = "offset";
    public static final String SOURCE = "source";
    public static final String UID = "uid";
    public static final String FP = "FP";
    /**
     * Source value that marks a locally saved document; comparing against it sets the last
     * DocPlusPlusImpl argument in newDocument.
     */
    public static final String LOCAL_SOURCE = "save";
    public static final String CREATIONTIME = "creationtime";

    /**
     * Index from docid to digest filename, offset and fingerprint; every read starts with
     * getFilename and getOffset on it.
     */
    private DocumentPageFile mPF = null;

    /**
     * Maps the canonical daily digest name to the DocFile opened for it in this transaction, so
     * repeated appends on one day reuse one file. Each new-document beginTransaction replaces the
     * map, and prepare closes its files.
     */
    private HashMap mName2DocFile = null;

    /**
     * Static, so a single UnsatisfiedLinkError from the native disk-space call disables the check
     * for every instance for the rest of the run.
     */
    private static boolean mDiskUtil_getDiskSpaceFailed = false;
    
    /**
     * Fixed in the constructor from preferredEncoding; decides whether a new daily digest gets the
     * encoded name.
     */
    private final boolean ENCODED_DIGEST;
    
    /**
     * Delegates page file setup to DocumentPageFile.create and returns its result.
     */
    public final static long create(PageFile pf, int vid) {
    	return DocumentPageFile.create(pf);
    }
    
    /**
     * Wraps the new manager with TimingProxy.newInstance under the name DM, so callers receive the
     * proxy cast to DocumentManager rather than this class.
     */
    public static final DocumentManager open(final File dir, final PageFile pf, final TransactionData td, final long pid) {
    	DocumentManager mgr = new DocumentManagerImpl(dir, pf, td, pid);
    	mgr = (DocumentManager) TimingProxy.newInstance(mgr, "DM", "documentManagerTimingOut");
    	return mgr;
    }
    
    /**
     * Reports true for any directory without inspecting it.
     */
    public static final boolean exists(File dir) {    	
    	return true;
    }

    /**
     * Removes the transaction log and every file matching DOCFILE_FILTER, leaving other files in
     * place. Throws RuntimeException if the path is missing or not a directory;
     * FileUtils.checkedDelete decides what happens when a delete fails.
     */
    public static final void delete(File dir) {
        if(!dir.exists() || !dir.isDirectory())
        {
            throw new RuntimeException("Invalid or non-existent folder " + dir.getAbsolutePath());
        }
        File log = new File(dir, FNAME_LOG);
        if(log.exists())
        {
            FileUtils.checkedDelete(log);
        }
        
        File[] files = dir.listFiles(DOCFILE_FILTER);
        for (int i = 0; i < files.length; i++) {
            FileUtils.checkedDelete(files[i]);
        }
    }

    /**
     * Returns free bytes on the repository's disk, or -1 once the native lookup has failed. Purge
     * treats a non-positive value as unknown and skips its space checks.
     */
    private long availableDiskSpace() {
        long ret = -1;
        if (!mDiskUtil_getDiskSpaceFailed) {
            try {
                ret = DiskUtil.getDiskSpace(mRep.getAbsolutePath());
            } catch (UnsatisfiedLinkError ule) {
            	mDiskUtil_getDiskSpaceFailed = true;
            	LOGGER.warning("Could not check available disk space");
            }
        }
        return ret;
    }

    /**
     * Throws RuntimeException before opening anything if the directory is absent, so no page file
     * is opened for a bad path.
     */
    protected DocumentManagerImpl(File dir, PageFile pf, TransactionData td, long pid) {
    	LOGGER.info("Opening DocumentManager");
        mRep = dir;
        if(!mRep.exists() || !mRep.isDirectory())
        {
            throw new RuntimeException("Invalid or non-existent folder " + mRep.getAbsolutePath());
        }
        ENCODED_DIGEST = preferredEncoding(dir);
        mTD = td;
        mPF = DocumentPageFile.open(td, pf, pid);
        LOGGER.finer("Opened");
    }

    /**
     * Returns a DocumentRebuilder over the given directories, tag store and listener.
     */
    public static final DocumentManagerRebuilder getRebuilder(final File rep, final File rDir, final TagStore ts, final ProtocolProgressListener ppl) {
    	return new DocumentRebuilder(rep, rDir, ts, ppl);
    }

    /**
     * Opens the page file without transaction data, restarts it at version 0, then reads every
     * digest's doclets and compares their headers with the page file. Problems go to
     * ppl.reportMinorProblem and the scan continues. A missing digest is skipped, while an
     * IOException during iteration stops the whole check as FileReadException. An interrupted
     * thread stops reading doclets, though later digests are still opened.
     */
    public static final void check(final File rep, final PageFile pf, final long pid, final ProtocolProgressListener ppl) {
    	final DocumentPageFile dPageFile = DocumentPageFile.open(null, pf, pid);
    	dPageFile.restart(0);
    	final String[] docFiles = rep.list(DOCFILE_FILTER);
    	for (int i = 0; i < docFiles.length; i++) {
    		final String dName = docFiles[i];
    		final Doclet.DocletIterator it;
    		
    		try {
    			it = new DocFile(rep, dName, true).getDocletIterator(false);
    		} catch (FileNotFoundException e) {
                ppl.reportMinorProblem("Unable to find message digest " + new File(rep, dName).getPath(), null);
    			continue;
    		}
    		try {
    			Doclet d;
    			while ((d = it.nextDoc()) != null && !Thread.currentThread().isInterrupted()) {
    				long docid = -1;
    				try {
    					docid = check(d, dPageFile, ppl);
    				} catch (DataCorruptionException e ) {
    					ppl.reportMinorProblem(e.getMessage(), null);
    				} catch (NumberFormatException e) {
    					ppl.reportMinorProblem("Incorrect format in doc  for " + docid, null);
    				}
    			}
    		} catch (IOException e) {
    			throw new FileReadException(0, e, docFiles[i]);
    		}
    	}
    }

    /**
     * Compares one doclet's header with the page file and returns its docid. A missing docid makes
     * Long.parseLong throw NumberFormatException, which the caller reports. A missing offset is
     * treated as 0.
     */
    private final static long check(Doclet d, DocumentPageFile dpf, ProtocolProgressListener ppl) {
        String name = d.name();
        Properties props = d.getProperties();
        String p = props.getProperty(DOCID);
        if(p == null) {
            ppl.reportMinorProblem("No docid in header", null);
        }
        long docid = Long.parseLong(p);
        p = props.getProperty(OFFSET);
        if(p == null) {
            ppl.reportMinorProblem("No offset for " + docid + " in digest file", null);
        }
        long offset = (p) != null ? Long.parseLong(p) : 0L;

        p = props.getProperty(FP);
        if(p == null) {
            ppl.reportMinorProblem("No FP for " + docid, null);
        }

        long dOffset = dpf.getOffset(docid);
        if(dOffset < 0) {
            ppl.reportMinorProblem("No offset for " + docid + " document database", null);
        } else if(offset != dOffset) {
            ppl.reportMinorProblem("Docid:" + docid + " filename:" + name + " Expected offset " + dOffset + ", found " + offset + " in database", null);
        }

        // The name passes when it equals the page file's name ignoring case, or when both have the
        // same length and match ignoring case in all but the last character. For example, a doclet
        // in ABC1 is accepted when the page file holds ABC2.
        String dFileName = dpf.getFilename(docid);
        if(!name.equalsIgnoreCase(dFileName) && 
        		(name.length() < 1 || ((dFileName.length() != name.length()) || 
        				!name.substring(0, name.length() - 1).equalsIgnoreCase(
        						(dFileName.substring(0,dFileName.length() - 1)))))) {
            ppl.reportMinorProblem("Docid:" + docid + " Expected filename " + dFileName + ", found " + name + " in database", null);
        }
        return docid;
    }

    /**
     * Imports are handled like new documents: both need the log and the daily digest map that
     * beginTransaction sets up.
     */
    private boolean isInNewDocTransaction() {
        return (mTD.getTransactionMode() == TransactionData.NEWDOC) || (mTD.getTransactionMode() == TransactionData.IMPORT);
    }

    private boolean isInPurgeTransaction() {
        return (mTD.getTransactionMode() == TransactionData.PURGE);
    }

    /**
     * Returns null for a message dated before afterTime. The stream is parsed once for its date
     * and fingerprint, then rewound, so it must support mark and reset over its whole length. A
     * fingerprint already in the page file returns a DocPlusPlusImpl for the stored document,
     * filled from its header and built with false instead of true. Otherwise the message is
     * appended to today's digest and indexed under a fresh docid. Must run inside a new-document
     * or import transaction.
     */
    public synchronized DocPlusPlus newDocument(
            final Repository r,
            final InputStream data,
            String doctype,
            long objectid,
            String collection,
            int size,
            String source,
            String uid,
            long afterTime) {
    	X.checkstate(isInNewDocTransaction(), "Not in newdoc transaction");
    	try {
    		// Integer.MAX_VALUE as the read limit keeps the mark valid however much the
    		// CompoundDoc parser reads.
    		data.mark(Integer.MAX_VALUE);
    		final CompoundDoc d = new CompoundDoc(data);
    		// cdDate both decides the afterTime cut-off and seeds getUniqueDocid.
    		final long cdDate = d.getDate().getTime();
    		final long createTime;
    		// if it has a send or received date use the current time
    		if (d.hasSendOrRecvDate()) {
    			createTime = System.currentTimeMillis();
    			// else use the date of the document
    		} else {
    			createTime = cdDate;
    		}
    		final int fp = d.getFP();
    		d.close();
    		data.reset();    		
    		
    		if (cdDate < afterTime) { // Do not even bother adding it if it is old
    			return null;
    		}

    		// Long.MIN_VALUE means no stored document has this fingerprint; any other value is the
    		// docid of the duplicate.
    		final long found = mPF.isFoundFP(fp);

    		if (found == Long.MIN_VALUE) {
    			final long docid = mPF.getUniqueDocid(cdDate);
    			// Long.MIN_VALUE from the caller asks for the object id to equal the new docid.
    			if (objectid == Long.MIN_VALUE) {
    				objectid = docid;
    			}
    			// Marked again so the stream can be rewound after newDoclet consumes it, leaving
    			// it at the start for the caller, as it was on entry.
    			data.mark(Integer.MAX_VALUE);
    			final DocFile df = (openCurrentDocFile());
    			// Logs the digest name and its length before the append. If the transaction never
    			// commits, restart's undo truncates the file back to this length, or deletes the
    			// file when the length is 0.
    			mLogWriter.writeAppend(df.name(), df.length());

    			final Properties p = new Properties();
    			p.setProperty(FP, new Integer(fp).toString());
    			p.setProperty(DOCID, new Long(docid).toString());
    			p.setProperty(DOCTYPE, doctype);
    			p.setProperty(OBJECTID, new Long(objectid).toString());
    			p.setProperty(COLLECTION, collection);
    			// Recorded before the write, so it is where the doclet begins if newDoclet appends
    			// at the end; check later compares it with the page file's offset.
    			p.setProperty(OFFSET, new Long(df.length()).toString());
    			p.setProperty(CREATIONTIME, new Long(createTime).toString());
    			if (source != null) {
	    			p.setProperty(SOURCE, source);
    			}
    			if (uid != null) {
    				p.setProperty(UID, uid);
    			}
    			long offset = df.newDoclet(data, size, p);
    			data.reset();

    			// Indexes the docid under digest, offset and fingerprint, so a later message with
    			// the same fingerprint takes the duplicate branch.
    			mPF.insertDoc(docid, offset, fp, df.name(), source, uid);
    			if (LOGGER.isLoggable(Level.FINE)) {
    				LOGGER.fine("Inserting new doc : " + docid);
    			}
    			return new DocPlusPlusImpl(r, docid, doctype, objectid, collection, size, createTime, true, LOCAL_SOURCE.equals(source));
    		} else {
    			// Reads the stored doclet only for its header and closes it at once; missing
    			// header values get the same defaults getPart uses.
    			LOGGER.info("Duplicate document found: " + found);
    			final DocFile docfile = new DocFile(mRep, mPF.getFilename(found), true);
    			final Properties validation = new Properties();
    			validation.put(DOCID, Long.toString(found));
    			final Doclet dlet = docfile.getDoclet(mPF.getOffset(found), validation, false);
    			final Properties p = dlet.getProperties();
    			dlet.close();
    			docfile.close();

    			doctype = p.getProperty(DOCTYPE); 
    			if (doctype == null) {
    				doctype = "message/rfc822";
    			}

    			final String objectidStr = p.getProperty(OBJECTID);
    			if (objectidStr == null) {
    				objectid = found;
    			} else {
    				objectid = Long.parseLong(objectidStr); 
    			}

    			collection = p.getProperty(COLLECTION);
    			if (collection == null) {
    				collection = "default";
    			}
    			
    			String createTimeStr = p.getProperty(CREATIONTIME);
    			if (createTimeStr == null) {
    				// docs stored without a creation time fall back to the docid
    				createTimeStr = p.getProperty(DOCID);
    			}
    			return new DocPlusPlusImpl(r, found, doctype, objectid, collection, size, Long.parseLong(createTimeStr), false, LOCAL_SOURCE.equals(source));
            }
        } catch(final MailClientException e) {
        	if(e.getDisposition() == 1) {
        		throw new MailClientException(0, e);
        	} else {
        		throw e;
        	}
        } catch (final Exception ioe) {
            throw new MailClientException(0, ioe);
        }
    }


    private static final String rename(String name) {
        final char[] nm = name.toCharArray();
        nm[nm.length-1] = 'T';
        return new String(nm);
    }

    /**
     * Returns the DocFile for today's date, opening it at most once per day per transaction. An
     * existing unencoded file for today keeps being appended to. A new file gets the
     * DAILY_FORMAT_ENC1 name only when there is none and ENCODED_DIGEST is set. Cache keys use
     * DAILY_FORMAT, so both choices share one entry for the day.
     */
    private final DocFile openCurrentDocFile()
    throws FileNotFoundException
    {
        final Date date = new Date();
        final String canonicalName = DAILY_FORMAT.format(date);
        DocFile docFile = (DocFile)mName2DocFile.get(canonicalName);
        if (docFile != null) {
        	return docFile;
        }
        final String unencodedFilename = DAILY_FORMAT_UNENCODED.format(date);
        if(!DocFile.exists(mRep, unencodedFilename) && ENCODED_DIGEST) {
            docFile = new DocFile(mRep, DAILY_FORMAT_ENC1.format(date), false);
        } else {
            docFile = new DocFile(mRep, unencodedFilename, false);
        }
        mName2DocFile.put(canonicalName, docFile);
        return docFile;
    }

    /**
     * Returns only a document's header properties. Any failure to find the digest or doclet,
     * including a doclet that getDoclet reports as recovered, becomes DataCorruptionException.
     * Close failures are logged, not thrown.
     */
    public Properties getProperties(final long docid) {
        final String digestFilename = mPF.getFilename(docid);
        final DocFile docfile;
        try {
            docfile = new DocFile(mRep, digestFilename, true);
        } catch (final FileNotFoundException e) {
            throw new DataCorruptionException("Unable to access digest " + digestFilename, e);
        } 
        final Doclet doclet;
        try {
            final Properties validation = new Properties();
            // The expected docid goes to getDoclet as validation data for the doclet at the page
            // file's offset; the other readers do the same.
            validation.put(DOCID, Long.toString(docid));
            doclet = docfile.getDoclet(mPF.getOffset(docid), validation, false);
        } catch (final FileNotFoundException e) {
            throw new DataCorruptionException("Unable to access digest " + digestFilename, e);
        } catch (Doclet.DocletException e) {
            throw new DataCorruptionException("Unable to access document " + docid + " in digest " + digestFilename, e);
		} catch (Doclet.DocletRecoveredException e) {
            throw new DataCorruptionException("Unable to access document " + docid + " in digest " + digestFilename, e);
		}
		final Properties properties = doclet.getProperties();
		try { doclet.close(); } catch (IOException e) { LOGGER.log(Level.SEVERE, "Unable to close doclet.", e); }
		try { docfile.close(); } catch (IOException e) { LOGGER.log(Level.SEVERE, "Unable to close docfile.", e); }
		return properties;
    }

    /**
     * Same as the three-argument form with rawBody false.
     */
    public AList getPart(long docid, int[] partid) {
        return getPart(docid, partid, false);
    }

    /**
     * Closes all four in order, logging each failure so that one failed close does not skip the
     * rest.
     */
    private static void close(CompoundDoc cd, InputStream in, Doclet doclet, DocFile docFile) {
        try { cd.close(); } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
        try { in.close(); } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
        try { doclet.close(); } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
        try { docFile.close(); } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
    }

    /**
     * Returns the part named by partid as an AList, or null if no such part exists. Unlike the
     * other readers, it uses a doclet recovered at a different offset and logs a warning. Other
     * lookup failures become MailClientException with disposition 1. For a non-null result the
     * contents stream stays open, and closing the AList closes it.
     */
    public AList getPart(long docid, int[] partid, boolean rawBody)
    {
        if(LOGGER.isLoggable(Level.FINER)) {
            final StringBuffer sb = new StringBuffer();
            sb.append("docid = ");
            sb.append(docid);
            for (int i = 0; i < partid.length; i++) {
                sb.append('.');
                sb.append(partid[i]);
            }
            LOGGER.finer(sb.toString());
        }
        
        final String digestFilename = mPF.getFilename(docid);
        DocFile docFile = null;
        Doclet doclet = null;
        try {
        	docFile = new DocFile(mRep, digestFilename, true);
            final Properties validation = new Properties();
            validation.put(DOCID, Long.toString(docid));
            doclet = docFile.getDoclet(mPF.getOffset(docid), validation, false);
        } catch (final FileNotFoundException e) {
            try { if (doclet != null) { doclet.close(); } } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
            try { if (docFile != null) { docFile.close(); } } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
            throw new MailClientException(1, "Unable to access digest containing document, please rebuild", e);
        } catch (Doclet.DocletException e) {
            try { if (doclet != null) { doclet.close(); } } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
            try { if (docFile != null) { docFile.close(); } } catch (IOException e2) { LOGGER.log(Level.SEVERE, "Unable to close", e2); }
            throw new MailClientException(1, "Unable to access document, please rebuild", e);
		} catch (Doclet.DocletRecoveredException e) {
			// The exception carries the doclet found at e.mOffset, so reading continues from it.
			doclet = e.mDoclet;
            LOGGER.log(Level.WARNING, "Recovered doclet, docid:" + docid + " origOffset:" + mPF.getOffset(docid) + " newOffset:" + e.mOffset);
		}
		
        InputStream in = doclet.contents();

        CompoundDoc cd = new CompoundDoc(in);
        
        final AList result;
		try {
			result = getPart(in, cd, partid, 0, rawBody);
		} catch (final IOException e) {
            close(cd, in, doclet, docFile);
			throw new FileReadException(1, e, "Error processing document.");
        }
        if (result == null) {
            close(cd, in, doclet, docFile);
            return null;
        }
        final Properties props = doclet.getProperties();

        final String doctype = props.getProperty(DOCTYPE);
        result.putString("doctype", doctype != null ? doctype : "message/rfc822");

        final String collection = props.getProperty(COLLECTION);
        result.putString("collection", collection != null ? collection : "default");

        // without a stored object id the docid is used
        final String objectid = props.getProperty(OBJECTID);
        result.putString("objectid", objectid != null ? objectid : String.valueOf(docid));
        
        result.putString("_digestFilename", digestFilename);

        if (partid.length == 0) {
            // split the source into method, server and userid
            final String source = (props.getProperty(SOURCE));
            if (source != null) {
                final Pattern p = Pattern.compile("([^:/]+)://([^/]+)/([^/]+)");
                final Matcher m = p.matcher(source);
                if (m.matches()) {
                    result.putString("method", m.group(1));
                    result.putString("server", m.group(2));
                    result.putString("userid", m.group(3));
                }
            }
        }
        return result;
    }

    /**
     * Converts each address in order; callers check for a null array before calling.
     */
    private static AList[] getALists(final EmailAddress[] a)
    {
        final AList[] l = new AList[a.length];
        for(int i=0;i<l.length;++i) {
            l[i] = a[i].getAsAList();
        }
        return l;
    }


    /**
     * Recursive worker in which start is the depth reached in partid. The target is reached when
     * start equals partid's length, or at the top when partid is {0} and the document has
     * attachment disposition, so an attachment-only message serves as its own part 0. Otherwise it
     * steps into subpart partid[start] and recurses with start+1. Returns null when the path
     * leaves the document, closing the contents stream if a non-multipart document is reached
     * early.
     */
    private AList getPart(
            final InputStream in,
            CompoundDoc doc,
            final int[] partid,
            int start,
            final boolean rawBody)
    throws IOException
    {
        if ((partid.length == start) || ((start == 0) && (partid.length == 1) && (partid[0] == 0) && (doc.getDispositionType() == 2)))
        {
            // if this is an appledouble create
            // then the second item is the real mail body message
            if (doc.getMType() == 5
                && doc.getMediaSubtype().equals(APPLEDOUBLE)
                ) {
                // The first part is skipped and the second used; if only one part exists, the
                // wrapper itself stays the document.
                final DocStream ds = doc.getBodyParts();
                CompoundDoc dd = (CompoundDoc)ds.nextDoc();
                if (dd != null) {
                    dd = (CompoundDoc)ds.nextDoc();
                    if (dd != null) { //But if it is null we will just process the first entry
                        doc = dd;
                    }
                }
            }
            // The anonymous subclass ties the contents stream's lifetime to the AList: closing the
            // AList closes the stream, and a close failure becomes FileCloseException.
            final HashtableAList alist = (new HashtableAList()
                                         {
                            	 public void close() {
                            		 try {
                            			 super.close();
                            			 in.close();
                            		 } catch (IOException e) {
                                         throw new FileCloseException(1, e);
                                     }
                            	 }
                    });
            // Names and values are collected in parallel, so index i of Header-Names and
            // Header-Values belongs to the same header, repeated headers included.
            final Vector names = new Vector();
            final Vector values = new Vector();
            for (final HeaderIterator hi = doc.getHeaders(); hi.hasNext();) {
                final Header h = hi.nextHeader();
                names.addElement(h.name.toString());
                values.addElement(h.getValue());
            }
            final Date date = doc.getDate();
            // use-parent-date is set only when the document has no send or received date; Date is
            // filled from getDate either way.
            if (!doc.hasSendOrRecvDate()) {
            	alist.putInt("use-parent-date", 1);
            }
            // Stored as whole seconds in an int, so 1,700,000,000,123 ms becomes 1,700,000,000.
            alist.putInt("Date", (int)(date.getTime()/1000));
            alist.putStringArray("Header-Names", (String[])names.toArray(new String[names.size()]));
            alist.putStringArray("Header-Values", (String[])values.toArray(new String[values.size()]));
            alist.putString("Media-Type", doc.getMediaType().toString());
            alist.putString("Media-Subtype", doc.getMediaSubtype().toString());
            alist.putInt("IsMultipart", doc.isMultipart() ? 1 : 0);

            // Addresses and attachment info are added only at the requested part itself, not when
            // partid is {0} and the top-level attachment is returned through the second clause of
            // the test above.
            if (partid.length == start) {
                // get media types of all subparts of compound documents
                final AList[] attachmentInfo = (new DocAttachment(doc, start==0)).getPartsAsAList();
                alist.putAListArray("AttachmentInfo", attachmentInfo);

                EmailAddress[] e = doc.getAddresses(DocumentManagerImpl.TO, true);
                if (e != null) {
                    alist.putAListArray("To", getALists(e));
                }
                e = doc.getAddresses(DocumentManagerImpl.CC, true);
                if (e != null) {
                    alist.putAListArray("Cc", getALists(e));
                }
                e = doc.getAddresses(DocumentManagerImpl.FROM, false);
                AList f = null;
                if (e != null && e.length > 0) {
                    f = e[0].getAsAList();
                    alist.putAList("From", f);
                }

                // Reply-To falls back to the first From address when the header is absent or
                // empty.
                e = doc.getAddresses(DocumentManagerImpl.REPLY_TO, false);
                if (e != null && e.length > 0) {
                    alist.putAList("Reply-To", e[0].getAsAList());
                } else if (f != null) {
                    alist.putAList("Reply-To", f);
                }
            }
            // A whole top-level message with attachment disposition is reported as multipart and
            // gets no Body; any other single part gets a filename, a disposition and a body
            // stream.
            if (!doc.isMultipart()) {
                if ((start == 0) && (partid.length == start) && (doc.getDispositionType() == 2)) {
                    alist.putInt("IsMultipart", 1);
                }
                else
                {
		            String fname = doc.getFilename();
		            if  (fname == null) {
		                // A missing filename becomes ATT plus the last partid entry plus an
		                // extension. For partid {1, 3} the name starts ATT3, and at the top level
		                // it starts ATT0.
		                final int id = (partid.length > 0)? partid[partid.length-1] : 0;
		                final String fileName = "ATT"+id+DocAttachment.getFileExtension(doc.getMType(), doc.getMediaSubtype());      
		                fname = fileName;
		            }
		            alist.putString("Disposition-Type", (doc.getDispositionType() == 1)? "inline" : (doc.getDispositionType() == 2)? "attachment" : "unknown" );
		            alist.putString("Filename", fname!=null ? fname.toString() : "");

		            final SimpleDoc d = (SimpleDoc) doc.getBodyParts().nextDoc();
		            assert d != null;

		            if (d.getCharset() != null) {
		                alist.putString("Originalcharset", d.getCharset());
		            }

		            // rawBody is passed through to getBody unchanged.
		            alist.putInputStream("Body", d.getBody(rawBody));
                }
            } else {
            	// A multipart result carries no body stream, so the contents stream is closed
            	// here.
            	in.close();
            }
            return alist;
        } else {
            // walk down to the requested subpart
            if (doc.isMultipart()) {
                final DocStream ds = doc.getBodyParts();
                // Skips partNo subparts and takes the next, counting from 0, so partid[start] = 2
                // selects the third subpart. With too few subparts, partNo stays above 0 or the
                // next part is null, and null is returned.
                int partNo = partid[start];
                while ((partNo > 0) && (ds.nextDoc() != null)) {
                    partNo--;
                }

                CompoundDoc cd = null;
                if ((partNo == 0) && ((cd = (CompoundDoc)ds.nextDoc()) != null)) {
                    return getPart(in, cd, partid, start+1, rawBody);
                } else {
                    return null;
                }
            } else {
            	in.close();
            	return null;
            }
        }
    }

    /**
     * Navigates to the part the same way getPart does, but throws RuntimeException for a missing
     * part or a non-multipart step. It then writes the part from getRFC2822Stream to filename. An
     * empty partid saves the whole message.
     */
    public void savePartAs(
            final long docid,
            final int[] partid,
            final String filename)
    {
        final long offset = mPF.getOffset(docid);
        final String digestFilename = mPF.getFilename(docid);
        final Doclet d;
        try {
            final DocFile docFile = new DocFile(mRep, digestFilename, true);
            final Properties validation = new Properties();
            validation.put(DOCID, Long.toString(docid));
            d = docFile.getDoclet(offset, validation, false);
        } catch(final FileNotFoundException e) {
            throw new DataCorruptionException("Unable to access digest " + digestFilename, e);
        } catch(final Doclet.DocletException e) {
            throw new DataCorruptionException("Unable to access document " + docid + " in digest " + digestFilename, e);
        } catch(final Doclet.DocletRecoveredException e) {
            throw new DataCorruptionException("Unable to access document " + docid + " in digest " + digestFilename, e);
        }

        CompoundDoc cd = new CompoundDoc(d.contents());
        int start = 0;
        while (start < partid.length) {
            if (cd.isMultipart()) {
                final DocStream ds = cd.getBodyParts();
                int partNo = partid[start];
                try {
                    while ((partNo > 0) && (ds.nextDoc() != null)) {
                        partNo--;
                    }
                    if ((partNo != 0) || ((cd = (CompoundDoc)ds.nextDoc()) == null)) {
                        throw new RuntimeException("No such part");
                    }
                } catch (final IOException e) {
                    throw new FileReadException(0, e, "DocumentManagerImpl");
                }
                ++start;
            } else {
                throw new RuntimeException("No such part");
            }
        }
        LOGGER.finer("Saving " + filename);
        FileOutputStream out;
        try {
            out = FileUtil.createFileOutputStream(filename);
        } catch (final FileNotFoundException fnfe) {
            throw new FileOpenException(1, fnfe, filename);
        }
        final InputStream in = cd.getRFC2822Stream(false);
        IOUtil.copyToClient(in, out);
        // The output is closed before the input, so a failure on the output close throws before
        // the input is closed.
        try {
        	out.close();
        } catch (final IOException e) {
            throw new FileCloseException(1, e, filename);
		}
        try {
        	in.close();
        } catch (final IOException e) {
            throw new FileCloseException(0, e, "RFC2882 stream");
		}
    }

    /**
     * Returns the raw doclet contents of a document. Lookup failures, including a recovered
     * doclet, become DataCorruptionException. Synchronized like newDocument.
     */
    public synchronized InputStream getAsInputStream(long docid)
    {
        final String digestFilename = mPF.getFilename(docid);
        try {
            final DocFile docfile = new DocFile(mRep, digestFilename, true);
            final Properties validation = new Properties();
            validation.put(DOCID, Long.toString(docid));
            final Doclet d = docfile.getDoclet(mPF.getOffset(docid), validation, false);
            return d.contents();
        } catch (final FileNotFoundException e) {
            throw new DataCorruptionException("Unable to access digest " + digestFilename, e);
        } catch (final Doclet.DocletException e) {
            throw new DataCorruptionException("Unable to access document " + docid + " in digest " + digestFilename, e);
        } catch (final Doclet.DocletRecoveredException e) {
            throw new DataCorruptionException("Unable to access document " + docid + " in digest " + digestFilename, e);
        }
    }

    /**
     * Starts the page file transaction first, then sets up mode-specific state. A purge clears its
     * breadcrumb fields and deletes vid-tagged temps left by an earlier run; a new-document or
     * import transaction opens a fresh log and digest map.
     */
    public void beginTransaction() {
    	LOGGER.finer("new transaction: " + mTD.getTransactionMode());
        try {
            mPF.beginTransaction();
        } catch (final IOException ioe) {
            throw new MailClientException(0, "Unable to begin transaction", ioe);
        }
        if (isInPurgeTransaction()) {
            mPurgePreparedNext = null;
            mPurgeTargetPrev = null;
            mPurgeVid = 0;

            // scan for and delete stale purge temps
            cleanupPurgeTempsWithVid(mRep); 
        }
        if (isInNewDocTransaction()) {
            // Created here and written by newDocument, so every append in the transaction is
            // logged before it happens.
            mLogWriter = new LogWriter(mRep);
            mName2DocFile = new HashMap();
        }
        LOGGER.finer("Began transaction");
    }
    /**
     * Prepares the page file at vid before any file moves, so a failure here leaves the digests
     * untouched. A purge renames its temp to a name carrying vid, which restart can match against
     * the vid it restarts at. A new-document transaction writes and syncs the P line, then closes
     * the log and the day's digests.
     */
    public void prepare(final int vid) {
        final long start = System.currentTimeMillis();
        LOGGER.finer("Preparing: " + vid);
        
        try {	
        	mPF.prepare(vid);
        } catch (final IOException e) {
            throw new FileWriteException(0, e, "Document Page file");
        }
        
        if (isInPurgeTransaction())
        {
            // move the replacement digest prepared in purge() to a vid-based temp name
            mPurgeVid = vid;
            
            if (mPurgeTargetPrev != null) {
                final String logMsg = "prepare Purge, mPurgeTargetPrev="+mPurgeTargetPrev;
                if (mPurgePreparedNext != null) {
                    // For example, with target D and vid 7 the temp DPU is renamed to
                    // purgeFilename(D, 7, PU), and mPurgePreparedNext follows the new name for
                    // commit.
                    final String nextWithVid = purgeFilename(mPurgeTargetPrev, vid, "PU");
                    LOGGER.info(logMsg + " nextWithVid="+nextWithVid);
                    renameStep(mPurgePreparedNext, nextWithVid);
                    mPurgePreparedNext = nextWithVid;
                }
                else {
                    LOGGER.info(logMsg + " no replacement file ");
                }
            }
            
        }
        
        if (isInNewDocTransaction()) {
            try {
                // writePrepare flushes and syncs, so once it returns, restart finds the P entry
                // and commits instead of undoing.
                mLogWriter.writePrepare(vid);
            } catch (final IOException ioe) {
                throw new FileWriteException(0, ioe, "Log writer");
            }

            try {
                mLogWriter.close();
            } catch (final IOException e) {
                throw new FileCloseException(0, e, "Log writer");
            }
            mLogWriter = null;
            
            // Closes every digest opened during the transaction; the map itself stays until
            // beginTransaction replaces it.
            for (final Iterator it = mName2DocFile.values().iterator(); it.hasNext();) {
                final DocFile d = (DocFile)it.next();
                try {
                    d.close();
                } catch (final IOException e) {
                    throw new FileCloseException(0, e, "Doc file");
                }
            }
        }
        LOGGER.finer("Prepared takes " + (System.currentTimeMillis() - start));
    }
    
    /**
     * Finishes a purge by removing the old digest, or renaming it in test mode, and moving the
     * prepared temp into its name; then commits the page file. A new-document transaction then
     * requires a P entry in the log, throwing TransactionException without one, and lets
     * LogReader.commit delete the log.
     */
    public void commit() {
        LOGGER.finer("Commiting");
        
        if (isInPurgeTransaction() &&  mPurgeTargetPrev != null) {
            LOGGER.info("commit, something was purged, mPurgeVid="+mPurgeVid + " mPurgeTargetPrev="+mPurgeTargetPrev + " mPurgePreparedNext="+mPurgePreparedNext);
            // we are all done with mPurgeTargetPrev, so get it out of the way and finish the rename operation
            if (mTestControl != null && mTestControl.length() != 0) {  // test mode keeps the old digest under an SPU name
                renameStep(mPurgeTargetPrev, purgeFilename(mPurgeTargetPrev, mPurgeVid, "SPU"));
            }
            else {
                // just remove it
                File prevFile = new File(mRep, mPurgeTargetPrev);
                if (prevFile.exists()) {
                    FileUtils.checkedDelete(prevFile);
                }
            }
            // When every doclet of the digest was purged there is no temp, and the target simply
            // disappears.
            if (mPurgePreparedNext != null) {
                renameStep(mPurgePreparedNext, mPurgeTargetPrev);
            }
            mPurgeTargetPrev = null;
            mPurgeVid = 0;
        }
        
        mPF.commit();      
        
        if (isInNewDocTransaction()) {
            final LogReader lr = new LogReader(mRep);
            if (!lr.hasPrepareEntry()) {
                throw new TransactionException(TransactionException.E_COMMIT_WITHOUT_PREPARE);
            }            
            lr.commit();
        }
        LOGGER.finer("Committed");
    }



    // return:
    //     throw if a problem
    //     return if nothing to purge
    //     return if purged - prepared, awaiting commit
    //  so, normal behavior from caller is to beginTr, purge, prep, commit
    //
    private void purgeDigest(final File digestFile, final long[] docids,
            final ArrayList docidsPurged,
            final ProtocolProgressListener ppl)
    throws FileNotFoundException {
        // Rewrites one digest without the docids listed in docids, which must be sorted descending
        // for binarySearchDescending. Pass 1 stops at the first listed docid. Only then does pass
        // 2 copy every surviving doclet to the temp, move its offset in the page file, drop each
        // purged docid's fingerprint and add those docids to docidsPurged. The digest itself
        // changes only when prepare and commit rename the files.
        DocFile digest = new DocFile(mRep, digestFile.getName(), true);
        long docid = 0;
        // The temp name is the digest name plus PU. Its DocFile is opened only at the first
        // surviving doclet, so a fully purged digest never creates it.
        String digestTmpName = digestFile.getName() + "PU";
        DocFile digestTmp = null; // not yet created, possibly not at all
        File digestTmpFile = new File(mRep, digestTmpName);
        boolean docsAddedToDigestTmp = false;
        boolean docsPurgedFromDigest = false;

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("purgeDigest examining "+digestFile);
        }

        try {
            Doclet.DocletIterator docIter = null;
            boolean atLeastOneExpired = false;
            for (int pass=1; pass<=2; pass++) {
                // Only do two passes if we have found expired docids
                if (docIter != null) {
                    try{ docIter.close(); } catch(final IOException ioe) { throw new FileCloseException(0, ioe); }
                }
                if (pass==2 && !atLeastOneExpired) { 
                    break;
                }
                // Each pass opens a new iterator from the start of the digest.
                docIter = digest.getDocletIterator(true);

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("purgeDigest, pass "+pass+ " "+digestFile);
                }
                
                Doclet doclet;
                while ((doclet = (Doclet)(docIter.nextDoc())) != null) {
                    final Properties props = doclet.getProperties();
                    final String docidStr = props.getProperty(DOCID);
                    long offsetCurr=0;
                    try {
                        docid = Long.parseLong(docidStr);
                        final String offsetString = (String)props.getProperty(OFFSET);
                        offsetCurr = Long.parseLong(offsetString);               
                    } catch (final NumberFormatException nfe) {
                        throw new DataCorruptionException("Possible bad doc format during purge:"
                                        + "   file=" + digestFile
                                        + " docid=" + docidStr
                                        + " e=" + nfe
                                        );
                    } catch (final NullPointerException npe) {
                        throw new DataCorruptionException("Possible bad doc format during purge:"
                                        + "   file=" + digestFile
                                        + " docid=" + docidStr
                                        + " e=" + npe
                                        );
                    }
                    
                    
                    // See if this docid is in the purge list 
                    int i = LongArrays.binarySearchDescending(docids, docid, 0, (docids.length));
                    // A hit in pass 1 only proves the digest needs rewriting; pass 2 then handles
                    // every doclet.
                    if (i >= 0) {
                        if (pass==1) {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.fine("purgeDigest found extinct, Start 2nd Pass");
                            }
                            atLeastOneExpired = true;
                            break;
                        }    
                        docsPurgedFromDigest = true;
                        docidsPurged.add(new Long(docid)); // Add the docid to the list to be returned by this method
                        final String fpString = (String)props.getProperty(FP);
                        int fp = 0;
                        // A doclet without an FP header is still dropped from the digest, but no
                        // fingerprint is removed from the page file.
                        if (fpString != null) {                        
                            fp = Integer.parseInt(fpString);
                            mPF.purgeFP(docid, fp);
                        }    
                        if (LOGGER.isLoggable(Level.FINEST)) {
                            LOGGER.finest("purgeDigest found extinct, docid=" + docid + " at offset=" + offsetCurr);
                        }
                    }
                    else if (pass==2) {
                        if (LOGGER.isLoggable(Level.FINEST)) {
                            LOGGER.finest("purgeDigest non-extinct, docid=" + docid );
                        }

                        if (digestTmp == null) {
                            digestTmp = new DocFile(mRep, digestTmpName, false);
                        }
                        
                        // Initialize the document properties
                        long lenOffset = digestTmp.length();
                        // The header's offset is rewritten to the doclet's position in the temp
                        // before copying, so the copy's header matches where it lands; the assert
                        // below checks that newDoclet wrote at exactly that length.
                        props.setProperty(OFFSET, String.valueOf(lenOffset));
                        if(props.getProperty(DOCTYPE) == null) {
                            props.setProperty(DOCTYPE, "message/rfc822");
                        }

                        // Missing header fields get the defaults the readers use, so the copies
                        // carry explicit values.
                        if(props.getProperty(OBJECTID) == null && docidStr != null) { 
                            props.setProperty(OBJECTID, docidStr);
                        }

                        if(props.getProperty(COLLECTION) == null) {
                            props.setProperty(COLLECTION, "default");
                        }     

                        
                        // Add the document to the tmp digest file
                        long offsetNew = digestTmp.newDoclet(
                                doclet.contents(), 
                                doclet.length(),
                                doclet.getProperties()
                                );
                        if (mTestControl != null && mTestControl.indexOf("diskspace") >= 0) {
                            throw new MailClientException(0, "simulated out of disk space condition");
                        }

                        assert(lenOffset == offsetNew) :
                            "lenOffset:" + lenOffset + " offsetNew:" + offsetNew;

                        // Fixup pagefile
                        mPF.fixupDocOffset(docid, offsetCurr, offsetNew);
                        docsAddedToDigestTmp = true;
                    }
                    // close the unused doclet we used for reading
                    try { doclet.close(); doclet = null; } catch(final IOException e) { throw new FileCloseException(0, e); }
                }
            }
        } catch (final MailClientException mce) {
            throw mce;
        } catch (final Throwable t) {
            final String tmsg = "purgeDigest, Unexpected Exception: " + X.getFullDescription(t);
            LOGGER.warning(tmsg);
            throw new MailClientException(0, tmsg, t);
        }

        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest("purgeDigest, close digests");
        }
        
        try { digest.close(); digest = null; } catch(final IOException e) { throw new FileCloseException(0, e); }
        if (digestTmp != null) {
            try { digestTmp.close(); digestTmp = null; } catch(final IOException e) { throw new FileCloseException(0, e); }
        }
        

        // Nothing is recorded when no listed docid was found, so prepare and commit leave this
        // digest alone. Whenever pass 2 ran, at least one docid was purged, so a recorded target
        // also gives purge a non-empty result, which ends its loop after this digest.
        if (!docsPurgedFromDigest && !docsAddedToDigestTmp) {
            // no changes in object, so just leave the digestFile as it is
            if (LOGGER.isLoggable(Level.FINEST)) {
                LOGGER.finest("purgeDigest, no changes to digestFile="+digestFile.getName());
            }
        }
        else {
            // we have either changes in the main digest file or a digestTmp
            //   or both, deal only with whatever we have
            mPurgeTargetPrev = digestFile.getName();
            
            if (!docsAddedToDigestTmp) {
                // there's nothing in digestTmp, so just note the target we want to delete
                //   - the actual file removal occurs in commit()
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest("purgeDigest, all purged in digestFile="+digestFile.getName() + " empty digestTmpFile="+digestTmpFile.getName());
                }                
            }
            else {
                // not all were deleted, so here's the "new file" digestTmp file name 
                //   - the actual file moves occur in prepare() and commit()
                mPurgePreparedNext = digestTmpFile.getName();
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest("purgeDigest pre file move:" + 
                            "  digestFile="+digestFile.getName() +
                            " digestTmpFile="+digestTmpFile.getName());
                }                
            }
        }
    }


    /**
     * Purges the given docids one digest at a time: each call scans digests
     * until one of them had docids purged, and returns those docids
     * (an empty array when nothing more was purged).
     *
     * @param clientIterationState  array whose first entry holds the iteration
     *     state; it is set during the first invocation (when it is null) and
     *     passed back on the following invocations
     */
    
    public long[] purge(final long[] docids, final ProtocolProgressListener ppl,
            Object[] clientIterationState)
    {
        // Progress and the digest iterator live in the PurgeProgressState kept in
        // clientIterationState[0], so the same array must be passed on every call. Each call
        // returns after the first digest that lost docids, which keeps the rename trail to one
        // digest per transaction.
        PurgeProgressState pps = null;
        Iterator digestScanState = null;

        System.gc();
        // Free space required beyond a digest's own length before rewriting it: a 5,000,000-byte
        // digest needs 7,000,000 bytes free.
        final long diskspaceSafetyMargin = 2000000;
        
        assert (clientIterationState != null && clientIterationState.length > 0) :
            "len:"+clientIterationState.length;
        if (clientIterationState[0] == null) {
            // initialize state 
            if(!mRep.exists() || !mRep.isDirectory()) {
                throw new RuntimeException("Invalid or non-existent folder " + mRep.getAbsolutePath());
            }

            // Listed once, on the first call; digests created while the purge runs are not
            // scanned.
            File[] files = mRep.listFiles(DOCFILE_FILTER);
            
            // Logged only. With digests of 1,000,000 and 3,000,000 bytes and 4,000,000 free, the
            // minimum plus margin, 3,000,000, fits but the maximum, 5,000,000, does not, so the
            // status is possibly insufficient. An empty directory gives 2,000,000 for both.
            long gotSpace = availableDiskSpace();
            if (gotSpace >= 0) {
                // find largest and smallest digest
                long maxDigestLength = 0;
                long minDigestLength = files.length > 0 ? Long.MAX_VALUE : 0;
                for (int i = 0; i < files.length; i++) {
                    final long digestLen = files[i].length();
                    maxDigestLength = Math.max(maxDigestLength, digestLen);
                    minDigestLength = Math.min(minDigestLength, digestLen);
                }
                maxDigestLength += diskspaceSafetyMargin;
                minDigestLength += diskspaceSafetyMargin;
                String spaceStatus = "good";
                boolean useWarning = false;
                if (minDigestLength > gotSpace) {
                    spaceStatus = "insufficient";
                    useWarning = true;
                }
                else if (maxDigestLength > gotSpace) {
                    spaceStatus = "possibly insufficient";
                    useWarning = true;
                }
                final String msg =
                    "available diskspace is " + spaceStatus +
                    " at " + gotSpace +
                    " bytes; " + 
                    "digest sizes range from " + minDigestLength +
                    " to " + maxDigestLength;
                if (useWarning) {
                    LOGGER.warning(msg);
                }
                else {
                    LOGGER.info(msg);
                }
            }            

            // Declares two progress counters, messages and files, in the order
            // PurgeProgressState.tellListener reports them.
            final String[] varNames = {"messages", "files"};
            final int[] varMins = {0, 0};
            final int[] varMaxs = {docids.length, files.length};            
            ppl.reportMajorStep("Compacting", 2, varNames, varMins, varMaxs);

            // place daily digests first; within each by date descending
            Arrays.sort(files, new DcFilenameComparator());
            final List alist = Arrays.asList(files);

            digestScanState = alist.iterator();
            pps = new PurgeProgressState(digestScanState, docids.length, files.length);
            clientIterationState[0] = pps;
        }
        else {
            pps = (PurgeProgressState)(clientIterationState[0]);
            digestScanState = pps.getIter();
            
            // when purging is all done return an empty array
            if (pps.allDocidsPurged()) {
                pps.tellListenerConclude(ppl);
                return new long[0];
            }
        }
            
        // Stays empty until a digest yields purged docids, which ends the loop, so an empty return
        // means the remaining digests held none of the listed docids.
        long[] longArray = new long[0];
        // process as many digests as needed to purge one or more docids
        while (
                digestScanState.hasNext()
                && longArray.length == 0
            ) {

            final File f = (File)(digestScanState.next());
            pps.increaseDigestFilesScanned(1);
            pps.tellListener(ppl);
            
            if(LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("check for purging: " + f);
            }

            final long spaceAvailable = availableDiskSpace();
            // A value of 0 or -1 means free space is unknown, and the digest is purged without the
            // check. A skipped digest is not revisited by later calls, because the iterator has
            // already moved past it.
            if (spaceAvailable > 0)
            {
                long spaceNeeded = f.length() + diskspaceSafetyMargin;
                if (spaceAvailable < spaceNeeded) {
                    LOGGER.warning("Purge operation on " + f.getName() +
                              " might need " + spaceNeeded  +
                              " bytes of disk space but only has " + spaceAvailable +
                              " available, skipping purge of " + f.getAbsolutePath());
                    pps.setFilesWereSkipped();
                    continue;
                }
            }
                        
            final ArrayList docidsPurged = new ArrayList();
            try {
                purgeDigest(f, docids, docidsPurged, ppl);
                if (docidsPurged.size() != 0) {
                    //then we purged some files
                    pps.increaseDocidsPurged(docidsPurged.size());
                    pps.tellListener(ppl);
                    
                    longArray = new long[docidsPurged.size()];
                    for(int j = 0; j < docidsPurged.size(); j++) {
                        longArray[j] = ((Long)docidsPurged.get(j)).longValue();
                    }
                }
            } 
            catch(final FileNotFoundException e) {
                LOGGER.log(Level.SEVERE, "Unable to find digest for purge operation", e);
                ppl.reportMinorProblem("Skipping purge of " + f.getPath() + " digest file not found.", null);
            }
        } // end of one pass (digest files) 

        // Each call that finds scanning finished reports the conclusion, whether or not every
        // docid was found.
        if (pps.allDigestFilesScanned()) {
            pps.tellListenerConclude(ppl);
        }
        return longArray;
    }

    
    /**
     * undo any incomplete file renaming work of a prior purge run
     * @param repository
     */
    public static void cleanupPurgeTemps(final File repository)
    
    {
        // clean up leftover work
        cleanupPurgeTempsWithVid(repository);
        // Both kinds of temps are removed unconditionally, unlike restart, which decides about
        // vid-tagged temps by comparing their vid.
        cleanupPurgeTempsNoVid(repository);
    }
    
    /**
     * remove the vid-tagged purge temp files
     * @param repository
     */
    private static void cleanupPurgeTempsWithVid(final File repository) {
        // clean up leftover work
        final File[] files = repository.listFiles(PURGE_TMP_FILTER);
        
        deleteFiles(files);
    }
  
    /**
     * remove the purge temp files that carry no vid
     * 
     * @param repository
     */
    private static void cleanupPurgeTempsNoVid(final File repository)
    
    {
        // clean up leftover work
        final File[] files = repository.listFiles(PURGE_TMP_NO_VID_FILTER);
        
        deleteFiles(files);
    }
    
    /**
     * Startup cleanup after an interrupted migration. It deletes migration temporaries, then
     * deletes each unencoded DC1 digest whose DC2 counterpart exists. Migrate renames a DC2 into
     * place only after its copy is complete, so the counterpart is whole.
     */
    private static void cleanupMigration(final File repository)
    
    {
        // clean up leftover work
        final File[] files = repository.listFiles(MIGRATION_DOCFILE_FILTER);
        
        deleteFiles(files);
        
        // check to see if some of the DC1's are likely duplicates of newly migrated DC2s
        final File[] unencFiles = repository.listFiles(DOCFILE_FILTER_UNENCODED);
        if (unencFiles.length == 0) {
            // do nothing
            return;
        }

        final Iterator unencIter = Arrays.asList(unencFiles).iterator();
        final File[] encFiles = repository.listFiles(DOCFILE_FILTER_ENC1); 
        // build a map of the DC2 names to look up the candidates

        if (encFiles.length == 0) {
            // no DC2's yet, nothing to compare against
            return;
        }
        final Map encMap = new HashMap();
        for (int i = 0; i < encFiles.length; i++) {
            final String name =  encFiles[i].getName();
            encMap.put(name, encFiles[i]);
        }

        while(unencIter.hasNext() ) {
            File unencFile = (File)unencIter.next();
            // for each DC1, make a DC2 candidate, and check it.  When they're
            // all deleted, we're done looking
            String encName = unencFile.getName().replaceAll("\\.DC1","\\.DC2");
            if (encMap.containsKey(encName)) {
                FileUtils.checkedDelete(unencFile);
                encMap.remove(encName); // no need to check this one ever again in this loop
            }
            // Stops as soon as every DC2 name has been matched.
            if (encMap.size() == 0) {
                break;
            }
        }
    }

    /**
     * delete the passed-in files
     * @param files
     */
    private static void deleteFiles(final File[] files) {
        // Each file is logged, then handed to FileUtils.checkedDelete, which decides what a failed
        // delete does.
        for (int j = 0; j < files.length; j++)
        {
            LOGGER.finer ("cleanup Purge temp="+files[j]);
            FileUtils.checkedDelete(files[j]);
        }
    }

    /**
     * Brings files in line with the page file's state at vid. Migration temps and vid-less purge
     * temps are removed first, then the page file restarts. A vid-tagged purge temp is completed
     * when its vid equals vid and deleted otherwise. Last, the log is committed if its P entry
     * names this vid and undone otherwise.
     */
    public void restart(final int vid)
    {
    	LOGGER.info("Restarting DocumentManager with version: " + vid);
        cleanupMigration(mRep);
        cleanupPurgeTempsNoVid(mRep);
                
        mPF.restart(vid);
        
        // purge file name and the digest it was supposed to rename to
        final PurgeVidFilenameFilter pvff = new PurgeVidFilenameFilter(vid);  
        // The returned array is ignored; the filter records the vid, temp name and original digest
        // name it saw while listing.
        mRep.listFiles(pvff);
        final int vidFound = pvff.getVidFound();
        final String fileFound = pvff.getFilenameFound();
        final String originalFile = pvff.getOriginalFilename();
        
        
        final boolean testMode = (mTestControl != null && mTestControl.length() != 0); 
        if (vidFound != 0) {

            // The page file restarted at the vid the purge prepared, so the purge must complete:
            // the old digest goes and the temp takes its name. For example, a temp for digest D at
            // vid 7 is moved to D by restart(7).
            if (vidFound == vid) {
                // the purge of this vid was prepared, so replace
                // the original digest with the temp
                if (!testMode) {
                    new File(mRep, originalFile).delete();
                }
                else {
                    // just rename to an SPU name
                    renameStep(originalFile, purgeFilename(originalFile, mPurgeVid, SOON_PURGE_NAME));
                }
                // move temp to name of original
                renameStep(fileFound, originalFile);
            }
            
            else if (vidFound > vid) {
                // that vid never applied and got left as an orphan, clean it up
                LOGGER.info(
                        "Restarting DocumentManager Purge to " + vid +      
                        " vidFound=" + vidFound +  
                        " fileFound"+fileFound+ 
                        " Deleting file"
                        );
                new File(mRep, fileFound).delete();
            }
            else  { // vidFound < vid
                LOGGER.severe("oddly, restart("  + vid+") found old purge temp vid="+vidFound);
                if (!testMode) {
                    new File(mRep, fileFound).delete();
                }
            }
        }
                
        // Readlog and roll file state forward or back
        final LogReader lr = new LogReader(mRep);
        try {
            // hasPrepareEntry must run first, because it reads the log and sets the vid that
            // lastVid returns. A log without a P line, or with another vid, is undone.
            if (lr.hasPrepareEntry() && lr.lastVid() == vid) {
                lr.commit();
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("Restarted with commit");
                }
            } else {
                lr.undo();
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.fine("Restarted with rollback");
                }
            }
        } catch(final IOException ioe) {
            throw new FileReadException(0, ioe, lr.mLogFile.getAbsolutePath());
        }
    }

    /**
     * Suffix of the names under which test mode keeps replaced digests.
     */
    private static final String SOON_PURGE_NAME = "SPU";


    /**
     * delete target of fromName, rename fromName to it, retrying
     * a few times
     * <code>
     *     MINOR:  rename() returns false if target exists, no exception
     *     MINOR:  delete() returns false if file not found, no exception
     *     </code>
     */
    private void renameStep (final String fromName, final String toName)
    {
    	final File fromFile = new File(mRep, fromName);
    	final File toFile = new File (mRep, toName);
    	
    	// Starts at retry count 0 with at most 5 retries, allowing up to six attempts before
    	// MailClientException.
    	renameStep(fromFile, toFile, 0, 5);
    }

    /**
     *  For our purposes here we attempt to delete toFile if it exists, 
     *  and then rename fromFile to toFile.  If the target is marked as
     *  existing after doing our best to clear it out, or if the
     *  rename does not succeed, then we are ok with trying again
     *  up to maxRetries times.
     *  <p>If the target still exists or the rename still cannot
     *   be performed, we throw.
     *  @param fromFile
     *  @param toFile
     *  @param count
     *  @param maxRetries
     */
    
    private void renameStep (
            final File fromFile,
            final File toFile,
            final int count,
            final int maxRetries
    		) {
    	// Attempts run with count 0 through 5, and count 6 throws. Retries after count 0 sleep 10,
    	// 20, 40, 80 and 160 ms.
    	if (count>maxRetries) {
        	throw new MailClientException(0,
        			"Either unable to rename "+fromFile.getName()+" "+
        			"or to delete target "+toFile.getName()+" "+
        			"in directory "+mRep
        	    );
    	}
    	if (count>0) {
        	LOGGER.info("retry");
        	sleepBeforeFileAccess(count);
    	}
    	
    	// check for target and delete if exists
    	if (toFile.exists()) {
    		// A failed delete is not an error by itself; the exists check below sends it to the
    		// retry path.
    		toFile.delete();
    	}
    	// check again to make sure delete was successful
    	if (toFile.exists()) {
    		// still not deleted
    		renameStep(fromFile, toFile, count+1, maxRetries);
    		return;
    	}
    	
    	// try to move the file
    	boolean rename = fromFile.renameTo(toFile);
    	if (!rename) {
            renameStep(fromFile, toFile, count+1, maxRetries);
            return;
    	}
    }

    /**
     * Sleeps before a retried file access, 10 msec doubled for each
     * further retry.
     *  
     * @param count - retry number, starting at one
     */
        
    private void sleepBeforeFileAccess(final int count) {
    	// Count 1 sleeps 10 ms and count 3 sleeps 40 ms. An interrupt ends the sleep early and the
    	// retry goes on.
    	long msec = 10;
    	for (int i=1;i<count;i++) {
    		msec<<=1; // count-1 exponent
    	}
    	try {
    		Thread.sleep(msec);
    	} catch (final InterruptedException ie) {
    	    /* nothing to do */
    	}
    }
    
    /**
     * Closes only the page file; prepare closes the digests a transaction opened.
     */
    public void close()
    {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Closing");
        }
        mPF.close();
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("Closed");
        }
    }


    /**
     * The returned BackupManager reports no files for any date.
     */
    public static BackupManager getBackupManager(final File dir) {
        return new BackupManager()
        {
            public Set filesForBackup(final Date lastArchive)
            {
                final Set s = new HashSet();
                return s;
            }
        };
    }

    /**
     * Rewrites every digest of one naming form into the other through digestInputStream and
     * digestOutputStream. init computes its counters lazily on first use and never refreshes them,
     * so files that appear later are not counted.
     */
    public static MigrationManager getMigrationManager(final File dir)
    {
        return new MigrationManager()
        {
            // Set to 2 when init finds any file to migrate; otherwise it stays 0.
            private int mNeeded = 0;
            // Length of the largest file, since each file is copied to a temp before its original
            // is deleted.
            private long mDiskSpaceRequired;
            private int mProgressCount;
            private File[] mFiles = null;

            public int migrationNeeded()
            {
                init();
                return mNeeded;
            }

            public long migrationDiskSpaceRequired() {
                init();
                return mDiskSpaceRequired;
            }

            public int migrationProgressCount() {
                init();
                return mProgressCount;
            }

            // Swaps the extension, so a.DC1 becomes a.DC2 and a.DC2 becomes a.DC1; a name with
            // neither comes back unchanged and trips the assert.
            private String newName(final String oldName)
            {
                final String newName;
                if(oldName.indexOf(".DC1") >= 0) {
                    newName = oldName.replaceAll("\\.DC1", "\\.DC2");
                } else {
                    newName = oldName.replaceAll("\\.DC2", "\\.DC1");
                }
                assert(!newName.equals(oldName));
                return newName;
            }

            // Copies each file in 2048-byte chunks into its new name plus M, checking cancel
            // before each write and reporting progress by bytes read. Only a complete, synced temp
            // is renamed to the new name, after which the original is deleted. On failure or
            // cancel the temp is removed and the exception rethrown, leaving the original in
            // place.
            public void migrate(final MigrationManager.Progress progress) throws IOException
            {
               init();
               for(int i=0;i<mFiles.length;++i)
               {
                  final String origName = mFiles[i].getName();
                  progress.notify("Migrating " + origName);
                  final InputStream in = digestInputStream(mFiles[i], true);
                  final String tmpName = newName(origName)+"M";
                  final File tmpFile = new File(mFiles[i].getParent(), tmpName);
                  final FileOutputStream tmpOut = FileUtil.createFileOutputStream(tmpFile, true);
                  final OutputStream out = digestOutputStream(tmpFile, tmpOut);

                  try {
	                  final byte[] data = new byte[2048];
	                  int length = 0;
	                  while((length = in.read(data)) > 0)
	                  {
	                     if(progress.cancel())
	                     {
	                        throw new InterruptedIOException("Operation cancelled");
	                     }
	                     progress.increment(length);
	                     out.write(data, 0, length);
	                  }
                  } catch(final IOException e) {
                      in.close();
                      out.flush();
                      tmpOut.getFD().sync();
                      out.close();
                      FileUtils.deleteWithRetry(tmpFile);
                      throw e;
                  }

                  in.close();
                  out.flush();
                  tmpOut.getFD().sync();
                  out.close();

                  final String newName = newName(origName);
                  final File dc2File = new File(mFiles[i].getParent(), newName);
                  FileUtils.checkedRenameTo(tmpFile, dc2File);
                  FileUtils.checkedDelete(mFiles[i]);
               }
            }

            private void init()
            {
               if(mFiles != null)
               {
                  return;
               }
               final FilenameFilter filter;
               // Boolean.getBoolean reads the system property wpmail.migrate.reverse; when it is
               // true, encoded digests are converted back to the unencoded form.
               if(Boolean.getBoolean("wpmail.migrate.reverse"))
               {
                  filter = DOCFILE_FILTER_ENC1;
               }
               else
               {
                  filter = DOCFILE_FILTER_UNENCODED;
               }
               final File[] files = dir.listFiles(filter);
               if(files.length > 0)
               {
        	      mNeeded = 2;
               }
               for(int i=0;i<files.length;++i)
               {
                  final long length = files[i].length();
                  if(length > mDiskSpaceRequired)
                  {
                     mDiskSpaceRequired = length;
                  }
                  // The sum of lengths, matching the increments migrate reports: files of 1,000
                  // and 3,000 bytes give 4,000, with 3,000 as the space requirement.
                  mProgressCount += length;
               }
               mFiles = files;
            }
        };
    }
    
    /**
     * Reads the log written by LogWriter to undo or finish a new-document transaction. Each line
     * starts with a one-letter tag and a space, and reading stops at the first empty line or
     * unhandled tag. Both undo and commit delete the log at the end.
     */
    private static class LogReader
    {
        private final File mRep;
        private final File mLogFile;
        /**
         * -1 until hasPrepareEntry finds a P line, then the vid parsed from it, cached for later
         * calls.
         */
        private int mLastVid;

        public LogReader(final File d)
        {
            mRep = d;
            mLogFile = new File(mRep, FNAME_LOG);
            mLastVid = -1;
        }

        /**
         * Rolls appends back. An A line with length 0 deletes the file, and a longer file is
         * truncated to the logged length, so A D 4096 for a 5,000-byte D leaves 4,096 bytes. An R
         * line renames new back to old only when old is missing and new exists. A missing log
         * means there is nothing to undo.
         */
        public void undo() throws IOException
        {   
            if(!mLogFile.exists())
            {
                return;
            }
            final BufferedReader in = new BufferedReader(new FileReader(mLogFile));
            for(String s; (s = in.readLine()) != null && s.length() > 0; )
            {
                switch (s.charAt(0)) {
                case 'A': {
                    int i=2;
                    for (; i < s.length(); ++i) {
                        if (s.charAt(i) == ' ') {
                            break;
                        }
                    }
                    // The name runs from index 2 to the first space after it, and the rest of the
                    // line is parsed as the length.
                    final String name = s.substring(2, i);
                    final Long length = new Long(s.substring(i+1));
                    final File file = new File(mRep, name);
                    if(length.longValue() == 0)
                    {
                       final boolean deleted = FileUtils.deleteWithRetry(file);
                       if(!deleted)
                       {
                          LOGGER.warning("Unable to delete docfile " + file.getPath());
                       }
                    }
                    else if (file.exists() && file.length() > length.longValue())
                    {
                        final RandomAccessFile r = new RandomAccessFile(file, "rw");
                        r.setLength(length.longValue());
                        r.close();
                    }
                    break;
                }
                case 'R': {
                    int i = 2;
                    for (; i < s.length(); ++i) {
                        if (s.charAt(i) == ' ') {
                            break;
                        }
                    }
                    final String oldname = s.substring(2, i);
                    final String newname = s.substring(i+1);
                    final File oldFile = new File(mRep, oldname);
                    final File newFile = new File(mRep, newname);
                    if (!oldFile.exists() && newFile.exists()) {
                        FileUtils.checkedRenameTo(newFile, oldFile);
                    }   
                    break;
                }
                default: 
                    /* any other entry ends the log */
                    in.close();
                    FileUtils.checkedDelete(mLogFile);
                    return;
                }
            }
            in.close();
            FileUtils.checkedDelete(mLogFile);
        }

        /**
         * A lines need no work on commit and are skipped; for an R line the file under the new
         * name is deleted. The log must exist, or FileOpenException is thrown, and it is deleted
         * at the end.
         */
        public void commit()
        {
            final BufferedReader in;
            try {
                in = new BufferedReader(new FileReader(mLogFile));
            } catch (final FileNotFoundException e) {
                throw new FileOpenException(0, e, mLogFile.getAbsolutePath());
            }
            try {
                readLog:
                for (String s; (s = in.readLine()) != null && s.length() > 0;) {
                    switch (s.charAt(0)) {
                    case 'A':
                        break;
                    case 'R': {
                        int i = 2;
                        for (; i < s.length(); ++i) {
                            if (s.charAt(i) == ' ') {
                                break;
                            }
                        }
                        final String newname = s.substring(i + 1);
                        final File newFile = new File(mRep, newname);
                        final boolean deleted = FileUtils.deleteWithRetry(newFile);
                        if(!deleted)
                        {
                           LOGGER.warning("Unable to delete " + newFile.getPath());
                        }
                        break;
                    }
                    default:
                        /* any other entry ends the log */
                        break readLog;
                    } // end switch
                }
                // end for
            } catch (final IOException e) {
                throw new FileReadException(0, e, mLogFile.getAbsolutePath());
            }
            // next up, try to close log
            try {
                in.close();
            } catch (final IOException e) {
                throw new FileCloseException(0, e, mLogFile.getAbsolutePath());
            }   
            FileUtils.checkedDelete(mLogFile);
        }
        
        /**
         * Valid only after hasPrepareEntry has returned true; before that the state check fails.
         */
        public int lastVid()
        {
            X.checkstate(mLastVid >= 0, "Log has not been read in yet");
            return mLastVid;
        }
        
        /**
         * Scans for the first P line and caches its vid, so later calls do not reread the file,
         * and an absent log answers false. The text after index 2 must be an integer, so P 12
         * yields 12; anything else raises DataCorruptionException.
         */
        public boolean hasPrepareEntry()
        {
           if(mLastVid >= 0 || !mLogFile.exists())
           {
              return mLastVid >= 0;
           }
           final BufferedReader in;
           try {
               in = new BufferedReader(new FileReader(mLogFile));
           } catch(final FileNotFoundException e) {
               throw new FileOpenException(0, e, mLogFile.getAbsolutePath());
           }
           try {
               for(String s; (s = in.readLine()) != null; )
               {
                   // the first prepare entry holds the vid
                   if (s.length() > 0 && s.charAt(0) == 'P') {
                       try {
                           mLastVid = Integer.parseInt(s.substring(2));
                       } catch(final NumberFormatException e) {
                           throw new DataCorruptionException(mLogFile.toString(), e);
                       }
                       break;
                   }
               }
           } catch(final IOException e) {
               throw new FileReadException(0, e, mLogFile.getAbsolutePath());
           }
           try {
               in.close();
           } catch(final IOException e) {
               throw new FileCloseException(0, e, mLogFile.getAbsolutePath());
           }
           return mLastVid >= 0;
       }
    }


    /**
     * Builds each log line in a reused 128-byte buffer, so a line with its tag, spaces and CR LF
     * must fit in 128 bytes. For example, a 20-character name with length 4096 needs 2+20+1+4+2 =
     * 29 bytes. Append lines are written without a sync; the P line's sync makes them durable
     * together with it.
     */
    private static class LogWriter
    {
        private final FileOutputStream mOut;
        private byte[] mBuffer = new byte[128];

        public LogWriter(final File d)
        {
            try {
                mOut = FileUtil.createFileOutputStream(new File(d, FNAME_LOG));
            } catch (final FileNotFoundException e) {
                throw new FileOpenException(0, e, new File(d, FNAME_LOG).getAbsolutePath());
            }
        }

        public void writeAppend(final String name, final long length) throws IOException
        {
            int n = 0;
            mBuffer[n++] = 'A';
            mBuffer[n++] = ' ';
            final byte[] val1 = (name).getBytes();
            final byte[] val2 = (new Long(length).toString()).getBytes();
            System.arraycopy(val1, 0, mBuffer, n, val1.length);
            n += val1.length;
            mBuffer[n++] = ' ';
            System.arraycopy(val2, 0, mBuffer, n, val2.length);
            n += val2.length;
            mBuffer[n++] = '\r';
            mBuffer[n++] = '\n';
            mOut.write(mBuffer, 0, n);
        }
        
        public void flush() throws IOException
        {
            mOut.flush();
            mOut.getFD().sync();
        }

        public void writeRename(final String oldName, final String newName) throws IOException
        {
            int n = 0;
            mBuffer[n++] = 'R';
            mBuffer[n++] = ' ';
            final byte[] val1 = (oldName).getBytes();
            final byte[] val2 = (newName).getBytes();
            System.arraycopy(val1, 0, mBuffer, n, val1.length);
            n += val1.length;
            mBuffer[n++] = ' ';
            System.arraycopy(val2, 0, mBuffer, n, val2.length);
            n += val2.length;
            mBuffer[n++] = '\r';
            mBuffer[n++] = '\n';
            mOut.write(mBuffer, 0, n);
            mOut.flush();
            mOut.getFD().sync();
        }

        public void writePrepare(final int vid) throws IOException
        {
            int n = 0;
            mBuffer[n++] = 'P';
            mBuffer[n++] = ' ';
            final byte[] val = (new Integer(vid)).toString().getBytes();
            System.arraycopy(val, 0, mBuffer, n, val.length);
            n += val.length;
            mBuffer[n++] = '\r';
            mBuffer[n++] = '\n';
            mOut.write(mBuffer, 0, n);
            mOut.flush();
            mOut.getFD().sync();

        }

        public void close() throws IOException
        {
            mOut.close();
        }
    }
 
    /**
     * Carries purge progress between calls of purge: the digest iterator, counts of docids purged
     * and digests scanned against their totals, and whether any digest was skipped for lack of
     * space.
     */
    private static class PurgeProgressState {
        private int mDocidsPurged = 0;
        private int mDocidsToBePurged;
        private int mDigestFilesScanned = 0;
        private int mDigestFilesToBeScanned;
        private boolean mFilesWereSkipped = false;
        private Iterator mIter = null;

        /**
         * Reused for every report, with index 0 holding messages and index 1 files, the order
         * purge declared.
         */
        private int[] mValArray = {0, 0};
        
        PurgeProgressState(final Iterator it, 
                final int docidsToBePurged, 
                final int digestFilesToBeScanned) {
            mIter = it;
            mDocidsToBePurged = docidsToBePurged;
            mDigestFilesToBeScanned = digestFilesToBeScanned;
        }
        
        Iterator getIter() { return mIter; }
        void increaseDocidsPurged(final int k) { mDocidsPurged += k; }
        /**
         * Compares counts rather than identities, so it is true once as many docids have been
         * purged as were requested.
         */
        boolean allDocidsPurged() {   return (mDocidsPurged >= mDocidsToBePurged); }

        void increaseDigestFilesScanned(final int k) { mDigestFilesScanned += k; }
        void setFilesWereSkipped() { mFilesWereSkipped = true;}
        boolean getFilesWereSkipped() { return mFilesWereSkipped;}
        boolean allDigestFilesScanned() { return (mDigestFilesScanned >= mDigestFilesToBeScanned); }

        void tellListener(final ProtocolProgressListener ppl) {
            mValArray[0] = mDocidsPurged;
            mValArray[1] = mDigestFilesScanned;
            ppl.reportMinorStep(mValArray);
        }
        
        /**
         * Chooses one of three conclusions: all docids purged, some left because a digest was
         * skipped for space, or some left otherwise. For example, 3 of 5 with a skipped digest
         * gives Removed 3 of 5 messages, insufficient disk space to complete; a single requested
         * docid is worded message.
         */
        void tellListenerConclude(final ProtocolProgressListener ppl) {
            String conclusion = "";
            final String details = " "+ mDocidsPurged + " of " + mDocidsToBePurged +" message" + 
            (mDocidsToBePurged == 1 ? "" : "s");
            if (allDocidsPurged()) {
                conclusion = "Completed removal of" + details;
                LOGGER.info(conclusion);
            }
            else if (getFilesWereSkipped()) {
                conclusion = "Removed" + details + ", insufficient disk space to complete";
                LOGGER.warning(conclusion);
            } else {
                conclusion = "Removed" + details;
                LOGGER.warning(conclusion + ", not complete for unknown reasons");
            }
            ppl.reportMajorStep(conclusion);
        }
    }

    // puts daily digests first, each group ordered by date descending
    private final static class DcFilenameComparator implements Comparator {
        /**
         * Each name scores 1,000,000 if it is a daily digest, plus the integer in characters 2 to
         * 7, and higher scores sort first. A daily digest with digits 123456 scores 1,123,456 and
         * precedes a non-daily one with 654321, which scores 654,321. Scores stay far below int
         * limits, so the subtraction cannot overflow.
         */
        public int compare(final Object o1, final Object o2) {
            final String fname = ((File)o1).getName();
            final String fnameOther = ((File)o2).getName();
            int fnameMetric = 0;  // higher priority has  larger number
            int fnameOtherMetric = 0;
            // daily digests get a big bias
            if (Constants.isDailyDigest((File)o1)) {
                fnameMetric = 1000000;
            }
            if (Constants.isDailyDigest((File)o2)) {
                fnameOtherMetric = 1000000;
            }
            try {
                fnameMetric += Integer.parseInt(fname.substring(2, 8));
                fnameOtherMetric += Integer.parseInt(fnameOther.substring(2, 8));
            } catch (final NumberFormatException nfe) {
                LOGGER.warning("when sorting digest files," +
                                  " fname="+fname+
                                  " fnameOther="+fnameOther+
                                  " nfe="+nfe)
                                  ;
            }
            return (fnameOtherMetric - fnameMetric); // puts later date ahead of earlier date
        }            
    }
}
