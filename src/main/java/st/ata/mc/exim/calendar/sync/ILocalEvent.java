/*
 * Local event that also carries the document id that reconcile records on deletion.
 */
package st.ata.mc.exim.calendar.sync;

public interface ILocalEvent extends IEvent
{
    public long getDocId();
}
