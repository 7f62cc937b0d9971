package st.ata.mc.summarymgr;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.error.MailClientException;
import st.ata.mc.repository.DocPlus;
import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;
import st.ata.util.VariableIntEncoder;
import st.ata.util.X;

// Abstract base class for SummaryRec implementations.
// Implements the basics. Forces derived classes
// to implement the encoding/decoding of certain fields
// and to truncate themselves.
//
// Strings are decoded either with the local platform
// encoding (mUseLocal) or as UTF-8.
//
// The encoding is:
// 1B type
// 4B size
// 8B docid
// 8B objectid
// 8B date
// [mandatory fixed-length fields of the subclass]
// 4B offset to the tag list
// <var encodings>   String doctype, String collection
// [mandatory variable-length fields of the subclass]
// <optional fields>
// 5B # tags
// 5B tagid.... tagid
// each tagid is stored as the difference from the
// previous one.
abstract public class AbstractSummaryRec implements SummaryRec {
  private static final Logger LOGGER = Logger.getLogger(AbstractSummaryRec.class.getName());

  private static final int TRUNCATE_LENGTH = 400;

  protected long mDocid;
  protected String mDoctype;
  protected long mObjectid;
  protected String mCollection;
  protected int[] mTags;
  protected int mTagCount;  // sometimes mTags is larger than the
  // number of real elements in it.
  protected Date mDate;
  protected int mSize;
  private final boolean mUseLocal;
  private final int mType;


  //This is how long all of the fixed mandatory fields
  //are in an encoded message.
  private final static int
      MANDATORY_FIXED_LENGTH =
      1 +                                //type
      4 +                                //size
      8 +                                //Docid
      8 +                                //Objectid
      8;                                //Date

  AbstractSummaryRec(int type, boolean useLocal) {
    mType = type;
    mUseLocal = useLocal;
  }

  // Decode the fields from an encoded summary.
  protected void decode(Text x) {
    int pos = x.start;
    byte[] buf = x.buf;
    Text txt;


    // Skip the type byte; the subclass is chosen from it before decode is called, so the value is
    // not stored again here.
    ++pos;

    mSize = X.decodeInt(buf, pos);
    pos += 4;
    mDocid = X.decodeLong(buf, pos);
    pos += 8;
    mObjectid = X.decodeLong(buf, pos);
    pos += 8;
    mDate = new Date(X.decodeLong(buf, pos));
    pos += 8;
    txt = new Text(buf, pos, x.end);

    decManFixlen(txt);

    // The stored offset is relative to the position of the offset field itself, matching how
    // getText writes pos - tag_pos_offset.
    int tag_offset = txt.start + X.decodeInt(buf, txt.start);
    txt.start += 4;

    // Set up the default values first.
    // they may be overridden by decManVarlen
    // since that is last to know.
    mDoctype = decodeString(txt);
    mCollection = decodeString(txt);

    decManVarlen(txt);
    decOptionalFields(txt, tag_offset);
    // Every subclass decoder must consume exactly up to the tag list; any mismatch in field
    // lengths trips this check.
    X.check(txt.start == tag_offset);

    mTagCount = VariableIntEncoder.decode(txt);
    mTags = new int[mTagCount];

    int prev = 0;
    for (int i = 0; i < mTagCount; i++) {
      // Tags are stored as deltas from the previous id, so ids 3, 7, 12 arrive as 3, 4, 5 and are
      // summed back here.
      mTags[i] = prev + VariableIntEncoder.decode(txt);
      prev = mTags[i];
    }
  }

  // Constructor for wrapping a summary around a DocPlus.
  AbstractSummaryRec(int type, DocPlus dm) throws IOException {
    mType = type;
    mUseLocal = false;

    mSize = dm.getSize();
    mTags = dm.getTagids();
    mTagCount = mTags.length;
    mDocid = dm.getDocid();
    mDoctype = dm.getDoctype();
    mObjectid = dm.getObjectid();
    mCollection = dm.getCollection();
    mDate = new Date(dm.getCreationTime());
  }


  public long getDocid() {
    return mDocid;
  }

  public long getObjectid() {
    return mObjectid;
  }

  public String getCollection() {
    return mCollection;
  }

  public String getDoctype() {
    return mDoctype;
  }

