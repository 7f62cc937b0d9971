package st.ata.mc.indexmgr.te;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import st.ata.util.Text;

/**
 * Finds lines containing a '*' wildcard pattern: a Boyer-Moore-Horspool scan for the longest
 * literal piece, then a regex check of each candidate line.
 */
class WCMatcher {

  private static final Logger LOGGER = Logger.getLogger(WCMatcher.class.getName());

  static int BUFFER_SIZE = 4096;

  Text mWC;
  Text mX;
  Pattern mPattern = null;
  private static int ALPHABET_SIZE = 256;
  int mBmBc[] = new int[ALPHABET_SIZE];

  // ---------------------------------------------------------------------------

  public WCMatcher(Text wc) {
    this(wc, null);
  }
  
  public WCMatcher(Text wc, String dontuse) {
    assert(wc.containsWildCard());
    mWC = wc;

    // preprocess pattern: the longest literal part becomes the search key

    String srchstr = wc.toString();
    StringTokenizer tok = new StringTokenizer(srchstr, "*");
    int maxLen = 0;
    String prefix = "";
    while (tok.hasMoreTokens()) {
      String next = tok.nextToken();
      // Ties keep the earlier token, so for "ab*cd" the key is "ab"; a token equal to dontuse is
      // never chosen.
      if ((dontuse != null && next.equals(dontuse)) || next.length() <= maxLen) continue;
      maxLen = next.length();
      prefix = next;
    }
    // A key of under two characters makes a poor filter, so dontuse takes over in that case.
    if (dontuse != null && prefix.length() < 2) {
      prefix = dontuse;
    }
    mX = new Text(prefix);
    preBmBc(mX);

    // precompile regex
    String wcs = wc.toString();
    // Each '*' becomes ".*", each literal piece is quoted, and the anchors force the whole
    // trimmed line to match.
    String[] pieces = wcs.split("\\*", -1);
    StringBuffer quoted = new StringBuffer();
    for (int k = 0; k < pieces.length; k++) {
      if (k > 0) quoted.append(".*");
      quoted.append(Pattern.quote(pieces[k]));
    }
    wcs = quoted.toString();
    wcs = "^" + wcs + "$";
    try {
      mPattern = Pattern.compile(wcs);
    } catch (PatternSyntaxException syn) {
      // A null pattern makes isValid false, and every candidate line is then rejected.
      mPattern = null;
      LOGGER.info("PatternSyntaxException, ignoring " + wcs);
    }
  }

  // ---------------------------------------------------------------------------

  public boolean isValid() {
    return mPattern != null;
  }

  // ---------------------------------------------------------------------------

  public void match(InputStream ins, ArrayList al, int maxResults)
    throws IOException {

    byte[] buffer = new byte[BUFFER_SIZE];
    // Bytes of an unfinished last line, carried to the front of the buffer for the next read.
    int bordersz = 0;

    int size = ins.read(buffer);
    Text nxt = new Text();
    while (size > 0) {
      // previous border plus the newly read bytes
      nxt.assign(buffer, 0, size + bordersz);
      BMH(mWC, mX, nxt, al, maxResults);
      int lastnewline = nxt.lastIndexOfByte((byte) '\n');
      // With no newline the whole text is carried over; a full buffer is grown so the line can
      // be completed by the next read.
      if (lastnewline < 0) lastnewline = 0;
      // The carried part starts at the newline itself, so the next pass sees a line start.
      bordersz = nxt.length() - lastnewline;

      System.arraycopy(buffer, lastnewline,
                       buffer, 0, bordersz);
      if (bordersz == buffer.length) buffer = Arrays.copyOf(buffer, buffer.length * 2);

      size = ins.read(buffer, bordersz, buffer.length - bordersz);
    }
    // catch-all in-case the last line is not terminated by new line
    if (bordersz > 0) {
      // A newline is appended so the scan can close the last line; the assigned range includes
      // that byte.
      nxt.assign(buffer, 0, bordersz + 1);
      buffer[bordersz] = '\n';
      BMH(mWC, mX, nxt, al, maxResults);
    }
  }

