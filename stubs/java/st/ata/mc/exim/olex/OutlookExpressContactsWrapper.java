// Stand-in for the Windows address book of Outlook Express; see the class comment.
package st.ata.mc.exim.olex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * Stand-in for the Windows address book API that Outlook Express keeps its contacts in. It reads
 * them from the plain file "contacts.txt" in the Outlook Express folder given as "olex-directory":
 * one contact per block of "key: value" lines, blocks parted by blank lines, keys as the reader
 * reads them ("email-addresses" and "distribution-list" may repeat; a "distribution-list" value is
 * a member's address).
 */
public class OutlookExpressContactsWrapper
{
    public static final String CONTACTS_FILE = "contacts.txt";

    private final Logger mLogger;
    private BufferedReader mIn;

    public OutlookExpressContactsWrapper(HashtableAList info, ProtocolProgressListener ppl, Logger logger)
    {
        mLogger = logger;
        if (info.getType("olex-directory") != AList.T_STRING)
        {
            return;
        }
        File file = new File(info.getString("olex-directory"), CONTACTS_FILE);
        try
        {
            mIn = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        }
        catch (IOException e)
        {
            mLogger.info("No address book: " + file);
        }
    }

    public boolean isValid()
    {
        return mIn != null;
    }

    /**
     * Fills list with the next contact; -1 when there are no more.
     */
    public int nextDoc(HashtableAList list)
    {
        if (mIn == null)
        {
            return -1;
        }
        ArrayList emails = new ArrayList();
        ArrayList members = new ArrayList();
        boolean any = false;
        try
        {
            String line;
            while ((line = mIn.readLine()) != null)
            {
                if (line.trim().length() == 0)
                {
                    if (any)
                        break;
                    continue;
                }
                int colon = line.indexOf(':');
                if (colon <= 0)
                {
                    mLogger.warning("Skipped address book line: " + line);
                    continue;
                }
                any = true;
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equals("email-addresses"))
                {
                    emails.add(value);
                }
                else if (key.equals("distribution-list"))
                {
                    AList member = new HashtableAList();
                    member.putString("email-address", value);
                    members.add(member);
                }
                else
                {
                    list.putString(key, value);
                }
            }
        }
        catch (IOException e)
        {
            mLogger.log(Level.WARNING, "Cannot read the address book", e);
            return -1;
        }
        if (!any)
        {
            return -1;
        }
        if (!emails.isEmpty())
        {
            list.putStringArray("email-addresses", (String[]) emails.toArray(new String[emails.size()]));
        }
        if (!members.isEmpty())
        {
            list.putAListArray("distribution-list", (AList[]) members.toArray(new AList[members.size()]));
        }
        return 0;
    }

    public void done()
    {
        if (mIn != null)
        {
            try
            {
                mIn.close();
            }
            catch (IOException e)
            {
            }
            mIn = null;
        }
    }
}