  // Add a tag.
  // @param tagid
  public boolean addTag(int tagid) {
    // binarySearch relies on mTags being sorted over its whole length, which is why unused slots
    // past mTagCount hold Integer.MAX_VALUE.
    int pos = Arrays.binarySearch(mTags, tagid);
    if (pos < 0) {
      // A negative result encodes the insertion point as -(point + 1).
      pos = -(pos + 1);
      if (mTagCount < mTags.length) {
        System.arraycopy(mTags, pos, mTags, pos + 1, mTagCount - pos);
      }
      else {
        // Growth doubles the array, starting at 2 for an empty one, and fills the new tail with
        // Integer.MAX_VALUE so the array stays sorted.
        int[] na = new int[mTags.length == 0 ? 2 : mTags.length * 2];
        System.arraycopy(mTags, 0, na, 0, pos);
        System.arraycopy(mTags, pos, na, pos + 1, mTagCount - pos);
        for (int i = mTagCount + 1; i < na.length; i++) {
          na[i] = Integer.MAX_VALUE;
        }
        mTags = na;
      }
      mTags[pos] = tagid;
      ++mTagCount;
      return true;
    }
    return false;
  }

  public boolean removeTag(int tagid) {
    int pos = Arrays.binarySearch(mTags, tagid);
    if (pos >= 0) {
      // Shift the later tags left by one, then put Integer.MAX_VALUE in the freed last slot to
      // keep the padding sorted.
      System.arraycopy(mTags, pos + 1, mTags, pos, mTagCount - pos - 1);
      mTags[mTagCount - 1] = Integer.MAX_VALUE;
      --mTagCount;
      return true;
    }
    return false;
  }


  // Get a copy of the tag ids in use.
  public int[] getTags() {
    int[] result;
    // When the array holds no padding, a clone is enough; otherwise only the first mTagCount
    // entries are copied.
    if (mTagCount == mTags.length) {
      result = (int[])mTags.clone();
    }
    else {
      result = new int[mTagCount];
      System.arraycopy(mTags, 0, result, 0, mTagCount);
    }
    return result;
  }

  public String[] initialTags() {
    return new String[] {};
  }

  public long getDate() {
    return mDate.getTime();
  }

  public AList getAList() {
    AList result = new HashtableAList();
    result.putInt("Size", mSize);
    result.putDate("Date", mDate);
    result.putIntArray("Tags", getTags());
    result.putString("Docid", new Long(mDocid).toString());
    result.putString("Doctype", mDoctype);
    result.putString("Objectid", Long.toString(mObjectid));
    result.putString("Collection", mCollection);
    return result;
  }


  /**
   * This is an upper bound, not the exact length: each variable-length integer is counted as its
   * maximum of 5 bytes. Subclasses are expected to add their own fields to it.
   */
  protected int encSize() {
    int length = MANDATORY_FIXED_LENGTH +

        // 4 for the offset to the tag list
        4 +

        //vars
        getEncodedLength(new String[] {mDoctype, mCollection})
        +

        // 5 for the count
        // 5 for each tagid
        (5 + 5 * mTagCount);

    return length;
  };

  protected int getType() {
    return mType;
  }

  protected abstract int encOptionalFields(byte[] buf, int pos);


  protected abstract int encManFixlen(byte[] buf, int pos);

  protected abstract int encManVarlen(byte[] buf, int pos);

