/*
 * Checked exception that carries the location it concerns alongside its message; the location is
 * set at construction and only read afterwards.
 */
package st.ata.mc.exim.calendar.sync;

public class InvalidLocationException extends Exception
{
    private final String mLocation ;

    public InvalidLocationException(final String location, final String message)
    {
        super(message);
        mLocation = location ;
    }

    public synchronized String getLocation()
    {
        return mLocation;
    }

}
