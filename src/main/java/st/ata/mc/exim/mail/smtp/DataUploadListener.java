/*
 * Callback that receives a DataUploadEvent as message bytes are uploaded.
 */
package st.ata.mc.exim.mail.smtp;

public interface DataUploadListener
{
	void uploadProgress(DataUploadEvent event);
}
