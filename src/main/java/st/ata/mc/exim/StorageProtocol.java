package st.ata.mc.exim;

import st.ata.util.AList;
import st.ata.util.KT;

// ============================================================
/**
 * A mail source on a server (POP3, IMAP, RSS): connect, authenticate, list, fetch and delete.
 */
public interface StorageProtocol {

  /**
   * Ends the session; notification is what the OpNotifier returned for the problem.
   */
  public static class FatalProtocolException extends Exception {
    public final Object notification;

    public FatalProtocolException ( Object notification ) {
      // String.valueOf gives the message "null" for a null notification, so the constructor never
      // fails on it.
      super ( String.valueOf ( notification ) );
      this.notification = notification;
    }
  } // FatalProtocolException

  /**
   * Only the current message is lost.
   */
  public static class MinorProtocolException extends Exception {
    public final Object notification;

    public MinorProtocolException ( Object notification ) {
      super ( String.valueOf ( notification ) );
      this.notification = notification;
    }
  } // MinorProtocolException

  /**
   * One message on the server. Elements sort by sequence number.
   */
  public static class MessageListElement implements Comparable {
    public int seqNo;
    public String uid;
    public int size;
    /**
     * docid and extensionFlag are not set by the constructor and start at 0.
     */
    public long docid;
    public int extensionFlag;

    public MessageListElement ( int seqNo, String uid, int size ) {
      this.seqNo = seqNo;
      this.uid = uid;
      this.size = size;
    }

    /**
     * Only seqNo decides, so elements with equal seqNo compare equal whatever their uid; anything
     * but a MessageListElement throws ClassCastException.
     */
    public int compareTo ( Object o ) {
      int other = ( ( MessageListElement ) o ).seqNo;
      // Compares rather than subtracts, so large or negative sequence numbers cannot overflow the
      // result.
      return seqNo < other ? -1 : ( seqNo == other ? 0 : 1 );
    }

    public String toString () {
      return "MessageListElement: seqNo=" + seqNo + " uid=" + uid + " size=" + size;
    }
  } // MessageListElement

  void initializeExtraParams ( AList params );

  void connect ( String server, int port, boolean ssl, int timeout )
              throws KT.KillPendingException, FatalProtocolException;

  /**
   * Returns null on success, else the notification of the failure.
   */
  Object authenticate ( String username, String password, String mailbox )
              throws KT.KillPendingException, FatalProtocolException;

  String getMailBox ();

  MessageListElement [] getMessageList ()
              throws KT.KillPendingException, FatalProtocolException;

  Item getMessage ( MessageListElement me )
              throws KT.KillPendingException, FatalProtocolException, MinorProtocolException;

  void deleteMessage ( MessageListElement me )
              throws KT.KillPendingException, FatalProtocolException;

  /**
   * error is true when the session went wrong: nothing is committed on the server then.
   */
  void endSession ( boolean error );
} // StorageProtocol
