/*
 * Turns a calendar Event into a mail-like document: custom headers derived from the event, a Date
 * header, MIME headers, a blank line and then the event's own saved text. The first constructor
 * takes the event from the incoming document, writes it to the ImporterBase output stream, queues
 * a calendar marker entry and closes. A calendar name stored per thread through setCalendarName is
 * stamped onto each event before it is written.
 */
package st.ata.mc.exim;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.mc.calendar.Event;
import st.ata.mc.calendar.Organizer;
import st.ata.mc.calendar.Time;
import st.ata.mc.error.MailClientException;
import st.ata.util.AList;
import st.ata.util.FPGenerator;
import st.ata.util.HashtableAList;

public class SaveCalImporter extends ImporterBase
{
	private static final Logger LOGGER = Logger.getLogger( SaveCalImporter.class.getName() );

	private static final String UID_PROPERTY = "UID-WPMail-Calendar";
	private static final String RECCURENCE_PROPERTY = "Reccurence-Id-WPMail-Calendar";
	private static final String SEQUENCE_PROPERTY = "Sequence-WPMail-Calendar";
	private static final String SUMMARY_PROPERTY = "Summary-WPMail-Calendar";
	private static final String ORGANIZER_PROPERTY = "Organizer-WPMail-Calendar";
	private static final String DTSTART_PROPERTY = "Datestart-WPMail-Calendar";
	private static final String DTEND_PROPERTY = "Dateend-WPMail-Calendar";
	private static final String DOCSUBTYPE_PROPERTY = "Docsubtype-WPMail-Calendar";
	private static final String DOCSUBTYPE_RECURRENCE = "recurrence";
	private static final String DOCSUBTYPE_NORMAL = "normal";
	private static final String DOCSUBTYPE_REFINEMENT = "refinement";
	private static final String SPAN_HEADER = "Span-WPMail-Calendar";
	private static final String MULTIDAY = "multiday";

	/**
	 * Holds a value per thread; once set, it applies to every later writeDoc on that thread, and
	 * non-String values are ignored.
	 */
	private static ThreadLocal mCalendarName = new ThreadLocal();
	
	public SaveCalImporter( AList doc )
	{
		super( doc );
		
		try
		{
			OutputStream out = getOutputStream();
			Event event = (Event) doc.getObject( "event" );
			writeDoc( out, event );
			// The stream is closed before the queue entry is added.
			out.close();
			
			AList queued = new HashtableAList();
			
			queued.putString( "doctype", "calendar" );
			queued.putString( "source", "ics" );
			
			addToQueue( queued );
		}
		catch( IOException iox )
		{
			LOGGER.log( Level.SEVERE, iox.getMessage(), iox );
			throw new MailClientException( 0, iox );
		}
		// Reached only after a successful write, since IOException is rethrown above.
		super.close( false );	
	}
	
	/**
	 * Only runs the base constructor; nothing is written or queued.
	 */
	public SaveCalImporter( AList doc, ProtocolProgressListener ppl )
	{
		super( doc );
	}
	
	public static void setCalendarName( String calendarname )
	{
		mCalendarName.set( calendarname );
	}

	public static void writeDoc( OutputStream out, Event event )
		throws IOException
	{
		if( mCalendarName.get() != null )
		{
			if( mCalendarName.get() instanceof String )
				event.setXWPMailCalendar( (String ) mCalendarName.get() );
		}
		String value;

		value = event.getUid();
		if( value != null )
		{
			// Header carries a non-negative 32-bit fingerprint of the UID
			int i = (int) ( FPGenerator.std32.fp( value ) >> 32 );
			if( i < 0 )
				i = -i;
			
			value = Integer.toString( i );
			writeHeader2( out, UID_PROPERTY, value );
		}
		
		value = event.getReccurenceID();
		if( value != null )
			writeHeader( out, RECCURENCE_PROPERTY, value );

		value = event.getSummary();
		if( value != null )
			writeHeader2( out, SUMMARY_PROPERTY, value );
		
		Organizer organizer = event.getOrganizer();
		if( organizer != null )
			writeHeader2( out, ORGANIZER_PROPERTY, organizer.getEmailID() );

		Time time = event.getDateStart();
		if( time != null )
			writeHeader( out, DTSTART_PROPERTY, time.toString() );
		
		Time time2 = event.getDateEnd();
		if( time2 != null )
			writeHeader( out, DTEND_PROPERTY, time2.toString() );

		// The multiday marker is written only for a non-recurring event with a start time whose
		// end is on another day.
		if( ! event.isRecurrence() )
			if( time != null )
				if( ! time.isSameDay( time2 ) )
					writeHeader2( out, SPAN_HEADER, MULTIDAY );
		
		writeHeader
		(
			out,
			DOCSUBTYPE_PROPERTY,
			(
				event.isRefinement() ? DOCSUBTYPE_REFINEMENT :
						(event.isRecurrence() ? DOCSUBTYPE_RECURRENCE :
												DOCSUBTYPE_NORMAL)
    		)
    	);

		long date;
		if( event.isRecurrence() )
		{
			long millis;
			if( time != null )
				millis = time.toUTCMillis();
			else
				millis = (new Date()).getTime();
			// Recurring events are dated Integer.MAX_VALUE seconds after their start
			date = millis + 2147483647000L;
		}
		else
			if( time != null )
				date = time.toUTCMillis() + event.getDurationInMillis();
			else
				date = System.currentTimeMillis();

		// Formats in the default time zone and locale.
		DateFormat df = new SimpleDateFormat( "EEE, d MMM yyyy HH:mm:ss Z" );

		writeHeader
		(
			out,
			"Date",
			df.format( new Date( date ) )
		);
		
		writeDefaultHeaders( out );
		
		// Blank line ending the headers; the event body follows.
		out.write( CRLF );
		
		// Uses the platform default charset; the writer is flushed rather than closed so the
		// caller still owns and closes the stream.
		Writer w = new OutputStreamWriter( out );
		event.save( w );
		w.flush();
	}

	private static void writeDefaultHeaders( OutputStream out )
		throws IOException
	{
		writeHeader( out, "MIME-Version", "1.0" );

		writeHeader( out, "Content-Type", "text/calendar" );
	}

}
