/*
 * Writes contacts from a repository document iterator into a single vCard file and reports
 * progress to a listener. The constructor reads its settings from the account list: the
 * repository, which is required, an optional count and the output file name and formats. run
 * writes each document through VCFUtil.PopulateData until the count is reached, cancel is seen or
 * the documents run out. It then reports done, or failed on an error.
 */
package st.ata.mc.exim.vcf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.contact.Contact;
import st.ata.mc.contact.ContactImpl;
import st.ata.mc.exim.Exporter;
import st.ata.mc.repository.Repository;
import st.ata.util.AList;
import st.ata.util.AListIterator;
import st.ata.util.FileUtil;
import st.ata.util.X;

public class VCFExporter implements Exporter
{
  private static final Logger LOGGER = Logger.getLogger(VCFExporter.class.getName());

  private final Repository mRep;
  private final AListIterator mDocs;

  private final ProtocolProgressListener mPPL;
  private final String mOutFile;

  private final AList mAccount;
  private final AList mFormat;

  private final int mCount;

  private final int mMessageCount;
  private final String mFileType;

  private volatile boolean mCancel;

  ////////////////
  // CONSTRUCTOR
  ////////////////
  VCFExporter(AList acct, AListIterator docs,
        ProtocolProgressListener l)
  {
    mRep = (Repository) acct.getObject("repository");
    X.checkargs(mRep != null);

    mAccount = acct;
    mDocs = docs;
    mPPL = l;
    mCancel = false;

    if (acct.getType("count") == AList.T_INT) {
      mCount = acct.getInt("count");
    }
    else {
      // With no integer count, the export is limited only by the documents available.
      mCount = Integer.MAX_VALUE;;
    }

    // Caps the count shown in progress: count 10 with messageCount 25 gives 10, and no count gives
    // 25.
    int messageCount = acct.getInt("messageCount");
    if (mCount < messageCount) {
      mMessageCount = mCount;
    } else {
      mMessageCount = messageCount;
    }

    mOutFile = mAccount.getString("output-filename");
    mFileType = mAccount.getString("format-type");
    mFormat = mAccount.getAList("export-format");
  }

  ////////////
  // Exporter
  ////////////
  public void run()
  {
    File file = new File(mOutFile);

    OutputStream out = null;
    try
    {
      // With no documents no file is created, and done is still reported.
      if (mDocs.hasNext())
      {
        out = new BufferedOutputStream(
              FileUtil.createFileOutputStream(file));

        // Progress tracks two counters, contacts and bytes; the byte total is given as -1.
        mPPL.reportMajorStep("Exporting " + mMessageCount + " Contacts", 2,
              new String[]{"Messages", "Bytes"}, new int[]{0, -1},
              new int[]{mMessageCount, -1});

        mPPL.reportMinorStep(new int[]{0, 0});

        int docCount = 0;
        int totalSize = 0;
        VCFUtil.PopulateData pd = new VCFUtil.PopulateData(out, mFormat, mFileType);
        // Writes at least one contact when the count is positive and stops once docCount reaches
        // mCount, so a count of 3 stops after the third; a count of 0 leaves the created file
        // empty.
        for(;docCount < mCount;)
        {
          AList l = (AList) mDocs.nextAList();
          String docid = String.valueOf(l.getLong("docid"));
          InputStream is = l.getInputStream("data");
          Contact contact = new ContactImpl(null, docid, is);
          l.close();

          pd.writeBody(contact);

          // Reports the running contact count and the bytes PopulateData has written so far.
          mPPL.reportMinorStep(new int[] { ++docCount, pd.getSize() });

          // The volatile flag lets a cancel() call from another thread take effect after the
          // current contact.
          if (mCancel || !mDocs.hasNext()) {
            break;
          }
        }
        // Closed before done is reported, so the file is complete when the caller reads it.
        out.close();
        out = null;
      }

      mPPL.done();
    } catch(IOException e) {
      // On an I/O or runtime error the listener gets failed instead of done.
      mPPL.failed(e.toString());
      LOGGER.log(Level.SEVERE, "IOException in exporter thread", e);
    }
    catch (RuntimeException e)
    {
      mPPL.failed(e.toString());
      LOGGER.log(Level.SEVERE, "VCF exporter thread crashed", e);
    }
    finally
    {
      // Closes the file after a failure; a normal run has closed it already.
      if (out != null)
      {
        try
        {
          out.close();
        }
        catch (IOException e)
        {
          LOGGER.log(Level.SEVERE, "Unable to close output file" + mOutFile, e);
        }
      }
    }
  }

  public void cancel()
  {
    mCancel = true;
  }
}
