package st.ata.io;

import java.io.IOException;
import java.io.InputStream;

import st.ata.util.X;

/**
 * Buffers input from another InputStream.
 */
public class FilterBufferedInputStream extends ExposedBufferedInputStream
{
  /** Delegate stream */
  private final InputStream   mDelegate;
  
  /** Default buffer size */
  private static final int DEFAULT_BUFFER_SIZE = 1024;
  
  /**
   * Construct a filtering buffered input stream. 
   * @param other Delegate stream.
   */
  public FilterBufferedInputStream(final InputStream other) {
    this(other, DEFAULT_BUFFER_SIZE);
  }
  
  /**
   * Construct a filtering and buffered input stream.
   * @param other     Delegate stream
   * @param bufsize   Buffer size
   */
  public FilterBufferedInputStream(final InputStream other, final int bufsize) {
    X.checkargs(0 < bufsize);
    X.checkargs(other != null);
    mDelegate = other;
    buf = new byte[bufsize];
    end = 0;
    start = 0;
    pos = 0;
  }

  @Override
  public int available() throws IOException {
    // Buffered bytes plus whatever the delegate reports as readable without blocking.
    return bytesRemaining() +  mDelegate.available();
  }
  
  @Override
  protected boolean fill() throws IOException {
    // Refill is only valid after all buffered bytes are consumed; earlier calls would lose data.
    assert(pos == end) : "pos:" + pos + " end:" + end;
    start = pos = 0;
    end = mDelegate.read(buf);
    // A negative read means end of input; end is reset to 0 so the buffer reads as empty.
    if (end < 0) {
      end = 0;
      return false;
    } else {
      return true;
    }
  }
  
  @Override
  public void close() throws IOException {
    mDelegate.close();
    end = start = pos = 0;
  }
}
