package st.ata.mc.exim.calendar.sync;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;

public interface IStorageSession
{
    public void init() throws CancelledException, AuthenticationException;

    /**
     * Returns a stream for downloading the file.
     *
     * @return
     *          valid input stream
     *          null to indicate no modification since last update
     */
    public InputStream getDownloadStream() throws FileNotFoundException, AuthenticationException, InvalidLocationException, CancelledException;

    /**
     * Writes the data from the given stream to the remote file
     *
     * @param in the data to write
     */
    public void put(final InputStream in) throws AuthenticationException, InvalidLocationException, CancelledException, ResourceLockedException ;

    /**
     * Sets the last modified time of the remote file
     *
     * @param lastModified
     *          the last modified time
     */
    public void setLastModified(final Date lastModified);

    /**
     * Returns the last modified time of the remote file
     */
    public Date getLastModified() ;

    /**
     * Closes the session
     */
    public void close();

    /**
     * Acquires a lock on the remote resource 
     * 
     * @throws ResourceLockedException
     */
    public void acquireLock() throws ResourceLockedException ;

    /**
     * Releases an existing lock on the remote resource 
     */
    public void releaseLock() ;

}
