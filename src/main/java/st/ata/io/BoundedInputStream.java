package st.ata.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Reads at most a given number of bytes from an underlying stream.

    It remembers the size (n) of the input stream and just transfers
    as many bytes as indicated there. */



public class
 BoundedInputStream
extends
 java.io.InputStream
{
  public
  BoundedInputStream(
    InputStream in,
    int n,
    boolean close
  )
  {
    mIn = in;
    mLength = n;
    mCascadeClose= close;
  }

  // Read a single byte.
  public int
  read()
  throws IOException
  {
    if (mLength > 0) {
      --mLength;
      // The count drops even if the source is already at end and returns -1.
      return mIn.read();
    }
    else
      return -1;
  }

  // Read a buffer.
  public int
  read(byte[] buf, int start, int len)
  throws IOException
  {
    if (mLength > 0)
    {
      if (len > mLength)
        len = mLength;
      int nRead = mIn.read(buf, start, len);
      if (nRead > 0)
        mLength -= nRead;
      return nRead;
    }
    else
      return (len == 0) ? 0 : -1;
  }

  // Close, and skip remaining bytes.
  public void
  close()
  throws IOException
  {
    // In cascade mode the source is closed; otherwise the bytes left up to the limit are skipped
    // so the source sits just past this section.
    if (mCascadeClose)
    {
      mIn.close();
    }
    else
    {
      while (mLength > 0) {
        long skipped = mIn.skip(mLength);
        // A skip that makes no progress is taken as the source ending before the limit.
        if (skipped == 0) {
          throw new EOFException("Could not skip " + mLength + " bytes");
        }
        mLength -= skipped;
      }
    }
  }

  // Mark.
  public void
  mark(int readLimit)
  {
    mIn.mark(readLimit);
    // Saves the remaining count so reset() can restore it together with the source position.
    mMarkLength = mLength;
  }

  public boolean
  markSupported()
  {
    return mIn.markSupported();
  }

  // Reset
  public void
  reset()
  throws IOException
  {
    mIn.reset();
    mLength = mMarkLength;
  }

  public int
  available()
  throws IOException
  {
    int n = mIn.available();
    // Never reports more than the bytes left up to the limit.
    return n < mLength ? n : mLength;
  }

  // toString method
  public String
  toString()
  {
    return "Length=" + mLength + " " + mIn.toString();
  }

  private final InputStream mIn;
  private int mLength;
  private final boolean mCascadeClose;

  private int mMarkLength;
}
