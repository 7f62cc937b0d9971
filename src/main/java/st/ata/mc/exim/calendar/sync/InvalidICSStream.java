/*
 * Checked exception raised when downloaded data fails validation or spooling.
 */
package st.ata.mc.exim.calendar.sync;

class InvalidICSStream extends Exception
{
    public InvalidICSStream(final String string)
    {
        super(string) ;
    }
}
