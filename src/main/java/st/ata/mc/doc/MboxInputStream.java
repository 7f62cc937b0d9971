package st.ata.mc.doc;

import java.io.IOException;
import java.io.InputStream;

import st.ata.util.X;

/**
 * Input stream over an mbox mailbox that reads one mail
 * at a time; use next() to move to the following mail.
 */
public class MboxInputStream extends InputStream {
  private final InputStream mIn;
  private long mCurrentDocOffset; // absolute offset of current doc
  private long mCurrentBufferOffset; // absolute offset of buf content
  public String sender;
  public String date;

  /**
   * Parser state machine data
   */
  private boolean mDelimFound;  // delimiter found
  /**
   * Everything before mDelimPos is dropped on the next fillBuffer; the bytes from it on are moved
   * to the buffer start.
   */
  private int mDelimPos;        // position of From_ delimiter
                                // FROM_ is in buf[delimPos .. delimPos+5]
  private int mState;           // current state of parser
  /**
   * Counts the '>' quoting characters after a line break; one of them is removed when a quoted
   * "From " line is written back.
   */
  private int mGTCount;         // count of '>' after the newline

  /**
   * State machine states.
   * These states parse the input stream for a delimiter string "\nFrom ".
   */
  private static final int ST_START = 0;     // start state
  /**
   * States are multiples of 256, so mState + byte in scan gives a distinct case per state and
   * ASCII byte; negative (non-ASCII) bytes match no case. A state number less one is the count of
   * "\nFrom" bytes matched so far.
   */
  private static final int ST_CR    = 1<<8;  // CR state
  private static final int ST_NL    = 2<<8;  // NL state
  private static final int ST_F     = 3<<8;  // F state
  private static final int ST_FR    = 4<<8;  // Fr state
  private static final int ST_FRO   = 5<<8;  // Fro state
  private static final int ST_FROM  = 6<<8;  // From state
  private static final int ST_END   = 7<<8;  // From<sp> found state

  /**
   * Buffer containing a current chunk of buffer and associated buffer state
   */
  private byte mBuf[];
  private int mPos;             // current position in buffer
  private int mLast;            // one more than last available datum
  private int mEnd;             // one more than end of used buffer

  /**
   * Read once at class load from the system property named after this class plus
   * ".smartFromHeaders"; only the value "true", in any case, turns it on.
   */
  static protected boolean smartFromHeaders;
  static {
    // try and see if smart From lines are turned on
    String propSmartFromHeaders = MboxInputStream.class.getName() + 
                                  ".smartFromHeaders";
    smartFromHeaders = Boolean.getBoolean(propSmartFromHeaders);
  }    
  /**
   * Construct an input stream for reading an mbox document.
   * @param aInputStream stream containing mbox.
   */
  public MboxInputStream(InputStream aInputStream)
  throws IOException {
    this(aInputStream, 8192);
  }

  /**
   * Construct an input stream for reading an mbox document.
   * @param aInputStream stream containing mbox.
   * @param aBufferSize amount to buffer at one time
   */
  public MboxInputStream(InputStream aInputStream, int aBufferSize)
  throws IOException {
    X.checkargs(aBufferSize > 0);

    // initialize fields
    mIn = aInputStream;
    mBuf = new byte[aBufferSize];
    mEnd = mBuf.length;
    // The sentinel newline in the last slot and the ST_NL state let a "From " at the very first
    // stream byte match as a delimiter.
    mPos = mLast = mDelimPos = mBuf.length - 1;
    mBuf[mBuf.length - 1] = '\n'; // sentinel for initial ^From line
    mGTCount = 0;
    mState = ST_NL;
    mDelimFound = false;
    // fillBuffer shifts this by mDelimPos, which is length-1, so the sentinel lands at absolute
    // offset -1 and the first stream byte at 0.
    mCurrentBufferOffset = -mBuf.length; // abstract offset of sentinel

    // fill up the buffer and scan
    fillBuffer();

    // unless a delimiter starts the buffer, skip one byte
    if (!mDelimFound || mDelimPos != 0) {
      // Drops the sentinel so it is not returned as content; when the stream starts with "From ",
      // the delimiter stays in place for next().
      read(); // move past newline
    }
  }
  
