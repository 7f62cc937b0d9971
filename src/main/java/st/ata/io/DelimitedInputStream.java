/*
 * Buffers a wrapped stream and lets callers read only up to the next occurrence of a delimiter.
 * Delimiters sit on a stack, so an inner one never reaches past the one enclosing it. Each Delim
 * records where in mBuffer its match starts and whether it was found, ruled out or still
 * undecided; slot 0 is a sentinel marking the end of buffered input. Reads consume bytes from mPos
 * up to the top delimiter's loc. While that state is undecided, fill() compacts or doubles the
 * buffer and pulls more bytes, then scan() rescans the whole stack from the bottom up. Popping a
 * found delimiter steps over its bytes so reading resumes after it.
 */
package st.ata.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

import st.ata.util.Text;
import st.ata.util.X;

public class DelimitedInputStream extends InputStream {
    
    /**
     * States below ST_PARTIAL are final: reads stop at loc and report end of data. ST_PARTIAL (a
     * possible match runs up to the buffer end) and ST_UNKNOWN (not found, more input pending)
     * make readers fill and rescan.
     */
    private static final int ST_FOUND = 1;
    private static final int ST_ABSENT = 2;
    private static final int ST_PARTIAL = 3;
    private static final int ST_UNKNOWN = 4;
    
    /**
     * Holds one delimiter's scan result. loc is the buffer index where its match starts, including
     * a skipped CR, or else the bound it was scanned up to; crSeen records that a CR before a
     * leading LF belongs to the match.
     */
    private static final class Delim {
        public final Text text;
        public final boolean lookForCR;
        public int loc;
        public int state;
        public boolean crSeen;
        public Delim(Text text) {
            this.text = text;
            lookForCR = text != null && text.buf != null && text.buf[text.start] == '\n';
        }
        public Delim(Text text, int loc, int state) {
            this.text = text;
            lookForCR = text != null && text.buf != null && text.buf[text.start] == '\n';
            this.loc = loc;
            this.state = state;
            crSeen = false;
        }
    }
    
    private Delim[] mDelims;
    protected int mDelimCnt;
    /**
     * Stream offset of mBuffer[0], so mPos plus this value is the count of bytes consumed; init
     * sets it to minus the buffer size so the offset is 0 while mPos equals the size.
     */
    private int mCurrentBufferOffset;
    private static final int DELIM_COUNT = 5;
    
	private static final int mDefaultBufferSize = 8192;
	
	private InputStream mIn;
    protected byte[] mBuffer;
	
	protected int mPos;
    private CheckDelimiterSuffix check;
    /**
     * Valid bytes are mBuffer[0, mLast), and the unread ones start at mPos.
     */
    protected int mLast;
    
    /**
     * The same Text instance is returned by every readLine call and reassigned by the next one.
     */
    private Text mRet = new Text();

    /**
     * implied deliminter defaults to null, buffer size defaults to 8K
     */
    public DelimitedInputStream(InputStream aInputStream) {
        this(aInputStream, mDefaultBufferSize);
    }
    
    /**
     * 	specifies a custom method for verifying a delimiter is correct once it has been found in the stream
     */
    public DelimitedInputStream(InputStream aInputStream, CheckDelimiterSuffix cd) {
    	this(aInputStream, mDefaultBufferSize);
		
    	check = cd;
	}

    public DelimitedInputStream(InputStream aInputStream, int aBufferSize) {
        mIn = aInputStream;
        //by default, the buffer area spans the full length of the buffer
        init(aBufferSize);
        mDelims = new Delim[DELIM_COUNT];
        // The sentinel starts ST_UNKNOWN with loc at mLast, which equals mPos, so the first read
        // goes straight to fillAndScan.
        mDelims[0] = new Delim(null, mLast, ST_UNKNOWN);
        mDelimCnt = 1;
    }
    private void init(int aBufferSize) {
        // Keeps the existing array when the size is unchanged; mPos is set equal to mLast, so no
        // buffered bytes remain.
        if (mBuffer == null || aBufferSize != mBuffer.length ) {
            mBuffer = new byte[aBufferSize];;  
        }
        mLast = aBufferSize;
        mPos = aBufferSize;
        mCurrentBufferOffset = -aBufferSize;
    }
    public void reset(InputStream aInputStream) {
        mIn = aInputStream;
        mLast = mPos = mBuffer.length;
        mCurrentBufferOffset = -mBuffer.length;        
        mDelims = new Delim[DELIM_COUNT];
        mDelims[0] = new Delim(null, mLast, ST_UNKNOWN);
        mDelimCnt = 1;
    }
    public void close() throws IOException {
        // Discards whatever input remains before the current delimiter.
        flush();
        // we don't close the delegate stream
    }
    
