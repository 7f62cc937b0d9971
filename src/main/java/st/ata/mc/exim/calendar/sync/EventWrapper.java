/*
 * Adapts a calendar Event to the IEvent interface and classifies it as standalone, recurring or a
 * recurrence exception.
 */
package st.ata.mc.exim.calendar.sync;

import st.ata.mc.calendar.Event;

public class EventWrapper implements IEvent {

	public Event event;
	
	public EventWrapper(Event e)
	{
		this.event = e;
	}
	public Object getId() 
	{	
		// A refinement shares its series UID, so the recurrence ID is appended to keep the ids
		// distinct. For example, UID "A" with recurrence ID "R" gives "A:R".
		if(event.isRefinement())
			return event.getUid()+":"+event.getReccurenceID();
		else
			return event.getUid();	
	}
	// 0 = standalone, 1 = recurring, 2 = recurrence exception
	public int getEventType()
	{
		if(isStandAlone())
			return 0;
		else if(isRecurrence())
			return 1;

		// Reached only for a refinement that is not itself a recurrence.
		return 2;
	}
	public boolean isStandAlone()
	{
		if(event.isRecurrence() || event.isRefinement())
			return false;
		
		return true;
	}
	public boolean isRefinement()
	{
		return event.isRefinement();
	}
	public String getRID()
	{
		return event.getReccurenceID();
	}
	
	public boolean isRecurrence() 
	{
		return event.isRecurrence();
	}
	
	public String getUID()
	{
		return event.getUid();
	}
	public Event getEvent()
	{
		return event;
	}
	public String toString()
	{
		return event.toString();
	}
	
}
