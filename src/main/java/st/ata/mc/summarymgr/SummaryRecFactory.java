/*
 * Creates the right summary record subclass, either from the first byte of an encoded record or
 * from the document type of a stored document. In the encoded path, codes 1 to 3 pass true and
 * codes 5 to 7 pass false to the constructors. Code 4 is refused, and index or underflow errors
 * during decoding are logged and reported as DataCorruptionException.
 */
package st.ata.mc.summarymgr;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.logging.Logger;

import st.ata.mc.error.DataCorruptionException;
import st.ata.mc.repository.DocPlus;
import st.ata.util.AList;
import st.ata.util.Text;
import st.ata.util.X;

public class SummaryRecFactory {

	static Logger LOGGER = Logger.getLogger(SummaryRecFactory.class.getName());

	/** Create a SummaryRec instance from encoded bytes.
	 * Prepare for data corruption by limiting the damage done. */
	public static SummaryRec newInstance(Text text) {
		int pos = text.start;
		// The type byte is read without moving text.start, so the chosen constructor still sees
		// the whole record, type byte included.
		int type = (int) text.buf[pos];

		try {

			// the first byte of the record is its type code
			switch (type) {
			// Codes 0 and 1 both produce a message record constructed with true.
			case 0:
			case 1:
				return new SummaryRecMessage(text, true);
			case 2:
				return new SummaryRecContact(text, true);
			case 3:
				return new SummaryRecRss(text, true);
			case 4:
				// The old event format is rejected as corruption instead of being decoded.
				throw new DataCorruptionException("Old format event summary encountered");
			case 5:
				return new SummaryRecMessage(text, false);
			case 6:
				return new SummaryRecContact(text, false);
			case 7:
				return new SummaryRecRss(text, false);
			case 8:
				return new SummaryRecCalEvent(text);
			default:
				X.fail("Unknown summary record type");
				break;
			}

		} catch (BufferUnderflowException b) {
			LOGGER.warning(X.getFullDescription(b));
			throw new DataCorruptionException();
		} catch (IndexOutOfBoundsException e) {
			LOGGER.warning(X.getFullDescription(e));
			throw new DataCorruptionException();
		}
		return null;
	}

	/** Create a SummaryRec instance from a stored document */
	public static SummaryRec newInstance(DocPlus doc) throws IOException {
		int type = -1;
		// Each document type maps to the same codes as the encoded records built with false:
		// message is 5, contact is 6, rss is 7 and calendar is 8.
		if(doc.getDoctype().equals("message/rfc822")){
			type = 5;
		}else if(doc.getDoctype().equals("contact")){
			type = 6;
		}else if(doc.getDoctype().equals("rss")){
			type = 7;
		}else if(doc.getDoctype().equals("calendar")){
			type = 8;
		}else {
			X.fail("Unknown summary record type");
			return null;
		}
		switch (type) {
		case 5:
			return new SummaryRecMessage(doc);
		case 6:
			return new SummaryRecContact(doc);
		case 7:
			return new SummaryRecRss(doc);
		case 8:
			return new SummaryRecCalEvent(doc);
		default:
			X.fail("Unknown summary record type");
			break;
		}
		
		return null;
	}

	public static AList[] getRawSummaryFormats() {
		// The array holds exactly two entries, the message format at index 0 and the contact
		// format at index 1.
		AList[] formats = new AList[2];

		formats[0] = SummaryRecMessage.getRawSummaryFormat();
		formats[1] = SummaryRecContact.getRawSummaryFormat();

		return formats;
	}


}
