package st.ata.mc.exim.calendar.sync;

import st.ata.mc.calendar.Event;

public interface IEvent
{
    /**
     * These values index the three-slot counter arrays used in reconcile.
     */
    public static final int EVENT_TYPE_NORMAL = 0 ;         //< normal event - neither a recurrence nor a refinement
    public static final int EVENT_TYPE_RECURRENCE = 1 ;     //< recurrence event - initiates a recurrence set
    public static final int EVENT_TYPE_REFINEMENT = 2 ;     //< refinement event - overrides a particular occurrence

    public Object getId() ;
    public int getEventType() ;
    public boolean isStandAlone();      // true if this is a normal event
    public boolean isRefinement();      // true if this is a refinement event
    public boolean isRecurrence();      // true if this is a recurrence event

    public String getUID() ;
    public String getRID() ;

    public Event getEvent() ;
}
