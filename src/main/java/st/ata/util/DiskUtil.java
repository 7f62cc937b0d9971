/*
 * Reports free disk space through a native method in the slutil library, which the static
 * initializer loads once.
 */
package st.ata.util;

import java.util.logging.Logger;

public class DiskUtil {

    private static final Logger LOGGER;
    private static boolean mDiskUtilLoadLibFailed;
    private static final String UTIL_LIB_NAME = "slutil";

    public native static long getDiskSpace( String path );

    /**
     * Returns -1 when the library failed to load or the native call throws UnsatisfiedLinkError.
     * After either failure the flag makes later calls return -1 without trying again, and the
     * warning is logged at that point.
     */
    public static long availableDiskSpace( String path )
    {
        long ret = -1;
        if ( !mDiskUtilLoadLibFailed ) {
            try {
                ret = getDiskSpace( path );
            } catch ( UnsatisfiedLinkError ule ) {
                mDiskUtilLoadLibFailed = true;
                LOGGER.warning("Could not check available disk space because lib " +
                   "slutil could not be loaded");
            }
        }
        return ret;
    }

    static {
        LOGGER = Logger.getLogger( DiskUtil.class.getName() );
        mDiskUtilLoadLibFailed = false;
        if ( !mDiskUtilLoadLibFailed ) {
            try {
                System.loadLibrary( UTIL_LIB_NAME );
            } catch ( UnsatisfiedLinkError e ) {
                mDiskUtilLoadLibFailed = true;
                LOGGER.warning("Could not check available disk space because lib " +
                  "slutil could not be loaded");
            }
        }
    }
}
