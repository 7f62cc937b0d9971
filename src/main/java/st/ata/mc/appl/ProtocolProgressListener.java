/*
 * Adds to FacadeListener the progress, problem, interaction and result reports that protocol work
 * sends.
 */
package st.ata.mc.appl;

import st.ata.util.AList;

public interface ProtocolProgressListener extends FacadeListener
{
    void reportMajorStep(
        String message,
        int numVariables,
        String[] variableUnits,
        int[] variableMinimums,
        int[] variableMaximums);
    void reportMajorStep(String message);
    void reportMinorStep(int[] variableValues);
    void reportMinorProblem(String msg, int[] variableValues);
    /**
     * Forwards with an empty array, so implementers write only the two-argument form and see a
     * zero-length array, not null, for plain messages.
     */
    default void reportMinorProblem(String msg) { reportMinorProblem(msg, new int[0]); }
    AList interact(AList l) throws InterruptedException;
    void failed(String reason);
    void authenticationFailed(String detail);
    void reportDuplicateCount(int count);
    void reportSaveDocID(String type, String id);
    void reportBusyInfo(long d, int[] rep, int[] s, int[] e, boolean[] t);
}
