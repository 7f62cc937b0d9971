package st.ata.diskstorage.hash.pagefile;

import st.ata.util.X;

/**
 * Keys of more than 32 bits take 8 bytes in a bucket page, others 4.
 */
abstract class HashPageBufferAbstr implements HashPageBuffer {
  protected int mKeyBits;

  long decodeLongOrInt(byte[] data, int pos) {
    if (mKeyBits > 32) {
      return X.decodeLong(data, pos);
    }
    return X.decodeInt(data, pos);
  }

  void encodeLongOrInt(byte[] data, int pos, long key) {
    if (mKeyBits > 32) {
      X.encodeLong(data, pos, key);
    } else {
      // Only the low 32 bits are stored when keyBits is 32 or less.
      X.encodeInt(data, pos, (int) key);
    }
  }

  /**
   * Position after the key at pos.
   */
  int increPos(int pos) {
    // Must use the same width test as encodeLongOrInt and decodeLongOrInt.
    return pos + (mKeyBits > 32 ? 8 : 4);
  }
}
