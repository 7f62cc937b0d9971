package st.ata.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import st.ata.util.FileUtil;

public class Base64Encoder
{

  /**
   * Encode the contents of inf using Base64 encoding and writes the
   * result onto outf.
   *
   * @param inf  file whose contents will be encoded
   * @param outf file containing the encoded data
   */
  public static void encode (File inf, File outf)
    throws IOException
  {
    FileInputStream fis = FileUtil.createFileInputStream (inf);
    FileOutputStream fos = FileUtil.createFileOutputStream (outf);

    try
    {
      encode (fis, fos);
    }
    finally
    {
      try
      {
        fis.close();
      }
      catch (IOException ioex)
      {
      }
      try
      {
        fos.close();
      }
      catch (IOException ioex)
      {
      }
    }
  }

  /**
   * Encode the content of the input stream using Base64 encoding and
   * write the result onto the output stream. Lines are terminated with
   * Windows line separators.
   *
   * @param is  {@link InputStream} containing the raw content
   * @param os  {@link OutputStream} where the encoded output is written to
   */
  public static void encode (InputStream is, OutputStream os) throws IOException
  {
    encode (is, os, CRLF);
  }

  /**
   * Encode the content of the input stream using Base64 encoding and
   * write the result onto the output stream. Lines are terminated with
   * using the passed in line separator.
   *
   * @param is  {@link InputStream} containing the raw content
   * @param os  {@link OutputStream} where the encoded output is written to
   * @param lineseparator  {@link String} defining the line separator character
   */
  public static void encode (InputStream is, OutputStream os, String lineseparator)
    throws IOException
  {
    // Uses the platform default charset to turn the separator into bytes.
    byte[] separator = lineseparator.getBytes();
    BufferedInputStream bis = new BufferedInputStream (is);
    boolean lineTerminationNeeded = false;

    // The input buffer needs to be aligned with the three byte we process
    // in one step. We also process the input stream in a stream where
    // possible thus having two buffers is necessary.
    byte[] inBuf = new byte[ENCODE_BUFFER_SIZE];
    byte[] outBuf = new byte[ENCODE_BUFFER_SIZE];

    int inBytes = 0;
    int outBytes = 0;
    // current position of the input data to be encoded
    int pos = 0;
    // Keep track of how many chunks we put into one line.
    int chunks = 0;

    while (true)
    {
      // Fewer than three bytes remain unencoded, so the leftover bytes move to the front of the
      // buffer and the rest is refilled from the stream.
      if (inBytes - pos < 3)
      {
        // Shift the contents of the input buffer to the left and refill
        // with new data from the stream.
        System.arraycopy (inBuf, pos, inBuf, 0, inBytes - pos);
        inBytes = inBytes - pos;
        pos = 0;
        int newRead = 0;
        while (inBytes < 3 && newRead != -1)
        {
          newRead = bis.read (inBuf, inBytes, ENCODE_BUFFER_SIZE - inBytes);
          if (newRead != -1)
            inBytes += newRead;
        }

        // Still under three bytes after a refill means the stream is at its end: encode the tail,
        // pad it and return. Empty input writes nothing, not even a separator.
        if (inBytes < 3)
        {
          // Write out what has been encoded so far before the final bytes.
          os.write (outBuf, 0, outBytes);
          outBytes = 0;

          // We have less than three bytes remaining - these are the last
          // bytes if any and we should padd the last bytes depending on
          // the number of bytes at hand.

          if (chunks == 15)
          {
            outBytes = writeBytes (outBuf, separator, outBytes);
            lineTerminationNeeded = false;
            chunks = 0;
          }
          if (inBytes == 1)
          {
            // We have to padd the last bytes in order to produce a
            // value in output.
            inBuf[1] = 0;

            outBuf[outBytes++] = ALPHABET[(inBuf[0] & 0XFF) >> 2];
            outBuf[outBytes++] =
              ALPHABET[((inBuf[0] & 0XFF) << 4) & 0X30 | ((inBuf[1] & 0XFF) >> 4)];
            outBuf[outBytes++] = '=';
            outBuf[outBytes++] = '=';
            lineTerminationNeeded = true;
          }
          else if (inBytes == 2)
          {
            // We have to padd the last bytes here.
            inBuf[2] = 0;

            outBuf[outBytes++] = ALPHABET[(inBuf[0] & 0XFF) >> 2];
            outBuf[outBytes++] =
              ALPHABET[((inBuf[0] & 0XFF) << 4) & 0X30 | ((inBuf[1] & 0XFF) >> 4)];
            outBuf[outBytes++] =
              ALPHABET[((inBuf[1] & 0XFF) << 2) & 0X3C | ((inBuf[2] & 0XFF) >> 6)];
            outBuf[outBytes++] = '=';
            lineTerminationNeeded = true;
          }
          if (lineTerminationNeeded)
          {
            outBytes = writeBytes (outBuf, separator, outBytes);
            lineTerminationNeeded = false;
          }
          os.write (outBuf, 0, outBytes);
          return;
        }
      }

      // Flushes before the output buffer could hold no more four-character groups.
      if (outBytes > ENCODE_BUFFER_SIZE - 4)
      {
        os.write (outBuf, 0, outBytes);
        outBytes = 0;
      }

      // Process the input buffer in chunks of three bytes until it is
      // exhausted or the output buffer is full.
      while ((pos + 3 <= inBytes))
      {
        if (chunks == 15)
        {
          // The space check assumes a two-byte separator, as with CRLF; a longer separator is not
          // accounted for here.
          if (outBytes + 2 > ENCODE_BUFFER_SIZE)
            break;
          outBytes = writeBytes (outBuf, separator, outBytes);
          lineTerminationNeeded = false;
          chunks = 0;
        }

        // On a full buffer the loop breaks; the outer loop flushes the output and carries on from
        // pos.
        if (outBytes + 4 > ENCODE_BUFFER_SIZE)
          break;

        // Each 3 input bytes become four 6-bit indices, e.g. "Man" (0x4D 0x61 0x6E) gives 19, 22,
        // 5, 46, which encode as "TWFu".
        outBuf[outBytes++] = ALPHABET[(inBuf[pos] & 0XFF) >> 2];
        outBuf[outBytes++] =
          ALPHABET[((inBuf[pos] & 0XFF) << 4) & 0X30 | ((inBuf[pos + 1] & 0XFF) >> 4)];
        outBuf[outBytes++] =
          ALPHABET[((inBuf[pos + 1] & 0XFF) << 2) & 0X3C | ((inBuf[pos + 2] & 0XFF) >> 6)];
        outBuf[outBytes++] = ALPHABET[(inBuf[pos + 2] & 0XFF) & 0X3f];

        lineTerminationNeeded = true;
        pos += 3;
        chunks++;
      }
    }
  }

