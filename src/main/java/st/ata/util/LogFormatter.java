/*
 * Renders each log record on one line: a timestamp to the millisecond, the level name, the logger
 * name when there is one, and the formatted message. If the record carries an exception, its stack
 * trace follows.
 */
package st.ata.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, logger and message; a thrown exception follows with its
 * stack.
 */
public class LogFormatter extends Formatter {

    private final SimpleDateFormat mDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public LogFormatter() {
    }

    /**
     * Synchronized because SimpleDateFormat keeps state while formatting, so concurrent calls
     * could garble timestamps.
     */
    public synchronized String format(final LogRecord r) {
        final StringBuffer sb = new StringBuffer();
        sb.append(mDF.format(new Date(r.getMillis()))).append(' ').append(r.getLevel().getName()).append(' ');
        if (r.getLoggerName() != null) {
            sb.append(r.getLoggerName()).append(": ");
        }
        // formatMessage applies the record's resource bundle and parameters.
        sb.append(formatMessage(r)).append(System.lineSeparator());
        if (r.getThrown() != null) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            r.getThrown().printStackTrace(pw);
            pw.flush();
            sb.append(sw);
        }
        return sb.toString();
    }
}
