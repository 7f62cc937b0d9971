package st.ata.mc.calendar;

/**
 * Thrown when calendar text (a date, time, duration, trigger or rule) does not parse.
 */
public class InvalidFormatException extends Exception {
    /**
     * Checked, so every parse call must catch or declare it.
     */
    public InvalidFormatException(String msg) {
        super(msg);
    }
}
