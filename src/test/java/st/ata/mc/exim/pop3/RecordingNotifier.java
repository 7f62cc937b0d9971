/*
 * Implements OpNotifier for tests by turning every minor or major problem, with or without a
 * throwable, into a "title: detail" string that is appended to notes and returned as the
 * notification; the type code and throwable are dropped, and steps and traces are ignored.
 */
package st.ata.mc.exim.pop3;

import java.util.ArrayList;
import java.util.List;

import st.ata.mc.appl.OpNotifier;

/**
 * Keeps the problems an operation reports; each note is "title: detail".
 */
public class RecordingNotifier implements OpNotifier {
    /**
     * Kept in call order; DownloadRun fills it on its worker thread and tests read it after the
     * join.
     */
    public final List<String> notes = new ArrayList<>();

    /**
     * Returning the same string lets a caller compare a kept notification, such as
     * DownloadRun.fatal, with the recorded note.
     */
    protected Object note(String title, String detail) {
        String n = title + ": " + detail;
        notes.add(n);
        return n;
    }

    public void notifyMajorStep(String message) { }
    public void notifyMajorStep(String message, int n, String[] units, int[] min, int[] max) { }
    public void notifyMinorStep(int[] values) { }
    public Object notifyMinorProblem(int type, String title, String detail) { return note(title, detail); }
    public Object notifyMinorProblem(int type, String title, String detail, Throwable t) { return note(title, detail); }
    public Object notifyMajorProblem(int type, String title, String detail) { return note(title, detail); }
    public Object notifyMajorProblem(int type, String title, String detail, Throwable t) { return note(title, detail); }
    public void notifyTrace(String title, String detail) { }
    public void notifyTrace(String title, String detail, Throwable t) { }
}
