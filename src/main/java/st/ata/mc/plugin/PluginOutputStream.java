/*
 * Turns ByteArrayOutputStream into an in-memory pipe between a writer and a reader thread. Writes
 * append to the inherited buf and count, and reads advance mPos through the same array. All
 * methods that touch the buffer, except inputClosed, are synchronized on the stream. A reader that
 * finds no unread bytes waits for the notify sent by a write or by close. Once more than 5K has
 * been consumed, the consumed prefix is dropped.
 */
package st.ata.mc.plugin;

import java.io.ByteArrayOutputStream;

public class PluginOutputStream extends ByteArrayOutputStream
{
  public static final int SIZE_1K = 1024;

  private static final int PRUNE_LIMIT = SIZE_1K * 5;
  private static final int WRITE_LIMIT = SIZE_1K * 5;
  /**
   * Set by open(); once this thread is interrupted, every write is silently dropped.
   */
  private Thread mThread;
  private boolean mOutputClosed = false;
  /**
   * Index of the next unread byte in buf; bytes before it are consumed, so 0 <= mPos <= count.
   */
  private int mPos = 0;

  public PluginOutputStream() { }

  public void open() {
    mThread = Thread.currentThread();
  }
 
  public synchronized int read() {
    try {
      if (mPos >= count && mOutputClosed) {
        return -1;
      }

      if (willReadBlock()) {
        try {
          // Waits once; if close was the wakeup and nothing is left, the read reports end of
          // stream.
          wait();
          if (isEOR()) {
            return -1;
          }
        } catch (InterruptedException ie) {
        }
      }

      return buf[mPos++] & 0xff;
    } finally {
      prune();
    }
  }

  public synchronized int read(byte[] b, int off, int len) {
    if (b == null) {
      throw new NullPointerException();
    } else if (off < 0 || off > b.length || len < 0 ||
               (off + len) > b.length || (off + len) < 0) {
      throw new IndexOutOfBoundsException();
    }

    if (mPos >= count && mOutputClosed) {
      return -1;
    }

    if (willReadBlock()) {
      try {
        wait();
        if (isEOR()) {
          return -1;
        }
      } catch (InterruptedException ie) {
      }
    }

    // A request larger than what is unread is cut down, e.g. 10 unread bytes and len 32 copies 10.
    if (mPos + len > count) {
      len = available();
    }

    if (len <= 0) {
      return 0;
    }

    System.arraycopy(buf, mPos, b, off, len);
    mPos += len;
    prune();
    return len;
  }


  public synchronized void write(int b) {
    if ((mThread != null && mThread.isInterrupted()) || mOutputClosed) return;
    // Checked before the append, because afterwards count has grown and the reader no longer looks
    // blocked.
    boolean notify = willReadBlock();
    super.write(b);
    if (notify) notify();
  }

  public synchronized void write(byte[] b, int off, int len) {
    if ((mThread != null && mThread.isInterrupted()) || mOutputClosed) return;

    boolean notify = willReadBlock();
    super.write(b, off, len);
    if (notify) notify();
  }

  public void inputClosed() {
    if (mThread != null) mThread.interrupt();
  }

  public synchronized void close() {
    mOutputClosed = true;
    notify();
  }

  public synchronized int available() {
    return count - mPos;
  }

  private boolean willReadBlock() {
    return mPos >= count && !mOutputClosed;
  }

  private boolean willWriteBlock() {
    return available() > WRITE_LIMIT;
  }

  private boolean isEOR() {
    return mPos >= count && mOutputClosed;
  }

  /**
   * Example: mPos 6000, count 7000 and buf.length 8192 give a 2192-byte array holding the 1000
   * unread bytes at index 0, with count 1000 and mPos 0.
   */
  private void prune() {
    if (mPos >= PRUNE_LIMIT) {
      // prune & rewind the buffer
      byte[] newbuf = new byte[buf.length - mPos];
      System.arraycopy(buf, mPos, newbuf, 0, count - mPos);
      buf = newbuf;
      count -= mPos;
      mPos = 0;
    }
  }
}
