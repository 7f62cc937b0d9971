/*
 * Parses IMAP server reply lines into key-value lists and classifies the overall reply.
 * scanStatusResponse splits one line on spaces into a tag, a condition and an optional bracketed
 * response code plus readable text, and stores them under keys such as "Condition",
 * "Response-Code" and "Readable-Text" in an AList. Untagged data lines either store a count under
 * their keyword or go to an overridable hook. setType reads the tag and condition of a final line
 * into mType and mResultType, which isSuccessfull and getReasonForFailure then read, and the
 * static getReasonForFailure walks a list of parsed lines for failure text.
 */
package st.ata.mc.exim.imap;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import st.ata.util.AList;
import st.ata.util.HashtableAList;
import st.ata.util.Text;

public class Response
{
    private static final Logger LOGGER = Logger.getLogger(Response.class.getName());

    private static final String OK = "OK";
    private static final String BYE = "BYE";
    private static final String NO = "NO";
    private static final String BAD = "BAD";
    private static final String PREAUTH = "PREAUTH";
    private static final String ALERT = "ALERT";
    private static final String NEWNAME = "NEWNAME";
    private static final String PARSE = "PARSE";
    private static final String PERMANENTFLAGS = "PERMANENTFLAGS";
    private static final String READONLY = "READ-ONLY";
    private static final String READWRITE = "READ-WRITE";
    private static final String TRYCREATE = "TRYCREATE";
    private static final String UIDVALIDITY = "UIDVALIDITY";
    private static final String UNSEEN = "UNSEEN";

    /**
     * Result codes held in mResultType; only rOK makes isSuccessfull return true.
     */
    public static final int rOK = 1;
    public static final int rNO = 2;
    public static final int rBAD = 3;
    public static final int rILLEGAL = 4;

    /**
     * Line kinds held in mType, chosen from the first token: "*" is status, "+" is continuation,
     * any other tag is a completion.
     */
    private static final int tSTATUS = 4;
    private static final int tCONTINUATION = 5;
    private static final int tCOMPLETION = 6;

    /**
     * Starts as tSTATUS (4) and keeps that value until setType sees an OK, NO or BAD condition, so
     * a reply with no recognised condition does not count as successful.
     */
    protected int mResultType = tSTATUS;

    private int mType;

    /**
     * Classifies the reply from its last element only; if that element is not a Text, both fields
     * keep their earlier values.
     */
    protected void setType(Vector v)
    {
        Object l = v.lastElement();
        if (l instanceof Text)
            setType((Text) l);
    }


    protected void setType(Text t)
    {

        // A small state machine: the first token sets mType, the second sets mResultType, and
        // every later token lands in ST_OTHER, which no case handles, so it is skipped.
        final int ST_TAGIDENTIFIER = 1, ST_RESULTIDENTIFIER = 2, ST_OTHER = 3;

        StringTokenizer st = new StringTokenizer(t.toString());

        int state = ST_TAGIDENTIFIER;
        while (st.hasMoreElements())
        {
            String token = st.nextToken();
            switch (state)
            {
                case ST_TAGIDENTIFIER:
                {
                    if (token.equals("*"))
                        mType = tSTATUS;
                    else
                    if (token.equals("+"))
                        mType = tCONTINUATION;
                    else
                        mType = tCOMPLETION;
                    state = ST_RESULTIDENTIFIER;
                    break;
                }
                case ST_RESULTIDENTIFIER:
                {
                    if (token.equals(OK))
                        mResultType = rOK;
                    else
                    if (token.equals(NO))
                        mResultType = rNO;
                    else
                    if (token.equals(BAD))
                        mResultType = rBAD;
                    else
                    if (token.endsWith(PREAUTH) && this instanceof GreetingResponse)
                    {
                        GreetingResponse r = (GreetingResponse) (Response) this;
                        r.setAsPreAuth();
                    }
                    state = ST_OTHER;
                    break;
                }
            }
        }
    }

    public boolean isSuccessfull()
    {
        return mResultType == rOK;
    }
    
    /**
     * Returns the text from scanStartPos up to the next space, or to the end when there is none. A
     * start equal to the length gives a zero-length token and only a start past the end gives
     * null, so callers may step one past a final token.
     */
    protected static String getNextToken(String response, int scanStartPos)
    {
        if (scanStartPos > response.length())
            return null;
        int pos = response.indexOf(' ', scanStartPos);
        return pos != -1 ? response.substring(scanStartPos, pos) :
                           response.substring(scanStartPos);
    }

    /**
     * Stores the first space-separated word of the bracket contents as "Code", so "[READ-WRITE]"
     * gives READ-WRITE; any arguments after it are not stored, and the NEWNAME branch adds
     * nothing.
     */
    private static void getResponseCode(String s, AList rl)
    {
        int scanPos = 0;
        String token = getNextToken(s, scanPos);
        if (token != null)
        {
            rl.putString("Code", token);
            if (token.equals(NEWNAME))
            {
            }
        }
    }

    /**
     * Expects scanPos at the text after the condition. For "A001 OK [READ-WRITE] SELECT completed"
     * scanPos arrives as 8, the bracket closes at 19, Code becomes READ-WRITE, scanPos moves to 20
     * and Readable-Text becomes "SELECT completed".
     */
    protected void scanResponseCodeAndReadableText(String resp, int scanPos, AList l)
    {
        String s = getNextToken(resp, scanPos);

        if (s != null)
        {
            if (s.startsWith("["))
            {
                int endPos = resp.indexOf("]", scanPos);
                AList rl = new HashtableAList();
                getResponseCode(resp.substring(scanPos + 1, endPos), rl);
                l.putAList("Response-Code", rl);
                scanPos = endPos + 1;
            }
            // Text is stored only when more than one character remains after scanPos, and it is
            // trimmed.
            if (resp.length() > scanPos + 1)
                l.putString("Readable-Text", resp.substring(scanPos).trim());
        }
    }

