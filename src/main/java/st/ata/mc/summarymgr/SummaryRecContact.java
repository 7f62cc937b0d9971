/*
 * Holds a contact's summary fields: name, e-mail, phone, organisation, title and whether it is a
 * card or a list. The fields are filled either by reading headers from a stored compound document
 * or by decoding an encoded record through the inherited decode. Encoding writes one type byte in
 * the fixed-length part and then five strings in the order name, e-mail, phone, organisation and
 * title, and decoding reads them back in that same order. Callers read the values by key through
 * getString, getInt and getAList.
 */
package st.ata.mc.summarymgr;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.doc.CompoundDoc;
import st.ata.mc.repository.DocPlus;
import st.ata.util.AList;
import st.ata.util.Text;
import st.ata.util.X;

/** Summary information, for a Contact stored as a compound document.
 *
 */
public final class SummaryRecContact extends AbstractSummaryRec {

  //~ Static variables/initializers --------------------------------------------

  private static final Logger LOGGER =
    Logger.getLogger(SummaryRecContact.class.getName());

  /** Contact type codes stored in the fixed-length part of the record. */
  private static final byte TYPE_CARD = 1;
  private static final byte TYPE_LIST = 2;

  /**
   * These are the string forms of the two types, matched against the type header and returned by
   * getString for the TYPE key.
   */
  private static final String CARD = "CARD";
  private static final String LIST = "LIST";

  /** Contact title */
  private String mTitle;

  /** Contact organisation */
  private String mOrg;

  /** Contact phone number */
  private String mPhone;

  /** Contact e-mail address */
  private String mEmail;

  /** Contact name, or the nickname for a list */
  private String mName;

  /** TYPE_CARD or TYPE_LIST */
  private byte mType;


  //~ Methods ------------------------------------------------------------------

  public static AList getRawSummaryFormat() {
    X.fail("unimplemented");
    return null;
  }

  /**
   * Creates a new SummaryRecContact object.
   *
   */
  public SummaryRecContact(Text t, boolean useLocal) {
    // Record type 6 is passed to the superclass for every instance, whatever useLocal is, and then
    // the fields are read from the encoded bytes in t.
    super(6, useLocal);
    decode(t);
  }
  

  /**
   * Each header value goes through safeString before it is stored. The type header picks between
   * the name and nickname headers. The document and then its stream are closed in nested finally
   * blocks, even when parsing fails.
   */
  public SummaryRecContact(DocPlus dp) throws IOException {
	  super(6, dp);
	  InputStream in = dp.getAsInputStream();
	  try {

		  CompoundDoc cd = new CompoundDoc(in);
		  try {
			  mEmail = safeString(cd.getFirstHeader(E_MAIL));
			  mPhone = safeString(cd.getFirstHeader(PHONE));
			  mOrg = safeString(cd.getFirstHeader(ORGANISATION));
			  mTitle = safeString(cd.getFirstHeader(TITLE));
			  String type = cd.getFirstHeader(TYPE);
			  // A missing type header is treated as a card.
			  if (type == null || type.equals(CARD)) {
				  mType = TYPE_CARD;
				  mName = safeString(cd.getFirstHeader(NAME));
			  } else if (type.equals(LIST)) {
				  mType = TYPE_LIST;
				  // A list takes its display name from the nickname header, not the name header.
				  mName = safeString(cd.getFirstHeader(NICKNAME));
			  } else {
				  // Any other type value stops construction with an unchecked exception.
				  throw new RuntimeException("Unknown contact type:" + type);
			  }

		  } finally {
			  try {
				  // A close failure is logged instead of thrown, so it cannot replace an exception
				  // raised while reading the headers.
				  cd.close();
			  } catch (IOException e) {
				  LOGGER.log(Level.SEVERE, "Unable to close compound document", e);
			  }
		  }
	  } finally {
		  try {
			  // The stream is closed even when the compound document could not be built from it.
			  in.close();
		  } catch (IOException e) {
			  LOGGER.log(Level.SEVERE, "Unable to close document stream", e);
		  }
	  }
  }

  public String toString() {
	  StringBuffer buf = new StringBuffer();

	  buf.append(" title:" + mTitle);
	  buf.append(" org:" + mOrg);
	  buf.append(" phone:" + mPhone);
	  buf.append(" email:" + mEmail);
	  buf.append(" name:" + mName);
	  buf.append(" type:" + mType);

	  return buf.toString();
  }

