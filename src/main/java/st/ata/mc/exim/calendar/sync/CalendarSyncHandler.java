/*
 * Gives every logger passed to addLogger one shared, lazily created file handler for calendar sync
 * traces. The file name comes from the application's protocol-trace naming. Each file holds at
 * most 2,000,000 bytes and rotates across 3 files, and all levels are recorded. An IOException
 * while opening the file is rethrown as FileOpenException.
 */
package st.ata.mc.exim.calendar.sync;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.applimpl.ApplicationImpl;
import st.ata.mc.error.FileOpenException;
import st.ata.util.LogFormatter;

public class CalendarSyncHandler {
	private static final int LIMIT = 2000000;
	private static final int COUNT = 3;

	private static Handler handler;

	private static Handler getHandler() {
		try {
			if (handler == null) {
				String logFileName = ApplicationImpl
						.getProtocolTraceFileName("calendarsync");
				// Passing true opens the file in append mode, so earlier trace output is kept
				// rather than truncated.
				handler = new FileHandler(logFileName, LIMIT, COUNT, true);
				handler.setFormatter(new LogFormatter());
				handler.setLevel(Level.ALL);
			}
			return handler;
		} catch (IOException ex) {
			throw new FileOpenException(0, ex);
		}
	}

	public static void addLogger(Logger logger) {
		logger.addHandler(getHandler());
	}
}