  /**
   * Encode the contents of in using Base64 encoding and return the value.
   */
  static byte[] encode (byte[] in)
  {
    return encode (in, 0, in.length);
  }

  /**
   * Encode the contents of the in byte array starting at start and continuing
   * for len bytes using Base64 encoding and return the value.
   */
  public static byte[]
  encode (final byte[] in, final int start, final int length)
  {
    // The Base64 value of three bytes is four bytes long.
    // We round up to the next multiple of four.
    int outlen = ((length + 2) / 3) * 4;
    byte[] result = new byte[outlen];

    int ipos= start;
    int end= start + length;
    int opos= 0;

    while (ipos + 3 <= end)
    {
      result[opos++] =
        ALPHABET[(in[ipos] & 0XFF) >> 2];
      result[opos++] =
        ALPHABET[((in[ipos] & 0XFF) << 4) & 0X30 | ((in[ipos + 1] & 0XFF) >> 4)];
      result[opos++] =
        ALPHABET[((in[ipos + 1] & 0XFF) << 2) & 0X3C | ((in[ipos + 2] & 0XFF) >> 6)];
      result[opos++] =
        ALPHABET[(in[ipos + 2] & 0XFF) & 0X3f];
      ipos += 3;
    }

    if (ipos != end)
    {
      // We have two cases: 1) we have one byte left 2) we have two bytes left
      // In either case we have to produce the base64 value and complete it
      // with '=' characters if necessary. Both these cases are executed
      // once only and handled here.
      result[opos++] = ALPHABET[(in[ipos] & 0XFF) >> 2];
      // Two bytes left: three characters and one '='. One byte left: two characters and "==".
      if (ipos + 1 != end)
      {
        result[opos++] = 
          ALPHABET[((in[ipos] & 0XFF) << 4) & 0X30 | ((in[ipos + 1] & 0XFF) >> 4)];
        result[opos++] = ALPHABET[((in[ipos + 1] & 0XFF) << 2) & 0X3C];
        result[opos++] = '=';
      }
      else
      {
        result[opos++] = ALPHABET[((in[ipos] & 0XFF) << 4) & 0X30];
        result[opos++] = '=';
        result[opos++] = '=';
      }
    }
    assert (opos == result.length);
    return result;
  }

  /**
   * Helper method to write the passed in byte values starting at
   * index pos.
   *
   * @param buf  byte array to write to
   * @param val  byte array to copy the values from
   * @param pos  position the copy operation starts in the <code>buf</code>
   *             array
   *
   * @return int the new position in the <code>buf</code> array.
   */
  private static int
  writeBytes (byte[] buf, byte[] val, int pos)
  {
    System.arraycopy (val, 0, buf, pos, val.length);
    return pos + val.length;
  }

  /** A global constant set to "\r\n" - windows (dos style) line endings */
  private static final String CRLF = "\r\n";
  /** The conversion table to map binary to Base64 values */
  private static byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                                          .getBytes();
  /** The size of the buffer for reading in values from an inputstream */
  private static final int ENCODE_BUFFER_SIZE = 8 * 1024;
}
