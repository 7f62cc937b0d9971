/*
 * Declares a page file that is also a transactional resource. Callers allocate and free pages by
 * long pid, check page buffers out, keep a root pid, and drive a transaction through begin,
 * prepare, commit, flush and restart.
 */
package st.ata.diskstorage.pagefile;

import java.io.PrintWriter;

import st.ata.diskstorage.pagefile.buddyallocator.PageBufferImpl;
import st.ata.mc.repository.TransactionalResource;

public
interface
 PageFile
extends
 TransactionalResource
{
  long
  getRoot()
  ;

  void
  setRoot(
    long apRootPid
  )
  ;

  PageBuffer
  alloc(
    int aiNumMin1KPages
  )
  ;

  void
  free(
    long alPid
  )
  ;

  PageBuffer
  checkOut(
    long alPid,
    int aiType
  )
  ;

  boolean
  isInWriteThrough()
  ;

  boolean
  isRestarted()
  ;
  boolean
  isOpen()
  ;
  void
  close()
  ;

  void
  beginTransaction(boolean writeThrough)
  ;

  void
  restart(
    int aiLockPageIntervalMillis
  )
  ;

  void
  recoveryRestart(
    boolean writeThrough
  )
  ;

  void
  prepare(
    int aiLockPageIntervalMillis
  )
  ;

  boolean
  prepared()
  ;

  void
  flush()
  ;
  void
  zCheck()
  ;

  void
  commit()
  ;

  void
  zDump(PrintWriter apWriter)
  ;

  static final int READ = 0;
  static final int WRITE = 1;

  static final int CHECKIN = 0;
  static final int EVICT = 1;
  /**
   * Returns the buddy allocator's concrete buffer type, not the PageBuffer interface; abZeroOut
   * asks for cleared contents.
   */
  PageBufferImpl getBuffer(int aiLen, boolean abZeroOut);

}
