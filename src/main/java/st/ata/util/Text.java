package st.ata.util;

/**
 * A base class for functions used to manipulate text inside a  buffer. 
 * The methods do no validity checks apart from assertions.
 **/
public class Text implements Comparable, CharSequence {


  /**
   * Shared and mutable through its public fields and the in-place methods; changing it affects
   * every user.
   */
  public static Text EMPTY = new Text("");

  /** underlying buffer. May be larger than text */
  public byte [] buf;

  /** start position in buffer for this text */
  public int start;

  /** end position in buffer for this text */
  public int end;

  /** Default constructor, creates an empty Text object */
  public Text() {
    buf = null;
    start = end = 0;
  }

  /** Constructor. Copy Text into a new buffer */
  public Text(Text aText) {
    this(aText, true);
  }

  /** Constructor. Copy Text to optionally create a new buffer
      or to share the buffer */
  public Text(Text aText, boolean createNewBuffer) {
    if (createNewBuffer) {
      // Copies only the slice [start, end), so the new Text starts at 0 even if the source did
      // not.
      buf = new byte[aText.end - aText.start];
      start = 0;
      end = buf.length;
      System.arraycopy(aText.buf, aText.start, buf, start, buf.length);
    } else {
      // Shares the buffer, so in-place edits such as toLower() or replace() are seen by both
      // objects.
      buf = aText.buf;
      start = aText.start;
      end = aText.end;
    }
  }

  /** Constructor. 
      The Text will have the same length as the buffer aBuf */
  public Text(byte [] aBuf) {
    this(aBuf, 0 , aBuf.length);
  }

  /** Constructor. The borders of the substring must be in the buffer */
  public Text(byte [] aBuf, int aStart, int aEnd) {
    assign(aBuf, aStart, aEnd);
  }

  /** Constructor. */
  public Text(String aText) {
    assign(aText);
  }

  /**
   * assign this object to a part of aBuf 
   */
  public void assign(byte [] aBuf, int aStart, int aEnd) {
    buf = aBuf;
    start = aStart;
    end = aEnd;
    // Checks the bounds only when assertions are enabled; with them off, bad bounds fail later on
    // array access.
    zCheck();
  }
  /**
   * assign this object to a string 
   */
  public void assign(String aText) {
    // Uses the platform default charset, so a non-ASCII string can give a different number of
    // bytes than chars.
    byte [] buf = aText.getBytes();
    assign(buf, 0, buf.length);
  }
  /**
   * assign this object to another Text
   */
  public void assign(Text aText) {
    assign(aText.buf, aText.start, aText.end);
  }

  /**
   * return if this text is empty
   */
  public boolean isEmpty() {
    return buf == null || start == end;
  }

  /**
   * return length of  this text in chars
   */
  public int length() {
    return end - start;
  }

  /**
   * return hash code for this text
   */
  public int hashCode() {
    int h = 0;
    for (int i = start; i < end; i++) {
      // Bytes are signed, so bytes from 0x80 up add negative values; equal slices still always
      // give equal hashes.
      h = h * 31 + buf[i];
    }
    return h;
  }

  /**
   * returns if this text is equal to another text or string
   */
  public boolean equals(Object other) {
    if (other instanceof Text) {
      Text o = (Text) other;
      return areEqual(buf, start, end, o.buf, o.start, o.end);
    }
    if (other instanceof String) {
      // Compares against the string's bytes in the default charset, not its chars.
      byte[] b = ((String)other).getBytes();
      return areEqual(buf, start, end, b, 0, b.length);
    }
    return false;
  }

  /**
   * returns if this object is equal to a (part of) a buffer
   */
  public boolean equals(byte [] aBuf, int aStart, int aEnd) {
    assert aBuf != null;
    assert 0 <= aStart : "aStart:" + aStart;
    assert aStart <= aEnd : "aStart:" + aStart + " aEnd:" + aEnd ;
    assert aEnd <= aBuf.length : "aEnd:" + aEnd + " aBuf.length" + aBuf.length;

    return areEqual(buf, start, end, aBuf, aStart, aEnd);
  }

  /** 
   * compare this buffer with another buffer
   */
  public int compareTo1(Text aText) {
    // Decodes both slices with the default charset before comparing, so the order can differ from
    // compareTo().
    String t1 = new String(buf, start, end - start);
    String t2 = new String(aText.buf, aText.start, aText.end - aText.start);
    return t1.compareTo(t2);
  }

