package st.ata.mc.exim.mbox;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.exim.ExIm;
import st.ata.mc.exim.ExImDriver;
import st.ata.mc.exim.Exporter;
import st.ata.util.AList;
import st.ata.util.AListIterator;

/**
 * The "mbox" export: a plain mbox file, or spam learning when the descriptor asks for it
 * ("spamfulearn" 1 for SpamFu, else a "spamorham" value for the external learner).
 */
public class MboxDriver implements ExImDriver {
  static {
    ExIm.registerDriver(new MboxDriver());
  }

  public String getName() {
    return "mbox";
  }

  public Exporter createExporter(AList descriptor, AListIterator docs, ProtocolProgressListener l) {
    // The type is checked first so getInt is only called on an int. This test comes first, so with
    // spamfulearn 1 any spamorham value is ignored.
    if (descriptor.getType("spamfulearn") == AList.T_INT && descriptor.getInt("spamfulearn") == 1) {
      return new SpamFuLearnExporter(descriptor, docs, l);
    }
    // Only a string spamorham selects the learner; a value of any other type falls through to a
    // plain mbox export.
    if (descriptor.getType("spamorham") == AList.T_STRING) {
      return new SALearnExporter(descriptor, docs, l);
    }
    return new MboxExporter(descriptor, docs, l);
  }
}
