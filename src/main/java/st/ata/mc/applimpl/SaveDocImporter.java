/*
 * Turns a nested message description into MIME text and writes it to the importer's output stream,
 * then queues a "save" entry and closes the importer. The constructor calls writeDoc at level 1.
 * writeDoc writes the headers and a blank line, then either recurses into each subpart between
 * boundary lines or copies the part's body file. Each body file copied is recorded in mFiles while
 * the text is written. Only after the whole stream is closed are those files deleted, unless the
 * document has a dont-delete entry of nonzero type.
 */
package st.ata.mc.applimpl;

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
import st.ata.mc.addr.EmailAddress;
import st.ata.mc.addr.EmailAddressParser;
import st.ata.mc.error.FileCloseException;
import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileWriteException;
import st.ata.mc.error.MailClientException;
import st.ata.mc.exim.ExImUtil;
import st.ata.mc.exim.ImporterBase;
import st.ata.util.AList;
import st.ata.util.FileUtil;
import st.ata.util.HashtableAList;
import st.ata.util.X;

public class SaveDocImporter extends ImporterBase {
  private static final Logger LOGGER =
    Logger.getLogger(SaveDocImporter.class.getName());
  /**
   * Body files are collected here while writing and deleted only after the stream is closed, so a
   * failed write never removes a source file.
   */
  private Vector mFiles;
  private final static String DONT_DELETE = "dont-delete";
  private static SimpleDateFormat mFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
  private static String DATE = "Date";
  private static String X_MAILER = "X-Mailer";
  private static String MIME_VERSION = "Mime-Version";
  private static String FROM = "From";
  /**
   * A compact digit-only timestamp, used as the first part of the Message-ID.
   */
  private static SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
  private static Random mRandom = new Random();

  public SaveDocImporter(AList doc) {
    super(doc);
    try {
      mFiles = new Vector();
      OutputStream out = getOutputStream();
      writeDoc(out, doc, 1);
      out.close();
      // Deletion happens only when getType reports 0 for the dont-delete key.
      if (doc.getType(DONT_DELETE)==0) {
        for(int i
          =0;i<mFiles.size();i++){
          File file = (File)mFiles.elementAt(i);
          // A file that cannot be deleted is only logged; the import still goes on.
          boolean deleted = FileUtils.deleteWithRetry(file);
          if(!deleted){
            // Log it. Nothing much to do
            LOGGER.warning("Unable to delete savedoc file "+file.getPath());
          }
        }
      }
      AList l = new HashtableAList();
      l.putString("source", "save");
      // The queue entry is added after the output is closed and the files are handled, and before
      // close(false).
      addToQueue(l);
    }
    catch (IOException e) {
      // Covers IOExceptions from opening and closing the stream; in that case close(false) below
      // is not reached.
      throw new MailClientException(0, e);
    }
    super.close(false);
  }