  // ---------------------------------------------------------------------------

  private void preBmBc(Text x) {
    int xlength = x.length();
    // Bytes absent from the key shift by the full key length; the last key byte is left out so a
    // shift is never 0.
    Arrays.fill(mBmBc, xlength);

    for (int i = 0; i < xlength-1; i++) {
      // For key "abc": 'a' shifts 2, 'b' shifts 1, others 3.
      mBmBc[x.buf[x.start + i] & 0xff] = xlength - i - 1;
    }
  }

  // ---------------------------------------------------------------------------

  private void BMH(Text wc, Text x, Text y, ArrayList al, int maxResults) {

    Text t = new Text();

    // SPECIAL CASE 0: * alone is matched in a different way.
    if (mX.length() == 0) {

      int start = 0;
      int end = 0;

      while (end != y.end) {
        if (y.buf[end] == 0xa) {
          if (start != end) {
            t.assign(y.buf, start, end);
            t.trim();
            // Only consecutive duplicates are dropped; lines repeated further apart are kept.
            if ((al.size() == 0 || !t.equals((Text) al.get(al.size() - 1))) &&
                (t.length() > 0)) {
              al.add(new Text(t));

              if (al.size() >= maxResults) {
                LOGGER.warning("Wildcard search for \"" + wc.toString() + "\" exceeded " + 
                                maxResults + " results, truncating.");
                return;
              }
            }
          }
          start = end + 1;
        }
        end++;
      }
      return;
    }

    // BMH search.
    int m = x.length();
    int n = y.length();

    int j = 0;
    byte c;

    // Positions are relative to y.start, while the line expansion below works on raw buffer
    // indexes.
    while (j <= n-m) {
      c = y.buf[y.start + j+m-1];
      if (x.buf[x.start + m-1] == c) {
      
        t.assign(y.buf, y.start + j, y.start + j + m);
        // The window is compared untrimmed, so spaces around the key are part of the match.
        if (x.equals(t)) {
          //found a match, expand to the surrounding line.
          int i;

          i = t.start;
          while (i >= y.start && t.buf[i] != 0xa) i--;
          int start = (i >= y.start ? i + 1 : y.start);
          i = t.end;
          while (i < y.end && t.buf[i] != 0xa) i++;
          // No newline after the hit means the line is incomplete; the scan stops and the line is
          // seen again with the carried bytes.
          if (i == y.end) return;  // does not match (end of buffer.)

          int end = (i < y.end ? i : y.end);
          t.assign(t.buf, start, end);

          t.trim();
          // the whole line is checked against the wildcard regex
          if (matchWildCardRegEx(t)) {
            if ((al.size() == 0 || !t.equals((Text) al.get(al.size() - 1))) &&
                t.length() > 0) {
              al.add(new Text(t, true));
            }
            if (al.size() >= maxResults) {
              LOGGER.warning("Wildcard search for \"" + wc.toString() + "\" exceeded " + 
                              maxResults + " results, truncating.");
              return;
            }
          }
        }
      }
      // The shift uses the byte under the key's last position, matched or not.
      j += mBmBc[c & 0xff];
    }
  }

  // ---------------------------------------------------------------------------

  private boolean matchWildCardRegEx(Text t) {
    if (!isValid()) return false;
    String ts = t.toString();
    // The line is matched as it is; the pattern quotes its literal pieces, so a bracket in the
    // text meets a literal bracket in the regex.
    Matcher m = mPattern.matcher(ts);

    if (m.find()) {
      return true;
    }
    return false;
  }

  // escapes braces and brackets so they are matched literally
  private String regify(String pattern) {
    StringBuffer result = new StringBuffer();
    char c;
    for (int i = 0; i < pattern.length(); i++) {
      c = pattern.charAt(i);
      if (c == '{' ||
         c == '}' ||
         c == '[' ||
         c == ']') {
        result.append("\\");
      }
      result.append(c);
    }
    return result.toString();
  }

}
