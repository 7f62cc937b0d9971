/*
 * Manages a lexicon file, named by appending ".lex", through static helpers that open, delete,
 * rename and test for it. create merges newline-separated term streams through MergeTermStream in
 * batches. Each batch's output is fed into the next batch, and the last output is renamed to the
 * final name. The output is written as blocks of exactly blockLength bytes padded with newlines.
 * An instance gives a stream over the file, first renaming a ".tmp.tmp" file into place when the
 * lexicon is absent.
 */
package st.ata.mc.indexmgr.te;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.index.MergeTermStream;
import st.ata.mc.index.TermStream;
import st.ata.mc.indexmgr.CheckAbort;
import st.ata.util.FileUtil;
import st.ata.util.Text;

public class Lexicon {
    private static final Logger LOGGER = Logger.getLogger(Lexicon.class.getName());
    public static final String FNAME_LEXICON_SUFFIX = ".lex";
    /**
     * Default batch size, overridable through the system property; the default is 100.
     */
    private static final int MAX_BATCH_SIZE = Integer.getInteger(
            "st.ata.mc.indexmgr.te.maxBatchSize", 100).intValue();
    private File mDir;
    private String mPrefix;
    protected RandomAccessFile mData;

    /**
     * The constructor receives the full file name with the suffix already appended.
     */
    public static Lexicon open(final File rep, String name) {
        name = new StringBuffer().append(name).append(FNAME_LEXICON_SUFFIX)
                .toString();
        LOGGER.info(new StringBuffer().append("Opening Lexicon ").append(rep)
                .append("\\").append(name).toString());
        return new Lexicon(rep, name);
    }

    public static void delete(final File rep, final String name) {
        File file = new File(rep, new StringBuffer().append(name).append(
                FNAME_LEXICON_SUFFIX).toString());
        FileUtils.checkedDelete(file);
    }

    public static void rename(final File rep, final String name,
            final File rep2, final String name2) {
        File oldFile = new File(rep, new StringBuffer().append(name).append(
                FNAME_LEXICON_SUFFIX).toString());
        File newFile = new File(rep2, new StringBuffer().append(
                name2).append(FNAME_LEXICON_SUFFIX).toString());
        FileUtils.checkedRenameTo(oldFile, newFile);
    }

    public static boolean exists(final File rep, final String name) {
        return new File(rep, new StringBuffer().append(name).append(
                FNAME_LEXICON_SUFFIX).toString()).exists();
    }

    public static void create(final File rep, final String name,
            final List infiles, InputStream lexiconInputStream,
            final int blockLength, CheckAbort checkAbort) {
        create(rep, name, infiles, lexiconInputStream, blockLength, checkAbort,
                MAX_BATCH_SIZE);
    }

