/*
 * Remote event wrapper around a calendar Event that adds nothing to EventWrapper.
 */
package st.ata.mc.exim.calendar.sync;

import st.ata.mc.calendar.Event;

public class WPMailRemoteEvent extends EventWrapper implements IRemoteEvent
{

    public WPMailRemoteEvent(Event event)
    {
        super(event);
    }

}
