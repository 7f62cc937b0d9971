/*
 * Registers an exporter driver named "ics" once the class is loaded; createExporter passes the
 * descriptor, document iterator and progress listener to a new ICSExporter for each export.
 */
package st.ata.mc.exim.ics;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.util.AList;
import st.ata.util.AListIterator;

/**
 * The "ics" export: events written as an iCalendar file.
 */
public class ICSDriver implements ExImDriver {
  static {
    ExIm.registerDriver(new ICSDriver());
  }

  public String getName() {
    return "ics";
  }

  public Exporter createExporter(AList descriptor, AListIterator docs, ProtocolProgressListener l) {
    return new ICSExporter(descriptor, docs, l);
  }
}
