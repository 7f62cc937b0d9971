package st.ata.mc.exim;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;
import st.ata.util.AListIterator;

// ============================================================
/**
 * An export format. Each driver registers itself with ExIm from its static initializer.
 */
public interface ExImDriver {
  String getName ();

  /**
   * Creating does not start the export; the Exporter writes only when run() is called.
   */
  Exporter createExporter ( AList descriptor, AListIterator documents, ProtocolProgressListener l );
} // ExImDriver
