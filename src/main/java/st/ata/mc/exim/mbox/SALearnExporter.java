/*
 * Exports messages to a fixed mbox file in the temporary directory and then runs an external
 * learner program on it with a "--" flag taken from "spamorham". The program runs in its own
 * directory while two threads drain its output and error streams. A zero exit reports the last
 * output line and completes; any other exit fails with the last error line. cleanup deletes the
 * temporary file on both paths.
 */
package st.ata.mc.exim.mbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import st.ata.io.FileUtils;
import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;
import st.ata.util.AListIterator;

class SALearnExporter extends MboxExporter
{
  private static final Logger LOGGER = Logger.getLogger( SALearnExporter.class.getName() );

  public SALearnExporter( AList exportParams, AListIterator docs, ProtocolProgressListener l )
  {
    super( exportParams, docs, l);
    mExportParam = exportParams;
  }

  protected String getMboxFile()
  {
    // For example, a tmpdir of "/tmp" yields "/tmp/salearn.mbox", the same file for every export.
    String tmpdir = System.getProperty("java.io.tmpdir") +File.separator;
    tmpdir = tmpdir+"salearn.mbox";
    LOGGER.finer("temporary mbox for salearn : "+ tmpdir);
    return tmpdir;
  }

  protected void done()
  {
    // With no messages to learn, the program is not started and the export simply completes.
    if (getMessageCount() > 0)
    {
      // A "salearnlocation" whose type is 0 ends the export as a failure with a fixed message.
      if (mExportParam.getType("salearnlocation") == 0)
      {
        doneAbnormal("SAProxy does not support learning");
      }
      else
      {
        // This quoted command line is only written to the log; the process is started from the
        // argument array below.
        String cmd = "\""+ mExportParam.getString("salearnlocation") +"\"";
        cmd = cmd + " --"+ mExportParam.getString("spamorham") + " --mbox " +mMboxFilename;
        String os = System.getProperty("os.name");
        String execcmd = "";
        if(os.compareToIgnoreCase("Windows 98") == 0)
        {
          execcmd = "start /m "+ cmd;
        }
        else
        {
          execcmd = cmd;
        }
        LOGGER.info("Executing command + " + execcmd);
        Runtime r = Runtime.getRuntime();
        try
        {
          File f = new File(mExportParam.getString("salearnlocation"));
          // Runs in the directory holding the learner program; the path goes as one argument, so
          // spaces in it survive.
          String[] cmdarray = { mExportParam.getString("salearnlocation"),
                                 "--" + mExportParam.getString("spamorham"), "--mbox", mMboxFilename };
          // A null environment makes the child inherit this process's environment.
          Process p = r.exec(cmdarray, (String [])null, f.getParentFile());
          InputStream in = p.getInputStream();
          InputStream err = p.getErrorStream();
          // Both streams are read concurrently so the child cannot block on a full pipe.
          StreamReader out = new StreamReader(in);
          StreamReader err1 = new StreamReader(err);
          out.start();
          err1.start();
          // The joins after waitFor ensure that each reader has stored its last line before
          // getInfo is called.
          p.waitFor();
          out.join();
          err1.join();
          if(p.exitValue() != 0)
          {
            // The message is null if the program wrote nothing to its error stream.
            doneAbnormal(err1.getInfo());
          }
          else
          {
            mPPL.reportMajorStep(out.getInfo());
            super.done();
          }
        }
        catch(IOException e)
        {
          doneAbnormal(e);
        }
        catch(InterruptedException e)
        {
          doneAbnormal(e);
        }
      }
    }
   else
   {
     super.done();
   }
  }

  /**
   * Runs after success and failure alike and deletes the temporary file; mMboxFilename is null
   * only if run() never reached the export.
   */
  protected void cleanup()
  {
    if (mMboxFilename != null)
    {
	    File mboxFile = new File(mMboxFilename);
	    boolean deleted = FileUtils.deleteWithRetry( mboxFile );
	    if ( deleted )
	    {
		    LOGGER.finer("successfully deleted "+mMboxFilename);
	    }
	    else
	    {
		    LOGGER.warning("unable to delete "+mMboxFilename);
	    }
    }
  }

  /**
   * Reads a stream to its end on a separate thread, logging each line and keeping only the last
   * one.
   */
  public class StreamReader extends Thread
  {
    private InputStream mInputStream;
    private String mInfo;

    public StreamReader(InputStream is)
    {
      mInputStream = is;
    }

    public String getInfo()
    {
      return mInfo;
    }

    public void run()
    {
      try
      {
        BufferedReader br = new BufferedReader(new InputStreamReader(mInputStream));
        String line = null;
        while ((line = br.readLine()) != null)
        {
          mInfo = line;
	  LOGGER.info("SALEARN INFO: "+line);
        }
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
  }
}