    /**
     * pushes back a single consumed byte; compatible with PushbackInputStream.
     * 
     * @param b the byte to push back. Only a single byte is guaranteed to be pushed back.
     * Any character pushed back which is not the last read character will potentially 
     * corrupt the buffer. 
     * 
     * @return true if the byte was pushed back, false if there was no room
     */
    public boolean pushBack(byte b) {
    	if (mPos > 0) {
    		// Reuses the slot just before mPos, so getCurrentOffset also drops by one.
    		mBuffer[--mPos] = b;
    		
    		return true;
    	}
    	
		return false;
	}
    
    public void closeAll() throws IOException {
        mIn.close();
    }
    /** 
     * pushes a new delimiter on to the stack for reading
     * (assumes current delimiter is met)
     */
    
    public void pushDelimiter(Text aText) {
        if (mDelims.length == mDelimCnt) {
            Delim[] newDelims = new Delim[mDelims.length * 2];
            System.arraycopy(mDelims, 0, newDelims, 0, mDelims.length);
            mDelims = newDelims;
        }
        Delim delim  = new Delim(aText);
        // The new delimiter is scanned only up to the enclosing delimiter's loc and inherits its
        // state. If the enclosing one is final and the new one is not found there, the new one
        // becomes ST_ABSENT.
        int end = mDelims[mDelimCnt - 1].loc;
        int state = mDelims[mDelimCnt - 1].state;
        scan(delim, end, state);
        mDelims[mDelimCnt++] = delim;   
    }

    /**
     * Provides the user with a real offset
     * @return the user visible offset
     */
    public long getCurrentOffset() {
    	return mPos + mCurrentBufferOffset;
	}

	
    public boolean popAndMaybePushDelimiter() throws IOException {
        X.checkstate(mDelimCnt >=1 , "No delimiter to pop");
        flush();
        // Pops the top delimiter. A found one is stepped over, rescanned for its next occurrence
        // within the enclosing bound, and pushed again, which lets a caller loop over records
        // split by the same delimiter.
        Delim d = mDelims[--mDelimCnt];
        //if found, scan for the current delimeter on top of the stack
        if (d.state == ST_FOUND) {
            // Skips the delimiter bytes plus any CR matched before a leading LF; for LF preceded
            // by CR that is two bytes.
            mPos += d.text.length();
            if ( d.crSeen )
                mPos++;
            scan(d, mDelims[mDelimCnt  - 1].loc, mDelims[mDelimCnt  - 1].state);
            ++mDelimCnt ;
            return true;
        }
        mDelims[mDelimCnt] = null; //for GC
        return false;
    }
    public boolean popDelimiter() throws IOException {
        X.checkstate(mDelimCnt > 1, "No delimiter specified");
        flush();
        // Requires a delimiter above the sentinel. flush first moves mPos to that delimiter's loc,
        // reading and discarding any bytes still ahead of it.
        Delim d = mDelims[--mDelimCnt];
        mDelims[mDelimCnt] = null; //for GC
        if (d.state == ST_FOUND) {
            mPos += d.text.length();
            if ( d.crSeen )
                mPos++;
            return true;
        }
        return false;
    }
    public void flush() throws IOException {
        Delim delim = mDelims[mDelimCnt  - 1];
        mPos = delim.loc;
        // Loops until the top delimiter is final, pulling more input each round. mPos is set to
        // loc each time, so fill drops the skipped bytes instead of keeping them.
        while (delim.state >= ST_PARTIAL) {
            fillAndScan(true, 0);
            mPos = delim.loc;
        }
    }
    public void flushInternal() {
    	// Drops all buffered bytes and resets the offset, but leaves the delimiter stack as it is.
    	init(mBuffer.length);
    }
    public int read() throws IOException {
        // Refills while mPos sits at the top delimiter's loc and its state is undecided; a final
        // state there means the delimited section is exhausted.
        while (mPos >= mDelims[mDelimCnt - 1].loc) {
            if (mDelims[mDelimCnt - 1].state < ST_PARTIAL ) {
                return -1;
            }
            fillAndScan(true, 0);
        }
        return mBuffer[mPos++] & 0xFF;
        
    }
    public int readFlush(byte[] aBuffer, int aStart, int aLen) throws IOException {
        // Copies only bytes already buffered before the top delimiter. With none buffered, it
        // reads straight from the wrapped stream and bypasses both the buffer and delimiter
        // scanning.
        int available = mDelims[mDelimCnt - 1].loc - mPos;
        if ( available > 0 ) {
            int cnt =  available > aLen ? aLen : available;
            if (cnt>0) {
                System.arraycopy(mBuffer, mPos, aBuffer, aStart, cnt);
                mPos += cnt;
            }
            assert cnt <= aLen: new StringBuffer().append("cnt:").append(cnt).append(" len:").append(aLen).toString();
            return cnt;
        }
        else 
            return mIn.read(aBuffer, aStart, aLen);
    }
    public int read(byte[] aBuffer, int aStart, int aLen) throws IOException {
        int available, cnt, nCopied;
        nCopied = 0;
        for (;;) {
            available = mDelims[mDelimCnt - 1].loc - mPos;
            cnt =  available > aLen ? aLen : available;
            if (cnt > 0) {
                System.arraycopy(mBuffer, mPos, aBuffer, aStart, cnt);
                nCopied += cnt;
                mPos += cnt;
            }
            // Stops when the request is satisfied or the top delimiter is final, and returns -1
            // only when nothing was copied for a nonzero request.
            if ( cnt == aLen || mDelims[mDelimCnt - 1].state < ST_PARTIAL)
                return nCopied == 0 && aLen != 0 ? -1: nCopied;
            aStart += cnt;
            aLen -= cnt;

            fillAndScan(true, 0);
        }        
    }
    public Text readLine() throws IOException {
        return readLine(true);
    }

