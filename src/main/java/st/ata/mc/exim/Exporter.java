package st.ata.mc.exim;

import st.ata.mc.appl.CancelListener;

// ============================================================
/**
 * Writes the documents out on its own thread; cancel() stops it.
 */
public interface Exporter extends Runnable, CancelListener {
  void run ();

  /**
   * Called from another thread while run() may still be writing.
   */
  void cancel ();
} // Exporter
