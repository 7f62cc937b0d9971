/*
 * Writes documents from an iterator into one iCalendar file with method PUBLISH and reports
 * progress for each document through a ProtocolProgressListener. The constructor needs a
 * repository in the parameters. It caps the export at "count" and derives the total shown to the
 * listener. run stops at that count, at the end of the documents, or when cancel sets the volatile
 * flag from another thread. It then reports done, or reports failed after an IOException or
 * RuntimeException.
 */
package st.ata.mc.exim.ics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.calendar.CalendarWriter;
import st.ata.mc.calendar.Event;
import st.ata.mc.exim.Exporter;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.FileUtil;
import st.ata.util.X;

public class ICSExporter implements Exporter {

  private static final Logger LOGGER = Logger.getLogger(
      ICSExporter.class.getName());

  private final Repository mRep;
  private final AListIterator mDocs;
  private final ProtocolProgressListener mPPL;
  private final String mOutFile;
  private final AList mExportParams;
  private final int mCount;
  private final int mMessageCount;
  private volatile boolean mCancel;

  private static final byte[] CRLF = "\r\n".getBytes();

  ICSExporter(AList exportParams, AListIterator docs,
      ProtocolProgressListener l) {
    X.checkargs(
        (mRep = (Repository) exportParams.getObject("repository"))
          != null);

    mExportParams = exportParams;
    mDocs = docs;
    mPPL = l;
    mCancel = false;

    // "count" is used only when it is stored as an int; otherwise there is no cap.
    if (exportParams.getType("count") == AList.T_INT)
      mCount = exportParams.getInt("count");
    else
      mCount = Integer.MAX_VALUE;

    final int messageCount = exportParams.getInt("messageCount");

    // The smaller of the two values is shown as the total: count 50 and messageCount 80 give 50.
    if (mCount < messageCount)
      mMessageCount = mCount;
    else
      mMessageCount = messageCount;

    mOutFile = mExportParams.getString("output-filename");
  }

  public void run() {
    final File file  = new File(mOutFile);

    CalendarWriter out = null;

    try {
      // With no documents, no file is created, but done is still reported.
      if (mDocs.hasNext()) {
        out = new CalendarWriter(
            FileUtil.createFileOutputStream(
              file), "PUBLISH");
        mPPL.reportMajorStep(
            "Exporting " + mMessageCount + " messages",
            2, new String[] {"Messages", "Bytes"},
            new int[] {0,  -1 },
            new int[] {mMessageCount, -1});
        mPPL.reportMinorStep(new int[]{0, 0});

        int dc = 0;

        // The flag is checked once per document, so a cancel takes effect between documents.
        while (!mCancel &&
            dc < mCount && mDocs.hasNext()) {
          final AList l = mDocs.nextAList();
          final InputStream is = l.getInputStream("data");
          // A document that does not parse to an event is skipped but still counts in dc, so the
          // cap applies to documents read, not events written.
          Event event = Event.fromStream(is);	
          if (event != null) {
            out.write(event);
            l.close();
            // The byte figure is the output file's current length, cast to int.
            mPPL.reportMinorStep(new int[]{dc + 1, (int) file.length()});
          }
          dc++;
        }
        // Closed before done is reported, so the file is complete when the caller reads it.
        out.close();
        out = null;
      }
      mPPL.done();
    }
    catch (IOException ioe) {
      mPPL.failed(ioe.toString());
      LOGGER.log(Level.SEVERE, "IOException in exporter thread",
          ioe);
    }
    catch (RuntimeException re) {
      mPPL.failed(re.toString());
      LOGGER.log(Level.SEVERE, "ICS exporter thread crashed", re);
    }
    finally {
      // Closed here only after a failure; a normal run has closed it already.
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException e) {
          LOGGER.log(Level.SEVERE,
            "Unable to close output file" + mOutFile, e);
        }
      }
    }
  }

  public void cancel() {
    mCancel = true;
  }
}
