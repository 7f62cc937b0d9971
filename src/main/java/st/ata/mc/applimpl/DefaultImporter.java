/*
 * Imports up to two welcome mbox files from the directory named by the st.ata.mc.applicationPath
 * system property into a repository store that is opened here and always closed. welcome.mbox goes
 * to the Inbox folder tagged unread, and welcome_mail_list.mbox goes to Filed with an extra list
 * tag. Nothing is imported when the property is absent or equals DEFAULT_APPL_PATH. Each import
 * runs synchronously by waiting on a temporary callback.
 */
package st.ata.mc.applimpl;

import java.io.File;

import st.ata.mc.appl.Callback;
import st.ata.mc.appl.DocumentStore;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

class DefaultImporter
{
    private static String WELCOME_MBOX = File.separator + "welcome.mbox";
    private static String WELCOME_LIST_MBOX = File.separator + "welcome_mail_list.mbox";

    private static String[] WELCOME_TAGS = {"$status_unread"};
    private static String[] WELCOME_LIST_TAGS = 
    {"$status_unread", "$G_WPMail-announce"};

    private static String DEFAULT_APPL_PATH = "";


    public static void importDefaultDocuments(ApplicationImpl app, String repPath)
    {
        // The store is closed in the finally block even when the method returns early because no
        // application path is set.
        DocumentStore store = app.openRepository(repPath);
        try {

            String applicationPath =System.getProperty("st.ata.mc.applicationPath", DEFAULT_APPL_PATH);

            // No application path set, so no default mboxes to import.
            if(applicationPath.equals(DEFAULT_APPL_PATH)) {
               return;
            }
            importToStore(app, store, "Inbox",
                    applicationPath + WELCOME_MBOX, WELCOME_TAGS);
            importToStore(app, store, "Filed",
                    applicationPath + WELCOME_LIST_MBOX, WELCOME_LIST_TAGS);
        }
        finally
        {
            store.close();
        }
    }

    /**
     * Does nothing when the mbox file is absent. Otherwise it starts an mbox import into
     * rootFolder with the given tags and blocks until the operation finishes.
     */
    private static void importToStore(ApplicationImpl app, DocumentStore store, 
				      String rootFolder, 
				      String mboxFile, String[] tags)
    {
        // Skip the import if the mbox file does not exist
        if(new File(mboxFile).exists() == false)
            return;
        AList importParams = new HashtableAList();

        importParams.putString("name", "mbox");
        importParams.putString("Mbox-Filename", mboxFile);
        importParams.putString("Root-Folder", rootFolder);
        importParams.putStringArray("tags", tags);

        Appl.MyCallback cb = new Appl.MyCallback();
            // The temporary callback is installed before the import starts so that waitUntilDone
            // can observe completion. The previous callback is restored in finally even on
            // interrupt.
            Callback oldCallback = app.setCallback(cb);
        try
        { //TODO a little hard-coded, need a more generic solution
            // The cast is needed because waitUntilDone takes an AbstractOperation.
            AbstractOperation op = (AbstractOperation)store.importDocuments("Mbox importer", 
                    importParams, "Mbox Import", null);
            // An interrupt ends the wait silently, and the import may still be running when the
            // callback is restored.
            cb.waitUntilDone(op);
        }
        catch(InterruptedException e)
        {
        }
        finally
        {
            app.setCallback(oldCallback);
        }
    }
    
}