  public AList getAList() {
    AList result = super.getAList();

    result.putString("Title", mTitle);
    result.putString("Organisation", mOrg);
    result.putString("Phone", mPhone);
    result.putString("Email", mEmail);
    result.putString("Name", mName);
    return result;
  }


  public int getInt(String key) {
    // Only the key "Size" is recognised, and every other key yields -1.
    if(key.equals("Size")) return mSize;
    return -1;
  }

  public String getString(String key) {
    if(key.equals(S_NAME)) return mName;
    if(key.equals(S_E_MAIL)) return mEmail;
    if(key.equals(S_PHONE)) return mPhone;
    if(key.equals(S_ORGANISATION)) return mOrg;
    if(key.equals(S_TITLE)) return mTitle;
    if(key.equals(S_DOCID)) return (String.valueOf(mDocid));
    // Any type byte other than TYPE_CARD, including a value from a damaged record, is reported as
    // LIST.
    if(key.equals(S_TYPE)) return (mType == TYPE_CARD) ? CARD : LIST;
    // An unknown key gives an empty string rather than null.
    return "";
  }

  public AList[] getAListArray(String key) { return new AList[0]; }

  protected int encSize() {
    int length;

    // The leading 1 is the type byte written by encManFixlen, and the array lists the same five
    // strings that encManVarlen writes, so all three must change together.
    length = 1 + getEncodedLength(new String[] {mName, mEmail, mPhone, mOrg, mTitle});
    return length + super.encSize();
  }


  protected int encOptionalFields(byte[] buffer, int offset) {
    // Contacts have no optional fields, so the offset comes back unchanged and nothing is written.
    return offset;
  }

  protected int encManFixlen(byte[] buffer, int offset) {
    // This is the only fixed-length byte, and decManFixlen reads it back at the same position.
    buffer[offset++] = mType;
    return offset;
  }

  protected int encManVarlen(byte[] buf, int offset) {
    // This order must match decManVarlen exactly, or the decoded fields will land in the wrong
    // members.
    offset = encodeString(mName, buf, offset);
    offset = encodeString(mEmail, buf, offset);
    offset = encodeString(mPhone, buf, offset);
    offset = encodeString(mOrg, buf, offset);
    offset = encodeString(mTitle, buf, offset);

    return offset;
  }

  protected void truncate(int len) {
    // Each of the five strings is cut to at most len characters. For example, with len 3 "Alice"
    // becomes "Ali", while "Al" stays unchanged.
    if (mTitle.length() > len) {
      mTitle = mTitle.substring(0, len);
    }

    if (mOrg.length() > len) {
      mOrg = mOrg.substring(0, len);
    }

    if (mPhone.length() > len) {
      mPhone = mPhone.substring(0, len);
    }

    if (mEmail.length() > len) {
      mEmail = mEmail.substring(0, len);
    }

    if (mName.length() > len) {
      mName = mName.substring(0, len);
    }
  }

  /**
   * There is nothing optional to read, and versions is ignored.
   */
  protected void decOptionalFields(Text t, int versions) {
  }

  protected void decManFixlen(Text t) {
    // Reads one byte and advances t.start past it, so decManVarlen starts at the first string.
    mType = t.buf[t.start++];
  }

  protected void decManVarlen(Text t) {
    mName = decodeString(t);
    mEmail = decodeString(t);
    mPhone = decodeString(t);
    mOrg = decodeString(t);
    mTitle = decodeString(t);
  }

  //~ Static variables/initializers --------------------------------------------

  private static final Text NAME = new Text("Name-WPMail-Contact");
  /**
   * These are the header names, along with NAME, that the DocPlus constructor reads from the
   * compound document.
   */
  private static final Text E_MAIL = new Text("Email-WPMail-Contact");
  private static final Text PHONE = new Text("Tel-WPMail-Contact");
  private static final Text ORGANISATION = new Text("Org-WPMail-Contact");
  private static final Text TITLE = new Text("Title-WPMail-Contact");
  private static final Text TYPE = new Text("Contacttype-WPMail-Contact");
  private static final Text NICKNAME = new Text("Nickname-WPMail-Contact");
  
  /**
   * These are the keys accepted by getString.
   */
  private static final String S_NAME = "N";
  private static final String S_E_MAIL = "EMAIL";
  private static final String S_PHONE = "TEL";
  private static final String S_ORGANISATION = "ORG";
  private static final String S_TITLE = "TITLE";
  private static final String S_DOCID = "Docid";
  private static final String S_TYPE = "TYPE";
}
