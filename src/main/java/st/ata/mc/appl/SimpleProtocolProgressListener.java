/*
 * A listener for runs with nobody to ask: it logs major steps, minor and major problems, done and
 * cancelled at INFO, prints the stack traces of fatal errors, answers interact with null, and
 * ignores every other report.
 */
package st.ata.mc.appl;

import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.util.AList;

/**
 * A SimpleProgressListener is (as the name implies) a simple
 * ProtocolProgessListener. It does not interact with the person
 * using it.
 *
 */
public class SimpleProtocolProgressListener implements ProtocolProgressListener
{
    /**
     * Named after the interface rather than this class, so logging configuration for
     * ProtocolProgressListener controls this output.
     */
    private static Logger LOGGER = Logger.getLogger(ProtocolProgressListener.class.getName());

    /**
     * Only the message is logged; the variable count and the unit and range arrays are ignored.
     */
    public void reportMajorStep(
        String message,
        int numVariables,
        String[] variableUnits,
        int[] variableMinimums,
        int[] variableMaximums)
    {
        if(LOGGER.isLoggable(Level.INFO))
        {
            LOGGER.info("Major step: "+message);
        }
    }

    public void reportMajorStep(String message)
    {
        if(LOGGER.isLoggable(Level.INFO))
        {
            LOGGER.info("Major step: "+message);
        }
    }

    public void reportMinorStep(int[] variableValues)
    {
        /* Nothing. */
    }

    public void reportMinorProblem(String msg, int[] variableValues)
    {
        if(LOGGER.isLoggable(Level.INFO))
        {
            LOGGER.info("Minor problem: "+msg);
        }
    }

    public void reportMajorProblem(String msg, int[] variableValues) {
        if(LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("Major problem: "+msg);
        }
    }

    /**
     * Returns null at once with no prompt, so a caller of interact gets no reply and must cope
     * with null.
     */
    public AList interact(AList l)
    {
        return null;
    }

    public void done()
    {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("Done");
        }
    }

    public void reportFatalError(Throwable t)
    {
        // Writes to standard error through printStackTrace, not to the logger, whatever the log
        // level.
        t.printStackTrace();
    }

    public void cancelled()
    {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("Cancelled");
        }
    }

    public void failed(String reason)
    {
    }

    public void authenticationFailed(String detail)
    {
    }

    /* TODO: informational, revisit. */
    public void reportDuplicateCount(int count)
    {
    }

    /* TODO: Not necessary here? */
    public void reportSaveDocID(String type, String id)
    {
    }

    public void reportBusyInfo(long d, int[] rep, int[] s, int[] e, boolean[] t) {

    }
}
