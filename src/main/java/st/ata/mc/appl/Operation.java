/*
 * Declares the handle for a long-running operation: an OT_ type code, a name, a STATUS_ value with
 * AList details, a completion percentage, context and client data, and cancellation. The type
 * codes run from 1 to 31 with no gaps, so each one can index OT_TYPE_NAMES directly.
 */
package st.ata.mc.appl;

import st.ata.util.AList;

public interface Operation
{
    /*
     * Operation types.
     */
    public final static int OT_BGTASK                    = 1;
    public final static int OT_DOWNLOAD                  = 2;
    public final static int OT_UPLOAD                    = 3;
    public final static int OT_IMPORT                    = 4;
    public final static int OT_EXPORT                    = 5;
    public final static int OT_QUERY                     = 6;
    public final static int OT_ADDRESSBOOK               = 7;
    public final static int OT_CHECK                     = 8;
    public final static int OT_REBUILD                   = 9;
    public final static int OT_QUERY_COUNT               = 10;
    public final static int OT_PURGE                     = 11;
    public final static int OT_MANAGE_SUBSCRIPTIONS      = 12;
    public final static int OT_MAINTENANCE               = 13;
    public final static int OT_PAGEFILECOMMIT            = 14;
    public final static int OT_INDEX_CREATE              = 15;
    public final static int OT_INDEX_MERGE               = 16;
    public final static int OT_INDEX_DELETE              = 17;
    public final static int OT_TAG_CONSOLIDATE           = 18;
    public final static int OT_TEI_MERGE                 = 19;
    public final static int OT_DOCFILE_MERGE             = 20;
    public final static int OT_BACKGROUND_PURGE          = 21;
    public final static int OT_REPOSITORY_VALIDATION     = 22;
    public final static int OT_SUBSCRIPTION_MANAGEMENT   = 23;
    public final static int OT_DEBUG_PLUGIN              = 24;
    public final static int OT_SALEARN                   = 25;
    public final static int OT_APPLY_RULES               = 26;
    public final static int OT_CALENDAR_PUBLISH          = 27;
    public final static int OT_CALENDAR_SUBSCRIBE        = 28;
    public final static int OT_BUSY                      = 29;
    public final static int OT_BACKUP                    = 30;
    public final static int OT_MIGRATE                   = 31;
    
    /**
     * Name table indexed by type code; slot 0 is filler so that OT_BGTASK = 1 maps to "BGTASK" and
     * OT_MIGRATE = 31 to "MIGRATE", giving 32 entries. A new type needs its name appended at the
     * matching index, and any code above 31 indexes past the end and throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static String[] OT_TYPE_NAMES = {
        "placeholder-unimplemented",
        "BGTASK", "DOWNLOAD", "UPLOAD", "IMPORT", "EXPORT", "QUERY", "ADDRESSBOOK", "CHECK", "REBUILD",
        "QUERY_COUNT", "PURGE", "MANAGE_SUBSCRIPTIONS", "MAINTENANCE", "PAGEFILECOMMIT", "INDEX_CREATE",
        "INDEX_MERGE",        "INDEX_DELETE",           "TAG_CONSOLIDATE", "TEI_MERGE",
        "DOCFILE_MERGE",      "BACKGROUND_PURGE",       "REPOSITORY_VALIDATION",
        "SUBSCRIPTION_MANAGEMENT", "DEBUG_PLUGIN", "SALEARN", "APPLY_RULES",
        "CALENDAR_PUBLISH",   "CALENDAR_SUBSCRIBE",
        "BUSY", "BACKUP", "MIGRATE"
    };
    
    /*
     * Operation states
     */
    public final static int STATUS_PENDING         = 1;
    public final static int STATUS_RUNNING         = 2;
    public final static int STATUS_DONE            = 3;

    public int getType();
    public String getName();
    public int getStatus();
    public AList getStatusDetails();
    public int getPercentCompleted();
    public String getContext();
    public Object getClientData();
    public void cancel();
    
    /**
     * The three STATUS codes have no cancelled value, so cancellation is read through isCancelled
     * rather than getStatus.
     */
    public boolean isCancelled();
}
