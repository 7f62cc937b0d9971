/*
 * A query syntax error that always uses disposition ED_CONTINUE and keeps line, column and count
 * both as public fields and as message parameters. The query text is attached afterwards through
 * setQuery and stays null until then.
 */
package st.ata.mc.error;

public class QuerySyntaxErrorException extends MailClientException {

    public int lineno;

    public int colno;

    public int count;

    private String mQuery;

    /**
     * The message is also kept as the cause, where ParsedQuery reads it back.
     */
    public QuerySyntaxErrorException(final String message, final int lineno, final int colno, final int count) {
        super(ED_CONTINUE, message, new Exception(message), new Object[] { Integer.valueOf(lineno),
                Integer.valueOf(colno), Integer.valueOf(count) });
        this.lineno = lineno;
        this.colno = colno;
        this.count = count;
    }

    public void setQuery(final String query) {
        mQuery = query;
    }

    public String getQuery() {
        return mQuery;
    }
}
