package st.ata.mc.addressmgr;

import java.io.IOException;
import java.io.PushbackReader;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.SXParser;

/**
 * Reads one record of an address log, as AddressAction.toLogString writes it:
 * ((op "create") (id "5") (addresskey "k") (record ((field "value") ... ))).
 * Record values are read back as strings, nested alists and alist arrays.
 */
class AddressSXParser {

  /**
   * Returns null at the end of the log.
   */
  static AddressAction doIt(PushbackReader in) throws IOException {
    final Object sx;
    try {
      // Parse errors become IOException, so the reader of a log handles a single failure type.
      sx = new SXParser().parse(in);
    } catch (IllegalArgumentException e) {
      throw new IOException("Bad address log record", e);
    }
    if (sx == null) return null;
    String op = null;
    long id = 0;
    String key = null;
    AList record = null;
    Object[] fields = (Object[]) sx;
    for (int i = 0; i < fields.length; i++) {
      Object[] f = (Object[]) fields[i];
      String name = (String) f[0];
      // Unknown names are ignored. An absent id stays 0, and an absent key or record stays null.
      if (name.equals("op")) op = (String) f[1];
      else if (name.equals("id")) id = Long.parseLong((String) f[1]);
      else if (name.equals(AddressAction.ADDRESS_KEY)) key = (String) f[1];
      else if (name.equals("record")) record = toAList((Object[]) f[1]);
    }
    // op is the only field a record must have.
    if (op == null) throw new IOException("Address log record without op");
    return new AddressAction(AddressAction.getOp(op), id, key, record);
  }

  private static AList toAList(Object[] fields) {
    HashtableAList al = new HashtableAList();
    for (int i = 0; i < fields.length; i++) {
      Object[] f = (Object[]) fields[i];
      // A field with no value is skipped.
      if (f.length < 2) continue;
      String key = (String) f[0];
      if (f[1] instanceof String) {
        al.putString(key, (String) f[1]);
      } else {
        Object[] v = (Object[]) f[1];
        // A value list headed by "alistarray" holds one alist per element after the head. For
        // example, (x (alistarray ((a "1")) ((b "2")))) gives two alists. Any other list is one
        // nested alist.
        if (v.length > 0 && "alistarray".equals(v[0])) {
          AList[] arr = new AList[v.length - 1];
          for (int j = 1; j < v.length; j++) arr[j - 1] = toAList((Object[]) v[j]);
          al.putAListArray(key, arr);
        } else {
          al.putAList(key, toAList(v));
        }
      }
    }
    return al;
  }
}
