package st.ata.mc.exim.vcf;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.util.AList;
import st.ata.util.AListIterator;

/**
 * The "vcf" export: contacts written as vCards (or as the "export-format" says).
 */
public class VCFDriver implements ExImDriver {
  static {
    // The driver is registered as soon as this class is loaded.
    ExIm.registerDriver(new VCFDriver());
  }

  public String getName() {
    return "vcf";
  }

  public Exporter createExporter(AList descriptor, AListIterator docs, ProtocolProgressListener l) {
    // The descriptor is handed on as it is; this driver does not choose between formats.
    return new VCFExporter(descriptor, docs, l);
  }
}
