/*
 * Walks a directory tree depth-first with a stack of Directory cursors and returns each
 * non-directory file, visiting the entries of every directory in sorted name order. The filter
 * decides which names are listed. After each call to next, getRelativePath gives the path of the
 * returned file relative to the root, with the folder info suffix taken off its directory parts.
 * next returns null once the stack is empty.
 */
package st.ata.mc.exim;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Stack;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;

public class MboxFilenameGenerator {

	private static final Logger LOGGER = Logger.getLogger(MboxFilenameGenerator.class.getName());

	private final Stack mStack = new Stack();

	private String mRelativePath;

	private final FilenameFilter mFolderFilenameFilter;

	private final String mFolderInfoSuffix;

	private final ProtocolProgressListener mPPL;

	public MboxFilenameGenerator(File root, String folderInfoSuffix, FilenameFilter folderFilenameFilter, ProtocolProgressListener ppl) {
		mFolderFilenameFilter = folderFilenameFilter;
		mFolderInfoSuffix = folderInfoSuffix;
		mPPL=ppl;
		mStack.push(new Directory(root, ""));
	}

	public File next() {
		while (true) {
			if (mStack.empty()) {
				mRelativePath = null;
				return null;
			}
			Directory d = (Directory) mStack.peek();
			File n = d.next();
			if (n == null) {
				mStack.pop();
				// An exhausted directory is normally just popped. When the system property
				// mboxf.eux is "true", a directory that listed no names is itself returned as a
				// result, with its own stripped relative path.
				boolean doEU = Boolean.getBoolean("mboxf.eux");
				if (doEU) {

					if (d.getTotalContainedFiles() == 0) {
						mRelativePath = d.mSelfPathNoSuffix;
						return d.mSelf;
					}
				}

			} else {
				if (!n.isDirectory()) {
					mRelativePath = d.getRelativePath();
					return n;
				}
				// The child's relative path is the parent's path plus the child's name, taken
				// before the cursor moves on.
				mStack.push(new Directory(n, d.getRelativePath()));
			}
		}
	}

	public String getFolderInfoSuffix() {
		return mFolderInfoSuffix;
	}

	public FilenameFilter getFolderFilenameFilter() {
		return mFolderFilenameFilter;
	}

	private class Directory {
		private final File mSelf;

		private final String mSelfPathNoSuffix;

		final private String[] mNames;

		private int mCur;

		public Directory(File f, String selfPath) {
			mSelf = f;
			// For example, with the suffix ".sbd", a directory at relative path "a.sbd" becomes
			// "a", so a file "inbox" inside it reports "a/inbox".
			if (selfPath.endsWith(MboxFilenameGenerator.this.getFolderInfoSuffix())) {
				mSelfPathNoSuffix = selfPath.substring(0, selfPath.length() - MboxFilenameGenerator.this.getFolderInfoSuffix().length());
			} else {
				mSelfPathNoSuffix = selfPath;
			}

			String mNamesTmp[] = f.list(mFolderFilenameFilter);
			// A null listing means the directory could not be read; it is reported and treated as
			// empty.
			if (mNamesTmp == null) {
				LOGGER.info("Skipped during import, could not access " + f.getAbsolutePath());
				mNames = new String[0];
				mPPL.reportMinorProblem("Could not access file " + f.getAbsolutePath(), new int[]{});
			} else {
				Arrays.sort(mNamesTmp);
				mNames = mNamesTmp;
			}
			mCur = 0;
		}

		public File next() {
			return mNames == null || mCur >= mNames.length ? null : new File(mSelf, mNames[mCur++]);
		}

		public String getRelativePath() {
			return mSelfPathNoSuffix.length() > 0 ? mSelfPathNoSuffix + "/" + mNames[mCur - 1] : mNames[mCur - 1];
		}

		public int getTotalContainedFiles() {
			if (mNames == null)
				return 0;
			return mNames.length;

		}
	}

	public String getRelativePath() {
		return mRelativePath;
	}
}
