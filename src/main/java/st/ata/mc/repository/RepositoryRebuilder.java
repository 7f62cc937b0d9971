/*
 * Rebuilds a mail data store by driving a set of resource rebuilders (document, tag, summary,
 * address and, unless excluded, index) into a fresh page file under a rebuild subdirectory, then
 * swapping the rebuilt page files into the store. doAction runs the phases in a fixed order
 * (create, begin transaction, consolidate, feed every document chunk through addDoc and flush,
 * compress, prepare, commit, transfer), looping over the rebuilders array in slot order for each
 * phase. A small rebuild record file persists the phase (NEW, OPENED, PREPARED, COMMITTED) and a
 * vid, so recover can abort, finish committing or re-run the transfer after a crash. getChecker
 * builds a separate cancelable task that checks the store's version and each manager without
 * rebuilding.
 */
package st.ata.mc.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.diskstorage.pagefile.PageFile;
import st.ata.io.FileUtils;
import st.ata.mc.appl.CancelListener;
import st.ata.mc.appl.CancelableRunnable;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.util.FileUtil;
import st.ata.util.X;

/**
 * Runs as a cancelable task: doAction is the rebuild body, while recover is called on its own to
 * settle a rebuild left behind by an earlier run.
 */
public class RepositoryRebuilder extends CancelableRunnable implements RepositoryImplConst {

     private static Logger LOGGER =
          Logger.getLogger(RepositoryRebuilder.class.getName());

     /**
      * Subdirectory of the data store that receives the rebuilt page file; abort and transfer
      * delete it when they finish.
      */
     private final static String REBUILD_DIR = "rebuild";
     private final static String PAGEFILE_DATA = "pagefile.data";
     private final static String PAGEFILE_LOG = "pagefile.log";
     /**
      * Suffix for the copies of the old page files that are kept while the rebuilt ones are
      * renamed into place.
      */
     private final static String BACKUP_EXTN = ".bak";

     // Root pid keys, indexed by rebuilder.
     private final static String[] KEYS = {
          "documentmgr.DocumentPageFile",
          "tagmgr.Tagdex",
          "summarymgr.SummaryManager.v2",
          "addressmgr.AddressManager",
          "indexmgr.IndexManager"
     };

     /**
      * When true, the rebuilders array has 4 slots and no index manager rebuilder is made; because
      * IM_REBUILDER is the last slot, every loop over the array still lines up slot i with
      * KEYS[i].
      */
     private static boolean EXCLUDE_IM = false;

     // Rebuild record states
     private final static byte NEW = 1;
     private final static byte OPENED = 2;
     private final static byte PREPARED = 3;
     private final static byte COMMITTED = 4;

     /**
      * Offsets of the magic number, vid and state inside the 16-byte rebuild record that the
      * static writeRBCommitRecord builds and readVid and readState read back.
      */
     private final static int MAG_POS = 0;
     private final static int VID_POS = 8;
     private final static int STATE_POS = 12;

     /**
      * Slot of each rebuilder in mResourceRebuilders; the order matches KEYS, so create stores and
      * beginTransaction fetches a rebuilder's root pid under KEYS[i].
      */
     private final static int DM_REBUILDER = 0;
     private final static int TM_REBUILDER = 1;
     private final static int SM_REBUILDER = 2;
     private final static int AM_REBUILDER = 3;
     private final static int IM_REBUILDER = 4;

     /**
      * Must head every rebuild record; readVid rejects a record whose first field differs by
      * throwing DataCorruptionException.
      */
     private final static long RREC_MAGIC = 6586714810994307329L;

     /**
      * Rebuild record and its temporary twin in the data store root; the record is written to
      * FNAME_RTMP first and then renamed over FNAME_RREC.
      */
     final static String FNAME_RTMP = "mail.rt";
     final static String FNAME_RREC = "mail.rr";

     /**
      * Current rebuild phase, one of NEW through COMMITTED; it is written into the rebuild record
      * each time it advances, and recover switches on the persisted value.
      */
     private byte mState;

     private final File mRepositoryDir;
     private final File mRebuildDir;
     /**
      * Filled by initRebuilders, not by the constructor; until then every slot is null.
      */
     private final Rebuilder[] mResourceRebuilders;
     private final ProtocolProgressListener mPPL;
     private final RebuilderFactory mRebuilderFactory;

     /**
      * Throws MailClientException from validateDataStoreDir if the path is missing, not a
      * directory, or not both readable and writable; nothing is created on disk here, and the
      * rebuild directory is only computed.
      */
     public RepositoryRebuilder(String dataStoreStr,
                                ProtocolProgressListener ppl,
                                RebuilderFactory rebuilderFactory) {
          super(ppl);
          mRebuilderFactory = rebuilderFactory;
          mPPL = ppl;
          mRepositoryDir = new File(dataStoreStr);
          validateDataStoreDir(mRepositoryDir);
          mRebuildDir = new File(mRepositoryDir, REBUILD_DIR);
          // The array length follows EXCLUDE_IM so that every per-rebuilder loop covers exactly
          // the rebuilders that initRebuilders creates.
          if (!EXCLUDE_IM) {
               mResourceRebuilders = new Rebuilder[5];
          } else {
               mResourceRebuilders = new Rebuilder[4];
          }
          mState = NEW;
     }

