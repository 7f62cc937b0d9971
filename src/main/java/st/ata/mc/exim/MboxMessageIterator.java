/*
 * Turns one mbox file into a stream of Item objects, each holding one message's bytes and its
 * marks. Names ending in .zip are read from the first non-directory entry, and names ending in .gz
 * are decompressed. The constructor reads one message ahead into mNextResult, so hasNext is a null
 * check and each next returns the held item and reads the following one. Subclasses supply
 * getMarks to scan a message. Expunged messages and messages that fail to scan are skipped, and a
 * read failure ends the whole file.
 */
package st.ata.mc.exim;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.appl.OpNotifier;
import st.ata.mc.doc.MboxInputStream;
import st.ata.util.ClosableIterator;
import st.ata.util.FileUtil;

public abstract class MboxMessageIterator implements ClosableIterator {

	private final byte[] BUFFER = new byte[4096];

	protected final OpNotifier mNotifier;

	protected final File mFile;

	protected final ItemContainer[] mMessageFolders;

	protected final boolean mIsSentFolder;

	private final ISFactoryOutputStream mISF;

	/**
	 * One-based count of messages reached, including skipped ones; it is used only in problem
	 * reports.
	 */
	private int mIthMessage = 0;

	private MboxInputStream mMboxIS; // initially non-null, but if problems
	// reading, goes to null

	protected Logger mLogger;

	/**
	 * The next item to hand out; null means the iterator is exhausted.
	 */
	private Object mNextResult;

	public MboxMessageIterator(File file, ItemContainer[] mf,
			OpNotifier notifier, ISFactoryOutputStream isf, Logger logger) {
		mFile = file;
		mMessageFolders = mf;
		mLogger = logger;
		mISF = isf;
		mNotifier = notifier;

		// common type 3 is the sent folder
		mIsSentFolder = checkForCommonType(mf[0], 3);

		if (file == null) {
			mMboxIS = null;
			mNextResult = null;
			return;
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Importing: " + file.getAbsolutePath());
		}

		try {
			InputStream in = FileUtil.createFileInputStream(file);
			if (file.getName().toLowerCase().endsWith(".zip")) {
				in = new ZipInputStream(in);
				// Skip through any possible folder entries; assume a zip
				// only contains one mbox file and that's the one we're
				// interested in!
				ZipEntry ze = null;
				// Moves past directory entries so the stream is left at the first file entry.
				while ((ze = ((ZipInputStream) in).getNextEntry()) != null && ze.isDirectory()) {
				}
			} else if (file.getName().toLowerCase().endsWith(".gz")) {
				in = new GZIPInputStream(in);
			}
			in = new BufferedInputStream(in);
			mMboxIS = new MboxInputStream(in);
		} catch (IOException e) {
			String m = "Netscape reader cannot read mbox " + file;
			logger.log(Level.INFO, m, e);
			mNotifier.notifyMinorProblem(0,
					"mbox/items", m);
			mMboxIS = null;
		}
		// If opening failed, mMboxIS is null, so this returns null and hasNext is false from the
		// start.
		mNextResult = internalNext();
	}

	private boolean checkForCommonType(ItemContainer folder, int cnType) {
		if (folder == null) {
			return false;
		}
		if (folder.commontype == cnType) {
			return true;
		}
		// Climbs to the parent only while the folder has a non-empty name, so the search stops at
		// an unnamed or root folder.
		if (folder.name != null && !folder.name.equals("") && folder.parent != null) {
			return checkForCommonType(folder.parent, cnType);
		}
		return false;
	}

	/**
	 * Keeps reading messages from the mbox, skipping expunged messages and
	 * messages whose marks cannot be scanned, until it finds the next message
	 * or hits an error that ends processing of this mbox.
	 * <p>
	 * Post-condition: <code>mMboxIS</code> may be set to null on errors or
	 * when there are no more messages.
	 * 
	 * @return Item object with message content and associated folder, or
	 *         <code>null</code>.
	 */
	private Object internalNext() {
		for (; mMboxIS != null;) {
			try {
				if (!mMboxIS.next()) {
					mMboxIS.close();
					mMboxIS = null;
					return null;
				}
			} catch (IOException e) {
				mNotifier.notifyMinorProblem(
						1,
						"mbox/items/message",
						"problem reading message " + mIthMessage + " from "
								+ mFile, e);
				mMboxIS = null;
				return null;
			}

			mIthMessage++;

			try {
				boolean errorProcessingMessage = false;
				// The large mark lets getMarks read the whole message, and reset then rewinds to
				// its start for copying. The mark(0) in the finally block drops the mark whether
				// or not scanning failed.
				mMboxIS.mark(Integer.MAX_VALUE);

				List marks = null;
				try {
					try {
						marks = getMarks(mMboxIS, mIthMessage);
					} catch (IOException e) {
						errorProcessingMessage = true;
						mNotifier
								.notifyMinorProblem(
										1,
										"mbox/items/message",
										"problem scanning message "
												+ mIthMessage + " from "
												+ mFile, e);
					}
					mMboxIS.reset();
				} finally {
					mMboxIS.mark(0);
				}

				// When getMarks threw, marks is null; the flag is tested first, so contains is
				// never called on it.
				if (errorProcessingMessage || marks.contains("expunged")) {
					continue;
				}

				int totalLenCurMsg = 0;
				int n;
				// A message over the limit is cut after the read that passes it, so up to one
				// extra buffer of bytes, at most 4096, is kept.
				while ((n = mMboxIS.read(BUFFER)) > 0) {
					mISF.write(BUFFER, 0, n);
					totalLenCurMsg += n;
					if (totalLenCurMsg > FilesystemDatastoreReader.MAX_MSG_SZ) {
						break;
					}
				}

				ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
				Item result = new Item("message/rfc822", data.in, data.size,
						mMessageFolders, new String[0], (String[]) marks
								.toArray(new String[0]));

				// The count shown is only what was copied before the cut, not the message's full
				// length.
				if (totalLenCurMsg > FilesystemDatastoreReader.MAX_MSG_SZ) {
					mNotifier.notifyMinorProblem(
							0, "mbox/items/message",
							"Possibly Truncated Message " + mIthMessage
									+ " from " + mFile.getAbsolutePath()
									+ " for being too big (" + totalLenCurMsg
									+ " bytes)");
				}

				return result;

			} catch (IOException e) { // something wrong reported reading
				// the input
				mNotifier.notifyMajorProblem(
						1,
						"mbox/items/message",
						"Problem with " + mFile.getAbsolutePath()
								+ " file.\r\n" + e
								+ " - skipping the rest of " + "the mbox", e);
				// Any other I/O failure ends processing of the whole file, not just this message.
				try {
					mMboxIS.close();
				} catch (IOException e1) {
					mNotifier.notifyMajorProblem(1,
							"mbox/items/message",
							"Unable to close " + mFile.getAbsolutePath(), e1);
				}
				mMboxIS = null;
				return null;
			}
		}
		return null;
	}

	protected abstract List getMarks(MboxInputStream mbox, int messageNumber)
			throws IOException;

	public boolean hasNext() {
		return mNextResult != null;
	}

	public synchronized Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		Object result = mNextResult;
		// Clearing first means that if internalNext throws, hasNext becomes false instead of
		// returning the same item again.
		mNextResult = null;
		mNextResult = internalNext();
		return result;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public void close() {
		// mMboxIS is already null after the end of the file or a failure, so there is then nothing
		// left to close.
		if (mMboxIS != null) {
			try {
				mMboxIS.close();
			} catch (IOException ioe) {
				// Ignore
			}
		}
	}
}