  private void writeDoc(OutputStream out, AList doc, int level) {
    //check if it is a multipart
    String[] hnames = doc.getStringArray("Header-Names");
    String[] hvalues = doc.getStringArray("Header-Values");
    // At the top level the header list is rebuilt. Date is matched case-sensitively, while From,
    // X-Mailer and Mime-Version are matched ignoring case.
    if (level==1) {
      //top level: require a from address and add the standard headers
      String from = null;
      Vector names = new Vector();
      Vector values = new Vector();
      boolean dateExists = false;
      for(int i
        =0;i<hnames.length;i++){
        if (hnames[i].equals(DATE)) {
          dateExists = true;
        }
        else if (hnames[i].compareToIgnoreCase(FROM)==0) {
          from = hvalues[i];
        }
        // Incoming X-Mailer and Mime-Version headers are dropped because generated values for both
        // are appended below. Every other header, including From and Date, is kept in order.
        if ((hnames[i].compareToIgnoreCase(X_MAILER))==0 ||
          (hnames[i].compareToIgnoreCase(MIME_VERSION))==0) {
          //ignore
        }
        else {
          names.addElement(hnames[i]);
          values.addElement(hvalues[i]);
        }
      }
      // A From header is required, because the Message-ID is built from its address.
      if (from==null) {
        throw new MailClientException(1, "From address not specified");
      }
      names.addElement(X_MAILER);
      // The X-Mailer value is "<name> <version>" taken from system properties, with defaults
      // WPMail and 1.0.0.
      values.addElement(System.getProperty("st.ata.mc.productName", "WPMail")+" "+System.getProperty("st.ata.mc.productVersion", "1.0.0"));
      names.addElement(MIME_VERSION);
      values.addElement("1.0");
      names.addElement("Message-ID");
      values.addElement(getMessageId(from));
      // A Date in the current time is added only when the incoming headers have no header named
      // exactly "Date".
      if (dateExists==false) {
        names.addElement(DATE);
        values.addElement(mFormat.format(new Date()));
      }
      hnames = (String[])names.toArray(new String[names.size()]);
      hvalues = (String[])values.toArray(new String[values.size()]);
    }
    boolean multipart = doc.getInt("IsMultipart")!=0;
    final byte[] TWO_DASHES = "--".getBytes();
    byte[] boundary = null;
    try {
      for(int i
        =0;i<hnames.length;i++){
        String name = hnames[i];
        String value = hvalues[i];
        // For a multipart part, its Content-Type value gets a boundary parameter, and the boundary
        // bytes are kept for the delimiters. If there are several Content-Type headers, the last
        // one's boundary is used.
        if (multipart && name.compareToIgnoreCase("Content-Type")==0) {
          String b = getUniqueBoundary(level);
          value = value + "; boundary=\""+b+"\"";
          boundary = b.getBytes();
        }
        ExImUtil.writeHeader(out, name, value);
      }
      // The empty line ends the header section, as MIME requires before any body.
      out.write(CRLF);
    }
    catch (IOException e) {
      throw new FileWriteException(0, e, "out");
    }
    if (multipart) {
      try {
        // Fails when a multipart part had no Content-Type header, since no boundary was ever made.
        X.checkstate(boundary!=null, "Multipart message with no Content-type");
        out.write(MULTIPARTBODY);
        AList[] subdocs = doc.getAListArray("Subparts");
        // Each subpart is preceded by CRLF, "--", the boundary and CRLF, and is written one level
        // deeper. After the last subpart comes the closing delimiter "--boundary--".
        for(int i
          =0;i<subdocs.length;i++){
          out.write(CRLF);
          out.write(TWO_DASHES);
          out.write(boundary);
          out.write(CRLF);
          writeDoc(out, subdocs[i], level+1);
        }
        out.write(CRLF);
        out.write(TWO_DASHES);
        out.write(boundary);
        out.write(TWO_DASHES);
        out.write(CRLF);
      }
      catch (IOException e) {
        throw new FileWriteException(0, e, "out");
      }
    }
    else {
      // A leaf part's body is copied raw from the file named by BodyName. The file is added to
      // mFiles only after it has been closed.
      File f = new File(doc.getString("BodyName"));
      FileInputStream in = null;
      try {
        in = FileUtil.createFileInputStream(f);
      }
      catch (FileNotFoundException e) {
        throw new FileOpenException(0, e, f.getAbsolutePath());
      }
      IOUtil.copyToClient(in, out);
      try {
        in.close();
      }
      catch (IOException e) {
        throw new FileCloseException(0, e, f.getAbsolutePath());
      }
      mFiles.addElement(f);
    }
  }

  private static String getTimeString() {
    return mDateTimeFormat.format(new Date());
  }

  /**
   * Builds "<timestamp.random.local@domain>" from the first address parsed out of the From value.
   * A negative random number is negated before use.
   */
  private static String getMessageId(String from) {
    EmailAddressParser p = new EmailAddressParser();
    p.reset(from);
    try {
      int random = mRandom.nextInt();
      if (random < 0) {
        random = -random;
      }
      EmailAddress a = p.getNext();
      return "<"+getTimeString()+"."+random+"."+a.localPart+"@"+a.domain+">";
    }
    catch (ParseException e) {
      throw new MailClientException(1, "Invalid from address");
    }
  }

  /**
   * The boundary joins the current millisecond time and the nesting level. For example, a level-2
   * part gives "..._Part_2".
   */
  private static String getUniqueBoundary(int level) {
    //Assuming that each document is ceated in a different milli-second which is not
    //true
    return "Pachymail_boundary_"+(new Date()).getTime()+"_Part_"+level;
  }

  /**
   * Preamble text written between a multipart part's headers and its first boundary; MIME readers
   * skip any text before the first delimiter.
   */
  private static byte[] MULTIPARTBODY = "\r\n\r\nThis is a multipart message\r\n\r\n".getBytes();
}
