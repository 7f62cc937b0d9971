package st.ata.mc.exim.mail.smtp;

/**
 * Progress of a message upload: the bytes sent since the last event and the total so far.
 */
public class DataUploadEvent
{
	private final long mTotalBytes;
	private final long mUploadedBytes;

	/**
	 * The total comes first and the bytes of this step second, which is the reverse of how the
	 * class is described.
	 */
	public DataUploadEvent(long totalBytes, long bytesSent)
	{
		mTotalBytes = totalBytes;
		mUploadedBytes = bytesSent;
	}

	public long getUploadedBytes()
	{
		return mUploadedBytes;
	}

	public long getTotalBytes()
	{
		return mTotalBytes;
	}
}
