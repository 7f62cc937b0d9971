/*
 * Represents a folder of an Outlook store as an ItemContainer. It also maps Outlook folder names
 * to common folder type codes, and it prints a folder as its full path followed by that code.
 */
package st.ata.mc.exim.outlook;

import st.ata.mc.exim.Account;
import st.ata.mc.exim.ItemContainer;

public class OutlookFolder
    extends ItemContainer
{

    public OutlookFolder(ItemContainer parent, String name, Account account, int commontype)
    {
        super(parent, name, account,commontype);
    }

    /**
     * Name checks are case-insensitive and run before the type checks, so "Sent Items" gives 3
     * even with type "contacts". An unmatched name falls back to type "calendar" (7) or "contacts"
     * (8), and otherwise gives 0. A null or empty name gives 0 without looking at type.
     */
    public static int outlookFolderNameToCommon(String outlookFolderName,
                                                String initialLogicalName,
                                                String type)
    {
        if (outlookFolderName != null && outlookFolderName.length() > 0)
        {
            if (outlookFolderName.equalsIgnoreCase("inbox"))
                return 1;
            else if (outlookFolderName.equalsIgnoreCase("deleted items"))
                return 4;
            else if (outlookFolderName.equalsIgnoreCase("drafts"))
                return 6;
            else if (outlookFolderName.equalsIgnoreCase("outbox"))
                return 2;
            else if (outlookFolderName.equalsIgnoreCase("sent items"))
                return 3;
            else if (outlookFolderName.equalsIgnoreCase("Calendar"))
                return 7;
            else if(type.equalsIgnoreCase("calendar"))
                return 7;
            else if(type.equalsIgnoreCase("contacts"))
                return 8;
            else
                return 0;
        }
        else
        {
            return 0;
        }
    }

    /*
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Prepends each ancestor's name up to the root; for example, parent "Root" and folder
        // "Inbox" with code 1 give "Root/Inbox   logical Type : 1".
        String s = name;
        ItemContainer tmpfolder = parent;
        while (tmpfolder != null)
        {
            String tmpstr = tmpfolder.name;
            s = tmpstr + "/" + s;
            tmpfolder = tmpfolder.parent;
        }
        s = s + "   logical Type : "+ commontype;
        return s;
    }
}
