/*
 * Implements Callback by forwarding calls to native code bound to a C++ object, whose pointer is
 * handed to the Peer base class. The static initializer loads the native library and calls initDll
 * once, when the class is first initialized, so native methods are linked before any instance
 * exists. interact alone is written in Java: it calls the native doInteract and turns a pending
 * thread interrupt into InterruptedException.
 */
package st.ata.mc.appl;

import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.Peer;

public class CallbackPeer extends Peer
  implements Callback
{
  static {
    // A set st.ata.mc.appl.dll is a full file path for System.load and takes precedence over the
    // debug switch; otherwise System.loadLibrary resolves applcbd or applcb through
    // java.library.path, choosing applcbd when st.ata.mc.appl.debugdll has any value.
    String dll = System.getProperty("st.ata.mc.appl.dll");
    if (dll == null) {
      if (System.getProperty("st.ata.mc.appl.debugdll") != null) {
        System.loadLibrary("applcbd");
      } else {
        System.loadLibrary("applcb");
      }
    } else {
      System.load(dll);
    }

    // initDll is itself native, so it must come after the load; if loading fails, the
    // UnsatisfiedLinkError makes class initialization fail.
    initDll();
  }

  public CallbackPeer(long cppPeerPointer)
  {
    super (cppPeerPointer);
  }

  private static native void initDll();
  public native void newOperation(Operation op);
  public native void done(Operation op);
  public native void cancelled(Operation op);
  public native void failed(Operation op, String reason);
  public native void authenticationFailed(Operation op, String detail);
  public native void error(Operation op, MailClientException mce);
  public native void reportMinorError(Operation op, String msg);
  public native void reportMajorStep(Operation op, String msg);
  public native void reportMajorStep(
      Operation op,
      String msg,
      String[] variableUnits,
      int[] variableMinimums,
      int[] variableMaximums);
  public native void reportMinorStep(Operation op, int[] variableValues);
  public native void updateQueryResults(Operation op, String[] docids, String[] summaries);
  public native void resetQueryCount(Operation op, String[] docids);
  public native void reportQueryCount(Operation op, String[] docids, int[] summaries);
  public native void reportPause(Operation op);
  public native void reportAccountConflict(Operation op, Account oldAccount, Account newAccount);
  public AList interact(Operation op, AList l)
    throws InterruptedException
  {
    AList result = doInteract(op, l);

    /*
     * An interrupt that arrived during the native call is reported
     * as an InterruptedException.
     */
    if (Thread.interrupted()) {
      // Thread.interrupted() also clears the flag, so the interrupt is passed on once as this
      // exception and the native result is dropped.
      throw new InterruptedException();
    }
    return result;
  }

  private native AList doInteract(Operation op, AList l);
  public native void reportDuplicateCount(Operation op, int count);
  public native void reportSaveDocID(Operation op, String contentType, String docid);
  public native void reportBusyInfo(Operation op, long start, int[] day, int[] begin, int[] end, boolean[] busy);
}