    private Text readLine(boolean expand) throws IOException {
        X.checkstate(mDelimCnt > 0, "No delimiter defined");
        int e, i, loc, start;
        start=mPos;
        while (true) {
            loc = mDelims[mDelimCnt - 1].loc;
            for (i = mPos; i<loc; i++) {
                if (mBuffer[i] == '\n' ) {
                    // A CR directly before the LF is dropped from the line, but only when it lies
                    // after mPos; mPos then moves past the LF.
                    e = mPos < i && mBuffer[i - 1] == '\r' ? i - 1 : i;
                    mRet.assign(mBuffer, mPos, e);
                    //exclude LF
                    mPos = i + 1;
                    return mRet;
                }
            }
            // With no LF before a final bound, the remaining bytes form the last line with any
            // trailing CR dropped, and null signals that nothing is left.
            if (mDelims[mDelimCnt - 1].state < ST_PARTIAL ) {
                //handle the last element
                if (mPos == i) {
                    //seen everything
                    return null;
                }
                e =  mBuffer[i - 1] == '\r' ? i - 1 : i;
                mRet.assign(mBuffer, mPos, e);
                mPos = i;
                return mRet;
            }
            fillAndScan(expand, start);
        }
    }
    public Text readLineFlush() throws IOException {
        return readLine();
    }
    private void fillAndScan(boolean expand, int input) throws IOException {
        fill(expand, input);
        scan();
    }
    private void fill(boolean expand, int input) throws IOException {
        // mPos 0 means no consumed bytes can be dropped, so with expand the buffer doubles and
        // keeps its mLast bytes; otherwise the bytes before input are discarded.
        if (mPos == 0) {
            //buffer is full, without seeing concrete delimiter in the buffer
            if (expand) {
                byte[] newBuf = new byte[mBuffer.length * 2];
                X.log("DelimitedInputStream", Level.FINER, "Buffer expands =" + newBuf.length);
                System.arraycopy(mBuffer, 0, newBuf, 0, mLast);
                mBuffer = newBuf;
            } else {
	   			//copy the remaining characters to the beginning of the buffer
                System.arraycopy(mBuffer, input, mBuffer, 0, mLast-input);
                
                mPos =  mLast - input;
                mLast =  mLast - input;
                //shift up our offset from our real file pointer
                //take into account what lies before input
                mCurrentBufferOffset += (input);
                X.log("DelimitedInputStream", Level.FINER, "inside fill" +mPos+ ";" + mLast +";"+mCurrentBufferOffset+";"+input);
                assert mPos >= 0 && mLast >= 0 : new StringBuffer().append(mPos).append(", ").append(mLast).toString(); 
            }
        } else {
            // Moves the unread bytes to the front. On the first fill with size 8192, mPos 8192,
            // mLast 8192 and offset -8192 become 0, 0 and 0, and then up to 8192 bytes are read.
            System.arraycopy(mBuffer, mPos, mBuffer, 0, mLast -mPos); 
            mCurrentBufferOffset += (mPos);
            mLast =  mLast - mPos;
            mPos = 0;
        }
        // A read of -1, or a short read, leaves mLast below the buffer length, which scan() takes
        // as the end of input.
        int n = mIn.read(mBuffer, mLast, mBuffer.length - mLast);
        if (n > 0)
            mLast += n;        
    }
    private void scan() {
        Delim delim;
        int i, state, loc;
        delim = mDelims[0]; 
        // The sentinel becomes ST_FOUND at mLast once the buffer was not filled to its length,
        // which makes every delimiter above it final; a full buffer leaves it ST_UNKNOWN.
        state = (mLast == mBuffer.length) ? ST_UNKNOWN :ST_FOUND;
        loc = mLast;
        delim.state = state;
        delim.loc = loc;
        for (i = 1; i<mDelimCnt; i++ ) {
            delim = mDelims[i]; 
            scan(delim, loc, state);
            state = delim.state;
            loc = delim.loc;
        }
    } 
    
