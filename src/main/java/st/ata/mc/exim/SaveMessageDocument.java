/*
 * Turns a tree of lists describing a message into MIME bytes gathered in an ISFactoryOutputStream,
 * then hands them out as one Item. writeDoc recurses: each level writes its headers and a blank
 * line, then either its subparts between generated boundaries or the bytes of the file named by
 * "BodyName". Only the top level is normalized. It needs a From header and gets fixed X-Mailer and
 * Mime-Version headers, a Message-ID, and a Date when none is given. The body files copied are
 * collected so getItems can delete them afterwards.
 */
package st.ata.mc.exim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.io.IOUtil;
import st.ata.io.ISFactoryOutputStream;
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.FileUtil;
import st.ata.util.X;

public class SaveMessageDocument implements SaveDocument {
  private static final Logger LOGGER = Logger.getLogger(SaveMessageDocument.class.getName());
  /**
   * Body files copied during the current getItems call; the vector is reset at the start of that
   * call and filled by leaf parts.
   */
  private Vector mFiles;
  private final ISFactoryOutputStream mISF = new ISFactoryOutputStream();
  private final AList mList;

  private static final String DONT_DELETE = "dont-delete";

  public SaveMessageDocument(AList doc) {
    mList = doc;
  }

  public String getSource() {
    return "save";
  }

  public String getUid() {
    return null;
  }

  public String getCollection() {
    return "default";
  }

  public Item getItems() {
    mFiles = new Vector();
    writeDoc(mISF, mList, 1);
    // Files are removed only after writeDoc has copied them into mISF, and only when getType for
    // "dont-delete" returns 0. A failed delete is logged, not thrown.
    if (mList.getType(DONT_DELETE) == 0) {
      for (int i = 0; i < mFiles.size(); i++) {
        File file = (File)mFiles.elementAt(i);
        boolean deleted = FileUtils.deleteWithRetry(file);
        if (!deleted)
          LOGGER.warning("Unable to delete savedoc file " + file.getPath());
      }
    }
    Item item;
    try {
      ISFactoryOutputStream.InputStreamAndSize data = mISF.done();
      item = new Item("contact", data.in, data.size, new ItemContainer[0], new String[0], new String[0]);
    } catch (IOException ioe) {
      throw new MailClientException(1, "Unable to create message document", ioe);
    }
    return item;
  }

