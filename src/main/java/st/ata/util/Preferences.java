/*
 * Keeps string, int and boolean settings in a java.util.Properties table that mirrors a properties
 * file on disk. The constructor seeds built-in defaults, overlays whatever the file holds and
 * writes the merged table back, so afterwards the file lists every default key. Each typed put
 * changes the table and then rewrites the whole file. Each typed get reads only the in-memory
 * table and falls back to the caller's default when the key is absent. File errors surface as
 * unchecked FileOpenException, FileReadException or FileWriteException, each carrying the file's
 * absolute path.
 */
package st.ata.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import st.ata.mc.error.FileOpenException;
import st.ata.mc.error.FileReadException;
import st.ata.mc.error.FileWriteException;

/**
 ** Implements a prefences file implemented as a simple java properties file.
 */
public class Preferences
{
  // ************************************************************************
  // Public/Protected Constants
  // ************************************************************************

  public static final String ENABLE_BACKGROUND_TASKS = "enableBackgroundTasks";

  /**
   * defaults() stores these as the strings "24" and "2"; getInt parses them back to ints.
   */
  public static final String SENDER_INVALID_DATE = "senderAddressInvalidateTimeLapseInMonths";
  public static final String RECEIVER_INVALID_DATE = "receiverAddressInvalidateTimeLapseInMonths";

  // ************************************************************************
  // Private Constants
  // ************************************************************************

  private static final String HEADER = "Backend Preferences File";

  // ************************************************************************
  // Private Data
  // ************************************************************************

  private File mPrefFile = null;
  /**
   * Holds the defaults, overlaid by file contents and any later puts; every get reads from here
   * and never from disk.
   */
  private Properties mProperties = null;
  /**
   * Listeners are added by register and removed by unregister; Vector's own methods are
   * synchronized as well.
   */
  private Vector mListeners = null;

  // ************************************************************************
  // Ctor(s)
  // ************************************************************************

  /**
   ** @param prefFile the file to put process preferences in.  file is created if
   **        it doesn't exist --- there's a guarantee of a prefernce's existence
   **        after construction.
   */
  public Preferences(File prefFile)
  {
    mPrefFile = prefFile;
    mProperties = new Properties();
    mListeners = new Vector();
    // A missing file is first written out holding only the header, so the load() below has a file
    // to read.
    if(!mPrefFile.exists())
      store();
    // Defaults go in before load(), so a key present in the file replaces its default and an
    // absent key keeps it. For example, a file naming only the receiver key with 6 keeps 6 there
    // and gets the sender default "24".
    defaults();
    load();
    // Writes the merged table back, so the file now also contains any defaults it lacked.
    store();
  }

  // ************************************************************************
  // Public methods
  // ************************************************************************

  public synchronized void put(String key, String value)
  {
    _put(key, value);
    // The whole table is rewritten on every put, inside the same lock. A write failure throws
    // FileWriteException after the in-memory value has already changed.
    store();
  }

  public synchronized String get(String key, String def)
  {
    String ret = mProperties.getProperty(key);
    if(ret == null) return def;
    else return ret;
  }

  public synchronized void putInt(String key, int value)
  {
    _putInt(key, value);
    store();
  }

  public synchronized int getInt(String key, int def)
  {
    String ret = mProperties.getProperty(key);
    // A stored value that is not a decimal int makes parseInt throw NumberFormatException instead
    // of returning def.
    if(ret == null) return def;
    else return Integer.parseInt(ret);
  }

  public synchronized void putBoolean(String key, boolean value)
  {
    _putBoolean(key, value);
    store();
  }

  public synchronized boolean getBoolean(String key, boolean def)
  {
    String ret = mProperties.getProperty(key);
    // Boolean.valueOf yields true only for "true" in any letter case; any other stored text reads
    // as false, not as def.
    if(ret == null) return def;
    else return Boolean.valueOf(ret).booleanValue();
  }

  // ************************************************************************
  // Helper methods
  // ************************************************************************

  private void _put(String key, String value)
  {
    mProperties.setProperty(key, value);
  }

  private void _putInt(String key, int value)
  {
    mProperties.setProperty(key, Integer.toString(value));
  }

  private void _putBoolean(String key, boolean value)
  {
    mProperties.setProperty(key, Boolean.toString(value));
  }

  private void defaults()
  {
    _putBoolean(ENABLE_BACKGROUND_TASKS, true);

    _put(SENDER_INVALID_DATE, "24");
    _put(RECEIVER_INVALID_DATE, "2");
  }

  private void load()
  {
    FileInputStream in = null;
    try {
      in = FileUtil.createFileInputStream(mPrefFile);
      // Properties.load adds to the existing entries, so the defaults already set survive unless
      // the file names the same key.
      mProperties.load(in);
    }
    catch(FileNotFoundException e) {
      // These exceptions are unchecked, so the constructor fails outright when the file cannot be
      // opened or read.
      throw new FileOpenException(0, e, mPrefFile.getAbsolutePath());
    }
    catch(IOException e) {
      throw new FileReadException(0, e, mPrefFile.getAbsolutePath());
    }
    finally {
      // Close errors are dropped so they cannot replace the exception thrown above.
      try{if(in != null) in.close();}catch(IOException e){}
    }
  }

  private void store()
  {
    FileOutputStream out = null;
    try {
      out = FileUtil.createFileOutputStream(mPrefFile);
      // HEADER is written as a comment line at the top of the file.
      mProperties.store(out, HEADER);
    }
    catch(IOException e) {
      throw new FileWriteException(0, e, mPrefFile.getAbsolutePath());
    }
    finally {
      try{if(out != null) out.close();}catch(IOException e){}
    }
  }

  private synchronized void register(PreferenceListener l)
  {
    mListeners.addElement(l);
  }

  private synchronized void unregister(PreferenceListener l)
  {
    mListeners.removeElement(l);
  }

  // ************************************************************************
  // Inner Class(es)
  // ************************************************************************

  public interface PreferenceListener
  {
    /**
     * There is one overload per value type handled by the typed put methods: string, int and
     * boolean.
     */
    public void notify(String key, String oldValue, String newValue);
    public void notify(String key, int oldValue, int newValue);
    public void notify(String key, boolean oldValue, boolean newValue);
  }
}
