package st.ata.mc.exim;

import st.ata.util.AList;
import st.ata.util.X;

// ============================================================
public class SaveDocumentManager {
  public static final String DOCTYPE_MESSAGE = "message/rfc822";

  /**
   * Only messages are saved this way; an unknown doctype fails.
   */
  public static SaveDocument create ( String doctype, AList params ) {
    // A null doctype is taken as a message.
    if ( doctype == null || DOCTYPE_MESSAGE.equals ( doctype ) ) {
      return new SaveMessageDocument ( params );
    } // if
    X.fail ( "Unknown save document type: " + doctype );
    // Reached only if X.fail returns; the caller then gets null.
    return null;
  } // create ()
} // SaveDocumentManager