  public synchronized void mark(int readlimit) {
    if (mIn.markSupported()) {
      // The snapshot is taken only when mIn supports marks.
      saveMark();
      mIn.mark(readlimit);
    }
  }
  
  public synchronized void reset() throws IOException {
    mIn.reset();
    restoreMark();
  }
  
  private void saveMark() {
    mMarkData = new MarkData();
    mMarkData.mCurrentDocOffset = mCurrentDocOffset;
    mMarkData.mCurrentBufferOffset = mCurrentBufferOffset;
    mMarkData.sender = sender;
    mMarkData.date = date;
    mMarkData.mDelimFound = mDelimFound;
    mMarkData.mDelimPos = mDelimPos;
    mMarkData.mState = mState;
    mMarkData.mGTCount = mGTCount;
    // Only mBuf[mPos..mEnd) is copied; restoreMark writes it back at the same positions.
    mMarkData.mBuf = new byte[mEnd-mPos];
    System.arraycopy(mBuf, mPos, mMarkData.mBuf, 0, mMarkData.mBuf.length);
    mMarkData.mPos = mPos;
    mMarkData.mLast = mLast;
    mMarkData.mEnd = mEnd;
  }
  
  private void restoreMark() {
    mCurrentDocOffset = mMarkData.mCurrentDocOffset;
    mCurrentBufferOffset = mMarkData.mCurrentBufferOffset;
    sender = mMarkData.sender;
    date = mMarkData.date;
    mDelimFound = mMarkData.mDelimFound;
    mDelimPos = mMarkData.mDelimPos;
    mState = mMarkData.mState;
    mGTCount = mMarkData.mGTCount;
    System.arraycopy(mMarkData.mBuf, 0, mBuf, mMarkData.mPos, mMarkData.mBuf.length);
    mPos = mMarkData.mPos;
    mLast = mMarkData.mLast;
    mEnd = mMarkData.mEnd;
  }
  
  private static class MarkData {
      public long mCurrentDocOffset; // absolute offset of current doc
      public long mCurrentBufferOffset; // absolute offset of buf content
      public String sender;
      public String date;

      /**
       * Parser state machine data
       */
      public boolean mDelimFound;  // delimiter found
      public int mDelimPos;        // position of From_ delimiter
                                   // FROM_ is in buf[delimPos .. delimPos+5]
      public int mState;           // current state of parser
      public int mGTCount;         // count of '>' after the newline
      public byte mBuf[];
      public int mPos;             // current position in buffer
      public int mLast;            // one more than last available datum
      public int mEnd;             // one more than end of used buffer
  }
  
  private MarkData mMarkData;
  private int mAheadPos;        // look-ahead position in buf


  public boolean markSupported() {
    return mIn.markSupported();
  }

  /**
   * Parse the From_ line, determining sender and date.
   * @param aStart start position in buf of From_ line
   * @param aEnd limit position in buf of From_ line
   * @throws IOException when underlying input stream does
   */
  private void parseFromLine(int aStart, int aEnd)
  throws IOException {
    // find end of the sender (From_ keyword) and beginning of
    // date.  Start = the From_ line
    int iEndSender = aStart;
    // For the line "From abc  Mon 1", sender is "abc" and date is "Mon 1"; the run of spaces
    // between them is skipped.
    while (iEndSender < aEnd &&
           !Character.isWhitespace((char)(mBuf[iEndSender]&0xff))) {
      ++iEndSender;
    }
    sender = new String(mBuf, aStart, iEndSender-aStart);
    int iBeginDate = iEndSender;
    // skip spaces to beginning of date
    while (iBeginDate < aEnd &&
           Character.isWhitespace((char)(mBuf[iBeginDate]&0xff))) {
      ++iBeginDate;
    }
    date = new String(mBuf, iBeginDate, aEnd-iBeginDate);

    // now get one more line - undeleted delimiter
    mPos = mLast = aEnd;
    mState = 0;
    mGTCount = 0;
    mDelimFound = false;
    scan(mPos);
    // While a partial match holds back every byte, no content is available; more is read until the
    // match resolves or input ends.
    while (mState != 0 && mLast == mPos) {
      if (!fillBuffer()) {
        break;
      }
    }
    // Skips one CRLF, CR or LF so the document begins on the line after the From_ line.
    if (mLast > mPos+1 &&
        mBuf[mPos] == '\r' && mBuf[mPos+1] == '\n') {
      mPos += 2;
    } else if (mLast > mPos &&
               (mBuf[mPos] == '\r' || mBuf[mPos] == '\n')) {
      mPos += 1;
    }
                      
  }

