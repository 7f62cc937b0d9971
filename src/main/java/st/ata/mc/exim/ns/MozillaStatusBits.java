package st.ata.mc.exim.ns;

/**
 * Bits of the X-Mozilla-Status header.
 */
public interface MozillaStatusBits
{
	/**
	 * Each value is a single bit, to be combined with | and tested with &.
	 */
	int MSG_FLAG_READ = 0x0001;
	int MSG_FLAG_REPLIED = 0x0002;
	int MSG_FLAG_MARKED = 0x0004;
	int MSG_FLAG_EXPUNGED = 0x0008;
	int MSG_FLAG_QUEUED = 0x0800;
}
