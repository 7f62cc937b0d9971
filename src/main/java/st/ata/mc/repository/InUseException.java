/*
 * Checked exception that carries only its message text.
 */
package st.ata.mc.repository;

public class InUseException
extends Exception
{


    public InUseException(String msg)
    {
        super(msg);
    }


}