  /**
   * Move to next document within mailbox.
   * @return false if no documents remain.
   */
  public boolean next() throws IOException {
    flush(); // skip remaining current document

    if (!mDelimFound) {
      // Without a delimiter the mailbox is exhausted; the offset then points just past the last
      // buffered byte.
      mCurrentDocOffset = mCurrentBufferOffset + mEnd;
      return false;
    }

    // find beginning and end of From_ line
    int curLineStart; // position of current start of line;
    int curLineEnd;   // position of end of the From_ line
    do {
      // mDelimPos points at the line break before 'F'; skipping the breaks and five more bytes
      // passes over "From ".
      for (curLineStart = mDelimPos; mBuf[curLineStart] == '\r' || mBuf[curLineStart] == '\n';
           ++curLineStart);

      // note: From_<sp> guaranteed here by delimiter machine
      curLineStart += 5;
      for (curLineEnd = curLineStart;
           curLineEnd < mEnd && mBuf[curLineEnd] != '\r' && mBuf[curLineEnd] != '\n';
           ++curLineEnd);
      // make sure complete From_ line is in buffer
    } while (curLineEnd >= mEnd && fillBuffer());
         
    // set absolute offset of document start
    int k;
    // Skips the line break so the offset counts from 'F'.
    for (k = mDelimPos; mBuf[k] == '\r' || mBuf[k] == '\n'; ++k);
    mCurrentDocOffset = mCurrentBufferOffset + k;
    
    // now curLineStart .. curLineEnd contains the From_ line
    parseFromLine(curLineStart, curLineEnd);

    return true; // got a document
  }

  /**
   * Get location within mailbox of current document.
   * The offset does not include the newline before the From_ 
   * delimiter, so that the offset corresponds to the 'F' in From_ .
   * Thus, if the mbox's first document appears at the beginning
   * of the file and the document starts on the next line (immediately after
   * the From_ line), the call will return 0.
   * NOTE: this method will return an incorrect value if this 
   * MboxInputStream started reading in the middle of a document
   * (i.e. #next() was not used, or the document contents were 
   * not read)
   */
  public long getCurrentDocOffset() {
    return mCurrentDocOffset;
  }

  // InputStream overrides

  /**
   * Read next byte, or return EOF.
   * @return -1 if end of document, else next character from document.
   */
  public int read() throws IOException {
    for (;;) {
      if (mPos < mLast) {
        return mBuf[mPos++] & 0xff;
      } else if (mDelimFound || !fillBuffer()) {
        return -1; // we have no content
      }
    }
  }
  
  /**
   * Read up to len bytes into b.
   * @return number of bytes read, or -1 for eof
   */
  public int read(byte b[], int start, int len) throws IOException {
    int nCopied = 0;
    while (len > 0) {
      if (mPos == mLast) {
        if (mDelimFound || !fillBuffer()) {
          // A short count is returned when the document or the input ends before len bytes.
          return nCopied > 0 ? nCopied : -1;
        }
      }
      int avail = mLast-mPos;
      if (avail > len) {
        avail = len;
      }
      System.arraycopy(mBuf, mPos, b, start, avail);
      mPos += avail;
      nCopied += avail;
      len -= avail;
      start += avail;
    }
    return nCopied;
  }

