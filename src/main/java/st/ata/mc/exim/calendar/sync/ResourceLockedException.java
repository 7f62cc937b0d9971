/*
 * Checked exception holding only a message, declared by the session's lock and upload calls.
 */
package st.ata.mc.exim.calendar.sync;

public class ResourceLockedException extends Exception
{
    public ResourceLockedException(String message)
    {
        super(message) ;
    }

}
