/*
 * Streams one VCALENDAR object to a UTF-8 writer. The constructor writes the header lines and an
 * optional METHOD line, each write call appends a component or free/busy text, and close writes
 * END:VCALENDAR and closes the stream. Nothing is complete until close runs, since output is
 * buffered.
 */
package st.ata.mc.calendar;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes events and free/busy blocks as one VCALENDAR object. A null stream discards everything.
 */
public class CalendarWriter {
    private final Writer mOut;

    public CalendarWriter(OutputStream out, String method) throws IOException {
        mOut = out == null ? null : new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        if (mOut != null) {
            mOut.write("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//st.ata.mc//Calendar//EN\r\n");
            if (method != null) mOut.write("METHOD:" + method + "\r\n");
        }
    }

    public void write(Event e) throws IOException {
        if (mOut != null) e.save(mOut);
    }

    public void write(PublishedFreeBusy fb) throws IOException {
        if (mOut == null) return;
        String s = fb.toString();
        mOut.write(s);
        // Free/busy text without a trailing newline gets a CRLF so the next item starts on its own
        // line; empty text writes nothing at all.
        if (s.length() > 0 && !s.endsWith("\n")) mOut.write("\r\n");
    }

    public void close() throws IOException {
        if (mOut != null) {
            mOut.write("END:VCALENDAR\r\n");
            mOut.close();
        }
    }
}