    /*
    * @param t
    * represents a single response line
    * @return
    * the fields parsed from the response line
    */
    protected AList scanStatusResponse(Text t)
    {
        AList l = new HashtableAList();

        String resp = t.toString();
        // An empty line yields an empty list.
        if (t.isEmpty())
            return l;
        int scanPos = 0;
        String s = getNextToken(resp, scanPos);

        // scanPos now points past the first token and its space; on a one-token line it exceeds
        // the length, which the clamps below handle before substring is called.
        scanPos += s.length() + 1;
        if (s.equals("*"))
        {
            s = getNextToken(resp, scanPos);
            if (s != null)
            {
                // Untagged conditions such as "* OK" or "* BYE"; only on untagged lines are
                // PREAUTH and BYE accepted as conditions.
                if (s.equals(OK) || s.equals(BAD) || s.equals(PREAUTH) ||
                        s.equals(NO) || s.equals(BYE))
                {
                    l.putString("Condition", s);
                    scanPos += s.length() + 1;
                    // For "* OK" (length 4) scanPos becomes 5 and is clamped to 4, so no readable
                    // text is stored.
                    if (scanPos > resp.length())
                        scanPos = resp.length();
                    scanResponseCodeAndReadableText(resp, scanPos, l);
                }
                else
                {
                    try   // <number> <atom> <data>
                    {
                        // For "* 12 EXISTS" val is 12, newScanPos is 5 and EXISTS ends exactly at
                        // the line end (5 + 6 = 11), so the list gets EXISTS = 12. A longer line
                        // such as "* 3 FETCH (...)" goes to analyzeFurther instead, starting at
                        // the number.
                        int val = Integer.parseInt(s);

                        int newScanPos = scanPos + (s.length() + 1);
                        String token = getNextToken(resp, newScanPos);
                        if (newScanPos + token.length() < resp.length()) // not just a number
                            analyzeFurther(resp.substring(scanPos), l);
                        else
                            l.putInt(token, val);
                    }
                    catch (NumberFormatException e)  // untagged data not starting with a number
                    {
                        // Untagged lines whose second token is not a number, such as a FLAGS line,
                        // go to analyzeFurther from that token on.
                        if (scanPos > resp.length())
                            scanPos = resp.length();
                        analyzeFurther(resp.substring(scanPos), l);
                    }
                }
            }
        }
        else
        if (s != null && s.equals("+"))
        {
            // A bare "+" gives scanPos 2 on a line of length 1; clamping hands the hook an empty
            // string instead of letting substring throw.
            if (scanPos > resp.length())
                scanPos = resp.length();
            analyzeCommandContinuation(resp.substring(scanPos), l);
        }
        else
        {
            // Marks the line as tagged only when its tag equals getCmdTag(); the condition below
            // is parsed for any tag, and with this class's null tag no line is marked.
            if (s.equals(getCmdTag()))
                l.putInt("IsTaggedResponse", 1);
            s = getNextToken(resp, scanPos);
            if (s != null &&
                    (s.equals(OK) || s.equals(BAD) || s.equals(NO)))
            {
                l.putString("Condition", s);
                scanPos += s.length() + 1;
                scanResponseCodeAndReadableText(resp, scanPos, l);
            }
        }
        return l;
    }

    /**
     * SelectResponse overrides this with the tag of its command; scanStatusResponse compares each
     * line's tag against it.
     */
    public String getCmdTag()
    {
        return null;
    }

    /**
     * Hook for untagged data lines, receiving the text from the number or keyword on; empty here,
     * so such lines add no fields unless a subclass overrides it.
     */
    protected void analyzeFurther(String resp, AList l)
    {

    }

    protected void analyzeCommandContinuation(String resp, AList l)
    {

    }

    /**
     * Returns null on success and an empty string otherwise; SelectResponse overrides it to search
     * its parsed lines.
     */
    public String getReasonForFailure()
    {
        if (mResultType == rOK)
            return null;
        return "";
    }

    /**
     * Returns the first failure text in list order: a tagged NO or BAD line gives its
     * Readable-Text, a tagged line with any other condition ends the search with null, and an
     * untagged BYE with text gives that text. A tagged NO without text is passed over and scanning
     * continues.
     */
    protected static String getReasonForFailure(Vector v)
    {
        Iterator it = v.iterator();
        while (it.hasNext())
        {
            AList l = (AList) it.next();
            if (l.getType("IsTaggedResponse") == AList.T_INT)
            {
                if (l.getType("Condition") == AList.T_STRING)
                {
                    String s = l.getString("Condition");
                    if ((s.equals(NO) || s.equals(BAD)))
                    {
                        if (l.getType("Readable-Text") == AList.T_STRING)
                            return l.getString("Readable-Text");
                    }
                    else
                        return null;
                }
            }
            else
            {
                if (l.getType("Condition") == AList.T_STRING)
                {
                    String s = l.getString("Condition");
                    if (s.equals(BYE) && l.getType("Readable-Text") == AList.T_STRING)
                        return l.getString("Readable-Text");
                }
            }
        }
        return null;
    }
}