     /**
      * Directory validation
      */
     private static void validateDataStoreDir(File repositoryDir) {
          if (!repositoryDir.exists()) {
               throw new MailClientException(0,
                                             "Data store " +
                                             repositoryDir.getPath() +
                                             " doesn't exist.");
          }
          if (!repositoryDir.isDirectory()) {
               throw new MailClientException(0,
                                             "Data store " +
                                             repositoryDir.getPath() +
                                             " not a directory.");
          }
          if (!repositoryDir.canRead()) {
               throw new MailClientException(0,
                                             "Data store " +
                                             repositoryDir.getPath() +
                                             " not readable.");
          }
          if (!repositoryDir.canWrite()) {
               throw new MailClientException(0,
                                             "Data store " +
                                             repositoryDir.getPath() +
                                             " not writeable.");
          }
     }

     /**
      * The rebuild record advances only after each phase's work is done: NEW is written before any
      * rebuilder exists, OPENED after the rebuilt page file is created, PREPARED after every
      * rebuilder and the page file have prepared, and COMMITTED after both have committed. Any
      * failure before transfer closes the master page file, aborts the rebuilders (deleting the
      * rebuild dir and the record) and rethrows.
      */
     protected void doAction() throws InterruptedException {

          LOGGER.log(Level.INFO,
                     "Starting rebuild in " + mRebuildDir);

          // Declared outside the try so the catch blocks and the finally can tell whether each one
          // was created.
          RepositoryLock lock = null;
          MasterPageFile rebuiltMasterPageFile = null;

          try {

               X.testFailure(RepositoryRebuilder.class.getName() + ".doaction.failure.runtime");

               // Create rebuild directory if not present
               if (!mRebuildDir.exists()) {
                    // mkdir creates only the last level, which is enough because
                    // validateDataStoreDir has already shown that the data store exists.
                    boolean created = mRebuildDir.mkdir();
                    X.check(created);
               }

               // Lock data store
               lock = new RepositoryLock(mRepositoryDir);

               // Open a pagefile in the rebuilt directory
               rebuiltMasterPageFile = new MasterPageFile(mRebuildDir);

               // write intent to rebuild record
               writeRBCommitRecord(0);

               // Initialize resource rebuilders
               initRebuilders();

               // Must come after initRebuilders, because determineVid asks the tag manager
               // rebuilder for its last known good vid.
               int vid = determineVid();

               // Between beginCreate and commitCreate, each rebuilder creates its root structure
               // and its pid is stored under its key.
               rebuiltMasterPageFile.beginCreate(mRebuildDir, vid);
               PageFile rebuiltPageFile = rebuiltMasterPageFile.mPageFile;
               create(rebuiltMasterPageFile);
               rebuiltMasterPageFile.commitCreate(vid);

               // write new state to rebuild record
               mState = OPENED;
               // From here on a crash leaves state OPENED, which recover handles by aborting; the
               // vid slot holds 0 until PREPARED.
               writeRBCommitRecord(0);

               // Begin a transaction on the rebuilt pagefile
               rebuiltPageFile.beginTransaction(true);

               // Begin transactions in all rebuilders
               beginTransaction(rebuiltMasterPageFile, vid);

               // Let all rebuilders know we're consolidating.
               consolidate();

               // Get doc chunks from document manager and process them
               // through the other rebuilders.
               DocumentManagerRebuilder dReb =
                    (DocumentManagerRebuilder)mResourceRebuilders[DM_REBUILDER];
               DocPlusIterator iter = null;
               // Each chunk comes from the document manager rebuilder, and every document in it is
               // sent to all rebuilders, including the document manager rebuilder itself in slot
               // 0.
               while ( (iter = dReb.nextChunk()) != null) {
                    reportMajorStep("Processing document chunk ... " + iter);
                    try {
                         while (true) {
                              // A null document ends the current chunk.
                              DocPlus docPlus = iter.nextDoc();
                              if (docPlus == null) {
                                   break;
                              }
                              try {
                                   addDoc(docPlus);
                              } finally {
                                   // Closed in finally so the document is released even when
                                   // addDoc throws.
                                   docPlus.close();
                              }
                         }

                         // Flush everybody.
                         ++vid;
                         // Each flushed chunk gets its own vid; for example, starting from vid 5
                         // with three chunks, the flushes use 6, 7 and 8, and prepare then uses 9.
                         flush(vid, rebuiltPageFile);
                    } finally {
                         // The iterator is closed even if a document or a flush fails, before the
                         // outer catch aborts.
                         iter.close();
                    }
               }

               // Let all the rebuilders know we're compressing.
               compress();

               // Let everybody know we're preparing.
               ++vid;
               // Rebuilders prepare before the page file, and the PREPARED record is written only
               // after both, so recover never sees PREPARED while a part is still unprepared.
               prepare(vid);
               rebuiltPageFile.prepare(vid);

               // write new state to rebuild record
               mState = PREPARED;
               // The vid written here is the one transfer puts into the commit record, whether
               // transfer runs now or later from recover.
               writeRBCommitRecord(vid);

               // Commit the rebuilders and the pagefile
               commit();
               // Rebuilders commit before the page file, and neither step checks for interruption.
               rebuiltPageFile.commit();

               // write new state to rebuild record
               mState = COMMITTED;
               // Once COMMITTED is on disk, recover only re-runs transfer.
               writeRBCommitRecord(vid);

               // The master page file is closed before transfer renames its files.
               rebuiltMasterPageFile.close();

               // Transfer the prepared files to where they belong.
               try {
                    // A transfer failure is reported as fatal but not rethrown; transfer deletes
                    // the rebuild record only at its very end, so the COMMITTED record normally
                    // stays in place for recover to re-run the transfer.
                    transfer(mRepositoryDir.getPath(), vid);
                    LOGGER.log(Level.INFO,
                               "Successfully completed rebuild in " +
                               mRebuildDir);
               } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE,
                               "Could not transfer rebuilt files",
                               t);
                    mPPL.reportMinorProblem("Rebuild failed, unable " +
                                            "to transfer rebuilt information " +
                                            "data store: " + t);
                    mPPL.reportFatalError(t);
               }

          } catch (InterruptedException e) {
               LOGGER.log(Level.SEVERE, "Interrupted", e);
               mPPL.reportMinorProblem("Aborting: " + e);
               // rebuiltMasterPageFile is null if the failure came before it was constructed, for
               // example from mkdir or the lock.
               if (rebuiltMasterPageFile != null) rebuiltMasterPageFile.close();
               // Abort the rebuilders.
               abort();
               // Rethrown unchanged so the caller sees the interruption; abort has already removed
               // the rebuild dir and the record.
               throw e;
          } catch (MailClientException e) {
               LOGGER.log(Level.SEVERE, "Exception thrown", e);
               mPPL.reportMinorProblem("Aborting: " + e);
               e.printStackTrace();
               if (rebuiltMasterPageFile != null) rebuiltMasterPageFile.close();
               // Abort the rebuilders.
               abort();
               // Set disposition so it doesn't get lost.
               e.setDisposition(0);
               throw e;
          } catch (Throwable t) {
               LOGGER.log(Level.SEVERE, "Exception thrown", t);
               mPPL.reportMinorProblem("Aborting: " + t);
               t.printStackTrace();
               if (rebuiltMasterPageFile != null) rebuiltMasterPageFile.close();
               // Abort the rebuilders.
               abort();
               // Any other failure is wrapped with code 0, so callers only need to handle
               // MailClientException and InterruptedException.
               throw new MailClientException(0, "Unable to rebuild the datastore.", t);
          } finally {
               // unlock repository
               try {
                    // lock is null if RepositoryLock's constructor failed.
                    if (lock != null) lock.release();
               } catch (IOException e) {
                    // A failed release is only logged, so it never replaces the exception that
                    // ended the try.
                    LOGGER.log(Level.SEVERE,
                               "Exception closing/releasing in finally block",
                               e);
               }
          }

     }

     /**
      * Fetches each rebuilder's root pid by the same key that create stored it under, then opens
      * that rebuilder's transaction on the rebuilt page file at the starting vid; an interrupt
      * between rebuilders stops the loop.
      */
     private final void beginTransaction(MasterPageFile pf, int vid)
          throws InterruptedException {
          X.testFailure(RepositoryRebuilder.class.getName() + ".begintransaction.failure.runtime");
          for (int i = 0; i < mResourceRebuilders.length; i++) {
               checkStatus();
               long pid = pf.getRootPid(KEYS[i]);
               mResourceRebuilders[i].beginTransaction(pf.mPageFile, pid, vid);
          }
     }

     /**
      * Asks each rebuilder, in slot order, to create its root in the new page file and records the
      * returned pid under KEYS[i]; slot order and KEYS order must stay aligned.
      */
     private final void create(MasterPageFile pf)
          throws InterruptedException {
          X.testFailure(RepositoryRebuilder.class.getName() + ".create.failure.runtime");
          for (int i = 0; i < mResourceRebuilders.length; i++) {
                checkStatus();
                long pid = mResourceRebuilders[i].create(pf.mPageFile);
                pf.setRootPid(KEYS[i], pid);
          }
     }

     /**
      * Sums each rebuilder's diskSpace estimate into an int, reporting progress and checking for
      * interruption before each rebuilder.
      */
     private final int diskSpace()
          throws InterruptedException {
          int diskSpace = 0;
          for (int i = 0; i < mResourceRebuilders.length; i++) {
               checkStatus();
               String mgr = mResourceRebuilders[i].getClass().getName();
               reportMajorStep("Checking disk space requirements ... " +
                            mgr);
               diskSpace += mResourceRebuilders[i].diskSpace();
          }
          return diskSpace;
     }

     /**
      * Calls consolidate on each rebuilder in slot order, checking for interruption before each
      * one.
      */
     private final void consolidate()
          throws InterruptedException {
          X.testFailure(RepositoryRebuilder.class.getName() + ".consolidate.failure.runtime");
          for (int i = 0; i < mResourceRebuilders.length; i++) {
               checkStatus();
               String mgr = mResourceRebuilders[i].getClass().getName();
               reportMajorStep("Consolidating ... " +
                            mgr);
               mResourceRebuilders[i].consolidate();
          }
     }

     /**
      * Offers the document to each rebuilder in slot order. If a rebuilder throws a
      * RuntimeException, it is retried once with a DummyDocPlus that carries the same ids; if that
      * also fails, the first exception is rethrown. For example, if slot 2 fails and its
      * placeholder succeeds, slots 0, 1, 3 and 4 hold the real document and slot 2 holds the
      * placeholder.
      */
     private final void addDoc(DocPlus dp)
          throws InterruptedException {
          for (int i = 0; i < mResourceRebuilders.length; i++) {
               checkStatus();
               try {
                    mResourceRebuilders[i].addDoc(dp);
               } catch (RuntimeException e) {
                    LOGGER.log(Level.SEVERE,
                               "Unable to add document:" + dp.getDocid() + " to rebuilder:" + i +
                               " attempting to recover.",
                               e);
                    mPPL.reportMinorProblem("Unable to add document:" + dp.getDocid() + " to rebuilder:" + i +
                                            " attempting to recover.");
                    try {
                         // The placeholder has an empty body, size 0 and the tag rebuilder's dummy
                         // tags, so it records the document's identity without its content.
                         mResourceRebuilders[i].addDoc(new DummyDocPlus(dp));
                         mPPL.reportMinorProblem("Recovery successful, able to insert placeholder record.");
                    } catch (RuntimeException e2) {
                         LOGGER.log(Level.SEVERE,
                                    "Unable to recover.", e2);
                         mPPL.reportMinorProblem("Unable to  recover.");
                         // Throw the original exception.
                         throw e;
                    }
               }
          }
     }

     /**
      * Every rebuilder flushes at the new vid before the shared page file is flushed, so the page
      * file flush follows all rebuilder writes for that chunk.
      */
     private final void flush(int vid, PageFile pf)
          throws InterruptedException {
          for (int i = 0; i < mResourceRebuilders.length; i++) {
               checkStatus();
               String mgr = mResourceRebuilders[i].getClass().getName();
               reportMajorStep("Flushing ... " +
                            mgr);
               mResourceRebuilders[i].flush(vid);
          }
          pf.flush();
     }

     /**
      * Runs once, after all chunks, and checks for interruption before each rebuilder.
      */
     private final void compress()
          throws InterruptedException {
          for (int i = 0; i < mResourceRebuilders.length; i++) {
               checkStatus();
               String mgr = mResourceRebuilders[i].getClass().getName();
               reportMajorStep("Compressing ... " +
                            mgr);
               mResourceRebuilders[i].compress();
          }
     }

     /**
      * Rebuilders prepare at the final vid; doAction prepares the page file separately afterward.
      */
     private final void prepare(int vid)
          throws InterruptedException {
          for (int i = 0; i < mResourceRebuilders.length; i++) {
               checkStatus();
               String mgr = mResourceRebuilders[i].getClass().getName();
               reportMajorStep("Preparing ... " +
                            mgr);
               mResourceRebuilders[i].prepare(vid);
          }
     }

     /**
      * Commits each rebuilder in slot order and reports it after its commit returns; recover also
      * uses it for the PREPARED state.
      */
     private final void commit() {
          X.testFailure(RepositoryRebuilder.class.getName() + ".commit.failure.runtime");
          // Not cancelable: no status checks here.
          for (int i = 0; i < mResourceRebuilders.length; i++) {
               mResourceRebuilders[i].commit();
               String mgr = mResourceRebuilders[i].getClass().getName();
               reportMajorStep("Rebuilt information created ... " +
                            mgr);
          }
     }

     /**
      * Works on a best-effort basis: a failure in one rebuilder's abort is logged and the loop
      * continues, and then the rebuild dir and the rebuild record are deleted. It is reached from
      * doAction's catch blocks and from recover's OPENED case after initRebuilders.
      */
     private final void abort() {
          if (mResourceRebuilders == null) {
               LOGGER.log(Level.INFO, "No abort available as resource managers not initialized");
               return;
          }
          for (int i = 0; i < mResourceRebuilders.length; i++) {
               try {
                    String mgr = mResourceRebuilders[i].getClass().getName();
                    reportMajorStep("Aborting ... " +
                                 mgr);
                    mResourceRebuilders[i].abort();
               } catch (Throwable t) {
                    LOGGER.log(Level.WARNING, "Abort is ignoring: ", t);
               }
          }
          // The tree is deleted first, and the directory itself is deleted with retries if
          // anything remains.
          FileUtil.delete(mRebuildDir.getPath(), null, false, false);
          if ( mRebuildDir.exists() ) {
              boolean deleted = FileUtils.deleteWithRetry(mRebuildDir);
              if (deleted == false) {
                  LOGGER.warning("Unable to delete rebuild directory "+mRebuildDir.getPath());
              }
          }
          // The record is removed last, so a crash during abort can leave the record with no
          // rebuild dir, which recover then clears by deleting the record.
          File rebuildRecFile = new File(mRepositoryDir,
                                         FNAME_RREC);
          if (rebuildRecFile.exists()) {
              boolean deleted = FileUtils.deleteWithRetry(rebuildRecFile);
              if (deleted == false) {
                  LOGGER.warning("Unable to delete rebuild crec file "+rebuildRecFile.getPath());
              }
          }
     }

     // recover while open: initialize rebuilders; abort rebuild
     //          while prepared: initialize rebuilders; commit rebuild; transfer.
     //          while committed: transfer the prepared files to where they belong.
     public void recover() {
          LOGGER.info("RepositoryRebuiler starting recover operation");
          
          try {
              File rebuildDir = mRebuildDir;
              File rebuildRecFile = new File(mRepositoryDir, FNAME_RREC);

              // Resuming needs both the rebuild dir and the rebuild record; any other combination
              // is cleared and returns: a dir without a record is deleted, a record without a dir
              // is deleted, and if neither exists there is nothing to do.
              if (!rebuildDir.exists() || !rebuildRecFile.exists()) {
                  if (rebuildDir.exists() && !rebuildRecFile.exists()) {
                      // rebuild directory present but not rebuild record

                      // remove all entries in the rebuild dir
                      FileUtil.delete(rebuildDir.getPath(), null, false);
                      if (rebuildDir.exists()) {
                          boolean deleted = FileUtils.deleteWithRetry(rebuildDir);
                          if (deleted == false) {
                              LOGGER.warning("Unable to delete rebuild directory "+rebuildDir.getPath());
                          }
                      }

                      return;
                  } else if (!rebuildDir.exists() && rebuildRecFile.exists()) {
                      // rebuild record present but not rebuild directory
                      FileUtils.checkedDelete(rebuildRecFile);

                      return;
                  } else {
                      return;
                  }
              }

              // An empty rebuild dir means nothing was written, so both the dir and the record are
              // removed without reading the record.
              File[] rebuildDirFiles = rebuildDir.listFiles();
              if (rebuildDirFiles.length == 0) {
                  // rebuild dir and record present, but nothing in rebuild dir

                  if (rebuildDir.exists()) {
                      boolean deleted = FileUtils.deleteWithRetry(rebuildDir);
                      if (deleted == false) {
                          LOGGER.warning("Unable to delete rebuild directory "+rebuildDir.getPath());
                      }
                  }

                  FileUtils.checkedDelete(rebuildRecFile);
                  return;
              }

              // read state from rebuild record
              byte[] buf = new byte[16];
              // readVid fills buf from the record and checks its length and magic before readState
              // reads the state from the same buffer, so these two calls must stay in this order.
              int vid = readVid(rebuildRecFile, buf);
              int state = readState(buf);

              // Case labels 1 to 4 equal NEW, OPENED, PREPARED and COMMITTED; any other value
              // leaves everything in place.
              switch (state) {
              // NEW: nothing was created in the page file yet, so the rebuild dir and the record
              // are simply deleted.
              case 1:
                  {
                      LOGGER.info("RepositoryRebuilder state is NEW");

                      // remove all entries in the rebuild dir
                      // delete rebuild directory
                      // delete rebuild record
                      FileUtil.delete(rebuildDir.getPath(), null, false);
                      if (rebuildDir.exists()) {
                          boolean deleted = FileUtils.deleteWithRetry(rebuildDir);
                          if (deleted == false) {
                              LOGGER.warning("Unable to delete rebuild directory "+rebuildDir.getPath());
                          }
                      }
                      FileUtils.checkedDelete(new File(mRepositoryDir, FNAME_RREC));
                      break;
                  }
              // OPENED: the rebuilders are obtained again from the factory so that each can abort
              // its own work; abort then deletes the dir and the record.
              case 2:
                  {
                      LOGGER.info("RepositoryRebuilder state is OPENED");

                      initRebuilders();
                      abort();
                      break;
                  }
              // PREPARED: everything was prepared but not committed, so the rebuild is rolled
              // forward with the vid stored in the record.
              case 3:
                  {
                      LOGGER.info("RepositoryRebuilder state is PREPARED");

                      initRebuilders();
                      commit();
                      transfer(mRepositoryDir.getPath(), vid);
                      break;
                  }
              // COMMITTED: only the file move remains.
              case 4:
                  {
                      LOGGER.info("RepositoryRebuilder state is COMMITTED");

                      transfer(mRepositoryDir.getPath(), vid);
                      break;
                  }
              default:
                  break;
              }
         } finally {
             LOGGER.info("RepositoryRebuiler completed recover operation");
         }
     }

     /**
      * Every phase message goes both to the log and to the progress listener.
      */
     private void reportMajorStep(String msg) {
          LOGGER.log(Level.INFO, "Major Step: " + msg);
          mPPL.reportMajorStep(msg);
     }

     /**
      * Installs the rebuilt page files. First the commit record in dir gets the rebuilt vid; then
      * each current page file that has a rebuilt counterpart is renamed to .bak, the rebuilt files
      * are moved in, the backups are deleted, and finally the rebuild dir and the rebuild record
      * are removed. Each step checks existence first, so a second run after a partial one skips
      * what is done; for example, once rebuild/pagefile.data has been moved, the current
      * pagefile.data is no longer backed up or replaced.
      */
     private void transfer(String dir, int vid) {

          reportMajorStep("Transferring rebuilt information to data store");

          X.testFailure(RepositoryRebuilder.class.getName() + ".transfer.failure.runtime");

          File repositoryDir = new File(dir);
          File rebuildDir = new File(repositoryDir, REBUILD_DIR);
          File pfData =
               new File(repositoryDir, PAGEFILE_DATA);
          File pfLog =
               new File(repositoryDir, PAGEFILE_LOG);
          File pfData_bk =
               new File(repositoryDir, PAGEFILE_DATA +
                        BACKUP_EXTN);
          File pfLog_bk =
               new File(repositoryDir, PAGEFILE_LOG +
                        BACKUP_EXTN);
          File rpfData =
               new File(rebuildDir, PAGEFILE_DATA);
          File rpfLog =
               new File(rebuildDir, PAGEFILE_LOG);
          File cRec =
               new File(repositoryDir,
                        "mail.cr");
          File cRecTmp =
               new File(repositoryDir,
                        "mail.ct");
          File cRecPrev =
               new File(repositoryDir,
                        "mail.bcr");

          // Record the rebuilt vid in the commit record.
          RepositoryImpl.writeCommitRecord(vid, new byte[44], cRecTmp, cRec, cRecPrev);

          // Page file
          if (pfData.exists() && rpfData.exists()) {
               // An old backup is removed first so that the rename cannot collide with it.
               if (pfData_bk.exists()) {
                    FileUtils.checkedDelete(pfData_bk);
               }
               FileUtils.checkedRenameTo(pfData, pfData_bk);
          }
          if (pfLog.exists() && rpfLog.exists()) {
               if (pfLog_bk.exists()) {
                    FileUtils.checkedDelete(pfLog_bk);
               }
               FileUtils.checkedRenameTo(pfLog, pfLog_bk);
          }
          // Runs even when no current page file existed, in which case the rebuilt file is simply
          // moved in.
          if (rpfData.exists()) {
               FileUtils.checkedRenameTo(rpfData, pfData);
          }
          if (rpfLog.exists()) {
               FileUtils.checkedRenameTo(rpfLog, pfLog);
          }
          // Backups are dropped only after both rebuilt files are in place.
          if (pfData_bk.exists()) {
               FileUtils.checkedDelete(pfData_bk);
          }
          if (pfLog_bk.exists() && pfLog_bk.exists()) {
               boolean deleted = FileUtils.deleteWithRetry(pfLog_bk);
               if (deleted == false) {
                   LOGGER.warning("Unable to delete pagefilelog backup "+pfLog_bk.getPath());
               }
          }

          //
          // Kill off the rebuild dir.
          //
          FileUtil.delete(rebuildDir.getPath(), null, false);
          if (rebuildDir.exists()) {
              boolean deleted = FileUtils.deleteWithRetry(rebuildDir);
              if (deleted == false) {
                  LOGGER.warning("Unable to delete rebuild directory "+rebuildDir.getPath());
              }
          }
          // The record goes last; if any earlier step throws, the record survives with its state
          // and recover can run transfer again.
          FileUtils.checkedDelete(new File(repositoryDir, FNAME_RREC));
          reportMajorStep("Rebuilt information successfully transferred to data store");
     }

     /**
      * Writes mState with the given vid into the rebuild record in the data store root, going
      * through the temporary file.
      */
     private final void writeRBCommitRecord(int rid) {
          File rRec =
               new File(mRepositoryDir,
                        FNAME_RREC);
          File rRecTmp =
               new File(mRepositoryDir,
                        FNAME_RTMP);

          RepositoryRebuilder.writeRBCommitRecord(rid, mState,
                                                  new byte[16],
                                                  rRecTmp,
                                                  rRec);
     }

     /**
      * Gets every rebuilder from the factory, each given the current data store and the rebuild
      * dir, and places each in its slot; both doAction and recover call it.
      */
     private final void initRebuilders() {
          X.testFailure(RepositoryRebuilder.class.getName() + ".initrebuilders.failure.runtime");

          // Tag manager first: the document manager rebuilder uses it as its TagStore.
          Rebuilder tm =
               mRebuilderFactory.getTagManagerRebuilder(mRepositoryDir,
                                                        mRebuildDir,
                                                        mPPL);

          // The tag manager rebuilder is cast to TagStore, so the factory must return one that
          // implements it; DummyDocPlus relies on the same cast.
          Rebuilder dm =
               mRebuilderFactory.getDocumentManagerRebuilder(mRepositoryDir,
                                                             mRebuildDir,
                                                             (TagStore) tm,
                                                             mPPL);

          Rebuilder sm =
               mRebuilderFactory.getSummaryManagerRebuilder(mRepositoryDir,
                                                            mRebuildDir,
                                                            mPPL);

          Rebuilder am =
               mRebuilderFactory.getAddressManagerRebuilder(mRepositoryDir,
                                                            mRebuildDir,
                                                            mPPL);
          // Stays null and is never stored when EXCLUDE_IM is set, which matches the 4-slot array.
          Rebuilder im = null;
          if (!EXCLUDE_IM) {
               im =
                    mRebuilderFactory.getIndexManagerRebuilder(mRepositoryDir,
                                                               mRebuildDir,
                                                               mPPL);
          }

          mResourceRebuilders[DM_REBUILDER] = dm;
          mResourceRebuilders[TM_REBUILDER] = tm;
          mResourceRebuilders[SM_REBUILDER] = sm;
          mResourceRebuilders[AM_REBUILDER] = am;
          if (!EXCLUDE_IM) {
               mResourceRebuilders[IM_REBUILDER] = im;
          }
     }

     /**
      * Reads the start of the rebuild record into buf and returns the vid only when a full buffer
      * came back and the magic matches; a short or foreign file throws DataCorruptionException. An
      * open failure becomes FileOpenException and a read failure becomes FileReadException. buf is
      * left filled for readState.
      */
     private static final int readVid(File f, byte[] buf) {
          FileInputStream in = null;
          try {
               in = FileUtil.createFileInputStream(f);
               int len = in.read(buf);
               if (len == buf.length &&
                   X.decodeLong(buf, MAG_POS) == RREC_MAGIC) {
                    return X.decodeInt(buf, VID_POS);
               } else {
                    throw new DataCorruptionException("Invalid commit record file");
               }
          } catch (FileNotFoundException e) {
               throw new FileOpenException(0, e, f.getAbsolutePath());
          } catch (IOException e) {
               throw new FileReadException(0, e, f.getAbsolutePath());
          } finally {
               try {
                    // in is still null if createFileInputStream threw.
                    if (in != null) in.close();
               } catch (java.io.IOException e) {
                    LOGGER.log(Level.INFO, "readVid is ignoring: ",
                               e);
                    throw new FileCloseException(0, e);
               }
          }
     }

     /**
      * Reads the state from a buffer that readVid has already filled and checked; it does no
      * checks of its own.
      */
     private static final int readState(byte[] buf) {
          return X.decodeInt(buf, STATE_POS);
     }

     // Returns the vid to create the rebuilt store with:
     // the vid from the master commit record, or the tag
     // manager's last known good vid if the commit record
     // can't be read or its vid looks too old.
     private final int determineVid() {
          // Every path below overwrites this starting value.
          int vid = -1;

          // Last known good vid from the tag manager.
          int mTagVid = mResourceRebuilders[TM_REBUILDER].getLastKnownGoodVid();

          // Any exception while reading the commit record is logged and treated as missing vid
          // information rather than failing the rebuild.
          boolean mcrHasVid = true;
          try {
               vid = RepositoryImpl.readCommitRecord(new File(mRepositoryDir, "mail.cr"),
                                                     new byte[44],
                                                     new long[2]);
          } catch (Exception e) {
               LOGGER.log(Level.SEVERE,
                          "Unable to get MCR vid information.",
                          e);
               mcrHasVid = false;
          }
          if (mcrHasVid) {
               // An MCR vid older than the tag manager's
               // is suspicious.
               if (vid < mTagVid-1) {
                    LOGGER.severe("Suspicious vid:" + vid + " tagVid:" + mTagVid);
                    // Use the vid of the current repository.
                    vid = mTagVid;
               }
          } else {
               // Couldn't get the mcr vid.
               // Use the vid of the current repository.
               vid = mTagVid;
               LOGGER.severe("Missing MCR vid information, tagvid:" + mTagVid);
          }
          LOGGER.info("Determined vid:" + vid);
          return vid;
     }

     /**
      * Places the magic, vid and state in buf at their offsets, writes buf to tmp, flushes it and
      * syncs it to disk before closing, then deletes any existing record and renames tmp over it.
      * Any IOException becomes a FileWriteException that names the temp file.
      */
     private final static void writeRBCommitRecord(int vid, int state, byte[] buf,
                                                   File tmp, File rec) {
          X.encodeLong(buf, MAG_POS, RREC_MAGIC);
          X.encodeInt(buf, VID_POS, vid);
          X.encodeInt(buf, STATE_POS, state);
          try {
               FileOutputStream out =
                    FileUtil.createFileOutputStream(tmp);
               out.write(buf);
               out.flush();
               // The sync makes the contents durable before the rename publishes them as the
               // record.
               out.getFD().sync();
               out.close();
               if (rec.exists()) {
                    FileUtils.checkedDelete(rec);
               }
               FileUtils.checkedRenameTo(tmp, rec);
          } catch (java.io.IOException e) {
               throw new FileWriteException(0, e, tmp.getAbsolutePath());
          }
     }

     /**
      * Thread.interrupted clears the interrupt flag as it tests it, so the thrown
      * InterruptedException is the only trace of the interrupt.
      */
     private static void checkStatus() throws InterruptedException {
          if (Thread.interrupted()) {
               throw new InterruptedException();
          }
     }

     /**
      * Placeholder that addDoc uses after a rebuilder rejects the real document: it keeps the real
      * document's ids, type, collection, flags and creation time, but supplies an empty body, an
      * empty me list, size 0 and the tag rebuilder's dummy tags.
      */
     private class DummyDocPlus implements DocPlus {

          private final DocPlus mDoc;

          DummyDocPlus(DocPlus doc) {
               mDoc = doc;
          }

          public long getDocid() {
               return mDoc.getDocid();
          }

          public String getDoctype() {
               return mDoc.getDoctype();
          }

          public long getObjectid() {
               return mDoc.getObjectid();
          }

          public String getCollection() {
               return mDoc.getCollection();
          }

          public boolean isNew() {
               return mDoc.isNew();
          }

          public boolean isOutgoing() {
               return mDoc.isOutgoing();
          }

          public InputStream getAsInputStream() {
               // Returns -1 from the first read, so readers see an empty body.
               InputStream in = new InputStream() {
                    public int read() throws IOException {
                         return -1;
                    }
               };
               return in;
          }

          public int[] getTagids() {
               // Depends on initRebuilders having placed the tag rebuilder in its slot.
               return ((TagStore)mResourceRebuilders[TM_REBUILDER]).getDummyTags();
          }

          public void close() {
               mDoc.close();
          }

          public String[] getMeList() {
               return new String[0];
          }

          public int getSize() {
               return 0;
          }

          public long getCreationTime() {
               return mDoc.getCreationTime();
          }
     }

     //
     // static functions for use by client code.
     //
     public static CancelListener getRebuilder(String dir,
                                               ProtocolProgressListener l,
                                               RebuilderFactory rf) {
          // The constructor validates dir, so a bad data store fails here with MailClientException
          // before any task runs.
          return new RepositoryRebuilder(dir, l, rf);
     }

     /**
      * Builds a cancelable task that checks the store's version and then has the resource manager
      * factory check each manager in turn; the store directory is validated at once, while the
      * checks run only when the task runs.
      */
     public static CancelListener getChecker(final String repositoryDirStr,
                                             final ProtocolProgressListener l,
                                             final ResourceManagerFactory rmf) {

          final File repositoryDir = new File(repositoryDirStr);

          validateDataStoreDir(repositoryDir);

          final File cRec =
               new File(repositoryDir,
                        "mail.cr");

          CancelListener cl =
               new CancelableRunnable(l) {
                    protected void doAction() throws InterruptedException {
                         RepositoryLock lock = null;
                         // The master page file is restarted to obtain the page file and the root
                         // pids that the checks below use.
                         MasterPageFile mpf = new MasterPageFile(repositoryDir);
                         mpf.restart(true);
                         PageFile pf = mpf.mPageFile;

                         try {

                             try {
                                 // An I/O failure while locking becomes FileOpenException, and a
                                 // store already in use becomes the application layer's
                                 // InUseException.
                                 lock = new RepositoryLock(repositoryDir);
                             } catch (java.io.IOException e) {
                                 throw new FileOpenException(0, e);
                             } catch (InUseException e) {
                                 throw new st.ata.mc.appl.InUseException(e.getMessage());
                             }
                             l.reportMajorStep("Checking Repository version");

                             long[] versions = new long[2];
                             int vid =
                                  RepositoryImpl.readCommitRecord(cRec,
                                                                  new byte[44],
                                                                  versions);
                             // Only major version 0 and minor version 1 are accepted; a mismatch
                             // is reported as a minor problem and the checks stop without an
                             // error.
                             if (versions[0] != 0) {
                                  l.reportMinorProblem("Bad major version. Expected 0 but found " +
                                                       versions[0]);
                                  return;
                             }
                             if (versions[1] != 1) {
                                  l.reportMinorProblem("Bad minor version. Expected 1 but found " +
                                                       versions[1]);
                                  return;
                             }

                             checkStatus();
                             l.reportMajorStep("Checking SummaryManager");
                             // Get root pid for SM.
                             long pid = mpf.getRootPid(KEYS[SM_REBUILDER]);
                             rmf.checkSummaryManager(repositoryDir,
                                                     pid,
                                                     mpf,
                                                     l);

                             checkStatus();
                             l.reportMajorStep("Checking DocumentManager");
                             // Get root pid for DM.
                             pid = mpf.getRootPid(KEYS[DM_REBUILDER]);
                             rmf.checkDocumentManager(repositoryDir,
                                                      pid,
                                                      mpf,
                                                      l);

                             checkStatus();
                             l.reportMajorStep("Checking IndexManager");
                             rmf.checkIndexManager(repositoryDir,
                                                   vid,
                                                   l);

                             checkStatus();
                             l.reportMajorStep("Checking AdressManager");
                             rmf.checkAddressManager(repositoryDir,
                                                     vid,
                                                     l);

                             l.reportMajorStep("Checking TagManager");
                             // Get root pid for TM.
                             pid = mpf.getRootPid(KEYS[TM_REBUILDER]);
                             rmf.checkTagManager(repositoryDir,
                                                 pid,
                                                 vid,
                                                 mpf,
                                                 l);
                         } finally {
                             // Runs whether the checks finish, stop early on a version mismatch,
                             // or throw.
                             try {
                                 pf.close();
                                 if (lock != null) {
                                     lock.release();
                                 }
                             } catch (java.io.IOException e) {
                                 LOGGER.log(Level.INFO,
                                            "getChecker is ignoring: ",
                                            e);
                             }
                         }
                    }
               };

          return cl;
     }
}
