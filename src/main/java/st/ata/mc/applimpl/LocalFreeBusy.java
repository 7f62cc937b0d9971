/*
 * Collects free/busy data from a named local calendar in the repository and sends it, running as a
 * killable task under the coordinator. doAction opens a WPMailCalendarRepository over the window
 * from now until mBefore and loads busy periods into a PublishedFreeBusy. It then consolidates
 * them through the FreeBusy base, stops if a kill is pending, and sends the result.
 */
package st.ata.mc.applimpl;

import java.util.logging.Logger;

import st.ata.mc.appl.DocumentStore;
import st.ata.mc.appl.KillableCoordinator;
import st.ata.mc.calendar.PublishedFreeBusy;
import st.ata.mc.calendar.Time;
import st.ata.mc.repository.Repository;
import st.ata.util.KT;

public class LocalFreeBusy extends FreeBusy
{
   /**
    * Logging
    */
   private final static Logger LOGGER = Logger.getLogger( LocalFreeBusy.class.getName() );
   /**
    * The database
    */
   private final Repository mRepository;
   
   /**
    * The document store
    */
   private final DocumentStore mStore;
   /**
    * Calendar name
    */
   private final String mCalname;   

   /**
    * @param repository
    * @param store
    * @param calname
    * @param before
    * @param coordinator
    */
   public static LocalFreeBusy create( final Repository repository,
                                       final DocumentStore store,
                                       final String calname, 
                                       final long before,
                                       final KillableCoordinator coordinator )
   {
      final LocalFreeBusy lfb = new LocalFreeBusy( repository, 
                                                   store, 
                                                   calname,
                                                   before,
                                                   coordinator );
      return lfb;
   }


   public LocalFreeBusy( final Repository repository,
                         final DocumentStore store,
                         final String calname,
                         final long before,
                         final KillableCoordinator coordinator )
   {
      super(before, coordinator);
      mRepository = repository;
      mStore = store;
      mCalname = calname;
   }


   /**
    * The load and the consolidation both run before any kill check, so a kill takes effect only
    * after they finish. Nothing is sent if a kill is pending at that check.
    */
   protected void doAction() throws KT.KillPendingException
   {
      WPMailCalendarRepository bcp = null;
      LOGGER.info( new StringBuffer()
                           .append( "Getting free/busy data from local calendar: " )
                           .append( mCalname )
                           .toString() );
      
      //
      // free/busy data is loaded from now until mBefore
      //
      final long after = Time.calTimeFromLong( System.currentTimeMillis() ).toUTCMillis();
      // The window starts at the current time, converted with Time.calTimeFromLong to UTC
      // milliseconds, and ends at mBefore, the value passed to the base constructor.
      bcp = new WPMailCalendarRepository( mRepository,
                                          mStore,
                                          mCalname, 
                                          "", 
                                          after, 
                                          mBefore );

      final PublishedFreeBusy pfb = new PublishedFreeBusy();
      bcp.loadFreeBusy( pfb );
      final KT kt = KT.currentKTThread();
      consolidateBusyPeriods( pfb );
      KT.checkKillPending( kt );
      // Sends the busy periods that consolidateBusyPeriods prepared from the loaded data.
      populateAndSendBusyInformation();
      LOGGER.info( new StringBuffer()
                           .append( "Sent free/busy data of " )
                           .append( mCalname )
                           .toString() );
   }
}