  /** 
   * compare this buffer with another buffer, byte by byte
   */
  public int compareTo(Object o) {
    Text aText = (Text) o;
    int minLen = Math.min(length(), aText.length());
    int i = start;    int j = aText.start;
    if (start != aText.start) {
      while (minLen-- != 0) {
        byte b1 = buf[i++];
        byte b2 = aText.buf[j++];
        // Compares signed bytes, so bytes from 0x80 up sort before ASCII.
        if (b1 != b2) return b1 - b2;
      }
    } else {
      // When both starts are equal, one index k works for both buffers.
      for (int k = start; k < minLen + start; k++) {
        byte b1 = buf[k];
        byte b2 = aText.buf[k];
        if (b1 != b2) return b1 - b2;
      }
    }
    // If one text is a prefix of the other, the shorter one sorts first.
    return length() - aText.length();
  }

  /** 
   * Convert the text to lower case
   */
  public void toLower() {
    toLower(buf, start, end);
  }

  /** 
   * find rightmost occurence of byte
   * @param a byte
   * @return index or -1 if not found
   */
  public int lastIndexOfByte(byte aByte) {
    int i = end - 1;
    byte x = 0;
    while ( i >= start) {
      x = buf[i];
      if (x == aByte) {
        return i;
      }
      i--;
    }
    return -1;
  }
  
  /**
   * replace a byte by another byte
   * @param replace this
   * @param replacement
   * @return number of replaced
   */
  public int replace(byte replace, byte aByte) {
    int i = end - 1;
    byte x = 0;
    int count = 0;
    while ( i >= start) {
      x = buf[i];
      if (x == replace) {
        count++;
        buf[i] = aByte;
      }
      i--;
    }
    return count;
  }


  /** Static constructor. return a Text based on a String
   *  if the string is null , null is returned
   */ 
  public static Text newText(String aString) {
    return aString == null?null:new Text(aString);
  }

  /**
   * return if this Text contains an alphabetic character
   */
  public boolean containsAlphaChar() {
    int i = start;
    while (i < end) {
      if (Character.isLetter((char) buf[i])) {
        return true;
      }
      i++;
    }
    return false;
  }

  /** 
   * Convert the text to upper case
   */
  public void toUpper() {
    toUpper(buf, start, end);
  }

  /** 
   * remove trailing whitespace
   */
  public void trimRight() {
    end = trimRight(buf, start, end);
  }

  /** 
   * remove leading whitespace
   */
  public void trimLeft() {
    start = trimLeft(buf, start, end);
  }

  /** 
   * remove leading and trailing whitespaces 
   */
  public void trim() {
    trimLeft();
    trimRight();
  }

  /**
   * convert this object to string representation
   */
  public String toString() {
    if (buf == null || start == end) return "";
    return new String(buf, start, end - start);
  }

  /** 
   * Convert the a part of the buffer to lower case
   * @param aBuf the buffer
   * @param aStart start position of the text in the buffer
   * @param aEnd end position (exclusively) of the text in the buffer
   */
  public static void toLower(byte [] aBuf, int aStart, int aEnd) {
    int i = aStart;
    while (i < aEnd) {aBuf[i] = toLower(aBuf[i]);i++;}
  }

  /** 
   * Convert the a part of the buffer to upper case
   * @param aBuf the buffer
   * @param aStart start position of the text in the buffer
   * @param aEnd end position (exclusively) of the text in the buffer
   */
  public static void toUpper(byte [] aBuf, int aStart, int aEnd) {
    int i = aStart;
    while (i < aEnd) {aBuf[i] = toUpper(aBuf[i]);i++;}
  }
  

  /** 
   * remove trailing whitespace
   * @param aBuf the buffer
   * @param aStart start position of the text in the buffer
   * @param aEnd end position (exclusively) of the text in the buffer
   * @return the new end position (exclusively) of the text in the buffer
   */
  public static int trimRight(byte [] aBuf, int aStart, int aEnd) {
    assert aBuf != null;
    assert aStart >= 0: "aStart:" + aStart;
    assert aStart <= aEnd: "aStart:" + aStart 
                 + " aEnd" + aEnd;
    assert aEnd <= aBuf.length: "aEnd:" + aEnd 
    + " aBuf.length:" + aBuf.length;

    int aNewEnd = aEnd -1;
    // If every byte is whitespace the loop stops below aStart, and the increment gives aStart,
    // which is an empty text.
    while (aNewEnd >= aStart && isSpace(aBuf[aNewEnd])) {
      aNewEnd--;
    }
    aNewEnd++;
    return aNewEnd;
  }

  /** 
   * remove leading whitespace
   * @param aBuf the buffer
   * @param aStart start position of the text in the buffer
   * @param aEnd end position (exclusively) of the text in the buffer
   * @return the new start position 
   */
  public static int trimLeft(byte [] aBuf, int aStart, int aEnd) {
    assert aBuf != null;
    assert aStart >= 0: "aStart:" + aStart;
    assert aStart <= aEnd: "aStart:" + aStart 
                 + " aEnd:" + aEnd;
    assert aEnd <= aBuf.length: "aEnd:" + aEnd 
      + " aBuf.length:" + aBuf.length;

    int aNewStart = aStart;
    while (aNewStart < aEnd && isSpace(aBuf[aNewStart])) {
      aNewStart++;
    }
    return aNewStart;
  }