  private static SimpleDateFormat mFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
  private static String DATE = "Date";
  private static String X_MAILER = "X-Mailer";
  private static String MIME_VERSION = "Mime-Version";
  private static String FROM = "From";
  /**
   * Header-Names and Header-Values are parallel arrays. Level 1 is the whole message, and deeper
   * levels are subparts that keep their headers as given.
   */
  private void writeDoc(OutputStream out, AList doc, int level) {
    String[] hnames = doc.getStringArray("Header-Names");
    String[] hvalues = doc.getStringArray("Header-Values");
    if (level == 1) {
      String from = null;
      Vector names = new Vector(), values = new Vector();
      boolean dateExists = false;
      for (int i = 0; i < hnames.length; i++) {
        // Date is matched with exact case, while From, X-Mailer and Mime-Version ignore case. With
        // several From headers, the last one feeds the Message-ID.
        if (hnames[i].equals(DATE))
          dateExists = true;
        else if (hnames[i].compareToIgnoreCase(FROM) == 0)
          from = hvalues[i];
        // Caller-supplied X-Mailer and Mime-Version headers are dropped, and fixed ones are
        // appended after the caller's headers.
        if (hnames[i].compareToIgnoreCase(X_MAILER) != 0 &&
            hnames[i].compareToIgnoreCase(MIME_VERSION) != 0) {
          names.addElement(hnames[i]);
          values.addElement(hvalues[i]);
        }
      }
      // At this point nothing has been written, so a document without From is refused whole.
      if (from == null)
        throw new MailClientException(1, "From address not specified");
      names.addElement(X_MAILER);
      values.addElement(System.getProperty("st.ata.mc.productName", "WPMail") + " " +
          System.getProperty("st.ata.mc.productVersion", "1.0.0"));
      names.addElement(MIME_VERSION);
      values.addElement("1.0");
      names.addElement("Message-ID");
      values.addElement(getMessageId(from));
      if (!dateExists) {
        names.addElement(DATE);
        values.addElement(mFormat.format(new Date()));
      }
      hnames = (String[])names.toArray(new String[names.size()]);
      hvalues = (String[])values.toArray(new String[values.size()]);
    }
    boolean multipart = doc.getInt("IsMultipart") != 0;
    byte[] boundary = null;
    try {
      for (int i = 0; i < hnames.length; i++) {
        String name = hnames[i];
        String value = hvalues[i];
        // Every Content-Type header at a multipart level gets a boundary parameter, and the last
        // one generated is the boundary used to separate the parts.
        if (multipart && name.compareToIgnoreCase("Content-Type") == 0) {
          String b = getUniqueBoundary(level);
          value += "; boundary=\"" + b + "\"";
          boundary = b.getBytes();
        }
        SaveDocumentUtils.writeHeader(out, name, value);
      }
      out.write(SaveDocumentUtils.CRLF);
    } catch (IOException  ioe) {
      throw new FileWriteException(0, ioe, "out");
    }
    if (multipart) {
      try {
        X.checkstate(boundary != null, "Multipart message with no Content-type");
        // Writes preamble text, then for each subpart CRLF, "--boundary", CRLF and the subpart at
        // level + 1, then CRLF, "--boundary--", CRLF. With no subparts, only the preamble and the
        // closing line are written.
        out.write(MULTIPARTBODY);
        AList[] subdocs = doc.getAListArray("Subparts");
        for (int i = 0; i < subdocs.length; i++) {
          out.write(SaveDocumentUtils.CRLF);
          out.write(TWO_DASHES);
          out.write(boundary);
          out.write(SaveDocumentUtils.CRLF);
          writeDoc(out, subdocs[i], level + 1);
        }
        out.write(SaveDocumentUtils.CRLF);
        out.write(TWO_DASHES);
        out.write(boundary);
        out.write(TWO_DASHES);
        out.write(SaveDocumentUtils.CRLF);
      } catch (IOException  ioe) {
        throw new FileWriteException(0, ioe, "out");
      }
    } else {
      // For a leaf part, the file's bytes are copied unchanged as the body, and the file is
      // recorded for deletion.
      File f = new File(doc.getString("BodyName"));
      FileInputStream in;
      try {
        in = FileUtil.createFileInputStream(f);
      } catch (FileNotFoundException fnfe) {
        throw new FileOpenException(0, fnfe, f.getAbsolutePath());
      }
      IOUtil.copy(in, out);
      try {
        in.close();
      } catch (IOException  ioe) {
        throw new FileCloseException(0, ioe, f.getAbsolutePath());
      }
      mFiles.addElement(f);
    }
  }

  private static SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
  private static Random mRandom = new Random();
  private static String getTimeString() {
    return mDateTimeFormat.format(new Date());
  }

  private static String getMessageId(String from) {
    EmailAddressParser p = new EmailAddressParser();
    p.reset(from);
    try {
      int random = mRandom.nextInt();
      if (random < 0) random = -random;
      EmailAddress a = p.getNext();
      return "<" + getTimeString() + "." + random + "." + a.localPart + "@" + a.domain + ">";
    } catch (ParseException pe) {
      throw new MailClientException(1, "Invalid from address");
    }
  }

  private final static byte[] TWO_DASHES = "--".getBytes();
  private static byte[] MULTIPARTBODY = "\r\n\r\nThis is a multipart message\r\n\r\n".getBytes();
  /**
   * Combines the current time in milliseconds with the level, so nested multiparts written in the
   * same millisecond still get different boundaries.
   */
  private static String getUniqueBoundary(int level) {
    return "Pachymail_boundary_" + new Date().getTime() + "_Part_" + level;
  }
}