    private void scan(Delim aDelim, int aEnd, int aState) {
        int i, j, tail;
        int pos = mPos;
        int l = aDelim.text.length();
        boolean lookForCR = aDelim.text.buf[aDelim.text.start] == '\n'; 
        // Tries each start from mPos while the delimiter still fits before aEnd. For delimiter LF
        // and bytes a b CR LF at mPos 0, starts 0 and 1 fail, while start 2 skips the CR and
        // matches at index 3, giving loc 2 with crSeen true.
        for (tail = mPos + l; tail <= aEnd; tail++) {
            i = pos;
            if (lookForCR && mBuffer[i] == '\r') {
                // A CR at the last fitting start leaves no room for the delimiter after it.
                if (tail == aEnd) {
                    break;
                }
                aDelim.crSeen = true;
                i++;
            }
            else {
                aDelim.crSeen = false;
            }
            for (j = aDelim.text.start; j < aDelim.text.end; j++, i++) {
                if (mBuffer[i] != aDelim.text.buf[j]) {
                    break;
                }
            }
            if (j == aDelim.text.end){ 
            	// check further if there is a secondary delimiter associated with this one
            	if(check != null) {
            		
            		// With a suffix check, a match also needs len bytes after it. If they are not
            		// buffered and the buffer is full, the match is marked partial so more input
            		// gets read; if the buffer is not full, or the suffix is rejected, scanning
            		// moves on.
            		int len = check.getSuffixLength();
            		
            		// the check suffix is not buffered entirely
            		if(mLast < len + i) {
            			// flag delimiter as only partially found and return
            			if (mLast == mBuffer.length) {
                            aDelim.loc = pos;
                            aDelim.state = ST_PARTIAL;
            			
                            return;
            			}
            		} else {
            			// check if verboten extension data exists
            			if(check.isValidSuffix(mBuffer, i, len)) {
                            aDelim.loc = pos;
                            aDelim.state = ST_FOUND;
                            return;	
            			}
            		}
            	} else {
                    aDelim.loc = pos;
                    aDelim.state = ST_FOUND;
                    return;            		
            	}
            }

            pos++;
        }
        // When the bound is the buffer end, a delimiter prefix that runs up to it sets ST_PARTIAL
        // at that start, so those bytes stay buffered for the next fill.
        if (aEnd == mBuffer.length) {
            outer:while (pos<aEnd) {
                i = pos;
                if (lookForCR && mBuffer[i] == '\r') {
                    i++;
                    aDelim.crSeen = true;
                }
                aDelim.crSeen = false;
                for (j = aDelim.text.start;i<aEnd; i++, j++) {
                    if (mBuffer[i] != aDelim.text.buf[j])  {
                        pos++;
                        continue outer;
                    }
                }
                aDelim.loc = pos;
                aDelim.state = ST_PARTIAL;
                return;
            }
        }
        aDelim.loc = aEnd;
        // Not found: the state is ST_ABSENT if the enclosing bound was final, and otherwise
        // ST_UNKNOWN so that more input is read.
        aDelim.state = aState < ST_PARTIAL  ? ST_ABSENT : ST_UNKNOWN;
    } 
	public InputStream getParentInputStream() {
		return mIn;
	}

}
