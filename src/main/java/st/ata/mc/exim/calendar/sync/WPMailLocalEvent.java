/*
 * Local event wrapper that pairs a calendar Event with its document id, which getDocId returns.
 */
package st.ata.mc.exim.calendar.sync;

import st.ata.mc.calendar.Event;

public class WPMailLocalEvent extends EventWrapper implements ILocalEvent
{
    public long docid ;

    public WPMailLocalEvent(final Event e, final long did)
    {
        super(e) ;
        docid = did ;
    }

    public long getDocId()
    {
        return docid ;
    }

}
