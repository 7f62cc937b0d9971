/*
 * An error in a filter expression at a given column, with the token when one is known; column and
 * token also become the message parameters, where a missing token shows as the text "null".
 */
package st.ata.mc.error;

public class FilterSyntaxErrorException extends MailClientException {

    private final int mColumn;

    private final String mToken;

    public FilterSyntaxErrorException(final String message, final int column) {
        this(message, column, null);
    }

    public FilterSyntaxErrorException(final String message, final int column, final String token) {
        super(ED_CONTINUE, message, (Throwable) null, new Object[] { Integer.valueOf(column), String.valueOf(token) });
        mColumn = column;
        mToken = token;
    }

    public int getColumnNumber() {
        return mColumn;
    }

    public String getToken() {
        return mToken;
    }
}
