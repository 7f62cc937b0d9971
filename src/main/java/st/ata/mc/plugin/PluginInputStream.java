/*
 * Wraps a PluginOutputStream so that one thread can read the bytes another thread writes to it.
 * Every call is passed to the output stream, which holds the shared buffer and read position. The
 * main method pipes a source file through the pair: a reader thread prints each chunk, the main
 * thread writes 32-byte chunks, then closes the output to mark the end and joins the reader.
 */
package st.ata.mc.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import st.ata.util.FileUtil;

/**
 * InputStream reading the bytes written to a PluginOutputStream.
 *
 * Closing this stream interrupts the thread that opened the output stream,
 * after which further writes are ignored.
 */

public class PluginInputStream extends InputStream
{
  private final PluginOutputStream mos;

  public PluginInputStream(PluginOutputStream os) { mos = os; }

  public int read()                                   { return mos.read(); }
  public int read(byte[] b, int off, int len)         { return mos.read(b, off, len); }
  /**
   * inputClosed only interrupts a thread if open() was called on the output stream beforehand.
   */
  public void close() throws IOException              { mos.inputClosed();
  }
  public boolean markSupported()                      { return false; }
  public int available()                              { return mos.available(); }

  public static void main(String[] args) throws Exception {
    File f = new File("./st/ata/mc/plugin/PluginInputStream.java");
    InputStream fis = FileUtil.createFileInputStream(f);
    final PluginOutputStream os = new PluginOutputStream();
    final PluginInputStream is = new PluginInputStream(os);
    Thread th = new Thread() {
      public void run() {
        byte[] c = new byte[32];
        int x;
        // A read gives -1 once the output is closed and every written byte has been consumed.
        while ((x = is.read(c, 0, c.length)) != -1) {
          System.out.print(new String(c, 0, x));
        }
      }
    };
    th.start();
    byte[] b = new byte[32];
    int x;
    while ((x = fis.read(b, 0, b.length)) != -1) {
      os.write(b, 0, x);
      Thread.yield();
    }
    System.out.println("!!!Finished!!!");
    // Setting the closed flag and notifying wakes a reader waiting on the empty buffer so it can
    // return -1.
    os.close();
    th.join();
  }
}
