// Stand-in for the Windows mail-store API (MAPI); see the class comment.
package st.ata.mc.exim.outlook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import st.ata.mc.appl.ProtocolProgressListener;
import st.ata.util.AList;
import st.ata.util.HashtableAList;

/**
 * Stand-in for the Windows mail-store API (MAPI) behind the native "mcoutlook" library. The store
 * given as "Mbox-Filename" is a directory: each subdirectory is a folder and each *.eml file in it
 * a message, each *.ics file a calendar item (the folder is then a calendar) and each block of
 * "Key: value" lines in a contacts.txt a contact (the folder is then an address book), with the keys
 * the reader reads (a key not given is empty; "MemberEmailAddresses" may repeat, for a list). init
 * lists the folders (the store root first, with an empty name); nextDoc hands the items on folder by
 * folder, a message split into raw headers and a body file as MBoxWriter reads them.
 */
public class MapiImplWrapper
{
    private static final int MESSAGES = 0;
    private static final int CALENDAR = 1;
    private static final int CONTACTS = 2;
    private static final String CONTACTS_FILE = "contacts.txt";
    private static final String[] CONTACT_KEYS = ("MessageClass LastName FirstName MiddleName Title Suffix"
        + " FullName NickName HomeAddressStreet HomeAddressPostOfficeBox HomeAddressCity HomeAddressState"
        + " HomeAddressPostalCode HomeAddressCountry BusinessAddressStreet BusinessAddressPostOfficeBox"
        + " BusinessAddressCity BusinessAddressState BusinessAddressPostalCode BusinessAddressCountry"
        + " BusinessTelephoneNumber Business2TelephoneNumber HomeTelephoneNumber Home2TelephoneNumber"
        + " BusinessFaxNumber HomeFaxNumber PagerNumber MobileTelephoneNumber CarTelephoneNumber"
        + " OtherTelephoneNumber RadioTelephoneNumber TTYTDDTelephoneNumber AssistantTelephoneNumber"
        + " CallbackTelephoneNumber CompanyMainTelephoneNumber PrimaryTelephoneNumber TelexNumber ISDNNumber"
        + " OtherFaxNumber JobTitle CompanyName Department Birthday Email1Address Email2Address Email3Address"
        + " PersonalHomePage WebPage Note ListName ListDescription").split(" ");

    private final ArrayList mMessages = new ArrayList();
    private final ArrayList mMessageFolders = new ArrayList();
    private int mNext;
    private int mMessageCount;
    private boolean mCalendar;
    private boolean mContacts;
    private Logger mLogger = Logger.getLogger(MapiImplWrapper.class.getName());

    public MapiImplWrapper()
    {
    }

    /**
     * Returns -1, with "message" set, when the store cannot be read.
     */
    public int init(AList info, ProtocolProgressListener ppl, Logger logger)
    {
        mLogger = logger;
        String path = info.getType("Mbox-Filename") == AList.T_STRING ? info.getString("Mbox-Filename") : null;
        File root = path == null ? null : new File(path);
        if (root == null || !root.isDirectory())
        {
            info.putString("message", "Message store not found: " + path);
            return -1;
        }
        boolean messages = false;
        int[] types = info.getType("ImportTypes") != 0 ? info.getIntArray("ImportTypes") : new int[0];
        for (int i = 0; i < types.length; i++)
        {
            messages |= types[i] == MESSAGES;
            mCalendar |= types[i] == CALENDAR;
            mContacts |= types[i] == CONTACTS;
        }

        ArrayList folders = new ArrayList();
        long[] size = new long[1];
        walk(root, -1, "", "", folders, messages, size);
        info.putAListArray("folders", (AList[]) folders.toArray(new AList[folders.size()]));
        info.putInt("messages-count", mMessageCount);
        info.putInt("total-size", (int) size[0]);
        return 0;
    }