  /**
   * Fill buffer with more content and continue scanning.  This
   * is only valid when there is no current content, i.e.
   * mPos == mLast.  Upon return before end of steam, 
   * mBuf is filled with more content, but deleted text is not
   * visible, and mLast is set appropriately.
   * @return true if additional data is found.
   */
  private boolean fillBuffer() throws IOException {
    assert(mPos == mLast) : "pos:"+mPos+" last:"+mLast;
    
    // edge case
    if (mLast == 0 && mEnd == 0) {
      return false;
    }
    
    // move contents from the delimiter position on to the
    // beginning of the buffer.
    if (mEnd != mDelimPos) {
      System.arraycopy(mBuf, mDelimPos, mBuf, 0, mEnd-mDelimPos);
    }
    mEnd -= mDelimPos;
    // Grows by the bytes dropped, so mCurrentBufferOffset + index stays the absolute stream
    // position.
    mCurrentBufferOffset += mDelimPos;
    mPos = mDelimPos = 0;



    int n = mIn.read(mBuf, mEnd, mBuf.length-mEnd);

    // read rest of buffer
    while (n > 0) {
      // mPos is zero, mEnd new position
      int l = mBuf.length;
      // When a read fills the buffer exactly and ends on CR or LF, the buffer grows by 10 bytes
      // and reads again so scan can see the byte after the break; otherwise a CR at the end would
      // be rewritten as LF before its LF arrived. The growth may repeat and is kept.
      if (mEnd+n == l && (mBuf[l-1] == '\n' || mBuf[l-1] == '\r')) {
        // buffer ends on a line break, try to read more.
        // get space for additional bytes
        byte tmpBuf[] = new byte[mBuf.length+10];
        System.arraycopy(mBuf, 0, tmpBuf, 0, mBuf.length);
        mBuf = tmpBuf;
        int nAdd = mIn.read(mBuf, mEnd+n, mBuf.length-mEnd-n);
        if (nAdd <= 0) {
          break;
        } else {
          n += nAdd;
        }
      } else {
        break;
      }
    }
    if (n <= 0) { // if we reached end-of-file
      if (mDelimFound) { // keep the delimiter for next()
        return false;
      }
      // Releases any bytes held back by a partial match as content and returns true so they can be
      // read; a match still in progress at end of input is not a delimiter. With no match pending
      // there is nothing left and it returns false.
      mLast = mEnd; // for further reads
      mDelimPos = mLast;
      if (mState != 0) {
        mState = ST_START;      // have successful end of document
        mDelimFound = false;
        mGTCount = 0;
      } else {
        return false;
      }
    } else { // n > 0, have an additional buffer chunk
      int prevEnd = mEnd;
      mEnd += n;
      if (!mDelimFound) { // if delimiter not found, scan for it
        return scan(prevEnd);
      }
    }

    return true;
  }

  /**
   * Count of bytes current into state machine.
   */
  private int bytesIntoStateMachine() {
    // Example: ST_FRO with two '>' means "\n>>Fro" was matched, 4 + 2 = 6 bytes.
    int m = mState >>> 8; // state number in state machine
    if (m > 0) {
      // state numbers are one above the count of matched bytes
      --m;
    }
    m += mGTCount;
    return m; // number of bytes into the machine
  }

