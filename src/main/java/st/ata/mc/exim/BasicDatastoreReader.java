/*
 * Base for datastore readers that loads SMTP servers, accounts, message folders and contact
 * folders lazily, each at most once. A subclass fills the protected arrays and byte totals in its
 * obtain methods. The matching ensure method calls obtain only while the array is still null. A
 * RuntimeException is logged, reported to the notifier as a minor problem, and replaced by an
 * empty array, so a failed load is not retried. getItemContainers joins message and contact
 * folders, and getItemBytes sums whichever byte totals are known.
 */
package st.ata.mc.exim;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.OpNotifier;
import st.ata.mc.exim.ns.NetscapeLikeContactFolder;
import st.ata.mc.exim.ns.NetscapeLikeMessageFolder;

// ============================================================
public abstract class BasicDatastoreReader implements DatastoreReader {

  // Constructor ----------------------------------------------
  protected BasicDatastoreReader ( OpNotifier notifier, Logger logger ) {
    mNotifier = notifier;
    mLogger = logger;
  } // BasicDatastoreReader()

  // Public ---------------------------------------------------
  public static int MAX_MSG_SZ = 50000000;
  /**
   * Line separator that toStringArray appends after each element.
   */
  public static final String mLineSep = System.getProperty
                                                ( "line.separator" );

  /**
   * The result is whatever obtainSmtpServers left in mSmtpServers. It is an empty array after a
   * failure, and null if the subclass set nothing.
   */
  public SmtpServer [] getSmtpServers () {
    ensureSmtpServers ();
    return mSmtpServers;
  } // getSmtpServers ()

  /**
   * A null array means "not yet loaded". If obtainSmtpServers returns normally but leaves it null,
   * the next call tries again.
   */
  protected void ensureSmtpServers () {

    try {
      if ( mSmtpServers == null ) {
        mLogger.fine ( "Looking for SMTP servers" );

        obtainSmtpServers ();
      } // if
    } catch ( RuntimeException e ) {

      mLogger.log ( Level.SEVERE,
                          "while obtaining SMTP server information, e=" + e,
                    e );

      mNotifier.notifyMinorProblem
                  ( 1,
                    "Reader/smtpservers",
                    "Cannot obtain SMTP server information." );

      // An empty array instead of null stops later calls from retrying and gives callers something
      // to iterate. The notifier is given code 1 here, while the other loaders use 0.
      mSmtpServers = new SmtpServer [ 0 ];
    } // catch
  } // ensureSmtpServers ()

  abstract protected void obtainSmtpServers ();

  public Account [] getAccounts () {
    ensureAccounts ();
    return mAccounts;
  } // getAccounts ()

  protected void ensureAccounts () {
    try {
      if ( mAccounts == null ) {
        mLogger.fine ( "Looking for accounts" );
        obtainAccounts ();
      } // if
    } catch ( RuntimeException e ) {

      mLogger.log ( Level.SEVERE,
                          "while obtaining account information, e=" + e,
                    e );

      mNotifier.notifyMinorProblem
                  ( 0,
                    "Reader/accounts",
                    "Cannot obtain account information." );

      mAccounts = new Account [ 0 ];
    } // catch
  } // ensureAccounts ()

  abstract protected void obtainAccounts ();

  /**
   * Only RuntimeException is caught. A FatalReaderException from obtainMessageFolders reaches the
   * caller, and mItemContainers stays null.
   */
  protected void ensureMessageFolders ()
            throws FatalReaderException {
    try {
      if ( mItemContainers == null ) {
        mLogger.fine ( "Looking for folders" );
        obtainMessageFolders ();
      } // if
    } catch ( RuntimeException e ) {
      mLogger.log ( Level.SEVERE,
                          "while obtaining folder information, e=" + e,
                    e );
      mNotifier.notifyMinorProblem ( 0,
                                     "Reader/folders",
                                     "Cannot obtain folder information." );
      // A zero-length array of the concrete folder type, held in the ItemContainer[] field.
      mItemContainers = new NetscapeLikeMessageFolder [ 0 ];
    } // catch
  } // ensureMessageFolders ()

  protected void ensureContactFolders ()
            throws FatalReaderException {
    try {
      if ( mContactItemContainers == null ) {
        mLogger.fine ( "Looking for contact folders" );
        obtainContactFolders ();
      } // if
    } catch ( RuntimeException e ) {
      mLogger.log ( Level.SEVERE,
                          "while obtaining folder information, e=" + e,
                    e );
      mNotifier.notifyMinorProblem ( 0,
                                     "Reader/contact folders",
                                     "Cannot obtain contact folder information." );
      mContactItemContainers = new NetscapeLikeContactFolder [ 0 ];
    } // catch
  } // ensureContactFolders ()

  abstract protected void obtainMessageFolders ()
                              throws FatalReaderException;

  abstract protected void obtainContactFolders ()
                              throws FatalReaderException;

