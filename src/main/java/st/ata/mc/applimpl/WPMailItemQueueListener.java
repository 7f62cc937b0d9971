/*
 * Defines the callback interface and status codes for processed mail items.
 */
package st.ata.mc.applimpl;

public interface WPMailItemQueueListener {

    int STATUS_NEW     = 0;
    int STATUS_DUP     = 1;
    int STATUS_SKIPPED = 2;

    
    void itemProcessed(WPMailItem item, long docid, int status);

}
