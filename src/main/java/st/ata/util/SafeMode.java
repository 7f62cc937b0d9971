package st.ata.util;

/**
 ** Defines safeMode behavior.<p>
 ** 
 ** <b>All</b> configuration knobs on this class are set via system
 ** properties.<p>
 **
 ** <li> SafeMode is not enabled by default and is enabled by setting
 **      <code>-Dwpmail.safeMode=true</code><p>
 **
 ** <li> <code>-Dwpmail.safeModeIndexMode=[0|1|2]</code><p>
 **      <code>-Dwpmail.safeModeQueryMode=MODE</code><p>
 **      <code>-Dwpmail.safeModeQueryModeEmptyQuery="MY-QUERY"</code><p>
 **      <code>-Dwpmail.safeModeTagFolder="$F_Inbox"</code><p>
 **      <code>-Dwpmail.safeModeQuerySelector="safemode"</code><p>
 */

public class SafeMode
{
    // ************************************************************************
    // Public/Protected Constants
    // ************************************************************************
    
    public static final int IM_STANDARD = 0;      // Standard indexing
    public static final int IM_TAG_ONLY = 1;      // No terms, tags only
    public static final int IM_TERM_ONLY = 2;     // No tags, terms only

    /**
     * QM_STANDARD has all the low bits set, so it includes every QM_ flag below.
     */
    public static final int QM_STANDARD = 0xfffffff;
    /**
     * The QM_ values are bit flags and can be combined in wpmail.safeModeQueryMode.
     */
    public static final int QM_RUN_USER_QUERY = 1;
    public static final int QM_RUN_USER_COUNTER = 2;
    public static final int QM_RUN_USER_EXPANDED = 4;
    public static final int QM_RUN_USER_EXPANDED_RECURRENCE = 8;

    // ************************************************************************
    // private  data 
    // ************************************************************************
    
    private static final boolean SAFE_MODE_ENABLED = Boolean.getBoolean("wpmail.safeMode");
    
    private static final String SAFE_MODE_QUERY_SELECTOR=
	System.getProperty("wpmail.safeModeQuerySelector","safemode");


        /**
	 ** Values for indexMode(), queryMode(), and tagFolder(), read once
	 ** from system properties when the class is loaded.
	 */ 
    private static int INDEX_MODE;
    private static final int QUERY_MODE;
    private static final String TAG_FOLDER;

    static {
      int mode = Integer.getInteger("wpmail.safeModeIndexMode",IM_STANDARD);
      // An out-of-range index mode is quietly replaced with IM_STANDARD.
      if(mode < IM_STANDARD || mode > IM_TERM_ONLY) {
	INDEX_MODE = IM_STANDARD;
      } else {
	INDEX_MODE = mode;
      }
      
      // The query mode is not range-checked, so any integer is accepted.
      QUERY_MODE  = Integer.getInteger("wpmail.safeModeQueryMode",QM_STANDARD);
      TAG_FOLDER  = java.lang.System.getProperty("wpmail.safeModeTagFolder","$F_Inbox");
    }
    
    // ************************************************************************
    // Methods
    // ************************************************************************

    public static boolean safeMode()
    {  
      return(SAFE_MODE_ENABLED);
    }

    public static String safeModeQuerySelector(){

      return SAFE_MODE_QUERY_SELECTOR;
    }
    
    public static int indexMode()
    {
        return( INDEX_MODE );
    }
    
    public static int queryMode()
    {
        return( QUERY_MODE );
    }

    public static String qmEmptyQuery(){
      // This one is read on every call, unlike the other settings, so changes take effect right
      // away.
      return java.lang.System.getProperty("wpmail.safeModeQueryModeEmptyQuery","extinct && -extinct");
    }
    
    public static String tagFolder()
    {
        return( TAG_FOLDER );
    }
}
