/*
 * Constants for the repository implementation: cached-record lengths (44, 28 and 12 bytes),
 * version numbers, file names and the string keys for each manager's root.
 */
package st.ata.mc.repository;

/**
 * Constants used by RepositoryImpl.
 */
interface RepositoryImplConst {
  //cached-record lengths:
  static final int CREC_LENGTH = 4 + 36 + 4;
  static final int CREC_LENGTH_01 = 4 + 20 + 4;
  static final int CREC_LENGTH_00 = 12;
  static final long REPOSITORY_MAJOR_VERSION = 0;

  static final long REPOSITORY_MINOR_VERSION = 1;
  static final String FNAME_CREC = "mail.cr"; //cached records
  static final String FNAME_CREC_PREV = "mail.bcr";

  static final String FNAME_CTMP = "mail.ct";

  static final String DOCUMENTMGR_ROOTID =
    "documentmgr.DocumentPageFile";

  static final String TAGMGR_ROOTID = "tagmgr.Tagdex";

  static final String SUMMARYMGR_ROOTID =
    "summarymgr.SummaryManager.v2";
}