  /**
   * Returns end, not -1, when the char is not found; the char is cut to its low byte.
   */
  public int find(char ch) {
    return find(buf, start, end, ch);
  }
  /** find a byte, return the index
      either the index of the byte or end if not found.
   */
  public static int find(byte [] b, int start, int end, char ch) {
    byte bb = (byte) ch;
    int i = start;
    
    while (i < end && b[i] != bb) {
      i++;
    }
    return i;
  }

  /**
   * find a byte, return its index in the buffer or -1 if not found
   */
  public int indexOf(byte aByte) {
    int i = start;
    while (i < end) { 
      if (buf[i] == aByte) {
        return i;
      }
      i++;
    }
    return -1;
  }

  public static byte toUpper(byte aByte) {
    // ASCII only: 'a' (97) minus 32 gives 'A' (65); other bytes are returned unchanged.
    return isLower(aByte) ? (byte) (aByte - 32) : aByte;
  }

  public static byte toLower(byte aByte) {
    return isUpper(aByte) ? (byte) (aByte + 32) : aByte;
  }

  public static boolean isSpace(byte aByte) {
    return aByte == '\n' || aByte == '\r' || aByte == ' ' || aByte == '\t';
  }

  public static boolean isLower(byte aByte) {
    return aByte >= 'a' && aByte <= 'z';
  }

  public static boolean isUpper(byte aByte) {
    return aByte >= 'A' && aByte <= 'Z';
  }

  private static boolean areEqual(byte [] aBuf1, int aStart1, int aEnd1
                         ,byte [] aBuf2, int aStart2, int aEnd2) {
    if (aEnd1 - aStart1 == aEnd2 - aStart2) {
      while (aStart1 < aEnd1) {
        if (aBuf1[aStart1++] != aBuf2[aStart2++]) return false;
      }
      return true;
    }
    return false;
  }

  /**
   * match x to prefix
   */
  public static boolean matchPrefix(Text x, Text prefix) {
    // Returns false when x is shorter than the prefix, because x runs out before the prefix does.
    assert prefix.length() > 0: "prefix.length():" 
      + prefix.length();
    int i = prefix.start;
    while (i < prefix.end) {
      // offset of the current prefix byte relative to the prefix start
      int k = i - prefix.start;
      // Checks the end of x first, so x.buf is never read past x.end.
      if (x.start + k == x.end || x.buf[x.start + k] != prefix.buf[i]) {
        return false;
      }
      i++;
    } 
    return true;
  }

  public boolean containsWildCard(){
    for (int i = start; i < end; i++)
      if (buf[i] == '*' ) return true;
    return false;
  }

  /**
   * match x to wildcard, always case sensitive
   */
  public static boolean matchWildCard(Text x, Text wc) {
    return matchWildCard(false, x, wc);
  }

  /**
   * match x to wildcard
   */
  public static boolean matchWildCard(boolean ignoreCase, Text x, Text wc) {
    assert wc.length() > 0: "len:" + wc.length();
    // tolerate means a '*' was just passed, so a mismatching byte of x is consumed by the star.
    boolean tolerate = false; // pass some characters
    int wcIdx = wc.start; // index in wild card
    int backtrackIdx = -1; // last wild card position to backtrack to
    boolean jstar = false; // last char was *
    for (int xIdx = x.start; xIdx < x.end; xIdx++) {
        // skip over *
      while (wcIdx < wc.end && wc.buf[wcIdx] == '*') {
          tolerate = true;
          jstar = true;
          wcIdx++;
      }
      if (jstar) {
        jstar = false;
        // Remembers the position of the last '*' as the place to restart after a later mismatch.
        backtrackIdx = wcIdx - 1;
      }
        // if wild card ends, it matches no matter what
      if (wcIdx == wc.end) return true;
      boolean charsMatch;
      if (wc.buf[wcIdx] == x.buf[xIdx]) charsMatch = true;
      else {
        charsMatch = ignoreCase ? toLower(wc.buf[wcIdx]) == toLower(x.buf[xIdx]) : false;
      }
      if (charsMatch) {
         // a star must match at least one char
        if (wcIdx == wc.end - 1 && xIdx != x.end - 1) {
            // go back to *
          if (backtrackIdx < 0) {
            // no backtrack point ==> mismatch
            return false;
          }
          // Backtracking: moves x back so the '*' consumes one more byte than before. Example: for
          // wc "*ab" and x "abab", the first "ab" ends the pattern early, so matching restarts
          // after the star and the later "ab" matches.
          xIdx -= wcIdx - backtrackIdx - 1;
          wcIdx = backtrackIdx;
          assert wc.buf[wcIdx] == '*' : "buf["+wcIdx+"]:" 
            + wc.buf[wcIdx];
          tolerate = false;
        }
        // star matches last part of x, return true
        if (wcIdx == wc.end - 1 && xIdx == x.end - 1) {
          return true;
        }
        tolerate = false;
        wcIdx++;
      } else if (!tolerate) {
        if (backtrackIdx < 0) {
          // no backtrack point ==> mismatch
          return false;
        }
        // Same backtrack after a mismatch: the next loop step goes on from x one byte past where
        // the star's last try began.
        xIdx -= (wcIdx - backtrackIdx) - 1;
        wcIdx = backtrackIdx;
        assert wc.buf[wcIdx] == '*': "buf["+wcIdx+"]:" 
          + wc.buf[wcIdx];
        tolerate = false;
      }
    }
    // x is at end, ignore trailing *
    tolerate = false;
    while (wcIdx < wc.end && wc.buf[wcIdx] == '*') {
      tolerate = true;
      wcIdx++;
    }
    // After x is used up, the rest of the pattern must be only '*' characters. If the pattern has
    // something other than '*' left, or ends with no '*' left over, the match fails.
    if (tolerate && wcIdx == wc.end) {
        return true;
    }
    return false;
  }

