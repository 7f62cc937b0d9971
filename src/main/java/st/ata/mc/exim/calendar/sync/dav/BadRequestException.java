/*
 * An HttpException that carries reason code 400; HttpSession throws it when a server answers Bad
 * Request.
 */
package st.ata.mc.exim.calendar.sync.dav;

import org.apache.commons.httpclient.HttpException;

public class BadRequestException extends HttpException{
    public BadRequestException (String message) {
        super (message) ;
        this.setReasonCode(400) ;
    }
}
