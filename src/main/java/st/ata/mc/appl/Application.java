/*
 * Declares the contract for managing repositories by path: startup and shutdown, probing with
 * exists, creating, opening as a DocumentStore, and deleting. Check, rebuild, backup and migrate
 * each return an Operation and take a context string and client data, which Operation offers again
 * through getContext and getClientData. The remaining methods cover callback registration, system
 * status, loggers, properties, address parsing, and loading and saving named configurations as
 * AList values.
 */
package st.ata.mc.appl;

import java.util.logging.Logger;

import st.ata.io.SXConfig;
import st.ata.util.AList;

public interface Application
{
    public final static int DOES_NOT_EXIST = 0;
    public final static int EXISTS         = 1;
    public final static int DONT_KNOW      = 2;
    public final static int IN_USE         = 3;
    
    /**
     * Each status flag is a separate bit, so several can be combined in one int, for example 0X1 |
     * 0X8 = 9.
     */
    public final static int STATUS_FOCUS_NOT_BUSY   = 0X1;
    public final static int STATUS_FOCUS_BUSY       = 0X2;
    public final static int STATUS_NOFOCUS_NOT_BUSY = 0X4;
    public final static int STATUS_NOFOCUS_BUSY     = 0X8;
    
    public final static int BACKUP_COMPLETE           = 0;
    public final static int BACKUP_MINIMAL            = 1;
    
    public final static int MIGRATION_UNNECESSARY     = 0;
    public final static int MIGRATION_NEEDED          = 1;
    public final static int MIGRATION_OPTIONAL        = 2;

    public void startup();
    public void shutdown();
    
    public int exists(String path);
    public void createRepository(String path);
    /**
     * Opening, deleting and the long-running calls declare InUseException, while exists can report
     * IN_USE as a plain result without throwing.
     */
    public DocumentStore openRepository(String path) 
        throws InUseException;
    public Operation checkRepository(String path, String context, Object clientData)
        throws InUseException;
    public Operation rebuildRepository(String path, String context, Object clientData)
        throws InUseException;
    public Operation backupRepository(
        String path, 
        int type,
        String context, 
        Object clientData) 
            throws InUseException;
    public int migrationNeeded(String path);
    public Operation migrateRepository(String path, String context, Object clientData)
        throws  InUseException;
    public void deleteRepository(String path) 
        throws InUseException;
    
    public Callback setCallback(Callback type);
    public Callback getCallback();
    
    public void setSystemStatus(int status);
    public Logger getLogger(String topic);
    public String getProperty(String key);
    public String getPackagedLogFilename();
    public AList[] parseAddresses(String input);
    public String getDisplayNames(String addresses);
    public AList newAList();
    public SXConfig newSXConfig();
    public AList loadConfig(String rcname);
    public void saveConfig(String rcname, AList l);
}
