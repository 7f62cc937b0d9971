package st.ata.util;

public class ParseException extends Exception {
    public ParseException(int lineNumber, String message) {
        // Example: message "bad" at line 7 gives "bad at line 7".
        super(
            new StringBuffer().append(message).append(" at line ").append(lineNumber).toString()
            );
    }
}
