/*
 * Writes single mail header lines: an ASCII name, ": ", and a value. The value is either raw ASCII
 * or RFC 2047 base64 encoded words in ISO-8859-1 or UTF-8, folded at spaces toward 78 bytes with
 * eight-space continuation lines. writeHeader picks the charset and does the folding, while encode
 * splits long values into several encoded words.
 */
package st.ata.mc.exim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.logging.Logger;

import st.ata.io.Base64Encoder;

public class SaveDocumentUtils {
  public final static int BYTES_PER_LINE = 78;
  public final static byte[] SPACES = "        ".getBytes(); // 8 spaces
  protected static final byte[] COLON = ": ".getBytes();
  protected static final byte[] CRLF = "\r\n".getBytes();
  private static final Logger LOGGER = Logger.getLogger(SaveDocumentUtils.class.getName());
  private static CharsetEncoder mAsciiEncoder = Charset.forName("US-ASCII").newEncoder();
  private static CharsetEncoder mISO8859_1Encoder = Charset.forName("ISO-8859-1").newEncoder();
  private static CharsetEncoder mUTF8Encoder = Charset.forName("UTF-8").newEncoder();

  /**
   * Each chunk becomes "=?charset?B?...?= ", and its trailing space gives writeHeader a place to
   * fold. maxChars keeps a word within a line: for UTF-8, 78-3-10-3 = 62, then 62*3/4 = 46, and
   * 46/3.0 gives 15 chars; for ISO-8859-1 the steps give 57, 42 and 42 chars. A long value breaks
   * at the last whitespace at or before index maxChars, and that char is dropped; with none past
   * index 0, the rest goes into one word of any length.
   */
  private static byte[] encode(CharsetEncoder e, String name, String value) throws IOException {
    value = value.trim();
    byte[] pre = ("=?" + name + "?B?").getBytes();
    byte[] post = "?= ".getBytes();
    int avail = SaveDocumentUtils.BYTES_PER_LINE - 3 /*folding, crlf*/ - pre.length - post.length;
    int maxChars = (int)((avail * 3 / 4) / e.maxBytesPerChar());
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    do {
      String toEncode;
      if (value.length() > maxChars) {
        int p = maxChars;
        for (; p >= 0 && (!Character.isWhitespace(value.charAt(p))); p--) {}
        if (p > 0) {
          toEncode = value.substring(0, p);
          value = value.substring(p + 1);
        } else {
          toEncode = value;
          value = null;
        }
      } else {
        toEncode = value;
        value = null;
      }
      CharBuffer cb = CharBuffer.wrap(toEncode);
      ByteBuffer bb = e.encode(cb);
      bos.write(pre);
      bos.write(Base64Encoder.encode(bb.array(), 0, bb.limit()));
      bos.write(post);
    } while (value != null);
    return bos.toByteArray();
  }

  // synchronized because the encoders are shared static state
  public static synchronized void writeHeader(OutputStream out, String hname, String hvalue) throws IOException {
    if (mAsciiEncoder.canEncode(hname)) {

      ByteBuffer bb = mAsciiEncoder.encode(CharBuffer.wrap(hname));
      mAsciiEncoder.reset();
      byte[] name = new byte[bb.limit()];
      System.arraycopy(bb.array(), 0, name, 0, name.length);

      byte[] value;
      if (mAsciiEncoder.canEncode(hvalue)) {
        ByteBuffer bb1 = mAsciiEncoder.encode(CharBuffer.wrap(hvalue));
        mAsciiEncoder.reset();
        value = new byte[bb1.limit()];
        System.arraycopy(bb1.array(), 0, value, 0, value.length);
      } else if (mISO8859_1Encoder.canEncode(hvalue)) {
        value = encode(mISO8859_1Encoder, "ISO-8859-1", hvalue);
        mISO8859_1Encoder.reset();
      } else {
        value = encode(mUTF8Encoder, "UTF-8", hvalue);
        mUTF8Encoder.reset();
      }
      // A name over 498 bytes is rejected before anything is written.
      if (name.length > 498) {
        String emsg = "header name too long: " + hname;
        LOGGER.warning(emsg);
        throw new RuntimeException(emsg);
      }
      out.write(name);
      out.write(COLON);
      int written = name.length + COLON.length;
      int toWrite = value.length;
      int pos = 0;
      // Normally 78. If the name and ": " take 76 bytes or more, the limit becomes 2 * written +
      // 2: an 80-byte name gives written 82 and a limit of 166.
      int effective_BYTES_PER_LINE = (BYTES_PER_LINE > written + 2 ? BYTES_PER_LINE : 2 * written + 2);
      // fold the value at spaces so that lines stay within the limit
      while (written + toWrite > effective_BYTES_PER_LINE) {
        // i starts at the byte that would sit at the limit and scans back toward pos for a space;
        // failing that, it scans forward from one past the limit. The space found starts the next
        // line after CRLF and eight spaces, so written restarts at 8. With no space at all, the
        // rest stays on one line.
        int i = pos + effective_BYTES_PER_LINE - written;
        for (; i > pos && value[i] != ' '; i--) {}
        if (i == pos) {
          for (i = pos + (effective_BYTES_PER_LINE - written) + 1; i < value.length && value[i] != ' '; i++) {}
        }
        if (i < value.length && i >= 0 && value[i] == ' ') {
          out.write(value, pos, i - pos);
          out.write(SaveDocumentUtils.CRLF);
          toWrite = value.length - (pos = i);
          out.write(SPACES);
          written = SPACES.length;
        } else {
          break; // no space even beyond the limit
        }
      }
      // Counts how far the last line runs past 998 bytes, which is only logged. In the log, values
      // over 60 chars appear as their first 25 chars, "[...]" and their last 25 chars.
      int beyondLineLimit = value.length - pos - (998 - written);
      if (beyondLineLimit > 0) {
        // log
        String valString = new String(value);
        if (valString.length() > 60) // 2 * cut + 10
          valString = valString.substring(0, 25) + "[...]" + valString.substring(valString.length() - 25);
        LOGGER.warning("rfc822 required line length exceeded by " + beyondLineLimit + " bytes by header " + new String(name) + ":" + valString);
      }
      out.write(value, pos, value.length - pos);
      out.write(SaveDocumentUtils.CRLF);
    } else {
      String emsg = "Cannot encode header name: " + hname;
      LOGGER.warning(emsg);
      throw new RuntimeException(emsg);
    }
  }
}
