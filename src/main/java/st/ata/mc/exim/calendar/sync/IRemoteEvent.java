/*
 * Marker type for remote events; it adds no members to IEvent.
 */
package st.ata.mc.exim.calendar.sync;

public interface IRemoteEvent extends IEvent
{

}