  /**
   * Continue scanning mBuf from the given position up to mEnd.
   * Sets fields as follows:
   *   mState and mGTCount hold the state of the delimiter match.
   *   mDelimPos is set to ^From_ start if found, or to the 
   *       start of a partial match otherwise.
   *   mLast is set to one more than last valid datum
   *   mDelimFound is true iff delimiter found
   *   mBuf contents are compacted up to mLast.
   * @param aStart start position for scanning.
   * @return true
   */
  private boolean scan(int aStart) throws IOException {
    int i  = aStart;
    // j is the write position for compacted content; it starts behind i by the bytes of a partial
    // match carried over, which sit just before aStart.
    int j = aStart - bytesIntoStateMachine();

    byte b;
    while (i < mEnd) {
      b = mBuf[i];
      // repeat through possible scans
      if (mState == 0 && b != '\r' && b != '\n') {
        // small inner loop to skip over most of the file quickly
        if (i != j) {
          mBuf[j] = b;
        }
        ++j; ++i;
      } else {
        switch (mState + mBuf[i]) {
        case ST_START+'\n':
          mState = ST_NL;
          mGTCount = 0;
          break;
        case ST_START+'\r':
          // A lone CR is rewritten as LF; in CRLF the CR is later released as text and the LF
          // starts the match.
          if (i+1 < mEnd && mBuf[i+1] == '\n') { // look for \r\n
            mState = ST_NL;
            mGTCount = 0;
          } else {
            mBuf[i] = '\n';
            mState = ST_NL;
            mGTCount = 0;
          }
          break;
        case ST_NL+'>':
          ++mGTCount;
          break;
        case ST_NL+'F':
          mState = ST_F;
          break;
        case ST_F+'r':
          mState = ST_FR;
          break;
        case ST_FR+'o':
          mState = ST_FRO;
          break;
        case ST_FRO+'m':
          mState = ST_FROM;
          break;
        case ST_FROM+' ':
          // hopefully we found a good ^From_ line,
          // check the following lines to make sure
          mAheadPos = i+1;
          if (isNextLineHeader()) {
            mState = ST_END;
            break;
          }
          // otherwise treat it as ordinary text
        default:
            // Releases the bytes held by the failed match to j as ordinary text; i is not
            // advanced, so the current byte is examined again from ST_START, where it may start a
            // new line.
            int m = bytesIntoStateMachine();
            if (i != j+m) {
              System.arraycopy(mBuf, i-m, mBuf, j, m);
            }
            j += m;
            mState = ST_START;
            mGTCount = 0;
            continue; // note we did not advance i
        }
        ++i;
        if (mState == ST_END) { // found possibly ^From<sp> at i
          mState = ST_START;
          // A quoted line is not a delimiter: it is written back with one '>' fewer, so "\n>>From
          // " becomes "\n>From " and "\n>From " becomes "\nFrom ".
          if (mGTCount != 0) {
            mBuf[j++] = '\n';
            for (int k = 1; k < mGTCount; ++k) {
              mBuf[j++] = '>';
            }
            mBuf[j++] = 'F';
            mBuf[j++] = 'r';
            mBuf[j++] = 'o';
            mBuf[j++] = 'm';
            mBuf[j++] = ' ';
            mGTCount = 0;

            // note we can't break here, since we don't
            // know if mState is still ST_START
          } else {
            mDelimFound = true;
            // i is just past the space, so i-6 is the line break before "From "; content ends at
            // j, before it.
            mDelimPos = i-6;
            if (mDelimPos < 0) { // very corner case
              mDelimPos = 0;
            }
            
            // found delimiter
            mLast = j;
            return true;
          }
        }
      } // end else
    } // end while
    
    // no ^From_ found;
    // set state for continuation of scan
    mDelimPos = mEnd - bytesIntoStateMachine();
    mLast = j;
    return true;
  }
    
  /*
   * Assuming that state machine has found a ^From_ line,
   * checks following lines for mail headers to see if 
   * this looks like a real mail and that it is a valid
   * from line
   */
  protected boolean isNextLineHeader()
  throws IOException {
    // With smart mode off, every unquoted "From " after a line break ends a document.
    if (!smartFromHeaders) { // if smart mode is off, claim it is ok
      return true;
    }
    boolean nextLineHeader = true;
    
    int ch = -1;

    // check next line for a mail header
    if (mIn.markSupported()) {
      mIn.mark(200);
      // skip leading whitespace
      do {
        ch = readAhead();
      } while (ch >= 0 && Character.isWhitespace((char)ch));
      // skip rest of the line
      do {
        ch = readAhead();
      } while (ch >= 0 && ch != '\n');
      ch = readAhead();

      // colon indicates a header, but a line starting
      // with a colon is not one
      if (ch != ':') {
        // The line is a header only if its first run of bytes without space, CR or LF ends at ':'.
        while (ch >= 0 && ch != ' ' && ch != '\r' && ch != '\n' && ch != ':') {
          ch = readAhead();
        }
        if (ch != ':') {
          nextLineHeader = false;
        }
      } else {
        nextLineHeader = false;
      }
      mIn.reset();
    } 
    
    return nextLineHeader;
  }

  /**
   * Next look-ahead byte: from buf up to mEnd, then from the underlying stream.
   */
  private int readAhead() throws IOException {
    if (mAheadPos < mEnd) {
      return mBuf[mAheadPos++] & 0xff;
    }
    return mIn.read();
  }

  /**
   * Skip rest of document, leaving stream at
   * the beginning of the next From_ line, or
   * EOF if there isn't one.
   */
  public void flush() throws IOException {
    do {
      // fillBuffer requires mPos == mLast, which this assignment provides.
      mPos = mLast;
    } while(!mDelimFound && fillBuffer());
  }

  public void close() throws IOException {
    mIn.close();
  }
}