    /**
     * Merges the input files into a lexicon in batches of at most
     * maxBatchSize files. Each batch is merged together with the lexicon
     * produced by the previous batch (or the given lexicon input stream for
     * the first batch); the result of the last batch becomes the final
     * lexicon file.
     */
    public static void create(final File rep, final String name,
            final List infiles, InputStream lexiconInputStream,
            final int blockLength, CheckAbort checkAbort, int maxBatchSize) {
        if (maxBatchSize < 1) {
            throw new IllegalArgumentException("maxBatchSize must be > 0");
        }
        int i;
        final String finalLexiconName = new StringBuffer().append(
                name).append(FNAME_LEXICON_SUFFIX).toString();
        // For example, 250 files with batches of 100 give 3 batches, the last holding 50; 200
        // files give 2 batches with the last full. With no files there are no batches, and no
        // lexicon file is written.
        final int numBatches = (int) Math.ceil((double) infiles.size()
                / maxBatchSize);
        final int lastBatchSize = ((infiles.size() % maxBatchSize) == 0 ? maxBatchSize
                : (infiles.size() % maxBatchSize));
        LOGGER.info(new StringBuffer()
                .append("Creating Lexicon; numFiles=")
                .append(infiles.size())
                .append("; maxBatchSize=")
                .append(maxBatchSize)
                .append("; numBatches=")
                .append(numBatches)
                .append("; lastBatchSize=")
                .append(lastBatchSize)
                .toString());
        boolean hasLexiconInputStream = lexiconInputStream != null;
        String previousLexiconName = null;
        for (int batchNum = 0; batchNum < numBatches; batchNum++) {
            final String tempLexiconName = new StringBuffer().append(name)
                    .append(".batch").append(batchNum).append(FNAME_LEXICON_SUFFIX)
                    .toString();
            final boolean lastBatch = ((batchNum + 1) >= numBatches);
            final int batchSize = (lastBatch) ? lastBatchSize : maxBatchSize;
            final int batchStart = batchNum * maxBatchSize;
            // create input streams
            final NewLineTermStream[] tns = new NewLineTermStream[batchSize
                    + (hasLexiconInputStream ? 1 : 0)];
            File infile = null;
            try {
                for (i = 0; i < batchSize; i++) {
                    infile = (File) infiles.get(batchStart + i);
                    tns[i] = new NewLineTermStream(FileUtil
                            .createFileInputStream(infile), 2048);
                }
                if (hasLexiconInputStream) {
                    tns[tns.length - 1] = new NewLineTermStream(
                            lexiconInputStream, 2048);
                }
            } catch (final FileNotFoundException e) {
                // infile is the file whose stream was being opened when the exception was thrown.
                throw new FileOpenException(0, e, infile
                        .getAbsolutePath());
            }
            final MergeTermStream m;
            final FileOutputStream out;
            try {
                m = new MergeTermStream(tns);
                out = FileUtil.createFileOutputStream(new File(rep,
                        tempLexiconName));
            } catch (final FileNotFoundException e) {
                throw new FileOpenException(0, e, new File(
                        rep, tempLexiconName).getAbsolutePath());
            }
            // Each term is written as '\n' plus its bytes. When offset+length+1 reaches
            // blockLength, the block is padded with '\n' and flushed. For example, with
            // blockLength 16, offset 10 and a 5-byte term, 16 >= 16, so the block is written
            // first.
            final byte[] buf = new byte[blockLength];
            int offset = 0;
            boolean aborted = false;
            try {
                Text next = m.get();
                // MAXTERMSTR from the merge marks the end of all inputs.
                while (!next.equals(TermStream.MAXTERMSTR)) {
                    if (offset + next.length() + 1 >= blockLength) {
                        Arrays.fill(buf, offset, blockLength, (byte) '\n');
                        out.write(buf, 0, blockLength);
                        offset = 0;
                    }
                    buf[offset++] = '\n';
                    System.arraycopy(next.buf, next.start, buf, offset, next
                            .length());
                    offset += next.length();
                    next = m.next();
                    // On abort the partial merge is still padded and written, then discarded
                    // and no further batches run.
                    if (checkAbort.abort()) {
                        aborted = true;
                        break;
                    }
                }
                // The last partial block is always padded and written, so the output is a whole
                // number of blocks, one newline block even for empty input.
                m.close();
                Arrays.fill(buf, offset, blockLength, (byte) '\n');
                out.write(buf, 0, blockLength);
                offset = 0;
                out.flush();
            } catch (final IOException e) {
                throw new FileWriteException(0, e, new File(
                        rep, tempLexiconName).getAbsolutePath());
            }
            // close input streams
            for (i = 0; i < tns.length; i++) {
                tns[i].close();
            }
            // delete previous lexicon
            if ((previousLexiconName != null)
                    && (previousLexiconName.trim().length() > 0)) {
                new File(rep, previousLexiconName).delete();
            }
            try {
                out.close();
            } catch (final IOException e) {
                throw new FileCloseException(0, e, new File(
                        rep, tempLexiconName).getAbsolutePath());
            }
            // On abort the previous temp file is already gone and the final lexicon is left
            // untouched.
            if (aborted) {
                new File(rep, tempLexiconName).delete();
                return;
            }
            if (!lastBatch) {
                try {
                    // This batch's output becomes the extra input of the next batch and is deleted
                    // after that batch is merged.
                    lexiconInputStream = FileUtil
                            .createFileInputStream(new File(rep,
                                    tempLexiconName));
                    hasLexiconInputStream = true;
                    previousLexiconName = tempLexiconName;
                } catch (final FileNotFoundException e) {
                    throw new FileOpenException(0, e,
                            new File(rep, tempLexiconName).getAbsolutePath());
                }
            } else {
                final File oldFile = new File(rep, tempLexiconName);
                final File newFile = new File(rep, finalLexiconName);
                // An existing final lexicon is removed so the rename can replace it.
                if (newFile.exists()) {
                    FileUtils.checkedDelete(newFile);
                }
                FileUtils.checkedRenameTo(oldFile, newFile);
            }
        }
    }

    /** Constructs a Lexicon in <tt>dir</tt> using the file <tt>name</tt>. */
    public Lexicon(final File dir, final String name) {
        mDir = dir;
        mPrefix = name;
        // When the lexicon is missing but prefix.tmp.tmp exists, the constructor renames that file
        // to the lexicon name.
        File lexiconFile = new File(mDir, mPrefix);
        if (!lexiconFile.exists()) {
            File tmptmpFile = new File(mDir, new StringBuffer().append(
                    mPrefix).append(".tmp.tmp").toString());
            if (tmptmpFile.exists()) {
                FileUtils.checkedRenameTo(tmptmpFile, lexiconFile);
            }
        }
    }

    public InputStream getLexiconStream() throws IOException {
        if (!new File(mDir, mPrefix).exists()) {
            // Callers get null rather than an exception when the lexicon file is absent.
            return null;
        }
        return FileUtil.createFileInputStream(new File(mDir, mPrefix));
    }

    public void close() {
    }

}
