package st.ata.mc.appl;

/**
 * Receives the steps, problems and traces of a running operation. The notify*Problem methods
 * return a notification object that can later be handed to an abort.
 */
public interface OpNotifier {
    void notifyMajorStep(String message);
    void notifyMajorStep(String message, int numVariables, String[] variableUnits,
                         int[] variableMinimums, int[] variableMaximums);
    /**
     * Gives the current values of the variables announced by notifyMajorStep.
     */
    void notifyMinorStep(int[] variableValues);

    /**
     * A type 0 problem is a processing failure, any other type an unexpected error.
     */
    Object notifyMinorProblem(int type, String title, String detail);
    Object notifyMinorProblem(int type, String title, String detail, Throwable t);
    Object notifyMajorProblem(int type, String title, String detail);
    Object notifyMajorProblem(int type, String title, String detail, Throwable t);

    void notifyTrace(String title, String detail);
    void notifyTrace(String title, String detail, Throwable t);

    /**
     * Carries the notification of a problem that ends the operation.
     */
    static class FatalActionException extends Exception {
        /**
         * The object that a notify*Problem call returned.
         */
        public final Object notification;

        public FatalActionException(Object notification) {
            // A null notification gives the message "null".
            super(String.valueOf(notification));
            this.notification = notification;
        }
    }
}
