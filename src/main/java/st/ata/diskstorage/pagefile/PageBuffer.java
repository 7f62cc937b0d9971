package st.ata.diskstorage.pagefile;

/**
 * A page of a page file held in memory; its pid encodes the page offset and its length.
 */
public interface PageBuffer {
  /**
   * The pid carries offset and length, so it alone is enough to read the page again.
   */
  long getPid();

  byte[] getData();

  /**
   * Length of the page in kilobytes.
   */
  int length();

  void checkIn(int aiMode);

  void freeBuffer();

  void zero();

  void setData(byte[] abData);
}