  /**
   * Message folders come first, then contact folders. For example, 3 message folders and 2 contact
   * folders give a 5-element array with the contacts at indices 3 and 4. If exactly one side is
   * null, the other array itself is returned rather than a copy. If both are null, the result is
   * null.
   */
  public ItemContainer[] getItemContainers ()
                  throws FatalReaderException {
    
    // Make sure we have all folders loaded.
    ensureMessageFolders ();
    ensureContactFolders ();

    // Now join up items in the two fields     
    if ( ( mContactItemContainers == null ) && ( mItemContainers == null ) ) {
      return null;
    } else if ( mContactItemContainers == null ) {
      return mItemContainers;
    } else if ( mItemContainers == null ) {
      return mContactItemContainers;
    } else {
      ItemContainer [] ic;
      ic = new ItemContainer [ mItemContainers.length +
                               mContactItemContainers.length ];
      System.arraycopy ( mItemContainers, 0,
                         ic, 0, mItemContainers.length );
      System.arraycopy ( mContactItemContainers, 0,
                         ic, mItemContainers.length, mContactItemContainers.length );
      return ic;
    } // else
  } // getItemContainers ()

  /**
   * Always returns -1; a subclass must override this to report a count.
   */
  public int getItemCount (boolean messages, boolean cards, boolean events)
           throws FatalReaderException {
      // Not computed here; -1 means unknown.
      return -1;
  } // getItemCount ()

  /**
   * Example with messages=100 and cards=50. ret starts at -1, the first known total adds 1 and
   * then 100, giving 100. The second total adds 0 and then 50, giving 150. If no selected total is
   * known, the result stays -1. Event bytes are read without any ensure call, so they must already
   * be set.
   */
  public long getItemBytes (boolean messages, boolean cards, boolean events)
           throws FatalReaderException {
    
    // -1 means unknown; the first known total also makes up for the -1 start.
    long ret = -1;

    if ( messages ) {
      ensureMessageFolders ();
      if ( mTotalMessageItemBytes >= 0 ) {
        ret += ( ( ret == -1 ) ? 1 : 0 );
        ret += mTotalMessageItemBytes;
      } // if
    } // if
    if ( cards ) {
      ensureContactFolders ();            
      if ( mTotalCardItemBytes >= 0 ) {
        ret += ( ( ret == -1 ) ? 1 : 0 );
        ret += mTotalCardItemBytes;
      } // if
    } // if
    if ( events ) {
      if ( mTotalEventItemBytes >= 0 ) {
        ret += ( ( ret == -1 ) ? 1 : 0 );
        ret += mTotalEventItemBytes;
      } // if
    } // if
    return ret;
  } // getItemBytes ()

  /**
   * Each element's toString is followed by mLineSep. A null element throws NullPointerException.
   */
  public static void toStringArray ( Object [] array, StringBuffer sb ) {
    for ( int i = 0; i < array.length; i ++ ) {
      sb.append ( array [ i ].toString() );
      sb.append ( mLineSep );
    } // for
  } // toStringArray ()

  /**
   * Example: ("Inbox.MBX", ".mbx") returns "Inbox". A name no longer than the extension, such as
   * ".mbx" itself, is returned unchanged because of the strict length test.
   */
  protected static String chopExtensionIgnoreCase ( String fname,
                                                    String filenameExtension ) {
    int flen = fname.length ();
    int elen = filenameExtension.length ();
    if ( flen > elen ) {
      String tail = fname.substring ( flen - elen );
      if ( tail.equalsIgnoreCase ( filenameExtension ) ) {
        return fname.substring ( 0, flen - elen );
      } // if
    } // if
    return fname;
  } // chopExtensionIgnoreCase

  /**
   * Only loaded data is listed: SMTP servers, accounts and message folders, each only if not null.
   * Contact folders are not printed.
   */
  public String toString () {
    StringBuffer sb = new StringBuffer ( 500 );
    sb.append ( "BasicDatastoreReader:  " );
    sb.append ( mLineSep );
    if ( mSmtpServers != null ) {
      toStringArray ( mSmtpServers, sb );
    } // if
    if ( mAccounts != null ) {
      toStringArray ( mAccounts, sb );
    } // if
    if ( mItemContainers != null ) {
      toStringArray ( mItemContainers, sb );
    }
    return sb.toString ();
  } // toString ()

  // Protected ------------------------------------------------
  protected final OpNotifier mNotifier;
  protected ItemContainer [] mItemContainers;
  protected ItemContainer [] mContactItemContainers;
  protected Account [] mAccounts;
  protected SmtpServer [] mSmtpServers;
  /**
   * -1 means the total is unknown. A subclass sets a value of zero or more once it has counted the
   * bytes.
   */
  protected long mTotalMessageItemBytes = -1L;
  protected long mTotalCardItemBytes = -1L;
  protected long mTotalEventItemBytes = -1L;

  // Private --------------------------------------------------
  private Logger mLogger;
} // BasicDatastoreReader