  public Text getText() {

    try {
      int sz = encSize();

      // Oversized records are shrunk by calling truncate with a limit that starts at 400 and drops
      // by one each pass until encSize is 2000 or less. The loop only ends if truncate actually
      // reduces the size.
      if (sz > 2000) {
        LOGGER.warning("big SummaryRecMessage for " + mDocid + ". breakdown follows:" +
                       mDoctype.length() + ";" +
                       mCollection.length() + ";" +
                       encSize() + ";" + sz + ";" +
                       "this = " + this);
        int truncateLength = TRUNCATE_LENGTH;
        for (; sz > 2000; sz = encSize()) {
          truncate(truncateLength--);
        }
      }

      // The buffer is sized from the upper bound, so the returned Text ends at pos rather than at
      // buf.length.
      byte[] buf = new byte[sz];

      int pos = 0;

      // encode the mandatory fields.
      buf[pos++] = (byte)getType();

      X.encodeInt(buf, pos, mSize);
      pos += 4;
      X.encodeLong(buf, pos, mDocid);
      pos += 8;
      X.encodeLong(buf, pos, mObjectid);
      pos += 8;
      X.encodeLong(buf, pos, mDate.getTime());
      pos += 8;


      pos = encManFixlen(buf, pos);

      // we reserve 4 bytes to write the offset of the tag list later.
      int tag_pos_offset = pos;
      pos += 4;

      pos = encodeString(mDoctype, buf, pos);
      pos = encodeString(mCollection, buf, pos);

      pos = encManVarlen(buf, pos);
      pos = encOptionalFields(buf, pos);

      X.encodeInt(buf, tag_pos_offset, pos - tag_pos_offset);


      // Encode the tags last
      pos = VariableIntEncoder.encode(buf, pos, mTagCount);
      // Sorting is needed so that the deltas are non-negative. Padding values of Integer.MAX_VALUE
      // sort to the end and fall outside mTagCount.
      Arrays.sort(mTags);

      int prev = 0;
      for (int i = 0; i < mTagCount; i++) {
        pos = VariableIntEncoder.encode(buf, pos, mTags[i] - prev);
        prev = mTags[i];
      }
      return new Text(buf, 0, pos);
    }
    catch (IndexOutOfBoundsException ioobe) {
      throw new MailClientException(0,
                                    "summary has surprising length", ioobe);
    }
    catch (RuntimeException rex) {
      // Logging calls toString on this object, which can itself throw; if it does, the record is
      // logged again without it.
      try {
        LOGGER.log(Level.SEVERE, "Unexpected exception processing summary: " +
                   "docid:" + mDocid + " " +
                   "objid:" + mObjectid + " " +
                   "col:" + mCollection + " " +
                   "tags:" + mTags + " " +
                   "tagcount:" + mTagCount + " " +
                   "date:" + mDate + " " +
                   "size:" + mSize + " " +
                   ":::" + this, rex);
      }
      catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Unable to execute toString for " +
                   "summary:" +
                   "docid:" + mDocid + " " +
                   "objid:" + mObjectid + " " +
                   "col:" + mCollection + " " +
                   "tags:" + mTags + " " +
                   "tagcount:" + mTagCount + " " +
                   "date:" + mDate + " " +
                   "size:" + mSize, e);

      }
      throw rex;
    }
  }


  protected abstract void truncate(int length);

  protected abstract void decOptionalFields(Text txt, int tag_offset);

  protected abstract void decManFixlen(Text txt);

  protected abstract void decManVarlen(Text txt);

  public void appendTo(Text t, String docid) {
    Text t2 = getText();
    SummaryManagerImpl.appendTo(t, docid, t2);
  }


  // @param s string to encode as part of the stream
  // @param buf  buffer to encode into.
  // @param pos  position in the buffer to start at
  // @return the position after the encoded string
  protected static int encodeString(String s, byte[] buf, int pos) {
    if (s != null) {
      try {
        // Strings are always written as UTF-8, and encSize counts their length in UTF-8 as well.
        byte[] b = s.getBytes("UTF-8");
        pos = VariableIntEncoder.encode(buf, pos, b.length);
        System.arraycopy(b, 0, buf, pos, b.length);
        pos += b.length;
      }
      catch (UnsupportedEncodingException ex) {}
    }
    else {
      // A null string is written as length 0, so it decodes as an empty string rather than null.
      pos = VariableIntEncoder.encode(buf, pos, 0);
    }

    return pos;
  }


  // Decode a string using the platform default encoding.
  private static String decodeStringLocal(Text t) {
    int len = VariableIntEncoder.decode(t);

    // Decodes with the platform default charset; this path is used only for records built with
    // useLocal set.
    String result = new String(t.buf, t.start, len);

    t.start += len;

    return result;
  }


  protected String decodeString(Text t) {
    if (mUseLocal) {
      return decodeStringLocal(t);
    }

    try {
      int len = VariableIntEncoder.decode(t);
      String result = new String(t.buf, t.start, len, "UTF-8");
      t.start += len;
      return result;
    }
    catch (UnsupportedEncodingException ex) {}
    return "";
  }

  // Return the encoded length of a set of strings.
  protected static int getEncodedLength(String[] ss) {
    int result = 0;
    try {
      for (int i = 0; i < ss.length; i++) {
        String s = ss[i];
        // Each string is counted as 5 bytes for its length prefix plus its UTF-8 bytes, and a null
        // string counts as 0 bytes.
        result += 5 + (s == null ? 0 : ss[i].getBytes("UTF-8").length);
      }
    }
    catch (UnsupportedEncodingException ex) {}
    return result;
  }


  protected String safeString(String s) {
    return s == null ? "" : s;
  }
}
