/*
 * A transaction misuse error, always with disposition ED_SHUTDOWN; any code other than
 * E_COMMIT_WITHOUT_PREPARE gets the "operation outside transaction" message, and the code is kept
 * for getCode.
 */
package st.ata.mc.error;

public class TransactionException extends MailClientException {

    public static final int E_COMMIT_WITHOUT_PREPARE = 1;

    public static final int E_OPERATION_OUTISIDE_TRANSACTION = 2;

    private final int mCode;

    public TransactionException(final int code) {
        super(ED_SHUTDOWN, code == E_COMMIT_WITHOUT_PREPARE ? "commit without prepare"
                : "operation outside transaction", (Throwable) null, new Object[] { Integer.valueOf(code) });
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