  /** check in assertion mode for consistency */
  public void zCheck() {
    assert buf != null;
    assert 0 <= start: "start:" + start;
    assert start <= end: "start:" + start 
                 + " end:" + end;
    assert end <= buf.length: "end:" + end 
      + "buf.length:" + buf.length;
  }
  
  public String getDebugString(){
      StringBuffer r = new StringBuffer(""+length()+":");
      for (int i = 0;i<length();i++){
          if(!Character.isLetterOrDigit((char)buf[start + i])){
              // Non-alphanumeric bytes are shown as signed decimal values followed by '|', for
              // example "3:a32|b" for "a b".
              r.append(""+buf[start + i]+"|");
          }
          else{
              r.append((char)buf[start + i]);
          }
      }
      return r.toString();
  }
  
  public boolean isAlphaOrDigit() {
    // An empty text returns true.
    for (int i=0; i < length(); i++) {
      if (! Character.isLetterOrDigit((char)buf[start + i])) 
        return false;
    }
    return true;    
  }
  
  /**
   * ASCII only, unlike the instance method above, which uses Character and so also counts bytes
   * from 0x80 up as letters.
   */
  public static final boolean isAlphaOrDigit(byte b){
    return isAlpha(b) || isDigit(b);           
  }
  
  public static final boolean isAlpha(byte b){
    return (b>='a' && b<='z') || (b>='A' && b<='Z');
  }
  
  public static final boolean isDigit(byte b){
    return (b>='0' && b<='9');
  }
  
  /**
   * Returns a new byte array of length <code>this.length()</code> with a copy
   * of the values located between offsets <code>this.start</code> and
   * <code>this.end</code>.
   * 
   * @return A byte[] object containing the data from the <code>Text</code> object
   */
  public byte[] getBytes() {
    // Always a new array, so changes to the result do not touch buf.
    byte[] result = new byte[this.length()];
    System.arraycopy(this.buf, this.start, result, 0, this.length());
    return result;
  }
  
  /**
   * Returns the char value of the specified index
   * 
   * @param index  the index of the char value
   * 
   * @return The char value of the specified index
   * 
   * @exception IndexOutOfBoundsException an Exception is thrown if index is
   *                                      negative or index larger than the
   *                                      length of the object
   */
  public char charAt(int index) {
    if (index >= 0 && index < length())
      return (char) this.buf[index + start];
    else
      throw new IndexOutOfBoundsException("index exceeds length");
  }
  
  /**
   * Returns a new char sequence that is a subsequence of this sequence
   * 
   * @param start  the start position of the subsequence
   * @param end  the end position of the subsequence
   * 
   * @exception IndexOutOfBoundsException an Exception is thrown if start is
   *                                      negative or end is larger than the
   *                                      length of the object
   *                                      or start is larger than end
   */
  public CharSequence subSequence(int start, int end) {
    // start and end count from this.start, as in charAt.
    if (start < 0)
      throw new IndexOutOfBoundsException("start < 0");
    if (end > length())
      throw new IndexOutOfBoundsException("end > length");
    if (start > end)
      throw new IndexOutOfBoundsException("start > end");
    return new String(this.buf, this.start + start, end - start);
  }
}
