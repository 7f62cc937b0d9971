/*
 * Declares the notifications a running Operation reports through, each taking that Operation so
 * one callback can serve several at once. They cover the lifecycle calls newOperation, done,
 * cancelled, failed and error; progress as major steps, optionally described by variable units and
 * ranges, and minor steps carrying values; query results and counts; and interact, which returns
 * an AList reply and may end with InterruptedException.
 */
package st.ata.mc.appl;

import st.ata.mc.error.MailClientException;
import st.ata.util.AList;

public interface Callback
{
    public void newOperation(Operation op);
    public void done(Operation op);
    public void cancelled(Operation op);
    public void failed(Operation op, String reason);
    public void error(Operation op, MailClientException mce);
    public void reportMinorError(Operation op, String msg);
    public void authenticationFailed(Operation op, String detail);
    public void reportMajorStep(Operation op, String msg);
    public void reportMajorStep(
        Operation op,
        String msg,
        String[] variableUnits,
        int[] variableMinimums,
        int[] variableMaximums);
    public void reportMinorStep(Operation op, int[] variableValues);
    public void updateQueryResults(Operation op, String[] docids, String[] summaries);
    /**
     * Unlike updateQueryResults, the array named summaries here holds ints.
     */
    public void reportQueryCount(Operation op, String[] docids, int[] summaries);
    public void resetQueryCount(Operation op, String[] docids);
    public void reportPause(Operation op);
    public void reportAccountConflict(Operation op, Account oldAccount, Account newAccount);
    public AList interact(Operation op, AList l)
        throws InterruptedException;
    public void reportDuplicateCount(Operation op, int count);
    public void reportSaveDocID(Operation op, String contentType, String docid);
    public void reportBusyInfo(Operation op, long start, int[] day, int[] begin, int[] end, boolean[] busy);
}
