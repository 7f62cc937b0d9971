/*
 * MailClientException made from a message only, passing 0 first.
 */
package st.ata.mc.appl;

import st.ata.mc.error.MailClientException;

public class InUseException extends MailClientException
{
    public InUseException(String msg)
    {
        super (0, msg);
    }
}
