/*
 * Saves one contact as a mail-style document: header lines built from selected contact fields, two
 * fixed MIME headers, a blank line, then the contact as a vCard body. The constructor runs the
 * whole export. It writes to getOutputStream, closes the stream and queues a list marked source
 * "vcf", doctype "contact". EMAIL and TEL put the PREF value first, and N becomes one name line. A
 * per-thread address-book name is stamped on the contact before the vCard is written.
 */
package st.ata.mc.exim;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactUtil;
import st.ata.mc.contact.FieldValue;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

public class SaveContactImporter extends ImporterBase {
  /**
   * Per thread: setAddressBook affects only writeDoc calls on the same thread, and the value stays
   * until that thread sets another.
   */
  private static ThreadLocal mAddressBook = new ThreadLocal();
  private final static int BYTES_PER_LINE = 78;

  public static void setAddressBook(String abook) {
    mAddressBook.set(abook);
  }
  /**
   * On IOException a MailClientException with code 0 is thrown, and neither the queue entry nor
   * super.close(false) happens.
   */
  public SaveContactImporter(AList doc) {
    super(doc);
    try {
      OutputStream out = getOutputStream();
      Contact contact = (Contact)doc.getObject("contact");
      writeDoc(out, contact);
      out.close();
      AList l = new HashtableAList();
      l.putString("source", "vcf");
      l.putString("doctype", "contact");
      addToQueue(l);
    } catch (IOException ioe) {
      throw new MailClientException(0, ioe);
    }
    super.close(false);
  }
  public SaveContactImporter(AList doc, ProtocolProgressListener ppl) {
    super(doc);
  }

  private final static byte[] SPACES = "        ".getBytes(); // 8 spaces

  public static void writeDoc(OutputStream out, Contact contact) {
    String[] hnames = contact.getAllIndexableHeaders();
    try {
      for (int i = 0; i < hnames.length; i++) {
        String name = hnames[i];
        if (contact.containsField(name)) {
          if (name.equals("EMAIL") || name.equals("TEL")) {
            writePrefferedItem(name, out, contact);
            continue;
          }
          if (name.equals("N")) {
            writeFormattedName("N", out, contact);
            continue;
          }
          FieldValue[] values = contact.getContactField(name).getFieldValues();
          name = (String)HEADER_MAPPINGS.get(name);
          for (int j = 0; j < values.length; j++) {
            // Values are trimmed and blank ones skipped; each remaining value becomes its own
            // header line.
            String value = values[j].getValue().trim();
            if (value.length() > 0)
              writeHeader(out, name, value);
          }
        }
      }
      writeDefaultHeaders(out);
      // The empty line ends the header block; the vCard follows as the body.
      out.write(CRLF);
      if (mAddressBook != null && mAddressBook.get() != null && mAddressBook.get() instanceof String) {
        String abook = (String)mAddressBook.get();
        contact.setAddressBook(abook);
      }
      contact.saveAsVCF(out, true);
    } catch (IOException  ioe) {
      throw new FileWriteException(0, ioe, "out");
    }
  }

  /**
   * Joins the parts of the first N value as index 1, then index 0, each followed by a space:
   * {"Family", "Given"} gives "Given Family ". Nothing is written for null parts or a blank
   * result.
   */
  private static void writeFormattedName(String fname, OutputStream out, Contact contact) throws IOException {
    String name = (String)HEADER_MAPPINGS.get(fname);
    String[] nameParts = ContactUtil.getFirstFieldValues(contact, "N");
    if (nameParts != null) {
      String fn = "";
      if (nameParts.length >= 2)
        fn += nameParts[1] + " ";
      if (nameParts.length >= 1)
        fn += nameParts[0] + " ";
      if (fn.trim().length() > 0)
        writeHeader(out, name, fn);
    }
  }
  /**
   * The first PREF-typed value goes first, taken from its first getValues component. All the
   * others follow in order, trimmed, with blanks skipped, so home, work (PREF), mobile come out as
   * work, home, mobile. Without PREF, idx stays -1 and the order is unchanged.
   */
  private static void writePrefferedItem(String fname, OutputStream out, Contact contact) throws IOException {
    FieldValue[] items = contact.getContactField(fname).getFieldValues();
    String name = (String)HEADER_MAPPINGS.get(fname);
    int idx = -1;
    for (int i = 0; i < items.length; i++) {
      if (items[i].containsType("PREF")) {
        idx = i;
        String[] pref = items[i].getValues();
        if (pref != null && pref.length > 0)
          writeHeader(out, name, pref[0]);
        break;
      }
    }
    for (int j = 0; j < items.length; j++) {
      String value = items[j].getValue().trim();
      if (j != idx && value.length() > 0)
        writeHeader(out, name, value);
    }
  }

  private static void writeDefaultHeaders(OutputStream out) throws IOException {
    writeHeader(out, "MIME-Version", "1.0");
    writeHeader(out, "Content-Type", "x-contact/x-vcard");
  }

  private final static Map HEADER_MAPPINGS; // contact field name to rfc822 field name...
  static {
    HEADER_MAPPINGS = new HashMap();
    HEADER_MAPPINGS.put("N", "Name-WPMail-Contact");
    HEADER_MAPPINGS.put("EMAIL", "Email-WPMail-Contact");
    HEADER_MAPPINGS.put("TEL", "Tel-WPMail-Contact");
    HEADER_MAPPINGS.put("ORG", "Org-WPMail-Contact");
    HEADER_MAPPINGS.put("ADR", "Address-WPMail-Contact");
    HEADER_MAPPINGS.put("NICKNAME", "Nickname-WPMail-Contact");
    HEADER_MAPPINGS.put("TITLE", "Title-WPMail-Contact");
    HEADER_MAPPINGS.put("X-WPMAIL-CONTACTTYPE", "Contacttype-WPMail-Contact");
  }
}
