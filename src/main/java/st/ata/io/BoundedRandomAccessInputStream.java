/*
 * Reads the byte range [begin, end) of a file through a RandomAccessFile and reports end of stream
 * once the file pointer leaves that range. Reads, skips and available all work from the file
 * pointer itself, so the stream keeps no separate position, and mark, reset and rewind only seek
 * it. reset(offset, length) moves the range without reopening the file. close either closes the
 * file or just parks the pointer at the range end.
 */
package st.ata.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import st.ata.mc.error.FileReadException;

/**
 * InputStream with bounds. Reading from this stream does not go past set bounds and 
 * rewinding sets to the beginning of the bounds of the stream.
 */
public class BoundedRandomAccessInputStream extends InputStream {
    private final RandomAccessFile mIn;
    private final boolean mCascadeClose;
    
    /**
     * Position that reset() seeks to; it returns to mBegin whenever the bounds change or rewind
     * runs.
     */
    private long mMarkedPos;
    private long mBegin;
    private long mEnd;
    
    public BoundedRandomAccessInputStream(File file, boolean cascadeClose) throws IOException {
        this(file, 0, file.length(), cascadeClose);
    }
    
	public BoundedRandomAccessInputStream(File file, long offset, long length, boolean cascadeClose)
			throws IOException {
		mIn = new RandomAccessFile(file, "r");
		mIn.seek(offset);
		mBegin = offset;
		// The end is exclusive, so offset 100 with length 50 covers bytes 100 to 149.
		mEnd = offset + length;
		mMarkedPos = mBegin;
		mCascadeClose = cascadeClose;
	}

    public void reset(long offset, long length) throws IOException {
        mBegin = offset;
        mEnd = offset + length;
        mMarkedPos = mBegin;
        mIn.seek(mBegin);
    }

    private boolean checkBounds(long fp) {
        return ((mBegin <= fp) && (fp < mEnd));
    }

    public int read() throws IOException {
        if (checkBounds(mIn.getFilePointer())) {
            return mIn.read();
        }

        return -1;
    }

    public int read(byte b[], int off, int len) throws IOException {
        long fp = mIn.getFilePointer();

        if (checkBounds(fp)) {
            // A zero length, or a request whose last byte still lies before mEnd, is passed
            // through unchanged; otherwise the request is cut down to the bytes left in the range.
            if (len == 0 || checkBounds(fp + len - 1)) {
                return mIn.read(b, off, len);
            }
            
            return mIn.read(b, off, available());
        }

        return -1;
    }

    public long skip(long n) throws IOException {
        long pos = mIn.getFilePointer();

        // Seeks only for a nonzero n when the pointer is inside the range, or for a backward skip
        // from anywhere, and clamps the target to [mBegin, mEnd]. With begin 100, end 200 and
        // pointer 190, skip(50) seeks to 200 and returns 10; a negative n returns a negative
        // count.
        if (!(n == 0 || !(checkBounds(pos) || (n <= 0)))) {
            long newPos = pos + n;

            if (newPos > mEnd) {
                newPos = mEnd;
            } else if (newPos < mBegin) {
                newPos = mBegin;
            }

            mIn.seek(newPos);
            
            return newPos - pos;
        }

        
        return 0;
    }

    public long getPointer() throws IOException {
        return mIn.getFilePointer();
    }
    
    public int available() throws IOException {
        return (int) (mEnd - mIn.getFilePointer());
    }

    public void close() throws IOException {
        if(mCascadeClose) {
        	mIn.close();
        } else {
        	// Without cascading the file stays open, and parking the pointer at mEnd makes later
        	// reads on this stream return -1.
        	mIn.seek(mEnd);
        }
    }
    
    public void forceClose() throws IOException {
    	mIn.close();
    }

    public final FileDescriptor getFD() throws IOException {
        return mIn.getFD();
    }

    public boolean markSupported() {
        return true;
    }

    public synchronized void mark(int readlimit) {
        try {
            // The read limit is ignored, and an IOException from the file pointer is rethrown
            // wrapped in FileReadException.
            mMarkedPos = mIn.getFilePointer();
        } catch (IOException e) {
            throw new FileReadException(0, e);
        }
    }

    /**
     * Repositions this stream to the position at the time the <code>mark</code> method was last called on this input
     * stream. <p>
     * 
     */
    public synchronized void reset() throws IOException {
        mIn.seek(mMarkedPos);
    }

    /**
     * Reposition to the begining of the section
     */
    public void rewind() throws IOException {
        mIn.seek(mBegin);
        
        mMarkedPos = mBegin;
    }

    /**
     * Describes the bounds and, if available, the current position.
     */
    public String toString() {
        String result = new StringBuffer().
        	append("Begin=")
        	.append(mBegin)
        	.append(" End=")
        	.append(mEnd)
        	.toString();

        if (mIn != null) {
            try {
                result = new StringBuffer().append(result)
                	.append(" CurPos=")
                	.append(mIn.getFilePointer())
                	.toString();
                
            } catch (IOException ignored) {
            }
        }

        return result;
    }
}
