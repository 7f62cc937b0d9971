/*
 * Walks a directory tree depth first, keeping a stack with one Finder for each directory still
 * being listed. Each call to next() returns one entry that passed the filter, a directory before
 * its contents, with its File, the translated names of its ancestors and its own translated name;
 * it returns null once the tree is done. The root itself is never returned.
 */
package st.ata.mc.exim;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Stack;

import st.ata.mc.appl.ProtocolProgressListener;

/**
 *
 * Recursively search a directory, finding all files/folders of interest.
 *
 */
public class FolderFilenameGenerator
{
    private final Stack mStack;
    private final FilenameFilter mFolderFilter;
    private final LocalNameTranslator mTranslator;
    private final ProtocolProgressListener mPPL;

    public static class Result
    {
        public File path;
        public String[] parentpath;
        public String localname;

        public boolean isFileContainingMail() {
            return path != null
                && path.isFile()
                && !path.isDirectory();
        }

        public Result(File path, String[] parentpath, String localname)
        {
            this.path = path;
            this.parentpath = parentpath;
            this.localname = localname;
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer(60);
            sb.append("FolderFilenameGenerator.Result: ");
            sb.append(" path=");
            sb.append(path);
            sb.append(" localname=");
            sb.append(localname);
            sb.append(" parentpath=");
            for (int j = 0; j < parentpath.length; j++)
            {
                if (j != 0) sb.append("/");
                sb.append(parentpath[j]);
            }
            return sb.toString();
        }
    }

    private class Finder
    {
        public int idx = 0;
        public final Result[] children;

        public Finder(Result f)
        {
            // Only names accepted by the filter become children, so a directory the filter rejects
            // is never entered.
            String[] mNames = f.path.list(mFolderFilter);
            if (mNames == null)
            {
                // list returns null when the directory can't be read; the problem is reported and
                // the directory is treated as empty.
                mPPL.reportMinorProblem("Could not access "+f.path.getAbsolutePath(),
                                        new int[0]);
                children = new Result[0];
                return;
            }

            String[] mypath;
            if (f.parentpath == null)
            {
                mypath = new String[0];
            }
            else
            {
                // Example: the root Result has an empty parentpath and localname "", so top-level
                // entries get [""], and the children of a top-level folder translated to "Inbox"
                // get ["", "Inbox"]. All siblings share this one array.
                mypath = new String[1 + f.parentpath.length];
                System.arraycopy(f.parentpath, 0, mypath, 0, f.parentpath.length);
                mypath[mypath.length - 1] = f.localname;
            }

            children = new Result[mNames.length];
            for (int i = 0; i < children.length; i++)
            {
                File path = makeFile(f.path, mNames[i]);
                String lname = mTranslator.doIt(mNames[i]);
                children[i] = new Result(path, mypath, lname);
            }
        }
    }

    public FolderFilenameGenerator(File root, FilenameFilter folderFilter, LocalNameTranslator translator, ProtocolProgressListener ppl)
    {
        if (!root.isDirectory())
        {
            // The root must be an existing directory.
            throw new RuntimeException("Not a directory: "+root.getAbsolutePath());
        }

        mFolderFilter = folderFilter;
        mTranslator = translator;
        mStack = new Stack();
        mPPL = ppl;

        mStack.push(new Finder(new Result(root, new String[0], "")));
    }

    public Result next()
    {
        if (mStack.empty())
        {
            return null;
        }

        Finder f = (Finder) mStack.peek();
        // A finished directory is popped and the call retries with its parent, so recursion is at
        // most as deep as the stack.
        if (f.idx == f.children.length)
        {
            mStack.pop();
            return next();
        }

        Result result = f.children[(f.idx)++];
        // Only directories get a Finder; a plain file has no children to list.
        if (result.path != null && result.path.isDirectory())
        {
            mStack.push(new Finder(result));
        }

        return result;
    }

    /**
     * Override point for building the child File objects.
     */
    protected File makeFile(File parent, String childName)
    {
        return new File(parent, childName);
    }

    public static interface LocalNameTranslator
    {
        /* translate a filename to a local mailbox name */
        public String doIt(String name);
    }
}
