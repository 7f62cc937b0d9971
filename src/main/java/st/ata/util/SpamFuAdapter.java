package st.ata.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.applimpl.ApplicationImpl;

/** This class encapsulates all calls to the spamfu module, which is accessed via JNI.
 *  If initialization of SpamfuAdapter fails, spam checks are disabled.
 *   
 */
public class SpamFuAdapter {
    
    /**
     * State is static, so every SpamFuAdapter shares one native handle and the same loaded/init
     * flags.
     */
    private static SpamFuAdapter instance = null;
    private static SpamFu spamfu = null;
    private static boolean spamfuLoaded;
    private static boolean spamfuInit;

    private static final Logger LOGGER = Logger.getLogger(SpamFuAdapter.class.getName());

    
    /** 
     * creates the spamfu object; initialization is done by getInstance()
     * 
     */
    private SpamFuAdapter () {
        // Creating an adapter replaces the shared SpamFu object and clears both flags, so the next
        // getInstance() runs initSpamfu() again.
        spamfu = new SpamFu();
        spamfuLoaded = false;
        spamfuInit = false;
    }
    
		private static void initSpamfu() throws SpamFuException {
				String log = ApplicationImpl.getProtocolTraceFileName("spamfu");
				// Set before the native calls, so a failed init is not retried on later
				// getInstance() calls; only close() clears it and allows a new attempt.
				spamfuInit = true;
				try {
						spamfuLoaded = spamfu.init();
						if (spamfuLoaded) {
								// Logging setup runs only after a successful init, and its result
								// decides spamfuLoaded; an init that works but fails to set up
								// logging still counts as not loaded.
								spamfuLoaded = spamfu.initLogging(log, 0);
						}
				}						
				catch (UnsatisfiedLinkError e) {
						LOGGER.log(Level.SEVERE, "Error: old jspamfu.dll or spamfu.dll; try reinstall. Spam check is disabled. ");
						spamfuLoaded = false;
						throw new SpamFuException ("OldDlls");
				}
				
				if (!spamfuLoaded) {
						throw new SpamFuException ("NotLoaded");
				}								
		}
				
    
    /** 
     * only way to create a SpamFuAdapter object. If initializing 
     * of the spamfu module fails, isLoaded() will return
     * "false" and a SpamFuException is raised. 
     * 
     */
		public static synchronized SpamFuAdapter getInstance() throws SpamFuException {
				//Objects must be destroyed with close(), so they can be renewed with this method
				if (instance == null) {
						// The instance survives close(); only the spamfu object and the flags are
						// renewed below.
						instance = new SpamFuAdapter();
				}
				
				if (spamfu == null) {
						// close() sets spamfu to null, so a call after close() needs a fresh
						// native object before init.
						spamfu = new SpamFu();
				}
				
				if (!spamfuInit) {
						initSpamfu();  //raises SpamFuException if it fails
				}

				return instance;
    }

    /** pass the mail represented by byte[] message to spamfu for learning
     *  as the category given by spamorham.
     *  Returns the result reported by spamfu.
     */
    public synchronized String learn(byte[] message, String spamorham) 
	throws SpamFuException {
	boolean check1 = this.spamfu.setMessage(message);
	if (check1) {
	    String retValue = this.spamfu.learn(spamorham);
	    if (retValue != null) {
		return retValue;
	    }
	}
	// otherwise
	LOGGER.log(Level.SEVERE, "Error: Unexpected error inSpamFu.dll in learn. Spam check is disabled.");
	// Any failure to set the message or a null learn result turns off spam checking for all users
	// of the shared flag.
	this.spamfuLoaded = false;
	throw new SpamFuException("PerlErrorLearn");
    }

    /**
     * Check if the mail represented by byte[] message is spam,
     * then return the rewritten message.
     * @param head html head
     */
		public synchronized byte[] isSpamAndRewrite(byte[] message, String head) 
			throws SpamFuException {
				boolean check1 = this.spamfu.setMessage(message);
				if (check1) {
						String check2 = this.spamfu.isSpam();
						if (check2 != null) {
								byte[] retValue = this.spamfu.rewriteMail(head);
								// An empty rewritten message counts as a failure, just like null.
								if ((retValue!=null)&&(retValue.length!=0)) {
										return retValue;
								}
						}
				}
				// otherwise
				LOGGER.log(Level.SEVERE, "Error: Unexpected error in SpamFu.dll in rewrite. Spam check is disabled.");
				this.spamfuLoaded = false;
				throw new SpamFuException("PerlErrorRewrite");
    }

    /**
     * Close the spamfu object. Makes the object unusable until getInstance() 
     * is called again.
     * 
     */
    public synchronized void close() {
	synchronized (SpamFuAdapter.class) {
	// Makes repeated close() calls harmless.
	if (spamfu == null) return;
	this.spamfu.close();
	spamfu = null;
	spamfuLoaded = false;
	// Clearing the init flag is what lets getInstance() initialize again.
	spamfuInit = false;
	}
    }

    /**
     * Reset the spamfu object.
     * 
     * @return true if resetting was successful 
     */
    public synchronized boolean resetSpamfu() {
      // Calls spamfu directly, so calling this after close() without a new getInstance() fails on
      // the null object.
      boolean succ = this.spamfu.reset();
      if (!succ) spamfuLoaded = false;
      return succ;
    }
        
    /**
     * @return true    if spamfu is loaded and ready to go 
     */
    public static synchronized  boolean isLoaded() {
	return spamfuLoaded;
    }
    
    public synchronized void setLoaded(boolean arg) {
	spamfuLoaded = arg;
    }
    
}
