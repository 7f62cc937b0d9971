/*
 * Wraps a native spam-checking library, loaded once from jspamfu in a static block. A successful
 * init creates a native object whose handle is kept in comObjPtr and passed to each native call.
 * close destroys the object and clears the handle, after which init may create a fresh one. When
 * the library fails to link, init returns false and the failure is logged at SEVERE.
 */
package st.ata.util;

public class SpamFu {
    /**
     ** Major hack - we keep a pointer to the com object 
     ** in this member variable.
     */
    private long comObjPtr = 0;
    /**
     * Initialize the logger object to be used. We have named the logger object by the name of this 
     * class.
     */
    
    private final static java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger( SpamFu.class.getName() );
        
    /**
     ** Major hack - if we were able to link jspamfu.dll,
     ** this will be true
     */
    private static boolean jLinked = false;

    /**
     ** Disable all native methods at once with this hack.
     */
    static {
        try {
            // UnsatisfiedLinkError is caught so the class still loads without the library; jLinked
            // records the outcome for init.
            System.loadLibrary( "jspamfu" );
            LOGGER.info(  " Successfully linked the jspamfu.dll." );
            jLinked = true;
        }
        catch( UnsatisfiedLinkError e ){
            LOGGER.log(  java.util.logging.Level.SEVERE,  e.getMessage() );
            LOGGER.log(  java.util.logging.Level.SEVERE, "Could not link jspamfu.dll. No Spam checking would be done." );

            jLinked = false;
        }
    }
    private native long createObjectNative();
    private native void destroyObjectNative( long objPtr );
    private native String simpleCheckNative( long objPtr, String message );
    private native String isSpamNative( long objPtr );
    private native boolean setMessageNative( long objPtr, byte[] message );
    private native byte[] rewriteMailNative( long objPtr, String head );
    private native String learnNative( long objPtr, String spamOrHam );
    private native boolean resetNative( long objPtr );
    private native boolean initLoggingNative( long objPtr , String logfile, int level, long funcPtr );
    public boolean init()
    {

        if ( jLinked == false ){

            return false;
        } else if(comObjPtr==0){
            comObjPtr = createObjectNative();
            // The native side signals failure by returning 0. That leaves comObjPtr at 0, so a
            // later init tries again.
            if ( comObjPtr == 0 ){
                LOGGER.log(  java.util.logging.Level.SEVERE, " Failure in loading spamfu.dll com object."  ) ;
                return(false);
            }
            else {
                LOGGER.info(" Successfully loaded spamfu.dll com object. " ) ;
                return(true);
            }
        }
        else{

                // Already initialized and not closed yet.
            
            return(true);
        }
    }
    public void close(){
        if ( comObjPtr != 0 ){
            destroyObjectNative( comObjPtr );
            // Resetting the handle to 0 makes a second close do nothing.
            comObjPtr = 0;
        } 
    }
    public String simpleCheck( String message )
    {
        // These wrappers pass comObjPtr without checking it, so init must have returned true
        // first.
        return( simpleCheckNative( comObjPtr, message ) );
    }
    public String isSpam()
    {
        return( isSpamNative( comObjPtr ) );
    }
    public boolean setMessage( byte[] message )
    {
        return( setMessageNative( comObjPtr, message ) );
    }
    public byte[] rewriteMail( String head )
    {
        return( rewriteMailNative( comObjPtr, head ) );
    }
    public String learn( String spamOrHam )
    {
        return( learnNative( comObjPtr, spamOrHam ) );
    }
    public boolean reset()
    {
        return( resetNative( comObjPtr ) );
    }
    public boolean initLogging( String logfile, int argLvl )
    {

        // System properties override the level argument and supply the function pointer, which
        // defaults to 0 when unset.
        long funcPtr = Long.getLong( "st.ata.util.logFunctionPtr", 0 ).longValue();
        int level = Integer.getInteger( "st.ata.util.spamfu.logLevel", argLvl ).intValue();

        return initLoggingNative( comObjPtr, logfile, level, funcPtr ); 
    }
    
}
