package st.ata.mc.exim;

import st.ata.util.ClosableIterator;

// ============================================================
/**
 * A source of items to import: a mail store, an address book or a calendar file.
 */
public interface DatastoreReader {

  /**
   * Ends the whole import; notification is what the OpNotifier returned for the problem.
   */
  public static class FatalReaderException extends Exception {
    public final Object notification;

    public FatalReaderException ( Object notification ) {
      // String.valueOf gives the message "null" for a null notification, so the constructor never
      // fails on it.
      super ( String.valueOf ( notification ) );
      this.notification = notification;
    }
  } // FatalReaderException

  /**
   * A short tag for the source, "eudora" for the Eudora reader.
   */
  String getDatastoreClient ();

  /**
   * The flags choose which kinds count; -1 means the count is not known in advance.
   */
  int getItemCount ( boolean messages, boolean cards, boolean events )
              throws FatalReaderException;

  long getItemBytes ( boolean messages, boolean cards, boolean events )
              throws FatalReaderException;

  Account [] getAccounts ();

  SmtpServer [] getSmtpServers ();

  ItemContainer [] getItemContainers ()
              throws FatalReaderException;

  ClosableIterator getItems ( boolean messages, boolean cards, boolean events )
              throws FatalReaderException;

  void close ();
} // DatastoreReader