    private void walk(File dir, int parent, String name, String path, ArrayList folders,
                      boolean messages, long[] size)
    {
        AList folder = new HashtableAList();
        folder.putInt("parent", parent);
        folder.putString("name", name);
        folder.putString("logical-name", name);
        folder.putString("type", "mail");
        int self = folders.size();
        folders.add(folder);

        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++)
        {
            if (messages && files[i].isFile() && files[i].getName().toLowerCase().endsWith(".eml"))
            {
                mMessages.add(files[i]);
                mMessageFolders.add(path);
                size[0] += files[i].length();
                mMessageCount++;
            }
            else if (mCalendar && files[i].isFile() && files[i].getName().toLowerCase().endsWith(".ics"))
            {
                mMessages.add(files[i]);
                mMessageFolders.add(path);
                size[0] += files[i].length();
                folder.putString("type", "calendar");
            }
            else if (mContacts && files[i].isFile() && files[i].getName().equalsIgnoreCase(CONTACTS_FILE))
            {
                try
                {
                    String text = new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
                    String[] blocks = text.split("\n\\s*\n");
                    for (int j = 0; j < blocks.length; j++)
                    {
                        if (blocks[j].trim().length() > 0)
                        {
                            mMessages.add(blocks[j]);
                            mMessageFolders.add(path);
                        }
                    }
                    size[0] += files[i].length();
                    folder.putString("type", "contacts");
                }
                catch (IOException e)
                {
                    mLogger.warning("Cannot read " + files[i] + ": " + e);
                }
            }
        }
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                String sub = path.length() == 0 ? files[i].getName() : path + "/" + files[i].getName();
                walk(files[i], self, files[i].getName(), sub, folders, messages, size);
            }
        }
    }

    /**
     * Fills doc with the next item; -1 when there are no more.
     */
    public int nextDoc(AList doc)
    {
        while (mNext < mMessages.size())
        {
            Object item = mMessages.get(mNext);
            String folder = (String) mMessageFolders.get(mNext);
            mNext++;
            if (item instanceof String)
            {
                fillContact(doc, (String) item, folder);
                return 0;
            }
            File file = (File) item;
            try
            {
                if (file.getName().toLowerCase().endsWith(".ics"))
                {
                    doc.putInt("ItemType", CALENDAR);
                    doc.putStringArray("ftags", new String[] { folder });
                    doc.putString("iCalString", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                }
                else
                    fill(doc, Files.readAllBytes(file.toPath()), folder, mNext);
                return 0;
            }
            catch (IOException e)
            {
                mLogger.warning("Cannot read " + file + ": " + e);
            }
        }
        return -1;
    }

    private static void fill(AList doc, byte[] msg, String folder, int uniqueId) throws IOException
    {
        // the header block ends at the first empty line
        int end = msg.length, bodyStart = msg.length;
        for (int i = 0; i < msg.length; i++)
        {
            if (msg[i] != '\n')
                continue;
            if (i + 1 < msg.length && msg[i + 1] == '\n')
            {
                end = i + 1;
                bodyStart = i + 2;
                break;
            }
            if (i + 2 < msg.length && msg[i + 1] == '\r' && msg[i + 2] == '\n')
            {
                end = i + 1;
                bodyStart = i + 3;
                break;
            }
        }
        String headers = new String(msg, 0, end, "ISO-8859-1");

        ArrayList names = new ArrayList();
        ArrayList values = new ArrayList();
        String[] lines = headers.split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            if ((lines[i].startsWith(" ") || lines[i].startsWith("\t")) && !values.isEmpty())
            {
                int last = values.size() - 1;
                values.set(last, values.get(last) + " " + lines[i].trim());
            }
            else if (lines[i].indexOf(':') > 0)
            {
                names.add(lines[i].substring(0, lines[i].indexOf(':')).trim());
                values.add(lines[i].substring(lines[i].indexOf(':') + 1).trim());
            }
        }

        File body = File.createTempFile("mapi", ".body");
        OutputStream out = new FileOutputStream(body);
        try
        {
            out.write(msg, bodyStart, msg.length - bodyStart);
        }
        finally
        {
            out.close();
        }

        doc.putInt("ItemType", MESSAGES);
        doc.putStringArray("ftags", new String[] { folder });
        doc.putInt("size", msg.length);
        doc.putStringArray("tags", new String[0]);
        doc.putInt("unique-id", uniqueId);
        doc.putInt("IsMultipart", 0);
        doc.putString("headers", headers);
        doc.putStringArray("Header-Names", (String[]) names.toArray(new String[names.size()]));
        doc.putStringArray("Header-Values", (String[]) values.toArray(new String[values.size()]));
        doc.putString("BodyName", body.getAbsolutePath());
    }

    private void fillContact(AList doc, String block, String folder)
    {
        for (int i = 0; i < CONTACT_KEYS.length; i++)
        {
            doc.putString(CONTACT_KEYS[i], "");
        }
        ArrayList members = new ArrayList();
        String[] lines = block.trim().split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            int colon = lines[i].indexOf(':');
            if (colon <= 0)
            {
                mLogger.warning("Skipped contact line: " + lines[i]);
                continue;
            }
            String key = lines[i].substring(0, colon).trim();
            String value = lines[i].substring(colon + 1).trim();
            if (key.equals("MemberEmailAddresses"))
                members.add(value);
            else
                doc.putString(key, value);
        }
        doc.putInt("ItemType", CONTACTS);
        doc.putStringArray("ftags", new String[] { folder });
        doc.putStringArray("MemberEmailAddresses", (String[]) members.toArray(new String[members.size()]));
    }

    public void done()
    {
        // bodies not handed on are not written yet, so nothing is left behind
        mNext = mMessages.size();
    }
}
