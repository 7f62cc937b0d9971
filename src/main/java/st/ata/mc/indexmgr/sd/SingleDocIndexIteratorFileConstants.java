package st.ata.mc.indexmgr.sd;

/**
 * Shared by the writer and the reader of single-document index files.
 */
public interface SingleDocIndexIteratorFileConstants {
}
